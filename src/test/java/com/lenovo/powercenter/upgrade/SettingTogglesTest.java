/*
 * Drives SettingToggles' three cycle methods against Robolectric's settings store and audio
 * manager, checking after each step both the stored value and the string the toggle shows for it.
 * All three cycles sit in one test method because each call starts from the state the previous
 * call left. The timeout label is looked up through the level ModeSettingsHelper reads back, and
 * the ringer label through the current ringer mode, so each check covers the stored value and its
 * label lookup together.
 */
package com.lenovo.powercenter.upgrade;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTogglesTest {
    /**
     * Robolectric gives every test a fresh application, so settings and the ringer mode written
     * here start from defaults in each run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void theWidgetTogglesCycleTimeoutRingerAndBrightness() {
        // Screen timeout: 5 min -> 30 s -> 1 min -> 5 min, each with its label.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 300000);
        SettingToggles.cycleTimeout(app);
        assertTimeout(30000, "30 s");
        SettingToggles.cycleTimeout(app);
        assertTimeout(60000, "1 min");
        SettingToggles.cycleTimeout(app);
        assertTimeout(300000, "5 min");

        // Ringer: ring -> silent -> vibrate -> ring; the ring volume comes back with the ring.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        SettingToggles.cycleRingMode(app);
        assertRinger(audio, AudioManager.RINGER_MODE_SILENT, "Silent");
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        SettingToggles.cycleRingMode(app);
        assertRinger(audio, AudioManager.RINGER_MODE_VIBRATE, "Vibrate");
        SettingToggles.cycleRingMode(app);
        assertRinger(audio, AudioManager.RINGER_MODE_NORMAL, "Ring");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Brightness: the manual levels step up to automatic and then start again at the lowest.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Starting at manual 200, the first cycle steps up to 255, the second switches the mode to
        // automatic, and the third returns to manual at the lowest level, 10.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        SettingToggles.cycleBrightness(app);
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        SettingToggles.cycleBrightness(app);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        SettingToggles.cycleBrightness(app);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(10, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    private void assertTimeout(int millis, String label) {
        assertEquals(millis, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        // The label comes from the "timeout" level that ModeSettingsHelper derives from the stored
        // setting, not from the milliseconds, so that mapping and getTimeoutLabel are checked in
        // one step.
        int level = new com.lenovo.powercenter.settings.ModeSettingsHelper(app).getSetting("timeout");
        assertEquals(label, app.getString(SettingToggles.getTimeoutLabel(level)));
    }

    private void assertRinger(AudioManager audio, int mode, String label) {
        assertEquals(mode, audio.getRingerMode());
        // The label is looked up from the mode the audio manager reports, so a toggle that stored
        // one mode but showed another would fail here.
        assertEquals(label, app.getString(SettingToggles.getRingtoneLabel(audio.getRingerMode())));
    }
}
