/*
 * Static helpers for system-level power settings. They switch the smart brightness mode in
 * Settings.System, and they open device screens only when the target activity resolves. Others
 * list running packages and the top task, read the build channel from manifest metadata, and
 * gather the mode state map and feature availability from ModeSettings. No state is shared between
 * calls; several of the Context-taking methods throw IllegalArgumentException on a null context.
 */
package com.lenovo.powercenter.upgrade;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.core.system.wrapper.SystemPropertiesReflect;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.FeatureHelper;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.settings.ScreenOnInterceptProxy;
import com.lenovo.powercenter.support.PowerOnOffSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SettingUtils implements Constants
{
	public static final String[] protectedPackages =
	{ "com.lenovo.powercenter" };
	public static final String[] trustedPackages =
	{ "com.lenovo.powercenter" };

	public static void enableAutoBacklight(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		PowerLog.logIfEnabled("Automatic backlight ", "前置检查");

		ModeSettingsHelper mSettingsHelper = new ModeSettingsHelper(context);
		// Writes mode 2 only when the user's auto-backlight option is on, the device supports
		// smart brightness and the setting is not already 2, so repeated calls do not rewrite it.
		if (mSettingsHelper.isAutoBacklightOn()
				&& (DeviceFeatureUtils.isSmartBrightnessSupported(context) == true)
				&& (2 != getBrightnessMode(context)))
		{
			PowerLog.logIfEnabled("Automatic backlight ", "生效");
			Settings.System.putInt(context.getContentResolver(), "smart_brightness_mode", 2);
		}
	}

	public static void disableAutoBacklight(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		// Any value other than 0, including -1 for a missing setting, is overwritten with 0.
		if (getBrightnessMode(context) != 0)
		{
			Settings.System.putInt(context.getContentResolver(), "smart_brightness_mode", 0);
		}
	}
    
    public static int getBrightnessMode(Context context)
    {
		if (context == null) {
			throw new IllegalArgumentException();
		}

        // -1 is returned when the key is absent, which is neither of the values 0 or 2 written
        // above.
        return Settings.System.getInt(context.getContentResolver(), "smart_brightness_mode", -1);
    }
    
    public static boolean canResolveActivity(Context context, String pkg, String cls)
    {
      PackageManager pm = context.getPackageManager();
      Intent intent = new Intent();
      intent.setClassName(pkg, cls);
      // 65536 is PackageManager.MATCH_DEFAULT_ONLY, limiting matches to activities that accept the
      // default category; an empty result means the screen cannot be opened.
      List<ResolveInfo> list = pm.queryIntentActivities(intent, 65536);
      return list.size() > 0;
    }

	/**
	 * Prefers the MediaTek scheduled power on/off screen and falls back to the Settings alarm
	 * clock activity. If neither resolves, it returns without starting anything.
	 */
	public static void goPowerControl(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		try {
			Intent temp = new Intent();
			if (canResolveActivity(context, "com.mediatek.schpwronoff", "com.mediatek.schpwronoff.AlarmClock")) {
				temp.setClassName("com.mediatek.schpwronoff", "com.mediatek.schpwronoff.AlarmClock");
			} else if (canResolveActivity(context, "com.android.settings",
					"com.android.settings.Settings$AlarmClockActivity")) {
				temp.setClassName("com.android.settings", "com.android.settings.Settings$AlarmClockActivity");
			} else {
				return;
			}
			// The resolve check can pass and startActivity still fail, so
			// ActivityNotFoundException is caught and printed.
			context.startActivity(temp);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void goSmartLed(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		try {
			Intent temp = new Intent();
			// Only one target is tried; without it the method returns without starting anything.
			if (canResolveActivity(context, "com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings")) {
				temp.setClassName("com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings");
			} else {
				return;
			}
			context.startActivity(temp);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void setPowerBtnAvoid(Context context, final boolean isPowerAvoid) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		CommonUtils.setProximityEnable(context, isPowerAvoid);
	}
    
	public static ArrayList<String> getRunningPackages(final Context mContext) 
	{
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> listRunningProcess = am.getRunningAppProcesses();
		ArrayList<String> runningPackageList = new ArrayList<String>();
	  
		// getRunningAppProcesses may return null, in which case an empty list comes back.
		if (listRunningProcess == null) 
		{
			return runningPackageList;
		}
		else
		{
			for (ActivityManager.RunningAppProcessInfo currProcess : listRunningProcess) 
			{
	        	String [] packagenames = currProcess.pkgList;
			    Log.d("SettingUtils", "currProcess.processName :>>" + currProcess.processName);
			    
	        	for(String packagename : packagenames)
	        	{
	        		Log.d("SettingUtils", "packagename list        :>>" + packagename);
	        		// A package listed by several processes is added once, in first-seen order;
	        		// the contains check makes this quadratic in the number of packages.
	        		if (!runningPackageList.contains(packagename))
	        		{
	        			runningPackageList.add(packagename);
	        		}
	        	}
			}
		}

		return runningPackageList;
	}
	
	public static String getTopPackageName(Context mContext)
	{
    	String pkgName = "";
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent; with none, the empty string is returned.
        List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);   

        if (null != taskInfos && taskInfos.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
            if (taskInfo != null) {
            	pkgName = taskInfo.topActivity.getPackageName();
                PowerLog.logDebug("SettingUtils", "TOP PKG NAME IS: " + " " + pkgName);
            }
        }    

        return pkgName;
    }
	
	public static boolean isOverseasOperator(Context mContext)
	{
		String optr = SystemPropertiesReflect.getProperty("ro.operator.optr");
		
		String channelKey = getChannel(mContext);
		
		// True for channel TD or ROW or for operator property OP01; a null property only fails the
		// last test.
		if (channelKey.equals("TD") || channelKey.equals("ROW") || ((optr != null) && optr.equals("OP01")))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static String getChannel(Context mContext)
	{
		String channelKey = "";
		try
		{
			ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
					// Reads the SUS_CHANNEL entry of the application metadata; if the package
					// lookup fails, the empty string is returned.
					channelKey = applicationInfo.metaData.getString("SUS_CHANNEL");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return channelKey;
	}
	
	/**
	 * Update feature enabler for current exist network changes
	 * @param context
	 */
	public static void updateFeatureEnabler(Context context) {
		// The network result from NetFeatureEnabler is stored as it is in the feature preferences.
		NetFeatureEnabler enabler = new NetFeatureEnabler(context);
		int result = enabler.getNetwork();
		PowerLog.logDebug("SettingUtils", "updateFeatureEnabler result="+result);
		FeatureHelper.FeaturePrefs.setNetworkEnabled(context, result);
	}

    /**
     * @return status map of the modes, with fixed initial values for some of them
     */
    public static Map<String, Integer> getNetModeStatusMap() {
        ModeSettings setting = new ModeSettings(PowerCenterApplication.getInstance());
        List<String> modeList = ModeSettings.ModeBaseConfig.getModeConfigList();
        Map<String, Integer> map = new HashMap<String, Integer>(modeList.size());
        for (String key : modeList) {
            map.put(key, setting.getState(key));
        }
        // These puts run after the loop, so the fixed values replace any state read for the same
        // keys.
        map.put("brightness", 5);
        map.put("timeout", 2);
        map.put("autorotate", 0);
        map.put("vibrator", 0);
        map.put("bluetooth", 0);
        map.put("autosync", 1);
        map.put("airplane", 0);
        return map;
    }

    /** True when any of the extra power settings the more-settings screen offers is available. */
    public static boolean isMoreSettingAvliable(Context mcontext) {
        ModeSettings mModeSetting = new ModeSettings(mcontext);
        // Power control counts only when it is supported and the separate power on/off support is
        // absent.
        boolean mIsPowerControlSupported = mModeSetting.isPowerControlSupported()
                && !PowerOnOffSetting.isSupportPowerOnOff(mcontext);
        return mModeSetting.getCanModifySystemKeepScreenOnState() || mModeSetting.isKeyLightSupported()
                || new ScreenOnInterceptProxy().isInterceptReady(mcontext)
                || mModeSetting.isPowerBtnAvoidSupported() || mIsPowerControlSupported
                || mModeSetting.isSmartLedSupported() || mModeSetting.isWindowAniSupported(mcontext);
    }
}
