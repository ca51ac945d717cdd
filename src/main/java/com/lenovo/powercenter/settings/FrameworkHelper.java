/*
 * Gives static access to three framework services: the battery statistics binder, looked up by
 * reflection on the hidden ServiceManager class, and the power and sensor managers taken from a
 * Context. Failure to get battery stats is logged and returns null, so callers must check for
 * null. The two manager getters reject a null context with IllegalArgumentException.
 */
package com.lenovo.powercenter.settings;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.android.internal.app.IBatteryStats;
import com.lenovo.powercenter.util.PowerLog;

import java.lang.reflect.Method;

public final class FrameworkHelper {
    public static IBatteryStats getBatteryStatsService() {
        IBatteryStats service = null;
        try {
            // ServiceManager is not in the public SDK, so it is reached by reflection; getService
            // is static, which is why it is invoked with a null receiver.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass
                    .getMethod("getService", new Class[] {String.class });
            IBinder serviceIBinder = null;
            // The battery stats service is registered under a different name before API 19
            if (Build.VERSION.SDK_INT >= 19) {
                serviceIBinder = (IBinder)getService.invoke(null,
                        new Object[] { "batterystats" });
            } else {
                serviceIBinder = (IBinder)getService.invoke(null,
                        new Object[] { "batteryinfo" });
            }
            // The AIDL-generated asInterface turns the raw binder into an IBatteryStats proxy, and
            // hands back null when the binder is null.
            service = IBatteryStats.Stub.asInterface(serviceIBinder);
        } catch (Exception e) {
            // A missing class or method, or a failed invoke, all end up here, and service stays
            // null.
            PowerLog.logErrorWithThrowable("FrameworkHelper",e.getMessage(), e);
        }
        return service;
    }
    
    public static PowerManager getPowerManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        return (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }
    
    public static SensorManager getSensorManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        return (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }
}
