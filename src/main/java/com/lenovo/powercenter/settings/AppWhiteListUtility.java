/*
 * Keeps a per-package state map in the "wakelockListPrefs" preferences, built from the asset
 * whitelist_default.xml plus the installed launchers and input methods, and answers whether an app
 * may run with the screen off. syncWhiteList seeds the map on first run and adds new default
 * packages when the asset's version code rises, so it must run before local reads mean anything.
 * Readers choose between the external provider list and the local map using wifiSleepPolicy and
 * providerAvailable. refreshProviderAvailability sets providerAvailable, and getEffectiveWhiteList
 * can clear it. Provider queries and updates run one at a time under the shared lock.
 */
package com.lenovo.powercenter.settings;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.upgrade.AppCleaner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stored states are 0 to 3. isAllowedState accepts 0 and 1, isWhiteListState accepts 1 and 2, and
 * provider entries are given 3, which neither accepts. The prefs file "wakelockListPrefs" also
 * holds the "whiteListVersionCode" int, so every getAll() map here contains that key as an entry.
 */
public class AppWhiteListUtility extends DataSet {

    /**
     * Starts false, so every read uses the local preferences until refreshProviderAvailability
     * finds both provider URIs. getEffectiveWhiteList sets it back to false whenever it ends up
     * without a provider map.
     */
    private static boolean providerAvailable = false;

    /**
     * 把不在默认白名单中、状态为1的应用改为状态2，只执行一次
     * <br> 默认白名单中已经存在的应用保持原状态
     */
    public static void migrateLegacyWhiteList(Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        SharedPreferences versionInfoPrefs = context.getSharedPreferences("versionInfoPrefs", Context.MODE_PRIVATE);

        // The "whiteListDownward" flag in a separate prefs file makes the migration run once. It
        // is written only after the state commit succeeds, so a failed commit retries on the next
        // call. Example: a non-default package at 1 becomes 2, a default one stays 1, and packages
        // at 0, 2 or 3 are left untouched.
        boolean isWhiteListDownward = versionInfoPrefs.getBoolean("whiteListDownward", false);

        if (!isWhiteListDownward) {
            SharedPreferences pref = context.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
            List<String> lsDefaultPkgs = readDefaultPackages(context);
            Map<String, Integer> map = (Map<String, Integer>) pref.getAll();
            Editor editor = pref.edit();
            for (Entry<String, Integer> entry : map.entrySet()) {
                String pkgName = (String) entry.getKey();
                if ("whiteListVersionCode".equals(pkgName)) {
                    continue;
                }
                // The cast assumes every stored value other than the version code is an Integer.
                // Any other type would throw ClassCastException here and abort the migration
                // before the commit and before the flag is set.
                int state = (Integer) entry.getValue();
                if (lsDefaultPkgs.contains(pkgName)) {
                    if (state == 1) {
                        // Rewrites the value the entry already holds, so default packages keep
                        // state 1.
                        editor.putInt(pkgName, 1);
                    }
                } else {
                    if (state == 1) {
                        editor.putInt(pkgName, 2);
                    }
                }
            }

            if (editor.commit()) {
                versionInfoPrefs.edit().putBoolean("whiteListDownward", true).commit();
            }
        }
    }

    /**
     * 获取白名单
     * <br> ContentProvider可用时从ContentProvider获取，否则从本地sharedPreferences获取
     */
    public static Map<String, Integer> getWhiteList(Context context) {
        if (context == null)
            throw new IllegalArgumentException();

        Map<String, Integer> mapWl;
        // Unlike getEffectiveWhiteList, a null provider result is returned as is and
        // providerAvailable is left unchanged. Provider maps give every package 3, while the local
        // map also carries the whiteListVersionCode entry.
        if (!wifiSleepPolicy && providerAvailable) {
            mapWl = queryProviderWhiteList(context);
            if (mapWl != null && mapWl.size() > 0) {
                PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "White list:Gets the safe white list: <" + mapWl.toString() + ">");
            }
        } else {
            SharedPreferences wakelockPrefs = context.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
            mapWl = (Map<String, Integer>) wakelockPrefs.getAll();
            if (mapWl != null && mapWl.size() > 0) {
                PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "White list:gets own whitelist: <" + mapWl.toString() + ">");
            }
        }

        return mapWl;
    }

    /*
     * 更新白名单ContentProvider的可用性
     */
    public static void refreshProviderAvailability(Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        // Both provider URIs are probed again on each call, so this can also turn
        // providerAvailable back on after getEffectiveWhiteList cleared it.
        providerAvailable = isProviderAvailable(context);
    }


    /**
     * Returns -1 when the asset is missing or unparsable, or when no VersionInfo element with a
     * numeric versionCode exists. Only the first VersionInfo element is read.
     */
    private static int readDefaultVersionCode(Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        int versionCode = -1;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;

        InputStream input = null;
        try {
            builder = factory.newDocumentBuilder();
            AssetManager manager = context.getResources().getAssets();

            input = manager.open("whitelist_default.xml");
            Document doc = builder.parse(input);
            NodeList versionInfoNodeList = doc.getDocumentElement().getElementsByTagName("VersionInfo");

            int len = versionInfoNodeList.getLength();
            for (int i = 0; i < len; i++) {
                Element versionInfoElement = (Element) versionInfoNodeList.item(i);
                if (versionInfoElement != null) {
                    String versionInfoCode = versionInfoElement.getAttribute("versionCode");
                    // An absent or non-numeric versionCode attribute makes Integer.valueOf throw
                    // NumberFormatException. The catch below logs it, and versionCode stays -1.
                    versionCode = Integer.valueOf(versionInfoCode);
                    break;
                }
            }
        } catch (Exception e) {
            PowerLog.logErrorWithThrowable("AppWhiteListUtility", e.getMessage(), e);

        } finally {
            // The stream is closed whether parsing worked or not. A close failure is only logged
            // and does not change the result.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    PowerLog.logError("AppWhiteListUtility", e.getMessage());
                }
            }
        }

        return versionCode;

    }

    /**
     * Returns an empty list when the asset can't be read or parsed.
     */
    private static List<String> readDefaultPackages(Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        List<String> lsPkgs = new ArrayList<String>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;

        InputStream input = null;
        try {
            builder = factory.newDocumentBuilder();
            AssetManager manager = context.getResources().getAssets();

            input = manager.open("whitelist_default.xml");
            Document doc = builder.parse(input);
            NodeList itemNodeList = doc.getDocumentElement().getElementsByTagName("Item");

            int len = itemNodeList.getLength();
            for (int i = 0; i < len; i++) {
                Element itemElement = (Element) itemNodeList.item(i);
                if (itemElement != null) {
                    // A missing name attribute adds an empty string, and repeated names are added
                    // again. Callers only use contains and putInt, so a duplicate just writes the
                    // same key twice.
                    String pkgName = itemElement.getAttribute("name");
                    lsPkgs.add(pkgName);
                }
            }
        } catch (Exception e) {
            // A missing asset or a parse error lands here before any Item is read, so the caller
            // gets an empty list.
            PowerLog.logErrorWithThrowable("AppWhiteListUtility", e.getMessage(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    PowerLog.logError("AppWhiteListUtility", e.getMessage());
                }
            }
        }
        return lsPkgs;
    }

    /**
     * Adds only default packages that have no entry yet, so states chosen earlier are kept. The
     * stored version code is then raised to newVersionCode.
     */
    private static void forceUpdateWhiteList(Context context, int newVersionCode) {
        // Unlike the public methods, it does no null check of its own; syncWhiteList has already
        // checked context.
        SharedPreferences wakelockPrefs = context.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
        Map<String, Integer> whiteListWithStates = (Map<String, Integer>) wakelockPrefs.getAll();
        Editor editor = wakelockPrefs.edit();
        // 定制白名单初始化
        List<String> customWhiteList = readDefaultPackages(context);
        for (String pkgName : customWhiteList) {
            // Example: stored {a:2, whiteListVersionCode:3} and an asset at version 4 listing a
            // and b give b state 1, leave a at 2, and store version 4.
            if (!whiteListWithStates.containsKey(pkgName)) {
                editor.putInt(pkgName, 1);
            }
        }
        editor.putInt("whiteListVersionCode", newVersionCode);
        editor.commit();
        PowerLog.logDebug("AppWhiteListUtility", "forceUpdateWhiteList init");
    }

    /**
     * <br> 默认白名单更新步骤:
     * <br> a）只更新当前wakelock内没有的应用
     * <br> b）如已更新，不做处理
     */
    public static void syncWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        SharedPreferences wakelockPrefs = context.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
        Map<String, Integer> whiteListWithStates = (Map<String, Integer>) wakelockPrefs.getAll();
        // The map is never empty after initWhiteList has run, because it always stores
        // whiteListVersionCode. With no stored code, 0 is compared. An unreadable asset gives -1,
        // and -1 > 0 is false, so no update runs.
        if (whiteListWithStates.size() > 0) {
            int preVersionCode = wakelockPrefs.getInt("whiteListVersionCode", 0);
            int curVersionCode = readDefaultVersionCode(context);
            // Example: with a stored 3, an asset at 4 runs forceUpdateWhiteList. An asset at 3, or
            // -1 from an unreadable asset, changes nothing.
            if (curVersionCode > preVersionCode) {
                forceUpdateWhiteList(context, curVersionCode);
            }
        } else {
            // An empty map means nothing has been stored yet, so the full seed runs instead of an
            // incremental update.
            initWhiteList(context);
        }
    }

    /**
     * Order matters: default packages get 1 first, then launchers and input methods not already in
     * the default list get 2. A package in both keeps 1. The version code is stored even when it
     * is -1.
     */
    private static void initWhiteList(Context context) {
        // The launcher and input-method lists come from AppCleaner at call time, so only apps
        // present now are seeded. Ones installed later get no entry here.
        List<String> lsLauncher = AppCleaner.getHomeLauncherPackages(context);
        List<String> lsInput = AppCleaner.getInputMethodPackages(context);
        List<String> customWhiteList = readDefaultPackages(context);

        SharedPreferences wakelockPrefs = context.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
        Editor editor = wakelockPrefs.edit();
        // 定制白名单初始化
        for (String pkgName : customWhiteList) {
            // All puts go to one editor, so a later put for the same key would win. The contains
            // checks below are what keep default packages at 1.
            editor.putInt(pkgName, 1);
        }
        // Launcher 初始化，且不在定制白名单中
        for (String pkgName : lsLauncher) {
            if (!customWhiteList.contains(pkgName))
                editor.putInt(pkgName, 2);
        }
        // input 初始化，且不在定制白名单中
        for (String pkgName : lsInput) {
            if (!customWhiteList.contains(pkgName))
                editor.putInt(pkgName, 2);
        }
        int currentVersionCode = readDefaultVersionCode(context);
        // If the asset was unreadable, this stores -1. A later syncWhiteList then updates once the
        // asset yields any code of 0 or more, since 0 > -1.
        editor.putInt("whiteListVersionCode", currentVersionCode);
        editor.commit();
        PowerLog.logDebug("AppWhiteListUtility", "initWhiteList init");
    }


    /**
     * 是否为输入法或桌面应用,不经过SharedPreferences取数据
     */
    public static boolean isPackageWhiteListed(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName))
            throw new IllegalArgumentException();

        // Answers from AppCleaner alone, so the package's stored state in wakelockListPrefs has no
        // effect on the result.
        return AppCleaner.isInputMethodPackage(context, packageName) || AppCleaner.isHomeLauncherPackage(context, packageName);
    }

    /**
     * 是否允许在灭屏情况下运行
     *
     * @return true 灭屏运行受限 ； false 不受限制
     */
    public static boolean isPackageRestricted(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }
        SharedPreferences wakelockPrefs = context.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
        // A package with no entry counts as unrestricted. A stored 0 or 1 gives false, and 2 or 3
        // gives true. The default 2 is never used because contains was checked first.
        if (wakelockPrefs.contains(pkgName)) {
            int appState = wakelockPrefs.getInt(pkgName, 2);
            return !AppState.isAllowedState(appState);
        }
        return false;
    }

    /*
     * 是否使用ContentProvider提供的白名单
     */
    public static boolean isWhiteListActive() {
        // Same condition getWhiteList and getEffectiveWhiteList use to decide whether to query the
        // provider.
        return !wifiSleepPolicy && providerAvailable;
    }

    /*
     * 获取有效的省电白名单
     * 本方法特点：1）首先从ContentProvider得到白名单数据，若失败，则:
     * 				2）作为备份的方案，从自身的sharedPreferences获取白名单数据
     */
    public static Map<String, Integer> getEffectiveWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        Map<String, Integer> lwl = null;
        // When wifiSleepPolicy is true the query is skipped, so lwl stays null below and
        // providerAvailable is cleared as well.
        if (!wifiSleepPolicy && providerAvailable) {
            lwl = queryProviderWhiteList(context);
        }
        // Only null disables the provider. An empty map is returned as is. Once providerAvailable
        // is false it stays false until refreshProviderAvailability runs again.
        if (lwl == null) {
            providerAvailable = false;

            SharedPreferences sps = context.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
            return (Map<String, Integer>) sps.getAll();
        } else {
            return lwl;
        }
    }

    /**
     * 更新CP/DB的状态
     *
     * @param state 写入的状态值
     */
    public static boolean updateProviderStates(Context context, String[] pkgNames, int state) {
        // Shares lock with queryProviderWhiteList, so provider reads and writes never overlap.
        synchronized (lock) {
            // The argument check runs inside the lock, so even a bad call first waits for any
            // running provider query.
            if (context == null || pkgNames == null || pkgNames.length == 0) {
                throw new IllegalArgumentException();
            }

            boolean modifyResult = false;
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/updateWhitelistApp");
            ContentProviderClient cpc = cr.acquireContentProviderClient(uri);
            // No client for the update URI returns false without touching the provider. A
            // RemoteException is logged and also returns false.
            if (cpc != null) {
                ContentValues cv = new ContentValues();
                cv.put("state", state);
                try {

                    // Example: three names give "pkgName =? or pkgName=? or pkgName=?", and
                    // pkgNames supplies the three bound values in order.
                    String selectionArgs = buildSelection(pkgNames.length);
                    PowerLog.logIfEnabled("abnormal ", "ALLOW statement arguments LIST:" + selectionArgs);
                    PowerLog.logIfEnabled("abnormal ", "ALLOW statement pkg LIST:" + Arrays.asList(pkgNames));
                    int updated = cpc.update(uri, cv, selectionArgs, pkgNames);
                    // Succeeds only if the provider reports at least one updated row per requested
                    // name. Fewer rows returns false, even though some rows may have changed.
                    if (updated >= pkgNames.length) {
                        modifyResult = true;
                    }
                } catch (RemoteException e) {
                    PowerLog.writeInfoLog("AppWhiteListUtility", e.getMessage());
                } finally {
                    // Released in finally so the client is returned even when update throws.
                    cpc.release();
                }
            }
            return modifyResult;
        }
    }

    /*
     * 构造sqlite的where语句字符串，形如pkgName=? or pkgName=? or ...
     */
    private static String buildSelection(int len) {
        // len 0 still returns one placeholder, but callers reject empty arrays first. Example: len
        // 2 gives "pkgName =? or pkgName=?".
        String After = " or pkgName=?";
        StringBuilder sb = new StringBuilder("pkgName =?");
        if (len == 1) {
            return sb.toString();
        } else {
            for (int i = 1; i < len; i++) {
                sb.append(After);
            }
        }
        return sb.toString();
    }

    /*
     * 修改本地sharedPreference白名单记录的逻辑
     */
    public static boolean setPackagesState(Context context, String[] pkgNames, int state) {
        if (context == null || pkgNames == null || pkgNames.length == 0) {
            throw new IllegalArgumentException();
        }

        boolean modifyResult = false;
        SharedPreferences wakeLockPreferences = context.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
        Editor editor = wakeLockPreferences.edit();

        // Only states 0 and 1 are handled. Any other value commits nothing and returns false.
        switch (state) {
            case 0:
                for (String pkg : pkgNames) {
                    // A package with no entry reads as 2, which is not allowed, so it is removed,
                    // which changes nothing. Example: {a:1, b:2} with state 0 gives a:0 and
                    // removes b.
                    int oldState = wakeLockPreferences.getInt(pkg, 2);
                    if (AppState.isAllowedState(oldState)) {
                        editor.putInt(pkg, 0);
                    } else {
                        editor.remove(pkg);
                    }
                }
                // The result is the commit result, so false means the preferences were not saved.
                modifyResult = editor.commit();
                break;
            case 1:
                for (String pkg : pkgNames) {
                    // Allowed packages (0 or 1) become 1. Others, including ones with no entry,
                    // become 2 and so gain an entry. Example: {a:0} with names a and c gives a:1
                    // and c:2.
                    int oldState = wakeLockPreferences.getInt(pkg, 2);
                    if (AppState.isAllowedState(oldState)) {
                        editor.putInt(pkg, 1);
                    } else {
                        editor.putInt(pkg, 2);
                    }
                }
                modifyResult = editor.commit();
                break;
            default:
                break;
        }
        return modifyResult;
    }

    /**
     * Static, so the lock spans every caller in this process; queryProviderWhiteList and
     * updateProviderStates both take it.
     */
    private static Object lock = new Object();

    /**
     * 查询ContentProvider提供的白名单
     */
    private static Map<String, Integer> queryProviderWhiteList(Context context) {
        synchronized (lock) {
            if (context == null) {
                throw new IllegalArgumentException();
            }
            Map<String, Integer> pkgNames = null;
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/queryWhitelistApps");
            ContentProviderClient cpc = cr.acquireContentProviderClient(uri);
            // Returns null if no client is acquired or if query throws RemoteException.
            // getEffectiveWhiteList treats null as a failed provider and falls back to the local
            // map.
            if (cpc != null) {
                Cursor cursor = null;
                try {
                    cursor = cpc.query(uri, null, null, null, null);
                    if (cursor == null) {
                        // A null cursor gives an empty, non-null map, so callers keep using the
                        // provider. The return still runs the finally block and releases the
                        // client.
                        return new HashMap<String, Integer>(0);
                    }
                    pkgNames = new HashMap<String, Integer>();
                    while (cursor.moveToNext()) {
                        String pkg = cursor.getString(cursor.getColumnIndex("pkgName"));
                        // Every package gets 3, and duplicate rows collapse into one key.
                        pkgNames.put(pkg, 3);
                    }
                } catch (RemoteException e) {
                    // Only query declares RemoteException here, and it throws before the map
                    // exists, so the result stays null.
                    PowerLog.writeInfoLog("AppWhiteListUtility", e.getMessage());
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    cpc.release();
                }
            }
            return pkgNames;
        }
    }

    /*
     * 判断ContentProvider是否可用
     */
    private static boolean isProviderAvailable(Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        boolean isAvailable = false;
        ContentProviderClient cpc = null;
        ContentResolver cr = context.getContentResolver();
        try {
            Uri mQueryUri = Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/queryWhitelistApps");
            // Both URIs must yield a client. The first is released before the second is acquired,
            // and finally releases whichever is still held.
            cpc = cr.acquireContentProviderClient(mQueryUri);
            if (cpc != null) {
                cpc.release();
                cpc = null;
                Uri mUpdateUri = Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/updateWhitelistApp");
                cpc = cr.acquireContentProviderClient(mUpdateUri);
                if (cpc != null) {
                    isAvailable = true;
                }
            }
        } finally {
            if (cpc != null) {
                cpc.release();
            }
        }
        return isAvailable;
    }

    /**
     * isAllowedState drives isPackageRestricted and both branches of setPackagesState. State 1 is
     * the only value both tests accept.
     */
    public static final class AppState {

        public static boolean isWhiteListState(int state) {
            return state == 2 || state == 1;
        }

        public static boolean isAllowedState(int state) {
            return state == 1 || state == 0;
        }
    }
}
