/*
 * Estimates remaining battery time from the current charge level and the current draw implied by
 * the device settings. It then optionally blends in a history-based estimate, stores the result as
 * "hours:minutes" under "time_remain" in "recordPrefs", and broadcasts an update. saveEstimate
 * drives the whole path. calculateLifeTime divides the remaining charge by getEnvFactor plus the
 * "normal" case factor, boosts the result for each enabled saving feature, and applies
 * getCorrectionRatio. calculateSmartLifeTime then weights in EnduranceSmartCalculator's learned
 * figure. getAppConsume writes its factor back to the same preferences on each pass, and
 * isInQuietHours is a standalone static clock check.
 */
package com.lenovo.powercenter.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class BatteryLifeEstimator extends DataSet {
    private final Context context;
    private BatteryInfo batteryMonitor = null;
    private final int updateIntervalSeconds = 10;
    private ModeSettingsHelper settings;

	/**
	 * Compares minutes since midnight. When start < end, the window is same-day and excludes its
	 * end. When start > end, it wraps past midnight: 22:00–07:00 gives start 1320 and end 420, so
	 * 23:30 (1410) matches through current >= start and 06:59 (419) matches through current < end.
	 * A null config, or equal start and end, returns false.
	 */
	public static boolean isInQuietHours(final TimerSwitcher config) {
		if (config != null) {
			final GregorianCalendar now = new GregorianCalendar();
			int t_mCurHour = now.get(Calendar.HOUR_OF_DAY);
			int t_mCurMin = now.get(Calendar.MINUTE);
			int start = config.startHour * 60 + config.startMinute;
			int end = config.endHour * 60 + config.endMinute;
			int current = t_mCurHour * 60 + t_mCurMin;
			if (start < end) {
				if (current >= start && current < end) {
					return true;
				} else {
					return false;
				}
			} else if (start > end) {
				if (current >= start || current < end) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

    /**
     * Both the BatteryInfo singleton and the settings helper are read afresh on every estimate, so
     * the constructor caches no values.
     */
    public BatteryLifeEstimator(final Context context) {
        this.context = context;
        this.batteryMonitor = BatteryInfo.getInstance();
        settings = new ModeSettingsHelper(context);
    }

    /**
     * The id only appears in the log. Hours and minutes are stored without zero padding, so 5 h 3
     * min is saved as "5:3".
     */
    public void saveEstimate(int id) {

		int hours_and_min[] = calculateLifeTime();
		int hours[] = calculateSmartLifeTime(hours_and_min);
		SharedPreferences record_prefs = context.getSharedPreferences("recordPrefs", Context.MODE_APPEND);
		PowerLog.logIfEnabled("Charging standby Estimated ", "FROM ID="+id+"|calcBatteryLifeTime save:"+hours[0]+":"+hours[1]);
		ComUtils.putStringPref(record_prefs.edit(), "time_remain", hours[0]+":"+hours[1]);
		ComUtils.sendTimeUpdateBroadcast(context, 200);
       
    }

	public boolean isSmartModeEnabled() {
		return settings.isNetworkSwitchOn();
	}
	
	public boolean isClearAppEnabled(){
		return settings.isAppClearOn();
	}
	
	/**
	 * Mixes base and learned seconds by the static smartWeight percentage in integer math. For a
	 * 10 h base (36000 s), an 8 h learned figure (28800 s) and weight 20: (36000*80 +
	 * 28800*20)/100 = 34560 s, which is 9 h 36 min.
	 */
	private int[] calculateSmartLifeTime(final int hours_and_min[]){
		
		int seconds = hours_and_min[0] * 3600 + hours_and_min[1] * 60;
		if(context != null){
			ModeSettingsHelper mSettingsHelper = new ModeSettingsHelper(context);
			if(mSettingsHelper.isHabitLearnOn()){
				int smart_hours_and_min[] = EnduranceSmartCalculator.getSmartLifeTime(context);
				int secondsSmart = smart_hours_and_min[0] * 3600 + smart_hours_and_min[1] * 60;
				// getSmartLifeTime returns zero when there is no context, no list or 100 records
				// or fewer, so the base figure is kept unchanged; smartWeight is only refreshed on
				// the non-zero path.
				if(secondsSmart != 0){
					seconds = (seconds * (100 - EnduranceSmartCalculator.smartWeight)  + secondsSmart * EnduranceSmartCalculator.smartWeight) / 100;				
				}
				PowerLog.logDebug("CalEnduranceTime", "calcSmartLifeTime sSmartWeight = " + EnduranceSmartCalculator.smartWeight + " secondsSmart = " + secondsSmart);
			}		
		}
		// Splits seconds back into whole hours and leftover minutes, truncating: 34560 gives 9 and
		// (34560-32400)/60 = 36.
		int hour = seconds / 3600;
		int min = (seconds - hour * 3600) / 60;
		PowerLog.logDebug("CalEnduranceTime", "calcSmartLifeTime hour = " + hour + " minute = " + min);
		return new int[]{hour, min};
		
	}
	/**
	 * The result is in hours (0.0167 is one minute). Each enabled saving feature below adds 1%, or
	 * one minute when the estimate is under about 1.67 h. Mode 3 applies that boost six times plus
	 * 15%. The correction ratio and a 20% cut for mode 1 come last.
	 */
	private int[] calculateLifeTime() {
		final int env = getEnvFactor();
		int casefactor = getCaseFactor("normal");
		PowerLog.logIfEnabled("Charging standby Estimated ", "env:"+env+"|casefactor:" + casefactor);
		final int level = batteryMonitor.getLevel();
		// Integer math scales capacity by level: a rate of 2000 at 45% gives 900.
		int cur_power = DeviceConsumptions.getBatteryRate() * level / 100;
		
		double CurBatteryLifeTime = ((double) (cur_power)) / ((env+casefactor)*1.0);
		// Low levels shrink the estimate by 1.1 per point below 20: at level 10 it is divided by
		// 1.1^10, about 2.59; at 20 it is divided by 1.
		if(level <= 20){
			CurBatteryLifeTime = CurBatteryLifeTime / Math.pow(1.1, 20-level);
		}

		if(settings.isSmartCutOn()){		
			// extend by 1%, at least by one minute
			if(0.01 * CurBatteryLifeTime < 0.0167){
				CurBatteryLifeTime += 0.0167;
			}else{
				CurBatteryLifeTime *= 1.01;
			}
			PowerLog.logIfEnabled("Charging standby Estimated ", "time out cut:"+CurBatteryLifeTime);
		}
		
		// Same one-minute-or-1% boost as above, here for app clearing.
		if(isClearAppEnabled()){
			if(0.01 * CurBatteryLifeTime < 0.0167){
				CurBatteryLifeTime += 0.0167;
			}else{
				CurBatteryLifeTime *= 1.01;
			}
			PowerLog.logIfEnabled("Charging standby Estimated ", "ClearApp:"+CurBatteryLifeTime);
		}
		if(settings.isEyeLightOn()){
			if(0.01 * CurBatteryLifeTime < 0.0167){
				CurBatteryLifeTime += 0.0167;
			}else{
				CurBatteryLifeTime *= 1.01;
			}
			PowerLog.logIfEnabled("Charging standby Estimated ", "EyeKeeper:"+CurBatteryLifeTime);
		}		
		if(settings.isBlockScreenOnEnabled()){
			if(0.01 * CurBatteryLifeTime < 0.0167){
				CurBatteryLifeTime += 0.0167;
			}else{
				CurBatteryLifeTime *= 1.01;
			}
			PowerLog.logIfEnabled("Charging standby Estimated ", "InterceptScreenOn:"+CurBatteryLifeTime);
		}
		
		// The branch is chosen once before the loop, so a small estimate gets six minutes (0.1002
		// h) even if it passes 1.67 h midway. For 10 h: 10*1.01^6 ≈ 10.62, then ×1.15 ≈ 12.21 h.
		if(settings.getCurrentMode() == 3){
			if(0.01 * CurBatteryLifeTime < 0.0167){
				for(int i=0;i<6;i++){
					CurBatteryLifeTime += 0.0167;
				}
				PowerLog.logIfEnabled("Charging standby Estimated ", "Super Mode HourLifeTime <0.0167:"+CurBatteryLifeTime);
			}else{
				for(int i=0;i<6;i++){
					CurBatteryLifeTime *= 1.01;
				}
				PowerLog.logIfEnabled("Charging standby Estimated ", "Super Mode HourLifeTime >0.0167:"+CurBatteryLifeTime);
			}
			CurBatteryLifeTime *= 1.15;
			PowerLog.logIfEnabled("Charging standby Estimated ", "SUPER MODE:"+CurBatteryLifeTime);
		} 

		if(isSmartModeEnabled()){
			if(0.01 * CurBatteryLifeTime < 0.0167){
				CurBatteryLifeTime += 0.0167;
			}else{
				CurBatteryLifeTime *= 1.01;
			}
			PowerLog.logIfEnabled("Charging standby Estimated ", "NetWorkShutdown:"+CurBatteryLifeTime);
		}

		CurBatteryLifeTime = CurBatteryLifeTime * getCorrectionRatio();
		if(settings.getCurrentMode() == 1)
			CurBatteryLifeTime = CurBatteryLifeTime * 0.8;

		// Truncates the fractional hours to minutes: 12.21 h gives 12 h and 0.21*60 = 12.6, which
		// becomes 12 min.
		int min = (int) ((CurBatteryLifeTime - (int) CurBatteryLifeTime) * 60);
		int hour_and_min[] = new int[]{ (int) CurBatteryLifeTime, min };
		PowerLog.logIfEnabled("Charging standby Estimated ", "calculateLife envFac = " + env + " Hour = " + CurBatteryLifeTime + " Min = " + min);		
		return hour_and_min;
	}
	
	/**
	 * When "app_factor_enable" is 1 (the default), sums 50/importance over the running processes.
	 * A foreground process at importance 100 adds 0.5 and one at 400 adds 0.125. The total is
	 * truncated and saved as "clear_factor", with "battery_changed" reset to 0. Otherwise the
	 * previously saved factor is returned, or 0 if none was saved.
	 */
	private int getAppConsume(){
		int curFactor = 0;
		SharedPreferences record_prefs = context.getSharedPreferences("recordPrefs", Context.MODE_APPEND);
		int enbaleFactor = record_prefs.getInt("app_factor_enable", 1);
		if(enbaleFactor == 1){
			ActivityManager t_mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = t_mActivityManager.getRunningAppProcesses();
			float curFlo = 0;
			// A null process list leaves the factor at 0, and that 0 is still written to
			// preferences.
			if(runningAppProcesses != null){
				for(ActivityManager.RunningAppProcessInfo myt_mInfo : runningAppProcesses){
					curFlo += 50.0 / myt_mInfo.importance;
				} 
			}else{
				PowerLog.logDebug("AppConsume", " runningAppProcesses == null");
			}
			curFactor = (int)curFlo;
			ComUtils.putIntPrefs(
					record_prefs.edit(), 
					new String[]{"clear_factor","battery_changed"}, 
					new int[]{curFactor,0});
			PowerLog.logDebug("AppConsume", " app_factor_enable  Factor=" + curFactor);
		}else{
			curFactor = record_prefs.getInt("clear_factor", 0);
			PowerLog.logDebug("AppConsume", " app_factor_enable disable Factor=" + curFactor);
		}
		return curFactor;
	}
	
	/**
	 * Returns fixed values per usage case. Both callers in this class pass "normal", which blends
	 * idle and sleep currents at 10/90, or 5/95 on the two listed models. Any unknown case gives
	 * 0.
	 */
	private int getCaseFactor(final String cases) {
		if ("call".equals(cases)) {
            return 310;
        } else if ("net".equals(cases)) {
            return 410;
        } else if ("music".equals(cases)) {
            return 76;
        } else if ("movie".equals(cases)) {
            return 470;
        } else if ("standby".equals(cases)) {
            return 65;
        } else if("normal".equals(cases)){
        	if(Build.MODEL.equals("Lenovo K900_ROW") || Build.MODEL.equals("Lenovo K900")){
        		return (int) (DeviceConsumptions.idle * 0.05 + DeviceConsumptions.sleep * 0.95);
        	}
        	return (int) (DeviceConsumptions.idle * 0.1 + DeviceConsumptions.sleep * 0.9);
    	}else{
    		return 0;
    	}
    }

    /**
     * Adds one current figure per enabled feature. The radio counts whenever airplane mode is not
     * 1, and the running-app load is added last.
     */
    private int getEnvFactor() {
        int env = 0;
        final int real_brightness = settings.getScreenBrightness();
        // Brightness runs 0–255 in integer math: brightness 300 at brightness 128 gives 150.
        int ledCurrent = DeviceConsumptions.brightness * 10 * real_brightness / 255 / 10;
		// Auto brightness assumes a fixed level of 60. It subtracts initialMode only if
		// the result stays positive. The smart brightness step below still uses the manual
		// brightness value.
		if (settings.getSetting("brightness_mode") == 1) {
			ledCurrent = DeviceConsumptions.brightness * 10 * (30 + 30) / 255 / 10;
			if(ledCurrent > DeviceConsumptions.initialMode)
				ledCurrent -= DeviceConsumptions.initialMode;

			PowerLog.logDebug("CalEnduranceTime", "BRIGHTNESS_MODE  = " + DeviceConsumptions.initialMode);
		}
		PowerLog.logDebug("CalEnduranceTime", "ledCurrent = " + ledCurrent);
		// Smart brightness is applied to whichever ledCurrent was chosen above, including the
		// fixed auto-brightness value.
		ledCurrent = adjustForSmartBrightness(ledCurrent, real_brightness);
        env += ledCurrent;

		// Multiplies before dividing, so defaultLevel 40 with a timeout setting of 2 gives 80/4 =
		// 20.
		int timeout_screen = DeviceConsumptions.defaultLevel
				* settings.getSetting("timeout") / 4;
        env += timeout_screen;
        PowerLog.logDebug("CalEnduranceTime", "TIMEOUT_CASE  = " + timeout_screen);

		if (settings.getSetting("wifi") == 1) {
			env += DeviceConsumptions.wifi;
			PowerLog.logDebug("CalEnduranceTime", "WIFI  = " + DeviceConsumptions.wifi);
		}

		if (settings.getSetting("bluetooth") == 1) {
            env += DeviceConsumptions.bluetooth;
            PowerLog.logDebug("CalEnduranceTime", "BLUETOOTH  = " + DeviceConsumptions.bluetooth);
        }

        if (settings.getSetting("gps") == 1) {
            env += DeviceConsumptions.gps;
            PowerLog.logDebug("CalEnduranceTime", "GPS  = " + DeviceConsumptions.gps);
        }

        if (settings.getSetting("autosync") == 1) {
            env += DeviceConsumptions.sync;
            PowerLog.logDebug("CalEnduranceTime", "AUTOSYNC  = " + DeviceConsumptions.sync);
        }

        if (settings.getSetting("vibrator") == 1) {
            env += DeviceConsumptions.vibrator;
            PowerLog.logDebug("CalEnduranceTime", "VIBRATOR  = " + DeviceConsumptions.vibrator);
        }

        if (settings.getSetting("autorotate") == 1) {
            env += DeviceConsumptions.autoRotate;
            PowerLog.logDebug("CalEnduranceTime", "AUTOROTATE  = " + DeviceConsumptions.autoRotate);
        }

        if (1 != settings.getSetting("airplane")) {
            env += DeviceConsumptions.radio;
            PowerLog.logDebug("CalEnduranceTime", "RADIO_CASE  = " + DeviceConsumptions.radio);
        }

        if (settings.getSetting("data") == 1) {
            env += DeviceConsumptions.data;
            PowerLog.logDebug("CalEnduranceTime", "DATA  = " + DeviceConsumptions.data);
        }
        
		// Besides returning the load, this call rewrites "clear_factor" and "battery_changed" in
		// preferences.
		int clearApp = getAppConsume();
		env += clearApp;
        PowerLog.logDebug("CalEnduranceTime", "getAppConsume  = " +clearApp);
		
        return env;
    }
	
	/**
	 * Cuts the LED current to 5/6 (120 becomes 100) only when smart brightness is on and 5/6 of
	 * the brightness still exceeds 45. In integer math, that means brightness 56 or more: 55*5/6 =
	 * 45 fails, while 56*5/6 = 46 passes.
	 */
	private int adjustForSmartBrightness(int ledCurrent, int real_brightness) {
		if (settings.isBrightnessSwitchOn() && real_brightness > 45) {
			int LowBrightness = real_brightness * 5 / 6;
			if (LowBrightness > 45) {
				PowerLog.logIfEnabled("Charging standby Estimated ", "smartBrightness open ,reset Real ledCurrent = " + ledCurrent);
				ledCurrent = ledCurrent * 5 / 6;
			}
		}
		return ledCurrent;
	}
	
	/**
	 * Reference current for base usage at brightness 80, with three quarters of the timeout
	 * current plus vibrator, rotation and radio. It is scaled by endurance and divided by
	 * batteryRate*60.
	 */
	private double getCorrectionRatio() {
		double ratio = getCaseFactor("normal");
		ratio += DeviceConsumptions.brightness * 10.0 * 80.0 / 255.0 / 10.0;
		ratio += DeviceConsumptions.defaultLevel * 3.0 / 4.0;
		ratio += DeviceConsumptions.vibrator;
		ratio += DeviceConsumptions.autoRotate;
		ratio += DeviceConsumptions.radio;
		// Reference sum 200, endurance 600 and rate 2000 give 200*600/120000 = 1.0, which leaves
		// the estimate unchanged.
		ratio = ratio * DeviceConsumptions.endurance / (DeviceConsumptions.getBatteryRate()*60);
		PowerLog.logDebug("CalEnduranceTime", "ratio = " + ratio);
		return ratio;
    }
}
