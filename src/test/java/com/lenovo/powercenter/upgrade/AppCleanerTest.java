/*
 * Tests AppCleaner's two selections of packages. getClearablePackages works from a faked list of
 * running processes and a white list. Of those, it keeps only background, non-system apps with a
 * launcher entry that are not this app, not stored in PackageStore and not white-listed with 2; an
 * entry of 0 does not keep an app out. getCleanableApps works from the installed packages. It
 * leaves out system apps, apps without a launcher entry, user-disabled apps, apps listed in the
 * wakelockListPrefs preferences and com.android.savepower. The helpers install a package into the
 * shadow package manager, give it a launcher activity if asked, and return a process record for
 * it.
 */
package com.lenovo.powercenter.upgrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lenovo.powercenter.network.PackageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppCleanerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private RunningAppProcessInfo running(String pkg, int importance) {
        // The process id is the package name's length, for example 16 for "com.example.game".
        RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, pkg.length(), new String[] {pkg});
        process.importance = importance;
        return process;
    }

    private RunningAppProcessInfo install(String pkg, boolean system, boolean launcher, int importance) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // FLAG_SYSTEM marks the system app; user apps get no flags at all.
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        if (launcher) {
            launcherEntry(ai);
        }
        return running(pkg, importance);
    }

    /**
     * Registers an activity named after the package plus ".Main" as a match for the MAIN/LAUNCHER
     * intent, so the package shows up among the launchable apps.
     */
    private void launcherEntry(ApplicationInfo ai) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ai.packageName;
        ri.activityInfo.name = ai.packageName + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    @Test
    public void onlyBackgroundUserLauncherAppsOutsideTheListsAreCleaned() {
        int bg = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>(Arrays.asList(
                install("com.example.game", false, true, bg),
                install("com.example.front", false, true, RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                install("com.example.service", false, false, bg),
                install("com.example.system", true, true, bg),
                install("com.example.kept", false, true, bg),
                install("com.example.removed", false, true, bg),
                install("com.example.online", false, true, bg),
                running("com.lenovo.powercenter", bg)));
        // This app gets a launcher entry too. Its background process is then left out for being
        // this app, not for lacking an entry.
        launcherEntry(app.getApplicationInfo());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
        // Storing com.example.online in PackageStore is what keeps it out of the result.
        new PackageStore(app).addPackage("com.example.online");
        Map<String, Integer> whiteList = new HashMap<String, Integer>();
        whiteList.put("com.example.kept", 2);
        // With 0, com.example.removed is still expected among the clearable packages, while
        // com.example.kept with 2 is not.
        whiteList.put("com.example.removed", 0);

        assertEquals(new HashSet<String>(Arrays.asList("com.example.game", "com.example.removed")),
                AppCleaner.getClearablePackages(app, whiteList));
    }

    @Test
    public void cleanableAppsLeaveOutListedFrozenAndSystemApps() {
        // The returned process records are dropped here; only the installs matter to
        // getCleanableApps.
        install("com.example.game", false, true, 0);
        install("com.example.frozen", false, true, 0);
        install("com.example.kept", false, true, 0);
        install("com.example.system", true, true, 0);
        install("com.example.service", false, false, 0);
        install("com.android.savepower", false, true, 0);
        // Disabled by the user, so this app counts as frozen.
        app.getPackageManager().setApplicationEnabledSetting("com.example.frozen",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE).edit()
                .putInt("com.example.kept", 2).commit();

        assertEquals(new HashSet<String>(Arrays.asList("com.example.game")),
                AppCleaner.getCleanableApps(app));
    }
}
