/*
 * Drives the mode helper against Robolectric's shadowed services and checks what a mode switch
 * writes. It records the current mode in the helper and in Settings.System "powerCurrentMode", and
 * sends the mode-change broadcast. For custom mode 102 it also applies the saved Wi-Fi, Bluetooth,
 * brightness, timeout, haptic, rotation, sync and ringer values. setUp makes the settings task run
 * inside the switch call, and idling the main looper then runs work posted from it, such as
 * starting the brightness activity. Other tests cover automatic brightness, the root check for
 * super mode, refusing a switch to the current mode and restoring the custom-mode snapshot.
 */
package com.lenovo.powercenter.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.lenovo.powercenter.commonui.WindowBrightnessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModeSettingsHelperTest {
    private Application app;
    private ContentResolver cr;
    private ModeSettingsHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // A new helper over the application context for each test, so no helper state carries
        // over.
        helper = new ModeSettingsHelper(app);
        // the settings task of a mode switch runs at once instead of on a worker thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Scans every recorded broadcast so the latest one with the action wins; null when none was
     * sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void switchesModesAndAppliesTheCustomModeSettings() throws Exception {
        // Switching from normal (1) to smart (2) returns true and must be visible in all three
        // places checked below.
        assertTrue(helper.switchMode(1, 2));
        assertEquals(2, helper.getCurrentMode());
        assertEquals(2, Settings.System.getInt(cr, "powerCurrentMode", 0));
        assertEquals(2, lastBroadcast("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE")
                .getIntExtra("mode_current", 0));

        // the custom mode's settings, saved as the custom screen saves them
        ModeInfo custom = helper.openLocationSettings(102);
        custom.systemInfo.wifi = 0;
        custom.systemInfo.bluetooth = 0;
        // Per the assertions below, brightness index 2 yields a stored brightness of 80 and
        // timeout index 2 yields 30000 ms.
        custom.systemInfo.brightness = 2;
        custom.systemInfo.screenTimeout = 2;
        custom.systemInfo.hapticFeedback = 0;
        custom.systemInfo.autoRotate = 0;
        custom.systemInfo.autoSync = 0;
        custom.systemInfo.airplaneMode = 0;
        custom.systemInfo.data = 0;
        custom.systemInfo.ringtone = AudioManager.RINGER_MODE_VIBRATE;
        helper.saveModeInfo(custom);
        // Each radio and switch is set to the opposite of the saved custom value, so the switch
        // has to change every one of them.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1);
        ContentResolver.setMasterSyncAutomatically(true);

        assertTrue(helper.switchMode(2, 102));
        // Runs the work the switch posted to the main looper before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(102, helper.getCurrentMode());
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(80, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(30000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED));
        assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE,
                ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        // Brightness is also pushed through WindowBrightnessActivity, with the value 80 in its
        // "brightness" extra.
        Intent brightness = shadowOf(app).getNextStartedActivity();
        assertEquals(WindowBrightnessActivity.class.getName(), brightness.getComponent().getClassName());
        assertEquals(80, brightness.getIntExtra("brightness", 0));
        assertTrue(lastBroadcast("com.lenovo.powercenter.SMART_REFRESH_UI") != null);

        // flight mode as the timer enters it (the airplane switch needs a system app), and back
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // With the system flag set, setCurrentMode(101) turns airplane mode on directly, and
        // switching back to 1 turns it off.
        assertTrue(helper.setCurrentMode(101));
        assertEquals(101, helper.getCurrentMode());
        assertEquals(1, Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0));
        assertTrue(helper.switchMode(101, 1));
        assertEquals(1, helper.getCurrentMode());
        assertEquals(0, Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 1));
    }

    @Test
    public void aModeWithAutomaticBrightnessKeepsTheStoredBrightness() throws Exception {
        // With brightness index 5 the mode turns on automatic brightness and leaves the stored
        // value of 120 untouched.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 120);
        ModeInfo custom = helper.openLocationSettings(102);
        custom.systemInfo.brightness = 5;
        helper.saveModeInfo(custom);

        assertTrue(helper.switchMode(1, 102));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(120, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void superModeIsRefusedWithoutRoot() {
        // Without root, super mode (3) is refused with a toast and no activity is started.
        assertFalse(helper.setCurrentMode(3));
        assertEquals("Emergency mode requires root privileges", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // without root the timer's default target is the custom mode, not super
        assertEquals(102, helper.getModeSwitchTarget());
    }

    @Test
    public void switchRulesAndCustomSnapshot() {
        // a switch to the mode already in force is refused, except for super mode
        assertFalse(helper.switchMode(1, 1));
        assertEquals(1, helper.getCurrentMode());
        // switching between normal and smart records the timer's return mode
        assertTrue(helper.switchMode(1, 2));
        // The return mode recorded in the app config is the mode just switched to, 2.
        assertEquals(Integer.valueOf(2), helper.getAppConfig().timerSwitcher.backTarget);
        // only the custom mode carries system settings
        assertTrue(helper.getModeSettingsMap(2).isEmpty());
        // Ten entries, one for each systemInfo field the first test sets.
        assertEquals(10, helper.getModeSettingsMap(102).size());

        // leaving custom mode restores the snapshot taken before it, once
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        helper.saveSystemOldStatus();
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        // setAirplaneMode(102) restores the snapshot of 60000 once; the second call below leaves
        // 30000, so the snapshot is used up.
        helper.setAirplaneMode(102);
        assertEquals(60000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        helper.setAirplaneMode(102);
        assertEquals(30000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }
}
