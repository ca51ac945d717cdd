/*
 * Reacts to connectivity-change broadcasts: when Wi-Fi is connected and AboutConfig enables auto
 * checks on Wi-Fi connection, it starts an update check through UpdateInspectorImpl with the
 * checking indicator hidden. Other actions, or a state without Wi-Fi, do nothing.
 */
package com.lenovo.lenovoabout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.update.UpdateInspector;
import com.lenovo.lenovoabout.update.UpdateInspectorImpl;
import com.lenovo.lenovoabout.support.NetworkChecker;

public class LenovoNetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

			// The network and config helpers are built fresh for each broadcast because the
			// receiver keeps no fields.
			NetworkChecker net = new NetworkChecker(context);
			AboutConfig aboutConfig = new AboutConfig(context);
			if (net.isWifiConnected() && aboutConfig.isAutoCheckUpdateOnWifiConnected()) {
				Log.d("LenovoNetReceiver", "onReceive: Auto Check Update") ;
				UpdateInspector inspector = new UpdateInspectorImpl(context);
				inspector.hideCheckingIndicator();
				inspector.checkForUpdate(true, false);
			}
		}

	}

}
