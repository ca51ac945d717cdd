package com.lenovo.feedback.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Times shown in the feedback lists. */
public class DateUtil {
	/** Row time of a topic or reply, e.g. "2015-03-01 14:05". */
	public static String getDateString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/** Last-updated text of the pull-to-refresh header; 0 means never. */
	public static String formatDate(long time) {
		if (time <= 0) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}
}
