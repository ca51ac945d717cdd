/*
 * Turns raw numbers into display text: a byte count into a "bytes", "KB" or "MB" string, and a
 * millisecond duration into a localized string picked by its largest nonzero unit. Both methods
 * are static and keep no state.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;

public class FormatUtils {

	public static String formatBytes(Context mContext, double b) {
	    if (b > 1000000) {
	        // Digits are cut off, not rounded, by the int casts. For example, 1234567 gives 1234,
	        // then 1.234, then "1.23 MB". The KB branch divides by 1000 even though its threshold
	        // is 1024, so 2048 gives 204, then 2.04, then "2.04 KB".
	        return String.format("%.2f MB", (float) ((int) (b / 1000)) / 1000);
	    } else if (b > 1024) {
	        return String.format("%.2f KB", (float) ((int) (b / 10)) / 100);
	    } else {
	        return String.format("%d bytes", (int) b);
	    }
	}

	public static String formatElapsedTime(Context context, double millis) {
	    int seconds = (int) Math.floor(millis / 1000);
	    int days = 0, hours = 0, minutes = 0;
	    // The duration is split into days, hours, minutes and seconds by repeated division. For
	    // example, 90061000 ms is 90061 s, which gives 1 day, 1 hour, 1 minute and 1 second, so
	    // the days resource is used with all four values.
	    if (seconds >= 86400) {
	        days = seconds / 86400;
	        seconds -= days * 86400;
	    }
	    if (seconds >= 3600) {
	        hours = seconds / 3600;
	        seconds -= hours * 3600;
	    }
	    if (seconds >= 60) {
	        minutes = seconds / 60;
	        seconds -= minutes * 60;//减法运算
	    }
	    return
	            (days > 0) ? context.getString(2131099695, days, hours, minutes, seconds) :
	            (hours > 0) ? context.getString(2131099696, hours, minutes, seconds) :
	            (minutes > 0) ? context.getString(2131099697, minutes, seconds) :
	            context.getString(2131099698, seconds);
	}
}
