/*
 * A broadcast receiver that runs a background update check when it fires. It builds a
 * NetworkChecker and an AboutConfig from the received Context. If shouldCheckUpdate allows it, the
 * receiver starts a check with the checking indicator hidden.
 */
package com.lenovo.lenovoabout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.update.UpdateInspector;
import com.lenovo.lenovoabout.update.UpdateInspectorImpl;
import com.lenovo.lenovoabout.support.NetworkChecker;

public class UpdateAlarmReceiver extends BroadcastReceiver {
    private NetworkChecker settingsStore;
    private AboutConfig updateManager;
    @Override
    public void onReceive( final Context context,  Intent intent) {
        Log.d("UpdateAlarmReceiver", "onReceive: Auto Check Update");
        settingsStore = new NetworkChecker(context);
        updateManager = new AboutConfig(context);
        if (shouldCheckUpdate()) {
            UpdateInspector updateDialog = new UpdateInspectorImpl(context);
            updateDialog.hideCheckingIndicator();
            updateDialog.checkForUpdate(true, false);
        }
    }

    // 是否应该检查更新
    boolean shouldCheckUpdate() {
        // Without a connection there is no check. With the Wi-Fi-only setting, a mobile connection
        // also returns false; otherwise any connection is enough.
        if (!settingsStore.isConnected())
            return false;
        // 如果设置了仅在wifi网络下自动检查
        if (updateManager.isAutoCheckUpdateOnlyWifi())
            return settingsStore.isWifiConnected();
        return true;
    }
}
