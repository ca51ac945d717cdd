package com.lenovo.powercenter.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Battery calibration state kept in the preferences file "system_battery_calistatus": the last
 * calibration status seen (0 none, 1 running, 2 done) and whether the user started a check from
 * the battery status screen. Same file and keys as battery/status/SharedPreferenceManager users.
 */
public class BatteryCaliPrefs {
    private final SharedPreferences prefs;

    public BatteryCaliPrefs(Context context) {
        prefs = context.getSharedPreferences("system_battery_calistatus", Context.MODE_PRIVATE);
    }

    public int getBatteryCaliStatus() {
        return prefs.getInt("key_battery_calistatus", 0);
    }

    public void setBatteryCaliStatus(int status) {
        prefs.edit().putInt("key_battery_calistatus", status).commit();
    }

    public boolean isBatteryAppChecked() {
        return prefs.getBoolean("key_battery_app_check", false);
    }

    public void setBatteryAppChecked(boolean checked) {
        prefs.edit().putBoolean("key_battery_app_check", checked).commit();
    }
}
