/*
 * Reaches the platform's hidden com.android.internal.os.PowerProfile through reflection and
 * exposes its average-power and speed-step queries. Any exception, whether during construction or
 * in a call, is logged under "PowerProfile" and the query returns 0. Callers therefore cannot tell
 * a failure from a real zero.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PowerProfile {

	private Class<?> clazz;
	private Object newInstance;

	public PowerProfile(Context mContext) {
		try {
			clazz = Class.forName("com.android.internal.os.PowerProfile");
			Constructor<?> c = clazz.getConstructor(Context.class);
			newInstance = c.newInstance(mContext);
		} catch (Exception e) {
			PowerLog.e("PowerProfile", e.getMessage(), e);
		}
	}
	
	public double getAveragePower(String param) {
		double value = 0;
		try{
			// The method is looked up again on each call, and the boxed Double result is unboxed
			// before returning.
			Method method = clazz.getMethod("getAveragePower", new Class[]{String.class});
			value =(Double)method.invoke(newInstance, param);
		}catch(Exception e){
			PowerLog.e("PowerProfile", e.getMessage(), e);
		}
		return value;
	}
	
	public double getAveragePower(String param, int which) {
		double value = 0;
		try{
			Method method = clazz.getMethod("getAveragePower", new Class[]{String.class,int.class});
			value = (Double)method.invoke(newInstance, param, which);
		}catch(Exception e){
			PowerLog.e("PowerProfile", e.getMessage(), e);
		}
		return value;
	}

	public int getNumSpeedSteps() {
		int value = 0;
		try{
			Method method = clazz.getMethod("getNumSpeedSteps");
			value = (Integer)method.invoke(newInstance);
		}catch(Exception e){
			PowerLog.e("PowerProfile", e.getMessage(), e);
		}
		return value;
	}
}
