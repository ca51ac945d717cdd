package com.lenovo.common;

import android.util.Log;

import com.lenovo.feedback2.Feedback;

/**
 * A helper class for adding log into logcat. Debug, info and verbose logs are
 * only printed when test mode is enabled. Every tag gets a common prefix.
 * 
 *
 */
public class DebugLog {
	private static String tagPrefix = Feedback.class.getName() + ".";
	private static boolean testMode = false;

	public static void debug(String TAG, String msg) {
		if (testMode) {
			Log.d(tagPrefix + TAG, msg);
		}
	}

	public static void error(String TAG, String msg) {
		Log.e(tagPrefix + TAG, msg);
	}

	public static boolean isTestMode() {
		return testMode;
	}

	/**
	 * Enables or disables test mode.
	 * 
	 * @param isTest
	 */
	public static void setTestMode(boolean isTest) {
		testMode = isTest;
	}

	/**
	 * This method always prints log out; the stack trace is only included in
	 * test mode.
	 * 
	 * @param TAG
	 * @param msg
	 * @param t
	 */
	public static void logError(String TAG, String msg, Throwable t) {
		if (testMode) {
			Log.e(tagPrefix + TAG, msg, t);
		} else {
			Log.e(tagPrefix + TAG, msg + ", " + t.getClass() + ", "
					+ t.getMessage());
		}
	}

	public static void info(String TAG, String msg) {
		if (testMode) {
			Log.i(tagPrefix + TAG, msg);
		}
	}

	public static void verbose(String TAG, String msg) {
		if (testMode) {
			Log.v(tagPrefix + TAG, msg);
		}
	}

}
