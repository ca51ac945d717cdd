/*
 * Binds ReflectClass to android.telephony.TelephonyManager through one shared static instance
 * created when the class loads.
 */
package com.lenovo.powercenter.core.system.wrapper;

import android.telephony.TelephonyManager;

import com.lenovo.powercenter.core.reflect.ReflectClass;

public class TelephonyManagerReflect extends ReflectClass {

	private static TelephonyManagerReflect instance = new TelephonyManagerReflect();

	public TelephonyManagerReflect() {
		super(TelephonyManager.class.getName());

	}
}
