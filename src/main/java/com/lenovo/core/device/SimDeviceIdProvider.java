package com.lenovo.core.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Per-SIM device id (IMEI of a slot) from the platform's TelephonyManager.getDeviceId(slot).
 * Returns null where the platform denies it (no READ_PRIVILEGED_PHONE_STATE) or has no such slot.
 */
public class SimDeviceIdProvider {
	private static SimDeviceIdProvider sInstance;
	private final Context mContext;

	private SimDeviceIdProvider(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized SimDeviceIdProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SimDeviceIdProvider(context);
		}
		return sInstance;
	}

	public String getDeviceId(int simId) {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		try {
			return tm.getDeviceId(simId);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
