/*
 * Picks which running or installed user-facing apps a power-saving cleanup may touch, and then
 * acts on them by killing background processes, stopping services or releasing wake locks.
 * getClearablePackages starts from running processes below foreground importance whose packages
 * have a launcher entry and pass the white list. That set then goes through three filters in turn
 * (system apps, the current top package, the network white list), and each filter builds a new
 * set. getCleanableApps builds a similar set from installed packages instead of running ones. The
 * action methods (killBackgroundProcesses, stopRunningServices, releaseWakeLocks) take such a set
 * as their target list.
 */
package com.lenovo.powercenter.upgrade;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.network.PackageStore;
import com.lenovo.powercenter.utils.PackageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * screenOffPolicy, used in getCleanableApps, is not declared here, so it comes from DataSet.
 */
public class AppCleaner extends DataSet {
    /**
     * Returns a new set and never changes whiteList; a null whiteList means no white-list check at
     * all. The three filters after the loop run in a fixed order, but each only removes entries,
     * so the final set is the same in any order. Only the log lines differ.
     */
    public static Set<String> getClearablePackages(Context context, Map<String, Integer> whiteList) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // 最终清理包名
        Set<String> clearPkgNameSet = new HashSet<String>();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A snapshot of processes at call time. A package shared by several processes can show up
        // more than once, and the HashSet keeps it once.
        List<RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        // 桌面程序
        List<String> appsInLauncher = getLauncherPackages(context);
        boolean isUserSafeCenter = AppWhiteListUtility.isWhiteListActive();
        // Importance 100 is the foreground level, so a value of 100 or lower goes to the logging
        // branch. A value such as 200 or 400 is a candidate.
        for (RunningAppProcessInfo runningAppInfo : runningProcesses) {
            // 前台应用和系统持久化进程不清理
            if (runningAppInfo.importance > 100) {
                String[] pkgListArray = runningAppInfo.pkgList;
                if (pkgListArray != null && pkgListArray.length > 0) {
                    int size = pkgListArray.length;
                    for (int i = 0; i < size; i++) {
                        String pkgName = pkgListArray[i];
                        // 筛选在桌面程序中的应用作为清除对象
                        if (appsInLauncher.contains(pkgName)) {
                            // 不清理本应用
                            if (!"com.lenovo.powercenter".equals(pkgName)) {
                                // A package is added if the map is null, if it lacks the package,
                                // or if the white-list mode is off and its stored state is not a
                                // white-list state. So with isUserSafeCenter true, any package in
                                // the map is kept, whatever its value.
                                if (whiteList == null
                                        || whiteList.containsKey(pkgName) == false
                                        || (isUserSafeCenter == false && AppWhiteListUtility.AppState
                                        .isWhiteListState(whiteList.get(pkgName)) == false)) {
                                    clearPkgNameSet.add(pkgName);
                                }
                            }
                        }
                    }
                }
            } else {
                // Foreground and persistent packages are only logged here, never added.
                String[] pkgListArray = runningAppInfo.pkgList;
                if (pkgListArray != null && pkgListArray.length > 0) {
                    int size = pkgListArray.length;
                    for (int i = 0; i < size; i++) {
                        String pkgName = pkgListArray[i];
                        PowerLog.logIfEnabled(
                                "Intelligent application _ Cleanup ",
                                "白名单:过滤前台应用和系统持久化进程应用:" + pkgName);
                    }
                }
            }
        }
        // 去掉系统应用
        clearPkgNameSet = filterSystemApps(clearPkgNameSet, context);

        // 去除当前前台应用
        clearPkgNameSet = filterForegroundApps(clearPkgNameSet, context);
        // 去除断网白名单应用
        clearPkgNameSet = filterNetworkWhitelist(clearPkgNameSet, context);
        // Launcher packages that pass the white list and all three filters.
        return clearPkgNameSet;
    }

    /**
     * 过滤系统应用
     */
    public static Set<String> filterSystemApps(final Set<String> CLEARPKGNAMESET, Context mContext) {
        // The input set is left as is, and the survivors go into this new set.
        Set<String> apps = new HashSet<String>();
        // i counts every visited entry and is only used as the index in the log text. The order
        // follows HashSet iteration, not insertion.
        int i = 0;
        // j counts the removed entries; when it stays 0, one summary line is logged instead.
        int j = 0;
        for (String temp : CLEARPKGNAMESET) {
            if (!isSystemApp(temp, mContext)) {
                apps.add(temp);
            } else {
                PowerLog.logIfEnabled("Intelligent application _ Cleanup ",
                        "白名单:过滤系统应用:[" + i + "] " + temp);
                j++;
            }
            i++;
        }
        if (j == 0) {
            PowerLog.logIfEnabled("Intelligent application _ Cleanup ",
                    "白名单:无系统应用过滤");
        }
        return apps;
    }

    /**
     * 过滤断网白名单中的应用
     */
    private static Set<String> filterNetworkWhitelist(final Set<String> CLEARPKGNAMESET, Context mContext) {
        Set<String> apps = new HashSet<String>();
        // The stored package list is read once per call and then checked with a linear contains
        // for each candidate.
        PackageStore pkgStore = new PackageStore(mContext);
        ArrayList<String> Pkgs = pkgStore.getPackages();
        int i = 0;
        int j = 0;
        for (String temp : CLEARPKGNAMESET) {
            if (!containsPackage(temp, Pkgs)) {
                apps.add(temp);
            } else {
                PowerLog.logIfEnabled("Intelligent application _ Cleanup ",
                        "白名单:过滤断网白名单应用:[" + i + "] " + temp);
                j++;
            }
            i++;
        }
        if (j == 0) {
            PowerLog.logIfEnabled("Intelligent application _ Cleanup ",
                    "白名单:无断网白名单应用过滤");
        }
        return apps;
    }

    /**
     * Exact string match through ArrayList.contains, so a null pkgs throws NullPointerException.
     */
    private static boolean containsPackage(String temp, ArrayList<String> pkgs) {
        return pkgs.contains(temp);
    }


    /**
     * 去掉当前前台应用
     */
    private static Set<String> filterForegroundApps(
            final Set<String> CLEARPKGNAMESET, Context mContext) {
        Set<String> apps = new HashSet<String>();
        // 获取到当前在前台运行的应用程序
        String foregroundPkg = SettingUtils.getTopPackageName(mContext);
        // As in filterSystemApps, i is only a log index and j counts removals. At most one package
        // matches here, since there is only one top package.
        int i = 0;
        int j = 0;
        for (String temp : CLEARPKGNAMESET) {
            // Drops only the single package reported as top; every other candidate passes.
            if (!isSamePackage(temp, foregroundPkg)) {
                apps.add(temp);
            } else {
                PowerLog.logIfEnabled("Intelligent application _ Cleanup ",
                        "白名单:过滤当前前台应用:[" + i + "] " + temp);
                j++;

            }
            i++;
        }
        if (j == 0) {
            PowerLog.logIfEnabled("Intelligent application _ Cleanup ",
                    "白名单:无当前应用过滤,请检查是否在之前已被过滤");
        }
        return apps;
    }

    private static boolean isSamePackage(String temp, String foregroundPkg) {
        boolean is_same = false;

        // equals is called on foregroundPkg, so the result is true only for an exact match with
        // the top package name.
        if (foregroundPkg.equals(temp)) {
            is_same = true;
        }
        return is_same;
    }

    /**
     * Lists the package of every installed input method from getInputMethodList. A package with
     * two input methods appears twice.
     */
    public static List<String> getInputMethodPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> list = new ArrayList<String>();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> infos = imm.getInputMethodList();
        for (InputMethodInfo item : infos) {
            list.add(item.getPackageName());
        }
        return list;
    }

    /**
     * Resolves every activity handling MAIN with the HOME category. Any package whose name
     * contains the fixed string in the check below is left out.
     */
    public static List<String> getHomeLauncherPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> lists = new ArrayList<String>();
        // 具有HOME category的程序
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> rs = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : rs) {
            // This is a substring test, not equals, so any package name containing that text is
            // skipped.
            if (!resolveInfo.activityInfo.packageName.contains("com.lbe.security")) {
                lists.add(resolveInfo.activityInfo.packageName);
            }
        }
        return lists;
    }

    /**
     * 将待清理包名列表中的正在运行的包名过滤
     */
    public static Set<String> filterRunningPackages(Context context, Set<String> pkgList) {
        // Works in place: the caller's set is changed and the same instance is returned.
        if (context == null || pkgList == null) {
            throw new IllegalArgumentException();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningAppProcessLists = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo runningAppProcessInfo : runningAppProcessLists) {
            String[] pkgNames = runningAppProcessInfo.pkgList;
            // Processes with an empty pkgList have nothing to remove and are skipped.
            if (pkgNames.length == 0) {
                continue;
            }
            for (String pkgName : pkgNames) {
                if (pkgList.contains(pkgName)) {
                    // Removes a running package from the caller's set. For example, {a, b, c} with
                    // b running leaves {a, c}.
                    pkgList.remove(pkgName);
                }
            }
        }
        return pkgList;
    }

    /**
     * Packages with an activity in the app launcher. A package with several launcher activities is
     * listed once for each, which does not affect the contains checks made by callers.
     */
    public static List<String> getLauncherPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> resList = new ArrayList<String>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> rs = context.getPackageManager().queryIntentActivities(
                intent, 0);
        for (ResolveInfo resolveInfo : rs) {
            // There is no filtering here, unlike getHomeLauncherPackages.
            resList.add(resolveInfo.activityInfo.packageName);
        }

        return resList;
    }

    /**
     * Throws for a null context or an empty name; otherwise it stops at the first input method
     * whose package matches exactly.
     */
    public static boolean isInputMethodPackage(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }

        boolean is_inputmethod = false;

        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> infos = imm.getInputMethodList();
        for (InputMethodInfo item : infos) {
            String packageName = item.getPackageName();
            if (packageName.equals(pkgName)) {
                is_inputmethod = true;
                break;
            }
        }
        return is_inputmethod;
    }

    /**
     * Same HOME query as getHomeLauncherPackages, but with an exact match and no package skipped,
     * so it can return true for a package that list leaves out.
     */
    public static boolean isHomeLauncherPackage(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }

        boolean is_launcher = false;

        // 查询具有HOME category的程序
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> rs = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : rs) {
            if (resolveInfo.activityInfo.packageName.equals(pkgName)) {
                is_launcher = true;
                break;
            }
        }
        return is_launcher;
    }

    /**
     * Linear scan of DataSet.blockedPackages. A null pkgName gives false, because equals is called
     * on the list entry.
     */
    public static boolean isInWhiteList(String pkgName) {
        for (String string : DataSet.blockedPackages) {
            if (string.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * An unknown package gives false after the stack trace is printed, so callers such as
     * filterSystemApps keep it as non-system.
     */
    public static boolean isSystemApp(String pkg, Context mContext) {
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkg, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info != null) {
            // Updated system apps count as system too, so a preinstalled app that the user has
            // updated is still filtered.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 结束后台进程
     */
    public static void killBackgroundProcesses(Context context, Set<String> setPkgs) {
        // Null arguments throw; an empty set does nothing. Each name is passed to
        // ActivityManager.killBackgroundProcesses in iteration order.
        if (context == null || setPkgs == null) {
            throw new IllegalArgumentException();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (String pkgName : setPkgs) {
            activityManager.killBackgroundProcesses(pkgName);
        }
    }

    /**
     * 停止指定包名的正在运行的服务
     */
    public static void stopRunningServices(Context context, Set<String> pkgList) {
        // Null arguments throw, and empty names in the set are skipped.
        if (context == null || pkgList == null) {
            throw new IllegalArgumentException();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only one snapshot of at most 100 running services is taken; a service beyond that count
        // is not seen, and none is added during the loop.
        final List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(100);
        for (String pkgName : pkgList) {
            if (TextUtils.isEmpty(pkgName)) {
                continue;
            }
            // Stops every listed service whose component belongs to this package, one stopService
            // call per matching component.
            for (RunningServiceInfo runningServiceInfo : runningServiceInfos) {
                if (runningServiceInfo.service.getPackageName().equals(pkgName)) {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(runningServiceInfo.service);
                        // A SecurityException is logged and the loop goes on with the next
                        // service.
                        context.stopService(intent);
                    } catch (SecurityException e) {
                        PowerLog.logError("AppCleanTools", e.getMessage());
                    }
                }
            }
        }
    }

    public static void releaseWakeLocks(Context context, Set<String> pkgList) {
        // Reads the file "wakelocks" in the app's private files directory; nothing happens if it
        // does not exist.
        File dumpFile = new File(context.getFilesDir(), "wakelocks");
        PowerLog.logDebug("wl", "dumpFile = " + dumpFile.getAbsolutePath());
        if (dumpFile.exists()) {//判断文件是否存在
            //读文件
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(dumpFile));
                String temp = null;
                // Starts at 0 and carries across lines, so a line whose uid does not parse reuses
                // the last good uid.
                int callerUid = 0;
                while ((temp = reader.readLine()) != null) {//逐行读取文件内容
                    // A line such as "uid=10050;tag=sync" splits into "uid=10050" and "tag=sync",
                    // which gives uid 10050 and tag "sync" below.
                    String[] splitedString = temp.split(";");
                    String uidString = null;
                    String tagString = null;
                    try {
                        uidString = splitedString[0];
                        uidString = uidString.replace("uid=", "");
                        callerUid = Integer.parseInt(uidString);
                    } catch (NumberFormatException e) {
                        // 解析失败时沿用上一次的uid
                    }

                    PackageManager pckMan = context.getPackageManager();
                    // Maps the uid to its packages; an unknown uid gives null and the line is
                    // skipped.
                    String pkgNames[] = pckMan.getPackagesForUid(callerUid);
                    if (pkgNames != null) {
                        for (String name : pkgNames) {
                            PowerLog.logDebug("wl", "pkgName = " + name);
                        }

                        // A line with no ";" has no tag, so nothing is released for it. A null
                        // pkgList surfaces here as an IllegalArgumentException from
                        // releaseWakeLock, since only IOException types are caught.
                        if (splitedString.length > 1) {
                            tagString = splitedString[1];
                            tagString = tagString.replace("tag=", "");
                            PowerLog.logDebug("wl", "tag = " + tagString);
                            releaseWakeLock(context, pkgList, pkgNames, tagString);
                        }
                    }
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 通过反射调用PowerManager.releaseWakeLockByTags，释放不在白名单中的应用持有的唤醒锁
     */
    private static void releaseWakeLock(Context context, Set<String> pkgWhiteList, String[] pkgNames, String wakelockTag) {
        // pkgWhiteList holds the packages being cleaned, i.e. those not in the white list; their
        // wake locks are released. Null arguments throw.
        if (context == null || pkgWhiteList == null) {
            // The check runs on each call, so it fires on the first line that has a tag and known
            // packages.
            throw new IllegalArgumentException();
        }
        // pkgNames comes from getPackagesForUid after a null check, so only an empty array skips
        // the loop.
        if (pkgNames.length != 0) {
            for (String pkgName : pkgNames) {
                // Only packages in the passed set trigger a release; other packages sharing the
                // uid are ignored.
                if (pkgWhiteList.contains(pkgName)) {
                    PowerLog.logDebug("wl", "not in whitelist---pkg = " + pkgName);
                    // With several packages on one uid in the set, the same tag is released
                    // once per package.
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    Method m = null;
                    try {
                        // wakelockTag.getClass() is String, so this looks up
                        // releaseWakeLockByTags(String). If the method does not exist on the
                        // device, the exception is printed and nothing is released.
                        m = PowerManager.class.getMethod("releaseWakeLockByTags", wakelockTag.getClass());
                        m.invoke(pm, wakelockTag);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Unlike getClearablePackages, this starts from all installed applications, so packages that
     * are not running are included too.
     */
    public static Set<String> getCleanableApps(Context mContext) {

        // 桌面程序
        List<String> appsInLauncher = getLauncherPackages(mContext);
        PackageManager packageManager = mContext.getPackageManager();
        // Flags 0 returns installed apps with default fields, which is enough for packageName and
        // flags.
        List<ApplicationInfo> info = packageManager.getInstalledApplications(0);
        String curPkgName = null;
        boolean is_shouldDivided = false;
        boolean is_systemApp = false;

        Set<String> setPkgs = new HashSet<String>();
        for (ApplicationInfo info_root : info) {
            curPkgName = info_root.packageName;
            // 仅显示桌面程序
            if (appsInLauncher.contains(curPkgName)) {
                // 白名单程序不显示
                is_shouldDivided = isInWhiteList(curPkgName);
                if (is_shouldDivided == false) {
                    // 本应用不显示
                    is_shouldDivided = "com.lenovo.powercenter".equals(curPkgName);
                    if (is_shouldDivided == false) {
                        // 被排除的应用不显示
                        is_shouldDivided = PackageUtils.isExcludedPackage(mContext, curPkgName);
                        if (is_shouldDivided == false) {
                            // When screenOffPolicy is true, system apps are kept. Otherwise only
                            // apps without FLAG_SYSTEM are added, so updated system apps still
                            // count as system here.
                            is_systemApp = (info_root.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            // 开关打开时包含系统应用，否则仅包含非系统应用
                            if (screenOffPolicy) {
                                setPkgs.add(curPkgName);
                            } else {
                                if (!is_systemApp) {
                                    setPkgs.add(curPkgName);
                                }
                            }
                        }
                    }
                }
            }
        }
        //数据库中黑白名单中的应用不参与清理
        Map<String, Integer> mapRes = AppWhiteListUtility.getWhiteList(mContext);
        // Any package present in the stored white-list map is removed, whatever its state value.
        // This differs from getClearablePackages, which checks the state.
        Iterator<String> iter = setPkgs.iterator();
        while (iter.hasNext()) {
            String temp = iter.next();
            if (mapRes.containsKey(temp)) {
                iter.remove();
            }
        }

        return setPkgs;
    }
}
