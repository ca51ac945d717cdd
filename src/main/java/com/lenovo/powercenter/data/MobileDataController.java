/*
 * Controls and reports mobile data through the ConnectivityManager obtained in the constructor,
 * calling its getMobileDataEnabled and setMobileDataEnabled methods by reflection. It also reads
 * and changes the data SIM through a system setting and a broadcast. It checks for SIMs by reading
 * operator properties through SystemPropertiesReflect. Reflection failures are caught and logged,
 * so setting silently does nothing and querying reports false.
 */
package com.lenovo.powercenter.data;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

class MobileDataController {
	private Context context;
	private ConnectivityManager connectivityManager = null;
	com.lenovo.powercenter.core.system.wrapper.TelephonyManagerReflect telephony = new com.lenovo.powercenter.core.system.wrapper.TelephonyManagerReflect();

	public MobileDataController(Context c) {
		context = c;
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public long getDataSimId() {
		// Reads the system setting holding the data SIM id; -5 comes back when it is absent, and
		// SimDataManager treats any value of 0 or less as no data SIM.
		long dataconnectionID = Settings.System.getLong(
				context.getContentResolver(),
				"gprs_connection_sim_setting",
				(long) -5);
		return dataconnectionID;
	}

	public void setDataSimId(long simId) {
		// Requests a new data SIM by broadcasting the id under the extra "simid"; whatever
		// receives it makes the change, so no result comes back.
		Intent intent = new Intent(
				"android.intent.action.DATA_DEFAULT_SIM");
		intent.putExtra("simid", simId);
		context.sendBroadcast(intent);
	}

	public void setMobileData(boolean bool) {
		Log.d("DataConnStates", "DataConnStates ,setMobileData,bool:" + bool);
		try {
			invokeSetMobileData(bool);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isMobileDataEnabled() {
		boolean isMobileDataEnable = false;
		try {
			// A failed lookup or call, or a null result that cannot unbox, lands in the catch and
			// leaves false.
			isMobileDataEnable = (Boolean) queryMobileDataEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("DataConnStates",
				"DataConnStates ,getModileData,isMobileDataEnable:"
						+ isMobileDataEnable);
		return isMobileDataEnable;
	}

	private Object queryMobileDataEnabled() throws Exception {
		// A null parameter-type array selects the method that takes no arguments.
		Method method = connectivityManager.getClass().getMethod(
				"getMobileDataEnabled", null);
		return method.invoke(connectivityManager, (Object[]) null);
	}

	private Object invokeSetMobileData(boolean bool) throws Exception {
		Class ownerClass = connectivityManager.getClass();
		Class argsClass[] = new Class[1];
		argsClass[0] = boolean.class;

		Method method = ownerClass.getMethod("setMobileDataEnabled", argsClass);

		return method.invoke(connectivityManager, bool);
	}

	public boolean hasSim1() {
		Log.d("devuser1", "hasOperatorNumeric sim1,executed");
		String res = com.lenovo.powercenter.core.system.wrapper.SystemPropertiesReflect
				.getProperty("gsm.sim.operator.numeric");
		boolean sim = false;
		// A null property from failed reflection and an empty value both mean no SIM; any
		// non-empty operator code means one is present.
		if (null == res || TextUtils.isEmpty(res)) {
			Log.d("devuser1",
					"hasOperatorNumeric sim1, no subscription --> no data service");
			sim = false;
		} else {
			sim = true;
		}

		return sim;
	}

	public boolean hasSim2() {
		Log.d("devuser1", "hasOperatorNumeric sim2,executed");
		String res = com.lenovo.powercenter.core.system.wrapper.SystemPropertiesReflect
				.getProperty("gsm.sim2.operator.numeric");

		boolean sim = false;
		if (null == res || TextUtils.isEmpty(res)) {
			Log.d("devuser1",
					"hasOperatorNumeric sim2, no subscription --> no data service");
			sim = false;
		} else {
			sim = true;
		}

		return sim;
	}
}
