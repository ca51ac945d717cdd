package com.lenovo.powercenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PackageUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null
				&& Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			// Services restart only when the replaced package, read from the intent's data,
			// is this app itself.
			Uri component = intent.getData();
			if (component != null) {
				String pkgName = component.getSchemeSpecificPart();
				String myPkgName = context.getPackageName();
				if (myPkgName != null && myPkgName.equals(pkgName)) {
					ServiceStarter.startServicesIfNeeded(context);
				}
			}
		}
	}
}
