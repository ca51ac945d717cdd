/*
 * Reads and writes device settings such as airplane mode, Wi-Fi, auto-sync, Bluetooth, haptic
 * feedback, rotation, brightness, screen timeout, mobile data, GPS and ringer, each named by a
 * short string key and encoded as an int. applySettings takes a key-to-value map and hands it to
 * an AsyncTask when the screen is on, or applies it on the calling thread when the screen is off.
 * Both paths run applyMapSettings, which calls applySetting for each key and then broadcasts the
 * SMART_REFRESH_UI action. getSetting reads values back using the same keys and encodings.
 * applySetting calls getSetting to skip the airplane, vibrator and autorotate writes when the
 * value already matches.
 */
package com.lenovo.powercenter.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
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
import android.provider.Settings;

import com.lenovo.powercenter.commonui.WindowBrightnessActivity;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.service.PowerCenterService;
import com.lenovo.powercenter.data.SimDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsHelper extends DataSet {

	/**
	 * Both preference files are opened once in the constructor and are protected, so subclasses
	 * can use them.
	 */
	protected SharedPreferences sharedPreferences = null;
	protected SharedPreferences smartPreferences = null;

	/**
	 * Used for every system service, content resolver, broadcast and activity call in this class;
	 * restoreBrightness takes its own context parameter but still writes settings through this
	 * one.
	 */
	private final Context context;

	public SettingsHelper(final Context mContext) {
		this.context = mContext;
		sharedPreferences = mContext.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
		smartPreferences = mContext.getSharedPreferences("lenovopower_share_smart", Context.MODE_PRIVATE);
	}

	/**
	 * Runs applyMapSettings off the main thread, then sends the refresh broadcast from
	 * onPostExecute on the main thread. Only the first map passed to execute is applied.
	 */
	private final class ApplySettingsTask extends AsyncTask<Map<String, Integer>, Integer, Void> {

		private Context context = null;

		public ApplySettingsTask(final Context mContext) {
			this.context = mContext;
		}

		@Override
		protected Void doInBackground(final Map<String, Integer>... aMaps) {
			return runInBackground(aMaps);
		}

		protected Void runInBackground(final Map<String, Integer>... aMaps) {
			applyMapSettings(aMaps[0]);
			return null;
		}

		/**
		 * Runs on the UI thread after runInBackground finishes; result is always null.
		 */
		protected void onPostExecute(final Void result) {
			notifyRefresh(result);
		}

		protected void notifyRefresh(final Void result) {
			Intent it = new Intent();
			it.setAction("com.lenovo.powercenter.SMART_REFRESH_UI");
			context.sendBroadcast(it);
		}
	}

	/**
	 * A null map does nothing. Without an airplane key, entries are applied in the map's own
	 * iteration order. With one, exactly the ten listed keys are applied in list order, so each of
	 * the ten must be present, because each is looked up and unboxed; any other key in the map is
	 * ignored.
	 */
	private void applyMapSettings(final Map<String, Integer> aSettingsMap) {

		if (aSettingsMap != null) {
			boolean currentModeIsCommon;

			// Read with 1 as the fallback argument. Only mode 1 counts as not common, so any other
			// stored mode, for example 2, makes the unordered path below skip the ringtone entry.
			int currentmode = (Integer) ComUtils.getPref(context, "mode_current", 1);

			if (currentmode == 1) {
				currentModeIsCommon = false;
			} else {
				currentModeIsCommon = true;
			}

			// with airplane mode in the map, all settings are applied in a fixed order
			if (!aSettingsMap.containsKey("airplane")) {
				for (Map.Entry<String, Integer> entry : aSettingsMap.entrySet()) {
					// Only this unordered path skips ringtone; the ordered airplane path applies
					// ringtone in every mode.
					if (("ringtone".equals(entry.getKey())) && currentModeIsCommon) {
						
					}else{
						synchronized (entry) {
							applySetting(entry.getKey(), entry.getValue().intValue());
						}
					}
				}

			} else {
				// 9 is only the initial capacity; the list grows to hold the ten keys. Bluetooth
				// is set before airplane mode, and Wi-Fi and data are set after it.
				List<String> keyList = new ArrayList<String>(9);

				synchronized (keyList) {
					keyList.add("bluetooth");
					keyList.add("airplane");
					keyList.add("brightness");
					keyList.add("autorotate");
					keyList.add("timeout");
					keyList.add("ringtone");
					keyList.add("autosync");
					keyList.add("vibrator");
					keyList.add("wifi");
					keyList.add("data");
				}

				for (String key : keyList) {
					applySetting(key, aSettingsMap.get(key).intValue());
				}
			}

		}
	}

	/**
	 * Null or empty maps are ignored. With the screen on, the work is asynchronous and the refresh
	 * broadcast follows when the task completes. With the screen off, the settings are applied
	 * before this method returns, and the same broadcast is then sent here.
	 */
	public void applySettings(final Map<String, Integer> aSettingsMap) {

		if (aSettingsMap != null && aSettingsMap.size() >= 1) {
			PowerManager power = FrameworkHelper.getPowerManager(context);
			boolean isScreenOn = power.isScreenOn();

			if (isScreenOn) {
				ApplySettingsTask applySettingTask = new ApplySettingsTask(context);
				applySettingTask.execute(aSettingsMap);

			} else {
				applyMapSettings(aSettingsMap);
				Intent it = new Intent();
				it.setAction("com.lenovo.powercenter.SMART_REFRESH_UI");
				context.sendBroadcast(it);
			}
		}
	}

	/**
	 * Keys that match no branch have no effect. enabled is always true, so in the wifi and
	 * autosync branches it just means on. Wi-Fi turns off only for 0 and on for any other value.
	 * Auto-sync turns on only for 1, so a value of 2 turns it off.
	 */
	public void applySetting(final String key, int value) {
		boolean enabled = true;
		if ("airplane".equals(key)) {
			// Compares against the live value, so the settings write and the airplane broadcast
			// happen only on a real change.
			if (value != getSetting("airplane")) {
				setAirplaneMode(value);
			}
		} else if ("wifi".equals(key)) {

			// Any exception from the Wi-Fi service is printed and swallowed, so applyMapSettings
			// goes on with the remaining keys.
			try {
				WifiManager wifi_mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifi_mgr != null) {
					boolean enable = true;
					if (value == 0) {
						enable = false;
					} else {
						enable = enabled;
					}
					wifi_mgr.setWifiEnabled(enable);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("autosync".equals(key)) {
			boolean autosyancEnable = true;
			if (value == 1) {
				autosyancEnable = enabled;
			} else {
				autosyancEnable = false;
			}
			ContentResolver.setMasterSyncAutomatically(autosyancEnable);
		} else if ("bluetooth".equals(key)) {
			setBluetoothEnabled(value);
		} else if ("vibrator".equals(key)) {
			if (value != getSetting("vibrator")) {
				Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, value);
			}
		} else if ("autorotate".equals(key)) {

			// Reads the current state through getSetting, which decodes smart rotation with the
			// reverse of the mapping below, so both sides compare in state terms.
			if (value != getSetting("autorotate")) {

				if (PowerCenterService.smartRotationEnabled) {
					// states 2, 1 and 0 map to smart rotation values 0, 2 and 3
					if (value == 2) {
						Settings.System.putInt(context.getContentResolver(), "screen_smart_rotation", 0);
					} else if (value == 1) {
						Settings.System.putInt(context.getContentResolver(), "screen_smart_rotation", 2);
					} else if (value == 0) {
						Settings.System.putInt(context.getContentResolver(), "screen_smart_rotation", 3);
					}

				} else {
					// The state is stored unchanged: 0 stays 0 and 1 stays 1.
					Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);
				}

			}
		} else if ("brightness".equals(key)) {
			setBrightnessRank(value);
		} else if ("timeout".equals(key)) {
			setScreenOffTimeout(value);
		} else if ("data".equals(key)) {

			// Nothing happens when there is no SIM. With two SIMs on a device where isMtkPlatform
			// is true, value 1 is sent to setDataState as 2. Every other case passes the value
			// through, for example 0 stays 0 on any device.
			SimDataManager dataWrapper = new SimDataManager(context);
			if (dataWrapper.getSimCount() < 1) {
			} else {
				if (dataWrapper.getSimCount() == 2) {
					if (dataWrapper.isMtkPlatform()) {
						if (value == 1) {
							dataWrapper.setDataState(2);
						} else {
							dataWrapper.setDataState(value);
						}
					} else {
						dataWrapper.setDataState(value);
					}
				} else {
					dataWrapper.setDataState(value);
				}
			}
		} else if ("gps".equals(key)) {
			// The value is ignored; this only opens the system location settings screen and does
			// not change the GPS setting itself.
			openLocationSettings(value);
		} else if ("ringtone".equals(key)) {
			setRingerMode(value);
		}
	}

	/**
	 * Returns the current value for a key in the same int encoding that applySetting accepts;
	 * unknown keys give 0. Reading data also broadcasts dataconnectoff as a side effect.
	 */
	@TargetApi(17)
	public int getSetting(final String key) {
		int ret = 1;
		if ("timeout".equals(key)) {
			ret = getScreenOffTimeout();
		} else if ("wifi".equals(key)) {
			WifiManager wifi_mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			boolean enable = wifi_mgr.isWifiEnabled();
			ret = enable ? 1 : 0;
		} else if ("autosync".equals(key)) {
			boolean autosyncEnable = ContentResolver.getMasterSyncAutomatically();
			ret = autosyncEnable ? 1 : 0;
		} else if ("bluetooth".equals(key)) {
			ret = getBluetoothState();
		} else if ("vibrator".equals(key)) {
			ret = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
		} else if ("autorotate".equals(key)) {

			if (PowerCenterService.smartRotationEnabled) {
				int smart_rotation = Settings.System.getInt(context.getContentResolver(), "screen_smart_rotation", 0);

				PowerLog.logDebug("SettingsHelper",
						"Settings.System.getInt(mContext.getContentResolver(), SCREEN_SMART_ROTATION, 0) "
								+ smart_rotation);

				// Reverses the mapping used in applySetting: 3 reads as 0, 0 as 2 and 2 as 1. Any
				// other value, for example 1, reads as 0.
				if (smart_rotation == 3) {
					ret = 0;
				} else if (smart_rotation == 0) {
					ret = 2;
				} else if (smart_rotation == 2) {
					ret = 1;
				} else {
					ret = 0;
				}

			} else {
				PowerLog.logDebug("SettingsHelper", "PowerCenterService.IS_SMART_ROTATION_ON false");
				ret = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
			}

		} else if ("brightness".equals(key)) {
			ret = getBrightnessSetting();

		} else if ("airplane".equals(key)) {
			// From API 17 (JELLY_BEAN_MR1) the airplane flag lives in Settings.Global, and before
			// that in Settings.System. A negative SDK number leaves the result at 0.
			int flight_mode = 0;
			int number = DeviceFeatureUtils.getSdkVersion();
			if (number >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				flight_mode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
			} else if (number >= 0) {
				flight_mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			}
			PowerLog.logIfEnabled("flight_mode ", "SDK version=" + number + "|get value=" + flight_mode);
			ret = flight_mode;
		} else if ("data".equals(key)) {
			SimDataManager dataWrapper = new SimDataManager(context);
			int dataState = dataWrapper.getDataState();
			// When mtelephony_service_state is not 1, both the broadcast extra and the returned
			// value are 0, whatever the SIM reports.
			if (!isTelephonyServiceOn()) {
				dataState = 0;
			}

			Intent it = new Intent();
			it.setAction("dataconnectoff");
			it.putExtra("datastate", dataState);
			context.sendBroadcast(it);

			ret = !isTelephonyServiceOn() ? 0 : dataWrapper.getDataState();
		} else if ("gps".equals(key)) {
			boolean gpsenable = Settings.Secure.isLocationProviderEnabled(context.getContentResolver(),
					LocationManager.GPS_PROVIDER);
			ret = gpsenable ? 1 : 0;
		} else if ("brightness_mode".equals(key)) {
			ret = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		} else if ("ringtone".equals(key)) {
			ret = getRingerMode();
		} else {
			ret = 0;
		}

		return ret;
	}

	/**
	 * Acts only when isAirplaneSwitchSupported is true. It writes the flag to the store that
	 * matches the SDK level, then announces the change.
	 */
	@TargetApi(17)
	private void setAirplaneMode(final int mode) {
		boolean enabled = true;
		if (DeviceFeatureUtils.isAirplaneSwitchSupported(context)) {
			int number = DeviceFeatureUtils.getSdkVersion();
			PowerLog.logIfEnabled("flight_mode ", "SDK version=" + number + "|set value=" + mode);
			if (number >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, mode);
			} else if (number >= 0) {
				Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, mode);
			}

			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// Replaces any pending, not yet delivered instance of this broadcast instead of
			// queuing another one.
			intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
			// The state extra is true only for mode 1; any other mode, for example 0, sends false.
			intent.putExtra("state", mode==1?enabled:false);
			context.sendBroadcast(intent);
		}
	}

	// Bluetooth

	private void setBluetoothEnabled(final int state) {

		// A state of 0 disables Bluetooth and any other value enables it. A device without an
		// adapter is left alone, and exceptions are logged rather than thrown.
		try {

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null) {

				if (state == 0) {
					bluetoothAdapter.disable();
				} else {
					bluetoothAdapter.enable();
				}

			}
		} catch (Exception e) {
			PowerLog.logErrorWithThrowable("SystemSettingsHelper", e.getMessage(), e);
		}
	}

	// Brightness

	private void setBrightnessRank(final int rank) {
		boolean auto = false;
		int brightness;

		// A result of -1 marks the automatic rank; any other result is used as the manual
		// brightness value.
		brightness = ComUtils.levelToBrightness(rank);

		if (brightness == -1) {
			auto = true;
		} else {
			auto = false;
		}

		if (!auto) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} else {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}

		// This is written only in manual mode, so the automatic rank keeps the stored brightness.
		if (!auto) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
		}

		PowerLog.logIfEnabled("sys_brightness", " auto = " + auto + " ; brightness = " + brightness + " ; rank = "
				+ rank);

		// The same intent is first sent as a broadcast and then, with FLAG_ACTIVITY_NEW_TASK
		// added, used to start WindowBrightnessActivity; the flag lets the start work from a
		// non-activity context.
		Intent it = new Intent();
		it.putExtra("auto", auto);
		it.putExtra("brightness", brightness);
		it.setClass(context.getApplicationContext(), WindowBrightnessActivity.class);

		context.sendBroadcast(it);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);

	}

	/**
	 * Unlike setBrightnessRank, this writes the given brightness value even in automatic mode, and
	 * it applies the value through SmartBrightness with the caller's context instead of starting
	 * an activity. The rank only decides the brightness mode.
	 */
	public void restoreBrightness(Context context, final int mRank, final int mBrightnessvalue) {
		boolean auto = false;
		int brightness;
		int rank;
		rank = mRank;
		brightness = mBrightnessvalue;

		if (ComUtils.levelToBrightness(rank) == -1) {
			auto = true;
		} else {
			auto = false;
		}

		if (!auto) {
			Settings.System.putInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} else {
			Settings.System.putInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}

		Settings.System.putInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);

		PowerLog.logIfEnabled("sys_brightness", " setRestoreBrightnessState two params auto = " + auto
				+ " ; brightness = " + brightness + " ; rank = " + rank);

		SmartBrightness.getInstance().applyBrightness(context, mBrightnessvalue);

	}

	public void setGpsEnabled(final int state) {
		try {

			// Any non-zero state enables the GPS provider; exceptions are logged rather than
			// thrown.
			Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER,
					state != 0 ? true : false);
		} catch (Exception e) {
			PowerLog.logErrorWithThrowable("SystemSettingsHelper", e.getMessage(), e);
		}
	}

	private void openLocationSettings(final int state) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	/**
	 * Converts the rank with ComUtils.levelToTimeout before writing; getScreenOffTimeout applies
	 * the reverse conversion with screenOffTimeoutLevel.
	 */
	private void setScreenOffTimeout(final int rank) {
		int timeout = ComUtils.levelToTimeout(rank);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);

	}

	// Ringtone Mode
	public void setRingerMode(final int mode) {

		// The mode goes straight to AudioManager, so it uses AudioManager's ringer-mode ints, the
		// same ones getRingerMode returns.
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		am.setRingerMode(mode);
	}

	private int getScreenOffTimeout() {

		int timeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		return ComUtils.screenOffTimeoutLevel(timeout);
	}

	/**
	 * Package-private. BluetoothAdapter.getDefaultAdapter returns null on devices without
	 * Bluetooth, and the resulting exception sends the read to the BLUETOOTH_ON fallback.
	 */
	int getBluetoothState() {
		int state;
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			boolean enable = btAdapter.isEnabled();
			state = enable ? 1 : 0;
		} catch (Exception e) {
			state = Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON, 0);
		}
		return state;
	}

	private int getBrightnessSetting() {
		int rank;
		// Mode 1 is SCREEN_BRIGHTNESS_MODE_AUTOMATIC and is reported as rank 5. Otherwise the raw
		// 0 to 255 brightness is converted to a level by ComUtils.brightnessLevel.
		if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == 1) { // auto
			rank = 5;
		} else {
			int brightness = getScreenBrightness();
			rank = ComUtils.brightnessLevel(brightness);
		}
		return rank;
	}

	public int getScreenBrightness() {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	/**
	 * SIM APIS
	 */

	public boolean isTelephonyServiceOn() {
		// The setting falls back to 1 when it is absent, so a device without it counts as on.
		int serviceState = Settings.System.getInt(context.getContentResolver(), "mtelephony_service_state", 1);
		return serviceState == 1;
	}

	public int getRingerMode() {

		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode();
	}

	// return 1->open flight mode, return 0->close flight mode
	@SuppressLint("NewApi")
	public int getAirplaneState() {
		// Same lookup as the airplane branch of getSetting, without the log line.
		int flight_mode = 0;
		int number = DeviceFeatureUtils.getSdkVersion();
		if (number >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			flight_mode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		} else if (number >= 0) {
			flight_mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		}
		return flight_mode;
	}
}
