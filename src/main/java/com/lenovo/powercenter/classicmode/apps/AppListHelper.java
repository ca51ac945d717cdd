/*
 * Builds package-name lists from the package manager, the input method manager and the activity
 * manager, then combines them to pick background packages that may be cleared.
 * getClearablePackages gathers the running processes, the classic launcher packages from
 * PackageFilter, the packages that have launcher activities, a fixed whitelist and the installed
 * input methods. It keeps only packages that are in the launcher list and in none of the other
 * three lists. The home-launcher query is not used on that path.
 */
package com.lenovo.powercenter.classicmode.apps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.powercenter.util.DataSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListHelper extends DataSet {

    /**
     * 获取当前系统可清除的后台应用
     *
     * @param context 应用上下文环境
     * @return 可清除的应用包名Set
     */
    public static Set<String> getClearablePackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // A set is used so that a package shared by several processes, or listed twice, appears
        // only once.
        Set<String> clearPkgNameSet = new HashSet<String>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcessesList = activityManager.getRunningAppProcesses();
        // 获取经典桌面的应用
        List<String> classicLauncherAppList = PackageFilter.getClassicLauncherPackages(context);
        // 获取桌面应用
        List<String> appsInLauncher = AppListHelper.getLauncherPackages(context);
        // All four lists are built once, before the loop, so each check inside it is only a
        // List.contains scan.
        List<String> whitelist = AppListHelper.getWhitelist();
        List<String> inputMethods = AppListHelper.getInputMethodPackages(context);
        for (ActivityManager.RunningAppProcessInfo runningAppInfo : runningProcessesList) {
            // Larger importance values mean less important processes. IMPORTANCE_FOREGROUND (100)
            // and anything more important is skipped, while a process at IMPORTANCE_SERVICE (300)
            // is examined.
            if (runningAppInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                continue;
            }
            // pkgList holds every package running in this process. Each package is tested on its
            // own, so one process can add several names.
            String[] pkgListArray = runningAppInfo.pkgList;
            if (pkgListArray != null) {
                int pkgCount = pkgListArray.length;
                if (pkgCount > 0) {
                    for (int j = 0; j < pkgCount; j++) {
                        String pkgName = pkgListArray[j];
                        // All four conditions must hold. For example, a background package that
                        // has a launcher activity but is also an input method is left out.
                        if (appsInLauncher.contains(pkgName) && !whitelist.contains(pkgName)
                                && !classicLauncherAppList.contains(pkgName) && !inputMethods.contains(pkgName)) {
                            clearPkgNameSet.add(pkgName);
                        }
                    }
                }
            }
        }
        return clearPkgNameSet;
    }

    /**
     * 获取系统中所有的输入法应用
     *
     * @param context 应用上下文
     * @return 输入法应用包名list
     */
    public static List<String> getInputMethodPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> list = new ArrayList<String>();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each input method gives one entry, so a package that offers two methods is listed twice.
        // getClearablePackages only tests membership, so the duplicates do not matter there.
        List<InputMethodInfo> inputMethodInfoList = imm.getInputMethodList();
        for (InputMethodInfo anInputMethodInfoList : inputMethodInfoList) {
            list.add(anInputMethodInfoList.getPackageName());
        }
        return list;
    }

    /**
     * 获取系统所有home桌面的所有应用
     *
     * @param context 应用上下文
     * @return launcher应用包名list
     */
    public static List<String> getHomeLauncherPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> launcherApps = new ArrayList<String>();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);
        // With flags 0, every activity that resolves MAIN with HOME is returned, one ResolveInfo
        // per activity.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(it, 0);
        for (ResolveInfo f : list) {
            // The match is on a substring, so any package whose name contains the excluded text is
            // dropped, not only an exact match.
            if (f.activityInfo.packageName.contains("com.lbe.security")) {
                continue;
            }
            // 添加launcher包名
            launcherApps.add(f.activityInfo.packageName);
        }
        return launcherApps;
    }

    /**
     * 获取系统所有可启动的桌面的应用
     *
     * @param context 应用上下文
     * @return launcher应用包名list
     */
    public static List<String> getLauncherPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> appsInLauncher = new ArrayList<String>();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each launcher activity gives one entry, so a package with several launcher icons appears
        // several times.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(it, 0);
        for (ResolveInfo f : list) {
            // 添加launcher包名
            appsInLauncher.add(f.activityInfo.packageName);
        }

        return appsInLauncher;
    }

    /**
     * 获取不能被关闭的白名单
     *
     * @return 应用白名单list
     */
    private static List<String> getWhitelist() {
        // A new list is built on every call. Membership is tested by exact package name.
        List<String> list = new ArrayList<String>();
        list.add("com.lenovo.safecenter"); // safe center
        list.add("com.lenovo.safecenter.ww"); // safe center
        list.add("com.lenovo.powercenter"); // PC
        list.add("com.android.browser"); // browser
        list.add("com.android.settings"); // setting
        list.add("com.lenovo.themecenter"); // theme center
        list.add("com.mediatek.schpwronoff"); // 定时开关机
        list.add("com.lenovo.calendar");
        list.add("com.lenovo.scg");
        list.add("com.lenovo.launcher");//launcher
        return list;
    }
}
