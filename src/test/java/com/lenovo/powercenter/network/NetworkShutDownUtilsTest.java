/*
 * Tests NetworkShutDownUtils, which turns Wi-Fi off after the screen locks and back on at unlock.
 * A lock event schedules a wake-up alarm. Delivering that alarm's intent to onWifiCloseAlarm
 * performs the cut. The second test covers the cases where no cut happens: a running protected
 * app, a check that is cancelled, an alarm count past the limit, and Wi-Fi the user had already
 * turned off.
 */
package com.lenovo.powercenter.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NetworkShutDownUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void quietWifiGoesOffHalfAMinuteAfterTheScreenLocksAndComesBackOnUnlock() {
        wifi.setWifiEnabled(true);
        NetworkShutDownUtils cut = new NetworkShutDownUtils(app);

        // The lock event itself leaves Wi-Fi on and only schedules the check.
        cut.onLockScreenEvent();
        ScheduledAlarm check = wifiCheck();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, check.type);
        // The test clock does not move between scheduling and this read, so the alarm is expected
        // exactly 30000 ms after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 30000, check.triggerAtTime);
        // The alarm's saved intent is passed to onWifiCloseAlarm by hand, standing in for its
        // delivery.
        Intent fired = shadowOf(check.operation).getSavedIntent();
        assertEquals("action_screen_off_network_wifi", fired.getAction());
        assertTrue(wifi.isWifiEnabled());

        cut.onWifiCloseAlarm(fired);
        assertFalse(wifi.isWifiEnabled());

        cut.onScreenUnlock();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void theCutSparesProtectedAppsAndRestoresOnlyWhatItClosed() {
        // A running protected app keeps the network: no check is scheduled.
        wifi.setWifiEnabled(true);
        // PackageStore marks the package as protected. The ActivityManager shadow then reports it
        // as running, with the package in pkgList, so the lock event finds a running protected
        // app.
        new PackageStore(app).addPackage("com.example.music");
        ActivityManager.RunningAppProcessInfo music = new ActivityManager.RunningAppProcessInfo();
        music.processName = "com.example.music";
        music.pkgList = new String[] {"com.example.music"};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(music));
        NetworkShutDownUtils cut = new NetworkShutDownUtils(app);
        cut.onLockScreenEvent();
        assertNull(wifiCheck());

        // Turning the screen on cancels a pending check.
        new PackageStore(app).removePackage("com.example.music");
        cut.onLockScreenEvent();
        // After a lock event, onScreenLock leaves no check scheduled and Wi-Fi untouched.
        cut.onScreenLock();
        assertNull(wifiCheck());
        assertTrue(wifi.isWifiEnabled());

        // Checks past the fifth do nothing, and Wi-Fi the user had off stays off.
        cut.onWifiCloseAlarm(new Intent("action_screen_off_network_wifi").putExtra("count", 6));
        assertTrue(wifi.isWifiEnabled());
        wifi.setWifiEnabled(false);
        cut.onScreenUnlock();
        assertFalse(wifi.isWifiEnabled());
    }

    /**
     * Scans every scheduled alarm for the Wi-Fi check action and returns the first match, or null
     * when none is pending. Other alarms are skipped.
     */
    private ScheduledAlarm wifiCheck() {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("action_screen_off_network_wifi".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
