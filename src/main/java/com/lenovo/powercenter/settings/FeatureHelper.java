package com.lenovo.powercenter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.DataSet;

/**
 * Holds the feature preferences, such as whether the network is enabled.
 *
 */
public class FeatureHelper extends DataSet {
    /**
     * This class is use to save the data that the network is enabled or disable
     * .
     *
     */
    public static final class FeaturePrefs implements Constants {

        /**
         * To check if the value is true or false.
         * @param value to be checked
         * @return true if the value is true, otherwise false
         */
        public static boolean isEnabledValue(int value) {
            // Only exactly 1 counts as enabled. 0, other numbers, and the Integer.MIN_VALUE that
            // getFeatureInt returns for a missing key all count as disabled.
            return 1 == value;
        }

        /**
         * To save the value that network is enabled or disable.
         * @param context used to get SharedPreferences object.
         * @param enable (1 if network is enabled)
         */
        public static void setNetworkEnabled(Context context, int enable) {
            // A null context throws IllegalArgumentException before any preference is read or
            // written.
            if (null == context || TextUtils.isEmpty("enable_network")) {
                throw new IllegalArgumentException();
            }
            SharedPreferences preferences = context.getSharedPreferences(
                    "featurePrefs", Context.MODE_PRIVATE);
            ComUtils.putIntPref(preferences.edit(), "enable_network",
                    enable);
        }

        /**
         * To read an int feature value.
         * @param context used to get SharedPreferences object.
         * @param key the preference to be read.
         * @return the stored value, or Integer.MIN_VALUE if the key does not exist
         */
        public static int getFeatureInt(Context context, String key) {
            // A null context or an empty key throws IllegalArgumentException rather than returning
            // the missing-key value.
            if (null == context || TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException();
            }
            return context.getSharedPreferences("featurePrefs",
                    Context.MODE_PRIVATE).getInt(key,  Integer.MIN_VALUE);
        }
    }
}
