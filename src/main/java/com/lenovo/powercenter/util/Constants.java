/*
 * Shared constants: packages listed for blocking, and the debug log tag, e.g. "power(19) :" for
 * mode 19.
 */
package com.lenovo.powercenter.util;

public interface Constants {

    static final String[] blockedPackages = {"com.lenovo.powersaving",
            "com.android.savepower", "com.battery.view"};
    static final String logPrefix = "power(" + PowerConfig.mode + ") :";
}
