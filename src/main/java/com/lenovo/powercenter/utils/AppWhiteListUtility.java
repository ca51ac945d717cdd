/*
 * Keeps a per-package whitelist of app states in a private SharedPreferences file, or reads and
 * writes the whitelist of an external content provider instead. The local list is seeded from a
 * bundled XML asset plus the installed launchers and input methods. Callers first run
 * initWhiteListAssistor to set the static provider flag and initWhiteListIfNeeded to seed or
 * upgrade the local store. After that, the getters return either the provider's map or the local
 * map. The local store maps package names to WhiteListAppState values and also holds one extra int
 * entry under the whiteListVersionCode key, the default list's version, so getAll results include
 * that entry once seeding has run.
 */
package com.lenovo.powercenter.utils;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.powercenter.buonly.action.DefaultValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppWhiteListUtility {

    private static final String APP_WHITE_LIST_TAG = "whiteListVersionCode";
    private static final String DEFALUT_WHITE_LIST_FILE_NAME = "whitelist_default.xml";
    private static final String WAKE_LOCK_APP_LIST_NAME = "wakelockListPrefs";
    private static final String WHITE_LIST_TAG = "AppWhiteListUtility";
    private static final String APP_LIST_VERSION_INFO_NAME = "versionInfoPrefs";
    private static final String WHITE_LIST_DOWNWARD_TAG = "whiteListDownward";
    /**
     * Whether reads go to the external provider. It is false until initWhiteListAssistor finds
     * both provider URIs, and tryToGetWhiteList clears it again when the provider query yields
     * null; the value is shared by every caller in the process.
     */
    private static boolean sIsUseSafeWhiteList = false;

    /**
     * Integer states stored per package. Default-list apps move between 1 and 0 so they can be
     * restored as defaults, while other apps hold 2 while whitelisted and are removed otherwise.
     * State 3 is given only to entries read from the provider.
     */
    public static final class WhiteListAppState {
        // 默认白名单应用，处于白名单中
        public static final int DEFAULT_STATE_DASHBOARD_UPDATE = 1;
        // 默认白名单应用，已移出白名单
        public static final int DEFAULT_STATE_ALWAYS_WHITE = 0;
        //普通白名单
        public static final int NORMAL_STATE  = 2;
        // 不可变动白名单，安全类
        public static final int IMMUTABLE_WHITE = 3;

        /**
         * True for states 0 and 1, the two states used for packages that came from the bundled
         * default list.
         */
        public static boolean isDefaultApp(int state) {
            return DEFAULT_STATE_DASHBOARD_UPDATE == state ||
                    DEFAULT_STATE_ALWAYS_WHITE == state;
        }

        /**
         * True for states 1 and 2, meaning currently whitelisted; 0 (a removed default) and 3 (a
         * provider entry) both give false.
         */
        public static boolean isActivatedState(int state) {
            return NORMAL_STATE == state || DEFAULT_STATE_DASHBOARD_UPDATE == state;
        }

    }

    // Converts activated entries that are not in the default list to the normal state, once.
    @SuppressWarnings("unchecked")
    public static void downwardCompatibleIfNeeded(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        SharedPreferences versionPrefs = context.getSharedPreferences(
                APP_LIST_VERSION_INFO_NAME, Context.MODE_PRIVATE);
        // Runs only while the flag in the separate version prefs is unset. The flag is written
        // only after the whitelist commit succeeds, so a failed commit is retried on the next
        // call.
        if (!versionPrefs.getBoolean(WHITE_LIST_DOWNWARD_TAG, false)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    WAKE_LOCK_APP_LIST_NAME, Context.MODE_PRIVATE);
            List<String> defaultList = getDefaultWhiteList(context);
            Map<String, Integer> whiteListMap = (Map<String, Integer>) sharedPrefs.getAll();
            SharedPreferences.Editor prefEdit = sharedPrefs.edit();
            for (Map.Entry<String, Integer> entry : whiteListMap.entrySet()) {
                String pkgName = entry.getKey();
                // Skips the version entry, which shares the prefs file with the package states.
                if (APP_WHITE_LIST_TAG.equals(pkgName)) {
                    continue;
                }
                int state = entry.getValue().intValue();
                // Packages from the default list are not converted; one in state 1 is written back
                // as 1.
                if (defaultList.contains(pkgName)) {
                    if (state == WhiteListAppState.DEFAULT_STATE_DASHBOARD_UPDATE) {
                        prefEdit.putInt(pkgName, WhiteListAppState.DEFAULT_STATE_DASHBOARD_UPDATE);
                    }
                    continue;
                }
                // Example: a package outside the default list stored as 1 becomes 2, while entries
                // at 0, 2 or 3 are left as they are.
                if (state == WhiteListAppState.DEFAULT_STATE_DASHBOARD_UPDATE) {
                    prefEdit.putInt(pkgName, WhiteListAppState.NORMAL_STATE);
                }
            }
            if (prefEdit.commit()) {
                versionPrefs.edit().putBoolean(WHITE_LIST_DOWNWARD_TAG, true).commit();
            }
        }
    }

    /**
     * Returns the provider's map when the provider is enabled and detected, else the local prefs
     * map including its version entry. Unlike tryToGetWhiteList, a null from getSafeWhiteList (no
     * client or a remote failure) is returned as is and the flag is not cleared.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> getAppCleanerWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Map<String, Integer> whiteListMap;
        if (!DefaultValue.DISABLE_LESAFE_WHITELIST && sIsUseSafeWhiteList) {
            whiteListMap = getSafeWhiteList(context);
            PowerLog.d(WHITE_LIST_TAG, "getSafeWhiteList app clear whitelist is: " + whiteListMap);
        } else {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    WAKE_LOCK_APP_LIST_NAME, Context.MODE_PRIVATE);
            whiteListMap = (Map<String, Integer>) sharedPrefs.getAll();
            PowerLog.d(WHITE_LIST_TAG, "normal app clear whitelist is: " + whiteListMap);
        }
        return whiteListMap;
    }

    /**
     * Must run before any provider-backed path can be chosen, since sIsUseSafeWhiteList starts
     * false; each call probes both provider URIs again.
     */
    public static void initWhiteListAssistor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        sIsUseSafeWhiteList = isSafeSupportWhiteListProvider(context);
    }

    // Returns the versionCode of the first VersionInfo element in the default whitelist file, or -1.
    private static int getDefaultWhiteListVersion(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        InputStream xmlAsset = null;
        final String VERSION_ITEM_TAG = "VersionInfo";
        final String VERSION_INFO_TAG = "versionCode";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Any failure is logged and ends in -1: a missing asset, a parse error, or a non-numeric
        // attribute that makes Integer.valueOf throw. initWhiteListIfNeeded treats -1 as never
        // newer than a stored version of 0 or more.
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            xmlAsset = context.getResources().getAssets().open(DEFALUT_WHITE_LIST_FILE_NAME);
            Document doc = db.parse(xmlAsset);
            Element root = doc.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName(VERSION_ITEM_TAG);
            final int count = nodeList.getLength();
            // Only the first non-null VersionInfo element is read; later ones are ignored.
            for (int i = 0; i < count; i++) {
                Element e = (Element) nodeList.item(i);
                if (e != null) {
                    String ver = e.getAttribute(VERSION_INFO_TAG);
                    return Integer.valueOf(ver);
                }
            }
        } catch (Exception e) {
            PowerLog.e(WHITE_LIST_TAG, e.getMessage(), e);
        } finally {
            if (xmlAsset != null) {
                try {
                    xmlAsset.close();
                } catch (IOException e) {
                    PowerLog.e(WHITE_LIST_TAG, e.getMessage());
                }
            }
        }
        return -1;
    }

    /**
     * Reads the name attribute of each Item element in the bundled asset, in document order. On
     * failure the error is logged and the list holds only what was added before it, which is
     * nothing when parsing itself fails. Callers then treat no package as a default.
     */
    private static List<String> getDefaultWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> list = new ArrayList<String>();

        InputStream xmlAsset = null;

        final String NAME_TAG = "name";
        final String ITEM_TAG = "Item";

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            xmlAsset = context.getResources().getAssets().open(DEFALUT_WHITE_LIST_FILE_NAME);
            Document doc = db.parse(xmlAsset);
            Element root = doc.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName(ITEM_TAG);
            final int count = nodeList.getLength();
            for (int i = 0; i < count; ++i) {
                Element e = (Element) nodeList.item(i);
                if (e != null) {
                    String name = e.getAttribute(NAME_TAG);
                    list.add(name);
                }
            }
        } catch (Exception e) {
            PowerLog.e(WHITE_LIST_TAG, e.getMessage(), e);
        } finally {
            if (xmlAsset != null) {
                try {
                    xmlAsset.close();
                } catch (IOException e) {
                    PowerLog.e(WHITE_LIST_TAG, e.getMessage());
                }
            }
        }
        return list;
    }

    // version code must greater than older version.
    @SuppressWarnings("unchecked")
    private static void forceUpdateWhiteList(Context context, int version) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                WAKE_LOCK_APP_LIST_NAME, Context.MODE_PRIVATE);

        Map<String, Integer> listApp = (Map<String, Integer>) sharedPrefs.getAll();
        SharedPreferences.Editor prefEdit = sharedPrefs.edit();
        List<String> updateDefaultWhiteList = getDefaultWhiteList(context);
        // Only packages with no stored entry are added, as 1; an existing entry keeps its state,
        // so a default app the user removed (0) stays removed. Example: stored {a:0, version:3}
        // with asset version 4 listing a and b gives {a:0, b:1, version:4}.
        for (String updateKey : updateDefaultWhiteList) {
            if (!listApp.containsKey(updateKey)) {
                prefEdit.putInt(updateKey, WhiteListAppState.DEFAULT_STATE_DASHBOARD_UPDATE);
            }
        }

        // The new version is written even when no package was added, so the same asset version
        // does not trigger another update.
        prefEdit.putInt(APP_WHITE_LIST_TAG, version);
        prefEdit.commit();

        PowerLog.d(WHITE_LIST_TAG, "forceUpdateWhiteList init");
    }

    @SuppressWarnings("unchecked")
    public static void initWhiteListIfNeeded(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                WAKE_LOCK_APP_LIST_NAME, Context.MODE_PRIVATE);
        Map<String, Integer> whiteListMap = (Map<String, Integer>) sharedPrefs.getAll();
        // An empty store means a first run and gets a full seed; otherwise only a newer asset
        // version calls forceUpdateWhiteList. A missing stored version reads as 0, and an
        // unreadable asset (-1) never triggers an update.
        if (whiteListMap.size() > 0 ) {
            int old_version_code = sharedPrefs.getInt(APP_WHITE_LIST_TAG, 0);
            int ver = getDefaultWhiteListVersion(context);

            // Example: stored 3 and asset 4 updates, while stored 4 and asset 4 does nothing.
            if (ver > old_version_code) {
                forceUpdateWhiteList(context, ver);
            }
        } else {
            initWhiteList(context);
        }
    }

    /**
     * Seeds an empty store: default-list packages as 1, then installed launchers and input methods
     * not in the default list as 2, plus the asset version. That version is -1 if the asset is
     * unreadable, so any readable asset later counts as newer. Writing the version entry also
     * makes the store non-empty, so later calls take the upgrade path even if all three lists were
     * empty.
     */
    private static void initWhiteList(Context context) {
        List<String> applist = AppClearTools.getInstalledLaunchers(context);
        List<String> inputMethodList = AppClearTools.getInputMethod(context);
        List<String> defaultList = getDefaultWhiteList(context);

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                WAKE_LOCK_APP_LIST_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = sharedPrefs.edit();

        for (String updateKey : defaultList) {
            prefEdit.putInt(updateKey, WhiteListAppState.DEFAULT_STATE_DASHBOARD_UPDATE);
        }

        for (String whiteListApp : applist) {
            if (!defaultList.contains(whiteListApp)) {
                prefEdit.putInt(whiteListApp, WhiteListAppState.NORMAL_STATE);
            }
        }

        for (String inputMethod : inputMethodList) {
            if (!defaultList.contains(inputMethod)) {
                prefEdit.putInt(inputMethod, WhiteListAppState.NORMAL_STATE);
            }
        }

        int versionCode = getDefaultWhiteListVersion(context);
        prefEdit.putInt(APP_WHITE_LIST_TAG, versionCode);

        prefEdit.commit();

        PowerLog.d(WHITE_LIST_TAG, "initWhiteList init");
    }

    /**
     * True when the package is an input method or a launcher, the same two kinds that
     * initWhiteList adds as 2; both checks are delegated to AppClearTools.
     */
    public static boolean isPutApp2WhiteListDefault(Context context, final String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }
        return AppClearTools.isAppVaildInputMethod(context, pkgName)
                || AppClearTools.isAppValidLauncher(context, pkgName);
    }

    /**
     * True only when the package has a stored entry in a non-default state (2, 3 or any other
     * value). Default states 0 and 1 and absent packages give false, and the getInt fallback never
     * applies because contains is checked first.
     */
    public static boolean isUpdateWhiteListWhenUninstall(Context context, final String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                WAKE_LOCK_APP_LIST_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs.contains(pkgName)) {
            int oldState = sharedPrefs.getInt(pkgName, WhiteListAppState.NORMAL_STATE);
            return !WhiteListAppState.isDefaultApp(oldState);

        }
        return false;
    }

    /**
     * Same condition that getAppCleanerWhiteList and tryToGetWhiteList use to choose the provider.
     */
    public static boolean isUseSafeCenterWhiteList() {
        return !DefaultValue.DISABLE_LESAFE_WHITELIST && sIsUseSafeWhiteList;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Integer> tryToGetWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Map<String, Integer> whiteListMap = null;
        if (!DefaultValue.DISABLE_LESAFE_WHITELIST && sIsUseSafeWhiteList) {
            whiteListMap = getSafeWhiteList(context);
        }
        // A null from the provider turns the provider path off until initWhiteListAssistor runs
        // again, and the local map is returned instead. An empty map from a null cursor is not
        // null, so it is returned without falling back.
        if (whiteListMap == null) {
            sIsUseSafeWhiteList = false;
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    WAKE_LOCK_APP_LIST_NAME, Context.MODE_PRIVATE);
            whiteListMap = (Map<String, Integer>) sharedPrefs.getAll();
        }
        return whiteListMap;
    }

    /**
     * Writes the given state to the provider for the listed packages. It returns false if no
     * client is available or the remote call fails, and true only when the reported row count is
     * at least apps.length; for example, 3 packages with 2 updated rows gives false. Once
     * acquired, the client is released on every path.
     */
    public static boolean updateSafeWhiteListDb(Context context, String[] apps, int state) {
        if (context == null || apps == null || apps.length == 0) {
            throw new IllegalArgumentException();
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/updateWhitelistApp");
        boolean result = false;
        ContentProviderClient client = resolver.acquireContentProviderClient(uri);
        if (client != null) {
            ContentValues values = new ContentValues();
            values.put("state", state);
            try {
                int updateRows = client.update(uri, values, "pkgName =?", apps);
                if (updateRows >= apps.length) {
                    result = true;
                }
            } catch (RemoteException e) {
                final String TAG = "AppWhiteListUtility";
                PowerLog.fi(TAG, e.getMessage());
            } finally {
                client.release();
            }
        }
        return result;
    }

    /**
     * Only state 1 (add) and state 0 (remove) are handled; any other value writes nothing and
     * returns false. Otherwise the result is the commit outcome.
     */
    public static boolean updateWhiteList(Context context, String[] apps, int state) {
        if (context == null || apps == null || apps.length == 0) {
            throw new IllegalArgumentException();
        }
        boolean result = false;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                WAKE_LOCK_APP_LIST_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsPrivateEditor = sharedPrefs.edit();
        switch (state) {
            case 1: // 加入白名单
                for (String app : apps) {
                    // Absent packages read as 2. Example: a default app at 0 goes back to 1, and
                    // an absent or state-3 package becomes 2.
                    int oldState = sharedPrefs.getInt(app, WhiteListAppState.NORMAL_STATE);
                    final int newState = (WhiteListAppState.isDefaultApp(oldState)) ? WhiteListAppState.DEFAULT_STATE_DASHBOARD_UPDATE
                            : WhiteListAppState.NORMAL_STATE;
                    prefsPrivateEditor.putInt(app, newState);
                }
                result = prefsPrivateEditor.commit();
                break;
            case 0: // 从白名单中移除
                for (String app : apps) {
                    // Example: a default app at 1 becomes 0 so it stays recognisable as a default,
                    // while an entry at 2 is deleted from the store.
                    int oldState = sharedPrefs.getInt(app, WhiteListAppState.NORMAL_STATE);
                    if (WhiteListAppState.isDefaultApp(oldState)) {
                        prefsPrivateEditor
                                .putInt(app, WhiteListAppState.DEFAULT_STATE_ALWAYS_WHITE);
                    } else {
                        prefsPrivateEditor.remove(app);
                    }
                }
                result = prefsPrivateEditor.commit();
                break;
        }
        return result;
    }

    /**
     * Returns null when no client can be acquired or the query throws RemoteException, and an
     * empty map when the cursor is null. Otherwise it maps each row's pkgName to 3, and duplicate
     * names collapse into one key. The cursor and client are released in finally, including on the
     * early empty-map return.
     */
    private static Map<String, Integer> getSafeWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        ContentResolver resolver = context.getContentResolver();
        Uri url = Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/queryWhitelistApps");
        ContentProviderClient client = resolver.acquireContentProviderClient(url);
        Map<String, Integer> apps = null;
        if (client == null) {
            return null;
        }
        Cursor c = null;
        try {
            c = client.query(url, null, null, null, null);
            if (c == null) {
                apps = new HashMap<String, Integer>(0);
                return apps;
            }
            apps = new HashMap<String, Integer>();
            while (c.moveToNext()) {
                String pkgName = c.getString(c.getColumnIndex("pkgName"));
                apps.put(pkgName, WhiteListAppState.IMMUTABLE_WHITE);
            }
        } catch (RemoteException e) {
            final String TAG = "AppWhiteListUtility";
            PowerLog.fi(TAG, e.getMessage());
            apps = null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            client.release();
        }
        return apps;
    }

    /**
     * Probes the query URI and then the update URI; it returns true only if both yield a client.
     */
    private static boolean isSafeSupportWhiteListProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        boolean supportSafeCenterWhiteList = false;
        // check whether both the query and the update whitelist providers are available
        ContentProviderClient client = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            client = resolver.acquireContentProviderClient(Uri
                    .parse("content://com.lenovo.performancecenter.provider.querywhitelist/queryWhitelistApps"));
            if (client == null) {
                return false;
            }
            client.release();
            // Clearing the variable after release keeps finally from releasing the first client a
            // second time if the second acquisition throws or returns null.
            client = null;
            client = resolver
                    .acquireContentProviderClient(
                            Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/updateWhitelistApp"));
            if (client == null) {
                return false;
            }
            supportSafeCenterWhiteList = true;
        } finally {
            if (client != null) {
                client.release();
            }
        }
        return supportSafeCenterWhiteList;
    }
}
