/*
 * Exercises AlarmMonitorProvider only through a ContentResolver, using two URI trees. The app tree
 * holds one row per package with a wakeup flag. The history tree holds trigger records, addressed
 * by package or by an alert time window. The helpers insert rows and count query results, and the
 * tests check the counts returned by update and delete, the flag values read back, and which
 * records fall inside an alert window.
 */
package com.lenovo.powercenter.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmMonitorProviderTest {

    /**
     * The app and history trees share no prefix here. Every URI below is built by appending a path
     * to one of these two strings.
     */
    private static final String APPS = AlarmMonitorProvider.AlarmColumns.contentUriString;
    private static final String HISTORY = AlarmMonitorProvider.AlarmHistoryColumns.historyContentUriString;

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The package goes both into the URI path and into the package column, so later queries and
     * updates can address the row by its path.
     */
    private Uri addApp(String pkg) {
        ContentValues cv = new ContentValues();
        cv.put(AlarmMonitorProvider.AlarmColumns.packageColumn, pkg);
        return resolver.insert(Uri.parse(APPS + "/" + pkg), cv);
    }

    /**
     * Each record is stored under the history tree's /pkg/ path for its package, with the trigger
     * time as text.
     */
    private Uri addTrigger(String pkg, String time) {
        ContentValues cv = new ContentValues();
        cv.put(AlarmMonitorProvider.AlarmHistoryColumns.packageColumn, pkg);
        cv.put(AlarmMonitorProvider.AlarmHistoryColumns.actionColumn, 2);
        cv.put(AlarmMonitorProvider.AlarmHistoryColumns.triggerTimeColumn, time);
        return resolver.insert(Uri.parse(HISTORY + "/pkg/" + pkg), cv);
    }

    /**
     * Reads the STATUS column of the first matching row. The callers only ask for packages they
     * have just inserted, so a row is expected to exist.
     */
    private int wakeupFlag(String pkg) {
        Cursor c = resolver.query(Uri.parse(APPS + "/" + pkg),
                new String[] {AlarmMonitorProvider.Columns.STATUS}, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * Returns the number of rows the query yields, closing the cursor even if counting throws.
     * Selection arguments pass straight through, which is how the alert window receives its two
     * bounds.
     */
    private int rows(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void appAlarmFlagsGoThroughTheResolver() {
        addApp("org.example.mail");
        addApp("org.example.news");
        // a new app may use wakeup alarms until the user stops it
        assertEquals(1, wakeupFlag("org.example.mail"));

        ContentValues stop = new ContentValues();
        stop.put(AlarmMonitorProvider.Columns.ENABLED, 0);
        // Writing 0 to ENABLED on one package's URI changes exactly one row, and the STATUS read
        // back for that package becomes 0 while the other package keeps 1.
        assertEquals(1, resolver.update(Uri.parse(APPS + "/org.example.mail"), stop, null, null));
        assertEquals(0, wakeupFlag("org.example.mail"));
        assertEquals(1, wakeupFlag("org.example.news"));

        // "allow all" writes every row
        ContentValues allow = new ContentValues();
        allow.put(AlarmMonitorProvider.Columns.STATUS, 1);
        // An update on the bare CONTENT_URI with no selection reaches both rows and returns 2
        // without adding any, as the row count after it shows.
        assertEquals(2, resolver.update(Uri.parse(AlarmMonitorProvider.Columns.CONTENT_URI_STRING), allow, null, null));
        assertEquals(2, rows(AlarmMonitorProvider.Columns.CONTENT_URI, null));
        assertEquals(1, wakeupFlag("org.example.mail"));

        assertEquals(1, resolver.delete(Uri.parse(APPS + "/org.example.news"), null, null));
        assertEquals(1, rows(AlarmMonitorProvider.Columns.CONTENT_URI, null));
    }

    @Test
    public void historyIsAddressedByPackageAndTheAlertWindowIsExclusive() {
        Uri row = addTrigger("org.example.mail", "2024-05-01 10:00:00");
        // The insert returns a URI directly under the history tree, not under the /pkg/ path used
        // to write it.
        assertTrue(row.toString(), row.toString().startsWith(HISTORY + "/"));
        addTrigger("org.example.mail", "2024-05-01 10:05:00");
        addTrigger("org.example.news", "2024-05-01 10:10:00");

        Uri mailHistory = Uri.parse(HISTORY + "/pkg/org.example.mail");
        assertEquals(2, rows(mailHistory, null));
        Uri alert = Uri.parse(HISTORY + "/alert/pkg");
        // With bounds 10:00:00 and 10:10:00, the records at those exact times are left out and
        // only 10:05:00 is counted. Widening each bound by one second, to 09:59:59 and 10:10:01,
        // takes in all 3 records.
        assertEquals(1, rows(alert, null, "2024-05-01 10:00:00", "2024-05-01 10:10:00"));
        assertEquals(3, rows(alert, null, "2024-05-01 09:59:59", "2024-05-01 10:10:01"));

        // Deleting through one package's path removes both of its records and leaves the other
        // package's single record.
        assertEquals(2, resolver.delete(mailHistory, null, null));
        assertEquals(0, rows(mailHistory, null));
        assertEquals(1, rows(Uri.parse(HISTORY + "/pkg/org.example.news"), null));
    }
}
