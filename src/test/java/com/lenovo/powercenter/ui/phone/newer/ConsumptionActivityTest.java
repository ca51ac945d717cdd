/*
 * One Robolectric test for ConsumptionActivity. It schedules three wakeup alarms, starts RootHost
 * and opens the screen, then waits for the alarms dump file to be written and compares its
 * contents. RootHost is stopped in the finally block whatever the outcome.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.powercenter.RootHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsumptionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppListReadsItsAlarmCountsFromAnLfsAlarmDump() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 3; i++) {
            // Request codes 0 to 2 keep the three PendingIntents distinct; with a single code the
            // same PendingIntent would come back, each set would replace the last alarm, and the
            // count would be 1.
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                    PendingIntent.getBroadcast(app, i, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        }
        File dump = new File(app.getFilesDir(), "alarms");
        RootHost.start();
        try {
            Robolectric.buildActivity(ConsumptionActivity.class, new Intent(app, ConsumptionActivity.class)).setup();
            // File.length is 0 both before the file exists and while it is empty, so one check
            // covers both; at most 400 passes of 50 ms, about 20 seconds.
            for (int i = 0; i < 400 && dump.length() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // the app list's task has LFS -dpalarm write the host's wakeup alarms, then reads them
            // (the host keeps no battery stats, so no app row shows the count)
            assertEquals("appName=" + app.getPackageName() + ";times=3\n",
                    new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8));
        } finally {
            RootHost.stop();
        }
    }
}
