package com.lenovo.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity state kept for the feedback SDK: refreshed by update() on start and on every
 * connectivity change, read by the request tasks and the request's network info.
 */
public class NetworkUtil2 {

	public static class ConnectivityHandler {
		static Context context;
		private static boolean networkAvailable;
		private static String connectionType;
		private static String networkCarrier;

		public static void update(Context ctx) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			networkAvailable = info != null && info.isConnected();
			connectionType = info == null ? null : info.getTypeName();
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			networkCarrier = tm == null ? null : tm.getNetworkOperatorName();
		}

		public static boolean isNetworkAvailable() {
			return networkAvailable;
		}

		public static String getConnectionType() {
			return connectionType;
		}

		public static String getNetworkCarrier() {
			return networkCarrier;
		}
	}

	public static class DeviceInfoHelper {
		/** Uses the context last given to ConnectivityHandler.update. */
		public static void init() {
			com.lenovo.common.DeviceInfoHelper.init(ConnectivityHandler.context);
		}
	}
}
