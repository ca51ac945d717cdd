/*
 * Switches fixed in code as static final Booleans. PowerLog.logIfEnabled reads some of them to
 * choose which named branch formats a tagged debug message. A false flag sends its tag to the
 * final branch, which writes the same tag-plus-message text, so the printed line is the same
 * either way.
 */
package com.lenovo.powercenter.util;

public interface FeatureFlags {

    public static final Boolean hibernateEnabled = false;

    public static final Boolean screenOffPolicy = false;

    public static final Boolean wifiSleepPolicy = false;

    public static final Boolean cpuGovernorEnabled = true;

    public static final Boolean autoRotateLock = false;

    public static final Boolean gpsPowerSaving = true;

    public static final Boolean timingModeSwitch = true;

    public static final Boolean intelligenceApps = true;

    public static final Boolean intelligentCleanup = true;

    public static final Boolean intelligentAlarm = true;

    public static final Boolean intelligentNetwork = true;
    public static final Boolean habitLearn = true;
    /**
     * 智能亮度
     */
    public static final Boolean intelligentBrightness = true;

    /**
     * 背光自动调节
     */
    public static final Boolean automaticBacklight = true;

    /**
     * 充电待机预估
     */
    public static final Boolean chargingStandbyEstimate = true;


    /**
     * From here down, each flag pairs with one logIfEnabled tag, e.g. dataSetEnabled goes with
     * "Data Set ", the tag DataSet.equals uses.
     */
    public static final Boolean dataSetEnabled = true;
    public static final Boolean rootFunction = true;
    public static final Boolean modeSwitch = true;
    public static final Boolean timingNetworking = true;
    public static final Boolean timeoutDisabled = true;
    public static final Boolean dataCollectionEnabled = true;
    public static final Boolean restartService = true;

}
