/*
 * Reads operator-related switches from shared preferences, falling back to device flags when a key
 * is absent. The theme and filter fields are plain mutable statics that this class does not read.
 */
package com.lenovo.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.feedback.util.SharedPrefUtil;
import com.lenovo.lenovoabout.support.DeviceFlags;

/**
 * get user configuration
 */
public class FeedbackConfig {
	public static final String KEY_THEME = "theme";
	public static String mTheme = "light";
	
	public static boolean SUPPORT_FILTER_FB = false;

	public static final String SP_CMCC = "cmcc";
	public static final String SP_CTA = "cta";
	
	/**
	 * These defaults are evaluated once, at class initialization, and apply whenever the "cmcc" or
	 * "cta" preference is not stored.
	 */
	public static final boolean CMCC_SYSTEM_DEFAULT = DeviceFlags.isCmccOperator();
    public static final boolean CTA_SYSTEM_DEFAULT =  DeviceFlags.isCtaEnabled();


    SharedPreferences mSharedPreferences;

	public FeedbackConfig(Context context) {
		mSharedPreferences =  SharedPrefUtil.getSharedPref(context);
	}
	
	public boolean isCmcc(){
        return mSharedPreferences.getBoolean(SP_CMCC, CMCC_SYSTEM_DEFAULT);
	}
	
	public boolean isCta(){
        return mSharedPreferences.getBoolean(SP_CTA, CTA_SYSTEM_DEFAULT);
	}

}
