/*
 * Takes a snapshot of the device settings, in the int encodings SettingsHelper uses, and stores it
 * in public fields when constructed. For each field the constructor calls ComUtils.getCustomPref
 * with the key and the live system value as the fallback argument. Java evaluates that argument
 * first, so every live value is read even when a stored custom value is returned. For data, that
 * read also sends a dataconnectoff broadcast. toString lists the fields, and clone delegates to
 * the superclass.
 */
package com.lenovo.powercenter.settings;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.service.PowerCenterService;
import com.lenovo.powercenter.data.SimDataManager;

public class SystemInfo extends DataSet implements Constants {

	private Context context;
	public int brightness;
	public int ringtone;
	public int airplaneMode;
	public int bluetooth;
	public int wifi;
	public int gps;
	public int autoSync;
	public int data;
	public int hapticFeedback;
	public int autoRotate;
	public int screenTimeout;
	public int pendingState = -1;

	public SystemInfo(Context context) {
		this.context = context;

		// The keys match SettingsHelper's keys, for example vibrator for haptic feedback and
		// timeout for the screen-off level.
		airplaneMode = (Integer) ComUtils.getCustomPref(this.context, "airplane", getAirplaneState());

		autoRotate = (Integer) ComUtils.getCustomPref(this.context, "autorotate", getAutoRotateState());

		autoSync = (Integer) ComUtils.getCustomPref(this.context, "autosync", getAutoSyncState());

		bluetooth = (Integer) ComUtils.getCustomPref(this.context, "bluetooth", getBluetoothState());

		brightness = (Integer) ComUtils.getCustomPref(this.context, "brightness", getBrightnessState());

		data = (Integer) ComUtils.getCustomPref(this.context, "data", getDataState());
		Log.i("SystemInfo", "mData " + data);

		wifi = (Integer) ComUtils.getCustomPref(this.context, "wifi", getWifiState());
		ringtone = (Integer) ComUtils.getCustomPref(this.context, "ringtone", getRingtoneState());

		screenTimeout = (Integer) ComUtils.getCustomPref(this.context, "timeout", getScreenOffTimeout());

		hapticFeedback = (Integer) ComUtils.getCustomPref(this.context, "vibrator", getHapticFeedbackState());

		gps = (Integer) ComUtils.getCustomPref(this.context, "gps", getGpsState());
	}

	private int getGpsState() {
		boolean enable = Settings.Secure.isLocationProviderEnabled(context.getContentResolver(),
				LocationManager.GPS_PROVIDER);
		return enable ? 1 : 0;
	}

	@SuppressLint("NewApi")
	private int getAirplaneState() {
		int flight_mode = 0;
		int number = DeviceFeatureUtils.getSdkVersion();
		if (number >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			flight_mode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		} else if (number >= 0) {
			flight_mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		}
		return flight_mode;
	}

	private int getAutoRotateState() {

		int autorotate = 0;

		if (PowerCenterService.smartRotationEnabled) {
			// smart rotation values 3, 0 and 2 map to states 0, 2 and 1
			int smart_rotation = Settings.System.getInt(context.getContentResolver(), "screen_smart_rotation", 0);
			if (smart_rotation == 3) {
				autorotate = 0;
			} else if (smart_rotation == 0) {
				autorotate = 2;
			} else if (smart_rotation == 2) {
				autorotate = 1;
			} else {
				// Any unlisted smart rotation value, for example 1, reads as state 1 here.
				autorotate = 1;
			}
		} else {
			autorotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
					0);
		}

		return autorotate;
	}

	private int getAutoSyncState() {
		return ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
	}

	private int getBluetoothState() {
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

	private int getBrightnessState() {
		int rank;
		// Automatic mode is reported as rank 5, as in SettingsHelper.getBrightnessSetting.
		if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == 1) { // auto
			rank = 5;
		} else {
			int brightness = getScreenBrightness();
			rank = ComUtils.brightnessLevel(brightness);
		}
		return rank;
	}

	private int getScreenBrightness() {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	/**
	 * Broadcasts dataconnectoff with 0 when the telephony service is off, and with the SIM state
	 * otherwise. The return value follows the same rule but queries getDataState a second time.
	 */
	private int getDataState() {
		SimDataManager dataWrapper = new SimDataManager(context);
		int dataState = dataWrapper.getDataState();

		if (!isTelephonyServiceOn()) {
			dataState = 0;
		}

		Intent it = new Intent();
		it.setAction("dataconnectoff");
		it.putExtra("datastate", dataState);
		context.sendBroadcast(it);

		int mDataState = 0;
		if (isTelephonyServiceOn()) {
			mDataState = dataWrapper.getDataState();
			Log.i("SystemInfo", "dataState " + mDataState);

		}

		return mDataState;
	}

	public int getSimCount() {
		SimDataManager dataWrapper = new SimDataManager(context);
		// Counts SIM slots with getSimSlotCount, while SettingsHelper's data branch uses
		// getSimCount.
		int simcount = dataWrapper.getSimSlotCount();
		return simcount;
	}

	private boolean isTelephonyServiceOn() {

		// Absent setting falls back to 1, which counts as on.
		int serviceState = Settings.System.getInt(context.getContentResolver(), "mtelephony_service_state", 1);
		return serviceState == 1;
	}

	private int getWifiState() {

		WifiManager wifi_mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean enable = wifi_mgr.isWifiEnabled();
		return enable ? 1 : 0;
	}

	private int getRingtoneState() {

		int ringtone = getRingerMode();

		return ringtone;
	}

	private int getRingerMode() {

		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode();
	}

	private int getScreenOffTimeout() {

		int timeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		return ComUtils.screenOffTimeoutLevel(timeout);
	}

	private int getHapticFeedbackState() {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SystemInfo:<");
		sb.append("mAirplane:").append(airplaneMode);
		sb.append(" | ");
		sb.append("mAutorotate:").append(autoRotate);
		sb.append(" | ");
		sb.append("mAutosync:").append(autoSync);
		sb.append(" | ");
		sb.append("mBluetooth:").append(bluetooth);
		sb.append(" | ");
		sb.append("mBrightness:").append(brightness);
		sb.append(" | ");
		sb.append("mData:").append(data);
		sb.append(" | ");
		sb.append("mWifi:").append(wifi);
		sb.append(" | ");
		sb.append("mRingtone:").append(ringtone);
		sb.append(" | ");
		sb.append("mTimeout:").append(screenTimeout);
		sb.append(" | ");
		sb.append("mVibrator:").append(hapticFeedback);
		sb.append(" | ");
		sb.append("mGps:").append(gps);
		sb.append(">");
		return sb.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		// Copying of the fields is left to the superclass's clone.
		SystemInfo copy = (SystemInfo) super.clone();

		return copy;
	}

}
