/*
 * Reads Intent extras without throwing: a null intent, or any RuntimeException raised while
 * reading, gives null.
 */
package com.lenovo.feedback.util;

import android.content.Intent;

import java.io.Serializable;

/** Null-safe reads of intent extras. */
public class KeyValueUtil {
	public static String getStringExtra(Intent intent, String key) {
		if (intent == null) {
			return null;
		}
		// Null also comes back for an absent key, so callers cannot tell a failed read from a
		// missing extra.
		try {
			return intent.getStringExtra(key);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static Serializable getSerializableExtra(Intent intent, String key) {
		if (intent == null) {
			return null;
		}
		try {
			return intent.getSerializableExtra(key);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
