/*
 * Keeps "new feature" badges for the three idle detectors as boolean flags in the "featurePrefs"
 * file, where true means the feature still counts as new. initIfNeeded sets every flag to true and
 * writes an "init" marker. clearFeatureSign turns one flag off and hides the badge on its
 * preference item. hasNewFeature and isNewFeaturesGone report whether any flag is still true.
 * clearFeatureSign writes to whatever SharedPreferences the caller passes, so it changes the
 * badges only when given "featurePrefs".
 */
package com.lenovo.powercenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

/**
 * 功能开启控制工具类
 * 包括通知管理等
 *
 */
public class FeatureNotifier {
    /**
     * Each name is a key in "featurePrefs" and one of the only names isValidFeature accepts.
     * initIfNeeded writes a three-element true array in this same order, so the two must keep the
     * same length.
     */
    private static final String[] sFeatures = new String[] {
        "wifiIdleDetector", "BTIdleDetector", "GPSIdleDetector"
    };

    public static void clearFeatureSign(SharedPreferences prefs,
            PowerCheckBoxPreference item, String featureName) {
        if (prefs != null && item != null && !TextUtils.isEmpty(featureName)) {
            // Only a flag that is still true is cleared, so a repeated call neither hides the
            // badge again nor writes.
            if (prefs.getBoolean(featureName, false)) {
                item.setFeatureNotifyVisiblity(false);
                SharedPreferences.Editor edit = prefs.edit();
                Preferences.saveBoolean(edit, featureName, false);
            }
        }
    }

    /** True while any of this class's own feature keys is still marked new. */
    public static boolean hasNewFeature(Context context) {
        return hasNewFeature(context, sFeatures);
    }

    public static boolean hasNewFeature(Context context, String[] featuresName) {
        if (context != null && featuresName != null) {
            // An empty array gives false without opening the preferences file.
            if (featuresName.length > 0) {
                SharedPreferences prefs = context.getSharedPreferences(
                        "featurePrefs", Context.MODE_PRIVATE);
                for (String name : featuresName) {
                    if (prefs.getBoolean(name, false)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void initIfNeeded(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "featurePrefs", Context.MODE_PRIVATE);
            boolean hasInited = prefs.getBoolean("init", false);
            // Also runs when "init" is set but a key is absent, for example after a name is added
            // to sFeatures. Every flag then goes back to true, so badges the user already cleared
            // show again.
            if (!hasInited || !isInitAllNewFeatures(prefs)) {
                SharedPreferences.Editor editor = prefs.edit();
                Preferences.saveBoolean(editor, "init", true);
                Preferences.saveBooleans(editor, sFeatures, new boolean[] {
                        true, true, true
                });
            }
        }
    }

    public static boolean isNewFeaturesGone(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            // Unlike hasNewFeature, which returns false for a null context, this throws.
            return hasNewFeature(context, sFeatures) == false;
        }
    }

    public static boolean isValidFeature(String featureName) {
        if (!TextUtils.isEmpty(featureName)) {
            for (String feature : sFeatures) {
                if (feature.equals(featureName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isInitAllNewFeatures(SharedPreferences prefs) {
        int count = 0;
        for (String key : sFeatures) {
            // contains counts a key whatever its value, so a flag cleared to false still counts as
            // initialised.
            if (prefs.contains(key)) {
                count++;
            }
        }
        return count == sFeatures.length;
    }
}
