/*
 * Opens the private preferences file "feedback_pref". getEditor returns a new editor on each call,
 * and its changes persist only once the caller applies or commits them.
 */
package com.lenovo.feedback.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The feedback module's own preferences file. */
public class SharedPrefUtil {
	private static final String NAME = "feedback_pref";

	public static SharedPreferences getSharedPref(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getSharedPref(context).edit();
	}
}
