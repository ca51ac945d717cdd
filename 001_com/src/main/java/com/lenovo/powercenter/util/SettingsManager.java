package com.lenovo.powercenter.util;

import com.lenovo.powercenter.application.PowerCenterApplication;

public class SettingsManager {
    @Override
    public String toString() {
        return a.a.a.a.a.e.b(this, a.a.a.a.a.f.d_3);
    }

    /**
     * Built once, when the class is first loaded.
     */
    private static SettingsManager instance = new SettingsManager();
    public static SettingsManager getInstance() {
        return instance;
    }
    public PowerSettings settings;
    private SettingsManager() {
        // application is already set: field initializers run before the constructor body, whatever
        // their place in the source.
        settings = new PowerSettings(application);
    }

    private final PowerCenterApplication application = PowerCenterApplication
            .getInstance();
}
