/*
 * Thin wrapper over system services that reads and switches mobile data and Wi-Fi, and reads or
 * requests the default data SIM. Mobile data goes through ConnectivityManager methods looked up by
 * reflection, and any failure is printed and swallowed. Wi-Fi uses WifiManager directly; the SIM
 * choice is read from a system setting and changed by broadcast.
 */
package com.lenovo.powercenter.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public class NetworkStateController {
    private Context context;

    private ConnectivityManager connectivityManager = null;

    public NetworkStateController(Context context) {
        this.context = context;
        // Fetched once per instance and reused by both reflection helpers.
        connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public long getDataSimId() {
        // -5 is returned when the setting is absent.
        long dataconnectionID = Settings.System.getLong(context.getContentResolver(),
                "gprs_connection_sim_setting", -5);
        return dataconnectionID;
    }

    public void setDataSimId(long connId) {
        // Changes no setting here; it only broadcasts the requested id in the "simid" extra for
        // whatever receiver handles this action.
        Intent intent = new Intent("android.intent.action.DATA_DEFAULT_SIM");
        intent.putExtra("simid", connId);
        context.sendBroadcast(intent);
    }

    public void setMobileData(boolean bool) {
        Log.d("ExPhoneStates", "setMobileData,bool:" + bool);
        try {
            invokeSetMobileDataEnabled(bool);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isMobileDataEnabled() {
        boolean isMobileDataEnable = false;
        try {
            // Any reflection failure, such as the method not existing, leaves the result false, so
            // false can also mean the state could not be read.
            isMobileDataEnable = (Boolean) invokeGetMobileDataEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("ExPhoneStates", "getModileData,isMobileDataEnable:" + isMobileDataEnable);

        return isMobileDataEnable;
    }

    private Object invokeGetMobileDataEnabled() throws Exception {
        // getMethod finds only public methods, including inherited ones; the null argument array
        // invokes the no-argument method.
        Method method = connectivityManager.getClass().getMethod("getMobileDataEnabled");
        return method.invoke(connectivityManager, (Object[]) null);
    }

    private Object invokeSetMobileDataEnabled(boolean isEnable) throws Exception {
        @SuppressWarnings("rawtypes")
        Class ownerClass = connectivityManager.getClass();

        @SuppressWarnings("rawtypes")
        Class[] argsClass = new Class[1];

        // The parameter type must be the primitive boolean for getMethod to match the signature;
        // the Boolean wrapper class would not match.
        argsClass[0] = boolean.class;

        Method method = ownerClass.getMethod("setMobileDataEnabled", argsClass);

        return method.invoke(connectivityManager, isEnable);
    }

    public boolean isWifiEnabled() {
        WifiManager mWifiManager = (WifiManager) this.context
                .getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.isWifiEnabled();
    }

    public void setWifiEnabled(boolean wifiValue) {
        Log.d("ExPhoneStates", "setWlanStatus wifiValue: " + wifiValue);
        WifiManager mWifiManager = (WifiManager) this.context
                .getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            mWifiManager.setWifiEnabled(wifiValue);
        }
    }
}
