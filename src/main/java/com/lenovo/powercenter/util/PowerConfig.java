/*
 * Process-wide settings singleton. Static initializers run top to bottom: mode is first set to 0,
 * then creating the instance overwrites it with ComUtils.getSdkVersion(), and then the last block
 * runs.
 */
package com.lenovo.powercenter.util;

import com.lenovo.powercenter.settings.ComUtils;

public class PowerConfig {

    public boolean debugEnabled;
    public static int mode;
    public static long longTimeoutMillis;
    public static long shortTimeoutMillis;

    private PowerConfig() {

        this.debugEnabled = false;
        PowerConfig.mode = ComUtils.getSdkVersion();
    }
    static{
        PowerConfig.longTimeoutMillis = 20000L;
        PowerConfig.shortTimeoutMillis = 10000L;
        PowerConfig.mode = 0;
    }
    public static PowerConfig getInstance() {
        return instance;
    }

    private static PowerConfig instance = new PowerConfig();
    // timeouts are set again after the instance has been created
    static {
        longTimeoutMillis = 20000;
        // Final values after class init: the long timeout is 20000 ms and the short one is 1000
        // ms, not 10000.
        shortTimeoutMillis = 1000;
    }

}
