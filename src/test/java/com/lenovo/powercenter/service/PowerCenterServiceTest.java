/*
 * Robolectric tests for PowerCenterService, started the way the app starts it and then driven by
 * broadcasts, with the main looper idled after each one. Results are read from shadows
 * (notifications, registered receivers, scheduled alarms, window views) and from shared
 * preferences. setUp waits for the app's start-up thread and clears its started services. tearDown
 * restores the default time zone, which one test changes. Work the service does on its own threads
 * is awaited by polling through await.
 */
package com.lenovo.powercenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PowerCenterServiceTest {

    private Application app;
    private TimeZone zone;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // Saved so that tearDown can undo the time-zone change made in the battery test; otherwise
        // it would carry over to later tests.
        zone = TimeZone.getDefault();
        awaitAppStart(app);
    }

    /** The app's own start-up thread ends by starting the service: waits for it (up to 5 s). */
    static void awaitAppStart(Application app) throws InterruptedException {
        // peekNextStartedService does not remove the intent. The loop ends once any service has
        // been started, or after 50 × 100 ms, and the queue is cleared in both cases.
        for (int i = 0; i < 50 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(100);
        }
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service the way the app does: ServiceStarter's intent, then create + start. */
    private PowerCenterService startService() {
        // ServiceStarter only queues the start intent. The test takes that intent, checks its
        // target, and builds the service with it, calling create and then startCommand with flags
        // 0 and start id 1.
        ServiceStarter.startServicesIfNeeded(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PowerCenterService.class.getName(), intent.getComponent().getClassName());
        PowerCenterService service = Robolectric.buildService(PowerCenterService.class, intent)
                .create().startCommand(0, 1).get();
        // Work the service posted during create and start runs only when the main looper is idled.
        idle();
        return service;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private Intent battery(int level, int status, int plugged) {
        // No scale extra is set, and the voltage is fixed at 4000, so only level, status and
        // plugged vary between readings.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("status", status).putExtra("plugged", plugged).putExtra("voltage", 4000);
    }

    private int broadcastCount(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    private boolean receiverRegisteredFor(String action) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startsInForegroundAndRegistersItsReceivers() {
        PowerCenterService service = startService();
        // The service runs in the foreground with notification id 2007.
        assertEquals(2007, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(receiverRegisteredFor(Intent.ACTION_BATTERY_CHANGED));
        assertTrue(receiverRegisteredFor(Intent.ACTION_SCREEN_OFF));
        assertTrue(receiverRegisteredFor("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE"));
        assertTrue(receiverRegisteredFor(Intent.ACTION_PACKAGE_REMOVED));
    }

    @Test
    public void batteryBroadcastsDriveStateLearningAndNotifications() throws Exception {
        // a local time of day, so the charge-complete notice is in its allowed hours
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset moves local time to about noon. For example, at 15:00 UTC the offset is -3,
        // the zone becomes GMT-3 and the local hour is 12; at 03:00 UTC it is +9 and the local
        // hour is also 12. The offset always lies between -11 and +12.
        int offset = 12 - utcHour;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset)));
        // The flag under isbatteryFullRe is set before the service starts.
        app.getSharedPreferences("batteryFullRe", 0).edit().putInt("isbatteryFullRe", 1).commit();
        startService();
        SharedPreferences record = app.getSharedPreferences("recordPrefs", 0);

        send(battery(98, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(98, BatteryInfo.getInstance().getLevel());
        assertTrue(BatteryInfo.getInstance().isStatusCharging());
        assertNotNull(record.getString("charge_time_remain", null));
        // the charging notice gives the charger's own estimate
        int[] left = com.lenovo.powercenter.settings.RemainTimeHelper.getRemainTimeValues(app);
        String notice = shadowOf(shadowOf(notifications()).getNotification(2003)).getContentText().toString();
        assertTrue(notice, notice.contains(left[0] + app.getString(com.lenovo.powercenter.R.string.hour) + left[1]
                + app.getString(com.lenovo.powercenter.R.string.minute)));
        assertTrue(broadcastCount("com.lenovo.powercenter.UPDATE_BATTERY_STATE") > 0);

        send(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        // The full reading removes charging notice 2003 and posts notice 2002.
        assertNull(shadowOf(notifications()).getNotification(2003));
        assertNotNull(shadowOf(notifications()).getNotification(2002));
        assertNotNull(record.getString("time_remain", null));

        // unplugged and discharging: the endurance learning records each further percent
        int learned = new com.lenovo.powercenter.provider.EnduranceDao(app).getAllRecords().size();
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        send(battery(99, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        send(battery(98, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // Keeps the 98 and 97 readings at least 1.1 s apart. With this timing the three
        // discharging readings must add exactly one endurance record.
        Thread.sleep(1100);
        send(battery(97, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(97, BatteryInfo.getInstance().getLevel());
        assertEquals(learned + 1, new com.lenovo.powercenter.provider.EnduranceDao(app).getAllRecords().size());
    }

    @Test
    public void systemChangesAreRebroadcastAsStateUpdates() {
        startService();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled while the broadcast reports it disabled. The rebroadcast extra must be
        // false, so it follows the broadcast's extra and not the manager's current state.
        wifi.setWifiEnabled(true);
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(i.getAction())) {
                last = i;
            }
        }
        assertNotNull(last);
        assertFalse(last.getBooleanExtra("wifi_state", true));

        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        // Exactly one state update is expected per system broadcast.
        assertEquals(1, broadcastCount("com.lenovo.powercenter.UPDATE_SIM_STATE"));
        send(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_OFF));
        assertEquals(1, broadcastCount("com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE"));
        // A brightness change arrives through the settings provider, not a broadcast, so the
        // looper is idled here instead of calling send.
        android.provider.Settings.System.putInt(app.getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS, 77);
        idle();
        assertTrue(broadcastCount("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE") > 0);
    }

    /** Waits up to 5 s for work the service does on its own threads. */
    private interface Check {
        boolean ok();
    }

    private static void await(Check check) throws InterruptedException {
        // Idles the main looper after each sleep, so results posted to it from worker threads are
        // delivered. The final assert fails the test if the check never passes within 50 tries.
        for (int i = 0; i < 50 && !check.ok(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(check.ok());
    }

    private boolean alarmSetFor(String action) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Alarms without a PendingIntent operation are skipped, because only an operation's
            // saved intent carries an action.
            if (alarm.operation != null
                    && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    private void setScreenOn(boolean on) {
        // The screen state is set before the screen broadcasts are sent, so the service reads a
        // state that matches them.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    @Test
    public void screenOffAndUnlockRunTheScreenOffJobs() throws Exception {
        // normal mode with app cleaning and the smart network switch on
        app.getSharedPreferences("lenovopower_share_normal", 0).edit()
                .putInt("mode_app_clear", 1).putInt("mode_app_net", 1).commit();
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        startService();
        // Clears the queue so the next started service is the one started by the screen-off
        // handling.
        shadowOf(app).clearStartedServices();

        setScreenOn(false);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        await(new Check() {
            public boolean ok() {
                return alarmSetFor("action_screen_off_network_wifi");
            }
        });
        // Turning the screen off starts AlarmMonitorService, and with app cleaning on the
        // CLEAR_APP alarm is armed.
        assertEquals(AlarmMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(alarmSetFor("com.lenovo.powercenter.CLEAR_APP"));

        // the network check finds no traffic and closes Wi-Fi while the screen is off
        send(new Intent("action_screen_off_network_wifi").putExtra("count", 1));
        assertFalse(wifi.isWifiEnabled());

        setScreenOn(true);
        send(new Intent(Intent.ACTION_USER_PRESENT));
        await(new Check() {
            public boolean ok() {
                // Unlocking must turn Wi-Fi back on and cancel the CLEAR_APP alarm. It also stops
                // AlarmMonitorService, which is checked below.
                return wifi.isWifiEnabled() && !alarmSetFor("com.lenovo.powercenter.CLEAR_APP");
            }
        });
        assertEquals(AlarmMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void abnormalCheckIsArmedWhenAppCleaningIsOff() throws Exception {
        // the abnormal-app alert is on by default, app cleaning off in normal mode
        startService();
        setScreenOn(false);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        await(new Check() {
            public boolean ok() {
                return alarmSetFor("com.lenovo.powercenter.ABNORMAL_CHECK");
            }
        });
        // With app cleaning off, the abnormal check is armed instead of CLEAR_APP. Unlocking then
        // cancels it again.
        assertFalse(alarmSetFor("com.lenovo.powercenter.CLEAR_APP"));
        setScreenOn(true);
        send(new Intent(Intent.ACTION_USER_PRESENT));
        await(new Check() {
            public boolean ok() {
                return !alarmSetFor("com.lenovo.powercenter.ABNORMAL_CHECK");
            }
        });
    }

    private void armTimer() {
        // Builds a window from one hour before now to one hour after, written as "H:M" without
        // zero padding. For example, at 9:05 the window is "8:5" to "10:5". The target mode is
        // 102, the mode to return to is 1, and target_switch is 1.
        Calendar now = Calendar.getInstance();
        Calendar start = (Calendar) now.clone();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = (Calendar) now.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        app.getSharedPreferences("lenovopower_share", 0).edit()
                .putString("mode_switch_start", start.get(Calendar.HOUR_OF_DAY) + ":" + start.get(Calendar.MINUTE))
                .putString("mode_switch_end", end.get(Calendar.HOUR_OF_DAY) + ":" + end.get(Calendar.MINUTE))
                .putInt("mode_switch_target", 102).putInt("mode_switch_backtarget", 1)
                .putInt("target_switch", 1).commit();
    }

    @Test
    public void timedSwitchChangesModeInsideItsWindowAndRestoresAfter() {
        armTimer();
        ModeSettingsHelper modes = new ModeSettingsHelper(app);
        // The screen is off, so the timed switch changes the mode without asking first, unlike the
        // next test.
        setScreenOn(false);
        startService();

        // starting the service arms the timer: the start alarm fires right away inside the window
        assertTrue(alarmSetFor("com.lenovo.powercenter.MODE_ALARM_TIMING_START"));
        // The test sends the start alarm's broadcast itself instead of waiting for the alarm to
        // fire.
        send(new Intent("com.lenovo.powercenter.MODE_ALARM_TIMING_START"));
        assertEquals(102, modes.getCurrentMode());
        assertTrue(alarmSetFor("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP"));

        send(new Intent("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP"));
        assertEquals(1, modes.getCurrentMode());
    }

    @Test
    public void timedSwitchAsksFirstWhileTheScreenIsOn() {
        armTimer();
        setScreenOn(true);
        startService();
        // The confirmation dialog appears as an extra view in the window manager, so the view
        // count before the switch is recorded.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();

        send(new Intent("com.lenovo.powercenter.MODE_ALARM_TIMING_START"));
        assertEquals(1, new ModeSettingsHelper(app).getCurrentMode());
        assertEquals(before + 1, windows.getViews().size());
        View dialog = windows.getViews().get(windows.getViews().size() - 1);
        // Pressing the positive button performs the switch to 102 and removes the dialog's view.
        dialog.findViewById(com.lenovo.powercenter.R.id.power_dialog_positive_btn).performClick();
        idle();
        assertEquals(102, new ModeSettingsHelper(app).getCurrentMode());
        assertEquals(before, windows.getViews().size());
    }

    @Test
    public void lowBatterySwitchPutOffByACallRunsWhenTheCallEnds() {
        // the low-battery switch on (20 %, mode 2); the battery runs low during a call
        app.getSharedPreferences("lenovopower_share", 0).edit().putBoolean("smart_setting_ctrl", true).commit();
        app.getSharedPreferences("smartPrefs", 0).edit().putBoolean("smart_low_switch", true).commit();
        setScreenOn(false);
        startService();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The call is off-hook before the 15 % reading arrives, so the low-battery switch is put
        // off instead of applied.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        send(battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // The test writes call_delay_low = 1 itself after the low reading and before the call
        // ends.
        app.getSharedPreferences("lenovopower_share", 0).edit().putInt("call_delay_low", 1).commit();

        // Idling delivers the call-state change to the service. Only then must the mode read back
        // as 2.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(2, new ModeSettings(app).getCurrentMode());
    }

    @Test
    public void eyeProtectionAddsTintsAndRemovesTheScreenFilter() {
        startService();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();

        send(new Intent("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE")
                .putExtra("intent_eyekeeper_status", 1).putExtra("intent_eyekeeper_value", 80));
        assertEquals(before + 1, windows.getViews().size());
        View filter = windows.getViews().get(windows.getViews().size() - 1);
        Drawable dark = filter.getBackground();

        send(new Intent("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE")
                .putExtra("intent_eyekeeper_status", 1).putExtra("intent_eyekeeper_value", 20));
        assertEquals(before + 1, windows.getViews().size());
        // The second value keeps the same single view but gives it a different background object,
        // checked here by reference.
        assertTrue(dark != filter.getBackground());

        send(new Intent("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE")
                .putExtra("intent_eyekeeper_status", 0));
        // Status 0 removes the filter view, bringing the window count back to what it was before.
        assertEquals(before, windows.getViews().size());
        // closing the filter by hand records the day, as the eye alert reads it
        assertEquals(ComUtils.getTodayDateKey(),
                app.getSharedPreferences("lenovopower_share", 0).getString("eye_close_time", null));
    }
}
