/*
 * Gathers a snapshot of display, telephony, locale, build and hardware identifiers for the current
 * device in one init call, then normalizes most string fields so they read as "" rather than null.
 * Values come from WindowManager, TelephonyManager, Locale, Build and DeviceInfoHelper, and
 * DeviceInfoHelper is initialized with the context before any of its getters run. Nothing
 * refreshes after init, so the getters reflect the state at that call, and before init they return
 * null.
 */
package com.lenovo.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lenovo.common.DebugLog;
import com.lenovo.common.StringSanitizer;
import com.lenovo.common.DeviceInfoHelper;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceConfig {
	private String screenSize;
	private String dpi;
	private String osVersion;
	private String androidId;
	private String model;
	private String manufacturer;
	private String imsi;
	private String country;
	private String language;
	private String serialNumber;
	private String imei;
	private String hardwareId;
	private String deviceId;
	private String macAddress;
	/**
	 * Default locale captured at init; used as the case-mapping locale for country and language
	 * and in the test-mode log.
	 */
	private Locale locale;
	private String phoneNumber;
	private String radioVersion;
	private String incrementalVersion;
	private String cpuAbi;
	private String cpuAbi2;

	public String getRadioVersion() {
		return this.radioVersion;
	}

	public String getIncrementalVersion() {
		return this.incrementalVersion;
	}

	public String getCountry2() {
		return this.country;
	}

	public String getCpuAbi() {
		return this.cpuAbi;
	}

	public String getCpuAbi2() {
		return this.cpuAbi2;
	}

	public String getMacAddress() {
		return this.macAddress;
	}

	public String getAndroidId() {
		return this.androidId;
	}

	public String getModel() {
		return this.model;
	}

	public String getDpi() {
		return this.dpi;
	}

	public String getImei() {
		return this.imei;
	}

	public String getImsi() {
		return this.imsi;
	}

	public String getLanguage2() {
		return this.language;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public String getManufacturer() {
		return this.manufacturer;
	}

	public String getOsVersion() {
		return this.osVersion;
	}

	public String getScreenSize() {
		return this.screenSize;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public String getHardwareId() {
		return this.hardwareId;
	}

	/**
	 * TargetApi lets the getRealSize call compile under a lower minimum API level, while the
	 * SDK_INT check keeps it from running below 17. Only the telephony part is guarded by
	 * try/catch, so an exception from any other step propagates to the caller.
	 */
	@TargetApi(17)
	public void init(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dms = new DisplayMetrics();
		display.getMetrics(dms);
		int heightPixels;
		int widthPixels;
		// getRealSize includes system decoration such as the navigation bar, whereas the
		// DisplayMetrics fallback reports only the area usable by the app.
		if (Build.VERSION.SDK_INT > 16) {
			Point outPoint = new Point();
			display.getRealSize(outPoint);
			heightPixels = outPoint.x;
			widthPixels = outPoint.y;
		} else {
			heightPixels = dms.widthPixels;
			widthPixels = dms.heightPixels;
		}

		// The y extent is written first: a portrait point of 1080 by 1920 gives widthPixels 1920
		// and heightPixels 1080, so screenSize becomes "1920x1080".
		this.screenSize = new StringBuilder().append(widthPixels).append("x").append(String.valueOf(heightPixels))
				.toString();
		// densityDpi is the density bucket in dots per inch, for example 480, stored as its
		// decimal string.
		this.dpi = String.valueOf(dms.densityDpi);
        // Any exception here, for example a SecurityException, is only logged; imsi then keeps its
        // prior value and phoneNumber may stay null.
        try {
        	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        	this.imsi = tm.getSubscriberId();
        	this.phoneNumber = tm.getLine1Number();
        	if(phoneNumber == null)
        		phoneNumber = "0";
        } catch(Exception e) {
        	 DebugLog.error("DeviceConfig", e.getMessage());
        }
		// Initialized with the context ahead of the helper's getters; of those getters only
		// getImei is given the context again.
		DeviceInfoHelper.init(context);
		this.androidId = DeviceInfoHelper.getAndroidId();

		this.macAddress = DeviceInfoHelper.getMacAddress();

		this.deviceId = DeviceInfoHelper.getDeviceId();

		this.locale = Locale.getDefault();

		// Country and language are lowercased with the captured default locale; a null country
		// becomes "" and a null language falls back to "en".
		this.country = (Locale.getDefault().getCountry() == null ? "" : Locale.getDefault().getCountry()
				.toLowerCase(this.locale));

		this.language = (Locale.getDefault().getLanguage() == null ? "en" : Locale.getDefault().getLanguage()
				.toLowerCase(this.locale));

		this.osVersion = Build.VERSION.RELEASE;
		this.model = Build.MODEL;
		this.manufacturer = Build.MANUFACTURER;

		this.serialNumber = DeviceInfoHelper.getSerialNumber();

		// Two IMEIs are joined with a comma only when both are non-empty and differ: "111" and
		// "222" give "111,222", while an equal, empty or null second value leaves the first alone.
		this.imei = DeviceInfoHelper.getImei(context);
		String imei2 = DeviceInfoHelper.getImei(context, 1);
		if ((this.imei != null) && (this.imei.length() > 0) && (imei2 != null) && (imei2.length() > 0)
				&& (!this.imei.equals(imei2))) {
			this.imei = new StringBuilder().append(this.imei).append(",").append(imei2).toString();
		}

		this.hardwareId = DeviceInfoHelper.getHardwareId();

		// Build.getRadioVersion exists from API 14, hence the comparison with 13.
		if (Build.VERSION.SDK_INT > 13) {
			this.radioVersion = Build.getRadioVersion();
		} else {
			// Older platforms expose the baseband version only through the hidden SystemProperties class
			Object object = null;
			Class<?> SystemProperties;
			try {
				SystemProperties = Class.forName("android.os.SystemProperties");
				object = SystemProperties.newInstance();
				Method get = SystemProperties.getMethod("get", new Class[] { String.class, String.class });
				// The second argument is the default SystemProperties.get returns when the
				// property is unset, so an unset baseband yields "unknown" rather than an empty
				// value.
				Object radioVerObj = get.invoke(object, new Object[] { "gsm.version.baseband", "unknown" });
				this.radioVersion = radioVerObj.toString();
			} catch (Exception e) {
				// On failure radioVersion stays null, and processFields later turns it into "".
				DebugLog.error("DeviceConfig", "getRadioVersion fail");
			}
		}

		this.incrementalVersion = Build.VERSION.INCREMENTAL;

		this.cpuAbi = Build.CPU_ABI;
		this.cpuAbi2 = Build.CPU_ABI2;

		// Runs after every field is assigned so its null handling sees the final values.
		processFields();

		// The log string, which includes the identifiers, is built only in test mode.
		if (DebugLog.isTestMode())
			DebugLog.info(
					"DeviceConfig",
					new StringBuilder().append(androidId).append("; ").append(macAddress).append("; ")
							.append(screenSize).append("; ").append(osVersion).append("; ").append(locale)
							.append("; ").append(country).append("; ").append(language).append("; ").append(model)
							.append("; ").append(manufacturer).append(";").append(dpi).append(";").append(imsi)
							.toString());
	}

	/**
	 * Maps each null field to "" and sends the others through StringSanitizer.replaceInvalidChars;
	 * androidId, deviceId, locale and phoneNumber are left as they are, so getAndroidId and
	 * getDeviceId can still return null.
	 */
	private void processFields() {
		this.osVersion = (this.osVersion == null ? "" : StringSanitizer.replaceInvalidChars(this.osVersion));
		this.model = (this.model == null ? "" : StringSanitizer.replaceInvalidChars(this.model));
		this.manufacturer = (this.manufacturer == null ? "" : StringSanitizer.replaceInvalidChars(this.manufacturer));
		this.screenSize = (this.screenSize == null ? "" : StringSanitizer.replaceInvalidChars(this.screenSize));
		this.language = (this.language == null ? "" : StringSanitizer.replaceInvalidChars(this.language));
		this.country = (this.country == null ? "" : StringSanitizer.replaceInvalidChars(this.country));
		this.macAddress = (this.macAddress == null ? "" : StringSanitizer.replaceInvalidChars(this.macAddress));

		this.radioVersion = (this.radioVersion == null ? "" : StringSanitizer.replaceInvalidChars(this.radioVersion));
		this.incrementalVersion = (this.incrementalVersion == null ? "" : StringSanitizer
				.replaceInvalidChars(this.incrementalVersion));
		this.serialNumber = (this.serialNumber == null ? "" : StringSanitizer.replaceInvalidChars(this.serialNumber));
		this.imei = (this.imei == null ? "" : StringSanitizer.replaceInvalidChars(this.imei));
		this.imsi = (this.imsi == null ? "" : StringSanitizer.replaceInvalidChars(this.imsi));

		this.hardwareId = (this.hardwareId == null ? "" : StringSanitizer.replaceInvalidChars(this.hardwareId));

		this.cpuAbi = (this.cpuAbi == null ? "" : StringSanitizer.replaceInvalidChars(this.cpuAbi));
		this.cpuAbi2 = (this.cpuAbi2 == null ? "" : StringSanitizer.replaceInvalidChars(this.cpuAbi2));

		this.dpi = (this.dpi == null ? "" : StringSanitizer.replaceInvalidChars(this.dpi));
	}
}
