/*
 * Reaches android.telephony.MSimTelephonyManager through reflection. The constructor loads that
 * class and builds one instance with the given context. Each query then looks up a method by name
 * and invokes it on that instance, falling back to false or 0 when anything fails.
 * getPreferredDataSubscription skips reflection and reads the "multi_sim_data_call" global setting
 * instead.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class MSimTelephonyManager {
    private Object newInstance;
    private Class<?> clazz;
    private Context mContext=null;

    public MSimTelephonyManager(Context context) {
    	mContext = context;
		try {
			// If the class or constructor is unavailable, clazz or newInstance stays null. Later
			// calls then throw inside their own try blocks and return their defaults.
			clazz = Class.forName("android.telephony.MSimTelephonyManager");
			Constructor<?> construct = clazz.getConstructor(Context.class);
			newInstance = construct.newInstance(context);
		} catch (Exception e) {
			Log.e("MSimTelephonyManager", e.getMessage(), e);
		}
    }
    public boolean isSupportMSim(){
        Method getPhoneCount;
        boolean result = false;
		try {
			getPhoneCount = clazz.getMethod("isMultiSimEnabled", new Class<?>[0]);
		    // A null return fails the Boolean unboxing, which is caught, so result stays false.
		    result = ((Boolean)getPhoneCount.invoke(newInstance, new Object[0])).booleanValue();		
			Log.e("MSimTelephonyManager", "result = "+result);
		} catch (Exception e) {
			Log.e("MSimTelephonyManager", e.getMessage(), e);
		}
        return result;
    }
    
    public boolean hasIccCard(int subscription) {
	    boolean bcard=false;
        Method hasCard;
		try {
			hasCard = clazz.getMethod("hasIccCard",new Class<?>[]{ int.class });
		    Object boolobj = hasCard.invoke(newInstance, new Object[]{ subscription });	
		    bcard = ((Boolean) boolobj);
		} catch (Exception e) {
			Log.e("MSimTelephonyManager", e.getMessage(), e);
		}
		return bcard;
    }
    
    public int getDataState(){
       Method getDataState;
	   int datastate=0;
		try {
			getDataState = clazz.getMethod("getDataState",new Class<?>[0]);
			try {
				Object obj = getDataState.invoke(newInstance, new Object[0]);
				// The value is converted through toString and parseInt, so any return whose text
				// is an integer is accepted. The inner catch handles invoke or parse failures, the
				// outer one handles a missing method, and both leave 0.
				String temp=obj.toString();
				datastate = Integer.parseInt(temp);				
			} catch (Exception e1) {
				Log.e("MSimTelephonyManager", e1.getMessage(), e1);
			} 
			
		} catch (Exception e) {
			Log.e("MSimTelephonyManager", e.getMessage(), e);
		} 
        return datastate;
    }
    
    public boolean setPreferredDataSubscription(int subscription){
    	 Method setPFDS;
 		 boolean result=false;
 		try {
			setPFDS = clazz.getMethod("setPreferredDataSubscription",new Class<?>[]{ int.class });
			Object obj = setPFDS.invoke(newInstance, new Object[]{ subscription });
			// Failures here are swallowed without logging, and the method returns false.
			result = ((Boolean)obj).booleanValue();		
		} catch (Exception e) {
		}
         return result;
    }
    
    public int getPreferredDataSubscription(){
        // Returns 0 when the setting is absent. This works even when the reflective class could
        // not be loaded.
        return Settings.Global.getInt(mContext.getContentResolver(),
        		"multi_sim_data_call", 0);
    }
}
