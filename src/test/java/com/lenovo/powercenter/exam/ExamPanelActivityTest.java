/*
 * Checks ExamPanelActivity against a seeded environment: three running apps, a wakelock record for
 * one of them, a battery at 35 percent and a 30 s screen timeout. The panel does some of its work
 * off the main thread, so await polls a view's text while idling the main looper. The test reads
 * the counts and labels, toggles brightness and Wi-Fi through their buttons, then runs one-key
 * optimize. It expects only the app with the wakelock record to survive.
 */
package com.lenovo.powercenter.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.service.PowerCenterService;
import com.lenovo.powercenter.utils.RunningApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The RunningApps.Killing shadow is active for every test here, so killing apps acts on the
 * processes that RunningApps.start registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningApps.Killing.class)
public class ExamPanelActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(ExamPanelActivity exam, int id) {
        return ((TextView) exam.findViewById(id)).getText().toString();
    }

    /** Waits up to 8 s for work done on the screen's own threads. */
    private static void await(ExamPanelActivity exam, int id, String prefix) throws InterruptedException {
        for (int i = 0; i < 80 && !text(exam, id).startsWith(prefix); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(exam, id), text(exam, id).startsWith(prefix));
    }

    @Test
    public void countsCleanableAppsTogglesSettingsAndOptimizesInOneKey() throws Exception {
        // Three processes are started, but only two are expected to count as cleanable below.
        RunningApps.start(app, "com.example.notes", "com.example.game", "com.example.maps");
        // com.example.maps gets a wakelockListPrefs entry, and it is the one app still running
        // after optimize. The "2" expected in the process text below is the three apps minus this
        // one.
        app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE).edit()
                .putInt("com.example.maps", 2).commit();
        // The service is created before the battery broadcast is sent. The broadcast is sticky, so
        // receivers that register later still get it, and the panel can show level 35 of scale
        // 100.
        Robolectric.buildService(PowerCenterService.class).create();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 35)
                .putExtra("scale", 100).putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        // With a 30000 ms screen timeout, the screen button is expected to show exam_timeout_set.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        ExamPanelActivity exam = Robolectric.buildActivity(ExamPanelActivity.class,
                new Intent(app, ExamPanelActivity.class)).setup().get();
        String running = app.getString(R.string.running_process);
        await(exam, R.id.process, running);
        assertEquals(running + " 2 " + app.getString(R.string.backstage_process), text(exam, R.id.process));
        assertEquals("35", text(exam, R.id.power_percent));
        assertEquals(app.getString(R.string.exam_timeout_set), text(exam, R.id.SreenBtn));

        ModeSettings settings = new ModeSettings(app);
        // The starting brightness and Wi-Fi states are read first, so each click is checked as a
        // flip whichever way the default goes.
        boolean auto = settings.getBrightnessSwitch();
        exam.findViewById(R.id.LightBtn).performClick();
        assertEquals(!auto, settings.getBrightnessSwitch());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean wifiOn = wifi.isWifiEnabled();
        exam.findViewById(R.id.WifiBtn).performClick();
        assertEquals(!wifiOn, wifi.isWifiEnabled());

        // one-key optimize: the two apps are cleaned, brightness goes automatic, the result shows
        exam.findViewById(R.id.XXXBtn).performClick();
        // Optimizing also runs off the main thread, so the test waits again until the process text
        // starts with app_clear_end.
        await(exam, R.id.process, app.getString(R.string.app_clear_end));
        String result = text(exam, R.id.endurance);
        assertTrue(result, result.startsWith(app.getString(R.string.one_key_optimization_result) + " ")
                && result.contains(app.getString(R.string.my_optimization_results)));
        assertEquals(app.getString(R.string.one_key_exit), text(exam, R.id.XXXBtn));
        assertTrue(settings.getBrightnessSwitch());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the maps process is left running, matching the two cleanable apps counted earlier.
        assertEquals(1, am.getRunningAppProcesses().size());
        assertEquals("com.example.maps", am.getRunningAppProcesses().get(0).processName);
    }
}
