/*
 * Receiver whose onReceive does nothing, so any broadcast delivered to it is ignored.
 */
package com.lenovo.powercenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerMainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
