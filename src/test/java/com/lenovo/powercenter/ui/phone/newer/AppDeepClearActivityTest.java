/*
 * Robolectric tests for AppDeepClearActivity, which lists user apps for white-listing in
 * wakelockListPrefs. Setup installs two ordinary apps and one flagged FLAG_SYSTEM, and stores the
 * value 2 for the maps package only. Both tests call loadedList before reading any adapter row.
 * The first test covers tapping a row on and off, the select-all box, and the clean switch with
 * its save on pause. The second starts the screen with an extra bundle of packages and checks that
 * those packages lose their white-list entry and show an alert.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.powercenter.utils.RunningApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppDeepClearActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences whiteList;

    @Before
    public void installApps() {
        RunningApps.install(app, "com.example.notes", "Notes", 0);
        RunningApps.install(app, "com.example.maps", "Maps", 0);
        // This is the only system app; the expected count of 3 (the title plus two apps) shows
        // that it is left out.
        RunningApps.install(app, "com.example.systemtool", "System tool", ApplicationInfo.FLAG_SYSTEM);
        whiteList = app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
        whiteList.edit().putInt("com.example.maps", 2).commit();
    }

    /** Waits for the background load of the list and its delivery on the main thread. */
    private ListView loadedList(AppDeepClearActivity activity) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.whitelist);
        // At most 250 passes of 20 ms; each main-looper idle delivers what the background load
        // posted, and the loop stops once any row exists.
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void listsTheUserAppsWithTheirWhiteListStateAndATapWhiteListsAnApp() throws Exception {
        boolean cleanOn = new ModeSettingsHelper(app).isAppClearOn();
        ActivityController<AppDeepClearActivity> controller = Robolectric.buildActivity(
                AppDeepClearActivity.class, new Intent(app, AppDeepClearActivity.class)).setup();
        AppDeepClearActivity activity = controller.get();
        ListView list = loadedList(activity);
        WhilteListAdapter adapter = (WhilteListAdapter) list.getAdapter();

        // A title row, then the user apps with the white-listed one first; no system app.
        assertEquals(3, adapter.getCount());
        // Index 0 is the title row, whose name slot holds the title text rather than a package.
        assertEquals("Installed apps", adapter.getPkgName(0));
        assertEquals("com.example.maps", adapter.getPkgName(1));
        assertTrue(adapter.isItemChecked(1));
        assertEquals("com.example.notes", adapter.getPkgName(2));
        assertFalse(adapter.isItemChecked(2));
        PowerCheckBoxPreference allCheck = (PowerCheckBoxPreference) activity.findViewById(R.id.all_check);
        // Notes is not yet checked, so select-all stays off.
        assertFalse(allCheck.isChecked());

        // Tapping Notes white-lists it, and with every app checked "select all" is checked too.
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isItemChecked(2));
        assertEquals(2, whiteList.getInt("com.example.notes", -1));
        assertTrue(allCheck.isChecked());
        // A second tap takes it off the list again.
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        // No looper idle comes before these checks, so the row state and the removed key must both
        // change within the click itself.
        assertFalse(adapter.isItemChecked(2));
        // Untapping removes the key rather than storing another value.
        assertFalse(whiteList.contains("com.example.notes"));

        // The switch turns the mode's app clean over and shows or hides the list; it is saved on
        // leaving the screen.
        PowerCheckBoxPreference cleanSwitch = (PowerCheckBoxPreference) activity.findViewById(R.id.setttings_app);
        assertEquals(cleanOn, cleanSwitch.isChecked());
        cleanSwitch.performClick();
        assertEquals(!cleanOn, cleanSwitch.isChecked());
        // Trace: if clean started on, the click turns it off and the area becomes INVISIBLE; if it
        // started off, the area becomes VISIBLE.
        assertEquals(cleanOn ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.goneview).getVisibility());
        // Only pausing saves the switch, so the fresh helper reads the stored value.
        controller.pause();
        assertEquals(!cleanOn, new ModeSettingsHelper(app).isAppClearOn());
    }

    @Test
    public void appsSentByTheAbnormalAppAlertLeaveTheWhiteListAndAreMarked() throws Exception {
        // As alarm/AbnormalAppChecker's "stop" button starts the screen.
        Bundle abnormal = new Bundle();
        // The bundle's keys are package names; maps is the app that setup white-listed.
        abnormal.putBoolean("com.example.maps", false);
        Intent intent = new Intent(app, AppDeepClearActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("bundle_refresh_whitelist", abnormal);
        AppDeepClearActivity activity = Robolectric.buildActivity(AppDeepClearActivity.class, intent).setup().get();
        ListView list = loadedList(activity);
        WhilteListAdapter adapter = (WhilteListAdapter) list.getAdapter();

        assertEquals("com.example.maps", adapter.getPkgName(1));
        // Setup stored 2 for maps, yet being in the bundle unchecks the row, removes the key and
        // marks the row with an alert.
        assertFalse(adapter.isItemChecked(1));
        assertTrue(adapter.isItemAlert(1));
        assertFalse(whiteList.contains("com.example.maps"));
        View row = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_alert).getVisibility());
        // Notes was not in the bundle, so it gets no alert.
        assertFalse(adapter.isItemAlert(2));
    }
}
