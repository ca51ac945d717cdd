/*
 * Stores and applies the power-saving modes: per-mode profiles kept in separate preference files,
 * a timed mode switch, the emergency mode with a backup of the mode it replaced, and many small
 * feature and classic-phone flags. switchMode is the main path. It first undoes side effects of
 * the mode being left through setAirplaneMode and records a timer backup. It then writes
 * mode_current and either applies the custom profile's system values, starts the emergency
 * launcher, or only publishes the new mode. Timer settings live as five preference keys that
 * getAppConfig turns into an AppConfig and saveAppConfig writes back, so most timer methods read
 * and re-save that whole set. State is shared through the inherited sharedPreferences and
 * smartPreferences plus named files, and restoreSystemOldStatus acts only after
 * saveSystemOldStatus has stored a snapshot.
 */
package com.lenovo.powercenter.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Extends SettingsHelper to reuse its preference handles and its getSetting, applySetting and
 * applySettings helpers. Most getters here read storage again on each call instead of caching, so
 * each one sees the latest stored value.
 */
public class ModeSettingsHelper extends SettingsHelper {

    /**
     * Kept alongside the superclass so that the preference files, system settings and broadcasts
     * in this class all use the context given at construction.
     */
    private final Context context;

    public ModeSettingsHelper(Context mContext) {
        super(mContext);
        context = mContext;
    }

    /**
     * Cleared by restoreTimerBackup after a successful restore, and false when never written.
     */
    public boolean isTargetSwitcherChanged() {
        return sharedPreferences.getBoolean("key_targetswicher_changed", false);
    }

    /**
     * The Boolean is unboxed before storing, so passing null throws.
     */
    public void setTargetSwitcherChanged(Boolean worked) {
        ComUtils.putBooleanPref(sharedPreferences.edit(), "key_targetswicher_changed", worked.booleanValue());
    }

    /**
     * Stored only as a flag, and isEyeKeeperTempChanged reads it back. It stays false until first
     * set.
     */
    public void setEyeKeeperTempChanged(boolean changed) {
        PowerLog.logIfEnabled("Eye protection ", "save---------TEMP STATUS-----------" + changed);
        ComUtils.putBooleanPref(sharedPreferences.edit(), "key_eyekeepertemp_changed", changed);
    }

    public boolean isEyeKeeperTempChanged() {
        boolean status = sharedPreferences.getBoolean("key_eyekeepertemp_changed", false);
        PowerLog.logIfEnabled("Eye protection ", "get---------TEMP STATUS------------" + status);
        return status;
    }

    /**
     * Eye-light state is an int pref and counts as on only when it equals exactly 1. A missing
     * value defaults to 0, which reads as off.
     */
    public boolean isEyeLightOn() {
        int openOrClose = (Integer) ComUtils.getPref(context, "other_eyelight", 0);
        return openOrClose == 1;
    }

    /**
     * Reads the whole profile of the current mode but checks only the master cut flag, not the
     * per-radio flags. isWifiCutEnabled and its siblings need both.
     */
    public boolean isSmartCutOn() {
        int openOrClose = openLocationSettings(getCurrentMode()).configSettings.smartCut.total;
        return openOrClose == 1;
    }

    /**
     * Defaults to 1 when nothing is stored, so a fresh install is treated as mode 1. switchMode
     * leaves this key unchanged when the target is 3.
     */
    public int getCurrentMode() {
        return (Integer) ComUtils.getPref(context, "mode_current", 1);
    }

    /**
     * Maps a mode id to its profile file. Ids 1, 2 and 102 each have their own file, and any other
     * id, for example 3 or 101, falls back to the mode 1 file.
     */
    private String getSharePrefsName(int id) {
        String mSharePrefName;
        if (id == 1) {
            mSharePrefName = "lenovopower_share_normal";
        } else if (id == 2) {
            mSharePrefName = "lenovopower_share_smart";
        } else if (id == 102) {
            mSharePrefName = "lenovopower_share_custom";
        } else {
            mSharePrefName = "lenovopower_share_normal";
        }
        return mSharePrefName;
    }

    /**
     * Returns false only when the target equals the last mode and is not 3. For example, lastId 1
     * with target 1 gives false, while 3 to 3 sends the timer state again and republishes the
     * mode. A null target throws on unboxing before anything runs. synchronized serializes calls
     * on the same instance only, so another helper instance can still switch at the same time.
     */
    public synchronized boolean switchMode(int lastId, Integer modeById) {
        int mTargetModeId = modeById;
        PowerLog.logIfEnabled("Mode switch ", "check Switching mode status:target=" + modeById + "| last=" + lastId);
        // Runs before the equality check, so leaving flight or custom mode undoes their side
        // effects even when the call then returns false.
        setAirplaneMode(lastId);
        if (modeById == lastId) {
            if (3 == mTargetModeId) {
                context.sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.TARGETSWITCHER_CHANGED").putExtra(
                        "key_targetswicher_changed", isTargetModeActivated()));
                PowerLog.logIfEnabled("Mode switch ",
                        "To switch modes, target emergency mode, but does not require a reboot, refresh notification interface broadcast");
                setBluetoothEnabled(modeById);
            } else {
                PowerLog.logIfEnabled("Mode switch ", "Failed to switch modes, alignment, and is not an emergency mode");
                return false;
            }
        } else {
            // Example: switching from 3 to 2 first stores backTarget 2, so a later timer restore
            // returns to mode 2 and not to an older backup. Targets 3, 101 and 102 leave the
            // stored backup as it is.
            saveTimerBackup(modeById);
            // Emergency mode is not written to mode_current here. The last id is passed directly
            // to enterSuperMode so backupForSuper can keep it.
            if (modeById != 3) {
                PowerLog.logIfEnabled("Mode switch ", "change mode to:" + modeById);
                ComUtils.putIntPref(sharedPreferences.edit(), "mode_current", modeById);
            }
            // The end of emergency mode is announced by broadcast whenever a different target
            // replaces it.
            if (lastId == 3) {
                Intent finishIntent = new Intent("com.lenovo.powercenter.intent.action.FINISH_SUPER_MODE");
                context.sendBroadcast(finishIntent);
            }
            // Custom mode pushes the stored system values from getModeSettingsMap through a fresh
            // SettingsHelper, then publishes the mode.
            if (modeById == 102) {
                SettingsHelper mSystemSettingsHelper = new SettingsHelper(context);
                Map<String, Integer> modeStateMap = getModeSettingsMap(modeById);
                mSystemSettingsHelper.applySettings(modeStateMap);
                setBluetoothEnabled(modeById);
            } else if (modeById == 3) {
                enterSuperMode(lastId, context);
            } else {
                setBluetoothEnabled(modeById);
            }
        }
        return true;
    }

    /**
     * Only targets 1 and 2 become the timer's return mode. The full AppConfig is read and saved
     * again, so the other timer keys are written back with their current or default values. Any
     * exception is printed and reported as false.
     */
    private boolean saveTimerBackup(int mTargetModeId) {
        if (mTargetModeId == 1 || mTargetModeId == 2) {
            PowerLog.logIfEnabled("Timing mode switch ", "The current power-saving mode in normal or smart，"
                    + "Reset Timer backup mode before switching to avoid abnormal recovery " + mTargetModeId);
            try {
                AppConfig mAppconfig = getAppConfig();
                mAppconfig.timerSwitcher.backTarget = mTargetModeId;
                saveAppConfig(mAppconfig);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Undoes side effects tied to the mode being left. For 101, airplane mode is turned off. For
     * 102, it is turned off only if the custom profile enables it, and then the pre-custom
     * snapshot is restored. Other ids do nothing.
     */
    public void setAirplaneMode(int importid) {
        Log.d("lenovopower_share_time_custom", "rmFlightSetting importid:" + importid);

        if (importid == 101) {
            boolean quitflight = switchFlightMode(0);
            PowerLog.logIfEnabled("Timing mode switch ", "Turn off flight mode:" + quitflight);
        }
        if (importid == 102) {
            // openLocationSettings(102) always attaches a SystemInfo, so systemInfo is non-null
            // here.
            if (openLocationSettings(102).systemInfo.airplaneMode == 1) {
                boolean quitflight = switchFlightMode(0);
                PowerLog.logIfEnabled("Timing mode switch ", "Close the Customize flight mode:" + quitflight);
            }

            Log.d("lenovopower_share_time_custom", "importid == ID_MODE_NAME_CUSTOM");
            // Runs even when airplane mode was not touched. It acts only if saveSystemOldStatus
            // left the is_custom_mode flag set.
            restoreSystemOldStatus();
        }
    }

    /**
     * Takes a snapshot of six device settings so restoreSystemOldStatus can put them back when
     * custom mode is left. Setting is_custom_mode to true arms that restore, and commit stores the
     * flag and the values together before the method returns.
     */
    public void saveSystemOldStatus() {
        Log.d("lenovopower_share_time_custom", "saveSystemOldStatusInfo() ");
        Log.d("lenovopower_share_time_custom", "saveSystemOldStatusInfo() modeid==ID_MODE_NAME_CUSTOM ");
        SharedPreferences oldStatusInfoPrefs = context.getSharedPreferences("lenovopower_share_time_custom", 0);
        SharedPreferences.Editor editor = oldStatusInfoPrefs.edit();
        editor.putBoolean("is_custom_mode", true);
        editor.putBoolean("wifi", isWifiOn());
        editor.putInt("brightness", getBrightness2());
        editor.putInt("timeout", getScreenTimeout());
        editor.putInt("ringtone", getRingerMode2());
        editor.putInt("vibrator", getVibrate2());
        editor.putInt("autorotate", getAutoRotate2());
        editor.commit();

        Log.d("lenovopower_share_time_custom", "saveSystemOldStatusInfo() end");
    }

    /**
     * Each value falls back to the live setting when its key is missing, which makes that step a
     * no-op. Clearing the flag afterwards means a second call does nothing until a new snapshot is
     * saved. One such second call is the repeat that restoreTimerBackup causes through switchMode.
     */
    public void restoreSystemOldStatus() {
        Log.d("lenovopower_share_time_custom", "backSystemStatusInfoToOld() ");

        SharedPreferences oldStatusInfoPrefs = context.getSharedPreferences("lenovopower_share_time_custom", 0);
        if (oldStatusInfoPrefs.getBoolean("is_custom_mode", false)) {
            Log.d("lenovopower_share_time_custom", "backSystemStatusInfoToOld() IS_ID_MODE_NAME_CUSTOM is true");

            setWifiEnabled(oldStatusInfoPrefs.getBoolean("wifi", isWifiOn()));
            setBrightness2(oldStatusInfoPrefs.getInt("brightness", getBrightness2()));
            setScreenTimeout(oldStatusInfoPrefs.getInt("timeout", getScreenTimeout()));
            setRingerMode2(oldStatusInfoPrefs.getInt("ringtone", getRingerMode2()));
            setVibrate2(oldStatusInfoPrefs.getInt("vibrator", getVibrate2()));
            setAutoRotate2(oldStatusInfoPrefs.getInt("autorotate", getAutoRotate2()));

            SharedPreferences.Editor editor = oldStatusInfoPrefs.edit();
            editor.putBoolean("is_custom_mode", false);
            editor.commit();
        }
        Log.d("lenovopower_share_time_custom", "backSystemStatusInfoToOld() end");
    }

    /**
     * Returns the live Wi-Fi enabled state from WifiManager, which the snapshot stores as a
     * boolean under wifi.
     */
    private boolean isWifiOn() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        Log.d("lenovopower_share_time_custom", "getWifi() =" + wifiManager.isWifiEnabled());

        return wifiManager.isWifiEnabled();
    }

    /**
     * Restores Wi-Fi through WifiManager. The other snapshot values go back through system
     * settings or AudioManager instead.
     */
    private void setWifiEnabled(boolean enabled) {

        Log.d("lenovopower_share_time_custom", "setWifi() " + enabled);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Uses the superclass getSetting with the brightness key. That is the same key
     * getModeSettingsMap hands to applySettings, so the snapshot and the custom profile describe
     * brightness the same way.
     */
    private int getBrightness2() {
        int brightness = getSetting("brightness");
        Log.d("lenovopower_share_time_custom", "getBrightness() " + brightness);
        return brightness;
    }

    private void setBrightness2(int mode) {
        Log.d("lenovopower_share_time_custom", "setBrightness() " + mode);
        applySetting("brightness", mode);
    }

    /**
     * Reads SCREEN_OFF_TIMEOUT as the platform stores it, in milliseconds, and returns 0 if the
     * setting is absent.
     */
    private int getScreenTimeout() {
        int timeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
        Log.d("lenovopower_share_time_custom", "getTimeOut() " + timeout);
        return timeout;
    }

    private void setScreenTimeout(int timeout) {
        Log.d("lenovopower_share_time_custom", "setTimeOut() " + timeout);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
    }

    /**
     * The value is one of the AudioManager RINGER_MODE constants, and setRingerMode2 writes the
     * stored value back unchanged.
     */
    private int getRingerMode2() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Log.d("lenovopower_share_time_custom", "getAudioRinger() " + manager.getRingerMode());
        return manager.getRingerMode();
    }

    private void setRingerMode2(int ringerMode) {
        Log.d("lenovopower_share_time_custom", "setAudioRinger() " + ringerMode);
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.setRingerMode(ringerMode);

    }

    /**
     * Haptic feedback is read from the haptic_feedback_enabled system setting, default 0. It is
     * saved under the snapshot key vibrator, the same key custom mode uses for it.
     */
    private int getVibrate2() {
        Log.d("lenovopower_share_time_custom",
                "getVibrate() "
                        + Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled",
                                0));
        return Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", 0);
    }

    private void setVibrate2(int vibrate) {
        Log.d("lenovopower_share_time_custom", "setVibrate() " + vibrate);
        Settings.System.putInt(context.getContentResolver(), "haptic_feedback_enabled", vibrate);
    }

    /**
     * An absent screen_smart_rotation reads as 0. The value is stored under autorotate in both the
     * snapshot and the custom profile.
     */
    private int getAutoRotate2() {
        int smart = Settings.System.getInt(context.getContentResolver(), "screen_smart_rotation", 0);
        Log.d("lenovopower_share_time_custom", "getAutoRotate() " + smart);
        return smart;
    }

    private void setAutoRotate2(int smart) {
        Log.d("lenovopower_share_time_custom", "setAutoRotate() " + smart);
        Settings.System.putInt(context.getContentResolver(), "screen_smart_rotation", smart);
    }

    /** Publishes the current mode and triggers a new standby time estimate. */
    public void setBluetoothEnabled(int curMode) {
        Settings.System.putInt(context.getContentResolver(), "powerCurrentMode", curMode);
        Intent intent = new Intent("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
        intent.putExtra("mode_current", curMode);
        context.sendBroadcast(intent);
        PowerLog.logIfEnabled("Charging standby Estimated ", "mode changed,caculate time again");
        BatteryLifeEstimator mBatteryLifeEstimator = new BatteryLifeEstimator(context);
        mBatteryLifeEstimator.saveEstimate(1);
    }

    public void sendSmartRefreshBroadcast() {
        Intent intent = new Intent("com.lenovo.powercenter.SMART_REFRESH_UI");
        context.sendBroadcast(intent);
    }

    /**
     * The unset default depends on the SettingsManager enabled flag: 3 when it is set, 102
     * otherwise. It applies until saveAppConfig or setModeSwitchTarget stores a value.
     */
    public int getModeSwitchTarget() {
        return sharedPreferences.getInt("mode_switch_target",
                SettingsManager.getInstance().settings.enabled ? 3 : 102);
    }

    /**
     * Writes mode_switch_target, the key getModeSwitchTarget reads and getAppConfig uses as the
     * timer target.
     */
    public void setModeSwitchTarget(int value) {
        ComUtils.putIntPref(sharedPreferences.edit(), "mode_switch_target", value);
    }

    /**
     * False until written.
     */
    public boolean isSmartSettingEnabled() {
        return sharedPreferences.getBoolean("smart_setting_ctrl", false);
    }

    /**
     * Any nonzero int counts as on, so a stored 2 also means on. A missing key also counts as on
     * because the default is 1.
     */
    boolean isCpuFreqModulationOn() {
        return sharedPreferences.getInt("cpu_freq_modulation", 1) != 0;
    }

    /**
     * Maps the actions fromcustom, fromnormal and fromsmart to modes 102, 1 and 2. A null action
     * or any other string falls back to the current mode. An unknown string logs an error, while
     * null logs only a debug line.
     */
    public ModeInfo getModeInfoByAction(String mAction) {
        ModeInfo modeInfo;
        if (mAction != null) {
            if (mAction.equals("fromcustom")) {
                modeInfo = openLocationSettings(102);
            } else if (mAction.equals("fromnormal")) {
                modeInfo = openLocationSettings(1);
            } else if (mAction.equals("fromsmart")) {
                modeInfo = openLocationSettings(2);
            } else {
                PowerLog.logError(logPrefix, "GET WRONG MODE_ID,CHECKIT ");
                modeInfo = openLocationSettings(getCurrentMode());
            }
        } else {
            PowerLog.logIfEnabled("Data Set ", "data has no ACTION");
            modeInfo = openLocationSettings(getCurrentMode());
        }
        return modeInfo;
    }

    /** Reads the stored configuration of the given mode. */
    public ModeInfo openLocationSettings(int modeid) {
        // Each branch reads the same eleven keys and differs only in defaults. Mode 2 defaults
        // brightness, autobacklight, smsblocker, vmx, app_clear and cut_bt to 1. The other
        // branches default everything to 0 except brightness at 1, and cut time defaults to 300 in
        // every branch. Any id other than 1 and 2, including 3, 101 and 102, takes the default
        // branch.
        String filename;
        ConfigSettings mTempConfigSettings;
        switch (modeid) {
            case 2:
                filename = getSharePrefsName(modeid);
                SharedPreferences preferencesSmart = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
                int smart_brightenss = (Integer) ComUtils.readPref(preferencesSmart, "mode_screen_brightness", 1);
                int autobacklight = (Integer) ComUtils.readPref(preferencesSmart, "mode_screen_autobacklight", 1);
                int smsBlocker = (Integer) ComUtils.readPref(preferencesSmart, "mode_screen_smsblocker", 1);
                int vmx = (Integer) ComUtils.readPref(preferencesSmart, "mode_vmx", 1);
                int app_net = (Integer) ComUtils.readPref(preferencesSmart, "mode_app_net", 0);
                int app_clear = (Integer) ComUtils.readPref(preferencesSmart, "mode_app_clear", 1);
                int smart_cut = (Integer) ComUtils.readPref(preferencesSmart, "Name_mode_cut", 0);
                int smart_cut_gps = (Integer) ComUtils.readPref(preferencesSmart, "mode_cut_gps", 0);
                int smart_cut_wifi = (Integer) ComUtils.readPref(preferencesSmart, "mode_cut_wifi", 0);
                int smart_cut_bt = (Integer) ComUtils.readPref(preferencesSmart, "mode_cut_bt", 1);
                int smart_cut_time = (Integer) ComUtils.readPref(preferencesSmart, "mode_cut_time", 300);
                // CutInfo takes gps, wifi, bt, time, the master cut flag and app_net, in that
                // order. app_net therefore travels inside the cut info and is read back as
                // smartCut.net.
                mTempConfigSettings = new ConfigSettings(new ScreenInfo(smart_brightenss, autobacklight, smsBlocker, vmx),
                        new SmartAppInfo(app_clear), new CutInfo(smart_cut_gps, smart_cut_wifi, smart_cut_bt,
                                smart_cut_time, smart_cut, app_net));
                PowerLog.logIfEnabled("Data Set ", "from" + filename + "get ConfigSettings data:" + mTempConfigSettings);
                break;
            case 1:
                filename = getSharePrefsName(modeid);
                SharedPreferences preferencesNormal = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
                int smart_brightenss_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_screen_brightness", 1);
                int autobacklight_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_screen_autobacklight", 0);
                int smsBlocker_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_screen_smsblocker", 0);
                int vmx_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_vmx", 0);
                int app_net_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_app_net", 0);
                int app_clear_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_app_clear", 0);

                int smart_cut_n = (Integer) ComUtils.readPref(preferencesNormal, "Name_mode_cut", 0);
                int smart_cut_gps_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_cut_gps", 0);
                int smart_cut_wifi_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_cut_wifi", 0);
                int smart_cut_bt_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_cut_bt", 0);
                int smart_cut_time_n = (Integer) ComUtils.readPref(preferencesNormal, "mode_cut_time", 300);
                mTempConfigSettings = new ConfigSettings(new ScreenInfo(smart_brightenss_n, autobacklight_n, smsBlocker_n, vmx_n),
                        new SmartAppInfo(app_clear_n), new CutInfo(smart_cut_gps_n, smart_cut_wifi_n, smart_cut_bt_n,
                                smart_cut_time_n, smart_cut_n, app_net_n));
                break;
            default:
                // For 3 or 101, getSharePrefsName returns the mode 1 file, so those ids read mode
                // 1's stored values with this branch's defaults.
                filename = getSharePrefsName(modeid);
                SharedPreferences preferencesDa = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
                int smart_brightenss_d = (Integer) ComUtils.readPref(preferencesDa, "mode_screen_brightness", 1);
                int autobacklight_d = (Integer) ComUtils.readPref(preferencesDa, "mode_screen_autobacklight", 0);
                int smsBlocker_d = (Integer) ComUtils.readPref(preferencesDa, "mode_screen_smsblocker", 0);
                int vmx_d = (Integer) ComUtils.readPref(preferencesDa, "mode_vmx", 0);
                int app_net_d = (Integer) ComUtils.readPref(preferencesDa, "mode_app_net", 0);
                int app_clear_d = (Integer) ComUtils.readPref(preferencesDa, "mode_app_clear", 0);
                int smart_cut_d = (Integer) ComUtils.readPref(preferencesDa, "Name_mode_cut", 0);
                int smart_cut_gps_d = (Integer) ComUtils.readPref(preferencesDa, "mode_cut_gps", 0);
                int smart_cut_wifi_d = (Integer) ComUtils.readPref(preferencesDa, "mode_cut_wifi", 0);
                int smart_cut_bt_d = (Integer) ComUtils.readPref(preferencesDa, "mode_cut_bt", 0);
                int smart_cut_time_d = (Integer) ComUtils.readPref(preferencesDa, "mode_cut_time", 300);

                mTempConfigSettings = new ConfigSettings(new ScreenInfo(smart_brightenss_d, autobacklight_d, smsBlocker_d, vmx_d),
                        new SmartAppInfo(app_clear_d), new CutInfo(smart_cut_gps_d, smart_cut_wifi_d, smart_cut_bt_d,
                                smart_cut_time_d, smart_cut_d, app_net_d));
                PowerLog.logIfEnabled("Data Set ", "DEFAULT from" + filename + "get ConfigSettings data:" + mTempConfigSettings);
                break;

        }
        // SystemInfo is built only for 102, and other modes get null. saveModeInfo checks for null
        // to skip the system keys, and getModeSettingsMap depends on it being present for 102.
        SystemInfo systemInfo = null;
        if (modeid == 102) {
            systemInfo = new SystemInfo(context);
        }
        // The current id is read fresh and stored with the profile. filename is kept so
        // saveModeInfo writes back to the same file the values came from.
        int currentID = (Integer) ComUtils.getPref(context, "mode_current", 1);
        ModeInfo modeInfo = new ModeInfo(mTempConfigSettings, systemInfo, currentID, filename);
        PowerLog.logIfEnabled("Data Set ", "read:<" + modeInfo);
        return modeInfo;
    }

    /** Returns the display name of the given mode. */
    public String setScreenOffTimeout(int modeid) {

        // Ids other than 1, 2, 3, 101 and 102 get the main_mode_wrong string. 101 uses the same
        // label as the flight entry in getTargetName.
        String modeName;
        switch (modeid) {

            case 1:
                modeName = context.getResources().getString(R.string.main_mode_normal);
                break;
            case 2:
                modeName = context.getResources().getString(R.string.main_mode_smart);
                break;
            case 3:
                modeName = context.getResources().getString(R.string.main_mode_super);
                break;
            case 101:
                modeName = context.getResources().getString(R.string.switcher_target_flight);
                break;
            case 102:
                modeName = context.getResources().getString(R.string.main_mode_custom);
                break;

            default:
                modeName = context.getResources().getString(R.string.main_mode_wrong);
                break;
        }
        return modeName;
    }

    /**
     * Writes every profile key back in one map to the file recorded in ModeInfo, so a ModeInfo
     * from openLocationSettings(2) saves into the mode 2 file. The eleven config keys are always
     * written, and the eleven system keys only when systemInfo is present. For objects from
     * openLocationSettings, that means mode 102. The key names must match the ones read there, or
     * edits will not survive a save and reload.
     */
    public void saveModeInfo(ModeInfo mModeInfo) {
        PowerLog.logIfEnabled("Data Set ", "SAVE<" + mModeInfo);
        HashMap<String, Object> map = new HashMap<String, Object>();
        String filename = mModeInfo.fileName;
        map.put("mode_screen_brightness", mModeInfo.configSettings.smartScreen.smartBrightness);
        map.put("mode_screen_autobacklight", mModeInfo.configSettings.smartScreen.smartBacklight);
        map.put("mode_screen_smsblocker", mModeInfo.configSettings.smartScreen.smsBlocker);
        map.put("mode_vmx", mModeInfo.configSettings.smartScreen.vmx);
        map.put("mode_app_clear", mModeInfo.configSettings.smartApp.appclean);
        map.put("mode_cut_wifi", mModeInfo.configSettings.smartCut.wifi);
        map.put("mode_cut_bt", mModeInfo.configSettings.smartCut.bluetooth);
        map.put("mode_cut_gps", mModeInfo.configSettings.smartCut.gps);
        map.put("mode_cut_time", mModeInfo.configSettings.smartCut.time);
        map.put("Name_mode_cut", mModeInfo.configSettings.smartCut.total);
        map.put("mode_app_net", mModeInfo.configSettings.smartCut.net);
        if (mModeInfo.systemInfo != null) {
            map.put("airplane", mModeInfo.systemInfo.airplaneMode);
            map.put("autorotate", mModeInfo.systemInfo.autoRotate);
            map.put("autosync", mModeInfo.systemInfo.autoSync);
            map.put("bluetooth", mModeInfo.systemInfo.bluetooth);
            map.put("brightness", mModeInfo.systemInfo.brightness);
            map.put("data", mModeInfo.systemInfo.data);
            map.put("wifi", mModeInfo.systemInfo.wifi);
            map.put("ringtone", mModeInfo.systemInfo.ringtone);
            map.put("timeout", mModeInfo.systemInfo.screenTimeout);
            map.put("vibrator", mModeInfo.systemInfo.hapticFeedback);
            map.put("gps", mModeInfo.systemInfo.gps);

        }
        ComUtils.saveMapToPrefsFile(context, map, filename);

    }

    /**
     * Times are stored as "H:M" strings and split by Utility.parseTime into hour at [0] and
     * minute at [1]. Defaults are 00:00 to 06:00. The target defaults to 3 with root and to 101
     * without. backTarget defaults to the current mode.
     */
    public AppConfig getAppConfig() {
        String timing_start = sharedPreferences.getString("mode_switch_start", "00:00");
        int[] startSplit = Utility.parseTime(timing_start);
        String timing_end = sharedPreferences.getString("mode_switch_end", "06:00");
        int[] endSplit = Utility.parseTime(timing_end);
        int timing_mode = sharedPreferences.getInt("mode_switch_target",
                SettingsManager.getInstance().settings.enabled ? 3 : 101);
        // target_switch is stored as an int and only 1 means on. saveAppConfig writes 1 or 0.
        int isOn = sharedPreferences.getInt("target_switch", 0);
        // If no backup was ever stored, the current mode is used. Restoring the timer backup then
        // asks switchMode to go to the mode already active, which it refuses unless that mode is
        // 3.
        int backTarget = sharedPreferences.getInt("mode_switch_backtarget", getCurrentMode());
        TimerSwitcher mTimerSwitcher = new TimerSwitcher(startSplit[0], startSplit[1], endSplit[0], endSplit[1],
                timing_mode, isOn == 1, backTarget);

        AppConfig mAppConfig = new AppConfig(mTimerSwitcher);
        PowerLog.logIfEnabled("Data Set ", "GET>>" + mAppConfig);
        return mAppConfig;
    }

    /**
     * Writes all five timer keys at once from the given object. Times are written as unpadded H:M,
     * so hour 7 and minute 5 become "7:5", which getAppConfig parses back through
     * Utility.parseTime.
     */
    public void saveAppConfig(AppConfig mAppConfig) {
        PowerLog.logIfEnabled("Data Set ", "SAVE>>" + mAppConfig);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("mode_switch_start", mAppConfig.timerSwitcher.startHour + ":" + mAppConfig.timerSwitcher.startMinute);
        map.put("mode_switch_end", mAppConfig.timerSwitcher.endHour + ":" + mAppConfig.timerSwitcher.endMinute);
        map.put("mode_switch_target", mAppConfig.timerSwitcher.target);
        map.put("mode_switch_backtarget", mAppConfig.timerSwitcher.backTarget);
        map.put("target_switch", mAppConfig.timerSwitcher.isOn ? 1 : 0);
        ComUtils.saveMapToSharedPrefs(context, map);

    }

    /**
     * On only when the current mode's master cut flag and its Wi-Fi flag are both 1. Each call
     * reads the whole profile from preferences again.
     */
    public boolean isWifiCutEnabled() {
        ModeInfo modeInfo = openLocationSettings(getCurrentMode());
        return modeInfo.configSettings.smartCut.total == 1
                && modeInfo.configSettings.smartCut.wifi == 1;
    }

    /**
     * Checks the three radios independently, and each check reads the current profile again. It
     * calls the matching TimeoutController enable method for each one that is on. Nothing is
     * called for radios that are off.
     */
    public void applyCutSettings() {
        if (isWifiCutEnabled()) {
            TimeoutController.getInstance().enableWifi(context);
        }

        if (isBluetoothCutEnabled()) {
            TimeoutController.getInstance().enableBluetooth(context);
        }

        if (isGpsCutEnabled()) {
            TimeoutController.getInstance().enableGps(context);
        }
    }

    public boolean isBluetoothCutEnabled() {
        ModeInfo modeInfo = openLocationSettings(getCurrentMode());
        return modeInfo.configSettings.smartCut.total == 1
                && modeInfo.configSettings.smartCut.bluetooth == 1;
    }

    /**
     * Returns the current mode's cut time, which is 300 in every profile when never stored.
     */
    public int getCutTime() {
        ModeInfo modeInfo = openLocationSettings(getCurrentMode());
        return modeInfo.configSettings.smartCut.time;
    }

    public boolean isGpsCutEnabled() {
        ModeInfo modeInfo = openLocationSettings(getCurrentMode());
        return modeInfo.configSettings.smartCut.total == 1
                && modeInfo.configSettings.smartCut.gps == 1;
    }

    /**
     * When the timer is off this only logs and stops nothing. When it is on, the start is handed
     * off by broadcast.
     */
    public void startTimingSwitch() {
        if (!isTimingSwitchOn()) {
            PowerLog.logIfEnabled("Timing mode switch ", "Timer switch is off, then stop the clock, otherwise send broadcast "
                    + "start time");
        } else {
            PowerLog.logIfEnabled("Timing mode switch ", "Send broadcast - start mode switching timing");
            sendStartTimingBroadcast();
        }
    }

    /**
     * Reads the full AppConfig only to get isOn.
     */
    public boolean isTimingSwitchOn() {
        return getAppConfig().timerSwitcher.isOn;
    }

    private void sendStartTimingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.lenovo.powercenter.MODE_ALARM_BEGIN_TIMING");
        context.sendBroadcast(intent);
    }

    /**
     * Needs both the net wake-up switch, which defaults to on, and the smart setting control,
     * which defaults to off. On a fresh install this is therefore false.
     */
    public boolean isWakeupSmartOn() {
        return isNetWakeupSwitchOn() && isSmartSettingEnabled();
    }

    public boolean isNetWakeupSwitchOn() {
        return sharedPreferences.getBoolean("net_wakeup_switch", true);
    }

    public boolean isCleanResultNoticeOn() {
        return sharedPreferences.getBoolean("noticeScreenOffCleanResult", true);
    }

    /**
     * The on flag and the time window come from two separate getAppConfig reads.
     * BatteryLifeEstimator.isInQuietHours makes the window check on the configured TimerSwitcher.
     */
    public boolean isTimingInTargetRange() {
        boolean isTimingOn = isTimingSwitchOn();
        boolean isInTargetModeRange = BatteryLifeEstimator.isInQuietHours(getAppConfig().timerSwitcher);
        return isTimingOn && isInTargetModeRange;
    }

    /**
     * True only when CPU frequency modulation is on, which it is by default, and the smart setting
     * control is on, which it is not by default.
     */
    public boolean isCpuModulationSmartOn() {
        return isCpuFreqModulationOn() && isSmartSettingEnabled();
    }

    /**
     * Copies the current wifi and data settings into back_wifi and back_data, writing each only
     * when it differs from the stored value. Because the read default is 0, a current 0 with no
     * stored key is not written, but it still reads back as 0.
     */
    public void backupWifiDataState() {
        int mWifi = getSetting("wifi");
        int mData = getSetting("data");
        int mLastWifi = sharedPreferences.getInt("back_wifi", 0);
        int mLastData = sharedPreferences.getInt("back_data", 0);
        if (mWifi != mLastWifi) {
            ComUtils.putIntPref(sharedPreferences.edit(), "back_wifi", mWifi);
        }
        if (mData != mLastData) {
            ComUtils.putIntPref(sharedPreferences.edit(), "back_data", mData);
        }
    }

    /**
     * An absent mtelephony_service_state counts as on, so only a stored value other than 1 gives
     * false.
     */
    @Override
    public boolean isTelephonyServiceOn() {
        return Settings.System.getInt(context.getContentResolver(), "mtelephony_service_state", 1) == 1;
    }

    /**
     * Returns to the timer's backTarget. setAirplaneMode runs here and again inside switchMode for
     * the same id, and the second snapshot restore does nothing because the first one cleared
     * is_custom_mode. If switchMode returns false, for example when backTarget equals the current
     * mode and is not 3, the changed flag stays set and no hint is shown.
     */
    public void restoreTimerBackup(Boolean isFinish) {
        PowerLog.logIfEnabled("Timing mode switch ", "Recovery time switch backup mode:" + getAppConfig().timerSwitcher.backTarget);
        int current_id = getCurrentMode();
        setAirplaneMode(current_id);
        boolean quitok = switchMode(getCurrentMode(), getAppConfig().timerSwitcher.backTarget);
        if (quitok) {
            PowerLog.logIfEnabled("Timing mode switch ", "restore mode success,set Auto Switch Mode's Worked value=false");
            setTargetSwitcherChanged(false);
            // isFinish is unboxed only after a successful switch, so null throws only in that
            // case. true shows the close hint, while false restores silently.
            if (isFinish) {
                ComUtils.showCloseHint(context);
                PowerLog.logIfEnabled("Timing mode switch ", "Restore the backup mode, turn off timer switch, show toast");
            } else {
                PowerLog.logIfEnabled("Timing mode switch ", "Timing switch mode failed, closing timing switch without prompting");
            }
        }
    }

    /**
     * Reads the current mode's app-clean flag, and only 1 counts as on.
     */
    public boolean isAppClearOn() {
        ModeInfo modeInfo = openLocationSettings(getCurrentMode());
        return modeInfo.configSettings.smartApp.appclean == 1;
    }

    /**
     * Turning on starts timing only if the stored isOn is already true, because startTimingSwitch
     * checks it, so callers must save isOn before passing true. Turning off stops the alarm and
     * stores isOn false first. It then restores the backup if the current mode is the timer
     * target.
     */
    public void setTimingSwitch(boolean isOn) {
        if (isOn) {
            startTimingSwitch();
        } else {
            PowerLog.logIfEnabled("Timing mode switch ", "Stop the timer switch and notify the timer shut down");
            stopTimingAlarm();
            boolean ifNeedRestore = shouldRestoreBackup();
            PowerLog.logIfEnabled("Timing mode switch ", "Whether the current model of the timed switching conditions to meet the "
                    + "recovery backup model" + ifNeedRestore);

            if (ifNeedRestore) {
                PowerLog.logIfEnabled("Timing mode switch ", "The current model has been met:restore mode");
                restoreTimerBackup(true);
            }
        }
    }

    /**
     * isBackupRestorable also requires curMode to equal the target, so the result depends only on
     * whether the current mode equals the timer target. The time window does not change it: with
     * target 101 and current mode 101, the result is true at any hour.
     */
    private boolean shouldRestoreBackup() {
        int curMode = sharedPreferences.getInt("mode_current", 1);
        TimerSwitcher config = getAppConfig().timerSwitcher;
        PowerLog.logIfEnabled("Timing mode switch ", "isTargetModeStill|Current mode:" + curMode + "|TimerSwitcher:" + config);
        return curMode == config.target || isBackupRestorable();
    }

    /**
     * Sends the broadcast first, then stores the timer config again with isOn false, so a later
     * getAppConfig shows the timer as off.
     */
    public void stopTimingAlarm() {
        context.sendBroadcast(new Intent("com.lenovo.powercenter.MODE_ALARM_END_TIMING"));
        cancelTimerSwitch();
    }

    private void cancelTimerSwitch() {
        AppConfig ts2 = getAppConfig();
        ts2.timerSwitcher.isOn = false;
        PowerLog.logIfEnabled("Timing mode switch ", "close timer switch while cancel alarm");
        saveAppConfig(ts2);
    }

    public void cancelTimerAction() {
        context.sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.ACTION_TIMER_CANCEL"));
    }

    /**
     * True only when the timer is on, the current mode is its target, and
     * BatteryLifeEstimator.isInQuietHours accepts the configured window. The mode is read from
     * sharedPreferences directly, not through getCurrentMode.
     */
    public boolean isTargetModeActivated() {
        int curMode = sharedPreferences.getInt("mode_current", 1);
        TimerSwitcher config = getAppConfig().timerSwitcher;
        if (!config.isOn) {
            PowerLog.logIfEnabled("Timing mode switch ", "isTargetModeActivated:isON=false return false");
            return false;
        }
        PowerLog.logIfEnabled("Timing mode switch ", "isTargetModeActivated|Current mode:" + curMode + "|TimerSwitcher:" + config);
        return curMode == config.target && BatteryLifeEstimator.isInQuietHours(config);
    }

    /**
     * Makes the same test as isTargetModeActivated but without the isOn check. It can therefore be
     * true after the timer has been switched off, which the turn-off path of setTimingSwitch
     * needs, since it clears isOn first.
     */
    boolean isBackupRestorable() {
        int curMode = sharedPreferences.getInt("mode_current", 1);
        TimerSwitcher config = getAppConfig().timerSwitcher;
        PowerLog.logIfEnabled("Mode switch ", "Determine whether to restore a backup:Current:" + curMode + "|TimerSwitcher:"
                + config);
        return curMode == config.target && BatteryLifeEstimator.isInQuietHours(config);
    }

    /**
     * Labels for timer targets: 3 and 101 have their own strings. 102 and every other id,
     * including 1 and 2, get the custom label.
     */
    public String getTargetName(int id) {
        String name;
        switch (id) {
            case 3:
                name = context.getResources().getString(R.string.switcher_target_super);
                break;
            case 101:
                name = context.getResources().getString(R.string.switcher_target_flight);
                break;
            case 102:
                name = context.getResources().getString(R.string.switcher_target_custom);
                break;
            default:
                name = context.getResources().getString(R.string.switcher_target_custom);
                break;

        }
        return name;
    }

    /**
     * Writes and reports the mode, publishes it, then applies the target-specific step. 102
     * applies the stored custom system values. 3 needs the SettingsManager enabled flag, otherwise
     * it shows a toast and returns false. 101 returns whether the airplane setting was written.
     * Any other id, such as 1 or 2, is still written and published, but the result stays false.
     */
    public boolean setCurrentMode(int target) {
        ComUtils.putIntPref(sharedPreferences.edit(), "mode_current", target);
        StatsReporter.getInstance().reportScheduleSwitchMode(target);
        setBluetoothEnabled(target);
        boolean result = false;
        if (target == 102) {
            Map<String, Integer> map = getModeSettingsMap(target);
            applySettings(map);
            result = true;
        } else if (target == 3) {
            if (SettingsManager.getInstance().settings.enabled) {
                PowerLog.logIfEnabled("Timing mode switch ",
                        "Timed to switch to emergency power saving,send broadcast to update the state of " + "emergency");
                // The timer state is sent before entering. isTargetModeActivated reads
                // mode_current from the same sharedPreferences that was just set to the target.
                context.sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.TARGETSWITCHER_CHANGED").putExtra(
                        "key_targetswicher_changed", isTargetModeActivated()));

                enterSuperMode(getCurrentMode(), context);
                result = true;
            } else {
                PowerLog.showToast("Emergency mode requires root privileges");
                result = false;
            }
        } else if (target == 101) {
            result = switchFlightMode(1);
        }
        return result;
    }

    /**
     * light becomes the airplane flag: 1 for on, 0 for off. From API 17 the value is written to
     * Settings.Global, earlier to Settings.System. The ACTION_AIRPLANE_MODE_CHANGED broadcast
     * carries state as a boolean, and FLAG_RECEIVER_REPLACE_PENDING lets it replace an undelivered
     * broadcast of the same kind. Returns false only when DeviceFeatureUtils reports the switch as
     * unsupported.
     */
    @TargetApi(17)
    private boolean switchFlightMode(int light) {
        PowerLog.logIfEnabled("Timing mode switch ", "Switch to flight mode");
        if (DeviceFeatureUtils.isAirplaneSwitchSupported(context)) {
            int number = DeviceFeatureUtils.getSdkVersion();
            if (number >= 17) {
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, light);
            } else if (number >= 0) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, light);
            }
            Intent mIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            mIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
            boolean isEnabled = light == 1;
            mIntent.putExtra("state", isEnabled);
            context.sendBroadcast(mIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The map is non-empty only when ComUtils.isEyeModeType accepts the id and the id is 102. gps
     * is stored by saveModeInfo but is not among the ten keys applied here.
     */
    Map<String, Integer> getModeSettingsMap(int param) {
        Map<String, Integer> map;
        if (!ComUtils.isEyeModeType(param)) {
            map = new HashMap<String, Integer>(0);
        } else {
            if (102 == param) {
                // openLocationSettings(102) always builds a SystemInfo, so mSystemInfo is
                // non-null. The map is sized for exactly the ten keys that follow.
                ModeInfo mModeInfo = openLocationSettings(102);
                SystemInfo mSystemInfo = mModeInfo.systemInfo;
                map = new HashMap<String, Integer>(10);
                map.put("bluetooth", mSystemInfo.bluetooth);
                map.put("airplane", mSystemInfo.airplaneMode);
                map.put("brightness", mSystemInfo.brightness);
                map.put("autorotate", mSystemInfo.autoRotate);
                map.put("timeout", mSystemInfo.screenTimeout);
                map.put("ringtone", mSystemInfo.ringtone);
                map.put("vibrator", mSystemInfo.hapticFeedback);
                map.put("autosync", mSystemInfo.autoSync);
                map.put("wifi", mSystemInfo.wifi);
                map.put("data", mSystemInfo.data);
            } else {
                map = new HashMap<String, Integer>(0);
            }
        }

        return map;
    }

    /**
     * Builds a notice with one button. Back-key events with a repeat count of zero are consumed,
     * so a plain back press does not close it. Touches outside are disabled once it is shown,
     * which leaves the OK button as the way to cancel it.
     */
    public void showSuperModeNotice() {
        PopupDialog cm = (PopupDialog) new PopupDialog.Builder(context).setTitle(R.string.mode_super_notice_titile)
                .setMessage(R.string.mode_super_notice_content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create(false);
        cm.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getRepeatCount() == 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        if (!cm.isShowing()) {
            cm.showWithAnimation();
            cm.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Saves the previous mode before launching, so exitSuperMode has a mode to return to.
     * FLAG_ACTIVITY_NEW_TASK is needed because the given context may not be an Activity.
     */
    private void enterSuperMode(int lastId, Context mContext) {
        backupForSuper(lastId);
        Intent toSuperIntent = new Intent(mContext, ClassicPhoneLauncherEntrance.class);
        toSuperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(toSuperIntent);
    }

    /**
     * Stores the status in lenovopower_share, saves the timer config again unchanged, then
     * broadcasts the status. Saving again writes any unset timer keys with their current defaults;
     * for example, backTarget becomes the current mode. The parameter context is used for the file
     * and the field for the broadcast.
     */
    public void notifySuperModeChanged(Context context, int status) {
        PowerLog.logIfEnabled("ClassicPhoneLauncher", "notifySuperModeChanged,status: " + status);
        SharedPreferences mPrefs = context.getSharedPreferences("lenovopower_share", 0);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        ComUtils.putIntPref(mEditor, "mode_classic_service", status);
        PowerLog.logIfEnabled("super_mode ", "SEND CLASS CHANGED BROADCAST:" + status);
        saveAppConfig(getAppConfig());
        Intent intent = new Intent("com.lenovo.powercenter.intent.action.CLASSIC_SERVICE_STATUS_CHANGE");
        intent.putExtra("key_extra_class_status", status);
        this.context.sendBroadcast(intent);
    }

    /**
     * Chooses where to go after emergency mode. If the timer is active for its target now, it uses
     * the timer's backTarget. Otherwise it uses the backup from backupForSuper, which itself
     * defaults to backTarget. Example: entering manually from 2 stores 2, so exiting switches to
     * 2. A backup of 3 is skipped so the exit does not switch back into emergency mode.
     */
    public void exitSuperMode() {
        int backup;
        if (isTargetModeActivated()) {
            backup = getAppConfig().timerSwitcher.backTarget;
            PowerLog.logIfEnabled("Mode switch ", "Exit Emergency mode, restore time switch backup mode =" + backup);
        } else {
            backup = getSuperBackupMode();
            PowerLog.logIfEnabled("Mode switch ", "Exit Emergency mode,Recovery manual backup mode=" + backup);
        }
        if (backup != 3) {
            switchMode(getCurrentMode(), backup);
        }
    }

    /**
     * Marks mode 3 as current and publishes it. If the timer is on, it is stopped, which also
     * stores isOn false. The timer-cancel broadcast is sent in either case.
     */
    public void activateSuperMode(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("lenovopower_share", 0);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        ComUtils.putIntPref(mEditor, "mode_current", 3);
        setBluetoothEnabled(3);
        AppConfig mConfig = getAppConfig();
        if (mConfig.timerSwitcher.isOn) {
            PowerLog.logIfEnabled("Mode switch ", "getConfig().mTimerSwitcher.target==ID_MODE_NAME_SUPER STOP TIMING");
            stopTimingAlarm();
        }
        cancelTimerAction();
    }

    /**
     * Keeps only ids other than 3, 101 and 102, normally 1 or 2. For the excluded ids the earlier
     * backup stays in place.
     */
    @SuppressLint("CommitPrefEdits")
    private void backupForSuper(int lastModeId) {
        if (lastModeId == 3) {
            PowerLog.logIfEnabled("Mode switch ", "Emergency backup mode can not be an emergency mode:" + lastModeId);
        } else if (lastModeId == 101) {
            PowerLog.logIfEnabled("Mode switch ", "Emergency backup mode can not be flight mode:" + lastModeId);
        } else if (lastModeId == 102) {
            PowerLog.logIfEnabled("Mode switch ", "Emergency backup mode can not be custom mode:" + lastModeId);
        } else {
            SharedPreferences mPrefs = context.getSharedPreferences("lenovopower_share", 0);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            PowerLog.logIfEnabled("Mode switch ", "Emergency mode switch, backup recovery mode =" + lastModeId);
            ComUtils.putIntPref(mEditor, "mode_switch_backupforsuper", lastModeId);
        }
    }

    /**
     * Falls back to the timer backTarget, which itself falls back to the current mode.
     */
    private int getSuperBackupMode() {
        return (Integer) ComUtils.getPref(context, "mode_switch_backupforsuper", getAppConfig().timerSwitcher.backTarget);
    }

    /**
     * Reads through a fresh helper on the same context. The TimeRange constructor order is start
     * hour, start minute, end hour, end minute.
     */
    public TimeRange getTimeRange() {
        ModeSettingsHelper mSettingsHelper = new ModeSettingsHelper(context);
        AppConfig mAppConfig = mSettingsHelper.getAppConfig();
        TimerSwitcher mTimerSwitcher = mAppConfig.timerSwitcher;
        return new TimeRange(mTimerSwitcher.startHour, mTimerSwitcher.startMinute, mTimerSwitcher.endHour,
                mTimerSwitcher.endMinute);
    }

    /**
     * Immutable copy of the timer window's start and end. toString labels the fields with an m
     * prefix.
     */
    public static final class TimeRange {

        private final int startHour;
        private final int endHour;
        private final int startMin;
        private final int endMin;

        @Override
        public String toString() {
            return new ToStringBuilder(this).append("mStartHour", startHour).append("mStartMin", startMin).append("mEndHour", endHour)
                    .append("mEndMin", endMin).toString();
        }

        public TimeRange(int startHour, int startMin, int endHour, int endMin) {
            this.startHour = startHour;
            this.endHour = endHour;
            this.startMin = startMin;
            this.endMin = endMin;
        }

        public int getEndHour() {
            return endHour;
        }

        public int getEndMin() {
            return endMin;
        }

        public int getStartHour() {
            return startHour;
        }

        public int getStartMin() {
            return startMin;
        }
    }

    /**
     * smartPreferences from the superclass holds this and the following app-level flags. This one
     * is off by default.
     */
    public boolean isNotificationOn() {
        return smartPreferences.getBoolean("notificationSwitch", false);
    }

    /**
     * -1 means no version has been ignored yet.
     */
    public int getIgnoreVersion() {
        return smartPreferences.getInt("ignoreVersion", -1);
    }

    public void setIgnoreVersion(int version) {
        ComUtils.putIntPref(smartPreferences.edit(), "ignoreVersion", version);
    }

    /**
     * Kept in the separate versionInfoPrefs file, and markDesktopShortcut only ever sets it to
     * true.
     */
    public boolean isDesktopShortcutCreated() {
        return context.getSharedPreferences("versionInfoPrefs", 0).getBoolean("desktopShorcut", false);
    }

    public void markDesktopShortcut() {
        SharedPreferences prefs = context.getSharedPreferences("versionInfoPrefs", 0);
        ComUtils.putBooleanPref(prefs.edit(), "desktopShorcut", true);
    }

    /**
     * Stores the value first, then passes it to PowerNotificationManager, so the stored switch and
     * the live notification follow the same value.
     */
    public void setNotificationOn(boolean isOn) {
        ComUtils.putBooleanPref(smartPreferences.edit(), "notificationSwitch", isOn);
        PowerNotificationManager notification = PowerNotificationManager.getInstance();
        notification.setNotificationEnabled(isOn);
    }

    public int getBatteryLevel() {
        return smartPreferences.getInt("batteryLevel", 0);
    }

    public int getBatteryStatus() {
        return smartPreferences.getInt("batteryStatus", 1);
    }

    /**
     * null when no driver name has been stored.
     */
    public String getCpuScalingDriver() {
        return smartPreferences.getString("cpuCurScalingDriver", null);
    }

    public void setCpuScalingDriver(String type) {
        ComUtils.putStringPref(smartPreferences.edit(), "cpuCurScalingDriver", type);
    }

    /**
     * Kept in versionInfoPrefs next to the shortcut flag. A read returns 0 when nothing is
     * recorded.
     */
    public void setRootserviceJarVersion(int latestVersionCode) {
        SharedPreferences prefs = context.getSharedPreferences("versionInfoPrefs", 0);
        ComUtils.putIntPref(prefs.edit(), "rootserviceJarVersionCode", latestVersionCode);
    }

    public int getRootserviceJarVersion() {
        return context.getSharedPreferences("versionInfoPrefs", 0).getInt("rootserviceJarVersionCode", 0);
    }

    /**
     * Writes back the volumes saved by backupVolumes, and without a backup both streams go to 0.
     * FLAG_ALLOW_RINGER_MODES lets the volume change also switch the ringer mode.
     */
    public void restoreVolumes() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                smartPreferences.getInt("audioNotificationValue", 0), AudioManager.FLAG_ALLOW_RINGER_MODES);
        manager.setStreamVolume(AudioManager.STREAM_RING, smartPreferences.getInt("audioRingValue", 0),
                AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    /**
     * The key and value arrays are matched by index: ring volume goes under audioRingValue and
     * notification volume under audioNotificationValue.
     */
    public void backupVolumes() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ComUtils.putIntPrefs(smartPreferences.edit(), new String[] { "audioRingValue", "audioNotificationValue" },
                new int[] { manager.getStreamVolume(AudioManager.STREAM_RING),
                        manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) });
    }

    /**
     * The cut info's net flag works as the per-mode app network switch. The mode is read twice,
     * once for the log and once for the profile.
     */
    public boolean isNetworkSwitchOn() {
        int curid = getCurrentMode();
        ModeInfo modeInfo = openLocationSettings(getCurrentMode());
        PowerLog.logIfEnabled("Intelligent application _ network ", "Switch Status:The current mode:" + curid);
        PowerLog.logIfEnabled("Intelligent application _ network ",
                "Switch Status:The current mode status:" + (modeInfo.configSettings.smartCut.net == 1 ? "ON" : "OFF"));
        return modeInfo.configSettings.smartCut.net == 1;
    }

    /**
     * On when the current profile's smart brightness flag is exactly 1.
     */
    public boolean isBrightnessSwitchOn() {
        int curid = getCurrentMode();
        ModeInfo modeInfo = openLocationSettings(curid);
        PowerLog.logIfEnabled("Intelligent Brightness ", "Switch Status:The current mode:" + curid);
        PowerLog.logIfEnabled("Intelligent Brightness ",
                "Switch Status:The current mode status:"
                        + (modeInfo.configSettings.smartScreen.smartBrightness == 1 ? "ON" : "OFF"));
        return modeInfo.configSettings.smartScreen.smartBrightness == 1;
    }

    /**
     * On when the current profile's backlight flag is exactly 1.
     */
    public boolean isAutoBacklightOn() {
        int curid = getCurrentMode();
        ModeInfo modeInfo = openLocationSettings(getCurrentMode());
        PowerLog.logIfEnabled("Automatic backlight ", "Switch Status:The current mode:" + curid);
        PowerLog.logIfEnabled("Automatic backlight ",
                "Switch Status:The current mode status:"
                        + (modeInfo.configSettings.smartScreen.smartBacklight == 1 ? "ON" : "OFF"));
        return modeInfo.configSettings.smartScreen.smartBacklight == 1;
    }

    /**
     * Reads the smsBlocker field, which stores the block-screen-on switch under the
     * mode_screen_smsblocker key.
     */
    public boolean isBlockScreenOnEnabled() {
        int curid = getCurrentMode();
        ModeInfo modeInfo = openLocationSettings(getCurrentMode());
        PowerLog.logIfEnabled("BlockScreenOn ", "Switch Status:The current mode:" + curid);
        PowerLog.logIfEnabled("BlockScreenOn ",
                "Switch Status:The current mode status:"
                        + (modeInfo.configSettings.smartScreen.smsBlocker == 1 ? "ON" : "OFF"));
        return modeInfo.configSettings.smartScreen.smsBlocker == 1;
    }

    /**
     * When the feature is on, it sends flag 1 with a whitelist of three packages. Otherwise it
     * sends flag 0 with an empty list. The list starts at capacity 1 and grows as needed.
     */
    public void applyBlockScreenOn(Context context) {
        ScreenOnInterceptProxy mSoiProxy = new ScreenOnInterceptProxy();
        List<String> pkgNameList = new ArrayList<String>(1);
        boolean status = isBlockScreenOnEnabled();
        int putint;
        if (status) {
            putint = 1;
            PowerLog.logIfEnabled("BlockScreenOn ", "-Feature is in effect");
            pkgNameList.add("com.android.phone");
            pkgNameList.add("com.android.incallui");
            pkgNameList.add("com.lenovo.fm");
        } else {
            PowerLog.logIfEnabled("BlockScreenOn ", "-Feature is NOT in effect");
            putint = 0;
        }
        mSoiProxy.sendInterceptWhiteList(context, putint, pkgNameList);
    }

    /**
     * Stored as an int, and a missing value counts as on because the default is 1.
     */
    public boolean isHabitLearnOn() {
        int isStudyOpen = (Integer) ComUtils.readPref(sharedPreferences, "other_habitLearn", 1);
        PowerLog.logIfEnabled("habit_learn ", "Switch Status:Get habit study status:" + (isStudyOpen == 1 ? "ON" : "OFF"));
        return isStudyOpen == 1;
    }

    /**
     * Stores any int, but only 1 reads back as on.
     */
    public void setHabitLearn(int status) {
        PowerLog.logIfEnabled("habit_learn ", "Switch Status:Save habit study status:" + (status == 1 ? "ON" : "OFF"));
        ComUtils.putIntPref(sharedPreferences.edit(), "other_habitLearn", status);
    }

    /**
     * The classic-phone values are saved in smartPreferences. The getters below return -1, false
     * or null when a value was never saved.
     */
    public void setClassicPhoneActivating(boolean isActivated) {
        ComUtils.putBooleanPref(smartPreferences.edit(), "classicPhoneActivating", isActivated);
    }

    public void setClassicBluetoothState(int state) {
        ComUtils.putIntPref(smartPreferences.edit(), "classicPhoneBlueToothState", state);
    }

    public void setClassicGpsState(int state) {
        ComUtils.putIntPref(smartPreferences.edit(), "classicPhoneGpsState", state);
    }

    /**
     * The key and value arrays are matched by index: wifi under classicPhonePreWifi and data under
     * classicPhonePreData.
     */
    public void saveClassicWifiData(int wifi, int data) {
        ComUtils.putIntPrefs(smartPreferences.edit(), new String[] { "classicPhonePreWifi", "classicPhonePreData" },
                new int[] { wifi, data });
    }

    public void setClassicAutoBrightnessState(int state) {
        ComUtils.putIntPref(smartPreferences.edit(), "classicPhoneAutoBrightnessState", state);
    }

    public void setClassicAutoBrightness(int brightnessvalue) {
        ComUtils.putIntPref(smartPreferences.edit(), "classicPhoneAutoBrightness", brightnessvalue);
    }

    public void setClassicFlightModeState(int state) {
        ComUtils.putIntPref(smartPreferences.edit(), "classicPhoneflightmodeState", state);
    }

    /**
     * The three values go under the three keys in the same order.
     */
    public void saveClassicFloatWide(int float_button, int wide_touch, int total_wide_touch) {
        ComUtils.putIntPrefs(smartPreferences.edit(), new String[] { "classicPhonefloatbuttonState",
                "classicPhonewidetouchState", "classicPhoneTotalwidetouchState" }, new int[] { float_button,
                wide_touch, total_wide_touch });
    }

    public void disableClassicScreenSaver() {
        ComUtils.putBooleanPref(smartPreferences.edit(), "classicPhoneScreenSaverState", false);
    }

    public void setClassicDatabasePath(String path) {
        ComUtils.putStringPref(smartPreferences.edit(), "classicPhoneDatabasePath", path);
    }

    public boolean isClassicPhoneActivating() {
        return smartPreferences.getBoolean("classicPhoneActivating", false);
    }

    public int getClassicBluetoothState() {
        return smartPreferences.getInt("classicPhoneBlueToothState", -1);
    }

    public int getClassicPreData() {
        return smartPreferences.getInt("classicPhonePreData", -1);
    }

    public int getClassicGpsState() {
        return smartPreferences.getInt("classicPhoneGpsState", -1);
    }

    public boolean isClassicScreenSaverOn() {
        return smartPreferences.getBoolean("classicPhoneScreenSaverState", false);
    }

    public int getClassicAutoBrightnessState() {
        return smartPreferences.getInt("classicPhoneAutoBrightnessState", -1);
    }

    public int getClassicAutoBrightness() {
        return smartPreferences.getInt("classicPhoneAutoBrightness", -1);
    }

    /**
     * Live SCREEN_BRIGHTNESS setting, or -1 when absent.
     */
    public int getScreenBrightness2() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * Unlike the other classic getters, this one defaults to the live airplane setting read
     * through getSetting.
     */
    public int getClassicFlightModeState() {
        return smartPreferences.getInt("classicPhoneflightmodeState", getSetting("airplane"));
    }

    public int getClassicTotalWideTouchState() {
        return smartPreferences.getInt("classicPhoneTotalwidetouchState", -1);
    }

    public int getClassicPreWifi() {
        return smartPreferences.getInt("classicPhonePreWifi", -1);
    }

    public String getClassicDatabasePath() {
        return smartPreferences.getString("classicPhoneDatabasePath", null);
    }

    /**
     * Both names must be non-empty, otherwise null is returned, so callers never get a partial
     * component.
     */
    public ComponentName getSelectedLauncher() {
        String pkg = smartPreferences.getString("selectedLauncherPkgName", "");
        String activity = smartPreferences.getString("selectedLauncherActivityName", "");
        if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(activity)) {
            return null;
        }
        return new ComponentName(pkg, activity);
    }

    /**
     * The package name goes under the first key and the activity name under the second.
     */
    public void setSelectedLauncher(String pkgName, String acName) {
        ComUtils.putStringPrefs(smartPreferences.edit(), new String[] { "selectedLauncherPkgName",
                "selectedLauncherActivityName" }, new String[] { pkgName, acName });
    }

    /**
     * Builds a PendingIntent with the same action, request code 0 and no flags.
     * AlarmManager.cancel removes any alarm whose PendingIntent matches it by Intent.filterEquals.
     * Any exception is logged and returned as false.
     */
    public boolean cancelTimingAlarm(Context mContext) {
        try {
            Intent pIntent = new Intent("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP");
            PendingIntent mFinishTargetModeAlarm = PendingIntent.getBroadcast(mContext, 0, pIntent, 0);
            AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            mAlarmManager.cancel(mFinishTargetModeAlarm);
            PowerLog.logIfEnabled("Timing mode switch ", "An immediate end to time switch and do not resume");
            return true;
        } catch (Exception e) {
            PowerLog.logException(e.toString());
            return false;
        }
    }

    /**
     * A missing value counts as on, because the default is 1.
     */
    public boolean isOtherNotiAlertOn(Context context) {
        return ((Integer) ComUtils.getPref(context, "other_noti_alert", 1)).intValue() == 1;
    }

    /**
     * Stops the alarms only when both the current mode's app-clean flag and the intelligent-mode
     * setting are off. If either is on, the alarms keep running.
     */
    public void cleanupIfNotRequired(Context context) {
        if (!isAppClearOn() && !SettingsManager.getInstance().settings.intelligentMode) {
            ComUtils.stopK7Alarms(context);
        }
    }

}
