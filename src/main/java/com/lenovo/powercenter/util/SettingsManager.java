/*
 * Eager singleton that holds the app-wide PowerSettings, built once when the class loads. The
 * application field initializer runs before the constructor body despite its position, so
 * PowerSettings receives PowerCenterApplication.getInstance(), which must already be set when this
 * class is first used.
 */
package com.lenovo.powercenter.util;

import com.lenovo.powercenter.application.PowerCenterApplication;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SettingsManager {
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    private static SettingsManager instance = new SettingsManager();
    public static SettingsManager getInstance() {
        return instance;
    }
    public PowerSettings settings;
    private SettingsManager() {
        settings = new PowerSettings(application);
    }

    private final PowerCenterApplication application = PowerCenterApplication
            .getInstance();
}
