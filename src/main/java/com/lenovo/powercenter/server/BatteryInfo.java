/*
 * Keeps a process-wide snapshot of battery level, status, plug type and charger connection,
 * storing each new level and status next to the one before it so that transitions can be detected.
 * The package-private setters are the write path: setLevel and setStatus move the current value
 * into the previous slot, and the transition queries compare the two pairs. When no level has
 * arrived yet, loadBatteryLevel reads one from sysfs files and restoreBatteryInfo fills gaps from
 * saved ModeSettings. A full status sets a latch, which is cleared on disconnect or on a later
 * status update with the level under 99; isNeedKeepLevelFull reports from that latch.
 */
package com.lenovo.powercenter.server;

import android.content.Context;
import android.os.BatteryManager;

import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.utils.PowerLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BatteryInfo {
    private static BatteryInfo sInstance = null;
    /**
     * Fields are volatile so values written by the setters are seen by reader threads; each
     * current/previous pair starts at 0 or unknown.
     */
    private volatile int mCurLevel = 0;
    private volatile int mCurStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private volatile boolean mIsMotoDevice = false;
    private volatile boolean mIsPowerConnected = false;
    private volatile boolean mIsStatusFullFound = false;
    private volatile int mPlugged = 0;
    private volatile int mPreLevel = 0;
    private volatile int mPreStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    private BatteryInfo() {
        File f = new File("/sys/class/power_supply/battery/charge_counter");
        // The charge_counter file is probed once per instance, and the result decides which file
        // loadBatteryLevel reads.
        mIsMotoDevice = f.exists();
        saveAndPrintLog("New BatteryInfo Instance");
    }

    public synchronized static void clearInstance() {
        sInstance = null;
    }

    /**
     * Synchronized so concurrent first calls share one instance; after clearInstance the next call
     * builds a fresh one and probes the file again.
     */
    public synchronized static BatteryInfo getInstance() {
        if (sInstance == null) {
            sInstance = new BatteryInfo();
        }
        return sInstance;
    }

    public int getLevel() {
        if (mCurLevel < 0) {
            saveAndPrintLog("Smaller MIN Level mCurLevel = " + mCurLevel);
            return 0;
        }
        if (mCurLevel > 100) {
            saveAndPrintLog("larger MAX Level  mCurLevel = " + mCurLevel);
            return 100;
        }

        return mCurLevel;
    }

    public int getPlugged() {
        return mPlugged;
    }

    public int getStatus() {
        return mCurStatus;
    }

    public boolean isAtChargingFull() {
        // A full status counts unless the previous level was already 100 or more and the status
        // did not change: previous level 100 with FULL then FULL gives false, previous level 98
        // with CHARGING then FULL gives true.
        return mPreLevel >= 100 && mCurStatus == mPreStatus ? false : mCurStatus == BatteryManager.BATTERY_STATUS_FULL;
    }

    public boolean isAtDisCharging() {
        // True only on the update that moves into not-charging, discharging or full from a
        // different status.
        if (isDisChargingStatus(mCurStatus) && mCurStatus != mPreStatus)
            return true;
        else
            return false;
    }

    public boolean isAtLowPowerLevel(int lowerLevel) {
        // Fires once as the level steps down onto the threshold: with 15, a change from 16 to 15
        // is true, but 15 to 15 or 17 to 14 is false.
        return (mPreLevel > lowerLevel) && (mCurLevel == lowerLevel);
    }

    public boolean isAtNormalLevel(int normalLevel) {
        return (mPreLevel < normalLevel) && (mCurLevel == normalLevel);
    }

    public boolean isBatteryFull() {
        return (mCurStatus == BatteryManager.BATTERY_STATUS_FULL);
    }

    public boolean isBelowLowerPower(int lowerLevel) {
        // With lowerLevel 30, a drop from 21 to 20 is true, while 25 to 24 (not a multiple of 10)
        // or a drop starting at 30 or more is false.
        if ((mPreLevel > mCurLevel) && (mPreLevel < lowerLevel) && ((mCurLevel % 10) == 0))
            return true;
        else
            return false;
    }

    public boolean isInCharging() {
        return mCurStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public boolean isPowerConnected() {
        return mIsPowerConnected;
    }

    public boolean isStartCharging() {
        return mCurStatus != mPreStatus && mCurStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public int loadBatteryLevel() {
        // Files are read only while the level reads 0; a missing or unparsable file also yields 0,
        // so the result can still be 0.
        int capacity = getLevel();
        if (capacity == 0) {
            if (mIsMotoDevice) {
                capacity = getMotoChargingLevel();
                setLevel(capacity);
            } else {
                // Without charge_counter, the max17042_battery capacity path is tried first and
                // the generic battery capacity path second.
                final String batteryCapacityFile = "/sys/class/power_supply/max17042_battery/capacity";
                File f = new File(batteryCapacityFile);
                if (f.exists()) {
                    capacity = getBatteryValue(f);
                    setLevel(capacity);
                } else {
                    final String capacityFile = "/sys/class/power_supply/battery/capacity";
                    f = new File(capacityFile);
                    capacity = getBatteryValue(f);
                    setLevel(capacity);
                }
            }
        }
        return capacity;
    }

    public void restoreBatteryInfo(Context context) {
        if (context == null)
            throw new  IllegalArgumentException();

        ModeSettings settings = new ModeSettings(context);
        // Only an unset level or status is replaced, so live values received earlier are kept; a
        // saved unknown status is dropped by setStatus.
        if (0 == mCurLevel) {
            setLevel(settings.getBatteryLevel());
        }
        if (BatteryManager.BATTERY_STATUS_UNKNOWN == mCurStatus) {
            setStatus(settings.getBatteryStatus());
        }
    }

    private int getBatteryValue(File fs) {
        int ret = 0;
        if (fs != null) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(fs));
                // Only the first line is parsed, and non-numeric text makes parseInt throw, which
                // is logged and leaves 0.
                String capacityStr = dis.readLine();
                if (capacityStr != null) {
                    ret = Integer.parseInt(capacityStr);
                }
            } catch (Exception e) {
                PowerLog.e("BatteryInfo", e.getMessage(), e);
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    private boolean isDisChargingStatus(int status) {
        // Full is grouped with the discharging states, so isAtDisCharging also fires when charging
        // ends in full.
        return status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                || status == BatteryManager.BATTERY_STATUS_DISCHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private void reviseStatusFullFound() {
        // While latched, a level under 99 clears the latch even if the new status is full;
        // otherwise a full status sets it.
        if (mIsStatusFullFound && mCurLevel < 99) {
            mIsStatusFullFound = false;
        } else if (BatteryManager.BATTERY_STATUS_FULL == mCurStatus) {
            mIsStatusFullFound = true;
        }
    }

    private void saveAndPrintLog(String log) {
    }

    int getMotoChargingLevel() {
        String filePath = "/sys/class/power_supply/battery/charge_counter";
        File fs = new File(filePath);
        int val = getBatteryValue(fs);
        return Math.min(val, 100);
    }

    boolean isMotoDevice() {
        return mIsMotoDevice;
    }

    boolean isNeedKeepLevelFull(int level) {
        // All three must hold: latch set, level 99 or more, and power still connected.
        return mIsStatusFullFound && (level >= 99) && mIsPowerConnected;
    }

    void reset() {
        // Restores every field to its starting value except the charger connection and the file
        // probe.
        mCurStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        mPreStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        mPreLevel = 0;
        mCurLevel = 0;
        mPlugged = 0;
        mIsStatusFullFound = false;
    }

    void setLevel(int level) {
        if (level < 0) {
            saveAndPrintLog("setLevel Smaller MIN  level = " + level);
            level = 0;
        }
        if (level > 100) {
            saveAndPrintLog("setLevel larger MAX   level = " + level);
            level = 100;
        }
        // Each call is one step of a transition, so setting 15 twice leaves previous and current
        // equal and isAtLowPowerLevel(15) false.
        mPreLevel = mCurLevel;
        mCurLevel = level;
    }

    void setPlugged(int plugged) {
        mPlugged = plugged;
    }

    void setPowerConnected(boolean isConnected) {
        mIsPowerConnected = isConnected;
        // Unplugging clears the full latch, so isNeedKeepLevelFull stops at once.
        if (mIsStatusFullFound && !isConnected)
            mIsStatusFullFound = false;
    }

    void setStatus(int status) {
        // Unknown statuses return before the shift, so they cannot overwrite the previous status
        // that the transition checks compare against.
        if (BatteryManager.BATTERY_STATUS_UNKNOWN == status) {
            saveAndPrintLog("setStatus  STATUS_UNKNOWN  mPreStatus = " +
                    mPreStatus + " mCurStatus = " + mCurStatus);
            return;
        }
        mPreStatus = mCurStatus;
        mCurStatus = status;
        reviseStatusFullFound();
    }
}
