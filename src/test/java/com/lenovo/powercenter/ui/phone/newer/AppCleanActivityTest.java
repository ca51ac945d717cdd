/*
 * Robolectric tests that open AppCleanActivity and check its white-list rows against the apps
 * installed through RunningApps and the wakelockListPrefs preferences. Setup installs two apps and
 * stores the value 2 for the maps package only, the same value a tap is later expected to write.
 * Each test builds the activity, then alternates short sleeps with main-looper idles until the
 * list's adapter has rows, because the rows arrive from a background load. The first test then
 * taps a row, flips the clean switch and pauses the activity.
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
import android.os.Looper;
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
public class AppCleanActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences whiteList;

    @Before
    public void installApps() {
        RunningApps.install(app, "com.example.notes", "Notes", 0);
        RunningApps.install(app, "com.example.maps", "Maps", 0);
        whiteList = app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is in place before any activity built by a
        // test reads it.
        whiteList.edit().putInt("com.example.maps", 2).commit();
    }

    @Test
    public void listsTheAppsWithTheirWhiteListStateAndATapChangesIt() throws Exception {
        // Read before the screen opens, so the later checks compare against the state the switch
        // started from, whatever the default is.
        boolean cleanOn = new ModeSettingsHelper(app).isAppClearOn();
        ActivityController<AppCleanActivity> controller = Robolectric.buildActivity(
                AppCleanActivity.class, new Intent(app, AppCleanActivity.class)).setup();
        AppCleanActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.whitelist);
        // Up to 250 passes of 20 ms, about 5 seconds; each idle delivers results the background
        // load posted to the main thread, and the loop ends as soon as any row exists.
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WhilteListAdapter adapter = (WhilteListAdapter) list.getAdapter();

        // A title row, then the white-listed app first.
        assertEquals(3, adapter.getCount());
        assertEquals("com.example.maps", adapter.getPkgName(1));
        assertTrue(adapter.isItemChecked(1));
        assertEquals("com.example.notes", adapter.getPkgName(2));
        assertFalse(adapter.isItemChecked(2));

        // Position and id 2 pick the Notes row; a fresh view from the adapter stands in as the
        // clicked view.
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isItemChecked(2));
        assertEquals(2, whiteList.getInt("com.example.notes", -1));
        PowerCheckBoxPreference allCheck = (PowerCheckBoxPreference) activity.findViewById(R.id.all_check);
        // Both app rows are now checked, so the select-all box follows.
        assertTrue(allCheck.isChecked());

        // The switch turns the mode's app clean over; it is saved when the screen is left.
        PowerCheckBoxPreference cleanSwitch = (PowerCheckBoxPreference) activity.findViewById(R.id.setttings_app);
        assertEquals(cleanOn, cleanSwitch.isChecked());
        cleanSwitch.performClick();
        // Pausing is what saves the switch; the fresh helper below reads the stored value, not the
        // activity's.
        controller.pause();
        assertEquals(!cleanOn, new ModeSettingsHelper(app).isAppClearOn());
    }

    @Test
    public void whiteListedAppsComeFirstAndEachGroupIsInNameOrder() throws Exception {
        // The labels run opposite to the package names for a and c, so the expected order can only
        // come from sorting by label.
        RunningApps.install(app, "com.example.a", "Zoo", 0);
        RunningApps.install(app, "com.example.b", "Kiosk", 0);
        RunningApps.install(app, "com.example.c", "Atlas", 0);
        whiteList.edit().putInt("com.example.a", 2).putInt("com.example.c", 2).commit();
        AppCleanActivity activity = Robolectric.buildActivity(
                AppCleanActivity.class, new Intent(app, AppCleanActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.whitelist);
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WhilteListAdapter adapter = (WhilteListAdapter) list.getAdapter();
        // Checked: Atlas, Maps, Zoo; then unchecked: Kiosk, Notes.
        String[] order = {"com.example.c", "com.example.maps", "com.example.a", "com.example.b", "com.example.notes"};
        // One extra row for the title at index 0, which is also why the loop reads index i + 1.
        assertEquals(order.length + 1, adapter.getCount());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], adapter.getPkgName(i + 1));
        }
    }
}
