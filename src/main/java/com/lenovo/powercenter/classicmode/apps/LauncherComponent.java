package com.lenovo.powercenter.classicmode.apps;

import android.content.ComponentName;

/**
 * The launcher component used by Classic Layout
 */
public final class LauncherComponent {
    /**
     * Compared by equals in getOtherHome, and its package is the fallback in getHomePackageName.
     */
    public static final ComponentName LAUNCHER_COMPONENT = new ComponentName(
            "com.lenovo.powercenter",
            "com.lenovo.powercenter.classicmode.ClassicPhoneLauncher");
}
