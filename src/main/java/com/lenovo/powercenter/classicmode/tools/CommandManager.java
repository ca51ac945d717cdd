/*
 * Decides which running packages may be disabled for classic mode. getCanDisabledAppSet reads the
 * running processes from ActivityManager and checks each process's packages in order. A package
 * found in any keep list (classic-launcher apps, a fixed system list, installed launchers, input
 * methods) ends the check for that process. Otherwise the first package that is in the
 * app_disabled_in_classicmode_launcher asset, or declares receivers or services, is collected.
 * ClassicModeAssistor passes the resulting set to AppsStateManager for final filtering, and it
 * also uses isFileContentDataScheme.
 */
package com.lenovo.powercenter.classicmode.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.lenovo.powercenter.utils.AppClearTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommandManager {
    
    /**
     * A process that lists any of these packages contributes nothing to the result.
     */
    private static List<String> getSystemAppMayCantDisable() {
        List<String> list = new ArrayList<String>(1);
        list.add("com.android.browser");
        list.add("com.lenovo.safecenter");
        list.add("com.lenovo.powercenter");
        return list;
    }
    
    
    private static Set<String> getCanDisabledRunningAppSet(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        Set<String> pkgList = new HashSet<String>();
        
        PackageManager pkgManager = context.getPackageManager();
        ActivityManager acManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only processes running now are considered, so a package that is not running is never
        // returned.
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = acManager.getRunningAppProcesses();
        
        List<String> appInClassicLauncher = AppsStateManager.getDefaultAppsInClassicLauncher(context);
        List<String> getSystemMayCantDisable = getSystemAppMayCantDisable();
        List<String> getInstalledLaunchers = AppClearTools.getInstalledLaunchers(context);
        List<String> disabledAppList = AppsStateManager.getAssetConfigAppList(context,
                "app_disabled_in_classicmode_launcher");
        List<String> inputMethods = AppClearTools.getInputMethod(context);
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            String[] pkgs = info.pkgList;
            if (pkgs == null) {
                continue;
            }
            
            // The label makes break leave the package loop for this process only, and the outer
            // loop then moves on to the next process. Example: for a process with [x, y] where x
            // declares a service, only x is added. If x were an input method, y would not be
            // checked at all.
            label_external: for (String pkg : pkgs) {
                if (appInClassicLauncher.contains(pkg) || getSystemMayCantDisable.contains(pkg)
                        || getInstalledLaunchers.contains(pkg) || inputMethods.contains(pkg)) {
                    break label_external;
                }
                if (inputMethods.contains(pkg)) {
                    continue;
                }
                // A package qualifies when it is in the asset list or declares at least one
                // receiver or service.
                if (disabledAppList.contains(pkg) || isContainsReceivers(pkgManager, pkg)
                        || isContainsServices(pkgManager, pkg)) {
                    pkgList.add(pkg);
                    break label_external;
                }
            }
        }
        
        return pkgList;
    }
    
    
    /**
     * Asks the package manager for the package with GET_RECEIVERS and reports whether it declares
     * at least one receiver. A package that is not found gives false.
     */
    private static boolean isContainsReceivers( PackageManager pkgManager, String pkgName) {
        PackageInfo packageInfo = null;
        boolean result = false;
        try {
            packageInfo = pkgManager.getPackageInfo(pkgName,
                    PackageManager.GET_RECEIVERS);
            ActivityInfo[] receiversInfos = packageInfo.receivers;
            if (receiversInfos != null && receiversInfos.length > 0) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        
        return result;
    }
    
    
    /**
     * Same check as isContainsReceivers, using GET_SERVICES and the services array.
     */
    private static boolean isContainsServices( PackageManager pkgManager, String pkgName) {
        PackageInfo packageInfo = null;
        boolean result = false;
        try {
            packageInfo = pkgManager.getPackageInfo(pkgName,
                    PackageManager.GET_SERVICES);
            ServiceInfo[] servicesList = packageInfo.services;
            if (servicesList != null && servicesList.length > 0) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        
        
        return result;
    }
    
    public static Set<String> getCanDisabledAppSet(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();               
        }
        return getCanDisabledRunningAppSet(context);
    }
    /**
     * Returns true for any scheme except "file" and "content", and also for null.
     */
    static boolean isFileContentDataScheme(String scheme) {
        return !"file".equals(scheme) && !"content".equals(scheme);
    }
}
