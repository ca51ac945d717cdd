/*
 * Reads the auto and brightness extras from the launching intent. When auto is false, it sets its
 * own window's screenBrightness to the brightness value divided by 255. It then logs the values
 * and queues a message whose handler finishes the activity.
 */
package com.lenovo.powercenter.commonui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;

/**
 * Applies the requested brightness to its own window, then finishes.
 */
public class WindowBrightnessActivity extends BaseActivity implements Constants {

    private final Handler finishHandler = new FinishHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean auto = getIntent().getBooleanExtra("auto", false);
        // Brightness defaults to 10 and is scaled to the window's 0 to 1 range; for example, 128
        // gives about 0.502.
        int brightness = getIntent().getIntExtra("brightness",10);
		if (!auto) {
			Window window = getWindow();
			WindowManager.LayoutParams localLayoutParams = window
					.getAttributes();
			localLayoutParams.screenBrightness = brightness / 255f;
			window.setAttributes(localLayoutParams);
		}
        PowerLog.logIfEnabled("sys_brightness", " auto = " + auto + " ; brightness = " + brightness
                + " ; brightness / 255f = " + brightness / 255f);
        // Finishing through a queued message lets the current lifecycle work complete, with the
        // new attributes applied, before the activity closes.
        finishHandler.sendEmptyMessage(0);
    }

    class FinishHandler extends Handler {
        FinishHandler(WindowBrightnessActivity windowBrightnessActivity) {
        }

        @Override
        public void handleMessage(Message paramMessage) {
            finish();
            super.handleMessage(paramMessage);
        }

    }
}
