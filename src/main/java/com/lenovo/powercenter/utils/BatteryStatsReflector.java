/*
 * Reads battery statistics from the platform's internal stats implementation, which is loaded by
 * class name at runtime instead of linked at compile time. The constructor builds one instance
 * from a Parcel and keeps both its class and the instance. Each getter then looks up the matching
 * public method on that class, invokes it on the stored instance and unboxes the result. Any
 * exception is logged and turns into 0, or null for the uid stats, so callers cannot tell a real
 * zero from a failure. If construction fails, the fields stay null and every later call fails the
 * same way.
 */
package com.lenovo.powercenter.utils;

import android.os.BatteryStats;
import android.os.Parcel;
import android.util.SparseArray;

import com.lenovo.powercenter.util.PowerLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * This class use reflect mechanism to generate the BatteryStatsImpl instance.
 * Make the program could run in different platform.
 */
public class BatteryStatsReflector {
	
	/**
	 * Log tag shared by every error entry this class writes.
	 */
	private final static String TAG = "BatteryStatsImpl";
	/**
	 * Stays null if the class cannot be loaded; later getMethod calls then throw
	 * NullPointerException, which each method catches.
	 */
	private Class<?> batteryStatsClass;
	/**
	 * Stays null if the class, the Parcel constructor or the instantiation fails, so every
	 * reflected call afterwards fails and returns its default.
	 */
	private Object batteryStatsImpl;
	//construct method
	public BatteryStatsReflector(Parcel parcel){
		try {
			//generate the BatteryStatsImpl
			batteryStatsClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
			// getConstructor finds only a public constructor whose single parameter is exactly
			// Parcel.
			Constructor<?> mConstructor = batteryStatsClass.getConstructor(Parcel.class);
			batteryStatsImpl = mConstructor.newInstance(parcel);
		} catch (Exception e) {
			// A failure inside the constructor arrives wrapped in InvocationTargetException, whose
			// own message is usually null, so the logged throwable is what carries the cause.
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
	}
	
	public long getBatteryRealtime(long curTime, int which){
		long time = 0;
		try {
			// The Method is looked up again on every call instead of being cached; the primitive
			// long and int parameter types must match the platform signature exactly or
			// NoSuchMethodException is thrown.
			Method mConMethod = batteryStatsClass.getMethod("computeBatteryRealtime", long.class, int.class);
			// invoke autoboxes curTime and which, and returns the primitive result boxed as a
			// Long.
			Object object = mConMethod.invoke(batteryStatsImpl, curTime, which);
			// A null result or a non-Long return type throws here and is caught, leaving time at
			// 0.
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		
		// 0 either means the counter is zero or that the reflective call failed.
		return time;
	}
	
	public long getBatteryUptime(long curTime, int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("computeBatteryUptime", long.class, int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, curTime, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	
	/**
	 * Returns nothing, so a failed call is visible only in the log.
	 */
	public void distributeWork(int BatteryType){
		try {
			Method mConMethod = batteryStatsClass.getMethod("distributeWorkLocked", int.class);
			mConMethod.invoke(batteryStatsImpl, BatteryType);
		} catch (Exception e) {
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
	}
	
	public long getBluetoothOnTime(long curTime, int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getBluetoothOnTime", long.class, int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, curTime, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	/**
	 * The platform method returns an int, so the result is unboxed from Integer rather than Long.
	 */
	public int getBluetoothPingCount(){
		int time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getBluetoothPingCount");
			Object object = mConMethod.invoke(batteryStatsImpl);
			time = ((Integer) object).intValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	public long getGlobalWifiRunningTime(long curTime, int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getGlobalWifiRunningTime", long.class, int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, curTime, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	public long getMobileTcpBytesReceived(int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getMobileTcpBytesReceived", int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	public long getMobileTcpBytesSent(int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getMobileTcpBytesSent", int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG,e.getMessage(),
					e);
		}
		return time;
	}
	

	public long getPhoneOnTime(long curTime, int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getPhoneOnTime", long.class, int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, curTime, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG,e.getMessage(),
					e);
		}
		return time;
	}
	
	public long getPhoneSignalScanningTime(long curTime, int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getPhoneSignalScanningTime", long.class, int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, curTime, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	/**
	 * Arguments are passed in the order bin, curTime, which, matching the parameter type order
	 * given to getMethod.
	 */
	public long getPhoneSignalStrengthTime(int bin, long curTime, int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getPhoneSignalStrengthTime", int.class, long.class, int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, bin, curTime, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	/**
	 * Looked up with no parameter types, so it only matches a no-argument method.
	 */
	public long getRadioDataUptime(){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getRadioDataUptime");
			Object object = mConMethod.invoke(batteryStatsImpl);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG,e.getMessage(),
					e);
		}
		return time;
	}
	
	/**
	 * Same argument order as getPhoneSignalStrengthTime: bin first, then curTime and which.
	 */
	public long getScreenBrightnessTime(int bin, long curTime, int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getScreenBrightnessTime", int.class, long.class, int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, bin, curTime, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	public long getScreenOnTime(long curTime, int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getScreenOnTime", long.class, int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, curTime, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG,e.getMessage(),
					e);
		}
		return time;
	}
	
	public long getTotalTcpBytesReceived(int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getTotalTcpBytesReceived", int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(),
					e);
		}
		return time;
	}
	
	public long getTotalTcpBytesSent(int which){
		long time = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getTotalTcpBytesSent", int.class);
			Object object = mConMethod.invoke(batteryStatsImpl, which);
			time = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG,e.getMessage(),
					e);
		}
		return time;
	}
	
	/**
	 * The cast at the assignment below checks only that the object is a SparseArray; the element
	 * type is unchecked because of erasure, so a wrong element type would fail only when an
	 * element is read.
	 */
	@SuppressWarnings("unchecked")
	public SparseArray<? extends BatteryStats.Uid> getUidStats(){
		SparseArray<? extends BatteryStats.Uid> uidArray = null;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getUidStats");
			Object object = mConMethod.invoke(batteryStatsImpl);
			uidArray = (SparseArray<? extends BatteryStats.Uid>) object;
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG,e.getMessage(),
					e);
		}
		
		// Null when the call failed, so callers must check before iterating.
		return uidArray;
	}
	
	public long getNetworkActivityCount(int type, int which){
		long count = 0;
		try {
			Method mConMethod = batteryStatsClass.getMethod("getNetworkActivityCount", int.class, int.class);
			// Both type and which are boxed as Integer and matched to the two int parameters.
			Object object = mConMethod.invoke(batteryStatsImpl, type, which);
			count = ((Long) object).longValue();
		} catch (Exception e) {
			
			PowerLog.logErrorWithThrowable(TAG,e.getMessage(),
					e);
		}
		return count;
	}
	
}
