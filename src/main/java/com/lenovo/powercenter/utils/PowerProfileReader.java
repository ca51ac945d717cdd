/*
 * Reads device power figures by loading the platform's hidden PowerProfile class through
 * reflection, building one instance in the constructor and calling its methods by name from each
 * getter. Any failure, whether at construction or at call time, is logged and the getter falls
 * back to zero.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PowerProfileReader extends DataSet{
	private Class<?> powerProfileClass;
	private Object powerProfile;
	
	public PowerProfileReader(Context context){
		try {
			// If the class or its Context constructor cannot be found or run, a field stays null
			// and each getter then fails inside its own try block and returns 0.
			powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
			Constructor constructor = powerProfileClass.getConstructor(Context.class);
			powerProfile = constructor.newInstance(context);
		} catch (Exception e) {
			PowerLog.logErrorWithThrowable("PowerProfile", e.getMessage(), e);
		}
	}
	
	public double getAveragePower(String type){
		double userInterfacePower = 0;
		try {
			// The method is looked up again on every call, and the boxed Double result is unboxed,
			// so any lookup or invoke failure leaves the 0 default.
			Method method = powerProfileClass.getMethod("getAveragePower", String.class);
			userInterfacePower = (Double)method.invoke(powerProfile,type);
		} catch (Exception e) {
			PowerLog.logErrorWithThrowable("PowerProfile", e.getMessage(), e);
		}
		return userInterfacePower;
	}
	
	public double getAveragePower(String type, int level){
		double averagePower = 0;
		try {
			Method method = powerProfileClass.getMethod("getAveragePower", String.class, int.class);
			averagePower = (Double)method.invoke(powerProfile,type,level);
		} catch (Exception e) {
			PowerLog.logErrorWithThrowable("PowerProfile", e.getMessage(), e);
		}
		return averagePower;
	}
	
	/**
	 * Returns 0 both when the profile reports no speed steps and when reflection fails, so callers
	 * cannot tell these cases apart.
	 */
	public int getNumSpeedSteps(){
		int numSpeedSteps = 0;
		try {
			Method method = powerProfileClass.getMethod("getNumSpeedSteps");
			numSpeedSteps = (Integer)method.invoke(powerProfile);
		} catch (Exception e) {
			PowerLog.logErrorWithThrowable("PowerProfile", e.getMessage(), e);
		}
		return numSpeedSteps;
	}
}
