package com.lenovo.powercenter.server;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PackageUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null)
            return;
        String action = intent.getAction();
        // Acts only when the intent's component belongs to this app's own package; an intent with
        // no component is ignored.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            ComponentName cn = intent.getComponent();
            if (cn != null) {
                final String pkgName = cn.getPackageName();
                final String localPackage = context.getPackageName();
                if (localPackage != null && localPackage.equals(pkgName)) {
                    ServiceUtility.startServicesIfNeeded(context);
                }
            }
        }
    }
}
