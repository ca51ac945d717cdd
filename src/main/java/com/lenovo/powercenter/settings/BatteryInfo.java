/*
 * Holds one process-wide snapshot of battery level, status, plug type and charger connection,
 * filled through setters and read through getters and predicates. setLevel and setStatus save the
 * old value before storing the new one, so predicates like isJustStartedCharging and
 * isFullyCharged compare the current update with the one before it. When the level is 0,
 * getCurrentLevel refills it from kernel power-supply files and loadSettings refills it from saved
 * settings. A full-charge flag is derived from status and level, and it is cleared when the level
 * drops below 99 or the charger is disconnected.
 */
package com.lenovo.powercenter.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lenovo.powercenter.util.PowerLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BatteryInfo {

    /**
     * Created lazily under the class lock; after resetInstance the next getInstance builds a fresh
     * object and checks the charge counter file again.
     */
    private static BatteryInfo instance = null;

    /**
     * Fields are volatile so that updates from one thread are visible to readers on another thread
     * without holding a lock.
     */
    private volatile int level = 0;

    private volatile int status = BatteryManager.BATTERY_STATUS_UNKNOWN;

    private volatile boolean chargeCounterAvailable = false;

    private volatile boolean connected = false;

    private volatile boolean fullChargeFlag = false;

    private volatile int plugged = 0;

    private volatile int chargerState = 0;

    private volatile int previousLevel = 0;

    private volatile int previousStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    public synchronized static void resetInstance() {
        instance = null;
    }

    public synchronized static BatteryInfo getInstance() {
        if (instance == null) {
            instance = new BatteryInfo();
        }
        return instance;
    }

    private BatteryInfo() {
        File f = new File(ComUtils.identityPath("/sys/class/power_supply/battery/charge_counter"));
        // Checked once here, and it decides which source getCurrentLevel uses for the whole life
        // of this instance.
        chargeCounterAvailable = f.exists();

        logDebug("New BatteryInfo Instance");
    }

    /*
     * 获取电池电量，范围为0～100
     */
    public int getLevel() {
        int temp = level;

        if (temp < 0) {
            logDebug("Smaller MIN Level mCurLevel = " + temp);
            temp = 0;
        } else if (temp > 100) {
            logDebug("larger MAX Level  mCurLevel = " + temp);
            temp = 100;
        }
        return temp;
    }

    public static int getBatteryPercent(Context context) {
        //注意Intent的返回值有可能为null
        Intent batteryBroadcast = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int currLevel = batteryBroadcast.getIntExtra(
                BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
        // Scales the raw level to a percentage, for example level 45 with scale 50 gives 90; a
        // missing scale defaults to 1, so the raw level is taken as the percentage.
        return currLevel * 100 / scale;
    }

    /*
     * 获取电池充电线的连接方式
     */
    public int getPlugged() {
        return plugged;
    }

    /*
     * 获取电池状态
     */
    public int getStatus() {
        return status;
    }

    /*
     * 判断电池是否已充满
     */
    public boolean isFullyCharged() {
        // Reports full only when the status is FULL, unless the previous level was already 100 and
        // the status has not changed; for example, two FULL updates in a row at level 100 return
        // false.
        boolean needProcess = true;
        if (previousLevel >= 100) {
            if (status == previousStatus) {
                needProcess = false;
            }
        }
        if (needProcess) {
            return status == BatteryManager.BATTERY_STATUS_FULL;
        }
        return false;
    }

    /*
     * 电池状态为未充电、放电或充满，且与上次状态不同
     */
    public boolean isChargingNow() {
        // True only on an update that moves into not-charging, discharging or full from a
        // different status.
        return isChargingStatus(status) && status != previousStatus;
    }
    
    public boolean isStatusFull() {
    	return status == BatteryManager.BATTERY_STATUS_FULL;
    }
    public boolean isStatusCharging() {
    	return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }
    /*
     * 判断连接线是否已连接
     */
    public boolean isConnected() {
        return connected;
    }

    /*
     * 判断是否为探测上连接线之后，开始充电的初始动作
     */
    public boolean isJustStartedCharging() {
        return status != previousStatus && status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    /**
     * 获取当前电量
     */
    public int getCurrentLevel() {
        // A level of 0 is taken as not yet known, so the value is read from the first available
        // source: the charge counter, then the max17042 capacity file, then the battery capacity
        // file.
        int currentLevel = getLevel();
        if (currentLevel == 0) {
            if (chargeCounterAvailable) {
                currentLevel = readChargeCounter();
                setLevel(currentLevel);
            } else {
                File maxFile = new File(ComUtils.identityPath("/sys/class/power_supply/max17042_battery/capacity"));
                if (maxFile.exists()) {
                    currentLevel = readIntFromFile(maxFile);
                    setLevel(currentLevel);
                } else {
                    File minFile = new File(ComUtils.identityPath("/sys/class/power_supply/battery/capacity"));
                    currentLevel = readIntFromFile(minFile);
                    setLevel(currentLevel);
                }
            }
        }
        return currentLevel;
    }


    public void loadSettings(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        ModeSettingsHelper setting = new ModeSettingsHelper(context);
        // Saved settings fill in only values that no broadcast has set yet, so they never
        // overwrite live data.
        if (level == 0) {
            setLevel(setting.getBatteryLevel());
        }

        if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            setStatus(setting.getBatteryStatus());
        }
    }

    /*
     * 工具方法，读取内核信息为Int值
     */
    private int readIntFromFile(File file) {
        // Returns 0 when the file is null, missing, empty or not a plain integer; only the first
        // line is read.
        int volume = 0;
        if (file != null) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(file));
                String text = dis.readLine();
                if (text != null) {
                    volume = Integer.parseInt(text);
                }
            } catch (Exception e) {
                PowerLog.logErrorWithThrowable("BatteryInfo", e.getMessage(), e);
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException se) {
                        PowerLog.logException(se.toString());
                    }
                }
            }
        }
        return volume;
    }

    private boolean isChargingStatus(int status) {
        return status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                || status == BatteryManager.BATTERY_STATUS_DISCHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private void updateFullFlag() {
        // Clearing comes first, so a FULL status with a level below 99 leaves the flag false. For
        // example, when the flag is set and the level falls to 98, the flag is cleared even if the
        // status is still FULL.
        if (fullChargeFlag && level < 99) {
            fullChargeFlag = false;
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            fullChargeFlag = true;
        }
    }

    private void logDebug(String msg) {
    }


    /**
     * 读取底层数据的电量数据
     */
    public int readChargeCounter() {
        File fileEnergy = new File(ComUtils.identityPath("/sys/class/power_supply/battery/charge_counter"));
        // Values above 100 are capped here, and setLevel raises negative values to 0.
        return Math.min(readIntFromFile(fileEnergy), 100);
    }

    /**
     * 底层是否存在charge_counter文件
     * @return true 存在；false 不存在
     */
    public boolean isChargeCounterAvailable() {
        return chargeCounterAvailable;
    }

    /**
     * 是否满电且连接了充电器
     */
    public boolean isAlmostFullConnected(int batteryLevel) {
        return fullChargeFlag && (batteryLevel >= 99) && connected;
    }

    /**
     * Connection state, charger state and charge counter availability are not cleared by this
     * reset.
     */
    public void reset() {
        status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        previousStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        previousLevel = 0;
        level = 0;
        plugged = 0;
        fullChargeFlag = false;
    }

    public void setLevel(int level) {
        int temp = level;

        if (temp < 0) {
            logDebug("setLevel Smaller MIN  level = " + temp);
            temp = 0;
        }
        if (temp > 100) {
            logDebug("setLevel larger MAX   level = " + temp);
            temp = 100;
        }
        // Every call shifts the old level into previousLevel, so two calls with the same value
        // leave both fields equal.
        this.previousLevel = this.level;
        this.level = temp;
    }

    public void setPlugged(int plugged) {
        this.plugged = plugged;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (fullChargeFlag && !connected) {
            fullChargeFlag = false;
        }
    }

    public void setStatus(int status) {
        // An UNKNOWN status is ignored, so the last known status and its predecessor are kept and
        // the full flag does not change.
        if (BatteryManager.BATTERY_STATUS_UNKNOWN == status) {
            logDebug("setStatus  STATUS_UNKNOWN  mPreStatus = "
                    + previousStatus + " mCurStatus = " + this.status);
        } else {
            this.previousStatus = this.status;
            this.status = status;
            updateFullFlag();
        }
    }

    public void setChargerState(int state) {
        this.chargerState = state;
    }

    public int getChargerState() {
        return chargerState;
    }

}
