/*
 * Answers device-capability questions from system properties, settings values, build fields and
 * the package manager. System properties are read through SystemPropertiesEx, which reaches the
 * hidden platform class by reflection and yields null when the lookup fails; methods that
 * dereference the value catch every exception and fall back to a default. Platform detection is
 * layered: getPlatformInfo reads the raw hardware name, getPlatformInfoStr maps it to a family,
 * and isSetDeviceREBootSupport decides from that family. The Wi-Fi naming helpers rewrite
 * user-visible text according to a certification property.
 */
package com.lenovo.jarsupport;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.lenovo.jarsupport.adapter.clazz.ex.SystemPropertiesEx;
import com.lenovo.jarsupport.project.propertity.ProjectParamWrapper;

import java.util.List;

public class CommonUtils {
    /**
     * Property keys whose values are compared against "pass" and "no".
     */
    private static String WIFI_QUAL = "ro.lenovo.wificert";
    private static String BT_BQB = "ro.lenovo.bqb";
    private static String BT_DEVICES = "ro.lenovo.device";

    /**
     * Returns true when the BQB property is "pass" and false when it is "no". For any other value
     * the device property decides in the same way, and any value there other than "pass" gives
     * false. A null property value throws inside the try, which also gives false.
     */
    public static boolean getblueToothBQBEnable() {
        try {
            String v= SystemPropertiesEx.get(BT_BQB);
            if (v.equals("pass")) {
                return true;
            }else if(v.equals("no")) {
                return false;
            }else {
                v = SystemPropertiesEx.get(BT_DEVICES);
                if (v.equals("pass")) {
                    return true;
                }else if(v.equals("no")) {
                    return false;
                }else {
                    return false;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    public static TextView getWIFIEnable(TextView tv) {
        try {
            String v= SystemPropertiesEx.get(WIFI_QUAL);
            if (v.equals("pass")) {
                // The text is cast to String. If the view holds styled text the cast throws, the
                // catch logs it, and the view is returned unchanged.
                String tvv= (String) tv.getText();
                tv.setText(tvv.replace("WLAN", "Wi-Fi"));
            }else if(v.equals("no")) {
                String tvv= (String) tv.getText();
                // The "no" branch rewrites both "Wi-Fi" and lowercase "wifi", so "Wi-Fi and wifi"
                // becomes "WLAN and WLAN". A value other than "pass" or "no" leaves the text
                // untouched.
                tv.setText(tvv.replace("Wi-Fi", "WLAN").replace("wifi","WLAN"));
            }
            return tv;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tv;
    }

    /**
     * Same rewriting as the TextView overload. Any exception is caught, and whatever WifiString
     * holds at that point is returned.
     */
    public static String getWIFIEnable(String WifiString) {
        try {
            String v= SystemPropertiesEx.get(WIFI_QUAL);
            if (v.equals("pass")) {
                String tvv= WifiString;
                WifiString=tvv.replace("WLAN", "Wi-Fi");
            }else if(v.equals("no")) {
                String tvv= WifiString;
                WifiString=tvv.replace("Wi-Fi", "WLAN");
                tvv= WifiString;
                WifiString=tvv.replace("wifi", "WLAN");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return WifiString;
    }

    /**
     * if current project adapter "Proximity switch", can set the switch with this method
     *
     * @param mContext
     * @param enable :true -- enable Proximity switch; false -- disable Proximity switch
     */
    public static void setProximityEnable(Context mContext,boolean enable){
        Log.d("CommonUtils","CommonUtils.setProximityEnable,enable:" + enable);
        Intent intent = new Intent();
        intent.setAction("action.sys.unlock.proximity.status.changed");
        // The flag travels as the string "true" or "false", not as a boolean extra.
        intent.putExtra("enable", enable ? "true" : "false");
        mContext.sendBroadcast(intent);
    }

    /**
     * check current project adapter "Proximity switch" or not
     */
    public static boolean isProximityEnableSupport(){
        boolean result = false;
        // Only the project name "altai" counts as supporting the switch.
        if(getProducttInfoStr().equals("altai")){
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public static boolean isFlightModeSettingSupport(Context context){
        // Supported below API level 17 or for a system app. An unparsable SDK string counts as
        // level 10000, so in that case only the system-app check decides.
        return getSDKVersionNumber() < 17 || isSystemApp(context);
    }

    public static int getSDKVersionNumber() {
        int sdkVersionNum = 10000;

        try {
            sdkVersionNum = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            // keep the default when the SDK string is not a number
        }
        Log.d("devtag1", "getSDKVersionNumber sdkVersion:" + sdkVersionNum);
        return sdkVersionNum;
    }

    public static boolean isSystemApp(Context mContext) {
        boolean isSysApp = true;
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo pi = pm.getApplicationInfo(mContext
                    .getPackageName(), PackageManager.GET_META_DATA);
            // An app counts as a system app if either the system flag or the updated-system-app
            // flag is set. A package the manager cannot find counts as not a system app.
            if ((pi.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    && (pi.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                isSysApp = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isSysApp = false;
        }
        return isSysApp;
    }

    private static String getPlatformInfo() {
        String platformInfo= SystemPropertiesEx.get("ro.hardware");
        // A null or empty hardware name becomes "unknown", which getPlatformInfoStr then maps to
        // "original".
        if(platformInfo == null || TextUtils.isEmpty(platformInfo)){
            Log.d("devtag1", "hasOperatorNumeric sim1, no subscription --> no data service");
            platformInfo = "unknown";
        }
        return platformInfo;
    }

    public static boolean isSetDeviceREBootSupport(){
        String platformName = getPlatformInfoStr();
        // Only the "mtk" family returns true; "qcom", "intel" and "original" all return false.
        if(platformName.equals("qcom")){
            return false;
        } else if(platformName.equals("mtk")) {
            return true;
        } else if(platformName.equals("intel")) {
            return false;
        } else {
            return false;
        }
    }

	public static boolean isBatteryRecalibrateSupport(Context mContext){
		boolean ReState = false;
		// Two named devices are excluded outright. On any other device the "BatteryCalistatus"
		// setting must be 0, 1 or 2; the -1 default for a missing setting gives false.
		if ("Lenovo A516".equals(android.os.Build.MODEL) || "A850_ROW".equals(android.os.Build.DEVICE)){
			ReState = false;
		}else{
			int RecalibrateSupport = android.provider.Settings.System.getInt(mContext.getContentResolver(), "BatteryCalistatus", -1);
			if(RecalibrateSupport >=0 && RecalibrateSupport < 3){
				ReState = true;
			}
		}
		return  ReState;
	}
    public static boolean isAutomaticBacklightCurveSupport(Context mContext){
        boolean autostate = false;
        String ProjectName=android.os.Build.PRODUCT;
        // The two listed products are supported regardless of settings. Otherwise
        // "smart_brightness_mode" must be positive, and a missing setting reads as -1.
        if ("S960".equals(ProjectName)
                || "P780".equals(ProjectName)){
            autostate = true;
        }else{
            int abl = android.provider.Settings.System.getInt(mContext.getContentResolver(), "smart_brightness_mode", -1);
            if(abl > 0){
                autostate = true;
            }
        }
        return autostate;
    }

    public static boolean isAlarmExtendFunctionSupport(Context mContext){
        boolean barrow = false;
            int borrow = android.provider.Settings.System.getInt(mContext.getContentResolver(),"alarm_monitor" ,-1);
            // Only the exact value 1 enables the feature; the -1 default and any other value give
            // false.
            if(borrow == 1){
                barrow = true;
            }
        return  barrow;
    }

    public static String getPlatformInfoStr(){
        String platformName = "";
        String platformInfo = getPlatformInfo();

        // The checks run in order. An exact "qcom" matches first, then any name containing "mt"
        // (for example "mt6589") maps to "mtk", and "ctp_pr1" maps to "intel". Everything else,
        // including "unknown", maps to "original".
        if(platformInfo.equals("qcom")){
            platformName = "qcom";
        } else if(platformInfo.contains("mt")) {
            platformName = "mtk";
        } else if(platformInfo.equals("ctp_pr1")) {
            platformName = "intel";
        } else {
            platformName = "original";
        }

        return platformName;
    }

    public static String getProducttInfoStr(){
        return ProjectParamWrapper.getProjectNameStr();
    }

    /**
     * check whether system smart LED supported
     *
     * @param mContext
     */
    public static boolean isSystemSmartLedSupported(Context mContext){
        boolean supported = false;
        if(mContext != null){
            try{
                PackageManager pm = mContext.getPackageManager();
                Intent intent = new Intent();
                intent.setClassName("com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings");
                // The explicit component is only resolved, not started, so support means the
                // activity resolves. A null context or no match gives false.
                List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if(resolveInfo.size() > 0){
                    supported = true;
                }
            }catch(ActivityNotFoundException ae){
                ae.printStackTrace();
            }
        }
        return supported;
    }
}
