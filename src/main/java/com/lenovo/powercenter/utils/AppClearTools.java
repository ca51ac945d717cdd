/*
 * Builds sets of package names that may be cleared, starting from the running-process list, and
 * acts on such sets. Candidates are packages in processes less important than foreground that also
 * have a launcher entry. They are then narrowed by fixed or caller-supplied exemptions, input
 * methods, home apps, system flags, the current top package and a database list. A separate task
 * object does the clearing. killbackgroundProcess and stopServices act on every name in a given
 * set, and getKilledAppList checks a set against a new snapshot. No state is kept between calls,
 * so each query asks the system services again.
 */
package com.lenovo.powercenter.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.powercenter.classicmode.tools.AppsStateManager;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.network.BatteryDBController;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.upgrade.SettingUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 杀进程优化工具类<br>
 * <ul>
 * <li>获取当前可以清理的进程集合</li>
 * <li>杀死指定进程</li>
 * <li>stop指定进程的服务</li>
 * </ul>
 */
public class AppClearTools {

    /**
     * 杀进程
     * @param context Context对象
     * @param cleanType 清理类型
     */
    public static void clearApplication(Context context, int cleanType) {
        // A null context is rejected with IllegalArgumentException before anything is built; most
        // public methods here follow the same rule.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // The clearing work is handed to AppClearTask, which receives the context both when built
        // and when started, along with the clean type.
        AppClearTask task = new AppClearTask(context);
        task.start(context, cleanType);
    }

    /**
     * 获得当前可以清理的进程包名集合
     * <p/>
     * <ul>
     *  <li>清理逻辑：获取当前所有的running进程，过滤掉不符合规定的进程，然后将剩余的进程包名放在Set集合中返回</li>
     *  <li>不符合规定的进程：不在Launcher中的；在清理白名单中的； lenovo自定义launcher的程序;</li>
     * </ul>
     * @param context Context对象
     * @return 可以清理的进程的包名的集合
     */
    public static Set<String> getAppsToBeClearedForClassicLauncher(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Set<String> clearPkgNameSet = new HashSet<String>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        // All exclusion lists are fetched once before the loop, so each package test is a list
        // lookup rather than a fresh system query.
        List<String> classicLauncherAppList = AppsStateManager.getDefaultAppsInClassicLauncher(context);
        List<String> appsInLauncher = getLauncherAppList(context);
        List<String> whitelist = getWhiteListForClassicLauncher();
        List<String> inputMethods = getInputMethod(context);
        List<String> getInstalledLaunchers = AppClearTools.getInstalledLaunchers(context);
        for (ActivityManager.RunningAppProcessInfo runningAppInfo : runningProcesses) {
            // Importance values grow as a process matters less, so this keeps only processes
            // ranked below foreground; a process at IMPORTANCE_FOREGROUND or lower is never a
            // candidate.
            if (runningAppInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // A process can host several packages, and one package can appear in several
                // processes; each name is tested on its own, and the set drops repeats.
                String[] pkgLlist = runningAppInfo.pkgList;
                if (pkgLlist != null) {
                    final int pkgSize = pkgLlist.length;
                    if (pkgSize > 0) {
                        for (int i = 0; i < pkgSize; i++) {
                            final String pkgName = pkgLlist[i];
                            // A package is kept only if it has a launcher activity and is absent
                            // from all four exclusion lists; for example, an input method with a
                            // launcher icon is still skipped.
                            if (appsInLauncher.contains(pkgName)
                                    && !whitelist.contains(pkgName)
                                    && !classicLauncherAppList.contains(pkgName)
                                    && !inputMethods.contains(pkgName)
                                    && !getInstalledLaunchers.contains(pkgName)) {
                                clearPkgNameSet.add(pkgName);
                            }
                        }
                    }
                }
            }
        }
        return clearPkgNameSet;
    }

    /**
     * Returns running, launchable, non-foreground packages that may be cleaned, after the system,
     * top-package and network-list filters; whiteList maps package names to state values that
     * decide exemption.
     */
    public static Set<String> getCleaningPkgSet(Context context,
            Map<String, Integer> whiteList) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Set<String> clearPkgNameSet = new HashSet<String>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        final List<String> appsInLauncher = getLauncherAppList(context);
        // Read once per call; while it is true, any package present as a key in whiteList is
        // exempt whatever its mapped value.
        boolean userSafeCenter = AppWhiteListUtility.isWhiteListActive();
        for (ActivityManager.RunningAppProcessInfo runningAppInfo : runningProcesses) {
            if (runningAppInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                String[] pkgLlist = runningAppInfo.pkgList;
                if (pkgLlist != null) {
                    final int pkgSize = pkgLlist.length;
                    if (pkgSize > 0) {
                        for (int i = 0; i < pkgSize; i++) {
                            final String pkgName = pkgLlist[i];
                            // The fixed package name compared here is never added to the result.
                            if(appsInLauncher.contains(pkgName)&&(!"com.lenovo.powercenter".equals(pkgName))){
                                // With a null map no package is exempted by state, and every
                                // launchable candidate goes on to the filters.
                                if(whiteList != null && whiteList.containsKey(pkgName)){
                                    // Otherwise exemption depends on whether
                                    // AppWhiteListUtility.AppState.isWhiteListState accepts the
                                    // mapped value.
                                    if(userSafeCenter || AppWhiteListUtility.AppState.isWhiteListState(whiteList.get(pkgName))){
                                        continue;
                                    }
                                }
                                clearPkgNameSet.add(pkgName);
                            }
                        }
                    }
                }
            }
        }
        // Filters run innermost first: system apps, then the top package, then the database list;
        // each returns a new set.
        return filterNetWorkListPkgName(filterCurrentPkgName(filterSystemPkgName(
                clearPkgNameSet, context), context), context);
    }
    
    /**
     * filter sys pkg name
     * @param pkgs
     *            on BU rom will never kill sys pkg
     * @param mContext
     * @return
     */
    public static Set<String> filterSystemPkgName(Set<String> pkgs, Context mContext) {
        Set<String> filterlist = new HashSet<String>();
        // The index only labels log lines; HashSet iteration order is unspecified, so it is not a
        // stable position.
        int i = 0;
        for (String aPkg : pkgs) {
            // filter system pkg name
            if (!isSystemApp(aPkg, mContext)) {
                filterlist.add(aPkg);
            } else {
                PowerLog.d("AppCleanTools", "clear app->filter sys pkg name: [" + i + "] " + aPkg);
            }
            i++;
        }
        PowerLog.d("AppCleanTools", "clear app->filter result System : " + filterlist.toString());
        return filterlist;
    }
    
    // Removes packages that are stored in the network list database
    private static Set<String> filterNetWorkListPkgName(Set<String> pkgs, Context mContext) {
        Set<String> filterlist = new HashSet<String>();
        // The database list is read once per call, and each candidate is then checked with a
        // linear contains on it.
        BatteryDBController dbController = new BatteryDBController(mContext);
        ArrayList<String> netPkgs = dbController.queryItems();
        int i = 0;
        for (String aPkg : pkgs) {
            if (!isNetWorkApp(aPkg, netPkgs)) {
                filterlist.add(aPkg);
            }else{
                PowerLog.d("AppCleanTools", "clear app->filter not NETWORK pkg name: [" + i + "] " + aPkg);
            }
            i++;
        }
        PowerLog.d("AppCleanTools", "clear app->filter result NETWORK : "+filterlist.toString());
        return filterlist;
    }
    
    private static boolean isNetWorkApp(String aPkg, ArrayList<String> curpkg) {
        return curpkg.contains(aPkg);
    }
    
    // Removes the package of the current top activity
    private static Set<String> filterCurrentPkgName(Set<String> pkgs,
            Context mContext) {
        Set<String> filterlist = new HashSet<String>();
        // The top package is fetched once, and only an exact string match with it is dropped.
        String curpkg = SettingUtils.getTopPackageName(mContext);
        int i = 0;
        for (String aPkg : pkgs) {
            if (!isTopPkg(aPkg, curpkg)) {
                filterlist.add(aPkg);
            }else{
                PowerLog.d("AppCleanTools", "clear app->filter not current pkg name: [" + i + "] " + aPkg);
            }
            i++;
        }
        PowerLog.d("AppCleanTools", "clear app->filter result CURRENT : "+filterlist.toString());
        return filterlist;
    }
    
    private static boolean isTopPkg(String aPkg, String curpkg) {
        return curpkg.equals(aPkg);
    }


    /**
     * 获取所有输入法应用的包名的集合
     * @param context Context对象
     * @return 输入法应用的包名集合
     */
    public static List<String> getInputMethod(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> list = new ArrayList<String>();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // One entry is added per input method, so a package that provides several appears more
        // than once; callers only use contains, so repeats do no harm.
        List<InputMethodInfo> inputMethodInfoList = imm.getInputMethodList();
        int size = inputMethodInfoList.size();
        for (int i = 0; i < size; i++) {
            list.add(inputMethodInfoList.get(i).getPackageName());
        }
        return list;
    }

    /**
     * 返回手机安装的所有桌面应用程序集合
     * @param context Context对象
     * @return 手机安装的所有桌面应用程序集合
     */
    public static List<String> getInstalledLaunchers(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> launcherApps = new ArrayList<String>();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);
        // Resolving ACTION_MAIN with CATEGORY_HOME returns every activity that can serve as a home
        // screen.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(it,0);
        for(ResolveInfo f : list){
            // Packages whose name contains the fixed substring are left out, matched by substring
            // rather than equality, so they are never treated as launchers.
            if(!f.activityInfo.packageName.contains("com.lbe.security")) {
                launcherApps.add(f.activityInfo.packageName);
            }
        }
        return launcherApps;
    }
    
    /**
     * Returns the names from pkgList that no running process still hosts. killedList is the same
     * object as pkgList, so the caller's set is changed in place. For example, with {a, b} and b
     * still running, the result is {a}.
     */
    public static Set<String> getKilledAppList(Context context, Set<String> pkgList) {
        if (context == null || pkgList == null) {
            throw new IllegalArgumentException();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        Set<String> killedList = pkgList;
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            String[] runningPkgList = process.pkgList;
            if(runningPkgList.length != 0){
                for(String runningPkg : runningPkgList){
                    if (killedList.contains(runningPkg)) {
                        killedList.remove(runningPkg);
                    }
                }
            }
        }
        return killedList;
    }

    /**
     * 获取所有Launcher中的Application的包名
     * @param context Context对象
     * @return Application的包名集合
     */
    public static List<String> getLauncherAppList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> appsInLauncher = new ArrayList<String>();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        // CATEGORY_LAUNCHER matches app-drawer entries; a package with several such activities is
        // listed several times.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(it,0);
        for(ResolveInfo f : list){
            appsInLauncher.add(f.activityInfo.packageName);
        }
        return appsInLauncher;
    }
    
    /**
     * 判断应用程序是否是合法的输入法应用
     * @param context Context对象
     * @param pkg Application的包名
     * @return 是合法的输入法应用，返回true; 不是，返回false
     */
    public static boolean isAppVaildInputMethod(Context context, String pkg) {
        // A null or empty package name is rejected rather than answered with false.
        if (context == null || TextUtils.isEmpty(pkg)) {
            throw new IllegalArgumentException();
        }
        boolean isValid = false;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodInfoList = imm.getInputMethodList();
        // The scan stops at the first input method whose package equals pkg.
        for (InputMethodInfo info : inputMethodInfoList) {
            if (info.getPackageName().equals(pkg)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }
    
    /**
     * 判断应用程序是否是合法的桌面应用
     * @param context Context对象
     * @param pkg Application的包名
     * @return 是合法的桌面应用，返回true; 不是，返回false
     */
    public static boolean isAppValidLauncher(Context context, String pkg) {
        // Uses the same HOME query as getInstalledLaunchers but without its substring exclusion,
        // so a package left out there can still be valid here.
        if (context == null || TextUtils.isEmpty(pkg)) {
            throw new IllegalArgumentException();
        }
        boolean isValid = false;
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(it,0);
        for(ResolveInfo f : list){
            if(f.activityInfo.packageName.equals(pkg)){
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    /**
     * 判断指定的系统应用可不可清理
     * @param pkg 应用程序的包名
     * @return 可清理返回true; 不可以，返回false
     */
    public static boolean isSystemCanCleared(String pkg) {
        boolean isValid = false;
        // True only for an exact match in Constants.blockedPackages, so a null or unlisted name
        // gives false.
        for (String name : Constants.blockedPackages) {
            if (name.equals(pkg)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }
    
    /**
     * 判断是否为系统应用
     * @param pkg 系统应用的包名
     * @param mContext Context对象
     * @return 是系统应用，返回true; 不是返回false
     */
    public static boolean isSystemApp(String pkg, Context mContext) {

        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            // For an unknown package the exception is caught and appInfo stays null, so the method
            // returns false and an uninstalled name counts as non-system.
            appInfo = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Either flag is enough: FLAG_SYSTEM for apps in the system image, or
        // FLAG_UPDATED_SYSTEM_APP for such apps that have been updated.
        if (appInfo != null
                && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Kill app of given packgename.
     */
    public static void killbackgroundProcess(Context context, Set<String> list) {
        if (context == null
                || list == null) {
            throw new IllegalArgumentException();
        }
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (String s : list) {
            // Called once per name with no result checked, so a name with no background process is
            // simply passed to the system like any other.
            am.killBackgroundProcesses(s);
        }
    }

    /**
     * 最多stop目前使用的service的个数
     */
    private static final int MAX_STOP_SERVICE_COUNT = 100;

    /**
     * 停止指定包的服务
     * @param context Context对象
     * @param list 应用程序的包名集合
     */
    public static void stopServices(Context context, Set<String> list) {
        if (context == null || list == null) {
            throw new IllegalArgumentException();
        }
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The service snapshot is taken once before the loop and capped at MAX_STOP_SERVICE_COUNT
        // entries, so services beyond the first 100 returned are not considered.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager
                .getRunningServices(MAX_STOP_SERVICE_COUNT);
        for (String pkgName : list) {
            // Null or empty names are skipped instead of rejected.
            if (TextUtils.isEmpty(pkgName)) {
                continue;
            }
            for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                // Every running service of the package is stopped, each through an explicit intent
                // naming its component.
                if (serviceInfo.service.getPackageName().equals(pkgName)) {
                    // A SecurityException from a service this app may not stop is logged, and the
                    // loops go on to the next service.
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(serviceInfo.service);
                        context.stopService(intent);
                    } catch (SecurityException e) {
                        PowerLog.e("AppCleanTools", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 获取经典模式下的清理安全白名单
     * @return 白名单包名集合
     */
    private static List<String> getWhiteListForClassicLauncher() {
        // A new list is built on each call, and it is used only by
        // getAppsToBeClearedForClassicLauncher.
        List<String> list = new ArrayList<String>();
        list.add("com.lenovo.safecenter");
        list.add("com.lenovo.safecenter.ww");
        list.add("com.lenovo.powercenter");
        list.add("com.android.browser");
        list.add("com.lenovo.themecenter");
        list.add("com.android.settings");
        return list;
    }

}
