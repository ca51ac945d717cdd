package com.lenovo.feedback.util;

/** Which entry opened the feedback screens (notification centre tap / long-press). */
public class FeedbackEntry {
	public static boolean IS_ENTRY_NOTIFICATION_CENTER = false;
	public static boolean IS_ENTRY_NOTIFICATION_CENTER_LONG = false;
}
