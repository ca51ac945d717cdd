/*
 * Test helpers that register apps in the shadow package manager, each with a launcher activity,
 * and list them as background processes in the shadow activity manager. start replaces the whole
 * process list on each call. Killing is an ActivityManager shadow that removes a killed package's
 * processes from that list, so code that rereads running processes after a kill no longer finds
 * the package.
 */
package com.lenovo.powercenter.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;

/** Test set-up: installed apps with a launcher entry, running as background processes. */
public final class RunningApps {

    /**
     * Only static helpers and the nested shadow; no instances are made.
     */
    private RunningApps() {
    }

    /** Installs an app with a launcher entry; flags are its ApplicationInfo flags. */
    public static void install(Application app, String pkg, String label, int flags) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives a label without a string resource; start passes null.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The activity is registered before its filter, so the launcher filter has a component to
        // attach to and a main/launcher query resolves to pkg.Main.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    public static void start(Application app, String... packages) {
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
        for (String pkg : packages) {
            install(app, pkg, null, 0);
            // Process ids run 10000, 10001 and up in the order the packages are given.
            RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, 10000 + processes.size(),
                    new String[] {pkg});
            process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
            processes.add(process);
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The new list replaces any processes set earlier.
        shadowOf(am).setProcesses(processes);
    }

    /** The host's activity manager: a package's background process ends when it is killed. */
    @Implements(ActivityManager.class)
    public static class Killing extends ShadowActivityManager {
        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            // The superclass keeps the shadow's own record of the killed package; the list update
            // below is added to that.
            super.killBackgroundProcesses(packageName);
            List<RunningAppProcessInfo> left = new ArrayList<RunningAppProcessInfo>();
            List<RunningAppProcessInfo> running = getRunningAppProcesses();
            // A null list is treated as empty: left is still empty at this point, so nothing is
            // copied.
            for (RunningAppProcessInfo process : running == null ? left : running) {
                // A process is dropped if the package appears anywhere in its pkgList, not only as
                // its name.
                if (!Arrays.asList(process.pkgList).contains(packageName)) {
                    left.add(process);
                }
            }
            // For processes game and chat, killing game leaves only chat in the list.
            setProcesses(left);
        }
    }
}
