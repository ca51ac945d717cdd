/*
 * Static checks that decide which power features and wording a device gets. They read system
 * properties through SystemPropertiesReflect, Settings.System values, the build model or product
 * name, and the PackageManager. Most checks return false when a value is missing or an exception
 * occurs. The WLAN helpers swap between "WLAN" and "Wi-Fi" depending on the wificert property, and
 * getPlatformType maps ro.hardware to the platform name that isMtkPlatform tests.
 */
package com.lenovo.powercenter.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.core.system.wrapper.SystemPropertiesReflect;

import java.util.List;

public final class DeviceFeatureUtils extends DataSet {

    public static boolean isBqbPass() {
        boolean bqbPass = true;

        // The bqb property decides when it is "pass" or "no"; any other value falls back to the
        // device property with the same two values. Anything else, or any exception while reading
        // or comparing, gives false.
        try {
            String lenovoBqb = SystemPropertiesReflect.getProperty("ro.lenovo.bqb");

            if (lenovoBqb.equals("pass")) {
                bqbPass = true;
            } else if (lenovoBqb.equals("no")) {
                bqbPass = false;
            } else {
                String lenovoDevice = SystemPropertiesReflect.getProperty("ro.lenovo.device");
                if (lenovoDevice.equals("pass")) {
                    bqbPass = true;
                } else if (lenovoDevice.equals("no")) {
                    bqbPass = false;
                } else {
                    bqbPass = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bqbPass = false;
        }
        return bqbPass;
    }

    public static TextView replaceWlanText(TextView v) {
        try {
            String wificert = SystemPropertiesReflect.getProperty("ro.lenovo.wificert");
            // On "pass", WLAN becomes Wi-Fi; otherwise Wi-Fi and lowercase wifi become WLAN. The
            // cast expects getText to return a String; any other CharSequence makes it throw, and
            // the catch leaves the text unchanged.
            if (wificert.equals("pass")) {
                String wlanvalue = ((String) v.getText()).replace("WLAN", "Wi-Fi");
                v.setText(wlanvalue);
            } else {
                String wlanvalue = ((String) v.getText()).replace("Wi-Fi", "WLAN");
                wlanvalue = wlanvalue.replace("wifi", "WLAN");
                v.setText(wlanvalue);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Same swap as replaceWlanText, on a plain string. On an exception, such as a null title, the
     * string is returned as far as it had been replaced.
     */
    public static String replaceWlanString(String titleString) {
        try {
            String wificert = SystemPropertiesReflect.getProperty("ro.lenovo.wificert");
            if (wificert.equals("pass")) {
                titleString = titleString.replace("WLAN", "Wi-Fi");
            } else {
                titleString = titleString.replace("Wi-Fi", "WLAN");
                titleString = titleString.replace("wifi", "WLAN");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return titleString;
    }

    public static boolean isAirplaneSwitchSupported(Context context) {
        // 如果sdk版本小于17 或者是系统应用都支持定时开关飞行模式
        boolean result;
        // An unparsable SDK string counts as 10000, so only a system app then qualifies.
        boolean sdkfalag = getSdkVersion() < 17;
        boolean systemflag = isSystemApp(context);
        result = sdkfalag || systemflag;
        PowerLog.logIfEnabled("Timing mode switch ", "Switch to airplane mode-supports:The application system ("
                + (systemflag ? " Meet " : " do not meet ") + ") or "
                + " SDK version: " + (sdkfalag ? "Satisfaction" : "do not meet"));
        return result;
    }

    public static int getSdkVersion() {
        int sdkVersion = 10000;//错误时默认较高版本
        try {
            // SDK is the level as a string; for example, "16" parses to 16.
            sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            //Ignore
        }
        Log.d("devuser1", "getSDKVersionNumber sdkVersion:" + sdkVersion);
        return sdkVersion;
    }

    public static boolean isSystemApp(Context context) {
        boolean isSysApp = true;//是否是系统应用,默认是
        //获取包管理者
        PackageManager pm = context.getPackageManager();
        try {
            //获取应用程序信息,第二个参数代表的是旗标
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            //判断是否是系统应用
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                //用户应用
                isSysApp = false;
            } else {
                //系统应用
                isSysApp = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found counts as not a system app.
            e.printStackTrace();
            isSysApp = false;
        }
        return isSysApp;
    }

    public static boolean isMtkPlatform() {
        // True only when ro.hardware is not exactly "qcom" but contains "mt"; every other result
        // gives false.
        String platform = getPlatformType();
        if (platform.equals("mtk")) {
            return true;
        } else if (platform.equals("qcom")) {
            return false;
        } else if (platform.equals("intel")) {
            return false;
        }
        return false;
    }

    public static boolean isBatteryCalibrationSupported(Context mContext) {
        boolean BatteryCalibrationSupported = false;
        // Two listed devices are excluded outright; others qualify when the BatteryCalistatus
        // setting is 0, 1 or 2, and a missing setting reads as -1.
        if (!"Lenovo A516".equals(android.os.Build.MODEL) && !"A850_ROW".equals(android.os.Build.DEVICE)) {
            int RecalibrateSupport = android.provider.Settings.System.getInt(
                    mContext.getContentResolver(), "BatteryCalistatus", -1);
            if (RecalibrateSupport >= 0 && RecalibrateSupport < 3)
                BatteryCalibrationSupported = true;
        }
        return BatteryCalibrationSupported;
    }

    public static boolean isSmartBrightnessSupported(Context mContext) {
        String Model = android.os.Build.PRODUCT;
        boolean Supported = false;
        // Two listed product names always qualify; otherwise smart_brightness_mode must be above
        // 0, and a missing setting reads as -1.
        if ("S960".equals(Model) || "P780".equals(Model))
            Supported = true;
        else if (android.provider.Settings.System.getInt(
                mContext.getContentResolver(), "smart_brightness_mode", -1) > 0)
            Supported = true;
        return Supported;
    }

    public static boolean isAlarmMonitorEnabled(Context mContext) {
        // Only the exact value 1 enables it; a missing setting reads as -1.
        int enalbe = android.provider.Settings.System.getInt(mContext.getContentResolver(), "alarm_monitor", -1);
        if (enalbe == 1)
            return true;
        return false;
    }

    private static String getHardwarePlatform() {
        String platform = SystemPropertiesReflect.getProperty("ro.hardware");
        // A null or empty property becomes "unknown", so callers can use equals without a null
        // check.
        if (platform == null || TextUtils.isEmpty(platform)) {
            Log.d("devuser1", "hasOperatorNumeric sim1, no subscription --> no data service");
            platform = "unknown";
        }
        return platform;
    }

    public static String getPlatformType() {
        String platform = getHardwarePlatform();
        // Order matters: the exact "qcom" test runs before the substring test. Any value
        // containing "mt", such as "mt6589", maps to mtk, and "unknown" maps to original.
        if (platform.equals("qcom")) {
            return "qcom";
        } else if (platform.contains("mt")) {
            return "mtk";
        } else if (platform.equals("ctp_pr1")) {
            return "intel";
        } else {
            return "original";
        }
    }

    /**
     * Check whether the Lenovo application Light Settings is installed.
     *
     * @param mContext
     * @return true for the Light Settings is installed, otherwise returns
     * false.
     */
    public static boolean hasLightSettings(Context mContext) {
        boolean bFound = false;
        // A null context, or no activity matching the explicit component, gives false.
        if (mContext != null) {
            try {
                PackageManager packageManager = mContext.getPackageManager();

                Intent intent = new Intent();
                intent.setClassName("com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings");

                List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                if (apps.size() > 0) {
                    bFound = true;
                }

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return bFound;
    }

    public static boolean hasButtonBrightness(Context mContext) {
        // Two listed models never have it; others need button_brightness_mode in 0 to 2, and a
        // missing setting reads as -5.
        if ("Lenovo A850".equals(android.os.Build.MODEL) || "Lenovo A766".equals(android.os.Build.MODEL))
            return false;
        int key_brightness_auto_mode = android.provider.Settings.System.getInt(
                mContext.getContentResolver(), "button_brightness_mode", -5);
        if (key_brightness_auto_mode < 3 && key_brightness_auto_mode >= 0) {
            return true;
        }
        return false;
    }
}
