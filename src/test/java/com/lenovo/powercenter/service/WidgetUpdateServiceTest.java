/*
 * Tests the main battery widget and its WidgetUpdateService under Robolectric. Each test first
 * sets a known battery level and status, creates a widget and runs the service start that creation
 * recorded. Clicks are replayed by handing the service the intent that the button's PendingIntent
 * started, and the main looper is then idled. The tests check the rendered texts, the stored mode,
 * toasts and dialog overlays. The static helpers are shared with the other widget tests.
 */
package com.lenovo.powercenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.util.SettingsManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * WidgetHostShadow makes updates sent for the whole provider reach this widget's view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppWidgetManager widgets;
    private int widgetId;
    private ServiceController<WidgetUpdateService> service;

    /** The last start of the given service. */
    static Intent startedIntentFor(Application app, Class<?> cls) {
        // Scans every recorded start and keeps the last match, so a later start wins. The result
        // is null when the service was never started.
        Intent found = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** The widget shows the remaining (or charging) time the program estimates. */
    static void assertRemainTime(View widget) {
        Application app = RuntimeEnvironment.getApplication();
        // The expected values come from the same estimator and formatters, so the check follows
        // the estimate instead of fixed numbers.
        int[] time = RemainTimeHelper.getRemainTimeValues(app);
        assertEquals(Utility.formatHour(app, time, true), text(widget, R.id.txtWidgetHour4_1));
        assertEquals(Utility.formatMinute(app, time), text(widget, R.id.txtWidgetMin4_1));
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Before
    public void addWidget() {
        // Set before the widget is created so the first render shows 57 while discharging.
        BatteryInfo.getInstance().setLevel(57);
        BatteryInfo.getInstance().setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        widgets = AppWidgetManager.getInstance(app);
        widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_main_41_new);
        Intent start = startedIntentFor(app, WidgetUpdateService.class);
        assertNotNull(start);
        service = Robolectric.buildService(WidgetUpdateService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View widget() {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    /** Clicks a widget button and hands the service the intent its PendingIntent starts. */
    private void click(int id) {
        // Clearing earlier starts guarantees the intent found next was sent by this click.
        shadowOf(app).clearStartedServices();
        widget().findViewById(id).performClick();
        Intent sent = startedIntentFor(app, WidgetUpdateService.class);
        assertNotNull(sent);
        // Reuses the same controller so the service keeps its state between commands; the start id
        // 2 follows the 1 used at creation.
        service.withIntent(sent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    @Test
    public void addedWidgetShowsLevelRemainingTimeAndChargingState() {
        assertEquals(View.VISIBLE, widget().findViewById(R.id.battery_zone_sub).getVisibility());
        assertEquals("57", text(widget(), R.id.txtbattery_level));
        assertEquals(app.getString(R.string.battery_remain_time), text(widget(), R.id.battery_life_type));
        assertRemainTime(widget());
        assertEquals(app.getString(R.string.main_guide_normal), text(widget(), R.id.txtModeType));

        // Switching to charging should change the label to the charging estimate and show the new
        // level once the update broadcast is handled.
        BatteryInfo.getInstance().setLevel(58);
        BatteryInfo.getInstance().setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_BATTERY_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("58", text(widget(), R.id.txtbattery_level));
        assertEquals(app.getString(R.string.charging_estimate), text(widget(), R.id.battery_life_type));
        assertRemainTime(widget());
    }

    @Test
    public void modeButtonsSwitchAfterConfirmationOrDirectlyWithNoRemind() {
        // AsyncTasks run inline so mode changes made in the background are finished before the
        // asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ModeSettingsHelper modes = new ModeSettingsHelper(app);

        // The smart button opens a confirmation dialog, which is the last overlay, and the mode
        // stays 1 until its positive button is clicked, after which it becomes 2.
        click(R.id.widget_layout_smart);
        assertEquals(1, modes.getCurrentMode());
        View dialog = overlays().get(overlays().size() - 1);
        dialog.findViewById(R.id.power_dialog_positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, modes.getCurrentMode());
        assertEquals(app.getString(R.string.main_guide_smart), text(widget(), R.id.txtModeType));

        int shown = overlays().size();
        // With is_no_remind set to 1, the normal-mode click switches at once and adds no dialog.
        app.getSharedPreferences("no_remind", 0).edit().putInt("is_no_remind", 1).commit();
        click(R.id.widget_layout_normal);
        assertEquals(shown, overlays().size());
        assertEquals(1, modes.getCurrentMode());
        assertEquals(app.getString(R.string.main_guide_normal), text(widget(), R.id.txtModeType));
    }

    @Test
    public void superModeAsksOnlyWithRoot() {
        int shown = overlays().size();
        // With the settings switch off, the super button only shows a notice toast and changes
        // neither the overlays nor the mode.
        click(R.id.widget_layout_super);
        assertEquals(app.getString(R.string.mode_super_notice_content), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, overlays().size());
        assertEquals(1, new ModeSettingsHelper(app).getCurrentMode());

        // Turning the shared settings switch on makes the same click open a dialog. The finally
        // block turns it off again so the singleton's state does not carry into other tests.
        SettingsManager.getInstance().settings.setEnabled(true);
        try {
            click(R.id.widget_layout_super);
            assertEquals(shown + 1, overlays().size());
        } finally {
            SettingsManager.getInstance().settings.setEnabled(false);
        }
    }
}
