/*
 * Static helpers that write values into a caller-supplied SharedPreferences.Editor and commit them
 * at once, plus a nested Feature class that keeps integer flags in the private "featurePrefs"
 * file. Every save method validates through one of the two checkParameters overloads before
 * writing. The Feature methods reach the same save path through saveInt.
 */
package com.lenovo.powercenter.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class Preferences {
    /**
     * commit() writes synchronously and its boolean result is ignored; each single-value save
     * below works the same way.
     */
    public static void saveBoolean(SharedPreferences.Editor editor, String key, boolean value) {
        checkParameters(editor, key);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Keys and values pair by index, so value must be at least as long as key. A shorter value
     * array throws ArrayIndexOutOfBoundsException before commit, leaving the earlier puts
     * uncommitted by this call. Only the array is checked, not each key for emptiness.
     */
    public static void saveBooleans(SharedPreferences.Editor editor, String[] key,
                                    boolean[] value) {
        checkParameters(editor, key);
        int keysLength = key.length;
        for (int index = 0; index < keysLength; index++) {
            editor.putBoolean(key[index], value[index]);
        }
        editor.commit();
    }

    public static void saveInt(SharedPreferences.Editor editor, String key, int value) {
        checkParameters(editor, key);
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveInts(SharedPreferences.Editor editor, String[] key, int[] value) {
        checkParameters(editor, key);
        int keysLength = key.length;
        for (int index = 0; index < keysLength; index++) {
            editor.putInt(key[index], value[index]);
        }
        editor.commit();
    }

    public static void saveLong(SharedPreferences.Editor editor, String key, long value) {
        checkParameters(editor, key);
        editor.putLong(key, value);
        editor.commit();
    }

    public static void saveString(SharedPreferences.Editor editor, String key, String value) {
        checkParameters(editor, key);
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveStrings(SharedPreferences.Editor editor, String[] key, String[] value) {
        checkParameters(editor, key);
        int keysLength = key.length;
        for (int index = 0; index < keysLength; index++) {
            editor.putString(key[index], value[index]);
        }
        editor.commit();
    }

    private static void checkParameters(SharedPreferences.Editor editor, String key) {
        if ((editor == null) || (TextUtils.isEmpty(key))) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Rejects a null editor, a null array or an empty array.
     */
    private static void checkParameters(SharedPreferences.Editor editor, String[] key) {
        if ((editor == null) || (key == null) || (key.length <= 0)) {
            throw new IllegalArgumentException();
        }
    }

    public static final class Feature {
        /**
         * Returns defaultVal when name has never been saved.
         */
        public static int getIntValue(Context context, String name, int defaultVal) {
            if ((context == null) || (TextUtils.isEmpty(name))) {
                throw new IllegalArgumentException();
            }
            SharedPreferences prefs = context.getSharedPreferences(
                    "featurePrefs", Context.MODE_PRIVATE);
            return prefs.getInt(name, defaultVal);
        }

        /**
         * Only exactly 1 counts as enabled; 0, 2 and -1 all give false.
         */
        public static boolean isEnabled(int value) {
            return 1 == value;
        }

        public static void saveIntValue(Context context, String name, int value) {
            if ((context == null) || (TextUtils.isEmpty(name))) {
                throw new IllegalArgumentException();
            }
            SharedPreferences prefs = context.getSharedPreferences(
                    "featurePrefs", Context.MODE_PRIVATE);
            Preferences.saveInt(prefs.edit(), name, value);
        }
    }
}
