/*
 * Adds nothing to ModeSettings; it only passes the context to the parent constructor.
 */
package com.lenovo.powercenter.support;

import android.content.Context;

import com.lenovo.powercenter.data.ModeSettings;

public class CapacityPreference extends ModeSettings {
	
	public CapacityPreference(Context context){
		super(context);
	}
}
