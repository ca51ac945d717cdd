/*
 * One Robolectric test for AppFragmentTabActivity's deep-clean tab, checking that a tap on an app
 * both white-lists it in wakelockListPrefs and flips the app's enabled column in
 * AlarmMonitorProvider. Setup installs Notes and inserts its provider row with that column at 0,
 * so a later value of 1 can only come from the tap. The alarmFlag helper reads the column back
 * through the same per-package URI.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.utils.RunningApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppFragmentTabActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base URI string; each package's row is addressed by appending a slash and the package name.
     */
    private static final String APPS = AlarmMonitorProvider.Columns.CONTENT_URI_STRING;

    @Before
    public void installApp() {
        RunningApps.install(app, "com.example.notes", "Notes", 0);
        ContentValues row = new ContentValues();
        row.put(AlarmMonitorProvider.Columns.PACKAGE_NAME, "com.example.notes");
        row.put(AlarmMonitorProvider.Columns.COLUMN_ENABLED, 0);
        app.getContentResolver().insert(Uri.parse(APPS + "/com.example.notes"), row);
    }

    private int alarmFlag(String pkg) {
        Cursor c = app.getContentResolver().query(Uri.parse(APPS + "/" + pkg),
                new String[] {AlarmMonitorProvider.Columns.COLUMN_ENABLED}, null, null, null);
        // Reads the first row's single column; the finally block closes the cursor even when the
        // read throws.
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void deepCleanTabListsTheAppsAndATapWhiteListsTheAppAndItsAlarms() throws Exception {
        AppFragmentTabActivity activity = Robolectric.buildActivity(AppFragmentTabActivity.class,
                new Intent(app, AppFragmentTabActivity.class)).setup().get();
        ListView list = null;
        // The list sits inside the tab's content, so it is looked up again on each pass and may be
        // missing or have no adapter yet; at most 250 passes of 20 ms.
        for (int i = 0; i < 250 && (list == null || list.getAdapter() == null
                || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list = (ListView) activity.findViewById(R.id.whitelist);
        }
        WhilteListAdapter adapter = (WhilteListAdapter) list.getAdapter();
        // Two rows: the title at index 0, then Notes.
        assertEquals(2, adapter.getCount());
        assertEquals("com.example.notes", adapter.getPkgName(1));
        assertFalse(adapter.isItemChecked(1));

        // The tap white-lists the app and lets its alarms wake the phone again.
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isItemChecked(1));
        SharedPreferences whiteList = app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
        assertEquals(2, whiteList.getInt("com.example.notes", -1));
        // The value 1 here, against the 0 written in setup, shows that the tap changed the alarm
        // row.
        assertEquals(1, alarmFlag("com.example.notes"));
    }
}
