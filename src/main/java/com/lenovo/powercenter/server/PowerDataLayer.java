/*
 * Turns stored estimates into time values: remaining battery time, time left to charge, per-mode
 * endurance and the delay until the next night-mode boundary. Battery and charge estimates come
 * from the "recordPrefs" preferences and are parsed by Utility.parseTime into an int array.
 * EnduranceCaculator and ChargeTimeCaculator fill in when no usable value is stored.
 */
package com.lenovo.powercenter.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.support.ChargeTimeCaculator;
import com.lenovo.powercenter.support.EnduranceCaculator;
import com.lenovo.powercenter.settings.Utility;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PowerDataLayer {

    public static int[] calculateModeEndurance(Context context, int mode) {
        int[] value;
        // A mode rejected by isValidateMode falls back to the current device estimate instead of a
        // mode projection.
        if(!ModeSettings.ModeBaseConfig.isValidateMode(mode)) {
            value = getBatteryLifeTime(context);
        } else {
            EnduranceCaculator calEnduranceTime = new EnduranceCaculator(context);
            value = calEnduranceTime.calculateModeLifeRemain(mode);
        }
        return value;
    }

    public static int[] getBatteryLifeTime(Context context) {
        int[] ret;
        // BatteryInfo here is the settings-package class from the imports; only a charging status
        // selects time-to-full, and every other status selects remaining time.
        int status = BatteryInfo.getInstance().getStatus();
        ret = (status != BatteryManager.BATTERY_STATUS_CHARGING) ? getRemainTime(context)
                : getChargeRemainTime(context);

        return ret;
    }

    /**
     * Milliseconds from now until the next night mode start (effect == 0) or end time.
     */
    public static long getNightModeEffectTime(Context context, int effect) {
        ModeSettings settings = new ModeSettings(context);
        ModeSettings.NightModeConfig config = settings.getNightModeConfig();
        int[] set = null;
        if (effect == 0)
            set = new int[] {
                    config.getStartHour(), config.getStartMin()
            };
        else
            set = new int[] {
                    config.getEndHour(), config.getEndMin()
            };

        GregorianCalendar g = new GregorianCalendar();
        int hours = g.get(Calendar.HOUR_OF_DAY);
        int mins = g.get(Calendar.MINUTE);
        int secs = g.get(Calendar.SECOND);
        long ret = 0;

        // The target hour has passed today, so the result wraps to tomorrow: now 23:10:00 with
        // target 07:00 gives ((24-23+7)*60-10)*60 = 28,200 s.
        if (hours > set[0])
            ret = ((24 - hours + set[0]) * 60 - mins + set[1]) * 60 - secs;
        else if (hours == set[0]) {
            if (mins > set[1])
                ret = (24 * 60 - mins + set[1]) * 60 - secs;
            else if (mins == set[1])
                ret = 60 * 60 * 24 - secs;
            else
                ret = (set[1] - mins) * 60 - secs;
        } else {
            // Target later today: at 22:30:15 with target 23:00, (1*60-30) = 30 min, then 30*60-15
            // = 1,785 s.
            ret = (set[0] - hours) * 60 + (set[1] - mins);
            ret = ret * 60 - secs;
        }
        // Converts seconds to milliseconds, e.g. 1,785 s becomes 1,785,000.
        ret = ret * 1000;
        return ret;
    }

    public static int[] getRemainTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("recordPrefs",
                Context.MODE_APPEND);
        String ti_re = prefs.getString("time_remain", "");
        // No stored estimate, so it is computed and read again. If it is still empty, parseTime
        // receives "".
        if(TextUtils.isEmpty(ti_re)) {
            EnduranceCaculator caculator = new EnduranceCaculator(context);
            caculator.calcBatteryLifeTime();
            ti_re = prefs.getString("time_remain", "");
        }
        return Utility.parseTime(ti_re);
    }

    private static int[] getChargeRemainTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("recordPrefs",
                Context.MODE_APPEND);
        String time = prefs.getString("charge_time_remain", "");
        int[] revTime;
        // An empty string (no estimate) and "0:0" both take the experience-based estimate from the
        // same prefs.
        if ("".equals(time) || "0:0".equals(time)) {
            revTime = ChargeTimeCaculator.experienceTime(prefs);
        } else {
            revTime = Utility.parseTime(time);
            // Parsed values that are negative, or with a first field over 100, are replaced by the
            // experience-based estimate.
            if (revTime[0] < 0 || revTime[1] < 0 || revTime[0] > 100) {
                revTime = ChargeTimeCaculator.experienceTime(prefs);
            }
        }
        return revTime;
    }
}
