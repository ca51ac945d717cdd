/*
 * Validates contact input against three precompiled patterns. Each check returns false for null
 * and needs the whole string to match.
 */
package com.lenovo.feedback.util;

import java.util.regex.Pattern;

/** Checks of the contact fields in the settings screen. */
public class RegexUtils {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern PHONE = Pattern.compile("^\\+?[0-9\\-]{5,20}$");
	/**
	 * A first digit of 1 to 9 and then 4 to 11 digits, so 5 to 12 digits in all: "10001" matches,
	 * "01234" does not.
	 */
	private static final Pattern QQ = Pattern.compile("^[1-9][0-9]{4,11}$");

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	public static boolean isPhone(String s) {
		return s != null && PHONE.matcher(s).matches();
	}

	public static boolean isQQ(String s) {
		return s != null && QQ.matcher(s).matches();
	}
}
