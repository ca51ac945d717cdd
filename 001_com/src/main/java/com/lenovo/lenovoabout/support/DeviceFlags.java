package com.lenovo.lenovoabout.support;

/**
 * Each check is an exact, case-sensitive match on the string from ChargeRecord.get. Any other
 * value, including null, gives false.
 */
public class DeviceFlags {
    public static boolean isRowRegion() {
        return "row".equals(ChargeRecord.get("ro.lenovo.region", "prc"));
    }

    public static boolean isCmccOperator() {
        return "cmcc".equals(ChargeRecord.get("ro.lenovo.operator", "open"));
    }

    public static boolean isCtaEnabled() {
        return "true".equals(ChargeRecord.get("ro.lenovo.cta", "false"));
    }

    public static boolean isBackgroundDataEnabled() {
        return "true".equals(ChargeRecord.get("persist.backgrounddata.enable", "true"));
    }
}
