/*
 * Tests the singleton PowerNotificationManager through the NotificationManager it holds in a
 * private field. It covers the ongoing status notification with id 2004, the charging notice 2003
 * and the charge-complete notice 2002. Before each test it waits for the application's start-up
 * thread, then reads the manager's fields by reflection. The tests thus set the very BatteryInfo
 * the manager reads. Status updates are checked with waitForStatus, which idles the main looper
 * and re-reads the posted content view until its tip text matches or ten seconds pass.
 */
package com.lenovo.powercenter.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerNotificationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    /**
     * The manager is built once per JVM from the first Application, so it is read through its own
     * fields; the Application's start-up thread, which restores the battery state, finishes first.
     */
    @Before
    public void waitForStartUp() throws Exception {
        // Scans every live thread for the application's InitTask class by name and joins each
        // match for at most 10 seconds; when none is found there is nothing to wait for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("PowerCenterApplication$InitTask")) {
                t.join(10000);
            }
        }
        // Read after the wait, once start-up has run.
        notifications = (NotificationManager) field("notificationManager");
    }

    /**
     * Reads a private field of the singleton by name; a wrong name makes getDeclaredField throw
     * NoSuchFieldException and fails the test.
     */
    private static Object field(String name) throws Exception {
        Field field = PowerNotificationManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(PowerNotificationManager.getInstance());
    }

    @Test
    public void theOngoingStatusNotificationShowsTheBatteryAndGoesAwayWhenTurnedOff() throws Exception {
        // This is the BatteryInfo object the manager holds, so setting it here changes what the
        // next status notification shows.
        BatteryInfo battery = (BatteryInfo) field("batteryInfo");
        battery.setLevel(57);
        battery.setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);

        PowerNotificationManager.getInstance().setNotificationEnabled(true);
        View view = waitForStatus("Battery life");

        Notification status = shadowOf(notifications).getNotification(2004);
        assertTrue((status.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The small icon is checked by its resource entry name: level 57 gives stat_battery_57.
        assertEquals("stat_battery_57", app.getResources().getResourceEntryName(status.getSmallIcon().getResId()));
        assertEquals(View.VISIBLE, view.findViewById(R.id.notify_battery_level).getVisibility());
        Intent open = shadowOf(status.contentIntent).getSavedIntent();
        assertEquals("com.lenovo.powercenter.ui.SplashActivity", open.getComponent().getClassName());

        PowerNotificationManager.getInstance().setNotificationEnabled(false);
        // Disabling removes the status notification at once, with no wait before the check.
        assertNull(shadowOf(notifications).getNotification(2004));
    }

    @Test
    public void chargingAndChargeCompleteNoticesReplaceEachOther() {
        PowerNotificationManager manager = PowerNotificationManager.getInstance();

        manager.showChargingNotification(app);
        Notification charging = shadowOf(notifications).getNotification(2003);
        assertEquals("Charging", shadowOf(charging).getContentTitle());
        assertTrue(shadowOf(charging).getContentText().toString().startsWith("Charging, full in "));
        // The content intent carries the notice id as its action, "2003", the action
        // NotificationCancelActivity is opened with.
        assertEquals("2003", shadowOf(charging.contentIntent).getSavedIntent().getAction());

        manager.showChargingCompletedNotification(app);
        // Posting the completed notice removes the charging one, so the two are not shown together
        // here.
        assertNull(shadowOf(notifications).getNotification(2003));
        Notification complete = shadowOf(notifications).getNotification(2002);
        assertEquals("Fully charged", shadowOf(complete).getContentText());
        assertEquals("2002", shadowOf(complete.contentIntent).getSavedIntent().getAction());
        assertTrue((complete.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void theStatusTipFollowsTheChargeState() throws Exception {
        BatteryInfo battery = (BatteryInfo) field("batteryInfo");
        PowerNotificationManager manager = PowerNotificationManager.getInstance();

        battery.setLevel(40);
        battery.setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
        // Each setNotificationEnabled(true) call posts the status notification again from the
        // current battery state; the later steps rely on this after every change.
        manager.setNotificationEnabled(true);
        waitForStatus("Time to full charge");

        // Full counts only while the charger is still connected.
        battery.setLevel(100);
        battery.setStatus(BatteryManager.BATTERY_STATUS_FULL);
        battery.setConnected(false);
        manager.setNotificationEnabled(true);
        waitForStatus("Battery life");

        battery.setConnected(true);
        manager.setNotificationEnabled(true);
        View full = waitForStatus("Fully charged");
        // Once fully charged, the level field is hidden and the icon is the one for 100.
        assertEquals(View.GONE, full.findViewById(R.id.notify_battery_level).getVisibility());
        assertEquals("stat_battery_100", app.getResources().getResourceEntryName(
                shadowOf(notifications).getNotification(2004).getSmallIcon().getResId()));
    }

    private View waitForStatus(String tip) throws InterruptedException {
        // Each pass idles the main looper, fetches notification 2004, inflates its content view
        // and compares the tip. It returns the inflated view on a match. After 10 seconds it
        // fails; otherwise it sleeps 20 ms and tries again.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification status = shadowOf(notifications).getNotification(2004);
            if (status != null) {
                // RemoteViews.apply inflates the layout under a throwaway FrameLayout parent and
                // replays the recorded view actions, giving the view whose texts are compared.
                View view = status.contentView.apply(app, new FrameLayout(app));
                if (tip.equals(text(view, R.id.notify_battery_tip))) {
                    return view;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("no status notification with the tip " + tip);
            }
            Thread.sleep(20);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
