package com.lenovo.powercenter.utils;

import android.content.Context;

import com.lenovo.powercenter.R;

import java.text.DecimalFormat;

/**
 * A format type string resource handler
 */
public class StringFormatter {
	
	/**
     * Return the traffic amount in bytes, KB or MB
     */
    public static String formatBytes(Context context, double bytes) {
        // MB uses a decimal base, and the value is truncated to whole thousands before two
        // decimals are printed: 1,500,000 bytes gives 1500, printed "1.50 MB". String.format uses
        // the default locale, so the separator may be a comma.
        if (bytes > (1000 * 1000)) {
            return String.format("%.2f MB", ((int)(bytes/1000))/1000f);
        } else if (bytes > 1024) {
            return String.format("%.2f KB", ((int)(bytes/10))/100f);
        } else {
            return String.format("%d bytes", (int)bytes);
        }
    }
    
    /**
     * Return the duration caption string with days, hours, minutes and seconds
     */
    public static String formatDuration(Context context, double msec) {
        String label = "";
        // An exact boundary moves to the larger unit: 60 s prints as 1 minute and 3600 s as
        // 1 hour. For example, 90,061,000 ms gives 1 day, 1 h, 1 min
        // and 1 s. The int cast caps very large values.
        int seconds = (int)Math.floor(msec / 1000);
        int days = 0, hours = 0, minutes = 0;
        if (seconds >= 60*60*24) {
        	days = seconds / (60*60*24);
        	seconds -= days * (60*60*24);
        }
        if (seconds >= 60*60) {
        	hours = seconds / (60*60);
        	seconds -= hours * (60*60);
        }
        if (seconds >= 60) {
        	minutes = seconds / 60;
        	seconds -= minutes * 60;
        }
        if (days > 0) {
        	label = context.getString(R.string.battery_history_days, days, hours, minutes, seconds);
        } else  if (hours > 0) {
        	label = context.getString(R.string.battery_history_hours, hours, minutes, seconds);
        } else  if (minutes > 0) {
        	label = context.getString(R.string.battery_history_minutes, minutes, seconds);
        } else {
        	label = context.getString(R.string.battery_history_seconds, seconds);
        }
        return label;
    }
    
    /**
     * Return the duration caption string; seconds are only shown
     * when the duration is shorter than a minute
     */
    public static String formatDurationWithoutSeconds(Context context, double msec) {
        String label = "";
        // Once minutes are shown the leftover seconds are dropped, not rounded: 119 s gives 1
        // minute.
        int seconds = (int)Math.floor(msec / 1000);
        int days = 0, hours = 0, minutes = 0;
        if (seconds >= 60*60*24) {
        	days = seconds / (60*60*24);
        	seconds -= days * (60*60*24);
        }
        if (seconds >= 60*60) {
        	hours = seconds / (60*60);
        	seconds -= hours * (60*60);
        }
        if (seconds >= 60) {
        	minutes = seconds / 60;
        	seconds -= minutes * 60;
        }
        if (days > 0) {
        	label = context.getString(R.string.battery_history_days_without_seconds, days, hours, minutes);
        } else  if (hours > 0) {
        	label = context.getString(R.string.battery_history_hours_without_seconds, hours, minutes);
        } else  if (minutes > 0) {
        	label = context.getString(R.string.battery_history_minutes_without_seconds, minutes);
        } else {
        	label = context.getString(R.string.battery_history_seconds, seconds);
        }
        return label;
    }

    /**
     * Return the alarm count description
     */
	public static String formatAlarmTime(Context context, int alarmCount) {
		return context.getString(R.string.battery_alarm_time, alarmCount);
	}

    /**
     * Return the wakelock description: count and held duration
     */
	public static String formatWakelock(Context context, double time, int counter) {
    	return context.getString(R.string.battery_wakelock, counter, formatPreciseDuration(context, time));
    }
	
	/**
	 * Return the duration caption string; below an hour the seconds
	 * are shown with one decimal place
	 */
	private static String formatPreciseDuration(Context context, double msec) {
		String label = "";
		int seconds = (int) Math.floor(msec / 1000);
		int days = 0, hours = 0, minutes = 0;
		if (seconds >= 60 * 60 * 24) {
			days = seconds / (60 * 60 * 24);
			seconds -= (days * (60 * 60 * 24));
		}
		if (seconds >= 60 * 60) {
			hours = seconds / (60 * 60);
			seconds -= (hours * (60 * 60));
		}
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds -= minutes * 60;
		}
		// This is the remaining whole seconds plus the millisecond remainder, in seconds: 61,370
		// ms leaves 1 s and 370 ms, giving 1.37, printed "1.4". The day and hour labels use whole
		// seconds instead.
		double seconds2 = seconds * 1000 + msec % 1000;
		seconds2 = seconds2 / 1000;
		if (days > 0) {
			label = context.getString(R.string.battery_wakelock_days, days,
					hours, minutes, String.valueOf(seconds));
		} else if (hours > 0) {
			label = context.getString(R.string.battery_wakelock_hours, hours,
					minutes, String.valueOf(seconds));
		} else if (minutes > 0) {
			DecimalFormat df = new DecimalFormat("#.#");
			label = context.getString(R.string.battery_wakelock_minutes,
					minutes, df.format(seconds2));
		} else {
			DecimalFormat df = new DecimalFormat("#.#");
			// Clamped so that a very short duration never prints as 0; "#.#" also drops a trailing
			// ".0".
			if(seconds2 < 0.1)seconds2 = 0.1;
			label = context.getString(R.string.battery_wakelock_seconds,
					df.format(seconds2));
		}
		return label;
	}

	/**
	 * Return the application sensor description: count and used duration
	 */
	public static String formatSensorInfo(Context context, double time,
			int counter) {
		return context.getString(R.string.battery_sensor_info, counter, formatPreciseDuration(context, time));
	}
        
}
