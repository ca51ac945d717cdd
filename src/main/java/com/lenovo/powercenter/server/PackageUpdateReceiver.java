package com.lenovo.powercenter.server;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PackageUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null)
            return;
        String action = intent.getAction();
        // Acts only when the replaced package named in the intent data is this app's own package;
        // an intent with no data is ignored.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                final String pkgName = data.getSchemeSpecificPart();
                final String localPackage = context.getPackageName();
                if (localPackage != null && localPackage.equals(pkgName)) {
                    ServiceUtility.startServicesIfNeeded(context);
                }
            }
        }
    }
}
