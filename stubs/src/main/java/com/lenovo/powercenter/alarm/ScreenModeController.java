// Stand-in for the OEM framework's screen-off mode controller, which tracks the wakelocks other
// apps hold while the screen is off. No public Android 15 API gives other apps' wakelocks, so the
// stand-in keeps only the mode (0 off, 1 tracking) and reports no wakelock app.
package com.lenovo.powercenter.alarm;

import android.content.Context;

import com.lenovo.powercenter.settings.AppStatus;

import java.util.HashMap;

public class ScreenModeController {
    private static ScreenModeController instance;
    private int mode = 0;

    private ScreenModeController() {
    }

    public static synchronized ScreenModeController getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenModeController();
        }
        return instance;
    }

    public int getMode() {
        return mode;
    }

    public void activate() {
        mode = 1;
    }

    public void deactivate() {
        mode = 0;
    }

    public HashMap<String, AppStatus> queryWakelockApps(Context context) {
        return new HashMap<String, AppStatus>();
    }

    public void release() {
        mode = 0;
    }

    public void close() {
    }
}
