/*
 * Drives the smart power-saving settings screens by clicking their switches, rows, spinners and
 * dialogs, then reads back where each value was stored: through ModeSettings, ModeSettingsHelper
 * or the "lenovopower_share" preferences directly. Screens come up through open, which runs the
 * full setup and then drains the main looper. pick delivers a spinner choice by calling its
 * listener. Tests that check a value outlives leaving the screen keep an ActivityController and
 * pause then resume it, so the screen redraws from what it stored. All readers use the one
 * application, so a write made through the screen is visible to a helper built afterwards.
 */
package com.lenovo.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.settings.ModeSettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SmartSettingScreensTest {
    /**
     * The single application every screen and every ModeSettings or ModeSettingsHelper in these
     * tests is built on, which is why a value a screen writes can be read back by a helper created
     * after the click.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen from an intent carrying the given action, where null takes the screen's
     * default path. setup runs it through create, start and resume, and the idle afterwards lets
     * work posted during those steps finish before the caller looks at any view.
     */
    private <T extends android.app.Activity> T open(Class<T> screen, String action) {
        Intent intent = new Intent(app, screen).setAction(action);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * setSelection on its own does not reach the listener before the next assertion, so the
     * listener is called directly with the position as both position and id. The view passed is
     * null, so the listener must not rely on the row view.
     */
    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void smartSettingsSaveTheMasterAndRowSwitchesAndOpenTheirScreens() {
        SmartSettingNewActiviy activity = open(SmartSettingNewActiviy.class, null);
        // no root here: the wake-lock and CPU rows stay hidden
        assertEquals(View.GONE, activity.findViewById(R.id.cb_pref_clear_wake_lock).getVisibility());
        // The clear-applications row does not depend on root, so it shows even where the two root
        // rows are hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cb_pref_clear_applications).getVisibility());

        ((CheckBox) activity.findViewById(R.id.cb_activiy_smart_ctrl)).performClick();
        // the master switch is read by the main line's settings helper
        assertTrue(new ModeSettingsHelper(app).isSmartSettingEnabled());

        ((CheckBox) activity.findViewById(R.id.cb_clean_app)).performClick();
        assertTrue(new ModeSettings(app).getClearAppSwitch());
        ((CheckBox) activity.findViewById(R.id.cb_night_mode)).performClick();
        // Unlike the clean-app box above, one click on the night-mode box leaves its stored single
        // status false.
        assertFalse(new ModeSettings(app).getNightModeSwitchOnSingleStatus());

        // The GPS row opens the advanced screen with GPSSAVE_ACTION, the action that screen uses
        // to choose which radio's timer it edits.
        activity.findViewById(R.id.rl_gps_save).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartAdvaceSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SmartSettingNewActiviy.GPSSAVE_ACTION, next.getAction());
        // The clear-applications row opens the white list rather than a settings screen.
        activity.findViewById(R.id.rl_clcak_applications).performClick();
        assertEquals(WhiteListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderSmartSettingsSaveCpuModulationWhereTheMainLineReadsIt() {
        // The master smart switch is stored as on before the screen is built, so the CPU switch
        // comes up checked from stored state rather than from a click.
        app.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE).edit()
                .putBoolean("smart_setting_ctrl", true).commit();
        SmartSettingActivity activity = open(SmartSettingActivity.class, null);
        View cpu = activity.findViewById(R.id.cpu_fm_switch);
        assertTrue(((android.widget.Checkable) cpu).isChecked());
        assertTrue(new ModeSettingsHelper(app).isCpuModulationSmartOn());

        // One click turns modulation off, and the raw preference then holds 0. The -1 default in
        // the read would show if nothing had been written at all.
        cpu.performClick();
        assertFalse(new ModeSettingsHelper(app).isCpuModulationSmartOn());
        assertEquals(0, app.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE)
                .getInt("cpu_freq_modulation", -1));
    }

    @Test
    public void olderSmartSettingsKeepTheScreenOffSwitchAcrossAReturnToTheScreen() {
        // The controller is kept, not just the activity, so the same screen can be paused and
        // resumed below.
        ActivityController<SmartSettingActivity> controller = Robolectric.buildActivity(SmartSettingActivity.class,
                new Intent(app, SmartSettingActivity.class)).setup();
        View screenOff = controller.get().findViewById(R.id.screen_off_swither);
        screenOff.performClick();
        // Pause and resume make the screen read its state again, so a switch that is still
        // checked, with its dependent clear-app row still enabled, shows that the click was stored
        // and not only drawn.
        controller.pause().resume();
        assertTrue(((Checkable) screenOff).isChecked());
        assertTrue(controller.get().findViewById(R.id.screen_off_clear_app).isEnabled());
    }

    @Test
    public void advancedSettingSavesTheTimerOfTheRadioItWasOpenedFor() {
        SmartAdvaceSettingActivity activity = open(SmartAdvaceSettingActivity.class, SmartSettingNewActiviy.GPSSAVE_ACTION);
        Spinner spinner = (Spinner) activity.findViewById(R.id.smart_advance_setting);
        // With GPSSAVE_ACTION the spinner offers four timer choices, with position 2 selected at
        // start.
        assertEquals(4, spinner.getCount());
        assertEquals(2, spinner.getSelectedItemPosition());
        // Choosing position 0 stores 6 as the GPS timer while the Bluetooth timer stays at 30, so
        // the opening action decided which radio was written.
        pick(spinner, 0);
        assertEquals(6, new ModeSettings(app).getGPSTimer());
        assertEquals(30, new ModeSettings(app).getBTTimer());
    }

    @Test
    public void lowPowerSavesTheThresholdChosen() {
        LowerPowerActivity activity = open(LowerPowerActivity.class, null);
        Spinner value = (Spinner) activity.findViewById(R.id.spin_low_power);
        // Position 1 is the starting threshold, and choosing position 2 stores a threshold of 30.
        assertEquals(1, value.getSelectedItemPosition());
        pick(value, 2);
        assertEquals(30, new ModeSettings(app).getLowPowerModeConfig().getValue());
        Spinner mode = (Spinner) activity.findViewById(R.id.spin_save_power_low);
        // The second spinner's selected row text is read from its displayed view.
        assertEquals("Smart mode", ((TextView) mode.getSelectedView()).getText().toString());
    }

    @Test
    public void nightModeSavesTheTimeRangeFromThePickerDialog() {
        NightModeActivity activity = open(NightModeActivity.class, null);
        TextView range = (TextView) activity.findViewById(R.id.night_mode_range);
        // The range the screen shows before any choice, with the hour not zero-padded.
        assertEquals("0:30-6:00", range.getText().toString());

        range.performClick();
        // Robolectric's showDialog only asks onCreateDialog(int); Android asks the (int, Bundle)
        // form that this screen overrides, so the test takes the dialog from there.
        AlertDialog dialog = (AlertDialog) activity.onCreateDialog(2, null);
        dialog.show();
        TimePicker start = (TimePicker) dialog.findViewById(R.id.begin_time_picker);
        TimePicker end = (TimePicker) dialog.findViewById(R.id.end_time_picker);
        start.setCurrentHour(22);
        start.setCurrentMinute(15);
        end.setCurrentHour(7);
        end.setCurrentMinute(5);
        // The positive button stores the range. The idle lets the label update posted after it run
        // before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Hours are not padded but minutes are, so 7 and 5 show as "7:05". An end earlier than the
        // start is stored as given, as a range that runs past midnight.
        assertEquals("22:15-7:05", range.getText().toString());
        ModeSettings.NightModeConfig config = new ModeSettings(app).getNightModeConfig();
        assertEquals(22, config.getStartHour());
        assertEquals(15, config.getStartMin());
        assertEquals(7, config.getEndHour());
        assertEquals(5, config.getEndMin());
    }

    @Test
    public void moreSettingsOfferOnlyWhatTheDeviceSupportsAndOpenIt() {
        // a device with the LED settings app supports the smart LED switch
        ComponentName led = new ComponentName("com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings");
        // Registering this component lets the package manager resolve it, and that is what makes
        // the smart LED row show.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(led);
        MorePowerSettingActivity activity = open(MorePowerSettingActivity.class, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_power_settings_base_setting).getVisibility());
        // With the default build product, the power-avoid row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.power_settings_button_power_avoid).getVisibility());
        View smartLed = activity.findViewById(R.id.power_settings_button_smart_led);
        assertEquals(View.VISIBLE, smartLed.getVisibility());

        smartLed.performClick();
        // The click starts exactly the registered component.
        assertEquals(led, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void powerButtonAvoidTurnedOffStaysOffAcrossAReturnToTheScreen() {
        // the one project with the proximity switch
        ShadowBuild.setProduct("A820");
        // After setProduct the screen reads the changed build product, so the power-avoid row is
        // shown and starts checked.
        ActivityController<MorePowerSettingActivity> controller = Robolectric.buildActivity(
                MorePowerSettingActivity.class, new Intent(app, MorePowerSettingActivity.class)).setup();
        View avoid = controller.get().findViewById(R.id.power_settings_button_power_avoid);
        assertTrue(((Checkable) avoid).isChecked());
        avoid.performClick();
        // After pause and resume the switch state is read back from storage, so staying unchecked
        // shows that the off state was saved.
        controller.pause().resume();
        assertFalse(((Checkable) avoid).isChecked());
    }
}
