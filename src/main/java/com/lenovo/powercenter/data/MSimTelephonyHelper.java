/*
 * Reaches the multi-SIM telephony manager class by reflection, creating one instance per helper
 * from the given Context. Each query looks its method up by name at call time and invokes it on
 * that instance. Any failure, including the class being absent, is logged and yields false or 0.
 * getMultiSimDataCall instead reads a global setting directly.
 */
package com.lenovo.powercenter.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class MSimTelephonyHelper {
	private Class<?> msimClass;
	private Object msimManager;
	private Context context = null;

	public MSimTelephonyHelper(Context context) {
		this.context = context;
		// If loading or construction fails, msimClass or msimManager stays null; the methods below
		// then throw inside their try blocks and return their defaults.
		try {
			msimClass = Class.forName("android.telephony.MSimTelephonyManager");
			Constructor<?> constroctor = msimClass.getConstructor(Context.class);
			msimManager = constroctor.newInstance(context);
		} catch (Exception e) {
			Log.e("MSimTelephonyManager", e.getMessage(), e);
		}
	}

	public boolean isMultiSimEnabled() {
		try {
			Method getPhoneCount = msimClass.getMethod("isMultiSimEnabled");
			boolean result = (Boolean) getPhoneCount.invoke(msimManager);
			Log.e("MSimTelephonyManager", "result = " + result);
			return result;
		} catch (Exception e) {
			Log.e("MSimTelephonyManager", e.getMessage(), e);
		}
		return false;
	}

	public boolean hasIccCard(int subscription) {
		boolean bcard = false;
		try {
			Method hasIccCard = msimClass.getMethod("hasIccCard", int.class);
			Object card = hasIccCard.invoke(msimManager, subscription);
			// Unboxing needs a Boolean result; a null result throws here and leaves false.
			bcard = (Boolean) card;
		} catch (Exception e) {
			Log.e("MSimTelephonyManager", e.getMessage(), e);
		}
		return bcard;
	}

	public int getDataState() {
		int datastate = 0;
		try {
			Method getDataState = msimClass.getMethod("getDataState");
			try {
				Object state = getDataState.invoke(msimManager);
				// The value is converted through its string form, so an Integer result of 2
				// becomes 2; text that isn't a whole number leaves 0.
				String temp = state.toString();
				datastate = Integer.parseInt(temp);

			} catch (Exception e) {
				Log.e("MSimTelephonyManager", e.getMessage(), e);
			}

		} catch (Exception e) {
			Log.e("MSimTelephonyManager", e.getMessage(), e);
		}
		return datastate;
	}

	public boolean setPreferredDataSub(int subscription) {
		boolean result = false;
		try {
			Method setPreferredDataSubscription = msimClass.getMethod(
					"setPreferredDataSubscription", int.class);
			Object temp = setPreferredDataSubscription.invoke(msimManager,
					subscription);
			result = (Boolean) temp;
		} catch (Exception ex) {
			Log.e("MSimTelephonyManager", ex.getMessage(), ex);
		}
		return result;
	}

	@SuppressLint("NewApi")
	public int getMultiSimDataCall() {
		int datastate = 0;
		// Settings.Global exists from API 17 (JELLY_BEAN_MR1); earlier releases get 0, as does a
		// missing setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			datastate = Settings.Global.getInt(context.getContentResolver(),
					"multi_sim_data_call", 0);
		}
		return datastate;
	}

}
