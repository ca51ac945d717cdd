/*
 * Drives the timed-switch screen. It turns the timer on, sets a start of 22:30 and an end of 7:15,
 * and tries the super and flight targets. It then pauses the activity and reads back what
 * ModeSettingsHelper stored. The checks show that the target boxes act as one choice and that
 * after the pause the flight target is stored as 101.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.TimerSwitcher;
import com.lenovo.powercenter.ui.gadget.ModeCheckBox;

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
public class TimeSwitcherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A ModeCheckBox row takes the tap on its inner radio button, so the click goes to
     * preference_child_radiobutton inside the row with the given id.
     */
    private static void tapBox(TimeSwitcherActivity a, int id) {
        a.findViewById(id).findViewById(R.id.preference_child_radiobutton).performClick();
    }

    @Test
    public void setsATimedSwitchToFlightModeAndStoresIt() {
        ActivityController<TimeSwitcherActivity> c = Robolectric.buildActivity(TimeSwitcherActivity.class,
                new Intent(app, TimeSwitcherActivity.class)).setup();
        TimeSwitcherActivity a = c.get();

        // Turns the timer on; the saved isOn checks that the tap took effect.
        a.findViewById(R.id.time_switcher_ctrl).performClick();
        TimePicker start = (TimePicker) a.findViewById(R.id.timePicker_start);
        start.setCurrentHour(22);
        start.setCurrentMinute(30);
        TimePicker end = (TimePicker) a.findViewById(R.id.timePicker_end);
        // The end is earlier than the start, so the window runs across midnight.
        end.setCurrentHour(7);
        end.setCurrentMinute(15);

        // without root the super mode target is refused and stays unchecked
        tapBox(a, R.id.switcher_target_super1);
        assertFalse(((ModeCheckBox) a.findViewById(R.id.switcher_target_super1)).isChecked());

        tapBox(a, R.id.switcher_target_flight1);
        assertTrue(((ModeCheckBox) a.findViewById(R.id.switcher_target_flight1)).isChecked());
        // Checking flight leaves the custom target unchecked.
        assertFalse(((ModeCheckBox) a.findViewById(R.id.switcher_target_custom1)).isChecked());
        assertEquals(app.getString(R.string.switcher_target_flight),
                ((TextView) a.findViewById(R.id.txt_timer_target)).getText().toString());

        // The stored values are read only after pause(), the point by which the test expects the
        // screen to have saved them.
        c.pause();

        ModeSettingsHelper helper = new ModeSettingsHelper(app);
        // The same 101 is expected both as the helper's switch target and in the stored
        // TimerSwitcher.
        assertEquals(101, helper.getModeSwitchTarget());
        TimerSwitcher saved = helper.getAppConfig().timerSwitcher;
        assertTrue(saved.isOn);
        assertEquals(101, saved.target);
        assertEquals(22, saved.startHour);
        assertEquals(30, saved.startMinute);
        assertEquals(7, saved.endHour);
        assertEquals(15, saved.endMinute);
    }
}
