package com.lenovo.lenovoabout.support;

import android.os.SystemProperties;

/**
 * Each check is an exact, case-sensitive match on the string from SystemProperties.get. Any other
 * value, including null, gives false.
 */
public class DeviceFlags {
    public static boolean isRowRegion() {
        return "row".equals(SystemProperties.get("ro.lenovo.region", "prc"));
    }

    public static boolean isCmccOperator() {
        return "cmcc".equals(SystemProperties.get("ro.lenovo.operator", "open"));
    }

    public static boolean isCtaEnabled() {
        return "true".equals(SystemProperties.get("ro.lenovo.cta", "false"));
    }

    public static boolean isBackgroundDataEnabled() {
        return "true".equals(SystemProperties.get("persist.backgrounddata.enable", "true"));
    }
}
