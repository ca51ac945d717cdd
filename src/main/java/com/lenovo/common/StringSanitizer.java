/*
 * Cleans strings with regex replacement: one method turns characters outside a small allowed set
 * into '?', and the other deletes all but letters, digits, underscore and dot.
 */
package com.lenovo.common;

/**
 * Utility functions for String cleaning
 * 
 *
 */
public class StringSanitizer {
	public static String replaceInvalidChars(String s) {
		try {
			// For example, "a#b" becomes "a?b".
			s = s.replaceAll("[^0-9a-zA-Z /():,;*+=_.-]", "?");
		} catch (Exception e) {
			DebugLog.error("StringUtil", "exception when replace, str is: " + s);
		}
		return s;
	}

	public static String stripNonIdentifierChars(String s) {
		try {
			s = s.replaceAll("[^0-9a-zA-Z_.]", "");
		} catch (Exception e) {
			DebugLog.error("StringUtil", "exception when replace, str is: " + s);
		}
		return s;
	}


}
