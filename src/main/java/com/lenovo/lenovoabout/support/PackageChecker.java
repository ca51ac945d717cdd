/*
 * Tells whether a package is installed by asking the PackageManager for its info with no extra
 * flags.
 */
package com.lenovo.lenovoabout.support;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {
    PackageManager packageManager;

    public PackageChecker(Context context) {
        packageManager = context.getPackageManager();
    }

    public boolean isPackageInstalled(String packageName) {
        boolean result = false;
        try {
            // Returning without an exception means installed; a NameNotFoundException only logs
            // and leaves result false.
            packageManager.getPackageInfo(packageName, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

}
