/*
 * Keeps wake locks keyed by tag so that code can acquire them and later release them by name.
 * Untimed acquires and releases go through synchronized internal methods that share a lazily
 * created map. A timed acquire instead creates a lock that is never stored and expires on its own.
 */
package com.lenovo.powercenter.data;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lenovo.powercenter.support.FrameworkHelper;

import java.util.concurrent.ConcurrentHashMap;

public class WakelockManager {
    /**
     * Created on the first untimed acquire and null until then, so a release before any acquire
     * does nothing.
     */
    private static ConcurrentHashMap<String, PowerManager.WakeLock> mPowerWakeLockList = null;

    public static void acquire(Context context, String tag) {
        if ((context == null) || (TextUtils.isEmpty(tag))) {
            throw new IllegalArgumentException();
        }
        acquireInternal(context, tag);
    }

    /**
     * Level 1 is PowerManager.PARTIAL_WAKE_LOCK. This lock is not put into the map, so
     * release(context, tag) cannot end it; it lapses after time milliseconds.
     */
    public static synchronized void acquire(Context context, String tag, long time) {
        if ((context == null) || (TextUtils.isEmpty(tag)) || (time <= 0L)) {
            throw new IllegalArgumentException();
        }
        PowerManager powerManager = FrameworkHelper.getPowerManager(context);
        PowerManager.WakeLock PowerWakeLock = powerManager.newWakeLock(1, tag);
        if (!PowerWakeLock.isHeld()) {
            PowerWakeLock.acquire(time);
        }
    }

    public static void release(Context context, String tag) {
        if ((context == null) || (TextUtils.isEmpty(tag))) {
            throw new IllegalArgumentException();
        }
        releaseInternal(context, tag);
    }

    private static void saveAndPrintLog(String log) {
    }

    /**
     * A tag whose stored lock is still held is left alone, so repeated acquires of one tag hold
     * one lock and a single release frees it. Otherwise a fresh lock is acquired and replaces any
     * stored one.
     */
    private static synchronized void acquireInternal(Context context, String tag) {
        PowerManager.WakeLock existing = (mPowerWakeLockList != null) ? mPowerWakeLockList.get(tag) : null;
        if ((existing != null) && existing.isHeld()) {
            return;
        }
        PowerManager powerManager = FrameworkHelper.getPowerManager(context);
        PowerManager.WakeLock PowerWakeLock = powerManager.newWakeLock(1, tag);
        PowerWakeLock.acquire();
        if (mPowerWakeLockList == null) {
            mPowerWakeLockList = new ConcurrentHashMap<>(5);
        }
        mPowerWakeLockList.put(tag, PowerWakeLock);
        saveAndPrintLog("acquireInternal " + mPowerWakeLockList.size());
    }

    /**
     * Unknown tags are ignored. The lock is released once and removed, so a second release of the
     * same tag does nothing.
     */
    private static synchronized void releaseInternal(Context context, String tag) {
        if ((mPowerWakeLockList != null) && (mPowerWakeLockList.containsKey(tag))) {
            PowerManager.WakeLock PowerWakeLock = mPowerWakeLockList.get(tag);
            if (PowerWakeLock != null) {
                PowerWakeLock.release();
                mPowerWakeLockList.remove(tag);
                saveAndPrintLog("releaseInternal finally " + mPowerWakeLockList.size());
            }
        }
    }
}
