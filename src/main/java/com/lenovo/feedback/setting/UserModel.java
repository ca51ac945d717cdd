/*
 * Stores the feedback user's account data. Per-account values live in a SQLite table "user" keyed
 * by an integer account type in column at, while flags, counters and a few strings live in
 * SharedPreferences. The general getters and setters first read the current account type from
 * preferences, so saveAccountType changes which row later calls use. The AT_ITCODE, AT_LENOVO_ID
 * and AT_ANONYMOUS specific accessors target a fixed row instead. getInstance hands out one shared
 * instance, and getDbString and setDbValue perform all table access, logging and swallowing
 * errors.
 */
package com.lenovo.feedback.setting;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.feedback.db.DbHelper;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class UserModel {

    /**
     * Account type codes used as the at key; AT_ANONYMOUS is the default when no type was saved.
     */
    public final static int     AT_ITCODE      = 0;
    public final static int     AT_LENOVO_ID   = 1;
    public final static int     AT_ANONYMOUS   = 2;
    public final static int     AT_NONE        = -1;

    public final static String  STR_AT_ITCODE      = "itcode";
    public final static String  STR_AT_LENOVO_ID   = "lenovoid";
    public final static String  STR_AT_ANONYMOUS   = "anonymous";
    public final static String  STR_AT_OFFICAL     = "[Avatar]";

    private final String        SP_IS_FIRST        = "first";
    private final String        SP_ACCOUNT_TYPE    = "account_type";
    private final String        SP_LOADED_ICON     = "loaded_icon2";
    private final String        SP_ITCODE_PW       = "ifile";
    private final String        SP_LENOVO_DATA     = "ufile";

    private static UserModel    sModel;
    private Context             mContext;
    /**
     * Held only in memory, so it is false again whenever a new process creates the singleton.
     */
    private boolean             bHideAccountMode   = false;

    private UserModel(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context from the
     * first call is kept and later arguments are ignored.
     */
    public static synchronized UserModel getInstance(Context context) {
        if (sModel == null) {
            sModel = new UserModel(context);
        }
        return sModel;
    }

    private SharedPreferences getSharedPref() {
        return SharedPrefUtil.getSharedPref(mContext);
    }

    private SharedPreferences.Editor getEditor() {
        return SharedPrefUtil.getEditor(mContext);
    }

    public boolean isFirstUseApp() {
        return getSharedPref().getBoolean(SP_IS_FIRST, true);
    }

    public void saveFirstUseApp(boolean first) {
        // commit writes synchronously; no method in this class checks its boolean result.
        getEditor().putBoolean(SP_IS_FIRST, first).commit();
    }

    public boolean isLoadedIcon() {
        return getSharedPref().getBoolean(SP_LOADED_ICON, false);
    }

    public void saveLoadedIcon(boolean loaded) {
        getEditor().putBoolean(SP_LOADED_ICON, loaded).commit();
    }

    public int getAccountType() {
        // Defaults to AT_ANONYMOUS, so a fresh install reads and writes the anonymous row.
        return getSharedPref().getInt(SP_ACCOUNT_TYPE, AT_ANONYMOUS);
    }

    public void saveAccountType(int type) {
        getEditor().putInt(SP_ACCOUNT_TYPE, type).commit();
    }

    public String getToken() {
        return getDbString(getAccountType(), "token");
    }

    public String getUserName() {
        return getDbString(getAccountType(), "name");
    }

    public void saveUserName(String userName) {
        setDbValue(getAccountType(), "name", userName);
    }

    public String getUserPhone() {
        return getDbString(getAccountType(), "phone");
    }

    public void saveUserPhone(String userPhone) {
        setDbValue(getAccountType(), "phone", userPhone);
    }

    public String getUserQQ() {
        // QQ is kept in a separate "user" preferences file, not in the table, so every account
        // type shares it and saveAccountType does not affect it.
        SharedPreferences sp = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        return sp.getString("QQ", "");
    }

    public void saveUserQQ(String userQQ) {
        SharedPreferences sp = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("QQ", userQQ);

        editor.commit();
    }

    public String getUserEmail() {
        return getDbString(getAccountType(), "email");
    }

    public void saveUserEmail(String userEmail) {
        setDbValue(getAccountType(), "email", userEmail);
    }

    /**
     * If the current account's row has no userid, this permanently switches the account type to
     * anonymous. It then takes the device id, or a random UUID when that is refused or empty, and
     * stores it as the anonymous id, so later calls find it in the anonymous row.
     */
    public String getUserId() {
        String userid = getDbString(getAccountType(), "userid");
        if (TextUtils.isEmpty(userid)) {
            saveAccountType(AT_ANONYMOUS);
            TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                userid = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                // Android 10+ denies the device id to normal apps: a random id is used instead.
                userid = null;
            }

            if (TextUtils.isEmpty(userid)) {
                userid = UUID.randomUUID().toString();
            }

            saveAnonymousId(userid);
        }
        return userid;
    }

    public void saveUserId(String userId) {
        setDbValue(getAccountType(), "userid", userId);
    }

    public ArrayList<String> getPermissions() {
        String permission = getDbString(getAccountType(), "permission");

        // Stays null, not an empty list, when nothing is stored, so callers must check for null.
        ArrayList<String> list = null;
        if (!TextUtils.isEmpty(permission)) {
            list = new ArrayList<String>();
            // Example: the stored string "a,b" gives the list [a, b]. An empty stored value never
            // reaches split.
            String[] arr = permission.split(",");
            for (String p : arr) {
                list.add(p);
            }
        }

        return list;
    }

    public String getPermissionsStr() {
        String permission = getDbString(getAccountType(), "permission");
        return permission;
    }

    /**
     * Joins the entries with commas and no spaces, so [a, b] becomes "a,b". A null or empty list
     * stores "", which getPermissions reads back as null.
     */
    public void savePermissions(ArrayList<String> permissions) {
        String permissionStr = "";
        if (permissions != null && permissions.size() > 0) {
            boolean first = true;
            for (String p : permissions) {
                if (first) {
                    first = false;
                } else {
                    permissionStr += ",";
                }

                permissionStr += p;
            }
        }

        setDbValue(getAccountType(), "permission", permissionStr);
    }

    public void savePermissions(String permissionStr) {
        setDbValue(getAccountType(), "permission", permissionStr);
    }

    public void saveCurPermission(String permission) {
        // Writes to the "version" column of the current account's row, not to "permission".
        setDbValue(getAccountType(), "version", permission);
    }

    public String getAnonymousId() {
        return getDbString(AT_ANONYMOUS, "userid");
    }

    public void saveAnonymousId(String id) {
        setDbValue(AT_ANONYMOUS, "userid", id);
    }

    public String getLenovoId() {
        return getDbString(AT_LENOVO_ID, "userid");
    }

    public void saveLenovoId(String id) {
        setDbValue(AT_LENOVO_ID, "userid", id);
    }

    public String getLenovoToken() {
        return getDbString(AT_LENOVO_ID, "token");
    }

    public void saveLenovoToken(String token) {
        setDbValue(AT_LENOVO_ID, "token", token);
    }

    public void saveLenovoidData(String data) {
        getEditor().putString(SP_LENOVO_DATA, data).commit();
    }

    public String getLenovoidData() {
        return getSharedPref().getString(SP_LENOVO_DATA, null);
    }

    public String getItcode() {
        return getDbString(AT_ITCODE, "userid");
    }

    public void saveItcode(String id) {
        setDbValue(AT_ITCODE, "userid", id);
    }

    public String getItcodeToken() {
        return getDbString(AT_ITCODE, "token");
    }

    public void saveItcodeToken(String token) {
        setDbValue(AT_ITCODE, "token", token);
    }

    public void saveItcodePw(String pw) {
        getEditor().putString(SP_ITCODE_PW, pw).commit();
    }

    public String getItcodePw() {
        return getSharedPref().getString(SP_ITCODE_PW, null);
    }

    private SQLiteDatabase db() {
        return DbHelper.db();
    }

    /**
     * Upserts one column: if a row with the given at exists it is updated, otherwise a new row
     * holding at and the column is inserted. A null value is stored as "". Any exception is logged
     * and dropped, so callers get no failure signal.
     */
    private void setDbValue(int at, String name, String value) {
        if (value == null)
            value = "";

        Cursor cursor = null;
        try {
            // The row is looked up only to choose between insert and update.
            cursor = db().query("user", null, "at=?", new String[] {String.valueOf(at)}, null, null, null);
            ContentValues values = new ContentValues();
            values.put(name, value);
            if (!cursor.moveToFirst()) {
                // at is added only for inserts; updates leave the key column untouched.
                values.put("at", at);
                db().insert("user", null, values);
            } else {
                db().update("user", values, "at=?", new String[] {String.valueOf(at)});
            }
        } catch (Exception e) {
            LogUtil.error(getClass(), "setDbValue", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the named column of the account's row. It returns null when no row exists, when the
     * column holds NULL, or when an exception is caught and logged.
     */
    private String getDbString(int at, String name) {
        String ret = null;
        Cursor cursor = null;
        try {
            cursor = db().query("user", null, "at=?", new String[] {String.valueOf(at)}, null, null, null);
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(name);
                ret = cursor.getString(index);
            }
        } catch (Exception e) {
            LogUtil.error(getClass(), "getDbString", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    public void setHideAccountMode(boolean bHide) {
        bHideAccountMode = bHide;
    }

    public boolean getHideAccountMode() {
        return bHideAccountMode;
    }

    /**
     * Inclusive bounds for the stored random click threshold.
     */
    public final static int NEED_SHOW_ITCODE_COUNT_MAX = 10;
    public final static int NEED_SHOW_ITCODE_COUNT_MIN = 5;

    private final String SP_ITCODE_SHOW_COUNT = "itcode_show_count";
    private final String SP_ITCODE_SHOW_RANDOM = "itcode_show_random";
    private final String SP_ITCODE_SHOW_RANDOM_USER = "itcode_show_random_user";

    public void addClickItcodeAccountCount() {
        int current = getSharedPref().getInt(SP_ITCODE_SHOW_COUNT, 0);
        // The counter lives in preferences, so it keeps growing across app restarts.
        getEditor().putInt(SP_ITCODE_SHOW_COUNT, current + 1).commit();
    }

    public int getClickItcodeAccountCount() {
        int click = getSharedPref().getInt(SP_ITCODE_SHOW_COUNT, 0);
        return click;
    }

    /**
     * True once the counted clicks reach the stored threshold. For a threshold of 7, this turns
     * true after the seventh addClickItcodeAccountCount call.
     */
    public boolean isShowItcodeAccount() {
        int current = getClickItcodeAccountCount();
        int random = getRandomCount();
        return current >= random;
    }

    public int getRandomCount() {
        int sRandom = getSharedPref().getInt(SP_ITCODE_SHOW_RANDOM, 0);
        if (sRandom == 0) {
            Random random = new Random();
            // nextInt(10 + 1 - 5) yields 0 to 5, so the threshold is 5 to 10. It is never 0, which
            // lets 0 mean "not yet chosen".
            sRandom = random.nextInt(NEED_SHOW_ITCODE_COUNT_MAX + 1 - NEED_SHOW_ITCODE_COUNT_MIN) + NEED_SHOW_ITCODE_COUNT_MIN;
            getEditor().putInt(SP_ITCODE_SHOW_RANDOM, sRandom).commit();
        }
        return sRandom;
    }

    public int getRandomExpressThankUserCount() {
        int sRandom = getSharedPref().getInt(SP_ITCODE_SHOW_RANDOM_USER, 0);
        if (sRandom == 0) {
            // Adds 5 to the click threshold, giving 10 to 15. If that threshold does not exist
            // yet, getRandomCount creates it first.
            sRandom = getRandomCount() + NEED_SHOW_ITCODE_COUNT_MIN;
            getEditor().putInt(SP_ITCODE_SHOW_RANDOM_USER, sRandom).commit();
        }
        return sRandom;
    }

}
