package com.lenovo.powercenter.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SmartNetControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NetWakeUpController controller = newController();

    /**
     * The schedule's settings and alarms are process-wide singletons built from the application
     * they first meet; every test has its own application, so they are built again for it.
     */
    private NetWakeUpController newController() {
        try {
            Field context = SmartNetSettings.class.getDeclaredField("appContext");
            context.setAccessible(true);
            context.set(null, app);
            Constructor<SmartNetSettings> settings = SmartNetSettings.class.getDeclaredConstructor(Context.class);
            settings.setAccessible(true);
            Field settingsInstance = SmartNetSettings.class.getDeclaredField("INSTANCE");
            settingsInstance.setAccessible(true);
            settingsInstance.set(null, settings.newInstance(app));
            Field scheduler = SmartNetAlarmManager.class.getDeclaredField("sInstance");
            scheduler.setAccessible(true);
            scheduler.set(null, null);
            scheduler.set(null, new SmartNetAlarmManager(app));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return new NetWakeUpController(app);
    }

    @Before
    public void wifiOffAtNight() {
        wifi.setWifiEnabled(false);
    }

    @Test
    public void theNightScheduleWakesTheNetworkInItsWindowAndPutsItBackAtTheEnd() {
        // Switching the feature on asks the service to set up the window.
        int sent = broadcasts().size();
        controller.setWakeUpEnabled(true);
        assertTrue(sentSince(sent).contains("action_net_smart_timing"));

        // Window 00:30 to 06:00 by default: the start and end alarms.
        controller.enableAlarmWakeUp();
        assertEquals(next(0, 30), alarm("action_net_smart_open").triggerAtTime, 2000);
        assertEquals(next(6, 0), alarm("action_net_smart_shutdown").triggerAtTime, 2000);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm("action_net_smart_open").type);

        // At the start: a wake-up 5 minutes later and then every 60 minutes.
        long now = System.currentTimeMillis();
        controller.scheduleNetWakeUp();
        ScheduledAlarm during = alarm("action_net_smart_during");
        assertEquals(now + 5 * 60000, during.triggerAtTime, 2000);
        assertEquals(60 * 60000, during.interval);

        // Each wake-up: the network goes on now and off again 5 minutes later.
        now = System.currentTimeMillis();
        sent = broadcasts().size();
        controller.cancelNetWakeUp();
        assertEquals(now + 5 * 60000, alarm("action_net_smart_closenet").triggerAtTime, 2000);
        assertTrue(sentSince(sent).contains("action_net_smart_storebeforerun"));
        SmartNetController.initFirstRun(app);
        SmartNetController.restoreWifiAndData(app);
        assertTrue(wifi.isWifiEnabled());
        SmartNetController.disableWifiAndData(app);
        assertFalse(wifi.isWifiEnabled());
        SmartNetController.restoreWifiAndData(app);
        assertTrue(wifi.isWifiEnabled());

        // At the end: no alarm is left and Wi-Fi is off again, as it was before the night.
        controller.stopNetWakeUp();
        assertFalse(wifi.isWifiEnabled());
        for (String action : new String[] {"action_net_smart_open", "action_net_smart_during",
                "action_net_smart_closenet", "action_net_smart_shutdown"}) {
            assertNull(find(action));
        }
    }

    @Test
    public void theEndRestoresOnlyAStateSavedBeforeTheFirstWakeUp() {
        // Stopping before any wake-up leaves the user's Wi-Fi alone.
        wifi.setWifiEnabled(true);
        controller.stopNetWakeUp();
        assertTrue(wifi.isWifiEnabled());

        // Wi-Fi that was on before the night is on again at the end.
        SmartNetController.initFirstRun(app);
        SmartNetController.restoreWifiAndData(app);
        SmartNetController.disableWifiAndData(app);
        // the next hourly wake-up keeps the state saved before the night
        SmartNetController.restoreWifiAndData(app);
        SmartNetController.disableWifiAndData(app);
        assertFalse(wifi.isWifiEnabled());
        controller.stopNetWakeUp();
        assertTrue(wifi.isWifiEnabled());

        // A settings change while on: the alarms go and the window is set up anew.
        controller.enableAlarmWakeUp();
        int sent = broadcasts().size();
        controller.resetService();
        assertNull(find("action_net_smart_open"));
        assertTrue(sentSince(sent).contains("action_net_smart_timing"));
    }

    private static long next(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return at.getTimeInMillis();
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    /** Actions sent since the given count; the application's own start-up may broadcast too. */
    private List<String> sentSince(int count) {
        List<String> actions = new ArrayList<>();
        List<Intent> sent = broadcasts();
        for (int i = count; i < sent.size(); i++) {
            actions.add(sent.get(i).getAction());
        }
        return actions;
    }

    private ScheduledAlarm alarm(String action) {
        ScheduledAlarm alarm = find(action);
        assertTrue("no alarm " + action, alarm != null);
        return alarm;
    }

    private ScheduledAlarm find(String action) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
