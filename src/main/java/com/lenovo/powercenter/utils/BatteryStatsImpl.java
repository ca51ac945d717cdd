/*
 * Wraps the hidden framework class com.android.internal.os.BatteryStatsImpl through reflection,
 * building one instance from a Parcel and forwarding each call to the method with the same name
 * and signature. Every method looks its target up again on each call, invokes it on the wrapped
 * instance and unboxes the result. Any failure is logged and becomes 0, or null for getUidStats:
 * an absent class or method, a failed constructor, a call that throws, or a result of another
 * type. Callers therefore cannot tell a failure from a real zero.
 */
package com.lenovo.powercenter.utils;

import android.os.BatteryStats;
import android.os.Parcel;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class BatteryStatsImpl {

    /**
     * Both stay null if Class.forName fails, and newInstance alone stays null if only the
     * constructor fails. Later calls then throw NullPointerException inside their try and return
     * the default.
     */
    private Class<?> clazz;
    private Object newInstance;

    /**
     * The parcel is handed unchanged to the hidden class's Parcel constructor. Exceptions are
     * logged rather than thrown, so a failed construction shows only through the default return
     * values.
     */
    public BatteryStatsImpl(Parcel parcel) {
        try {
            clazz = Class.forName("com.android.internal.os.BatteryStatsImpl");
            Constructor<?> constructor = clazz.getConstructor(Parcel.class);
            newInstance = constructor.newInstance(parcel);
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
    }

    /**
     * The which argument is passed through untouched to the hidden method.
     */
    public long computeBatteryRealtime(long curTime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("computeBatteryRealtime", long.class, int.class);
            Object result = method.invoke(newInstance, curTime, which);
            // Unboxing a null result throws NullPointerException and a non-Long result throws
            // ClassCastException; both are caught, leaving 0.
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public long computeBatteryUptime(long curTime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("computeBatteryUptime", long.class, int.class);
            Object result = method.invoke(newInstance, curTime, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    /**
     * Returns nothing, so a failure shows only in the log.
     */
    public void distributeWorkLocked(int which) {
        try {
            Method method = clazz.getMethod("distributeWorkLocked", int.class);
            method.invoke(newInstance, which);
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
    }

    public long getBluetoothOnTime(long bateryRealtime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getBluetoothOnTime", long.class, int.class);
            Object result = method.invoke(newInstance, bateryRealtime, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public int getBluetoothPingCount() {
        int time = 0;
        try {
            // A null parameter-type array looks up the no-argument method, and a null argument
            // array invokes it with no arguments.
            Method method = clazz.getMethod("getBluetoothPingCount", (Class<?>[]) null);
            Object result = method.invoke(newInstance, (Object[]) null);
            // Unboxed as Integer, so a result of any other type yields 0.
            time = (Integer) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public long getGlobalWifiRunningTime(long bateryRealtime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getGlobalWifiRunningTime", long.class, int.class);
            Object result = method.invoke(newInstance, bateryRealtime, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    /**
     * Looks the method up with a single int parameter and returns the raw long unchanged, with no
     * unit conversion.
     */
    public long getMobileTcpBytesReceived(int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getMobileTcpBytesReceived", int.class);
            Object result = method.invoke(newInstance, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public long getMobileTcpBytesSent(int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getMobileTcpBytesSent", int.class);
            Object result = method.invoke(newInstance, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public long getPhoneOnTime(long bateryRealtime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getPhoneOnTime", long.class, int.class);
            Object result = method.invoke(newInstance, bateryRealtime, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public long getPhoneSignalScanningTime(long batteryRealtime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getPhoneSignalScanningTime", long.class, int.class);
            Object result = method.invoke(newInstance, batteryRealtime, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    /**
     * The parameter types must match the hidden method exactly, here int, long, int in that order;
     * any mismatch makes getMethod throw, and 0 is returned.
     */
    public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getPhoneSignalStrengthTime", int.class, long.class,
                    int.class);
            Object result = method.invoke(newInstance, strengthBin, batteryRealtime, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    /**
     * A no-argument lookup like getBluetoothPingCount, but unboxed as Long.
     */
    public long getRadioDataUptime() {
        long time = 0;
        try {
            Method method = clazz.getMethod("getRadioDataUptime", (Class<?>[]) null);
            Object result = method.invoke(newInstance, (Object[]) null);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    /**
     * Uses the same int, long, int lookup as getPhoneSignalStrengthTime, with the bin index passed
     * first.
     */
    public long getScreenBrightnessTime(int brightnessBin, long bateryRealtime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getScreenBrightnessTime", int.class, long.class,
                    int.class);
            Object result = method.invoke(newInstance, brightnessBin, bateryRealtime, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public long getScreenOnTime(long bateryRealtime, int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getScreenOnTime", long.class, int.class);
            Object result = method.invoke(newInstance, bateryRealtime, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public long getTotalTcpBytesReceived(int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getTotalTcpBytesReceived", int.class);
            Object result = method.invoke(newInstance, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    public long getTotalTcpBytesSent(int which) {
        long time = 0;
        try {
            Method method = clazz.getMethod("getTotalTcpBytesSent", int.class);
            Object result = method.invoke(newInstance, which);
            time = (Long) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return time;
    }

    /**
     * Unchecked cast: at runtime only the SparseArray type is checked, not its element type. The
     * method returns null on any failure, so callers must check for it.
     */
    @SuppressWarnings("unchecked")
    public SparseArray<? extends BatteryStats.Uid> getUidStats() {
        SparseArray<? extends BatteryStats.Uid> array = null;
        try {
            Method method = clazz.getMethod("getUidStats", (Class<?>[]) null);
            Object result = method.invoke(newInstance, (Object[]) null);
            array = (SparseArray<? extends BatteryStats.Uid>) result;
        } catch (Exception e) {
            PowerLog.e("BatteryStatsImpl", e.getMessage(), e);
        }
        return array;
    }

}
