/*
 * Reads and writes the power-saving switches kept in two SharedPreferences files, and applies
 * "mode" profiles to device settings such as Wi-Fi, mobile data, Bluetooth, brightness, screen
 * timeout, rotation, airplane, ringer, sync and haptics. A profile is a map from a setting key to
 * an integer state: getState and setState translate each key to and from the system, and
 * getModeStateMap loads a mode's map from PowerModeDB. updateModeConfig saves the new currentMode,
 * broadcasts it and hands the map to updateStateIfSync, which applies it on an AsyncTask when the
 * screen is on and inline when it is off. Low-power and night handling first back up the live
 * states into "backupPrefs", and restoreBackupMode replays them later, guarded by the
 * "ismodeswitched" flag.
 */
package com.lenovo.powercenter.data;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.IWindowManager;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.jarsupport.adapter.clazz.ex.ServiceManagerEx;
import com.lenovo.jarsupport.data.DataConnStatesWrapper;
import com.lenovo.powercenter.bean.ModeInfo;
import com.lenovo.powercenter.buonly.action.DefaultValue;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.service.PowerCenterService;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.server.PowerModeDB;
import com.lenovo.powercenter.support.EnduranceCaculator;
import com.lenovo.powercenter.support.FrameworkHelper;
import com.lenovo.powercenter.ui.WindowBrightnessActivity;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mode id 4 is the default here. It is the fallback for "currentMode" and the mode for which
 * ringtone is still applied and compared.
 */
public class ModeSettings implements DefaultValue
{
    /**
     * Used for every preference file, system service, settings read or write, broadcast and
     * activity start in this class.
     */
    protected Context mContext = null;
    /**
     * The "smartPrefs" file holds most feature switches, currentMode, timers, the Wi-Fi/data
     * snapshot and the classic-phone backups.
     */
    protected SharedPreferences mSmartPrefs = null;
    // The master smart switch and CPU modulation live where the main line's ModeSettingsHelper
    // reads them.
    private final SharedPreferences mSharePrefs;

    /**
     * Opens both preference files and does nothing else. Instances are cheap, and each getter
     * reads the stored value at the moment it is called.
     */
    public ModeSettings(final Context context) {
        mContext = context;
        mSmartPrefs = mContext.getSharedPreferences("smartPrefs",
            Context.MODE_PRIVATE);
        mSharePrefs = mContext.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
    }

    /**
     * Takes the snapshot that restoreBackupMode later replays: the current mode id under
     * "backup_mode" plus one int per key of ModeBaseConfig, all in "backupPrefs". With the screen
     * off, Wi-Fi and data come from the back_wifi/back_data values recorded by backupNetWorkState
     * instead of the live radios. Every other key, and every key while the screen is on, uses
     * getState.
     */
    public void backupModeConfig() {
        SharedPreferences backupPrefs = mContext
            .getSharedPreferences("backupPrefs",
                Context.MODE_PRIVATE);
        // Falls back to 4, the default mode, when no mode has been stored yet.
        final int curMode = mSmartPrefs.getInt("currentMode", 4);
        final PowerManager powerManager = FrameworkHelper
            .getPowerManager(mContext);
        final boolean isScreenOn = powerManager.isScreenOn();
        saveOrPrintLog("backupModeConfig      curMode  = " + curMode);
        final SharedPreferences.Editor edit = backupPrefs.edit();
        edit.putInt("backup_mode", curMode);
        final List<String> modeList = ModeBaseConfig.getModeConfigList();
        for (final String key : modeList) {
            // getState runs for every key, even when the stored value is replaced below. For
            // "data" this also sends the "dataconnectoff" broadcast.
            final int status = getState(key);
            if (isScreenOn) {
                edit.putInt(key, status);
            } else {
                if ("wifi".equals(key)) {
                    edit.putInt("wifi", mSmartPrefs.getInt(
                        "back_wifi", 0));
                } else if ("data".equals(key)) {
                    edit.putInt("data", mSmartPrefs.getInt(
                        "back_data", 0));
                } else {
                    edit.putInt(key, status);
                }
            }
        }
        // commit writes synchronously, so a restore that reads backupPrefs right after this call
        // sees the new values.
        edit.commit();
    }

    /**
     * Records the live Wi-Fi and data states as back_wifi/back_data and writes a key only when its
     * value differs from the stored one. backupModeConfig reads these values in place of the live
     * radios while the screen is off.
     */
    public void backupNetWorkState() {
        final int wifiState = getState("wifi");
        final int dataState = getState("data");
        final int preWifiState = mSmartPrefs.getInt("back_wifi", 0);
        final int preDataState = mSmartPrefs.getInt("back_data", 0);
        if (wifiState != preWifiState) {
            Preferences
                .saveInt(mSmartPrefs.edit(), "back_wifi", wifiState);
        }
        if (dataState != preDataState) {
            Preferences
                .saveInt(mSmartPrefs.edit(), "back_data", dataState);
        }
    }

    /**
     * Unset means false.
     */
    public boolean getAppEnableSwitchOn() {
        return mSmartPrefs.getBoolean("appEnableSwitch", false);
    }

    public int getAudioRingerMode() {
        final AudioManager manager = (AudioManager)mContext
            .getSystemService(Context.AUDIO_SERVICE);
        return manager.getRingerMode();
    }

    /**
     * Returns the level last stored by setBatteryLevel, or 0 if none was stored.
     */
    public int getBatteryLevel() {
        return mSmartPrefs.getInt("batteryLevel", 0);
    }

    /**
     * Returns the status last stored by setBatteryStatus, or 1 if none was stored.
     */
    public int getBatteryStatus() {
        return mSmartPrefs.getInt("batteryStatus", 1);
    }

    /**
     * Master switch, read from the "lenovopower_share" file. Each combined getter below ANDs its
     * own feature switch with this value, so with the master off every combined switch reads
     * false.
     */
    public boolean getSmartSettingCtrlSwitch() {
        return mSharePrefs.getBoolean("smart_setting_ctrl", false);
    }

    public boolean getBrightnessSwitch() {
        return getBrightnessSwitchSingleStatus();
    }

    /**
     * Returns "brightness_modulation" from smartPrefs, which is true while unset, whatever the
     * build display string is.
     */
    public boolean getBrightnessSwitchSingleStatus() {
        if (Build.DISPLAY.contains("S960")) {
            return mSmartPrefs.getBoolean("brightness_modulation",
                true);
        } else {
            return mSmartPrefs.getBoolean("brightness_modulation",
                true);
        }

    }

    /**
     * Example: with BTsave_switch unset (true) and smart_setting_ctrl unset (false), the result is
     * false.
     */
    public boolean getBTSaveSwitch() {
        return getBTSaveSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    public boolean getBTSaveSwitchSingleStatus() {
        return mSmartPrefs.getBoolean("BTsave_switch", true);
    }

    /**
     * Returns the stored BT timer, or 30 when unset.
     */
    public int getBTTimer() {
        return mSmartPrefs.getInt("BT_timer_out", 30);
    }

    /**
     * True only when "stay_on_while_plugged_in" exists (the read returns -1 when it does not) and
     * the SDK is below JELLY_BEAN_MR1 (API 17).
     */
    public boolean getCanModifySystemKeepScreenOnState() {
        return getSystemKeepScreenOnValue() != -1
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public boolean getClassicPhoneActivated() {
        return mSmartPrefs.getBoolean("classicPhoneActivating", false);
    }

    /**
     * The classic-phone backup getters return -1 (or false, or null) when their key was never
     * written. That is how a caller can tell "no backup" from a stored state.
     */
    public int getClassicPhoneBackupBlueToothState() {
        return mSmartPrefs.getInt("classicPhoneBlueToothState", -1);
    }

    public int getClassicPhoneBackupDataState() {
        return mSmartPrefs.getInt("classicPhonePreData", -1);
    }

    public int getClassicPhoneBackupGpsState() {
        return mSmartPrefs.getInt("classicPhoneGpsState", -1);
    }

    public boolean getClassicPhoneBackupScreenSaverState() {
        return mSmartPrefs.getBoolean("classicPhoneScreenSaverState",
            false);
    }

    public int getClassicPhoneAutoBrightnessModeState() {
        return mSmartPrefs.getInt("classicPhoneAutoBrightnessState", -1);
    }

    /**
     * Reads the live system SCREEN_BRIGHTNESS, not a stored backup. Returns -1 when the setting is
     * absent.
     */
    public int getClassicPhoneBrightnessValue() {
        return android.provider.Settings.System.getInt(
            mContext.getContentResolver(),
            android.provider.Settings.System.SCREEN_BRIGHTNESS,
            -1);
    }

    public int getClassicPhoneBackupFlightModeState() {
        return mSmartPrefs.getInt("classicPhoneflightmodeState", -1);
    }

    public int getClassicPhoneBackupFloatButtonState() {
        return mSmartPrefs.getInt("classicPhonefloatbuttonState", -1);
    }

    public int getClassicPhoneBackupWideTouchState() {
        return mSmartPrefs.getInt("classicPhonewidetouchState", -1);
    }

    public int getClassicPhoneBackupTotalWideTouchState() {
        return mSmartPrefs.getInt("classicPhoneTotalwidetouchState", -1);
    }

    public int getClassicPhoneBackupWifiState() {
        return mSmartPrefs.getInt("classicPhonePreWifi", -1);
    }

    public String getClassicPhoneDBPath() {
        return mSmartPrefs.getString("classicPhoneDatabasePath", null);
    }

    public boolean getClearAlarmSwitch() {
        return getClearAlarmSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    /**
     * The switch is stored as an int. Any non-zero value counts as on, and an unset value (1)
     * counts as on.
     */
    public boolean getClearAlarmSwitchSingleStatus() {
        return mSmartPrefs.getInt("alarm_switch", 1) != 0;
    }

    public boolean getClearAppSwitch() {
        return getClearAppSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    /**
     * Stored as an int. Unset (0) counts as off.
     */
    public boolean getClearAppSwitchSingleStatus() {
        return mSmartPrefs.getInt("clear_app_switch", 0) != 0;
    }

    public boolean getClearWakeLockSwitch() {
        return getClearWakeLockSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    public boolean getClearWakeLockSwitchSingleStatus() {
        return mSmartPrefs.getInt("wakelock_switch", 1) != 0;
    }

    public boolean getCpuFMSwitch() {
        return getCpuFMSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    /**
     * This switch lives in mSharePrefs, not smartPrefs, and is on (1) when unset.
     */
    public boolean getCpuFMSwitchSingleStatus() {
        return mSharePrefs.getInt("cpu_freq_modulation", 1) != 0;
    }

    public int getCurrentMode() {
        return mSmartPrefs.getInt("currentMode", 4);
    }

    /**
     * Builds a fresh snapshot of live states, one getState call per key of ModeBaseConfig. The map
     * is new on each call, so isCurModeChanged can remove keys from it without side effects.
     */
    public Map<String, Integer> getCurrentStateMap() {
        final List<String> modeList = ModeBaseConfig.getModeConfigList();
        final Map<String, Integer> map = new HashMap<String, Integer>(
            modeList.size());
        for (final String key : modeList) {
            final int value = getState(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Any non-zero stored value means on. Unset (0) means off.
     */
    public boolean getDisableNetworkSwitch() {
        return mSmartPrefs
            .getInt("disable_network_switch", 0) != 0;
    }

    public boolean getGPSSaveSwitch() {
        return getGPSSaveSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    public boolean getGPSSaveSwitchSingleStatus() {
        return mSmartPrefs.getBoolean("GPSsave_switch", false);
    }

    public int getGPSTimer() {
        return mSmartPrefs.getInt("GPS_timer_out", 30);
    }

    public boolean getInterceptScreenOnSwich() {
        return mSmartPrefs.getBoolean("intercept_screen_on", false);
    }

    /**
     * Reads "button_brightness_mode" with -2 as the fallback. Only 0 or 1 count as on. The value 2
     * (which setKeyLightState writes for off), a missing setting or any other value gives false.
     * An exception is logged and also gives false.
     */
    public boolean getKeyLightOn() {
        int result = 0;
        boolean on = false;
        try {
            result = android.provider.Settings.System
                .getInt(mContext.getContentResolver(),
                    "button_brightness_mode",
                    -2);
            if (result == 0 || result == 1) {
                on = true;
            }
        } catch (final Exception e) {
            PowerLog.e("ModeSettings", e.getMessage(), e);
        }
        return on;
    }

    /**
     * Reads the window animation scale (index 0) and the transition scale (index 1) and truncates
     * each to int. The result is false only when both truncate to 0. Example: scales 0.5 and 0.0
     * both become 0, so the result is false. A RemoteException leaves that value at 0.
     */
    public boolean getWindAniSwitchOnOff() {
        final IWindowManager mWindowManager = IWindowManager.Stub.asInterface(ServiceManagerEx.getService("window"));
        int default_value_window = 0;
        int default_value_trans = 0;
        try {
            default_value_window = (int)mWindowManager.getAnimationScale(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            default_value_trans = (int)mWindowManager.getAnimationScale(1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        boolean status = true;
        if (default_value_window == 0 && default_value_trans == 0) {
            status = false;
        }
        PowerLog.d("ModeSettings", "WindowAni get status :" + status);
        return status;

    }

    /**
     * On models whose name matches the check, any scale exactly at 2.0 is first lowered to 1.
     * Turning off saves the current truncated scales to backupPrefs and then sets both scales to
     * 0, since whichani and whichtrans stay 0 on that branch. Turning on restores the saved
     * scales, or 2 when none were saved. A null argument throws NullPointerException when it is
     * unboxed.
     */
    public void setWindAniSwitchOnOff(Boolean on) {
        PowerLog.d("ModeSettings", "WindowAni set to :" + on);
        final IWindowManager mWindowManager = IWindowManager.Stub.asInterface(ServiceManagerEx.getService("window"));
        int whichani = 0;
        int whichtrans = 0;
        if (Build.MODEL.contains("S960")) {
            float value_window = 1;
            float value_trans = 1;
            try {
                value_window = mWindowManager.getAnimationScale(0);
                value_trans = mWindowManager.getAnimationScale(1);
                Log.i("ModeSettings", "value_window = " + value_window
                    + " value_trans = " + value_trans);
                if (value_window == 2.0f) {
                    mWindowManager.setAnimationScale(0, 1);
                }
                if (value_trans == 2.0f) {
                    mWindowManager.setAnimationScale(1, 1);
                }
            } catch (final RemoteException e) {
                e.printStackTrace();
            }
        }

        if (!on) {
            int default_value_window = 0;
            int default_value_trans = 0;
            try {
                default_value_window = (int)mWindowManager.getAnimationScale(0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                default_value_trans = (int)mWindowManager.getAnimationScale(1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Uses the same backupPrefs file as backupModeConfig, but under keys that differ from
            // every mode key.
            final SharedPreferences myPreference = mContext.getSharedPreferences(
                "backupPrefs", Context.MODE_WORLD_READABLE);
            final SharedPreferences.Editor editor = myPreference.edit();
            editor.putInt("default_window_ani", default_value_window);
            editor.putInt("default_window_trans", default_value_trans);
            editor.commit();
        } else {
            final SharedPreferences myPreference = mContext.getSharedPreferences(
                "backupPrefs", Context.MODE_WORLD_READABLE);
            whichani = myPreference.getInt("default_window_ani", 2);
            whichtrans = myPreference.getInt("default_window_trans", 2);
        }
        // The inner catch handles a permission failure and the outer one handles a binder failure.
        // Either one only prints, so a failed call leaves the scales as they were.
        try {
            try {
                mWindowManager.setAnimationScale(0, whichani);
                mWindowManager.setAnimationScale(1, whichtrans);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a snapshot of the low-power settings. The threshold defaults to 20 and is compared
     * with the battery level in isInLowPowerRange, the target mode defaults to 2, and the switch
     * is true when unset.
     */
    public LowPowerModeConfig getLowPowerModeConfig() {
        final int low_value = mSmartPrefs.getInt(
            "lowPowerLimitCapacity",
            20);
        final int low_mode = mSmartPrefs.getInt(
            "lowPowerMode",
            2);
        final boolean isOn = mSmartPrefs.getBoolean(
            "smart_low_switch", true);
        return new LowPowerModeConfig(low_value, low_mode, isOn);
    }

    /**
     * Unset times fall back to a 00:30–06:00 window with mode 2. Elements 0 and 1 of each parsed
     * time are passed to NightModeConfig as hour and minute.
     */
    public NightModeConfig getNightModeConfig() {
        final String timing_start = mSmartPrefs.getString(
            "timing_start", "00:30");
        final int[] startSplit = Utility.parseTime(timing_start);
        final String timing_end = mSmartPrefs.getString(
            "timing_end", "06:00");
        final int[] endSplit = Utility.parseTime(timing_end);
        final int timing_mode = mSmartPrefs.getInt(
            "timing_mode", 2);
        return new NightModeConfig(startSplit[0], startSplit[1], endSplit[0],
            endSplit[1], timing_mode);
    }

    public boolean getNightModeSwitchOn() {
        return getNightModeSwitchOnSingleStatus() && getSmartSettingCtrlSwitch();
    }

    public boolean getNightModeSwitchOnSingleStatus() {
        return mSmartPrefs.getBoolean("smart_timing_switch", true);
    }

    /** The main line's notification switch, which its service and notification read. */
    public boolean getNotificationSwitchOn() {
        return new ModeSettingsHelper(mContext).isNotificationOn();
    }

    /**
     * From SDK 17 on, airplane mode is read from Settings.Global, and below that from
     * Settings.System. A negative SDK number leaves the result at 0.
     */
    public int getOfflineMode() {
        int number = 0;
        int offline = 0;
        number = CommonUtils.getSDKVersionNumber();
        if (number >= 17) {
            offline = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        } else if (number >= 0) {
            offline = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        }
        return offline;
    }

    public boolean getPowerLowModeSwitchOn() {
        return getPowerLowModeSwitchOnSingleStatus() && getSmartSettingCtrlSwitch();
    }

    public boolean getPowerLowModeSwitchOnSingleStatus() {
        // Unset means false.
        return mSmartPrefs.getBoolean("smart_low_switch", false);
    }

    /** The power-button-avoid switch as last set on the more settings page. */
    public boolean getPowerBtnAvoidOn() {
        return mSmartPrefs.getBoolean("power_btn_avoid", true);
    }

    /**
     * Returns the governor saved by setCurCpuScalingGovernor under "cpuCurScalingDriver", or null
     * if none was saved.
     */
    public String getPreCpuScalingGovernor() {
        return mSmartPrefs.getString("cpuCurScalingDriver", null);
    }

    /**
     * Version data lives in the separate "versionInfoPrefs" file. The value is 0 when unset.
     */
    public int getRootServiceJarVersionCode() {
        final SharedPreferences versionPrefs = mContext
            .getSharedPreferences("versionInfoPrefs",
                Context.MODE_PRIVATE);
        return versionPrefs.getInt(
            "rootserviceJarVersionCode", 0);
    }

    public boolean getScreenLockNetWorkShutDownSwitch() {
        return getScreenLockNetWorkShutDownSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    public boolean getScreenLockNetWorkShutDownSwitchSingleStatus() {
        return mSmartPrefs
            .getInt("screen_lock_networkshutdown", 0) != 0;
    }

    /** The "saving at screen off" switch, which enables that page's screen-off rows. */
    public boolean getScreenOffSwitch() {
        return mSmartPrefs.getInt("screen_off_switch", 0) != 0;
    }

    /**
     * Always returns false and reads no preference.
     */
    public boolean getScreenSaverSwitchOn() {
        return false;
    }

    /**
     * Returns a component only when both the package and the activity name are non-empty. Example:
     * a stored package with no stored activity gives null.
     */
    public ComponentName getSelectedAlwaysLauncherInfo() {
        ComponentName cm = null;
        final String pkg = mSmartPrefs.getString(
            "selectedLauncherPkgName", "");
        final String activity = mSmartPrefs.getString(
            "selectedLauncherActivityName", "");
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(activity)) {
            cm = new ComponentName(pkg, activity);
        }
        return cm;
    }

    public boolean getShortcutSwitchOn() {
        return mSmartPrefs.getBoolean("shortcutEnableSwitch", false);
    }

    /**
     * A missing "mtelephony_service_state" reads as 1, so a device without that setting counts as
     * having a SIM in service.
     */
    public boolean getSimState() {
        return android.provider.Settings.System.getInt(
            mContext.getContentResolver(), "mtelephony_service_state", 1) == 1;
    }

    public boolean getSmartBackLightSwitch() {
        return getSmartBackLightSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    public boolean getSmartBackLightSwitchSingleStatus() {
        return mSmartPrefs.getBoolean("smart_backlight", true);
    }

    public boolean getSmartEnduranceSwitch() {
        return mSmartPrefs.getBoolean("smart_endurance", true);
    }

    /**
     * Encodes each key as an int: wifi, autosync, bluetooth, gps and airplane use 0/1; timeout is
     * a rank from 1 to 6; brightness is a rank from 1 to 4, or 5 for automatic; brightness_mode is
     * 1 for automatic and 0 for manual; ringtone is the AudioManager ringer mode; data is the
     * wrapper's state, or 0 without a SIM. An unknown key returns 0. The same encodings are what
     * setState accepts and what the mode maps hold.
     */
    public int getState(final String param) {
        int state = 0;
        if ("timeout".equals(param)) {
            state = getScreenTimeoutStep();
        } else if ("wifi".equals(param)) {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                state = 1;
            } else {
                state = 0;
            }
        } else if ("autosync".equals(param)) {
            if (ContentResolver.getMasterSyncAutomatically()) {
                state = 1;
            } else {
                state = 0;
            }
        } else if ("bluetooth".equals(param)) {
            state = getBluetoothState();
        } else if ("vibrator".equals(param)) {
            state = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        } else if ("autorotate".equals(param)) {
            // The static PowerCenterService.smartRotationEnabled flag chooses between the standard
            // accelerometer setting and the "screen_smart_rotation" setting.
            if (!PowerCenterService.smartRotationEnabled) {
                PowerLog.d("ModeSettings",
                    "PowerCenterService.smartRotationEnabled false");
                state = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0);
            } else {
                // setState writes the inverse of the mapping below, so values 0, 1 and 2 survive a
                // write followed by a read. Example: setState 2 writes 0, and 0 reads back as 2.
                final int smart = Settings.System.getInt(
                    mContext.getContentResolver(),
                    "screen_smart_rotation", 0);
                PowerLog
                    .d("ModeSettings",
                        "Settings.System.getInt(mContext.getContentResolver(), SCREEN_SMART_ROTATION, 0) "
                            + smart);
                // Smart rotation values map to mode states: 3 -> off, 0 -> 2, 2 -> on, others -> off
                if (smart == 3) {
                    state = 0;
                } else if (smart == 0) {
                    state = 2;
                } else if (smart == 2) {
                    state = 1;
                }
            }
        } else if ("brightness".equals(param)) {
            state = getBrightnessStep();
        } else if ("airplane".equals(param)) {
            // Uses the same SDK split as getOfflineMode.
            int number = 0;
            number = CommonUtils.getSDKVersionNumber();
            if (number >= 17) {
                state = Settings.Global.getInt(mContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
            } else if (number >= 0) {
                state = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
            }
        } else if ("data".equals(param)) {
            // Every read of "data" sends a "dataconnectoff" broadcast that carries the state,
            // forced to 0 without a SIM. So getCurrentStateMap, backupModeConfig,
            // backupNetWorkState and isNetWorkDisabled each send one too.
            final DataConnStatesWrapper dataWrapper = new DataConnStatesWrapper(
                mContext);
            int value = dataWrapper.getDataState();
            if (!getSimState()) {
                value = 0;
            }
            Intent i = new Intent();
            i.setAction("dataconnectoff");
            i.putExtra("datastate", value);
            mContext.sendBroadcast(i);

            // Queries the SIM and the data state a second time instead of reusing the value that
            // was broadcast.
            state = !getSimState() ? 0 : dataWrapper
                .getDataState();
        } else if ("gps".equals(param)) {
            // Only the GPS provider is checked. Network location does not affect this state.
            final boolean locationProviderEnabled = Settings.Secure
                .isLocationProviderEnabled(mContext.getContentResolver(),
                    LocationManager.GPS_PROVIDER);
            if (locationProviderEnabled) {
                state = 1;
            } else {
                state = 0;
            }
        } else if ("brightness_mode".equals(param)) {
            final int mode = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            state = mode;// state:1-auto, 0-manual
        } else if ("ringtone".equals(param)) {
            state = getAudioRingerMode();
        }
        return state;
    }

    /**
     * Returns 0 when the setting is absent.
     */
    public int getSystemBrightness() {
        return android.provider.Settings.System.getInt(
            mContext.getContentResolver(),
            android.provider.Settings.System.SCREEN_BRIGHTNESS,
            0);
    }

    /**
     * True only for the exact value 3, which setSystemKeepScreenOnSwich writes for on. 3 combines
     * the AC (1) and USB (2) plug flags.
     */
    public boolean getSystemKeepScreenOn() {
        return getSystemKeepScreenOnValue() == 3;
    }

    public int getVersionCode() {
        final SharedPreferences versionPrefs = mContext
            .getSharedPreferences("versionInfoPrefs",
                Context.MODE_PRIVATE);
        return versionPrefs.getInt("version_code", 0);
    }

    /**
     * -1 means no version is being ignored.
     */
    public int getVersionIgnored() {
        return mSmartPrefs.getInt("ignoreVersion", -1);
    }

    public boolean getWifiSaveSwitch() {
        return getWifiSaveSwitchSingleStatus() && getSmartSettingCtrlSwitch();
    }

    public boolean getWifiSaveSwitchSingleStatus() {
        return mSmartPrefs.getBoolean("wifisave_switch", false);
    }

    public int getWifiTimer() {
        return mSmartPrefs.getInt("wifi_timer_out", 30);
    }

    /**
     * Compares the stored mode's profile with the live states and returns true at the first key
     * that differs. Airplane is never compared. Autosync and Bluetooth are compared only when
     * isFullMatchMode is true, and ringtone only in the default mode 4. Example: profile wifi 0
     * with Wi-Fi live at 1 gives true. Any exception, including a null unboxing, gives false.
     */
    public boolean isCurModeChanged(boolean isFullMatchMode) {
        PowerLog.d("ModeSettings", "isCurModeChanged check");
        try {
            final int cur_mode = mSmartPrefs.getInt("currentMode", 4);
            PowerLog.d("ModeSettings", "cur_mode is " + cur_mode);
            // An invalid mode id or a missing DB row yields an empty map, so the loop never runs
            // and the result is false.
            final Map<String, Integer> smartMode = getModeStateMap(cur_mode);
            smartMode.remove("airplane");
            final Map<String, Integer> curStateMap = getCurrentStateMap();
            curStateMap.remove("airplane");

            if (!isFullMatchMode) {
                PowerLog.d("ModeSettings",
                    "isCurModeChanged check " + " !isFullMatchMode");
                smartMode.remove("autosync");
                smartMode.remove("bluetooth");
                curStateMap.remove("autosync");
                curStateMap.remove("bluetooth");
            }
            if (cur_mode != 4) {
                PowerLog.d("ModeSettings",
                    "isCurModeChanged check " + "cur_mode != DEFAULT_MODE");
                smartMode.remove("ringtone");
                curStateMap.remove("ringtone");
            }
            PowerLog.d("ModeSettings", "smartMode: " + smartMode);
            PowerLog.d("ModeSettings", "curStateMap: " + curStateMap);
            for (final Map.Entry<String, Integer> entry : smartMode
                .entrySet()) {
                final String param = entry.getKey();
                final Integer curValue = curStateMap.get(param);
                final Integer smartValue = entry.getValue();
                if ("data".equals(param)) {
                    final DataConnStatesWrapper dataWrapper = new DataConnStatesWrapper(
                        mContext);
                    // Without any data slot, a data difference is ignored.
                    if (dataWrapper.getDataSize() < 1) {
                        continue;
                    } else if (smartValue == 1 && curValue == 2) {
                        continue;
                    }
                }
                // A key that is in the profile but not in the live map gives a null curValue.
                // Unboxing it throws, the catch below handles it, and the method returns false.
                if (curValue.intValue() != smartValue.intValue()) {
                    PowerLog.d("ModeSettings", "isCurModeChanged check "
                        + "curValue.intValue() != smartValue.intValue()");
                    PowerLog.d("ModeSettings", "isCurModeChanged check "
                        + "curValue.intValue() != smartValue.intValue() " + curValue.intValue()
                        + "|||" + smartValue.intValue());
                    return true;
                }
            }
        } catch (Exception e) {
            PowerLog.d("ModeSettings", "isCurModeChanged check Exception");
        }
        PowerLog.d("ModeSettings", "isCurModeChanged check false");
        return false;
    }

    public boolean isDesktopShorcutCreated() {
        final SharedPreferences versionPrefs = mContext
            .getSharedPreferences("versionInfoPrefs",
                Context.MODE_PRIVATE);
        return versionPrefs.getBoolean("desktopShorcut", false);
    }

    /**
     * All three conditions must hold: the combined low-power switch is on, the battery is in
     * range, and currentMode equals the configured low mode. Example: threshold 20, level 15, not
     * charging, currentMode 2 and low mode 2 gives true. Once the user picks mode 4, it gives
     * false.
     */
    public boolean isInLowPowerMode() {
        boolean inLowPower = false;
        final boolean isLowOn = getPowerLowModeSwitchOn();
        if (isLowOn) {
            final LowPowerModeConfig lowValue = getLowPowerModeConfig();
            final boolean isLowPowerNow = isInLowPowerRange(lowValue.getValue());
            final int curMode = mSmartPrefs.getInt(
                "currentMode", 4);
            final boolean isCurMode = (curMode == lowValue.getModeType());
            if (isLowPowerNow && isCurMode) {
                inLowPower = true;
            }
        }
        return inLowPower;
    }

    /**
     * The bound is inclusive, so level 20 with threshold 20 is in range. Charging always puts the
     * battery out of range.
     */
    public boolean isInLowPowerRange(final int lowModeValue) {
        final BatteryInfo info = BatteryInfo.getInstance();
        return info.getLevel() <= lowModeValue && !info.isStatusCharging();
    }

    /**
     * True only when the combined night switch is on and isNightModeActivated holds.
     */
    public boolean isInNightMode() {
        final boolean isNightModeOn = getNightModeSwitchOn();
        if (!isNightModeOn) {
            return false;
        }
        return isNightModeActivated();
    }

    /**
     * The two listed models are never supported. Otherwise "button_brightness_mode" values 0, 1
     * and 2 count as supported, and a missing setting (-5) or any other value does not.
     */
    public boolean isKeyLightSupported() {
        boolean supported = false;

        if ("Lenovo A850".equals(Build.MODEL)
            || "Lenovo A766".equals(Build.MODEL)) {
            return supported;
        }

        int keyLight = android.provider.Settings.System.getInt(
            mContext.getContentResolver(), "button_brightness_mode",
            -5);

        if (keyLight < 3 && keyLight >= 0) {
            supported = true;
        }

        return supported;
    }

    /**
     * Unlike isInLowPowerMode, this ignores the current mode. It asks only whether low power
     * should be entered now.
     */
    public boolean isMeetPowerLowMode() {
        boolean meet;
        final boolean isLowOn = getPowerLowModeSwitchOn();
        if (!isLowOn) {
            meet = false;
        } else {
            final LowPowerModeConfig lowValue = getLowPowerModeConfig();
            meet = isInLowPowerRange(lowValue.getValue());
        }
        return meet;
    }

    /**
     * True only when both Wi-Fi and data read 0. Reading data also sends the "dataconnectoff"
     * broadcast.
     */
    public boolean isNetWorkDisabled() {
        final int wifiState = getState("wifi");
        final int dataState = getState("data");
        saveOrPrintLog("isNetWorkDisabled  wifiState = " + wifiState
            + "  dataState = " + dataState);
        return (wifiState == 0 && dataState == 0);
    }

    /**
     * Unset means true.
     */
    public boolean isNoticeCleanResult() {
        return mSmartPrefs.getBoolean("noticeScreenOffCleanResult",
            true);
    }

    public boolean isPowerBtnAvoidSupported() {
        final boolean isSupport = CommonUtils
            .isProximityEnableSupport();
        return isSupport;
    }

    public boolean isPowerControlSupported() {
        final boolean isSupport = CommonUtils
            .isSetDeviceREBootSupport();
        return isSupport;
    }

    public boolean isSmartLedSupported() {
        final boolean isSupport = CommonUtils
            .isSystemSmartLedSupported(mContext);
        return isSupport;
    }

    /**
     * Uses the context passed in, not mContext.
     */
    public boolean isWindowAniSupported(Context mContext) {
        final boolean is = CommonUtils.isSystemApp(mContext);
        return is;
    }

    /**
     * True when the combined night switch is on, low power is not in effect, and the current time
     * falls within the configured night window.
     */
    public boolean isStartNightModePerfit() {
        final boolean isTimingOn = getNightModeSwitchOn();
        final boolean isInLowPower = isInLowPowerMode();
        final boolean isInNightModeRange = EnduranceCaculator
            .isInNightModeRange(getNightModeConfig());
        return isTimingOn && !isInLowPower && isInNightModeRange;
    }

    /**
     * Sends the broadcast that ends night-mode alarm timing. notifyStartNightModeTiming sends the
     * matching begin broadcast.
     */
    public void nofityStopNightModeTiming() {
        mContext.sendBroadcast(new Intent(
            "com.lenovo.powercenter.MODE_ALARM_END_TIMING"));
    }

    /**
     * Publishes the mode id as "powerCurrentMode" in system settings and then broadcasts
     * ACTION_MODE_CHANGE with the same id as the "currentMode" extra.
     */
    public void notifySystemModeChanged(final int curMode) {
        android.provider.Settings.System.putInt(mContext.getContentResolver(),
            "powerCurrentMode", curMode);
        Intent intent = new Intent(
            "com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
        intent.putExtra("currentMode", curMode);
        mContext.sendBroadcast(intent);
    }

    /**
     * Restores the ring and notification volumes saved by saveRingtoneValue, using 0 for a value
     * that was never saved. FLAG_ALLOW_RINGER_MODES lets a volume change also change the ringer
     * mode.
     */
    public void restoreAudioRingtoneValue() {
        final AudioManager manager = (AudioManager)mContext
            .getSystemService(Context.AUDIO_SERVICE);
        manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
            mSmartPrefs.getInt("audioNotificationValue", 0),
            AudioManager.FLAG_ALLOW_RINGER_MODES);
        manager.setStreamVolume(AudioManager.STREAM_RING,
            mSmartPrefs.getInt("audioRingValue", 0),
            AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    /**
     * Acts only when "ismodeswitched" is set, and clears the flag first, so a second call does
     * nothing even if this one returns early. A stored mode of -1 means no backup exists.
     * Otherwise it restores currentMode, broadcasts it and reapplies every key from backupPrefs,
     * where a missing key becomes 0.
     */
    public void restoreBackupMode() {
        final boolean isModeswitched = getModeSwitched();
        Log.i("ModeSettings", "restoreBackupMode isModeswitched = "
            + isModeswitched);
        if (isModeswitched) {
            setModeSwitched(false);
            final SharedPreferences backup_prefs = mContext
                .getSharedPreferences("backupPrefs",
                    Context.MODE_APPEND);
            final int preMode = backup_prefs.getInt("backup_mode", -1);
            if (preMode == -1) {
                saveOrPrintLog("restoreBackupMode:   backup cleared return");
                return;
            }
            Preferences.saveInt(mSmartPrefs.edit(), "currentMode",
                preMode);
            notifySystemModeChanged(preMode);
            final List<String> modeList = ModeBaseConfig.getModeConfigList();
            final Map<String, Integer> backupMap = new HashMap<String, Integer>(
                modeList.size());
            // Keys absent from backupPrefs are reapplied as 0, which switches that setting off or
            // to its lowest rank.
            for (final String key : modeList) {
                final int param = backup_prefs.getInt(key, 0);
                backupMap.put(key, param);
            }
            updateStateIfSync(backupMap);
            saveOrPrintLog("restoreBackupMode   mode = " + preMode);
        }
    }

    /**
     * Restores the backup when the night switch is off, or when it is on but the current time is
     * outside the night window. Inside the window with the switch on, the current state is kept.
     * Either way, night timing is rearmed at the end. Example: switch on, 02:00 inside 00:30–06:00
     * means no restore, and only setNightModeTimingNeeded runs.
     */
    public void restoreFromPowerLowIfNeeded() {
        final NightModeConfig nightMode = getNightModeConfig();
        if (!EnduranceCaculator.isInNightModeRange(nightMode)
            && getNightModeSwitchOnSingleStatus()) {
            restoreBackupMode();
        } else if (!getNightModeSwitchOnSingleStatus()) {
            restoreBackupMode();
        }
        setNightModeTimingNeeded();
    }

    /**
     * Stores the current ring and notification volumes, which restoreAudioRingtoneValue reads
     * back.
     */
    public void saveRingtoneValue() {
        final AudioManager manager = (AudioManager)mContext
            .getSystemService(Context.AUDIO_SERVICE);
        Preferences.saveInts(
            mSmartPrefs.edit(),
            new String[] {
                "audioRingValue", "audioNotificationValue"
            }, new int[] {
                manager.getStreamVolume(AudioManager.STREAM_RING),
                manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
            });
    }

    public void setAppEnableSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "appEnableSwitch", isOn);
    }

    /**
     * The id is passed straight to AudioManager, so it must be a ringer mode constant. This is the
     * same encoding getState reports for "ringtone".
     */
    public void setAudioRingerMode(final int modeId) {
        final AudioManager manager = (AudioManager)mContext
            .getSystemService(Context.AUDIO_SERVICE);
        manager.setRingerMode(modeId);
    }

    public void setBatteryLevel(final int level) {
        Preferences.saveInt(mSmartPrefs.edit(), "batteryLevel",
            level);
    }

    public void setBatteryStatus(final int status) {
        Preferences.saveInt(mSmartPrefs.edit(), "batteryStatus",
            status);
    }

    public void setBrightnessSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "brightness_modulation", isOn);
    }

    public void setBTSaveSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "BTsave_switch", isOn);
    }

    public void setBTTimer(int time) {
        Preferences.saveInt(mSmartPrefs.edit(), "BT_timer_out", time);
    }

    public void setClassicPhoneActivated(boolean isActivated) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "classicPhoneActivating", isActivated);
    }

    public void setClassicPhoneBackupBlueToothState(int state) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "classicPhoneBlueToothState", state);
    }

    public void setClassicPhoneBackupGpsState(int state) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "classicPhoneGpsState", state);
    }

    public void setClassicPhoneBackupNetState(int wifi, int data) {
        Preferences.saveInts(
            mSmartPrefs.edit(), new String[] {
                "classicPhonePreWifi", "classicPhonePreData"
            }, new int[] {
                wifi, data
            });
    }

    public void setClassicPhoneAutoBrightnessModeState(int state) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "classicPhoneAutoBrightnessState", state);
    }

    /**
     * Writes the brightness mode and then the value straight to system settings. No preference is
     * stored.
     */
    public void setClassicPhoneBrightnessValue(int state, int value) {
        android.provider.Settings.System.putInt(mContext.getContentResolver(),
            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, state);
        android.provider.Settings.System.putInt(mContext.getContentResolver(),
            android.provider.Settings.System.SCREEN_BRIGHTNESS, value);
    }

    public void setClassicPhoneBackupFlightModeState(int state) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "classicPhoneflightmodeState", state);
    }

    public void
            setClassicPhoneBackupWideTouchState(int float_button, int wide_touch, int total_wide_touch) {
        Preferences.saveInts(
            mSmartPrefs.edit(),
            new String[] {
                "classicPhonefloatbuttonState",
                "classicPhonewidetouchState",
                "classicPhoneTotalwidetouchState"
            }, new int[] {
                float_button, wide_touch, total_wide_touch
            });
    }

    public void setClassicPhoneBackupScreenSaverState(boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "classicPhoneScreenSaverState", isOn);

    }

    public void setClassicPhoneDBPath(String path) {
        Preferences.saveString(mSmartPrefs.edit(), "classicPhoneDatabasePath", path);
    }

    public void setClearAlarmSwitch(final int value) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "alarm_switch", value);
    }

    public void setClearAppSwitch(final int value) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "clear_app_switch", value);
    }

    public void setClearWakelockSwitch(final int value) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "wakelock_switch", value);
    }

    /**
     * Writes to mSharePrefs, the same file getCpuFMSwitchSingleStatus reads.
     */
    public void setCpuFMSwitch(final int value) {
        Preferences.saveInt(mSharePrefs.edit(),
            "cpu_freq_modulation", value);
    }

    /**
     * Sets the master switch that every combined getter ANDs with its own feature switch.
     */
    public void setSmartSettingCtrlwitch(final boolean isOn) {
        Preferences.saveBoolean(
            mSharePrefs.edit(), "smart_setting_ctrl", isOn);
    }

    public void setCurCpuScalingGovernor(String type) {
        Preferences.saveString(mSmartPrefs.edit(),
            "cpuCurScalingDriver", type);
    }

    public void setDesktopShorcutCreated() {
        SharedPreferences prefs = mContext.getSharedPreferences(
            "versionInfoPrefs", Context.MODE_PRIVATE);
        Preferences.saveBoolean(
            prefs.edit(), "desktopShorcut", true);
    }

    public void setDisableNetworkSwitch(final int value) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "disable_network_switch", value);
    }

    public void setGPSSaveSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "GPSsave_switch", isOn);
    }

    public void setGPSTimer(int time) {
        Preferences
            .saveInt(mSmartPrefs.edit(), "GPS_timer_out", time);
    }

    public void setInterceptScreenOnSwich(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "intercept_screen_on", isOn);
    }

    /**
     * Writes 1 for on and 2 for off. getKeyLightOn reads 2 as off, and isKeyLightSupported still
     * accepts both values.
     */
    public void setKeyLightState(final boolean isOn) {
        android.provider.Settings.System.putInt(mContext.getContentResolver(),
            "button_brightness_mode",
            isOn ? 1 : 2);
    }

    /**
     * After saving, this may switch at once: if the battery is already in range,
     * startPowerLowIfNeeded applies the new low mode.
     */
    public void setLowConfigModeValue(final int mode) {
        Preferences.saveInts(
            mSmartPrefs.edit(), new String[] {
                "lowPowerMode"
            }, new int[] {
                mode
            });
        startPowerLowIfNeeded();
    }

    /**
     * A new threshold can start low power or end it. Example: lowering the threshold to 10 at
     * level 15 means the battery is no longer in range, so restoreFromPowerLowIfNeeded runs.
     */
    public void setLowConfigPowerValue(final int value) {
        Preferences.saveInts(mSmartPrefs.edit(),
            new String[] {
                "lowPowerLimitCapacity"
            }, new int[] {
                value
        });
        startPowerLowOrRestore();
    }

    /**
     * Saves the window and the mode and then rearms timing, so the new times take effect right
     * away.
     */
    public void setNightModeConfig(final String start, final String end,
            final int mode) {
        Preferences.saveStrings(
            mSmartPrefs.edit(), new String[] {
                "timing_start", "timing_end"
            }, new String[] {
                start, end
            });
        Preferences.saveInt(mSmartPrefs.edit(),
            "timing_mode", mode);
        setNightModeTimingNeeded();
    }

    /**
     * Turning the switch on arms timing. Turning it off stops timing and restores the backup when
     * the night mode is active and the battery is outside the low range. isNightModeActivated does
     * not read the switch, so it still works after false has been saved.
     */
    public void setNightModeSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "smart_timing_switch", isOn);
        if (isOn) {
            setNightModeTimingNeeded();
        } else {
            nofityStopNightModeTiming();
            final LowPowerModeConfig lowValue = getLowPowerModeConfig();
            if (isNightModeActivated() && !isInLowPowerRange(lowValue.getValue())) {
                restoreBackupMode();
            }
        }
    }

    /**
     * Starts night timing only while the combined night switch is on and low power is not in
     * effect.
     */
    public void setNightModeTimingNeeded() {
        if (getNightModeSwitchOn() && !isInLowPowerMode()) {
            notifyStartNightModeTiming();
        }
    }

    public void setNoticeCleanResult(boolean isNotice) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "noticeScreenOffCleanResult", isNotice);
    }

    public void setNotificationSwitch(final boolean isOn) {
        new ModeSettingsHelper(mContext).setNotificationOn(isOn);
    }

    public void setPowerBtnAvoidOn(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(), "power_btn_avoid", isOn);
    }

    public void setRootServiceJarVersionCode(int latestVersionCode) {
        final SharedPreferences prefs = mContext.getSharedPreferences(
            "versionInfoPrefs", Context.MODE_PRIVATE);
        Preferences.saveInt(
            prefs.edit(), "rootserviceJarVersionCode",
            latestVersionCode);
    }

    public void setScreenLockNetWorkShutDownSwitch(final int value) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "screen_lock_networkshutdown", value);
    }

    public void setScreenOffSwitch(final int value) {
        Preferences.saveInt(mSmartPrefs.edit(), "screen_off_switch", value);
    }

    public void setScreenSaverEnableSwitch(boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "screenSaverEnableSwitch", isOn);

    }

    public void setSelectedAlwaysLauncherInfo(String pkgName, String acName) {
        Preferences.saveStrings(
            mSmartPrefs.edit(), new String[] {
                "selectedLauncherPkgName",
                "selectedLauncherActivityName"
            }, new String[] {
                pkgName, acName
            });
    }

    public void setShortcutEnableSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "shortcutEnableSwitch", isOn);
    }

    public void setSmartBackLightSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(), "smart_backlight",
            isOn);
    }

    public void setSmartEnduranceSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(), "smart_endurance", isOn);
    }

    /**
     * When turning off, isInLowPowerMode is read before false is saved, because that check needs
     * the switch on and would always be false afterwards.
     */
    public void setSmartLowSwitch(final boolean isOn) {
        if (isOn) {
            Preferences.saveBoolean(mSmartPrefs.edit(),
                "smart_low_switch", isOn);
            startPowerLowIfNeeded();
        } else {
            final boolean isInLowPowerModeNow = isInLowPowerMode();
            Preferences.saveBoolean(mSmartPrefs.edit(),
                "smart_low_switch", isOn);
            if (isInLowPowerModeNow) {
                restoreFromPowerLowIfNeeded();
            }
        }
    }

    /**
     * Applies one key using getState's encoding. Airplane, vibrator and autorotate are written
     * only when they differ from the live value. Unknown keys are ignored.
     */
    public void setState(final String param, final int value) {
        if ("airplane".equals(param)) {
            if (value != getState("airplane")) {
                setFlightModeState(value);
            }
        } else if ("wifi".equals(param)) {
            try {
                WifiManager wifiManager=(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    // Any non-zero value enables Wi-Fi. Failures, such as a missing permission,
                    // are only printed.
                    wifiManager.setWifiEnabled(value != 0? true : false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("autosync".equals(param)) {
            // Only the value 1 enables sync. Any other value disables it.
            ContentResolver.
                setMasterSyncAutomatically(value == 1);
        } else if ("bluetooth".equals(param)) {
            setBluetoothState(value);
        } else if ("vibrator".equals(param)) {
            if (value != getState("vibrator")) {
                Settings.System.putInt(mContext.getContentResolver(),
                    "haptic_feedback_enabled", value);
            }
        } else if ("autorotate".equals(param)) {
            if (value != getState("autorotate")) {
                // Writes the inverse of getState's smart-rotation mapping: 2 writes 0, 1 writes 2
                // and 0 writes 3. Other values write nothing.
                if (PowerCenterService.smartRotationEnabled) {
                    if (value == 2) {
                        Settings.System.putInt(mContext.getContentResolver(),
                            "screen_smart_rotation", 0);
                    } else if (value == 1) {
                        Settings.System.putInt(mContext.getContentResolver(),
                            "screen_smart_rotation", 2);
                    } else if (value == 0) {
                        Settings.System.putInt(mContext.getContentResolver(),
                            "screen_smart_rotation", 3);
                    }
                } else {
                    Settings.System.putInt(mContext.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, value);
                }
            }
        } else if ("brightness".equals(param)) {
            setBrightnessState(value);
        } else if ("timeout".equals(param)) {
            setScreenTimeoutState(value);
        } else if ("data".equals(param)) {
            // With no data slot nothing is written. On a two-slot isMTKPlatform device, 1 becomes
            // 2, and every other case passes the value through.
            final DataConnStatesWrapper dataWrapper = new DataConnStatesWrapper(
                mContext);
            if (dataWrapper.getDataSize() >= 1) {
                if (dataWrapper.getDataSize() == 2
                    && dataWrapper.isMTKPlatform()) {
                    if (value == 1) {
                        dataWrapper
                            .setDataState(2);
                    } else {
                        dataWrapper.setDataState(value);
                    }
                } else {
                    dataWrapper.setDataState(value);
                }
            }
        } else if ("gps".equals(param)) {
            setGpsState(value);
        } else if ("ringtone".equals(param)) {
            setAudioRingerMode(value);
        }
    }

    /**
     * 3 keeps the screen on while plugged in (AC or USB), and 0 never does.
     */
    public void setSystemKeepScreenOnSwich(final boolean isOn) {
        Settings.System.putInt(mContext.getContentResolver(),
            "stay_on_while_plugged_in", isOn ? 3 : 0);
    }

    public void setVersionCode(final int version) {
        SharedPreferences prefs = mContext.getSharedPreferences(
            "versionInfoPrefs", Context.MODE_PRIVATE);
        Preferences.saveInt(prefs.edit(), "version_code", version);
    }

    public void setVersionIgnored(final int version) {
        Preferences.saveInt(mSmartPrefs.edit(),
            "ignoreVersion", version);
    }

    public void setWifiSaveSwitch(final boolean isOn) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "wifisave_switch", isOn);
    }

    public void setWifiTimer(int time) {
        Preferences.saveInt(mSmartPrefs.edit(), "wifi_timer_out",
            time);
    }

    /**
     * Returns whether low power was started, so startPowerLowOrRestore can decide whether to
     * restore instead.
     */
    public boolean startPowerLowIfNeeded() {
        boolean started = false;
        if (isMeetPowerLowMode()) {
            startPowerLowMode(false);
            started = true;
        }
        return started;
    }

    /**
     * The flag is set first so that restoreBackupMode will later act. Night timing is stopped
     * before the switch. The backup is taken only outside the night window, and inside it the
     * existing backup in backupPrefs is left as it is. The low mode is then applied and the reaper
     * started.
     */
    public void startPowerLowMode(final boolean isNotification) {
        setModeSwitched(true);
        final LowPowerModeConfig lowValue = getLowPowerModeConfig();
        if (isNotification) {
            PowerNotificationManager.getInstance().updateIfNeeded(0);
        }
        nofityStopNightModeTiming();
        final boolean isInNightModeRange = EnduranceCaculator
            .isInNightModeRange(getNightModeConfig());
        if (!isInNightModeRange) {
            backupModeConfig();
        }
        updateModeConfig(lowValue.getModeType());
        PowerLPSReaper.getInstance().startLowPowerMode();
    }

    /**
     * Either enters low power or, when its conditions fail, falls back to the night/restore logic.
     */
    public void startPowerLowOrRestore() {
        if (!startPowerLowIfNeeded()) {
            restoreFromPowerLowIfNeeded();
        }
    }

    /**
     * Saves and broadcasts the mode id before applying its profile. Because of that order,
     * setBundleSystemState sees the new mode when it decides whether to skip ringtone. An invalid
     * id gives an empty map, so only the id and the broadcast change.
     */
    public void updateModeConfig(final int curMode) {
        Preferences.saveInt(mSmartPrefs.edit(), "currentMode",
            curMode);
        notifySystemModeChanged(curMode);
        final Map<String, Integer> map = getModeStateMap(curMode);
        updateStateIfSync(map);
    }

    /**
     * 1 when the default adapter is enabled. Any exception, including the NullPointerException
     * from a device without an adapter, falls back to the "bluetooth_on" setting, or 0 when that
     * is absent.
     */
    private int getBluetoothState() {
        int state = 0;
        try {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.isEnabled()) {
                state = 1;
            } else {
                state = 0;
            }
        } catch (final Exception e) {
            state = android.provider.Settings.System.getInt(
                mContext.getContentResolver(), "bluetooth_on",
                0);
        }
        return state;
    }

    /**
     * Automatic mode always reports rank 5. Manual mode ranks the raw value, for example 100 gives
     * rank 2.
     */
    private int getBrightnessStep() {
        int rank;
        final int screen_brightness_mode = Settings.System
            .getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.
                    SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (screen_brightness_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            rank = 5;
        } else {
            final int brightness = getSystemBrightness();
            rank = BrightnessRank.getRank(brightness);
        }
        return rank;
    }

    /**
     * Returns an empty map for an invalid id or a missing DB row. Otherwise it returns the row's
     * ten keys.
     */
    private Map<String, Integer> getModeStateMap(final int param) {
        Map<String, Integer> map;
        if (!ModeBaseConfig.isValidateMode(param)) {
            map = new HashMap<String, Integer>(0);
        } else {
            PowerLog.d("ModeSettings", "getModeStateMap(final int param) " + param);
            final PowerModeDB modeDB = new PowerModeDB(mContext);
            final ModeInfo modeInfo = modeDB.findById(param);
            map = mode2Map(modeInfo);
        }
        return map;
    }

    /**
     * A missing timeout reads as 0, which ranks as 1.
     */
    private int getScreenTimeoutStep() {
        final int timeout = Settings.System.getInt(mContext.getContentResolver(),
            Settings.System.SCREEN_OFF_TIMEOUT, 0);
        return ScreenTimeoutRank.getRank(timeout);
    }

    /**
     * -1 marks the setting as absent, and getCanModifySystemKeepScreenOnState relies on that.
     */
    private int getSystemKeepScreenOnValue() {
        return Settings.System.getInt(mContext.getContentResolver(),
            "stay_on_while_plugged_in", -1);
    }

    /**
     * Does not read the night switch. It is true when currentMode is the night mode type and the
     * current time is inside the window.
     */
    private boolean isNightModeActivated() {
        final NightModeConfig config = getNightModeConfig();
        final int curMode = mSmartPrefs.getInt(
            "currentMode", 4);
        return curMode == config.getModeType() && EnduranceCaculator.isInNightModeRange(config);
    }

    /**
     * A null row gives an empty map. Otherwise the map holds the same ten keys as ModeBaseConfig,
     * so every key can be applied or compared.
     */
    private Map<String, Integer> mode2Map(final ModeInfo modeInfo) {
        Map<String, Integer> map;
        if (modeInfo == null) {
            map = new HashMap<String, Integer>(0);
        } else {
            map = new HashMap<String, Integer>(10);
            map.put("bluetooth", modeInfo.getBluetooth());
            map.put("airplane", modeInfo.getAirplane());
            map.put("brightness", modeInfo.getBrightness());
            map.put("autorotate", modeInfo.getAutorotate());
            map.put("timeout", modeInfo.getTimeout());
            map.put("ringtone", modeInfo.getRingtone());
            map.put("vibrator", modeInfo.getVibrator());
            map.put("autosync", modeInfo.getAutosync());
            map.put("wifi", modeInfo.getWifi());
            map.put("data", modeInfo.getData());
        }
        return map;
    }

    private void notifyStartNightModeTiming() {
        final Intent intent = new Intent();
        intent.setAction("com.lenovo.powercenter.MODE_ALARM_BEGIN_TIMING");
        mContext.sendBroadcast(intent);
    }

    // Debug logging hook; does nothing.
    private void saveOrPrintLog(final String msg) {
    }

    /**
     * Does nothing without an adapter. 0 disables Bluetooth and any other value enables it.
     * Exceptions are logged.
     */
    private void setBluetoothState(final int value) {
        try {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (value == 0) {
                    bluetoothAdapter.disable();
                } else {
                    bluetoothAdapter.enable();
                }
            }
        } catch (final Exception e) {
            PowerLog.e("ModeSettings", e.getMessage(), e);
        }
    }

    /**
     * Rank 5 maps to -1 and selects automatic mode. Other ranks set manual mode and write the
     * value, for example rank 3 writes 160, and an unknown rank writes 10. The same intent,
     * carrying "auto" and "brightness", is broadcast and then used to start
     * WindowBrightnessActivity.
     */
    private void setBrightnessState(final int rank) {
        boolean auto = false;
        int value = BrightnessRank.getvalue(rank);
        if (value == -1) {
            auto = true;
        }
        if (!auto) {
            android.provider.Settings.System
                .putInt(mContext.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            android.provider.Settings.System.putInt(mContext.getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS, value);
        } else {
            android.provider.Settings.System.putInt(mContext.getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
        Intent intent = new Intent();
        intent.putExtra("auto", auto);
        intent.putExtra("brightness", value);
        intent.setClass(mContext.getApplicationContext(),
            WindowBrightnessActivity.class);
        mContext.sendBroadcast(intent);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity. It is set only after the broadcast.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * A null map does nothing. Ringtone is skipped unless the current mode is 4. Maps without
     * "airplane" are applied in HashMap order. Maps that contain it are applied in ModeBaseConfig
     * order, which puts Bluetooth first, airplane second and data last, and only keys present in
     * the map are set.
     */
    private void setBundleSystemState(final Map<String, Integer> map) {
        if (map == null) {
            return;
        }
        boolean isImmutableMode = false;
        if (getCurrentMode() != 4) {
            isImmutableMode = true;
        }
        if (!map.containsKey("airplane")) {
            for (final Map.Entry<String, Integer> entry : map.entrySet()) {
                if ("ringtone".equals(entry.getKey())
                    && isImmutableMode) {
                    continue;
                }
                synchronized (entry) {
                    setState(entry.getKey(), entry.getValue());
                }
            }
        } else {
            final List<String> modeList = ModeBaseConfig.getModeConfigList();
            for (final String key : modeList) {
                if (map.containsKey(key)) {
                    if ("ringtone".equals(key)
                        && isImmutableMode) {
                        continue;
                    }
                    setState(key, map.get(key));
                }
            }
        }
    }

    /**
     * Does nothing unless CommonUtils reports support. Otherwise it writes the setting in the
     * store that matches the SDK and broadcasts ACTION_AIRPLANE_MODE_CHANGED with a boolean
     * "state". REPLACE_PENDING replaces an undelivered copy of that broadcast.
     */
    private void setFlightModeState(final int value) {
        if (CommonUtils.isFlightModeSettingSupport(mContext)) {
            int number = 0;
            number = CommonUtils.getSDKVersionNumber();

            if (number >= 17) {
                Settings.Global.putInt(mContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, value);
            } else if (number >= 0) {
                Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, value);
            }
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
            intent.putExtra("state", value == 1);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Toggles the GPS provider directly, with no model check and no settings-screen fallback.
     * Errors are only logged.
     */
    public void setGpsState2(int value) {
        try {
            Settings.Secure.setLocationProviderEnabled(
                mContext.getContentResolver(),
                LocationManager.GPS_PROVIDER, value != 0);
        } catch (final Exception e) {
            PowerLog.e("ModeSettings", e.getMessage(), e);
        }
    }

    /**
     * The listed models, and any device where the direct toggle throws, get the location settings
     * screen instead, and the requested value is not applied.
     */
    private void setGpsState(final int value) {
        try {

            // These models open the location settings screen instead of toggling GPS directly
            if ("Lenovo K900"
                .equals(Build.MODEL)
                || "Lenovo K900_ROW"
                    .equals(Build.MODEL)
                || "Lenovo A850"
                    .equals(Build.MODEL)
                || "Lenovo S898t".equals(Build.MODEL)
                || "Lenovo S950".equals(Build.MODEL)) {
                Intent intent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return;
            }
            Settings.Secure.setLocationProviderEnabled(
                mContext.getContentResolver(),
                LocationManager.GPS_PROVIDER, value != 0);
        } catch (final Exception e) {
            Intent intent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            PowerLog.e("ModeSettings", e.getMessage(), e);
        }
    }

    /**
     * Unknown ranks map to 600000 ms.
     */
    private void setScreenTimeoutState(final int rank) {
        final int value = ScreenTimeoutRank.getValue(rank);
        android.provider.Settings.System.putInt(mContext.getContentResolver(),
            android.provider.Settings.System.SCREEN_OFF_TIMEOUT, value);
    }

    /**
     * A null or empty map does nothing. With the screen on, the states are applied on an AsyncTask
     * and the UI refresh is broadcast after they all finish. With the screen off, they are applied
     * on the calling thread and the refresh follows at once.
     */
    private void updateStateIfSync(final Map<String, Integer> map) {
        if (map == null || map.size() < 1) {
            return;
        }
        final PowerManager powerManager = FrameworkHelper
            .getPowerManager(mContext);
        final boolean isScreenOn = powerManager.isScreenOn();
        if (isScreenOn) {
            final SettingSystemStateTask settingTask = new SettingSystemStateTask(
                mContext);
            settingTask.execute(map);
        } else {
            setBundleSystemState(map);
            mContext.sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
        }
    }

    /**
     * Converts a 0–255 backlight value to ranks 1–4 and back. Rank 5 stands for automatic mode.
     */
    public static final class BrightnessRank
    {
        /**
         * Example bands: 79 gives 1, 80 and 159 give 2, 160 and 254 give 3, and 255 or more gives
         * 4. Converting back with getvalue returns the band's lower bound, so 120 becomes rank 2
         * and then 80.
         */
        public static int getRank(final int value) {
            return value < 80 ? 1 : value < 160 ? 2 : value < 255 ? 3 : 4;
        }

        /**
         * Rank 5 returns -1, which setBrightnessState takes as automatic. An unknown rank returns
         * 10.
         */
        public static int getvalue(int rank) {
            int value = 10;
            switch (rank) {
                case 1:
                    value = 10;
                    break;
                case 2:
                    value = 80;
                    break;
                case 3:
                    value = 160;
                    break;
                case 4:
                    value = 255;
                    break;
                case 5:
                    value = -1;
                    break;
                default:
                    break;
            }
            return value;
        }
    }

    /**
     * Holds the ordered list of setting keys that every backup, snapshot and profile uses, along
     * with the rule for valid mode ids (1 to 5).
     */
    public abstract static class ModeBaseConfig
    {
        /**
         * Built lazily and shared. All callers get the same mutable list, so none may change it.
         */
        private static List<String> mModeConfigList = null;

        private static List<String> createModeConfigList() {
            final List<String> list = new ArrayList<String>(9);
            list.add("bluetooth");
            list.add("airplane");
            list.add("brightness");
            list.add("autorotate");
            list.add("timeout");
            list.add("ringtone");
            list.add("autosync");
            list.add("vibrator");
            list.add("wifi");
            list.add("data");
            return list;
        }

        /**
         * Synchronized so that concurrent first calls create only one list.
         */
        public static synchronized List<String> getModeConfigList() {
            if (mModeConfigList == null) {
                mModeConfigList = createModeConfigList();
            }
            return mModeConfigList;
        }

        /**
         * A null context throws. An invalid id is raised by one before the lookup. Example: 0
         * becomes 1 and returns a name, 6 becomes 7 and throws, and -1 becomes 0 and throws.
         */
        public static String getModeName(final Context context, int modeId) {
            String modeName;
            if (context == null) {
                throw new IllegalArgumentException();
            }
            if (!isValidateMode(modeId)) {
                modeId = modeId + 1;
            }
            switch (modeId) {
                case 1:
                    modeName = context.getString(2131099731);
                    break;
                case 2:
                    modeName = context.getString(2131099734);
                    break;
                case 3:
                    modeName = context.getString(2131099732);
                    break;
                case 4:
                    modeName = context.getString(2131099735);
                    break;
                case 5:
                    modeName = context.getString(2131099733);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return modeName;
        }

        public static boolean isValidateMode(final int modeType) {
            return (modeType == 1)
                || (modeType == 4)
                || (modeType == 3)
                || (modeType == 2)
                || (modeType == 5);
        }
    }

    /**
     * Runs setBundleSystemState for the first map passed in off the main thread. It is an inner
     * class, so it calls the enclosing instance's method.
     */
    private final class SettingSystemStateTask extends
            AsyncTask<Map<String, Integer>, Void, Void>
    {
        private Context mContext = null;

        public SettingSystemStateTask(final Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Void doInBackground(final
                Map<String, Integer>... params) {
            setBundleSystemState(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Runs on the main thread after every state has been applied, so the UI refresh sees
            // the final values.
            mContext.sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
        }

    }

    /**
     * Converts a screen-off timeout in milliseconds to ranks 1–6 and back.
     */
    public static final class ScreenTimeoutRank
    {
        /**
         * -1 gives 6, and every value above 300000 also gives 6. Example: 45000 gives 3 and 0
         * gives 1.
         */
        public static int getRank(final int value) {
                return value == -1 ? 6 : value <= 15000 ? 1 : value <= 30000 ? 2
                    : value <= 60000 ? 3 : value <= 120000 ? 4 : (int)(value <= 300000 ? 5
                    : value <= 600000 ? 6 : 6);
        }

        /**
         * An unknown rank returns 600000, the same value as rank 6.
         */
        public static int getValue(int rank) {
            int value = 600000;
            switch (rank) {
                case 1:
                    value = 15000;
                    break;
                case 2:
                    value = 30000;
                    break;
                case 3:
                    value = 60000;
                    break;
                case 4:
                    value = 120000;
                    break;
                case 5:
                    value = 300000;
                    break;
                case 6:
                    value = 600000;
                    break;
                default:
                    break;
            }
            return value;
        }
    }

    /**
     * Snapshot of the low-power settings. getValue is the inclusive battery-level threshold, and
     * getModeType is the mode applied when it is reached.
     */
    public static final class LowPowerModeConfig
    {
        private final boolean mIsModeInAction = false;
        private int mModeType = 2;
        private boolean mSwitchOn = false;
        private int mValue = 20;

        public LowPowerModeConfig(final
                int value, final int modeType, final boolean isSwitchOn) {
            super();
            mModeType = modeType;
            mValue = value;
            mSwitchOn = isSwitchOn;
        }

        public int getModeType() {
            return mModeType;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * Night window hours and minutes plus the mode to apply. EnduranceCaculator.isInNightModeRange
     * decides whether the current time falls inside the window.
     */
    public static final class NightModeConfig
    {
        private int mModeType = 2;
        private int mStartHour;
        private int mEndHour;
        private int mStartMin;
        private int mEndMin;

        public NightModeConfig(final
                int startHour, final int startMin, final int endHour, final int endMin, final int modeType) {
            super();
            mStartHour = startHour;
            mEndHour = endHour;
            mStartMin = startMin;
            mEndMin = endMin;
            mModeType = modeType;
        }

        public int getEndHour() {
            return mEndHour;
        }

        public int getEndMin() {
            return mEndMin;
        }

        public int getModeType() {
            return mModeType;
        }

        public int getStartHour() {
            return mStartHour;
        }

        public int getStartMin() {
            return mStartMin;
        }
    }

    /**
     * startPowerLowMode sets this flag to true and restoreBackupMode clears it. A restore acts
     * only while it is true.
     */
    public void setModeSwitched(final boolean value) {
        Preferences.saveBoolean(mSmartPrefs.edit(),
            "ismodeswitched", value);
    }

    /**
     * Unset means false, so a restore with no earlier switch does nothing.
     */
    public boolean getModeSwitched() {
        return mSmartPrefs.
            getBoolean("ismodeswitched", false);
    }

}
