package com.lenovo.powercenter.settings;

import android.content.Context;

import com.lenovo.powercenter.util.PowerLog;

import java.util.List;

/**
 * Bridge to the ROM's "block screen-on" hook, which keeps incoming messages from lighting the
 * screen except for the apps on a white list. Android 15 has no such hook, so it reports not
 * ready and the white list is not sent anywhere.
 */
public class ScreenOnInterceptProxy {

    public boolean isInterceptReady(Context context) {
        return false;
    }

    /** Sends the on/off state (1/0) and the apps still allowed to turn the screen on. */
    public void sendInterceptWhiteList(Context context, int state, List<String> packages) {
        if (!isInterceptReady(context)) {
            PowerLog.logIfEnabled("BlockScreenOn ", "screen-on intercept not ready, state " + state + " not sent");
        }
    }
}
