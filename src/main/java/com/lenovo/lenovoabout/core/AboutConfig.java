/*
 * Persists the about screen's settings in the private "about_config" SharedPreferences file and
 * keeps them consistent with the region and operator flags. Setters stage values on one shared
 * editor and return this so calls can be chained. Nothing is written until commit() applies the
 * batch. commit() then runs validateConfigs(), which turns off automatic update checks, the
 * check-update and feedback entries and the social fields where the restriction flags require it.
 * Finally, commit() cancels the repeating update-check alarm or sets it again from the stored
 * interval. Getters read the preferences directly, so they do not see staged values that have not
 * been committed.
 */
package com.lenovo.lenovoabout.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.lenovo.lenovoabout.support.DeviceFlags;
import com.lenovo.powercenter.R;

/**
 * Stores all configuration used by the about module.
 */
public class AboutConfig {
    /**
     * Created lazily by edit() and shared by every setter, so a chain of setters builds up one
     * pending batch; commit() clears it so the next batch starts on a fresh editor.
     */
    SharedPreferences.Editor editor;

    SharedPreferences preferences;

    Context context;

    public AboutConfig(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("about_config", Context.MODE_PRIVATE);
    }

    /**
     * Returns the pending editor, creating it on first use after construction or after commit()
     * has discarded the previous one.
     */
    SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * Only makes sure the editor exists, because each setter calls edit() itself; it gives a chain
     * such as beginEdit().setTheme(...).commit() a starting point.
     */
    public AboutConfig beginEdit() {
        edit();
        return this;
    }

    /**
     * Applies the batch first so that validateConfigs() reads the new values. Validation applies
     * its own corrections before scheduleAutoCheckUpdate() reads the alarm interval, so an
     * interval forced to -1 cancels the alarm instead of scheduling it.
     */
    public void commit() {
        edit().apply();
        // Dropped so that the writes made during validation go to a new editor rather than the one
        // just applied.
        editor = null;
        validateConfigs();
        scheduleAutoCheckUpdate();
    }

    /**
     * Read from DeviceFlags once, when the class is loaded, and used only while the matching key
     * has never been written.
     */
    public static final boolean defaultRow = DeviceFlags.isRowRegion();
    public static final boolean defaultCmcc = DeviceFlags.isCmccOperator();
    public static final boolean defaultCta = DeviceFlags.isCtaEnabled();
    public static final boolean defaultBackgroundData = DeviceFlags.isBackgroundDataEnabled();

    /**
     * Reconciles stored values with the restriction flags and logs each conflict it corrects. For
     * example, with row true and a stored alarm interval of 3600000, the interval is rewritten to
     * -1, check-update and feedback are hidden, and qq_group and weibo are emptied.
     */
    private void validateConfigs() {
        boolean isRow = isRow();
        boolean isCmcc = isCmcc();
        boolean isBackgroundDataEnabled = isBackgroundDataEnable();
        boolean isCta = isCta();

        // When both flags are set together, the conflict is only logged, not corrected.
        if (isRow&&isCmcc) {
            Log.e("AboutConfig", "commit: both row and cmcc");
        }

        boolean AutoCheckUpdateOnAboutActivityCreate = isAutoCheckUpdateOnAboutActivityCreate();
        boolean isAutoCheckUpdateOnWifiConnected = isAutoCheckUpdateOnWifiConnected();
        long autoCheckUpdateAlarmTime = getAutoCheckUpdateAlarmTime();

        // Any one restriction, or background data being off, turns off all three automatic
        // triggers: About activity creation, Wi-Fi connection and the repeating alarm.
        if (isRow || isCmcc || !isBackgroundDataEnabled || isCta) {
            // disable all automatic update checks for restricted builds.
            if (AutoCheckUpdateOnAboutActivityCreate) {
                Log.e("AboutConfig", "commit: auto_check_update_on_about_create should be false when row or cmcc.");
                setAutoCheckUpdateOnAboutActivityCreate(false);
            }
            if (isAutoCheckUpdateOnWifiConnected) {
                Log.e("AboutConfig", "commit: auto_check_update_on_wifi_connected should be false when row or cmcc.");
                setAutoCheckUpdateOnWifiConnected(false);
            }
            // A negative interval is the stored value for "no alarm", matching the getter's
            // default and the check in scheduleAutoCheckUpdate().
            if (autoCheckUpdateAlarmTime >= 0) {
                Log.e("AboutConfig", "commit: auto_check_update_alarm_time < 0 when row or cmcc.");
                setAutoCheckUpdateAlarmTime(-1);
            }
        }

        if ((isRow || isCmcc || isCta) && isShowCheckUpdate()) {
            //Should be invisible
            Log.e("AboutConfig", "checkConfigs: CheckUpdate is invisible");
            setShowCheckUpdate(false);
        }

        if (isRow && isShowFeedback()) {
            //Should be invisible
            Log.e("AboutConfig", "checkConfigs: Feedback is invisible");
            setShowFeedback(false);
        }

        //If Row, QQ and Weibo should be invisible
        if (isRow) {
            // Writes empty strings, the same value the getters return when the key is absent.
            setQqGroup("");
            setWeibo("");
        }

        //If CheckUpdate is invisible, AutoCheckUpdateOnAboutActivityCreate should be false
        if (!isShowCheckUpdate()) {
            setAutoCheckUpdateOnAboutActivityCreate(false);
        }

        // The corrections are applied here because commit() has already applied and discarded its
        // own batch before calling this method.
        edit().apply();
    }

    public String getWebsite() {
        return preferences.getString("website", "");
    }

    public static final String THEME_DARK = "dark",
            THEME_LIGHT = "light";

    /**
     * Any value other than the two constants, including null, is logged and replaced with
     * THEME_LIGHT before it is staged.
     */
    public AboutConfig setTheme(String theme) {
        if (!THEME_DARK.equals(theme) && !THEME_LIGHT.equals(theme)) {
            Log.e("AboutConfig", "theme: ONLY THEME_LIGHT or THEME_DARK");
            theme = THEME_LIGHT;
        }
        edit().putString("theme", theme);
        return this;
    }

    public String getTheme() {
        return preferences.getString("theme", THEME_LIGHT);
    }

    public int getActionbarTheme() {
        return preferences.getInt("actionbar_theme", -1);
    }

    @Deprecated
    public AboutConfig setRow(boolean isRow) {
        edit().putBoolean("row", isRow);
        return this;
    }

    public boolean isRow() {
        return preferences.getBoolean("row", defaultRow);
    }

    public boolean isCta() {
        return preferences.getBoolean("cta", defaultCta);
    }

    public boolean isBackgroundDataEnable() {
        return preferences.getBoolean("background_data_enable", defaultBackgroundData);
    }

    public AboutConfig setShowFeedback(boolean show) {
        edit().putBoolean("show_feedback", show);
        return this;
    }

    public boolean isShowFeedback() {
        return preferences.getBoolean("show_feedback", true);
    }

    public AboutConfig setShowCheckUpdate(boolean show) {
        edit().putBoolean("show_check_update", show);
        return this;
    }

    public boolean isShowCheckUpdate() {
        return preferences.getBoolean("show_check_update", true);
    }

    @Deprecated
    public AboutConfig setCmcc(boolean isCmcc) {
        edit().putBoolean("cmcc", isCmcc);
        return this;
    }

    public boolean isCmcc() {
        return preferences.getBoolean("cmcc", defaultCmcc);
    }

    public AboutConfig setAutoCheckUpdateOnAboutActivityCreate(boolean autoCheckUpdate) {
        edit().putBoolean("auto_check_update_on_about_activity_create", autoCheckUpdate);
        return this;
    }

    public boolean isAutoCheckUpdateOnAboutActivityCreate() {
        // Defaults to true, unlike the Wi-Fi trigger, so on unrestricted devices this trigger
        // stays on until validateConfigs() or a caller turns it off.
        return preferences.getBoolean("auto_check_update_on_about_activity_create", true);
    }

    public AboutConfig setAutoCheckUpdateOnWifiConnected(boolean autoCheckUpdate) {
        edit().putBoolean("auto_check_update_on_wifi_connected", autoCheckUpdate);
        return this;
    }

    public boolean isAutoCheckUpdateOnWifiConnected() {
        return preferences.getBoolean("auto_check_update_on_wifi_connected", false);
    }

    public boolean isAutoCheckUpdateOnlyWifi() {
        return preferences.getBoolean("auto_check_update_only_wifi", true);
    }

    public AboutConfig setChannel(String channel) {
        edit().putString("channel", channel);
        return this;
    }

    public String getChannel() {
        return preferences.getString("channel", "all");
    }

    public String getSecondPackageName() {
        // Returns null, not an empty string, when the key was never stored.
        return preferences.getString("second_package_name", null);
    }

    public AboutConfig setAppIcon(int resId) {
        edit().putInt("app_icon", resId);
        return this;
    }

    public int getAppIcon() {
        // Returns -1 when no icon resource id has been stored.
        return preferences.getInt("app_icon", -1);
    }

    public int getIconUpdateStatusBar() {
        return preferences.getInt("icon_update_status_bar", R.drawable.ab_ic_notification_update_downoad);
    }

    public AboutConfig setEmail(String email) {
        edit().putString("email", email);
        return this;
    }

    public String getEmail() {
        return preferences.getString("email", "");
    }

    public AboutConfig setQqGroup(String QQGroup) {
        edit().putString("qq_group", QQGroup);
        return this;
    }

    public String getQqGroup() {
        return preferences.getString("qq_group", "");
    }

    public AboutConfig setWeibo(String weibo) {
        edit().putString("weibo", weibo);
        return this;
    }

    public String getWeibo() {
        return preferences.getString("weibo", "");
    }

    public AboutConfig setWeiboUrl(String weiboUrl) {
        edit().putString("weibo_url", weiboUrl);
        return this;
    }

    public String getWeiboUrl() {
        return preferences.getString("weibo_url", "");
    }

    /*
     ** Auto Update Alarm
     */
    void cancelAlarm() {
        // Cancelling with a matching PendingIntent (same action and request code) removes the
        // alarm set by scheduleAutoCheckUpdate().
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createAlarmIntent());
    }

    private PendingIntent createAlarmIntent() {
        // Built the same way on every call so that the instance used for setting the alarm matches
        // the one used for cancelling it.
        return PendingIntent.getBroadcast(context, 12, new Intent("android.intent.action.START_SUS_Update"), 0);
    }

    /**
     * Cancels first so that changing the interval never leaves an older repeating alarm running.
     */
    void scheduleAutoCheckUpdate() {
        cancelAlarm();
        long autoCheckUpdateAlarmTime = getAutoCheckUpdateAlarmTime();
        // Negative values, including the default -1, leave the alarm cancelled.
        if (autoCheckUpdateAlarmTime >= 0) {
            Log.d("AboutConfig", "setAutoCheckUpdateAlarm");
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device. The first broadcast
            // comes one interval from now and then repeats at that interval; for example, 3600000
            // fires one hour after commit and hourly after that.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + autoCheckUpdateAlarmTime, autoCheckUpdateAlarmTime, createAlarmIntent());
        }
    }

    public AboutConfig setAutoCheckUpdateAlarmTime(long intervalMillis) {
        // Takes effect only when commit() reschedules the alarm; a negative value disables it.
        edit().putLong("auto_check_update_alarm_time", intervalMillis);
        return this;
    }

    public long getAutoCheckUpdateAlarmTime() {
        return preferences.getLong("auto_check_update_alarm_time", -1);
    }
}
