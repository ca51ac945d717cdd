package com.lenovo.powercenter.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PackageUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null
				&& Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			// Services restart only when the replaced package, read from the intent's component,
			// is this app itself.
			ComponentName component = intent.getComponent();
			if (component != null) {
				String pkgName = component.getPackageName();
				String myPkgName = context.getPackageName();
				if (myPkgName != null && myPkgName.equals(pkgName)) {
					ServiceStarter.startServicesIfNeeded(context);
				}
			}
		}
	}
}
