/*
 * Reads package-name lists from plain-text asset files, one entry per line, and uses them to
 * decide which packages to disable. getDisableApps filters a caller's package set against two
 * asset lists and against the package manager's current enabled state, leaving only packages that
 * are neither listed nor already disabled. getAssetConfigAppList is the shared reader. A missing
 * or unreadable asset yields an empty list rather than an exception, so the filter based on that
 * list then lets every package through. The launcher helpers read one asset whose lines carry a
 * package name before a colon.
 */
package com.lenovo.powercenter.classicmode.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.powercenter.utils.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AppsStateManager {
    /**
     * Returns the members of pkgList that should still be disabled, in the set's iteration order.
     * Example: for {a, b, c}, where a is listed in app_ignored and c is already disabled by the
     * user, the result is [b]. The tag parameter is not read here. Throws on a null context or a
     * null or empty set, so callers must check the size first, as disableApps does.
     */
    public static List<String> getDisableApps( Context context, Set<String> pkgList,
            String tag) {
        if (context == null || pkgList == null || pkgList.size() <= 0) {
            throw new IllegalArgumentException();
        }
        // Both asset lists are loaded on every call and matched with List.contains, so an entry
        // must equal the package name exactly after trimming.
        List<String> systemCantDisabledList = getAssetConfigAppList(context,
                "app_ignored");
        List<String> systemNotDisableList = getAssetConfigAppList(context,
                "app_not_disable");
        List<String> appList = new ArrayList<String>();
        for (String  pkgName : pkgList) {
            if (systemCantDisabledList.contains(pkgName)) {
                continue;
            } else if (systemNotDisableList.contains(pkgName) ) {
                continue;
            } else if (isAppDisabled(context, pkgName)) {
                continue;
            } else {
                 appList.add(pkgName);
            }
        }
        return appList;
    }
    
    /**
     * Opens the named asset and collects each line trimmed, so a blank line becomes an empty
     * string in the list. On any IOException, including a missing asset, it returns an empty list
     * and drops the lines read before the failure. The finally block closes the reader on both
     * paths.
     */
    public static List<String> getAssetConfigAppList( Context context, 
            String filePath) {
        BufferedReader resource = null;
        List<String> pkgList = new ArrayList<String>();

        try {
            resource = new BufferedReader(new InputStreamReader( context.getAssets().open(filePath)));

            String pkg;
            while ((pkg = resource.readLine()) != null) {
                pkgList.add(pkg.trim());
            }
        } catch (IOException e) {
            return new ArrayList<String>(0);
        } finally {
            if (resource != null) {
                try {
                    resource.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
        return pkgList;
    }
    /**
     * Each line of the launcher asset is read as package:rest, and only the part before the first
     * colon is kept. Example: "pkg:Main" gives "pkg". Lines with no colon, or with the colon at
     * index 0, are dropped.
     */
    public static List<String> getDefaultAppsInClassicLauncher( Context context) {
        
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> infoList = getAssetConfigAppList(context,
                    "app_in_classicmode_lancher");
        List<String> pkgList  = new ArrayList<String>(infoList.size());
        int index;
        for (String  info : infoList) {
            index = info.indexOf(":");
                if (index > 0) {
                    String pkgName = info.substring(0, index);
                    pkgList.add(pkgName);
                }
        }
        return pkgList;
    }
    /**
     * Returns the raw lines with their colon suffixes, unlike getDefaultAppsInClassicLauncher.
     * There is no null check on context here.
     */
    public static List<String> getDefaultLauncherInfos( Context context) {
        return getAssetConfigAppList(context, "app_in_classicmode_lancher");
    }
    /**
     * True only when the package manager reports DISABLED or DISABLED_USER; the default and
     * enabled states count as enabled. If the lookup throws, for example for a package that is not
     * installed, the error is logged and false is returned.
     */
    public static boolean isAppDisabled( Context context, String pkgName) {
        
        if (context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }
        
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(pkgName);
            if ( PackageManager.COMPONENT_ENABLED_STATE_DISABLED  == state
                || PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER  == state ) {
                return true;
            } else {
                return false;
            }
    
        } catch (Exception e) {
            PowerLog.e(AppsStateManager.class.getSimpleName(), e.getMessage(), e);
        }
    
        return false;
    }
}
