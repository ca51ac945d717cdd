/*
 * Reads and changes mobile-data settings for one Context. The default data connection id is read
 * from a system setting and changed by broadcast. Mobile data is switched on and off through
 * reflective calls on the ConnectivityManager fetched in the constructor. SIM presence in two
 * slots is judged from operator-numeric system properties.
 */
package com.lenovo.jarsupport.data;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.jarsupport.adapter.clazz.ex.SystemPropertiesEx;
import com.lenovo.jarsupport.adapter.clazz.ex.TelephonyManagerEx;

import java.lang.reflect.Method;

class DataConnStates{
	private Context mContext;
	private ConnectivityManager connectivityManager = null;
	TelephonyManagerEx mTelephonyMangerEx = new TelephonyManagerEx(); 
	
	public DataConnStates(Context context) {
		mContext = context;
		// The manager is looked up once here and reused by both reflective helpers; if it is null,
		// every reflective call throws, and its caller catches the exception.
		this.connectivityManager = (ConnectivityManager) this.mContext
				.getSystemService("connectivity");
	}
	
	
	
	public long getDataconnectionID()
	{
		// Defaults to -5 when the setting is absent; the next line overwrites this initial value.
		long dataconnectionID = -5;
		dataconnectionID = Settings.System.getLong(mContext.getContentResolver(),"gprs_connection_sim_setting", -5);
		return dataconnectionID;
	}
	
	public void setDataConnectionID(long connId)
	{
		// Only the broadcast is sent; the setting read by getDataconnectionID is not written here.
		Intent intent = new Intent("android.intent.action.DATA_DEFAULT_SIM");
		intent.putExtra("simid", connId);
		mContext.sendBroadcast(intent);
	}
	
	public void setMobileData(boolean bool)
	{
		Log.d(DataConnStates.class.getSimpleName(), "DataConnStates ,setMobileData,bool:" + bool);
		try {
			// Looks up a public method that takes a primitive boolean; any lookup or invocation
			// failure is logged and swallowed, so the caller gets no sign that it failed.
			invokeBooleanArgMethod("setMobileDataEnabled", bool);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean getModileData() {
		boolean isMobileDataEnable = false;
		Object[] arg = null;
		try {
			// A null argument array makes invokeMethod look up and call the no-argument form; on
			// any failure the flag stays false.
			isMobileDataEnable = ((Boolean) invokeMethod("getMobileDataEnabled", arg)).booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(DataConnStates.class.getSimpleName(), "DataConnStates ,getModileData,isMobileDataEnable:" + isMobileDataEnable);
		return isMobileDataEnable;
	}
	
	/**
	 * With a non-null array the single parameter type is the array's own class, so only a method
	 * taking that array type matches; null selects the no-argument method.
	 */
	private  Object invokeMethod(String methodName, Object[] arg) throws Exception {
		Class ownerClass = this.connectivityManager.getClass();
		Class[] argsClass = null;
		if (arg != null) {
			argsClass = new Class[] { arg.getClass() };
		}
		Method method = ownerClass.getMethod(methodName, argsClass);
		return method.invoke(this.connectivityManager, arg);
	}

	private Object invokeBooleanArgMethod(String methodName, boolean value)
			throws Exception {
		Class ownerClass = this.connectivityManager.getClass();
		// Boolean.TYPE is the primitive boolean class, so a method declared with a Boolean wrapper
		// parameter would not match.
		Class[] argsClass = new Class[] { Boolean.TYPE };
		Method method = ownerClass.getMethod(methodName, argsClass);
		return method.invoke(this.connectivityManager, new Object[] { Boolean.valueOf(value) });
	}
	
	public  boolean hasOperatorNumeric_SIM1() {
		android.util.Log.d("zhaogf1", "hasOperatorNumeric sim1,executed");
        boolean bool = true;
        String str = SystemPropertiesEx.get("gsm.sim.operator.numeric");
        // An unset property and an empty one are treated alike: the first slot has no operator.
        if ((null == str) || (TextUtils.isEmpty(str))) {
        	android.util.Log.d("zhaogf1", "hasOperatorNumeric sim1, no subscription --> no data service");
        	bool = false;
        }
        return bool;
	}
	
	public  boolean hasOperatorNumeric_SIM2() {
		android.util.Log.d("zhaogf1", "hasOperatorNumeric sim2,executed");
        boolean bool = true;
        String str = SystemPropertiesEx.get("gsm.sim2.operator.numeric");
        // Same check as the first slot, but on the second slot's property key.
        if ((null == str) || (TextUtils.isEmpty(str))) {
        	android.util.Log.d("zhaogf1", "hasOperatorNumeric sim2, no subscription --> no data service");
        	bool = false;
        }
        return bool;
	}
	
}
