/*
 * Supplies remaining-time figures for the battery screens. When the battery status is anything
 * other than charging, it returns the recorded discharge estimate and creates one on demand. While
 * charging, it returns a stored charge estimate or recomputes it. Both paths read the recordPrefs
 * preferences and parse the stored "h:m" style string with Utility.parseTime. A separate helper
 * turns the configured start or end clock time into milliseconds from now.
 */
package com.lenovo.powercenter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RemainTimeHelper extends DataSet {

    /**
     * Only status 2 selects the charging path; every other status, including unexpected ones, uses
     * the discharge record.
     */
    public static int[] getRemainTimeValues(Context context) {
        int[] times = null;
        // status 2: battery is charging
        if(BatteryInfo.getInstance().getStatus()!=2){
            times = getRecordTimeRemain(context);
        } else {
            times = getChargeTimeRemain(context);
        }
        return times;
    }

    /**
     * Milliseconds from now until the start (start == 0) or end of the
     * configured time range, wrapping to the next day if already passed.
     */
    public static long getMillisUntilTime(Context context , int start) {
        ModeSettingsHelper setting = new ModeSettingsHelper(context);
        ModeSettingsHelper.TimeRange config = setting.getTimeRange();
        int[] TargetTime = null;
        // A start of 0 picks the range start; any other value picks the range end.
        if(start == 0)
            TargetTime = new int[] {config.getStartHour(),config.getStartMin()};
        else
            TargetTime = new int[] {config.getEndHour(),config.getEndMin()};
        GregorianCalendar mCalendar = new GregorianCalendar();
        int h = mCalendar.get(Calendar.HOUR_OF_DAY);
        int m = mCalendar.get(Calendar.MINUTE);
        int s = mCalendar.get(Calendar.SECOND);
        long secs = 0;
        // Worked example: at 22:30:10 with a target of 07:15, h is past the target hour, so the
        // target is tomorrow: ((24-22+7)*60 - 30 + 15)*60 - 10 = 31490 s, returned as 31,490,000
        // ms.
        if(h > TargetTime[0]){
            secs = ((24 - h + TargetTime[0])*60 - m + TargetTime[1])*60 - s;
        } else if(h == TargetTime[0]){
            if(m > TargetTime[1])
                secs = ((24 - h + TargetTime[0])*60 - m + TargetTime[1])*60 - s;
            else if(m == TargetTime[1]){
                // An exact minute match counts as a full day away, less the elapsed seconds. This
                // branch and the same-day branches therefore never yield zero or a negative value.
                secs = 24*60*60 - s;
            } else {
                secs = ((TargetTime[0] - h)*60 + TargetTime[1] - m)*60 - s;
            }
        } else {
            secs = ((TargetTime[0] - h)*60 + TargetTime[1] - m)*60 - s;
        }
        return secs*1000;
    }

    public static int[] getRecordTimeRemain(Context context) {
        SharedPreferences record_prefs  = context.getSharedPreferences("recordPrefs",
                Context.MODE_APPEND);
        String time_remain = record_prefs.getString("time_remain","");
        // A missing estimate triggers one estimator save, and the key is read again before
        // parsing.
        if(TextUtils.isEmpty(time_remain)){
            (new BatteryLifeEstimator(context)).saveEstimate(14);
            time_remain = record_prefs.getString("time_remain","");
        }

        return Utility.parseTime(time_remain);
    }

    private static int[] getChargeTimeRemain(Context context) {
        SharedPreferences record_prefs  = context.getSharedPreferences("recordPrefs",
                Context.MODE_APPEND);
        String time_remain = "";
        String projectname = ComUtils.getDeviceModel();
        // For these two device models the stored value is ignored. time_remain stays empty, so the
        // estimator always recomputes.
        if (projectname.equals("Lenovo S860") || projectname.equals("Lenovo S860t")){
            PowerLog.logIfEnabled("charge_fast ", "project is s860 or s860 t /time_remain init");
        } else {
            time_remain = record_prefs.getString("charge_time_remain","");
        }

        int[] times = null;
        // An empty string or exactly "0:0" counts as having no usable estimate.
        if(!"".equals(time_remain)&&!"0:0".equals(time_remain)){
            PowerLog.logIfEnabled("charge_remain ", "time_remain is :"+time_remain);
            times = Utility.parseTime(time_remain);
            // Negative hours or minutes, or more than 100 hours, fall back to recomputation.
            // Indexing [0] and [1] requires parseTime to return at least two entries.
            if(times[0] < 0 || times[1] < 0 || times[0] > 100){
                PowerLog.logIfEnabled("charge_remain ", "splitHour[0] < 0 || splitHour[1] < 0 || splitHour[0] > 100");
                times = ChargeTimeEstimator.calcRemainingTime(record_prefs);
            }
        }else{
            PowerLog.logIfEnabled("charge_remain ", "\"\".equals(time_remain) || \"0:0\".equals(time_remain)");
            times = ChargeTimeEstimator.calcRemainingTime(record_prefs);
        }
        return times;
    }

}
