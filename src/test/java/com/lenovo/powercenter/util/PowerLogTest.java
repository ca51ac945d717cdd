/*
 * Exercises PowerLog against the log_infos table in the app's SQLite database: saveInfo records an
 * event, getLogInfos lists rows in insertion order, deleteLogById returns the number of rows
 * removed, and trimLogs empties the whole table once it holds more than 5000 rows. trimLogs
 * returns true only when it cleared the table. The tests call trimLogs after saveInfo and rely on
 * it to see those rows.
 */
package com.lenovo.powercenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.powercenter.provider.PowerCenterDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerLogTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes rows straight into the table inside a single transaction, so thousands of inserts
     * commit at once, with the columns PowerLog reads back.
     */
    private void insertRows(int count) {
        SQLiteDatabase db = PowerCenterDbHelper.getInstance(app).getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put("severity", "INF");
            values.put("tag", "t");
            values.put("describe", "row " + i);
            db.insert("log_infos", null, values);
        }
        db.setTransactionSuccessful();
        // endTransaction commits only because setTransactionSuccessful was called first; otherwise
        // the rows would be rolled back.
        db.endTransaction();
    }

    @Test
    public void savesListsDeletesAndTrimsTheEventLog() {
        PowerLog.saveInfo(app, "Boot", "power center started");
        PowerLog.saveInfo(app, "Mode", "switched to smart mode");
        // trimming waits for the queued writes; two rows are far below the limit
        assertFalse(PowerLog.trimLogs(app));

        List<LogInfo> logs = PowerLog.getLogInfos(app);
        assertEquals(2, logs.size());
        assertEquals("INF", logs.get(0).severity);
        assertEquals("Boot", logs.get(0).tag);
        assertEquals("power center started", logs.get(0).describe);

        // Removing the first row returns 1, and the remaining list then starts at the second saved
        // event.
        assertEquals(1, PowerLog.deleteLogById(app, logs.get(0).logId));
        logs = PowerLog.getLogInfos(app);
        assertEquals(1, logs.size());
        assertEquals("switched to smart mode", logs.get(0).describe);

        // One kept row plus 5000 inserted makes 5001, one over the limit, so the trim below clears
        // everything.
        insertRows(5000);
        assertTrue(PowerLog.trimLogs(app));
        assertTrue(PowerLog.getLogInfos(app).isEmpty());
    }

    @Test
    public void deleteAndTrimBoundaries() {
        // an id that is not in the table removes nothing
        assertEquals(0, PowerLog.deleteLogById(app, 424242));
        // exactly 5000 rows are kept, one more clears the table
        insertRows(5000);
        assertFalse(PowerLog.trimLogs(app));
        assertEquals(5000, PowerLog.getLogInfos(app).size());
        // This makes 5001 rows, the smallest count that triggers clearing.
        PowerLog.saveInfo(app, "Mode", "one more");
        assertTrue(PowerLog.trimLogs(app));
        assertEquals(0, PowerLog.getLogInfos(app).size());
    }
}
