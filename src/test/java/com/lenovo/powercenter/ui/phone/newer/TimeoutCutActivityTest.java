/*
 * Tests the timeout-cut screen against the smartCut settings of the current mode. The main switch
 * mirrors total == 1, and tapping it flips the switch and shows or hides isshow_layout. Tapping
 * the Wi-Fi row flips wifi between 1 and 0, and the sleep spinner sets time. Every expectation is
 * derived from the values read before the screen opened, so the test holds from either starting
 * state.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.CutInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.lenovo.powercenter.application.PowerCenterApplication;

@RunWith(RobolectricTestRunner.class)
// the manifest's <application> does not name the app's Application yet
@Config(application = PowerCenterApplication.class)
public class TimeoutCutActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the current mode's stored CutInfo anew on each call, so what the screen saved on pause
     * shows up in the second read.
     */
    private CutInfo savedCut() {
        ModeSettingsHelper helper = new ModeSettingsHelper(app);
        return helper.openLocationSettings(helper.getCurrentMode()).configSettings.smartCut;
    }

    @Test
    public void togglesTheCutSwitchAndRadiosAndSavesThemToTheMode() {
        CutInfo before = savedCut();
        ActivityController<TimeoutCutActivity> c = Robolectric.buildActivity(TimeoutCutActivity.class,
                new Intent(app, TimeoutCutActivity.class)).setup();
        TimeoutCutActivity a = c.get();
        PowerCheckBoxPreference box = (PowerCheckBoxPreference) a.findViewById(R.id.preference_brightness_modulation);
        assertEquals(before.total == 1, box.isChecked());

        box.performClick();
        // The expected state is the opposite of the stored one: a total of 1 turns off, any other
        // value turns on.
        boolean on = before.total != 1;
        assertEquals(on, box.isChecked());
        assertEquals(on ? View.VISIBLE : View.GONE, a.findViewById(R.id.isshow_layout).getVisibility());
        a.findViewById(R.id.wifi_linearlayout).performClick();
        ((Spinner) a.findViewById(R.id.spinner_sleepMode)).setSelection(3); // 60 minutes
        // Idling runs the spinner's selection callback, which AdapterView delivers through the
        // main looper.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        c.pause();

        CutInfo after = savedCut();
        assertEquals(on ? 1 : 0, after.total);
        assertEquals(before.wifi != 1 ? 1 : 0, after.wifi);
        assertEquals(60, after.time);
        // gps is not touched, so it must come back unchanged.
        assertEquals(before.gps, after.gps);
    }
}
