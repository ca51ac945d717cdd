/*
 * Reacts to package added, removed and changed broadcasts. A change schedules notification
 * refreshes, while an install or uninstall may add or remove the package in the white list through
 * AppWhiteListUtility. White-list edits are skipped when isUseSafeCenterWhiteList is true, and for
 * broadcasts that belong to a package update. getIntentFilter supplies the matching filter, which
 * a caller registers with this receiver.
 */
package com.lenovo.powercenter.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.powercenter.utils.AppWhiteListUtility;
import com.lenovo.powercenter.utils.PowerNotificationManager;

public class PackageAddRemovedReceiver extends BroadcastReceiver {
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        // This is checked before the white-list branch, so a change refreshes notifications even
        // when isUseSafeCenterWhiteList is true.
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            updateNotification(context);
            return;
        }
        if (!AppWhiteListUtility.isUseSafeCenterWhiteList()) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String pkgName = getValidPackageName(intent);
                // Only packages the utility picks for default white-listing are written.
                if (!TextUtils.isEmpty(pkgName) && AppWhiteListUtility.isPutApp2WhiteListDefault(context,
                        pkgName)) {
                    AppWhiteListUtility.updateWhiteList(context,
                            new String[] {
                                pkgName
                            }, 1);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                String pkgName = getValidPackageName(intent);
                if (!TextUtils.isEmpty(pkgName) && AppWhiteListUtility.isUpdateWhiteListWhenUninstall(context,
                        pkgName)) {
                    AppWhiteListUtility.updateWhiteList(context,
                            new String[] {
                                pkgName
                            }, 0);
                }
            }
        }
    }

    private String getValidPackageName(Intent intent) {
        String result = "";
        if (AppWhiteListUtility.isUseSafeCenterWhiteList()) {
            return result;
        }
        // An update sends REMOVED and then ADDED with EXTRA_REPLACING true; returning "" for those
        // leaves the white list unchanged across upgrades.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return result;
        }
        String pkgName = intent.getDataString();
        if (TextUtils.isEmpty(pkgName)) {
            return result;
        }
        // Strips the scheme, e.g. "package:com.example.app" becomes "com.example.app".
        result = pkgName.substring("package:".length());
        return result;
    }

    /**
     * Updates the notification twice, after a short and a longer delay.
     *
     * @param context
     */
    private void updateNotification(final Context context) {
        final PowerNotificationManager manager = new PowerNotificationManager(context);
        // The Handler binds to the Looper of the thread running onReceive, and both delayed
        // runnables share one manager.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                manager.updateIfNeeded();
            }
        }, 300);
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                manager.updateIfNeeded();
            }
        }, 5 * 1000);
    }
}
