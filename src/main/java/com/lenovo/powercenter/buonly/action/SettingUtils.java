/*
 * Static helpers for the power center's settings screens. They read package lists from assets,
 * open other apps' settings activities when the target component resolves, switch the
 * smart_brightness_mode system setting, and query running processes, the top task and the build
 * channel. The launcher, power-button and smart-brightness methods reject a null Context with
 * IllegalArgumentException before touching the system. The smart-brightness start and stop methods
 * first read the current value through getSmartBackLight and write only when it differs. The
 * launchers ask isIntentAvailable before choosing a component. getNetModeStatusMap and
 * updateFeatureEnabler connect to the stored mode and feature preferences.
 */
package com.lenovo.powercenter.buonly.action;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.jarsupport.adapter.clazz.ex.SystemPropertiesEx;
import com.lenovo.powercenter.FeatureEnabler;
import com.lenovo.powercenter.PowerCenterApplication;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.support.PowerOnOffSetting;
import com.lenovo.powercenter.support.ScreenOnInterceptProxy;
import com.lenovo.powercenter.ui.MorePowerSettingActivity;
import com.lenovo.powercenter.utils.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingUtils {

    public static final String[] ALARM_WHITE_LIST = new String[]{"com.lenovo.powercenter"};

    public static final String[] ALARM_ADVISE_WHITE_LIST = new String[]{"com.lenovo.powercenter"};// 闹钟建议

    /**
     * @param context to read file
     * @param filePath the file relative to the assets folder
     * @return an empty list if the file cannot be read or its content is empty
     */
    public static List<String> getAssetsAppList(Context context, String filePath) {
        // Lines are collected in file order and each is trimmed; a blank line still adds an empty
        // string, so a file " a " then "" then "b" gives ["a", "", "b"].
        List<String> pkgList = new ArrayList<String>();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath)));
            String str;
            while ((str = br.readLine()) != null) {
                pkgList.add(str.trim());
            }

        } catch (IOException e) {
            PowerLog.e("SettingUtils", e.getMessage(), e);
            // A read failure discards any lines already collected and returns a new empty list,
            // never a partial one; the finally block still closes the reader.
            return new ArrayList<String>(0);
        } finally {
            // Runs on both the normal and the failure path; an error while closing is ignored so
            // it cannot replace the list being returned.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }

        return pkgList;
    }

    public static void goPowerControl(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        try {
            Intent temp = new Intent();
            // The com.mediatek.schpwronoff component is tried first and the stock Settings
            // alarm-clock activity second; when neither resolves, the method returns without
            // starting anything.
            if (SettingUtils.isIntentAvailable(context, "com.mediatek.schpwronoff",
                    "com.mediatek.schpwronoff.AlarmClock")) {
                temp.setClassName("com.mediatek.schpwronoff",
                        "com.mediatek.schpwronoff.AlarmClock");

            } else if (SettingUtils.isIntentAvailable(context, "com.android.settings",
                    "com.android.settings.Settings$AlarmClockActivity")) {
                temp.setClassName("com.android.settings",
                        "com.android.settings.Settings$AlarmClockActivity");
            } else {
                return;

            }
            context.startActivity(temp);
        } catch (ActivityNotFoundException e) {
            // A component that resolved in isIntentAvailable can still fail to start; that failure
            // is only printed, never passed to the caller.
            e.printStackTrace();
        }
    }

    public static void goSmartLed(MorePowerSettingActivity context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        try {
            Intent temp = new Intent();
            // Only one component is tried here; with no match the method returns silently.
            if (SettingUtils.isIntentAvailable(context, "com.lenovo.lightsettings",
                    "com.lenovo.lightsettings.LightSettings")) {
                temp.setClassName("com.lenovo.lightsettings",
                        "com.lenovo.lightsettings.LightSettings");
            } else {
                return;
            }
            context.startActivity(temp);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * set power button avoid enabled
     *
     * @param isPowerAvoid
     */
    public static void setPowerBtnAvoid(Context context, final boolean isPowerAvoid) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Delegates entirely to CommonUtils.setProximityEnable, passing the flag unchanged.
        CommonUtils.setProximityEnable(context, isPowerAvoid);
    }

    public static void startSmartBrightness(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        ModeSettings modesetting = new ModeSettings(context);
        // Mode 2 is written only when the saved smart-backlight switch is on and the device
        // supports the automatic backlight curve; otherwise the setting is left alone, so this
        // method never turns the mode off.
        if (modesetting.getSmartBackLightSwitch()
                && CommonUtils.isAutomaticBacklightCurveSupport(context)) {
            // Skips the write when the value is already 2, so an unchanged setting is not
            // rewritten.
            if (SettingUtils.getSmartBackLight(context) != 2) {
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        "smart_brightness_mode", 2);
            }

        }
    }

    public static void stopSmartBackLight(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // An unset setting reads as -1, which differs from 0, so it is written as 0 here as well.
        if (SettingUtils.getSmartBackLight(context) != 0) {
            android.provider.Settings.System.putInt(context.getContentResolver(),
                    "smart_brightness_mode", 0);
        }
    }

    public static int getSmartBackLight(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // Yields -1 when the key has never been written, so callers can tell unset apart from
        // modes 0 and 2.
        int mode = android.provider.Settings.System.getInt(context.getContentResolver(),
                "smart_brightness_mode", -1);
        return mode;
    }

    /**
     * Builds an explicit intent for the package and class and asks PackageManager for activities
     * matching MATCH_DEFAULT_ONLY; a single match is enough to report the component as available.
     */
    private static boolean isIntentAvailable(Context context, String packge, String className) {
        final PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent();
        intent.setClassName(packge, className);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }

    public static ArrayList<String> getRunningPackageList(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // getRunningAppProcesses may return null; that case skips the loop and yields an empty
        // list.
        List<ActivityManager.RunningAppProcessInfo> listRunningProcess = am.getRunningAppProcesses();

        String packagename[] = null;
        ArrayList<String> runningPackageList = new ArrayList<String>();
        if (listRunningProcess != null) {
            int iMax = listRunningProcess.size();

            for (int i = 0; i < iMax; i++) {
                ActivityManager.RunningAppProcessInfo currProcess = listRunningProcess.get(i);

                packagename = currProcess.pkgList;
                Log.d("SettingUtils", "currProcess.processName :>>" + currProcess.processName);
                // Several processes can share a package, so each name is added once, in first-seen
                // order; contains is a linear scan, so the cost grows with the square of the
                // number of packages.
                for (int k = 0; k < packagename.length; k++) {
                    Log.d("SettingUtils", "packagename list        :>>" + packagename[k].toString());
                    if (!runningPackageList.contains(packagename[k])) {
                        runningPackageList.add(packagename[k]);
                    }
                }
            }
        }
        return runningPackageList;
    }

    /**
     * @param mcontext
     * @return false denotes that none of the more settings is supported, e.g. <br/>
     * 1. System does not has modifiable keep_screen attribute; <br/>
     * 2. Do not support keyLight <br/>
     * 3. do not support prevent screen lightOn setting < br/> 4.do not support powerbtn
     * setting < br/> 5.do not support powercontrol setting
     */
    public static boolean isMoreSettingAvliable(Context mcontext) {
        ModeSettings mModeSetting = new ModeSettings(mcontext);
        Boolean mIsSupportKeyLight = mModeSetting.isKeyLightSupported();
        Boolean mIsPowerBtnAvoidSupported = mModeSetting.isPowerBtnAvoidSupported();
        // Power control counts only when the mode settings allow it and PowerOnOffSetting does not
        // report its own power on/off support, so the two features never both count here.
        Boolean mIsPowerControlSupported = mModeSetting.isPowerControlSupported()
                && !PowerOnOffSetting.isSupportPowerOnOff(mcontext);
        Boolean mIsSmartLedSupported = mModeSetting.isSmartLedSupported();

        Boolean mIsSystemHasKeepScreenOn = mModeSetting.getCanModifySystemKeepScreenOnState();
        ScreenOnInterceptProxy mSoiProxy = new ScreenOnInterceptProxy();
        Boolean mIsCanProhibitScreenOnWhenNofity = mSoiProxy.isInterceptValid(mcontext);

        Boolean mIsWinAniSupport = mModeSetting.isWindowAniSupported(mcontext);

        // Any one of the seven checks being true is enough; all of them were already evaluated
        // into locals, so every check runs even when the first is true.
        if (mIsSystemHasKeepScreenOn || mIsSupportKeyLight || mIsCanProhibitScreenOnWhenNofity
                || mIsPowerBtnAvoidSupported || mIsPowerControlSupported || mIsSmartLedSupported
                || mIsWinAniSupport) {
            return true;
        } else
            return false;
    }

    /**
     * @param mContext {@link Context}
     * @return {@link String} which indicate the top pkg name
     */
    public static String getTopActivity(Context mContext) {
        String pkgName = "";
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Requests at most one task, the most recent, whose top activity's package is returned.
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);

        // With no task info the method returns the empty string set above, never null.
        if (taskInfos != null && taskInfos.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
            if (taskInfo != null) {
                pkgName = taskInfo.topActivity.getPackageName();
                PowerLog.d("SettingUtils", "TOP PKG NAME IS:  " + pkgName);
            }

        }
        return pkgName;
    }

    /**
     * @return status map of the modes, with fixed initial values for some of them
     */
    public static Map<String, Integer> getNetModeStatusMap() {
        // Uses the application instance, so no Context parameter is needed.
        ModeSettings setting = new ModeSettings(PowerCenterApplication.getInstance());
    //根据mode name来读取值。
        List<String> modeList = ModeSettings.ModeBaseConfig.getModeConfigList();
        int value = 0;
        Map<String, Integer> map = new HashMap<String, Integer>(modeList.size());

        // Each configured mode name maps to its stored state from ModeSettings.getState.
        for (String key : modeList) {
            value = setting.getState(key);
            map.put(key, value);
        }
        // initial brightness
        map.put("brightness", 5);
        // initial timeout
        map.put("timeout", 2);
        // initial autorotate status
        map.put("autorotate", 0);
        // initial vibrator status
        map.put("vibrator", 0);
        // initial bluetooth status
        map.put("bluetooth", 0);
        // initial autosync status
        int value1 = 1;
        map.put("autosync", value1);
        // initial airplane
        map.put("airplane", 0);

        return map;
    }

    public static boolean isTdorRowProject(Context mContext) {

        boolean result = false;
        String optr = SystemPropertiesEx.get("ro.operator.optr");

        String channelKey = SettingUtils.getSusChannel(mContext);

        // Since && binds tighter than ||, this reads as channel TD, or channel ROW, or (optr
        // non-null and equal to OP01); all three compares are case-sensitive.
        if (channelKey.equals("TD") || channelKey.equals("ROW") || (null != optr) && optr.equals("OP01")) {

            result = true;
        }

        return result;
    }

    public static String getSusChannel(Context mContext) {
        String sustext = "";
        ApplicationInfo ai;
        try {
            ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);

            // SUS_CHANNEL is read from the app's own manifest meta-data; if the package lookup
            // fails, the empty default is kept.
            sustext = ai.metaData.getString("SUS_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sustext;
    }


    public static void updateFeatureEnabler(Context context) {
        FeatureEnabler enabler = new FeatureEnabler(context);
        // The raw FeatureEnabler network value is logged and then stored unchanged under
        // enable_network in the Feature preferences.
        int result = enabler.getNetFeature();
        PowerLog.d("SettingUtils", "updateFeatureEnabler result=" + result);
        Preferences.Feature.saveIntValue(context, "enable_network", result);
    }
}
