/*
 * Reads and changes radio state for the given context: the data SIM through a system setting and a
 * broadcast, mobile data through ConnectivityManager methods found by reflection, and Wi-Fi
 * through WifiManager. The reflective calls print and swallow exceptions, so where a method is
 * missing they quietly do nothing or report false.
 */
package com.lenovo.powercenter.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public class ExPhoneStates {
    private Context mContext;
    private ConnectivityManager connectivityManager = null;

    public ExPhoneStates(Context context) {
        mContext = context;
        connectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns -5 when the gprs_connection_sim_setting value is absent.
     */
    public long getDataconnectionID() {
        long dataconnectionID = Settings.System.getLong(mContext.getContentResolver(), "gprs_connection_sim_setting", -5L);
        return dataconnectionID;
    }

    /**
     * Only announces the choice; no setting is written here, so the effect depends on receivers of
     * the broadcast.
     */
    public void setDataConnectionID(long connectionID ) {
        Intent intent = new Intent("android.intent.action.DATA_DEFAULT_SIM");
        intent.putExtra("simid", connectionID) ;
        mContext.sendBroadcast(intent);
    }

    public void setMobileData(boolean bool) {
        Log.d("ExPhoneStates", "setMobileData,bool:"+bool);
        try {
            invokeBooleanArgMethod("setMobileDataEnabled", bool);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls the no-argument getMobileDataEnabled. Any reflection failure, including a missing
     * method, leaves the result false.
     */
    public boolean getModileData() {
        boolean isMobileDataEnable =false;
        Object[] arg = null;
        try {
            isMobileDataEnable = (Boolean)invokeMethod("getMobileDataEnabled", arg);
        }catch(Exception e) {
            e.printStackTrace();
        }
        Log.d("ExPhoneStates", "getModileData,isMobileDataEnable:"+isMobileDataEnable);
        return isMobileDataEnable;
    }
    /**
     * With a null arg, which its only caller passes, getMethod finds the public no-argument method
     * and invoke calls it with no arguments.
     */
    private Object invokeMethod(String methodName, Object[] arg) throws Exception {
        Class ownerClass = connectivityManager.getClass();
        Class[] argsClass = null;
        if(arg != null) {
            argsClass = new Class[1];
            argsClass[0] = arg.getClass();
        }
        Method method = ownerClass.getMethod(methodName, argsClass);
        return method.invoke(connectivityManager, arg);
    }

    /**
     * Looks up the public method that takes one primitive boolean, so an overload taking Boolean
     * would not match; value is autoboxed for invoke.
     */
    private Object invokeBooleanArgMethod(String methodName, boolean value) throws Exception {
        Class ownerClass = connectivityManager.getClass();
        Class[] argsClass = new Class[1];
        argsClass[0] = boolean.class;
        Method method = ownerClass.getMethod(methodName, argsClass);
        return method.invoke(connectivityManager, value);
    }

    public boolean getWlanStatus() {
        WifiManager mWifiManager =(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE) ;
        return mWifiManager.isWifiEnabled();
    }

    /**
     * No change is made when the Wi-Fi service is unavailable.
     */
    public void setWlanStatus(boolean wifiValue) {
        Log.d("ExPhoneStates", "setWlanStatus wifiValue: " + wifiValue);
        WifiManager mWifiManager =(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE) ;
        if (mWifiManager != null) {
            mWifiManager.setWifiEnabled(wifiValue);
        }
    }
}
