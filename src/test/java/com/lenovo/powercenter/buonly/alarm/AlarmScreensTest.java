/*
 * Exercises AlarmMonitorActivity and AlarmHistoryActivity against AlarmMonitorProvider rows
 * written through the content resolver. addApp installs a package and inserts its alarm row, and
 * wakeupFlag reads back the wakeup column that a checkbox or the disable-all button writes. Both
 * screens fill their lists asynchronously, so waitFor and the empty-view loop sleep and idle the
 * main looper, up to a limit, before asserting.
 */
package com.lenovo.powercenter.buonly.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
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
import com.lenovo.powercenter.provider.AlarmMonitorProvider.AlarmColumns;
import com.lenovo.powercenter.provider.AlarmMonitorProvider.AlarmHistoryColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Needs both the installed package, which carries the label the screen shows, and the provider
     * row, which puts the app in the monitor.
     */
    private void addApp(String pkg, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ContentValues cv = new ContentValues();
        cv.put(AlarmColumns.packageColumn, pkg);
        // The alarm row's URI ends with the package name, the same per-app URI that wakeupFlag
        // queries.
        resolver.insert(Uri.parse(AlarmColumns.contentUriString + "/" + pkg), cv);
    }

    private int wakeupFlag(String pkg) {
        Cursor c = resolver.query(Uri.parse(AlarmColumns.contentUriString + "/" + pkg),
                new String[] {AlarmColumns.rtcWakeupEnableColumn}, null, null, null);
        // The cursor is closed in finally, so it is released even when the read throws.
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static void waitFor(ListView list, int rows) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds; each round sleeps for background loading
        // and then idles the main looper for posted results.
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The exact count is asserted, so extra rows fail as well as missing ones.
        assertEquals(rows, list.getAdapter().getCount());
    }

    @Test
    public void monitorListsTheAppsWithAlarmsAndStopsTheirWakeupAlarms() throws Exception {
        addApp("org.example.mail", "Mail");
        addApp("org.example.news", "News");
        AlarmMonitorActivity activity = Robolectric.buildActivity(AlarmMonitorActivity.class,
                new Intent(app, AlarmMonitorActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_alarm_listview);
        waitFor(list, 2);
        // The first row is expected to be Mail, the app added first.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mail", ((TextView) row.findViewById(R.id.appAlarmLable)).getText().toString());

        row.findViewById(R.id.appAlarmCheckBox).performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.appAlarmCheckBox)).isChecked());
        // Checking Mail's box writes 0 to its wakeup flag, while News, untouched, still holds 1.
        assertEquals(0, wakeupFlag("org.example.mail"));
        assertEquals(1, wakeupFlag("org.example.news"));

        activity.findViewById(R.id.disable_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Disable-all clears the flag of the app not yet stopped.
        assertEquals(0, wakeupFlag("org.example.news"));
    }

    @Test
    public void anEmptyMonitorStaysOpenWhenAnAppsFirstAlarmIsRecorded() throws Exception {
        AlarmMonitorActivity activity = Robolectric.buildActivity(AlarmMonitorActivity.class,
                new Intent(app, AlarmMonitorActivity.class)).setup().get();
        View empty = activity.findViewById(R.id.alarm_empty_textview);
        // Same 250-round, 20 ms limit as waitFor, polling until the empty-list text shows.
        for (int i = 0; i < 250 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        // the alarm service records a new app while the empty list is shown
        addApp("org.example.mail", "Mail");
        shadowOf(Looper.getMainLooper()).idle();
        // A new alarm row arriving while the empty list shows must not close the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void historyShowsAnAppsAlarmsAndDeletesThem() throws Exception {
        addApp("org.example.mail", "Mail");
        // Writes two history rows with results 0 and 1, whose trigger times end in 08:00 and
        // 08:01.
        for (int result = 0; result < 2; result++) {
            ContentValues cv = new ContentValues();
            cv.put(AlarmHistoryColumns.packageColumn, "org.example.mail");
            cv.put(AlarmHistoryColumns.actionColumn, 2);
            cv.put(AlarmHistoryColumns.resultColumn, result);
            cv.put(AlarmHistoryColumns.triggerTimeColumn, "2026-12-16 08:0" + result);
            resolver.insert(Uri.parse(AlarmHistoryColumns.historyContentUriString + "/pkg/org.example.mail"), cv);
        }
        AlarmHistoryActivity activity = Robolectric.buildActivity(AlarmHistoryActivity.class,
                new Intent(app, AlarmHistoryActivity.class).putExtra("PKG", "org.example.mail")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.alarms_his_list);
        waitFor(list, 2);
        assertEquals("Mail", ((TextView) activity.findViewById(R.id.alarm_monitor_title_txt)).getText().toString());
        // Row 1 holds the result-1 entry, shown as "Result: stopped" with its 08:01 time.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Result: stopped", ((TextView) row.findViewById(R.id.alarm_type_action_result_txt)).getText().toString());
        assertEquals("2026-12-16 08:01", ((TextView) row.findViewById(R.id.alarm_type_action_time_txt)).getText().toString());

        activity.findViewById(R.id.delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete empties the list once the main looper has run.
        assertEquals(0, list.getAdapter().getCount());
    }
}
