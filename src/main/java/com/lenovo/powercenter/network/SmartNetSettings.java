/*
 * Process-wide singleton that keeps the network wake-up schedule in the "smart_net"
 * SharedPreferences file: start and end times as strings plus three durations in ms. Each getter
 * reads its key with a default and caches the result in a field. Each setter stores the field and
 * calls notifySettingChanged with a code 1–5 that picks the single key to write, then resets the
 * wake-up service if its switch is on. getTimeWindow and getMillisUntilNext turn the stored times
 * into hour/minute values and a delay until the next start or end.
 */
package com.lenovo.powercenter.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SmartNetSettings extends DataSet {

    private final SharedPreferences prefs;

    public String getStartTime() {
        // Defaults to "00:30", and the field is overwritten with the stored value on every call;
        // getEndTime works the same way with "06:00".
        startTime = prefs.getString("start_time", "00:30");
        return startTime;
    }

    public void setStartTime(String start_time) {
        this.startTime = start_time;
        this.notifySettingChanged(1);

    }

    public String getEndTime() {
        endTime = prefs.getString("end_time", "06:00");
        return endTime;
    }

    public void setEndTime(String end_time) {
        this.endTime = end_time;
        this.notifySettingChanged(2);

    }

    public int getDuringTime() {
        // Defaults come from NetWakeUpActivity's constants so they match a spinner entry, here
        // 3,600,000 ms.
        duringTime = prefs.getInt("during_time", NetWakeUpActivity.delayOption1);
        return duringTime;
    }

    public void setDuringTime(int during_time) {
        this.duringTime = during_time;
        this.notifySettingChanged(3);

    }

    public int getDelayTime() {
        delayTime = prefs.getInt("delay_time", NetWakeUpActivity.delayOption12);
        return delayTime;
    }

    public void setDelayTime(int delay_time) {
        this.delayTime = delay_time;
        this.notifySettingChanged(4);

    }

    public int getLastingTime() {
        lastingTime = prefs.getInt("lasting_time", NetWakeUpActivity.lastingOption1);
        return lastingTime;
    }

    public void setLastingTime(int lasting_time) {
        this.lastingTime = lasting_time;
        this.notifySettingChanged(5);

    }

    private String startTime;
    private String endTime;

    private int duringTime;
    private int delayTime;
    private int lastingTime;

    /**
     * Built when the class is first loaded, so PowerCenterApplication.getInstance() must already
     * return a usable context by then, because the constructor calls getSharedPreferences on it.
     */
    private static Context appContext = PowerCenterApplication.getInstance();
    private static SmartNetSettings INSTANCE = new SmartNetSettings(appContext);

    public static SmartNetSettings getInstance() {
        return INSTANCE;
    }

    private SmartNetSettings(Context mContext) {
        prefs = mContext.getSharedPreferences("smart_net", Context.MODE_PRIVATE);
    }

    // Persists the changed value and restarts the wake-up service if it is switched on.
    public void notifySettingChanged(int result) {
        // The log prints every cached field, which may hold values from the last getter or setter
        // call rather than from storage.
        SharedPreferences.Editor mEditor;
        PowerLog.logIfEnabled(logPrefix,
                "resutl :" + result + "\nstart_time=" + startTime + "\nend_time=" + endTime + "\nduring_time=" + duringTime
                        + "\ndelay_time=" + delayTime + "\nlasting_time=" + lastingTime + "\n");
        // Codes outside 1–5 write nothing but still reach the service reset below; commit writes
        // synchronously.
        switch (result) {
        case 1:
            mEditor = prefs.edit();
            mEditor.putString("start_time", startTime);
            mEditor.commit();
            break;
        case 2:
            mEditor = prefs.edit();
            mEditor.putString("end_time", endTime);
            mEditor.commit();
            break;
        case 3:
            mEditor = prefs.edit();
            mEditor.putInt("during_time", duringTime);
            mEditor.commit();
            break;
        case 4:
            mEditor = prefs.edit();
            mEditor.putInt("delay_time", delayTime);
            mEditor.commit();
            break;
        case 5:
            mEditor = prefs.edit();
            mEditor.putInt("lasting_time", lastingTime);
            mEditor.commit();
            break;
        }
        // Runs after commit, so the new value is already stored when the service is reset.
        ModeSettingsHelper mSettingsHelper = new ModeSettingsHelper(appContext);
        if (mSettingsHelper.isNetWakeupSwitchOn()) {
            NetWakeUpController mResponseManager = new NetWakeUpController(appContext);
            mResponseManager.resetService();
        }
    }

    // Milliseconds from now until the next start time (TYPE 0) or end time (otherwise).
    public long getMillisUntilNext(Context context, int TYPE) {
        TimeWindow config = getTimeWindow();

        int value[] = null;
        // TYPE 0 selects the start time; any other value selects the end time.
        if (TYPE == 0) {
            value = new int[] {
                    config.getStartHour(), config.getStartMinute()
            };
        } else {
            value = new int[] {
                    config.getEndHour(), config.getEndMinute()
            };
        }
        GregorianCalendar now = new GregorianCalendar();

        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);
        int currentSecond = now.get(Calendar.SECOND);
        long retVal = 0;
        // The target hour has already passed today, so the count runs to it tomorrow. At 22:10:30
        // with a target of 6:00, ((24-22+6)*60-10+0)*60-30 gives 28,170 s, returned as 28,170,000
        // ms.
        if (currentHour > value[0]) {
            retVal = ((24 - currentHour + value[0]) * 60 - currentMinute + value[1]) * 60 - currentSecond;
        } else if (currentHour == value[0]) {

            // Same hour but the minute has passed: at 6:40:00 with a target of 6:30,
            // (1440-40+30)*60 gives 85,800 s.
            if (currentMinute > value[1]) {
                retVal = ((24 * 60 - currentMinute + value[1]) * 60 - currentSecond);
            } else if (currentMinute == value[1]) {
                // Exactly on the target minute counts a full day ahead: at 6:00:15 with a target
                // of 6:00, 86,400-15 gives 86,385 s.
                retVal = (24 * 60 * 60 - currentSecond);
            } else {
                retVal = ((value[1] - currentMinute) * 60 - currentSecond);
            }
        } else {
            // Target later today: at 6:10:20 with a target of 8:30, ((8-6)*60+30-10)*60-20 gives
            // 8,380 s.
            retVal = ((value[0] - currentHour) * 60 + value[1] - currentMinute) * 60
                    - currentSecond;
        }
        retVal *= 1000;

        return retVal;

    }

    public TimeWindow getTimeWindow() {
        String timing_start = getStartTime();
        // The result of Utility.parseTime is read as [hour, minute] for each bound.
        int[] startSplit = Utility.parseTime(timing_start);
        String timing_end = getEndTime();
        int[] endSplit = Utility.parseTime(timing_end);
        TimeWindow mTimeWindow = new TimeWindow(startSplit[0], startSplit[1], endSplit[0],
                endSplit[1]);
        return mTimeWindow;
    }

    /**
     * Has no setters, so its hour and minute values are fixed at construction.
     */
    public static final class TimeWindow {
        private int startHour;
        private int endHour;
        private int startMinute;
        private int endMinute;

        public int getEndHour() {
            return endHour;
        }

        public int getEndMinute() {
            return endMinute;
        }

        public int getStartHour() {
            return startHour;
        }

        public int getStartMinute() {
            return startMinute;
        }

        public TimeWindow(int sH, int sM, int eH, int eM) {
            startHour = sH;
            endHour = eH;
            startMinute = sM;
            endMinute = eM;
        }
    }

}
