/*
 * Loads per-device power figures from the JSON asset "consumption" into static fields, which the
 * package reads directly or through the two getters. parse reads the asset, joining its trimmed
 * lines. For each key it takes the value from the object named after Build.MODEL when that object
 * has the key, and from the "default" object otherwise. parse must run before the fields are read;
 * until then they keep their initial values.
 */
package com.lenovo.powercenter.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.lenovo.powercenter.utils.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 设备耗电数据类。
 */
public class DeviceConsumptions {
    static private final String TAG = "DeviceConsumptions";
	static int sIsSinBrightness = 0;
	static int sOntime;
	static int sCpuIdle;
	static int sCpuSleep;
	static int sWifi;
	static int sWifiWork;
	static int sAutoSync;
	static int sBlueTooth;
	static int sBlueToothWork;
	static int sVibrator;
	static int sAutoRotate;
	static int sBrightness10Per;
	static int sRadio;
	static int sRadioWork;
	static int sData;
	static int sDataWork;
	static int sGps;
	static int sGpsWork;
	static int sMp3;
	static int sVideo;
	static private int sBatteryCapacity;
	private static int sSuperRate;
	static int sPreEndurance;
	static int sPreChargeTime;
	
	/**
	 * Unlike the parsed fields, these have fixed starting values, and parse never assigns them.
	 */
	static int sAutoBrighrness = 1;
	static int sTimeOut = 6;
	/**
	 * sACCurrent设备的AC充电电流，默认值为0
	 */
	public static int sACCurrent = 0;
	
	static public int getBatteryCapacity() {
		return sBatteryCapacity;
	}
	
	static public int getSuperRate() {
		return sSuperRate;
	}
	
	@SuppressWarnings("deprecation")
	static public void parse(Context ctxt) {
		if (ctxt == null) throw new IllegalArgumentException();
		
		BufferedReader reader = null;
		StringBuffer buf = new StringBuffer(4096);
		try {
			// A missing or unreadable asset is only logged, leaving an empty or partial buffer.
			InputStream is = ctxt.getAssets().open("consumption", AssetManager.ACCESS_RANDOM);
			reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				buf.append(line.trim());
			}
		}
		catch (IOException e) {
			PowerLog.fd(TAG, e.getMessage());
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// With an empty buffer, no field changes.
		if (buf.length() > 0) {
			try {
				JSONObject jsObject = new JSONObject(buf.toString());
				// A missing "default" object throws and is caught below, so no field is assigned.
				// A missing model entry only yields null, and every key then falls back to the
				// defaults.
				JSONObject defaultConsume = jsObject.getJSONObject("default");
				JSONObject currentDeviceConsume = jsObject.optJSONObject(Build.MODEL);
				sIsSinBrightness = getValue(defaultConsume, currentDeviceConsume, "adjust");
				sSuperRate = getValue(defaultConsume, currentDeviceConsume, "super_rate");
				sBatteryCapacity = getValue(defaultConsume, currentDeviceConsume, "btty");
				sOntime = getValue(defaultConsume, currentDeviceConsume, "idle");
				sCpuIdle = getValue(defaultConsume, currentDeviceConsume, "idle");
				sCpuSleep = getValue(defaultConsume, currentDeviceConsume, "sleep");
				sWifi = getValue(defaultConsume, currentDeviceConsume, "wifi");
				sWifiWork = getValue(defaultConsume, currentDeviceConsume, "wwork");
				sAutoSync = getValue(defaultConsume, currentDeviceConsume, "sync");
				sBlueTooth = getValue(defaultConsume, currentDeviceConsume, "bluetooth");
				sBlueToothWork = getValue(defaultConsume, currentDeviceConsume, "bwork");
				sVibrator = getValue(defaultConsume, currentDeviceConsume, "vibrator");
				sAutoRotate = getValue(defaultConsume, currentDeviceConsume, "autorotate");
				sBrightness10Per = getValue(defaultConsume, currentDeviceConsume, "brightness");
				sRadio = getValue(defaultConsume, currentDeviceConsume, "radio");
				sRadioWork = getValue(defaultConsume, currentDeviceConsume, "rwork");
				sData = getValue(defaultConsume, currentDeviceConsume, "data");
				sDataWork = getValue(defaultConsume, currentDeviceConsume, "dwork");
				sGps = getValue(defaultConsume, currentDeviceConsume, "gps");
				sGpsWork = getValue(defaultConsume, currentDeviceConsume, "gpswork");
				sMp3 = getValue(defaultConsume, currentDeviceConsume, "mp3");
				sVideo = getValue(defaultConsume, currentDeviceConsume, "video");
				sPreEndurance = getValue(defaultConsume, currentDeviceConsume, "endurance");
				sPreChargeTime = getValue(defaultConsume, currentDeviceConsume, "chargetime");
				sACCurrent = getValue(defaultConsume, currentDeviceConsume, "accurrent");
			} catch (JSONException e) {
				PowerLog.fe(TAG, e.getMessage());
			}
		}
	}
	
	private static int getValue(JSONObject defaultConsume, JSONObject currentDeviceConsume, String key){
		try {		
			// A key that is absent from both objects, or cannot be converted to an int, is logged
			// and yields 0. For example, {"default":{"btty":2000},"X":{"btty":3000}} gives 3000 on
			// model X and 2000 on other models.
			if (currentDeviceConsume != null && currentDeviceConsume.has(key)) {
				return currentDeviceConsume.getInt(key);
			} else {
				return defaultConsume.getInt(key);
			}					
		} catch (JSONException e) {
			PowerLog.e(TAG, e.getMessage(), e);
		}	
		return 0;
	}
}
