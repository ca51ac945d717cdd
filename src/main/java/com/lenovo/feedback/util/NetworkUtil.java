package com.lenovo.feedback.util;

import android.content.Context;

import com.lenovo.lenovoabout.support.NetworkChecker;

/** Network state for the feedback screens, through the about module's NetworkChecker. */
public class NetworkUtil {
	public static boolean isNetAvailable(Context context) {
		return new NetworkChecker(context).isConnected();
	}

	public static boolean isWifi(Context context) {
		return new NetworkChecker(context).isWifiConnected();
	}
}
