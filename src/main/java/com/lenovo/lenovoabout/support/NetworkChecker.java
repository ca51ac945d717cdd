/*
 * Reports network connectivity through a ConnectivityManager fetched once in the constructor.
 * isConnected checks the active network, and isWifiConnected checks the Wi-Fi network type.
 */
package com.lenovo.lenovoabout.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    Context context;
    ConnectivityManager connectivityManager;

    public NetworkChecker(Context context) {
        this.context = context;
        connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)); 
    }

    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo, as when no network is active, counts as not connected.
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }
}
