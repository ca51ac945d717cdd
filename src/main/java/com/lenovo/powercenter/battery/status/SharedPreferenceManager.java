/*
 * Wraps one named preference file and reads or writes a single boolean or int key per call. Each
 * call opens the file with Context.MODE_WORLD_READABLE, and each save commits synchronously. Any
 * exception is printed and swallowed, so a load then returns the caller's default and a save has
 * no effect. The caller decides the file name; the battery classes all use
 * "system_battery_calistatus".
 */
package com.lenovo.powercenter.battery.status;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {
    private Context mContext;
    private String xmlStr;

    public SharedPreferenceManager(Context context, String string) {
        mContext = context;
        xmlStr = string;
    }

    /**
     * Returns bDefault both when the key is absent and when opening or reading throws.
     */
    public boolean loadBooleanValue(String key, boolean bDefault) {
        boolean bValue = bDefault;
        try {
            SharedPreferences shared = mContext.getSharedPreferences(xmlStr, Context.MODE_WORLD_READABLE);
            bValue = shared.getBoolean(key, bValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bValue;
    }

    public void saveBooleanValue(String key, boolean bon) {
        try {
            SharedPreferences shared = mContext.getSharedPreferences(xmlStr, Context.MODE_WORLD_READABLE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean(key, bon);
            // commit writes synchronously and returns a success boolean, which is ignored here.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like loadBooleanValue, the default is returned for a missing key or any exception.
     */
    public int loadIntValue(String key, int bDefault) {
        int bValue = bDefault;
        try {
            SharedPreferences shared = mContext.getSharedPreferences(xmlStr, Context.MODE_WORLD_READABLE);
            bValue = shared.getInt(key, bValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bValue;
    }

    public void saveIntValue(String key, int bon) {
        try {
            SharedPreferences shared = mContext.getSharedPreferences(xmlStr, Context.MODE_WORLD_READABLE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putInt(key, bon);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
