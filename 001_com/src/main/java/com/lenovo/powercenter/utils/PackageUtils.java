package com.lenovo.powercenter.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.powercenter.classicmode.apps.PackageFilter;

/**
 * Package filters of the app lists: a frozen (disabled) app is left out of the clean and alarm
 * lists, and protected packages are never offered for freezing.
 */
public class PackageUtils {

    /**
     * True only for DISABLED or DISABLED_USER (PackageFilter's check). An unknown or empty package
     * counts as not disabled.
     */
    public static boolean isPackageDisabled(Context context, String pkgName) {
        return !TextUtils.isEmpty(pkgName) && PackageFilter.isAppDisabled(context, pkgName);
    }

    public static boolean isFrozen(Context context, String pkgName) {
        return isPackageDisabled(context, pkgName);
    }

    public static boolean isExcludedPackage(Context context, String pkgName) {
        return isPackageDisabled(context, pkgName);
    }

    public static boolean isExcluded(Context context, String pkgName) {
        return isExcludedPackage(context, pkgName);
    }

    /**
     * The packages that must never be disabled or killed: the browser, the security center and
     * this app.
     */
    public static boolean isProtectedPackage(Context context, String pkgName) {
        return "com.android.browser".equals(pkgName) || "com.lenovo.safecenter".equals(pkgName)
                || context.getPackageName().equals(pkgName);
    }
}
