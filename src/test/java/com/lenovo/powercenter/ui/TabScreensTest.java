/*
 * Opens the charging, capacity, mode center and mode edit tab screens, feeds them battery state
 * through sticky broadcasts, and reads results from views, Settings.System, "smartPrefs" and
 * PowerModeDB. setUp waits for the app's start-up thread so the mode rows exist before any screen
 * reads them. Applying a mode runs off the main thread, so screenTimeoutAfterApply polls the
 * system setting instead of reading it once.
 */
package com.lenovo.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.server.PowerModeDB;
import com.lenovo.powercenter.service.PowerCenterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The other version's tab screens, each opened through its intent. */
@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {

    /**
     * Assigned in setUp before each test and shared by the helpers below.
     */
    private Application app;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // The app's start-up thread seeds the mode rows.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("$InitTask")) {
                t.join(10000);
            }
        }
    }

    /**
     * The scale is always 100, so the level is the percentage, for example 50 shows as "50". The
     * broadcast is sticky so a receiver registered later still gets the last state, and the idle
     * lets current receivers run before the caller checks.
     */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With the screen on, ModeSettings applies a mode's settings on an AsyncTask. */
    private int screenTimeoutAfterApply(int expected) throws InterruptedException {
        // Up to 100 rounds of idling and a 50 ms sleep, about 5 s, stopping early once the setting
        // matches. The last value read is returned either way, so a timeout shows up as a failed
        // equality check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) == expected) {
                break;
            }
            Thread.sleep(50);
        }
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void chargingShowsTheStageUnderWayFromBatteryBroadcasts() {
        // the app's service keeps the battery state the screen reads
        Robolectric.buildService(PowerCenterService.class).create();
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        ChargingActvity a = open(ChargingActvity.class, new Intent(app, ChargingActvity.class));
        // onResume lays the screen out again after registering, so the next broadcast shows
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        View lower = a.findViewById(R.id.charging_lower_view);
        View normal = a.findViewById(R.id.charging_normal_view);
        assertEquals("50", text(a.getWindow().getDecorView(), R.id.chaging_battery_level));
        assertEquals(app.getString(R.string.score_remaintime_charging), text(a.getWindow().getDecorView(), R.id.power_time));
        // At 50% while charging, the frame of the lower stage is the one shown.
        assertEquals(View.VISIBLE, lower.findViewById(R.id.charging_frame).getVisibility());

        // At 85% while charging, the lower stage reads complete and the normal stage's frame is
        // shown, so the stage under way has moved up.
        battery(85, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(app.getString(R.string.charging_completed), text(lower, R.id.charging_status));
        assertEquals(View.VISIBLE, normal.findViewById(R.id.charging_frame).getVisibility());

        // At the same level but discharging, the normal stage shows waiting and the time label
        // switches to time to the next stage.
        battery(85, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(app.getString(R.string.charging_waiting), text(normal, R.id.charging_status));
        assertEquals(app.getString(R.string.score_remaintime_timetonext), text(a.getWindow().getDecorView(), R.id.power_time));
    }

    @Test
    public void capacityShowsTheLevelAndItsTimeoutToggleStepsTheSetting() {
        Robolectric.buildService(PowerCenterService.class).create();
        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Set to 15000 before opening, so one click on the lock-time control can be seen stepping
        // it to 30000.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        CapacityMainActivity a = open(CapacityMainActivity.class, new Intent(app, CapacityMainActivity.class));
        View root = a.getWindow().getDecorView();
        assertEquals("30", text(root, R.id.battery_level));
        assertEquals(app.getString(R.string.battery_disc_charging_full_time), text(root, R.id.endurance_label));

        a.findViewById(R.id.aj_capacity_control_screenlocktime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        // the smart entrance opens the smart-saving settings
        a.findViewById(R.id.capacity_smart_settings).performClick();
        assertEquals(SmartSettingNewActiviy.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void modeCenterAppliesTheChosenModeAndSummarisesAnother() throws InterruptedException {
        // Starts at 600000 so that applying call mode shows as a change to 15000.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        ModeCenterActivity a = open(ModeCenterActivity.class, new Intent(app, ModeCenterActivity.class));
        // The radio inside the call mode row selects that mode, and "currentMode" then holds 2.
        a.findViewById(R.id.callmode).findViewById(R.id.preference_child_radiobutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE).getInt("currentMode", 0));
        // call mode (asset mode_call.xml): shortest screen timeout
        assertEquals(15000, screenTimeoutAfterApply(15000));

        // Clicking the content of the ski-mode row shows dialog 3, a summary, instead of selecting
        // the mode.
        a.findViewById(R.id.skimode).findViewById(R.id.preference_child_content).performClick();
        assertEquals(Integer.valueOf(3), shadowOf(a).getLastShownDialogId());
        // the platform builds a dialog shown with arguments through onCreateDialog(id, args)
        Bundle args = new Bundle();
        args.putInt("modeId", 3);
        // The "modeId" argument chooses whose summary is built: for 3 it shows the mode_net_name
        // title and a "30 s" timeout.
        Dialog summary = a.onCreateDialog(3, args);
        assertEquals(app.getString(R.string.mode_net_name), text(summary.getWindow().getDecorView(), R.id.mode_summary_title));
        assertEquals("30 s", text(summary.getWindow().getDecorView(), R.id.shutoff_service_screen_timeout));
    }

    @Test
    public void modeEditSavesTheEditedModeAndAppliesTheCurrentOne() throws InterruptedException {
        // The "modeId" extra of 4 chooses the mode being edited.
        ModeEditActivity a = open(ModeEditActivity.class, new Intent(app, ModeEditActivity.class).putExtra("modeId", 4));
        a.findViewById(R.id.str_screen_on_time).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 4 of the timeout list stores 5 in the mode's row, which comes out as
        // 300000 ms of screen timeout once applied.
        shadowOf(choice).clickOnItem(4);
        // The positive button saves the edit to PowerModeDB.
        a.findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, new PowerModeDB(app).findById(4).getTimeout());
        // mode 4 is the current mode, so its settings are applied at once
        assertEquals(300000, screenTimeoutAfterApply(300000));
    }
}
