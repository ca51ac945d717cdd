/*
 * Tests AppCleanManager.startClean with its AsyncTasks running on real threads that the test joins
 * before asserting. With the RootHost shadows started, ShellUtils gains root and the clean
 * force-stops every listed background app but this one. Without root, the clean kills background
 * apps that are off the white list, and cleanInBackground then opens a result window with the
 * count.
 */
package com.lenovo.powercenter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.RootHost;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.util2.ShellUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppCleanManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Threads started by the overridden executor; each test joins them so the clean has finished
     * before anything is checked.
     */
    private final List<Thread> workers = new ArrayList<Thread>();

    @After
    public void tearDown() {
        // Restores the default AsyncTask executor so the thread-starting override does not carry
        // into other tests.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Installs the package with a launcher activity, so the clean sees a launchable user app, and
     * returns a background-importance process entry for it.
     */
    private RunningAppProcessInfo runningApp(String pkg) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, 1000 + workers.size(), new String[] {pkg});
        process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        return process;
    }

    private void runTasksOnThreads() {
        // Each AsyncTask runnable gets its own thread instead of the paused main looper, so the
        // clean really runs and can be waited on.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> {
            Thread t = new Thread(runnable);
            workers.add(t);
            t.start();
        });
    }

    @Test
    @Config(shadows = {RootHost.Services.class, RootHost.ActivityManagers.class})
    public void withRootTheCleanForceStopsTheAppsThroughLfs() throws Exception {
        runTasksOnThreads();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>();
        running.add(runningApp("com.example.game"));
        running.add(runningApp("com.example.maps"));
        shadowOf(am).setProcesses(running);
        // The root host starts before ShellUtils.initialize and stops in finally, so a failing
        // assertion still stops it.
        RootHost.start();
        try {
            assertTrue(ShellUtils.initialize(app));
            new AppCleanManager(app).startClean(app, 0);
            for (Thread t : workers) {
                // Each join is bounded at 10 seconds so a hung worker cannot block the test run.
                t.join(10000);
            }
            // LFS -fs force-stopped both.
            assertTrue(shadowOf(am).isPackageForceStopped("com.example.game"));
            assertTrue(shadowOf(am).isPackageForceStopped("com.example.maps"));
            assertFalse(shadowOf(am).isPackageForceStopped(app.getPackageName()));
        } finally {
            RootHost.stop();
        }
    }

    @Test
    public void screenOffCleanStopsBackgroundAppsAndShowsResultOnUnlock() throws Exception {
        runTasksOnThreads();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>();
        running.add(runningApp("com.example.game"));
        running.add(runningApp("com.example.chat"));
        shadowOf(am).setProcesses(running);
        // the user keeps the chat app in the clean white list
        AppWhiteListUtility.setPackagesState(app, new String[] {"com.example.chat"}, 1);

        AppCleanManager manager = new AppCleanManager(app);
        manager.startClean(app, 0);
        // the game is killed in the background; its process goes away
        long until = System.currentTimeMillis() + 10000;
        // The background kill happens on a worker thread, so the shadow's last killed package is
        // polled for up to 10 seconds.
        while (!"com.example.game".equals(shadowOf(am).getBackgroundPackage())
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        // subList(1, 2) keeps only the chat entry, the process list the system would show once the
        // game is gone.
        shadowOf(am).setProcesses(running.subList(1, 2));
        for (Thread t : workers) {
            t.join(10000);
        }
        // Runs the callbacks the workers posted to the main looper, so the clean's result is
        // recorded before the unlock step.
        shadowOf(Looper.getMainLooper()).idle();

        // the phone is unlocked: the result window tells how many apps were cleaned
        manager.cleanInBackground(app);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Exactly one window is expected: the clean result.
        assertEquals(1, views.size());
        String text = ((TextView) views.get(0).findViewById(R.id.clear_result_content)).getText().toString();
        // The actual text is the failure message; one app, the game, was cleaned, while chat was
        // spared.
        assertTrue(text, text.startsWith("Cleaned 1 apps"));
    }
}
