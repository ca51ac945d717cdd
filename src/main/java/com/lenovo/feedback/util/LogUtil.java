/*
 * Writes debug and error lines to Logcat, with every tag prefixed "Feedback.". The Class overloads
 * use the class's simple name as the tag and forward to the String versions.
 */
package com.lenovo.feedback.util;

import android.util.Log;

/** Logcat output of the feedback module under one tag prefix. */
public class LogUtil {
	private static final String PREFIX = "Feedback.";

	public static void log(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.d(PREFIX + tag, String.valueOf(msg));
	}

	public static void log(Class<?> cls, String msg) {
		log(cls.getSimpleName(), msg);
	}

	public static void error(String tag, String msg) {
		Log.e(PREFIX + tag, String.valueOf(msg));
	}

	public static void error(Class<?> cls, String msg) {
		error(cls.getSimpleName(), msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(PREFIX + tag, String.valueOf(msg), t);
	}

	public static void error(Class<?> cls, String msg, Throwable t) {
		error(cls.getSimpleName(), msg, t);
	}
}
