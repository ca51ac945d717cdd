package com.lenovo.powercenter.classicmode.apps;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;

import com.lenovo.powercenter.util.DataSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * KillableAppFinder is used to find running applications that can be disabled/killed
 * 1. packages declaring broadcast receivers
 * 2. packages declaring services
 * 3. packages listed under the key app_disabled_in_classicmode_launcher
 */
public class KillableAppFinder extends DataSet {
    /**
     * Get the protected packages avoid to be disabled/killed:
     * the browser, the safecenter and the powercenter.
     * @return The protected package names
     */
    private static List<String> getProtectedPackages() {
        // These are exact names matched with List.contains. There is no prefix or pattern
        // matching.
        List<String> ret = new ArrayList<String>(1);
        ret.add("com.android.browser");
        ret.add("com.lenovo.safecenter");
        ret.add("com.lenovo.powercenter");
        return ret;
    }

    /**
     * Find the applications in running list and can be killed.
     * @param context The application context.
     * @return The killable applications' package name list.
     * @throws IllegalArgumentException When null parameters for context.
     */
    private static Set<String> findKillablePackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // A set, so a package that appears in several processes is collected once.
        Set<String> result = new HashSet<String>();
        PackageManager pm = context.getPackageManager();
        ActivityManager acManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processList = acManager.getRunningAppProcesses();
        List<String> appInClassicLauncher = PackageFilter.getClassicLauncherPackages(context);
        List<String> getSystemMayCantDisable = getProtectedPackages();
        List<String> getInstalledLaunchers = AppListHelper.getHomeLauncherPackages(context);
        List<String> disabledAppList = PackageFilter.readPackageList(context, "app_disabled_in_classicmode_launcher");
        List<String> inputMethodList = AppListHelper.getInputMethodPackages(context);

        String[] pkgList = null;
        // A process can carry several packages. Every break leaves that process's list at the
        // first package that is excluded or collected, so later packages sharing the process are
        // never examined.
        for (RunningAppProcessInfo processInfo : processList) {
            pkgList = processInfo.pkgList;
            if (null != pkgList) {
                for (String pkg : pkgList) {
                    //  If the pkg in Classic Launcher, do not collect it
                        if (appInClassicLauncher.contains(pkg)) {
                            break;
                        }
                    //  If the pkg is a protected package, such as safecenter, browser
                        if (getSystemMayCantDisable.contains(pkg)) {
                            break;
                        }
                    //If the pkg in Installed launcher List, do not collect it
                        if (getInstalledLaunchers.contains(pkg)) {
                            break;
                        }
                    //If the pkg is an editor, do not collect it
                        if (inputMethodList.contains(pkg)) {
                            break;
                        }
                    //If the pkg in disabled list or has receivers or services, collect it
                        if (!inputMethodList.contains(pkg) && (disabledAppList.contains(pkg)
                                || hasReceivers(pm, pkg) || hasServices(pm, pkg))) {
                            result.add(pkg);
                            break;
                        }
                    }
                }
            }
        return result;
    }

    /**
     * check whether a given pacakge has any broadscast receivers
     * @param pkgManager the package manager service to query package info
     * @param pkgName the package name to find
     * @return true if package declares any receivers
     */
    private static boolean hasReceivers(PackageManager pkgManager, String pkgName) {
        boolean result = false;

        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_RECEIVERS);
        } catch (NameNotFoundException e) {
            // A package that cannot be found, for example one removed after the process list was
            // taken, counts as having no receivers.
            return result;
        }
        ActivityInfo[] receiversInfos = pkgInfo.receivers;
        if (receiversInfos != null && receiversInfos.length > 0) {
            result = true;
        }
        return result;
    }


    /**
     * Mirrors hasReceivers for services. An unknown package yields false.
     */
    private static boolean hasServices(PackageManager pkgManager, String pkgName) {
         boolean result = false;

         PackageInfo pkgInfo = null;
         try {
              pkgInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_SERVICES);
         } catch (NameNotFoundException e) {
              return result;
         }
         ServiceInfo[] servicesLists = pkgInfo.services;
         if (servicesLists != null && servicesLists.length > 0) {
             result = true;
         }
         return result;
    }

    /**
     * Get the applications can be disabled or killed.
     * @param context The application context.
     * @return The killable applications' package name list.
     * @throws IllegalArgumentException When null parameters for context.
     */
    public static Set<String> getKillablePackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        return findKillablePackages(context);
    }

    static boolean isNonLocalScheme(String scheme) {
        // The comparison is exact and case-sensitive, and a null scheme counts as non-local.
        return !"file".equals(scheme)
                && !"content".equals(scheme);
    }

}
