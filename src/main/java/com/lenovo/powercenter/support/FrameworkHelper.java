package com.lenovo.powercenter.support;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.android.internal.app.IBatteryStats;
import com.lenovo.powercenter.utils.PowerLog;

import java.lang.reflect.Method;

/**
 * Helpers to get system framework services.
 */
public final class FrameworkHelper {

    /**
     * Get the battery stats service by reflection on ServiceManager.
     * @return the battery stats service; null will be returned if
     *         exception occurs.
     */
    public static IBatteryStats getBatteryStatsByReflection() {
        // ServiceManager is not public API, so it is reached by reflection. Any failure is logged
        // and gives null.
        IBatteryStats iBatteryStats = null;

        try {
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("getService", new Class[] {
                    String.class
            });
            IBinder iBatteryStatsBinder = (IBinder) method.invoke(null,
                    new Object[] {
                        "batteryinfo"
                    });
            iBatteryStats = IBatteryStats.Stub.asInterface(iBatteryStatsBinder);
        } catch (Exception e) {
            PowerLog.e("FrameworkHelper", e.getMessage(), e);
        }

        return iBatteryStats;
    }

    /**
     * Get the power manager by {@link Context#getSystemService(String)}.
     * @param context the input context.
     * @return the power manager.
     */
    public static PowerManager getPowerManager(Context context) {
        // A null context fails here at once rather than inside getSystemService.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Get the sensor manager by {@link Context#getSystemService(String)}.
     * @param context the input context.
     * @return the sensor manager.
     */
    public static SensorManager getSensorManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
}
