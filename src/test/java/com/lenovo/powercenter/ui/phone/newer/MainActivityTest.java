/*
 * Robolectric tests for the home screen activity. They cover its mode buttons and battery wheels,
 * the confirm-and-switch flow between modes, the side drawer's expandable menu, the save-power
 * panel and the buttons that open other screens. Each test opens the activity through start(),
 * acts on real views, then checks the mode stored through ModeSettingsHelper, the views' state or
 * the next started activity. Some state outlives the activity: the BatteryInfo singleton, the
 * static MainActivity.childs list that names() reads, and SettingsManager's settings, which one
 * test changes and puts back.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.ui.scroll.WheelView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application of the current test, used for resources, preferences and
     * broadcasts.
     */
    private Context app;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // The Application's background set-up ends by starting the services; it must not race the test.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 seconds until the shadow application records a started
        // service; on timeout the loop simply ends and the test goes on.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Resets the singleton so each test starts from a fresh battery state and not from one an
        // earlier test in the same JVM left behind.
        BatteryInfo.resetInstance();
        // The battery broadcast the system keeps sticky.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private MainActivity start() {
        // setup() drives create, start, postCreate and resume and makes the activity visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle then runs whatever those callbacks posted to the main thread, so the views hold
        // their first state before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Returns the current item of the WheelView with the given id inside the percent widget; at
     * level 57 the tens wheel is at 5 and the units wheel at 7.
     */
    private static int wheel(View percent, int id) {
        return ((WheelView) percent.findViewById(id)).getCurrentItem();
    }

    @Test
    public void homeShowsModeAndUpdatesBatteryOnTheBroadcast() {
        MainActivity activity = start();
        // The active mode's name is drawn in this colour and the other names in another colour;
        // child 1 of each mode layout is its name label.
        int blue = app.getResources().getColor(R.color.text_blue);
        LinearLayout normal = (LinearLayout) activity.findViewById(R.id.layout_normal);
        LinearLayout smart = (LinearLayout) activity.findViewById(R.id.layout_smart);
        assertEquals(app.getString(R.string.main_guide_normal), text(normal.getChildAt(1)));
        assertEquals(blue, ((TextView) normal.getChildAt(1)).getCurrentTextColor());
        assertTrue(blue != ((TextView) smart.getChildAt(1)).getCurrentTextColor());

        // The battery service stores the state and broadcasts it.
        BatteryInfo info = BatteryInfo.getInstance();
        info.setLevel(57);
        info.setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
        info.setChargerState(BatteryManager.BATTERY_PLUGGED_AC);
        // Running two seconds of looper time lets the receiver's handling, and anything it posts
        // with a delay up to that long, finish before the wheels are read.
        activity.sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_BATTERY_STATE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View percent = activity.findViewById(R.id.percent);
        // 57 splits into tens 5 and units 7, and below 100 the hundreds wheel stays hidden.
        assertEquals(5, wheel(percent, R.id.tenList));
        assertEquals(7, wheel(percent, R.id.numList));
        assertEquals(View.GONE, percent.findViewById(R.id.hundredList).getVisibility());
        // Charging on the AC charger shows the fast-charge icon and puts the charge-time text in
        // the time label.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_fast_icon).getVisibility());
        assertEquals(app.getString(R.string.battery_charge_time), text(activity.findViewById(R.id.expecte_time)));
        assertFalse(text(activity.findViewById(R.id.hour)).isEmpty());
        assertFalse(text(activity.findViewById(R.id.minute)).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtChagringProTitle).getVisibility());

        // Unplugged at 100%: the hundreds wheel appears and the fast-charge mark goes.
        info.setLevel(100);
        info.setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        activity.sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_BATTERY_STATE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 100 splits into hundreds 1, tens 0 and units 0, and discharging puts the remaining-time
        // text in the label.
        assertEquals(1, wheel(percent, R.id.hundredList));
        assertEquals(0, wheel(percent, R.id.tenList));
        assertEquals(0, wheel(percent, R.id.numList));
        assertEquals(View.GONE, activity.findViewById(R.id.img_fast_icon).getVisibility());
        assertEquals(app.getString(R.string.battery_remain_time), text(activity.findViewById(R.id.expecte_time)));
    }

    /** The switch runs in the background behind a progress dialog, which closes when it is done. */
    private static void waitForSwitch(Dialog progress) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds. Each pass idles the main looper so work posted
        // to the main thread can run and close the dialog. On timeout it just returns, and the
        // mode assertion that follows fails instead.
        long end = System.currentTimeMillis() + 10000;
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tappingAModeAsksThenSwitchesAndSuperNeedsRoot() throws Exception {
        // The one-time guide overlay of the first smart tap was already seen.
        app.getSharedPreferences("lenovopower_share", 0).edit().putBoolean("key_main_guide", false).commit();
        MainActivity activity = start();
        ModeSettingsHelper helper = new ModeSettingsHelper(app);
        // A fresh start is in mode 1, the mode behind layout_normal.
        assertEquals(1, helper.getCurrentMode());

        // Tapping the current mode does nothing.
        activity.findViewById(R.id.layout_normal).performClick();
        // Robolectric clears recorded dialogs between tests, so null means this tap opened none.
        assertEquals(null, ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.layout_smart).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.main_guide_smart), text(confirm.findViewById(R.id.title)));
        confirm.findViewById(R.id.positiveButton).performClick();
        // This idle runs the click's posted work, so the progress dialog exists before
        // waitForSwitch takes it as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        waitForSwitch(ShadowDialog.getLatestDialog());
        // Mode 2 is the one behind layout_smart, and its name label now takes the active colour.
        assertEquals(2, helper.getCurrentMode());
        int blue = app.getResources().getColor(R.color.text_blue);
        TextView smartName = (TextView) ((LinearLayout) activity.findViewById(R.id.layout_smart)).getChildAt(1);
        assertEquals(blue, smartName.getCurrentTextColor());

        // Without root the super mode is refused with the notice and the mode stays.
        activity.findViewById(R.id.layout_super).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mode_super_notice_content), text(notice.findViewById(R.id.message)));
        shadowOf(Looper.getMainLooper()).idle();
        // The refused tap leaves the stored mode at 2 even after the looper has run.
        assertEquals(2, helper.getCurrentMode());
    }

    /**
     * Collects the string resource ids stored under "child_name" for one drawer group. It reads
     * the static list that MainHelper.initExpandableList fills, so it shows the data as last
     * built, not the rows the drawer has laid out.
     */
    private static List<Integer> names(int group) {
        List<Integer> names = new ArrayList<Integer>();
        for (Map<String, Object> child : MainActivity.childs.get(group)) {
            names.add((Integer) child.get("child_name"));
        }
        return names;
    }

    @Test
    public void drawerListsTheEntriesOpensScreensAndTogglesTheNotification() {
        MainActivity activity = start();
        ExpandableListView list = (ExpandableListView) activity.mMenuDrawer.getMenuView()
                .findViewById(R.id.mainMenuExpandable);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 0 holds the mode entries, group 1 the consumption entries and group 2 the general
        // settings, as the checks below use them.
        assertEquals(3, adapter.getGroupCount());
        // Normal mode offers no app-clean or disconnect entries.
        assertFalse(names(0).contains(R.string.setttings_app));
        assertTrue(names(1).contains(R.string.settings_consume_alert));
        assertTrue(names(1).contains(R.string.settings_consume));
        assertTrue(names(2).contains(R.string.settings_noti));
        assertTrue(names(2).contains(R.string.settings_about));

        int consume = names(1).indexOf(R.string.settings_consume);
        // onChildClick is called directly with a real row from the adapter in place of a tap; the
        // started activity is then read back from the shadow.
        activity.onChildClick(list, adapter.getChildView(1, consume, false, null, list), 1, consume, 0);
        assertEquals(ConsumptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ModeSettingsHelper helper = new ModeSettingsHelper(app);
        boolean before = helper.isNotificationOn();
        int noti = names(2).indexOf(R.string.settings_noti);
        View row = adapter.getChildView(2, noti, false, null, list);
        activity.onChildClick(list, row, 2, noti, 0);
        // The notification entry flips the stored setting and the checkbox in the row passed in,
        // whichever way it started.
        assertEquals(!before, helper.isNotificationOn());
        assertEquals(!before, ((CheckBox) row.findViewById(R.id.cbox_brightness)).isChecked());

        // In smart mode the mode group adds the app-clean and disconnect entries.
        helper.setCurrentMode(2);
        // The list is rebuilt by hand because names() reads the static data, which
        // initExpandableList refills for the newly stored mode.
        MainHelper.initExpandableList(activity);
        assertTrue(names(0).contains(R.string.setttings_app));
        assertTrue(names(0).contains(R.string.settings_timeout_disconn));

        // The power engine (on a device with smart brightness) and habit learning open registered
        // screens: a device throws for an activity the manifest lacks.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The flag is saved here and written back at the end because SettingsManager's settings
        // outlive this test.
        boolean smartBrightness = SettingsManager.getInstance().settings.lowPowerMode;
        SettingsManager.getInstance().settings.lowPowerMode = true;
        // The list is rebuilt after the flag change so the power engine entry is in group 0; a
        // null row view is enough for these two entries.
        MainHelper.initExpandableList(activity);
        int engine = names(0).indexOf(R.string.power_engine);
        activity.onChildClick(list, null, 0, engine, 0);
        assertEquals(PowerEngineFragmentTabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        int study = names(2).indexOf(R.string.setttings_study);
        activity.onChildClick(list, null, 2, study, 0);
        assertEquals(SmartLearnActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SettingsManager.getInstance().settings.lowPowerMode = smartBrightness;
    }

    /** The names the laid-out drawer shows. */
    private List<String> shownRows(ExpandableListView list) {
        // Measuring and laying out at a fixed 480 by 4000 pixels makes the list create child views
        // for the rows that fit. The names therefore come from what is drawn; rows without the
        // child-name view are skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.txtMenuTreeChildName);
            if (name != null) {
                rows.add(text(name));
            }
        }
        return rows;
    }

    @Test
    public void switchingTheModeShowsTheNewModesRowsInTheDrawerAtOnce() {
        ModeSettingsHelper helper = new ModeSettingsHelper(app);
        // The smart mode is stored before start, so the drawer first builds with the app-clean
        // entry.
        helper.setCurrentMode(2);
        MainActivity activity = start();
        ExpandableListView list = (ExpandableListView) activity.mMenuDrawer.getMenuView()
                .findViewById(R.id.mainMenuExpandable);
        String appClean = app.getString(R.string.setttings_app);
        assertTrue(shownRows(list).contains(appClean));

        helper.setCurrentMode(1);
        // shownRows reads the laid-out rows, so these checks pass only if the broadcast makes the
        // drawer redraw with the stored mode's entries.
        activity.sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownRows(list).contains(appClean));

        helper.setCurrentMode(2);
        activity.sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownRows(list).contains(appClean));
    }

    @Test
    public void savePowerPanelListsTheSettingsAndAppliesATappedRow() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnSavePower).performClick();
        // 1.6 seconds of looper time are run so the panel's posted and timed work finishes before
        // its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_bottom_layout).getVisibility());

        ListView rows = (ListView) activity.findViewById(R.id.setting_list);
        ListAdapter adapter = rows.getAdapter();
        // Row 0 is the Wi-Fi row. Its select control turns Wi-Fi off when it is on, and a freshly
        // built row 0 then shows its img_show mark.
        assertTrue(adapter.getCount() >= 10);
        View wifiRow = adapter.getView(0, null, rows);
        assertEquals(app.getString(R.string.guide_wifi), text(wifiRow.findViewById(R.id.desc)));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on first so the tap has something to turn off.
        wifi.setWifiEnabled(true);
        wifiRow.findViewById(R.id.select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(View.VISIBLE, adapter.getView(0, null, rows).findViewById(R.id.img_show).getVisibility());

        // Back leaves the panel.
        activity.onBackPressed();
        // With the panel open, back hides it.
        assertEquals(View.GONE, activity.findViewById(R.id.setting_bottom_layout).getVisibility());
    }

    @Test
    public void timerStripAndBatteryButtonOpenTheirScreens() {
        MainActivity activity = start();
        // Each click starts its screen, which is read back from the shadow's queue of started
        // activities in order.
        activity.findViewById(R.id.layout_switcher).performClick();
        assertEquals(TimeSwitcherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnBattery).performClick();
        assertEquals(BatteryStatusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
