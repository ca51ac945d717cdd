package com.lenovo.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.core.device.SimImeiReader;

/**
 * Device identifiers for the feedback device info (DeviceConfig). Identifiers the platform
 * withholds from apps (IMEI, device id, serial) come back empty, and the device id and hardware id
 * then fall back to ANDROID_ID. No getter throws.
 */
public class DeviceInfoHelper {
	private static Context context;

	public static void init(Context ctx) {
		if (ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
	}

	public static String getAndroidId() {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressLint("HardwareIds")
	public static String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	public static String getDeviceId() {
		String id = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (Exception e) {
			// not allowed to apps on newer platforms
		}
		return TextUtils.isEmpty(id) ? getAndroidId() : id;
	}

	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				return Build.SERIAL;
			}
			return Build.getSerial();
		} catch (Exception e) {
			return Build.SERIAL;
		}
	}

	public static String getImei(Context ctx) {
		return getImei(ctx, 0);
	}

	public static String getImei(Context ctx, int slot) {
		try {
			String imei = new SimImeiReader().getImei(ctx, slot);
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getHardwareId() {
		String imei = getImei(context);
		return TextUtils.isEmpty(imei) ? getAndroidId() : imei;
	}
}
