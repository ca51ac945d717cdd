/*
 * Reads package lists from text files in the app's assets and uses them, together with the package
 * manager, to filter package names. filterPackages keeps names that are absent from two asset
 * lists and are not disabled. getClassicLauncherPackages and getClassicLauncherList both read the
 * classic launcher asset; the first cuts each line down to its package part. readPackageList is
 * the shared line reader, and isAppDisabled asks the package manager for an app's enabled setting.
 */
package com.lenovo.powercenter.classicmode.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.powercenter.util.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PackageFilter {

    /**
     * 过滤掉忽略列表、不可禁用列表中的应用以及已禁用的应用
     *
     * @param context 应用上下文
     * @param pkgList 待过滤的应用包名list
     * @param tag     标识（未使用）
     * @return 过滤后的应用包名list
     */
    public static List<String> filterPackages(Context context,
                                              Set<String> pkgList, String tag) {
        // An empty set is rejected as bad input instead of yielding an empty list.
        if (context == null || pkgList == null || pkgList.size() <= 0) {
            throw new IllegalArgumentException();
        }
        // Both asset files are read again on every call. A missing or unreadable file yields an
        // empty list, so that filter then excludes nothing.
        List<String> systemCantDisabledList = readPackageList(
                context, "app_ignored");
        List<String> systemNotDisableList = readPackageList(
                context, "app_not_disable");
        List<String> appList = new ArrayList<String>();
        for (String pkgName : pkgList) {

            // A package is kept only when it is in neither list and is not reported as disabled. A
            // package that is not installed counts as not disabled.
            if (!systemCantDisabledList
                    .contains(pkgName)
                    && !systemNotDisableList
                    .contains(pkgName) && !isAppDisabled(context, pkgName)) {
                appList.add(pkgName);
            }
        }
        return appList;
    }

    /**
     * 读取指定的包列表
     *
     * @param context  应用上下文
     * @param filePath app列表文件
     * @return 应用包名列表
     */
    public static List<String> readPackageList(Context context, String filePath) {
        BufferedReader input = null;
        List<String> pkgList = new ArrayList<String>();
        try {
            // The asset is opened by a path relative to the assets root and decoded with the
            // default charset.
            input = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(filePath)));
            String pkg;
            while ((pkg = input.readLine()) != null) {
                // Each line is trimmed, so surrounding spaces do not spoil exact matches. A blank
                // line still adds an empty string.
                pkgList.add(pkg.trim());
            }
        } catch (IOException ex) {
            PowerLog.logException(ex.toString());
            // When a read fails, any lines already collected are discarded and an empty list is
            // returned. The finally block still closes the reader.
            return new ArrayList<String>(0);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    PowerLog.logException(ex.toString());
                }
            }
        }
        return pkgList;
    }

    /**
     * 获取经典桌面的应用的包名list
     *
     * @param context 应用上下文
     * @return 经典桌面的应用的包名list
     */
    public static List<String> getClassicLauncherPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> infoList = readPackageList(context, "app_in_classicmode_lancher");
        // 获取包名list
        List<String> pkgList = new ArrayList<String>(infoList.size());
        for (String info : infoList) {
            // Lines have the form package:class and are split at the first colon. For example,
            // "a.b:a.b.Main" gives "a.b". A line with no colon (index -1) or one that starts with
            // a colon (index 0) is skipped.
            int index = info.indexOf(":");
            if (index > 0) {
                String pkgName = info.substring(0, index);
                pkgList.add(pkgName);
            }
        }
        return pkgList;
    }

    /**
     * 获取经典桌面的应用信息list
     *
     * @param context 应用上下文
     * @return 经典桌面的应用的应用信息list，info format=获取包名:实现类名
     */
    public static List<String> getClassicLauncherList(Context context) {
        // Returns the raw lines with the class part still attached, unlike
        // getClassicLauncherPackages.
        return PackageFilter.readPackageList(context, "app_in_classicmode_lancher");
    }

    /**
     * Techniques to check application enabled or disabled
     *
     * @param appPkg package name of the app
     * @return false App installed and enabled
     * true App installed and disabled
     */
    public static boolean isAppDisabled(Context context, String appPkg) {
        if (context == null || TextUtils.isEmpty(appPkg)) {
            throw new IllegalArgumentException();
        }
        boolean ret = false;
        try {
            PackageManager pm = context.getPackageManager();
            // This call throws for a package that is not installed; the catch below turns that
            // into false.
            int res = pm.getApplicationEnabledSetting(appPkg);
            // Only the two disabled states count. DEFAULT, ENABLED and DISABLED_UNTIL_USED all
            // give false.
            if (res == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                    res == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                ret = true;
            }
        } catch (Exception ne) {
            // Any failure is logged and reported as not disabled.
            PowerLog.logErrorWithThrowable("AppsStateManager", ne.getMessage(), ne);
        }

        return ret;
    }
}
