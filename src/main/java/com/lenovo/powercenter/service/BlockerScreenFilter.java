/*
 * Receives a broadcast and, unless the "other_eyelight" preference equals 1, sends the eye-keeper
 * revert broadcast. When the preference equals 1, it only logs and returns.
 */
package com.lenovo.powercenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;

public class BlockerScreenFilter extends BroadcastReceiver implements Constants {

	@Override
	public void onReceive(Context mContext, Intent intent) {
		Log.d("OYQX", "TestInstallReceiver onReceive" + intent.getAction());
		
		String key = "other_eyelight";
		// The default of 0 means a missing preference still leads to the revert broadcast.
		int enable = (Integer) ComUtils.getPref(mContext, key,
				0);
		if (enable == 1) {
			PowerLog.logIfEnabled("Eye protection ", "replaced:but eyekeeper status is on,return");
		} else {
			mContext.sendBroadcast(new Intent(
					"com.lenovo.powercenter.action.ACTION_EYES_KEEPER_REVERT"));
		}
	
	}
}
