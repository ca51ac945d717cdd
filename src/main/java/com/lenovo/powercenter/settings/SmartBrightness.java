/*
 * Keeps one shared light-sensor listener that rewrites the system brightness setting from a stored
 * base level. startSmartBrightness records the current brightness as that base and registers the
 * listener, applyBrightness replaces the base, and each reading scales it. The synchronized
 * instance methods share context, baseBrightness and started, so sensor callbacks and start or
 * stop calls run one at a time.
 */
package com.lenovo.powercenter.settings;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.lenovo.powercenter.util.PowerLog;

/**
 * Smart brightness: while started (screen on, root obtained), follows the ambient light sensor
 * and, when the current mode's smart-brightness switch is on and the screen is in manual mode,
 * dims the screen below the user's brightness in dim surroundings. stop puts the user's
 * brightness back.
 */
public final class SmartBrightness implements SensorEventListener {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one listener.
     */
    private static SmartBrightness instance = null;

    private Context context = null;
    /**
     * -1 stays when the setting is missing; sensor updates and the restore in stop are skipped
     * while it is negative.
     */
    private int baseBrightness = -1;
    /**
     * True only after registerListener succeeds, which makes repeated start and stop calls no-ops.
     */
    private boolean started = false;

    public static synchronized SmartBrightness getInstance() {
        if (instance == null) {
            instance = new SmartBrightness();
        }
        return instance;
    }

    public synchronized void startSmartBrightness(Context ctx) {
        if (started) {
            return;
        }
        // The application context is stored and used by every later call; the ctx passed to stop
        // or applyBrightness is ignored.
        context = ctx.getApplicationContext();
        baseBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (light != null) {
            // With no sensor manager or light sensor, started stays false, so a later start tries
            // again.
            started = manager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
        PowerLog.logIfEnabled("Intelligent Brightness ", "start smart brightness:" + started);
    }

    public synchronized void stopSmartBrightness(Context ctx) {
        if (!started) {
            return;
        }
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        manager.unregisterListener(this);
        started = false;
        // In automatic mode the brightness is left as the system set it.
        if (baseBrightness >= 0 && isManualMode()) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, baseBrightness);
        }
        PowerLog.logIfEnabled("Intelligent Brightness ", "stop smart brightness");
    }

    /** The user's brightness, which the sensor readings scale from. */
    public synchronized void applyBrightness(Context ctx, int brightness) {
        baseBrightness = brightness;
    }

    private boolean isManualMode() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // The mode switch is read again on every event, through a new ModeSettingsHelper.
        if (!started || baseBrightness < 0 || !isManualMode()
                || !new ModeSettingsHelper(context).isBrightnessSwitchOn()) {
            return;
        }
        float lux = event.values[0];
        // dark: 40%, dim: 70%, otherwise the user's own brightness
        int brightness = lux < 10 ? baseBrightness * 4 / 10 : (lux < 100 ? baseBrightness * 7 / 10 : baseBrightness);
        // Integer math with a floor of 10: base 200 at 5 lux gives 80, and base 20 at 5 lux gives
        // 8, which is raised to 10.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Math.max(10, brightness));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
