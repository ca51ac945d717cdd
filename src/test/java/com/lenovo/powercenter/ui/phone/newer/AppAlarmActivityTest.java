/*
 * Installs two packages in the shadow package manager and inserts an alarm record for each through
 * AlarmMonitorProvider. It then opens AppAlarmActivity and compares its list and check boxes with
 * the ENABLED column read back by flag. A checked box stores 0, stopping that app's alarms, while
 * an unchecked box stands for 1, and select-all writes 1 back.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAlarmActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The base URI; a single package's record is addressed by appending "/" and the package name.
     */
    private static final String APPS = AlarmMonitorProvider.Columns.CONTENT_URI_STRING;

    /**
     * Runs before each test, so the list starts with these two recorded apps.
     */
    @Before
    public void recordAlarms() {
        // Weibo is on the asset list of apps advised to stop; the clock is on none.
        install("com.sina.weibo", "Weibo");
        install("com.example.clock", "Clock");
        for (String pkg : new String[] {"com.sina.weibo", "com.example.clock"}) {
            ContentValues row = new ContentValues();
            row.put(AlarmMonitorProvider.Columns.PACKAGE_NAME, pkg);
            // Only the package name is inserted, and ENABLED comes out as 1 without being set
            // here.
            app.getContentResolver().insert(Uri.parse(APPS + "/" + pkg), row);
        }
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the label the list shows as the app name, with no resource
        // lookup.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Reads ENABLED for one package from its record and closes the cursor in finally, even if the
     * read throws.
     */
    private int flag(String pkg) {
        Cursor c = app.getContentResolver().query(Uri.parse(APPS + "/" + pkg),
                new String[] {AlarmMonitorProvider.Columns.ENABLED}, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void listsTheAppsWithAlarmRecordsAndTheCheckboxStopsTheirAlarms() throws Exception {
        AppAlarmActivity activity = Robolectric.buildActivity(AppAlarmActivity.class,
                new Intent(app, AppAlarmActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.appalalrlist);
        // Polls up to 250 times at 20 ms, about 5 s, idling each time, until the background load
        // sets the adapter.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        View weibo = list.getAdapter().getView(0, null, list);
        assertEquals("Weibo", ((TextView) weibo.findViewById(R.id.app_name)).getText().toString());
        // The tip text comes from the asset list of apps advised to stop, and the first row is the
        // package on that list.
        assertEquals("Advised to stop", ((TextView) weibo.findViewById(R.id.item_app_tips)).getText().toString());
        CheckBox box = (CheckBox) weibo.findViewById(R.id.itemcheck);
        // A recorded app may wake the phone (flag 1), shown as an unchecked box.
        assertFalse(box.isChecked());

        // The click stores 0 for this package only, while the other record stays 1.
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals(0, flag("com.sina.weibo"));
        assertEquals(1, flag("com.example.clock"));

        // "Allow all" writes the flag back for every app.
        activity.findViewById(R.id.selectall).performClick();
        // The idle lets the writes from select-all finish before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, flag("com.sina.weibo"));
    }
}
