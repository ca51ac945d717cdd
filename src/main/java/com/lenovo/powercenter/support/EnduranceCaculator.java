/*
 * Estimates remaining battery life in hours and minutes from the battery level and the
 * per-component costs in DeviceConsumptions, using either the live device settings (calculateLife)
 * or a stored power mode (calculateModeLifeRemain). Both run the same steps: capacity from level,
 * divided by a summed consumption factor, reduced below 20%, raised slightly for each enabled
 * saving switch, scaled by getRatio, then split into hours and minutes. calcSmartLifeTime then
 * blends that result with a history-based estimate when smart endurance is on. calcBatteryLifeTime
 * chains the "normal" path through the blend and stores the result. isInNightModeRange is a
 * standalone clock check.
 */
package com.lenovo.powercenter.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lenovo.powercenter.bean.ModeInfo;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.DeviceConsumptions;
import com.lenovo.powercenter.settings.EnduranceSmartCalculator;
import com.lenovo.powercenter.server.PowerModeDB;
import com.lenovo.powercenter.utils.PowerLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class EnduranceCaculator {
	private final Context mContext;
	/**
	 * Singleton that supplies the current battery level for every estimate.
	 */
	private BatteryInfo mBatteryInfo = null;
	/**
	 * Source of the saving switches and the live on/off states read by getEnvFactor and
	 * getModeFactor.
	 */
	private CapacityPreference mPreference = null;

	private final int SCREENON_FACTOR_EVERY_DAY = 10;

	/**
	 * Whether the current time of day lies inside the night mode range. The
	 * range may wrap around midnight.
	 * 
	 * @param config
	 *            the night mode configuration; null means not in range.
	 * @return true if the current time is inside the range.
	 */
	public static boolean isInNightModeRange(ModeSettings.NightModeConfig config) {
		boolean inRange = false;
		if (config != null) {
			GregorianCalendar now = new GregorianCalendar();
			int currentHour = now.get(Calendar.HOUR_OF_DAY);
			int currentMinute = now.get(Calendar.MINUTE);
			// Times are minutes since midnight, e.g. 22:30 gives 22 * 60 + 30 = 1350.
			int startTime = config.getStartHour() * 60 + config.getStartMin();
			int endTime = config.getEndHour() * 60 + config.getEndMin();
			int currentTime = currentHour * 60 + currentMinute;
			// A normal window is half-open, so 08:00-17:00 includes 16:59 but not 17:00. A window
			// with start after end wraps midnight: 22:00-06:00 (1320, 360) includes 23:00 (1380)
			// and 05:59 (359) but not 12:00. Equal start and end is never in range.
			if (startTime < endTime) {
				if (currentTime >= startTime && currentTime < endTime) {
					inRange = true;
				}
			} else if (startTime > endTime
					&& (currentTime >= startTime || currentTime < endTime)) {
				inRange = true;
			}
		}
		return inRange;
	}

	public EnduranceCaculator(Context context) {
		mContext = context;
		mPreference = new CapacityPreference(context);
		mBatteryInfo = BatteryInfo.getInstance();
	}

	/**
	 * Runs the "normal" case with live settings, blends it with history and saves it under
	 * "time_remain" in "recordPrefs".
	 */
	public void calcBatteryLifeTime() {
		int[] spareTime = calculateLife("normal");
		int[] lifeTime = calcSmartLifeTime(spareTime);
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				"recordPrefs", Context.MODE_APPEND);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stored as "hours:minutes", e.g. {4, 48} becomes "4:48".
		String ret = lifeTime[0] + ":" + lifeTime[1];
		String LIFETIME_REMAIN = "time_remain";
		Preferences.saveString(editor, LIFETIME_REMAIN, ret);
	}

	/**
	 * Calculate the spare battery life for the given power mode.
	 * 
	 * @param n
	 *            the id of the power mode.
	 * @return Returns an two integer array to get the spare battery life in
	 *         hours and minutes.
	 */
	public int[] calculateModeLifeRemain(int n) {
		// Same steps as calculateLife, but the settings come from power mode n through
		// getModeFactor, and the result is blended by calcSmartLifeTime before it is returned.
		double time = 0.0;
		int hour = 0;
		int min = 0;
		int caseFactor = getCaseFactor("normal");
		// Passing false keeps the mode's brightness and timeout cost in the factor.
		int modeFactor = getModeFactor(n, false);
		int level = mBatteryInfo.getLevel();
		// Integer math, e.g. rate 2000 at level 50 gives capacity 1000, and a factor sum of 250
		// gives 4.0 hours.
		int capacity = DeviceConsumptions.getBatteryRate() * level / 100;
		time = (double) capacity / (caseFactor + modeFactor);
		// At level 20 the divisor is 1; at level 10 it is 1.1^10, about 2.59, so 4.0 hours becomes
		// about 1.54.
		if (level <= 20) {
			time /= Math.pow(1.1, 20 - level);
		}
		// Each enabled switch adds either a flat 0.0167 hours or 1%. The clear-app test picks the
		// flat amount below 1.67 hours; the wakelock and network tests pick it below 0.835 hours.
		if (getClearAppSwitch()) {
			if (0.01 * time < 0.0167) {
				time += 0.0167;
			} else {
				time *= 1.01;
			}
		}
		if (getWakelockSwitch()) {
			if (0.02 * time < 0.0167) {
				time += 0.0167;
			} else {
				time *= 1.01;
			}
		}
		if (getNetWorkShutdownSwitch()) {
			if (0.02 * time < 0.0167) {
				time += 0.0167;
			} else {
				time *= 1.01;
			}
		}
		time *= getRatio();
		// Truncation drops the leftover seconds, e.g. 4.8 hours gives 4 h and 48 min.
		hour = (int) time;
		min = (int) ((time - hour) * 60);

		int[] lifetime = calcSmartLifeTime(new int[] { hour, min });
		PowerLog.d("CalEnduranceTime", "calculateModeLifeRemain mode = " + n
				+ " modeFac = " + modeFactor + " Hour = " + time + " Min = "
				+ min);
		return lifetime;
	}

	/**
	 * These switches are read from CapacityPreference on every call, so a changed setting affects
	 * the next estimate.
	 */
	public boolean getNetWorkShutdownSwitch() {
		return mPreference.getScreenLockNetWorkShutDownSwitch();
	}

	public boolean getClearAppSwitch() {
		return mPreference.getClearAppSwitch();
	}

	public boolean getWakelockSwitch() {
		return mPreference.getClearWakeLockSwitch();
	}

	/**
	 * Blends the formula estimate with the history estimate using smartWeight (0 to 100).
	 * Example: 4 h (14400 s), history 6 h (21600 s), weight 40 gives (14400 * 60 + 21600 * 40) /
	 * 100 = 17280 s = 4 h 48 min. With the switch off or no history, the input comes back with
	 * leftover seconds dropped.
	 */
	private int[] calcSmartLifeTime(int pDropTime[]) {
		// Works in whole seconds so the blend can be done in integer math.
		int curTotalSeconds = (pDropTime[0] * 3600 + pDropTime[1] * 60);
		int totalSeconds = curTotalSeconds;
		// With no context the input passes through unchanged, apart from leftover seconds.
		if (mContext != null) {
			ModeSettings mModeSetting = new ModeSettings(mContext);
			if (mModeSetting.getSmartEnduranceSwitch()) {
				int secondsSmart = 0;
				// This call must come first because it also sets smartWeight, which is read
				// below.
				int backSmart[] = EnduranceSmartCalculator
						.getSmartLifeTime(mContext);
				secondsSmart = backSmart[0] * 3600 + backSmart[1] * 60;
				if (secondsSmart != 0) {// ---> have data
					totalSeconds = (totalSeconds * (100 - EnduranceSmartCalculator.smartWeight) + secondsSmart
							* (EnduranceSmartCalculator.smartWeight)) / 100;
				}
				PowerLog.d("CalEnduranceTime", "calcSmartLifeTime sSmartWeight = "
						+ EnduranceSmartCalculator.smartWeight
						+ " secondsSmart = " + secondsSmart);
			}
		}
		// Splits seconds back into hours and minutes, e.g. 5000 s gives 1 h and (5000 - 3600) / 60
		// = 23 min.
		int hoursSmart = totalSeconds / 3600;
		int minuteSmart = (totalSeconds - hoursSmart * 3600) / 60;
		PowerLog.d("CalEnduranceTime", "calcSmartLifeTime hour = " + hoursSmart
				+ " minute = " + minuteSmart);
		int ret[] = new int[] { hoursSmart, minuteSmart };
		return ret;
	}

	/**
	 * Calculate the spare battery life from the current device settings.
	 * 
	 * @param n
	 *            the usage case, e.g. "normal", "call", "net", "music",
	 *            "movie" or "standby".
	 * @return Returns an two integer array to get the spare battery life in
	 *         hours and minutes.
	 */
	private int[] calculateLife(String n) {
		// Uses getEnvFactor, so the estimate reflects the device's current settings; an unknown
		// case name adds a case factor of 0.
		double time = 0.0;
		int hour = 0;
		int min = 0;
		int envFac = getEnvFactor();
		int caseFac = getCaseFactor(n);

		int level = mBatteryInfo.getLevel();

		int capacity = DeviceConsumptions.getBatteryRate() * level / 100;
		time = (double) capacity / (caseFac + envFac);

		// These steps repeat calculateModeLifeRemain line for line, so changing only one method
		// makes the two estimates drift apart.
		if (level <= 20) {
			time /= Math.pow(1.1, 20 - level);
		}

		if (getClearAppSwitch()) {
			if (0.01 * time < 0.0167) {
				time += 0.0167;
			} else {
				time *= 1.01;
			}
		}

		if (getWakelockSwitch()) {
			if (0.02 * time < 0.0167) {
				time += 0.0167;
			} else {
				time *= 1.01;
			}
		}

		if (getNetWorkShutdownSwitch()) {
			if (0.02 * time < 0.0167) {
				time += 0.0167;
			} else {
				time *= 1.01;
			}
		}

		time *= getRatio();

		hour = (int) time;
		min = (int) ((time - hour) * 60);
		// Returned without smart blending; calcBatteryLifeTime applies that step.
		int[] earnduranceRemainTime = { hour, min };
		PowerLog.d("CalEnduranceTime", "calculateLife envFac = " + envFac
				+ " Hour = " + time + " Min = " + min);
		return earnduranceRemainTime;
	}

	/**
	 * Estimates the load of running processes and caches it in "recordPrefs", capped at 15.
	 */
	private int getAppConsume() {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				"recordPrefs", Context.MODE_APPEND);
		int factor = 0;
		// When "app_factor_enable" is 1, or absent, the value is computed live and stored as
		// "clear_factor", and "battery_changed" is reset to 0. Otherwise the cached value is used,
		// or 0 if none was saved.
		if (sharedPreferences.getInt("app_factor_enable", 1) == 1) {
			ActivityManager am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = am
					.getRunningAppProcesses();
			if (procInfos != null) {
				float tmp_factor = 0.0F;
				for (ActivityManager.RunningAppProcessInfo appProcessInfo : procInfos) {
					// Lower importance values weigh more, e.g. importance 100 adds 0.5 and 400
					// adds 0.125.
					tmp_factor += 50.0 / appProcessInfo.importance;
				}
				factor = (int) tmp_factor;
			} else {
				PowerLog.d("AppConsume", " runningAppProcesses == null");
			}

			String[] keys = new String[] { "clear_factor", "battery_changed" };
			int[] values = new int[] { factor, 0 };
			SharedPreferences.Editor editor = sharedPreferences.edit();
			Preferences.saveInts(editor, keys, values);
			PowerLog.d("AppConsume", " app_factor_enable  Factor=" + factor);
		} else {
			factor = sharedPreferences.getInt("clear_factor", 0);
			PowerLog.d("AppConsume", " app_factor_enable disable Factor="
					+ factor);
		}

		// Caps the process load so it adds at most 15 to a factor.
		if (factor > 15) {
			factor = 15;
		}
		return factor;
	}

	/**
	 * Fixed cost per usage case; unknown names give 0. "normal" mixes idle and sleep cost, e.g.
	 * idle 200 and sleep 10 gives 0.1 * 200 + 0.9 * 10 = 29, with 5% idle on the two listed
	 * models.
	 */
	private int getCaseFactor(String n) {
		if ("call".equals(n)) {
			return 310;
		} else if ("net".equals(n)) {
			return 410;
		} else if ("music".equals(n)) {
			return 76;
		} else if ("movie".equals(n)) {
			return 470;
		} else if ("standby".equals(n)) {
			return 65;
		} else if ("normal".equals(n)) {
			if (Build.MODEL.equals("Lenovo K900_ROW")
					|| Build.MODEL.equals("Lenovo K900")) {
				return (int) (0.05 * DeviceConsumptions.idle + 0.95 * DeviceConsumptions.sleep);
			} else {
				return (int) (0.1 * DeviceConsumptions.idle + 0.9 * DeviceConsumptions.sleep);
			}
		} else {
			return 0;
		}
	}

	/**
	 * Sums the cost of everything currently switched on, plus the running-process load.
	 */
	private int getEnvFactor() {
		int envFac = 0;
		int brightness = mPreference.getSystemBrightness();
		// The integer *10 then /10 comes out the same as plain truncation of brightness * level /
		// 255, e.g. cost 300 at level 128 gives 150.
		int brightnessFac = (10 * DeviceConsumptions.brightness
				* brightness / 255) / 10;
		// automatic brightness mode
		if (mPreference.getState("brightness_mode") == 1) {

			// Auto mode ignores the system level and assumes 60, the same value getModeBrightness
			// uses. initialMode is subtracted only when the result is larger, so the term never
			// goes negative.
			brightnessFac = (10 * DeviceConsumptions.brightness * 60 / 255) / 10;
			if (brightnessFac > DeviceConsumptions.initialMode) {
				brightnessFac -= DeviceConsumptions.initialMode;
			}
			PowerLog.d("CalEnduranceTime", "BRIGHTNESS_MODE  = "
					+ DeviceConsumptions.initialMode);
		}
		PowerLog.d("CalEnduranceTime", "ledCurrent = " + brightnessFac);
		envFac += brightnessFac;
		// Timeout state scaled by a quarter of defaultLevel, e.g. state 2 with defaultLevel 40
		// adds 20.
		int timeOut = (DeviceConsumptions.defaultLevel * mPreference
				.getState("timeout")) / 4;
		envFac += timeOut;
		PowerLog.d("CalEnduranceTime", "TIMEOUT_CASE  = " + timeOut);
		if (mPreference.getState("wifi") == 1) {
			envFac += DeviceConsumptions.wifi;
			PowerLog.d("CalEnduranceTime", "WIFI  = "
					+ DeviceConsumptions.wifi);
		}
		if (mPreference.getState("bluetooth") == 1) {
			envFac += DeviceConsumptions.bluetooth;
			PowerLog.d("CalEnduranceTime", "BLUETOOTH  = "
					+ DeviceConsumptions.bluetooth);
		}
		if (mPreference.getState("gps") == 1) {
			envFac += DeviceConsumptions.gps;
			PowerLog.d("CalEnduranceTime", "GPS  = " + DeviceConsumptions.gps);
		}
		if (mPreference.getState("autosync") == 1) {
			envFac += DeviceConsumptions.sync;
			PowerLog.d("CalEnduranceTime", "AUTOSYNC  = "
					+ DeviceConsumptions.sync);
		}
		if (mPreference.getState("vibrator") == 1) {
			envFac += DeviceConsumptions.vibrator;
			PowerLog.d("CalEnduranceTime", "VIBRATOR  = "
					+ DeviceConsumptions.vibrator);
		}
		if (mPreference.getState("autorotate") == 1) {
			envFac += DeviceConsumptions.autoRotate;
			PowerLog.d("CalEnduranceTime", "AUTOROTATE  = "
					+ DeviceConsumptions.autoRotate);
		}
		// the radio consumes power unless airplane mode is on
		if (1 != mPreference.getState("airplane")) {
			envFac += DeviceConsumptions.radio;
			PowerLog.d("CalEnduranceTime", "RADIO_CASE  = "
					+ DeviceConsumptions.radio);
		}
		if (mPreference.getState("data") == 1) {
			envFac += DeviceConsumptions.data;
			PowerLog.d("CalEnduranceTime", "DATA  = "
					+ DeviceConsumptions.data);
		}
		// This call also writes "clear_factor" to preferences as a side effect.
		int appConsume = getAppConsume();
		envFac += appConsume;
		PowerLog.d("CalEnduranceTime", "getAppConsume  = " + appConsume);
		return envFac;
	}

	/**
	 * Maps a mode's brightness step 1-4 to a 0-255 level; 5 (auto) and any other value give 60.
	 */
	private int getModeBrightness(int brightness) {
		int b = 0;
		switch (brightness) {
		case 1:
			b = 10;
			break;
		case 2:
			b = 80;
			break;
		case 3:
			b = 160;
			break;
		case 4:
			b = 255;
			break;
		case 5: // auto
		default:
			b = 60;
			break;
		}
		return b;
	}

	/**
	 * Same sum as getEnvFactor, but built from the stored mode with this id. An unknown id gives
	 * 0.
	 */
	private int getModeFactor(int n, boolean isNightMode) {
		int fac = 0;

		PowerModeDB pdb = new PowerModeDB(mContext);
		ModeInfo mode = pdb.findById(n);
		if (mode != null) {
			// Night mode leaves out brightness and timeout cost.
			if (!isNightMode) {
				int brightness = getModeBrightness(mode.getBrightness());
				int ledCurrent = (10 * DeviceConsumptions.brightness
						* brightness / 255) / 10;
				// automatic brightness
				if (mode.getBrightness() == 5) {
					if (ledCurrent > DeviceConsumptions.initialMode) {
						ledCurrent -= DeviceConsumptions.initialMode;
					}
					PowerLog
							.d("CalEnduranceTime", "brightness_mode  = "
									+ DeviceConsumptions.initialMode);
				}
				PowerLog.d("CalEnduranceTime", "ledCurrent = " + ledCurrent);
				fac += ledCurrent;
				fac += (DeviceConsumptions.defaultLevel * mode.getTimeout()) / 4;
				PowerLog.d("CalEnduranceTime", "TIMEOUT_CASE = "
						+ ((DeviceConsumptions.defaultLevel * mode.getTimeout()) / 4));
			}
			if (mode.getWifi() == 1) {
				fac += DeviceConsumptions.wifi;
				PowerLog.d("CalEnduranceTime", "wifi = "
						+ DeviceConsumptions.wifi);
			}
			if (mode.getBluetooth() == 1) {
				fac += DeviceConsumptions.bluetooth;
				PowerLog.d("CalEnduranceTime", "bluetooth = "
						+ DeviceConsumptions.bluetooth);
			}
			// GPS follows the live device state, not the mode.
			if (mPreference.getState("gps") == 1) {
				fac += DeviceConsumptions.gps;
				PowerLog.d("CalEnduranceTime", "GPS = "
						+ DeviceConsumptions.gps);
			}
			if (mode.getAutosync() == 1) {
				fac += DeviceConsumptions.sync;
				PowerLog.d("CalEnduranceTime", "autosync = "
						+ DeviceConsumptions.sync);
			}
			if (mode.getVibrator() == 1) {

				fac += DeviceConsumptions.vibrator;
				PowerLog.d("CalEnduranceTime", "vibrator = "
						+ DeviceConsumptions.vibrator);
			}
			if (mode.getAutorotate() == 1) {

				fac += DeviceConsumptions.autoRotate;
				PowerLog.d("CalEnduranceTime", "autorotate = "
						+ DeviceConsumptions.autoRotate);
			}
			// the radio consumes power unless airplane mode is on
			if (1 != mode.getAirplane()) {
				fac += DeviceConsumptions.radio;
				PowerLog.d("CalEnduranceTime", "RADIO_CASE = "
						+ DeviceConsumptions.radio);
			}
			if (mode.getData() == 1) {

				fac += DeviceConsumptions.data;
				PowerLog.d("CalEnduranceTime", "DATA_CASE = "
						+ DeviceConsumptions.data);
			}

			// Process load is live, as in getEnvFactor.
			int appConsume = getAppConsume();
			fac += appConsume;
			PowerLog.d("CalEnduranceTime", "getAppConsume = " + appConsume);
		}
		return fac;
	}

	/**
	 * Calibration factor: normalFactor is the cost of a reference scene (brightness 80, timeout
	 * state 3, vibrator, autorotate, radio). A full battery whose total factor equals normalFactor
	 * therefore ends up at endurance / 60 hours before the switch bonuses.
	 */
	private double getRatio() {
		// "normal" scene
		double normalFactor = getCaseFactor("normal");
		normalFactor += (10 * DeviceConsumptions.brightness * 80 / 255) / 10;
		// Equals the timeout term for timeout state 3.
		normalFactor += 3 * DeviceConsumptions.defaultLevel / 4;
		normalFactor += DeviceConsumptions.vibrator;
		normalFactor += DeviceConsumptions.autoRotate;
		normalFactor += DeviceConsumptions.radio;

		double ratio = DeviceConsumptions.endurance * normalFactor
				/ (DeviceConsumptions.getBatteryRate() * 60);
		PowerLog.d("CalEnduranceTime", "ratio = " + ratio);

		return ratio;
	}

}
