package com.lenovo.powercenter.settings;

import android.content.Context;

import com.lenovo.powercenter.battery.status.SharedPreferenceManager;

/**
 * Battery calibration state kept in the preferences file "system_battery_calistatus": the last
 * calibration status seen (0 none, 1 running, 2 done) and whether the user started a check from
 * the battery status screen. Same file and keys as the battery/status screens, read and written
 * through their SharedPreferenceManager.
 */
public class BatteryCaliPrefs {
    private final SharedPreferenceManager prefs;

    public BatteryCaliPrefs(Context context) {
        prefs = new SharedPreferenceManager(context, "system_battery_calistatus");
    }

    public int getBatteryCaliStatus() {
        return prefs.loadIntValue("key_battery_calistatus", 0);
    }

    public void setBatteryCaliStatus(int status) {
        prefs.saveIntValue("key_battery_calistatus", status);
    }

    public boolean isBatteryAppChecked() {
        return prefs.loadBooleanValue("key_battery_app_check", false);
    }

    public void setBatteryAppChecked(boolean checked) {
        prefs.saveBooleanValue("key_battery_app_check", checked);
    }
}
