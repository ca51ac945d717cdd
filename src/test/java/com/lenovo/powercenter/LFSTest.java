/*
 * Runs the root commands that ShellUtils sends through the root shell RootHost starts, and checks
 * the files they write. The Before and After methods start and stop that shell around each test.
 * The single test sets three alarms and a wake lock in the host, then checks the alarm dump, the
 * wake-lock dump and the package-list copy in turn.
 */
package com.lenovo.powercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;

import com.lenovo.powercenter.util2.ShellUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LFS, the root jar's main, run through the root shell stand-in as ShellUtils sends its keys. */
@RunWith(RobolectricTestRunner.class)
public class LFSTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startRoot() throws Exception {
        RootHost.start();
    }

    @After
    public void stopRoot() throws InterruptedException {
        RootHost.stop();
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Each alarm needs its own request code: equal PendingIntents of the same action would make a
     * later set() replace the earlier alarm.
     */
    private PendingIntent operation(int code) {
        return PendingIntent.getBroadcast(app, code, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void dumpsTheHostsAlarmsAndWakeLockAndCopiesThePackageList() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // Two wakeup alarms (RTC_WAKEUP and ELAPSED_REALTIME_WAKEUP) and one plain RTC alarm; the
        // dump counts only the wakeup ones, hence times=2.
        alarms.set(AlarmManager.RTC_WAKEUP, now + 60000, operation(1));
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60000, operation(2));
        alarms.set(AlarmManager.RTC, now + 60000, operation(3));
        // -dpalarm: the wakeup alarms per package
        assertTrue(ShellUtils.dumpAlarms(app));
        // The dump writes one line per package into the app's files directory.
        assertEquals("appName=" + app.getPackageName() + ";times=2\n", read(new File(app.getFilesDir(), "alarms")));

        // -dp: the wake lock lines of dumpsys power
        PowerManager.WakeLock lock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sync");
        lock.acquire();
        assertTrue(ShellUtils.runCommand(app.getFilesDir().getAbsolutePath(), " -dp "));
        String wakeLocks = read(new File(app.getFilesDir(), "wlfile"));
        // The dump keeps the dumpsys power wake-lock lines as they stand, indent and lock tag
        // included.
        assertTrue(wakeLocks, wakeLocks.startsWith("  PARTIAL_WAKE_LOCK 'sync' (uid="));
        lock.release();

        // -cpfile: the package list from external storage to /cache
        File list = new File(Environment.getExternalStorageDirectory(), "powercenter/app_package.txt");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), "com.example.notes\n".getBytes(StandardCharsets.UTF_8));
        File cache = new File("/cache");
        // Notes whether /cache existed, so the cleanup removes only what the test created.
        boolean hadCache = cache.exists();
        try {
            assertTrue(ShellUtils.refreshShell(app));
            assertEquals("com.example.notes\n", read(new File(cache, "app_package.txt")));
        } finally {
            // The cleanup runs in finally, so the copied list is removed even when an assertion
            // fails.
            new File(cache, "app_package.txt").delete();
            if (!hadCache) {
                cache.delete();
            }
        }
    }
}
