/*
 * Estimates how long the current charge will take to reach full, using a per-charger table of
 * seconds spent at each battery level that is learned from earlier charges. The owner feeds
 * readings through updateBattery and then calls onChargeStart, onLevelChanged, onChargeFull and
 * onChargeStop. onChargeStart must come first: it picks the AC or USB table, opens the matching
 * preferences and resets the run state the other callbacks read. Each level change blends the
 * measured time into the stored row and writes the remaining time as an "H:M" string under
 * charge_time_remain.
 */
package com.lenovo.powercenter.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.provider.ChargeRecordDao;

import java.util.List;

public class ChargeTimeEstimator extends DataSet {
    /**
     * Charge health states set by checkChargeProtection; a non-normal state is only logged and is
     * put back to stateNormal in the same call.
     */
    private final int stateNormal = 1;
    private final int stateShort = 2;
    private final int stateLong = 3;
    private final boolean enabledFlag = true;
    private final boolean activeFlag = true;
    private int chargeHealth = stateNormal;
    /**
     * Latest level from updateBattery; static, so it is shared by all instances and readable by
     * calcRemainingTime without an instance.
     */
    public static int batteryLevel;
    /**
     * Level at onChargeStart; onLevelChanged ignores every level that is not above it.
     */
    private int startChargeLevel;
    // 开始记录时的电量
    private int recordStartLevel;
    /**
     * Level of the last stored step; 0 means timing has not begun, which onLevelChanged and
     * onChargeFull check before writing.
     */
    private int lastRecordLevel;
    private long lastRecordTime;
    /**
     * Epoch seconds when timing began at the first level above the start; 0 until then, which
     * keeps the real-time term in updateRemainTime at 0.
     */
    private long realStartTime;
    private long startChargeTime;
    private long lastCheckTime;
    private int voltage;
    /**
     * Lowest voltage seen at 90% or above while the screen is off; 0 means none yet.
     */
    private int lowestVoltage;
    private SharedPreferences chargePrefs = null; // 存放经验数据的文件
    private List<BatteryLevelSample> chargeRecords = null; //充电数据列表
    private int voltageDropCount = 0;
    private int screenOffCount = 0;
    private String tableName = null;
    private SharedPreferences remainPrefs = null;
    /**
     * Plug type of the current charge, -1 when not charging; calcRemainingTime reads it to choose
     * the AC current.
     */
    public static int chargeType = -1;
    private boolean startChargingFlag = false; //充电开始标志位
    /**
     * Row id that holds the full-charge step; updateRemainTime reads the same row as list index
     * 101.
     */
    private final int fullRecordIndex = 102;
    private final int fullLevel = 100;
    private final int defaultFlag = 1;
    private final Context context;

    public ChargeTimeEstimator(Context c) {
        context = c;
        remainPrefs = context.getSharedPreferences("recordPrefs",
                Context.MODE_PRIVATE);
    }

    //电池电量变化
    public void onLevelChanged() {
        long currentTimeSeconds = System.currentTimeMillis() / 1000L;

        // Only levels above the charge's start level are learned from.
        if (batteryLevel > startChargeLevel) {
            // First step above the start level: only the clock starts here, and no row is written
            // for this step.
            if ((batteryLevel != lastRecordLevel)
                    && (batteryLevel == startChargeLevel + 1)) {
                PowerLog.logDebug("CalChargeTime", "Start Record !! , battery level = " + batteryLevel);
                recordStartLevel = batteryLevel;
                lastRecordLevel = batteryLevel;
                realStartTime = currentTimeSeconds;
                lastRecordTime = currentTimeSeconds;
            } else {
                if ((batteryLevel != lastRecordLevel) && (lastRecordLevel != 0)) {
                    // Seconds since the last stored step; if several levels were skipped, the
                    // whole span is credited to the new level.
                    long realConsume = currentTimeSeconds - lastRecordTime;
                    ContentValues values = new ContentValues();
                    values.put("percent", batteryLevel);
                    ChargeRecordDao chargeDB = new ChargeRecordDao(context);
                    chargeRecords = chargeDB.loadAll(tableName);
                    // List index batteryLevel is read, while the row updated below has id
                    // batteryLevel + 1.
                    long recordConsume = chargeRecords.get(batteryLevel).getConsumeTime();

                    long updateConsume;
                    // Double division, so a stored 0 gives Infinity instead of throwing.
                    double ratio = (double) realConsume / recordConsume;
                    // A stored value still equal to the formula default, or a measurement within
                    // 20% of it, is taken as is. Above 50 times, the sample is dropped. Otherwise
                    // the stored value moves a fifth of the way toward the measurement: stored 100
                    // s and measured 200 s give ratio 2 and 100 + 100/5 = 120 s.
                    if ((recordConsume == estimateConsume(batteryLevel, chargeType))
                            || ((ratio < 1.2) && (ratio > 0.8))) {
                        updateConsume = realConsume;
                    } else if (ratio > 50) { //特殊情况
                        updateConsume = recordConsume;
                    } else {
                        updateConsume = recordConsume
                                + (realConsume - recordConsume) / 5;
                    }

                    values.put("consume", updateConsume);
                    chargeDB.updateById(tableName, batteryLevel + 1, values);

                    lastRecordTime = currentTimeSeconds;
                    lastRecordLevel = batteryLevel;

                    logMessage("CalChargeTime", "update data realConsume = "
                            + realConsume + " recordConsume = " + recordConsume
                            + ", updateConsume = " + updateConsume + " mLevel = "
                            + batteryLevel);
                }
            }

            // Both run after every level change above the start level, whether or not a row was
            // written.
            checkChargeProtection();
            updateRemainTime();
        }
    }

    //充电全满
    public void onChargeFull() {
        // chargePrefs is only set by onChargeStart, so null means no charge has started on this
        // instance and nothing is recorded.
        if (chargePrefs == null) {
            startChargingFlag = false;
        } else {
            long currentTimeSeconds = System.currentTimeMillis() / 1000L;
            PowerLog.writeDebugLog("CalChargeTime", "mLastRecordLevel = " + lastRecordLevel + " mStartChargingFlag = " + startChargingFlag);
            // The full step is written only when at least one level step was timed during a charge
            // still marked as started.
            if ((lastRecordLevel != 0) && (startChargingFlag)) {
                ChargeRecordDao chargeDB = new ChargeRecordDao(context);
                ContentValues value = new ContentValues();
                // Reported levels above 100 are stored as 100.
                if (batteryLevel > fullLevel) {
                    value.put("percent", fullLevel);
                } else {
                    value.put("percent", batteryLevel);
                }
                // Seconds from the last timed step to full, which updateRemainTime adds as the
                // final step.
                value.put("consume", (int) (currentTimeSeconds - lastRecordTime));
                chargeDB.updateById(tableName, fullRecordIndex, value);
                ComUtils.putLongPref(chargePrefs.edit(), "last_timestamp", lastRecordTime);
                logMessage("CalChargeTime", "record Charge Full!!");
            }

            startChargingFlag = false;

            if ((startChargeLevel != 0) && (startChargeTime != 0)) {
                logMessage("CalChargeTime", "Charge Full !! full level = "
                        + batteryLevel + " CHARGING_FULL_CONSUME = "
                        + (int) (currentTimeSeconds - lastRecordTime)
                        + " startChargeTime = " + startChargeTime
                        + " startchargeLevel = " + startChargeLevel
                        + " mLastRecordLevel = " + lastRecordLevel);
            }
        }
    }

    public void updateBattery(int level, int vol) {
        batteryLevel = level;
        voltage = vol;
    }

    //开始充电
    public void onChargeStart(int type) {
        // Must run before chargePrefs is opened, since the table name is also the preferences file
        // name.
        this.setTableForType(type);
        chargePrefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        startChargeLevel = batteryLevel;

        startChargeTime = System.currentTimeMillis() / 1000L;
        realStartTime = 0;
        recordStartLevel = 0;

        screenOffCount = 0;
        voltageDropCount = 0;
        lowestVoltage = 0;
        lastCheckTime = System.currentTimeMillis() / 1000L;
        startChargingFlag = true;

        // Zeroing lastRecordLevel makes onLevelChanged restart timing at startChargeLevel + 1.
        lastRecordTime = 0;
        lastRecordLevel = 0;

        checkPrefVersion();
        checkChargeProtection();
        updateRemainTime();

        logMessage("CalChargeTime", "Start Charge !! startChargeTime = "
                + startChargeTime + ", battery level = " + batteryLevel
                + " vol = " + voltage);
    }

    public void onChargeStop(int unPlugType) {
        startChargingFlag = false;
        chargeType = -1;
        // Only the log is skipped for unPlugType 5; the flag and chargeType are cleared for every
        // type.
        if (unPlugType != 5) {
            long mStopChargeTime = System.currentTimeMillis() / 1000L;
            logMessage("CalChargeTime", "stop charge !!,stopChargeTime = "
                    + mStopChargeTime + ", battery level = " + batteryLevel
                    + " vol = " + voltage);
        }
    }

    //屏幕关闭时根据间隔时间和电压下降检查充电保护状态
    private void checkChargeProtection() {
        PowerManager pm = FrameworkHelper.getPowerManager(context);
        // Only screen-off calls count; with the screen on nothing changes, not even lastCheckTime.
        if (!pm.isScreenOn()) {
            screenOffCount++;
            // Seconds since the previous screen-off check, or since onChargeStart for the first
            // one.
            long escapeTime = System.currentTimeMillis() / 1000L
                    - lastCheckTime;
            int voltageTemp = voltage;

            // The first screen-off check only sets the baseline time.
            if (screenOffCount > 1) {
                if (chargeHealth == stateNormal) {
                    // Below 90%, a check arriving under 50 s or over 350 s after the last one
                    // marks the short or long state. At 90% and above, each new voltage low is
                    // counted, and more than five lows mark the long state.
                    if (batteryLevel < 90) {
                        PowerLog.logDebug("CalChargeTime", "EscapeTime = "
                                + escapeTime + ", battery level = " + batteryLevel);
                        if (escapeTime < 50) {
                            chargeHealth = stateShort;
                        }
                        if (escapeTime > 350) {
                            chargeHealth = stateLong;
                        }
                    } else {
                        if (lowestVoltage == 0) {
                            lowestVoltage = voltageTemp;
                        } else if (voltageTemp < lowestVoltage) {
                            lowestVoltage = voltageTemp;
                            voltageDropCount++;
                        }
                        if (voltageDropCount > 5) {
                            chargeHealth = stateLong;
                        }
                    }
                }
            }

            lastCheckTime = System.currentTimeMillis() / 1000L;
            if (chargeHealth != stateNormal) {
                logMessage("CalChargeTime", "Charge Protected chargeHelth == "
                        + chargeHealth + " mVoltage = " + voltage
                        + ", battery level = " + batteryLevel);
                chargeHealth = stateNormal;
            }
        }
    }

    private void updateRemainTime() {
        // Empty until onChargeStart sets a table, so calls made before any charge only log.
        if (TextUtils.isEmpty(tableName)) {
            PowerLog.writeInfoLog("CalChargeTime",
                    "Table name empty, can not perform database query in the following steps. Have to be back.");
            return;
        }

        long currentSeconds = System.currentTimeMillis() / 1000L;
        long remainTime = 0;
        ChargeRecordDao chargeDB = new ChargeRecordDao(context);
        chargeRecords = chargeDB.loadAll(tableName);
        int fullLevel = 100;

        // 记录数达到102时，第101条记录保存全满电量及其耗时
        int recordsize = chargeRecords.size();
        if (recordsize >= 102) {
            fullLevel = chargeRecords.get(101).getLevel();
        }

        // Index i holds the step ending at level i, so with no higher row nothing remains; for
        // example, a 101-row table at level 100.
        if (batteryLevel >= recordsize - 1) {
            ComUtils.putStringPref(remainPrefs.edit(), "charge_time_remain", "0:0");
            logMessage("CalChargeTime", "mLevel = " + batteryLevel + " REMAIN= " + remainTime);
        } else {
            // For example, at level 97 with 101 rows, rows 98, 99 and 100 are summed; with 102
            // rows and a stored full level of 100, the loop also takes row 101.
            if (fullLevel == 100) {
                for (int i = batteryLevel + 1; i < recordsize; i++) {
                    remainTime += chargeRecords.get(i).getConsumeTime();
                }
            } else if (fullLevel == batteryLevel) {
                remainTime += chargeRecords.get(101).getConsumeTime();
            } else {
                // For example, with a stored full level of 98 at level 95, rows 96 to 98 are
                // summed, plus the final step.
                for (int i = batteryLevel + 1; i <= fullLevel; i++) {
                    remainTime += chargeRecords.get(i).getConsumeTime();
                }
                remainTime += chargeRecords.get(101).getConsumeTime();
            }

            logMessage("CalChargeTime", "full_level = " + fullLevel
                    + " remain_time = " + remainTime + ", battery level = " + batteryLevel);

            // 按本次实际充电速度与记录的比例修正剩余时间
            long recordChargeTime = 0;
            long realChargeTime = 0;
            // What the table predicts for the levels gained since timing began; it stays 0 before
            // timing starts or at level 100.
            if ((recordStartLevel != 0)
                    && (batteryLevel > recordStartLevel && batteryLevel < 100)) {
                for (int i = recordStartLevel + 1; i <= batteryLevel; i++) {
                    recordChargeTime += chargeRecords.get(i)
                            .getConsumeTime();
                }
            }
            if (0 != realStartTime) {
                realChargeTime = currentSeconds - realStartTime;
            }

            double rate;
            if (recordChargeTime == 0) {
                rate = 1D;
            } else {
                // Averages the real-to-recorded ratio with 1, then scales the deviation by the
                // levels already timed. Recorded 1000 s and real 1400 s give 1.2; with timing
                // started at 20 and the level now 60, the factor is 1 + 0.2 × 40 / 100 = 1.08, so
                // 3000 s becomes 3240 s.
                rate = (double) (realChargeTime + recordChargeTime)
                        / (2 * recordChargeTime);
            }
            rate = 1 + (rate - 1) * (batteryLevel - recordStartLevel) / 100.0;
            remainTime = (long) (remainTime * rate);
            // Estimates of 10 hours or more leave the previous string in place; 3240 s is written
            // as 0:54, and minutes are not zero-padded.
            if (remainTime < 36000) {
                ComUtils.putStringPref(remainPrefs.edit(), "charge_time_remain",
                        (remainTime / 3600 + ":" + (remainTime % 3600) / 60));
            }

            logMessage("CalChargeTime", "recordChargeTime = " + recordChargeTime
                    + ", realChargeTime = " + realChargeTime + " rate = "
                    + rate + " REMAIN= " + remainTime);
        }

    }

    private void checkPrefVersion() {
        // Rewrites full_level to 100 and sets version 1 only when the version is not 1 and a
        // different full_level is already stored; a missing full_level leaves both keys untouched.
        int version = chargePrefs.getInt("version", Integer.MIN_VALUE);
        int fullLevelInPreference = chargePrefs.getInt("full_level", Integer.MIN_VALUE);
        if ((1 != version) && (fullLevelInPreference != Integer.MIN_VALUE)
                && (fullLevelInPreference != fullLevel)) {
            ComUtils.putIntPref(chargePrefs.edit(), "full_level", fullLevel);
            ComUtils.putIntPref(chargePrefs.edit(), "version", 1);
        }
        PowerLog.logDebug("CalChargeTime", "Charge Pref version = " + version);
    }

    /**
     * Formula default for one level's seconds: 3600 × getBatteryRate() / current / 100, in integer
     * division, with current 1000 on AC and 500 otherwise. Above level 90 it is multiplied by 1.2
     * to the power (level − 90). For example, rate 2000 on AC gives 72 s, and level 93 gives 72 ×
     * 1.728 ≈ 124 s.
     */
    private long estimateConsume(int level, int source) {
        double delayFactor = 1.2;
        int batteryCapacity = DeviceConsumptions.getBatteryRate();
        int chargeI = 500;
        if (BatteryManager.BATTERY_PLUGGED_AC == source) {
            chargeI = 1000;
        }
        long consume = 3600 * batteryCapacity / chargeI / 100;

        if (level > 90) {
            for (int i = 91; i < level; i++) {
                delayFactor *= 1.2;
            }
            consume = (long) (consume * delayFactor);
        }

        return consume;
    }

    /**
     * Sends msg to both PowerLog debug outputs, always under CalChargeTime.
     */
    private void logMessage(String tag, String msg) {
        PowerLog.writeDebugLog("CalChargeTime", msg);
        PowerLog.logDebug("CalChargeTime", msg);
    }

    //设置保存数据表名
    private void setTableForType(int type) {
        // Also sets the static chargeType; any type other than AC, USB included, uses usb_table.
        chargeType = type;
        if (BatteryManager.BATTERY_PLUGGED_AC == type) {
            tableName = "ac_table";
        } else {
            tableName = "usb_table";
        }
    }

    /**
     * Formula-only estimate in minutes from the static level and chargeType, written to prefs as
     * "H:M" and returned as {hours, minutes}. With charger state 1 the divisor is 170000;
     * otherwise it is current × 100, with current 1000 on AC and 400 otherwise. For example, rate
     * 2000 at level 50 on AC gives 2000 × 50 × 60 / 100000 = 60 min, written as 1:0.
     */
    public static int[] calcRemainingTime(SharedPreferences prefs) {
        int tmp = 400;
        if (chargeType == BatteryManager.BATTERY_PLUGGED_AC) {
            tmp = 1000;
        }
        int iChargingRate;
        if (BatteryInfo.getInstance().getChargerState() == 1) {
            iChargingRate = DeviceConsumptions.getBatteryRate() * (100 - batteryLevel) * 60 / 170000;
            PowerLog.logIfEnabled("charge_fast ", "FASTER_CHARGING-----experienceTime=" + iChargingRate);
        } else {
            iChargingRate = DeviceConsumptions.getBatteryRate()
                    * (100 - batteryLevel) * 60
                    / (tmp * 100);
        }
        // A level above 100 makes the count negative, so it is clamped to 0.
        if (iChargingRate <= 0) {
            iChargingRate = 0;
        }

        int iHour = iChargingRate / 60;
        int iMin = iChargingRate % 60;

        ComUtils.putStringPref(prefs.edit(), "charge_time_remain", iHour + ":" + iMin);
        PowerLog.logIfEnabled("charge_remain ", "experienceTime = " + iHour + ":" + iMin);
        return (new int[]{iHour, iMin});
    }
}
