/*
 * Checks which running packages AppClearTools.getCleaningPkgSet picks. Five background user apps
 * are started, and three are excluded in different ways: a system flag, foreground importance and
 * an active white-list state.
 */
package com.lenovo.powercenter.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppClearToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyBackgroundUserAppsOffTheActiveWhiteListAreCleaned() throws Exception {
        // Each package is installed with flags 0 and a background process.
        RunningApps.start(app, "com.example.notes", "com.example.game", "com.example.maps",
                "com.example.radio", "com.example.mail");
        // a preinstalled app is never cleaned
        PackageInfo game = app.getPackageManager().getPackageInfo("com.example.game", 0);
        // Setting FLAG_SYSTEM and installing again replaces the game's package info with the
        // flagged one.
        game.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(game);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The running list is copied so one entry can be changed and the whole list set back.
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>(am.getRunningAppProcesses());
        // the app in front is never cleaned
        processes.get(2).importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(processes);
        // white list: radio is on it (state 2), mail's entry is switched off (state 0)
        Map<String, Integer> whiteList = new HashMap<String, Integer>();
        whiteList.put("com.example.radio", 2);
        whiteList.put("com.example.mail", 0);

        // notes is kept; game (system), maps (foreground) and radio (white-list state 2) are
        // dropped; mail stays because its entry has state 0.
        assertEquals(new HashSet<String>(Arrays.asList("com.example.notes", "com.example.mail")),
                AppClearTools.getCleaningPkgSet(app, whiteList));
    }
}
