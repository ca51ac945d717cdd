/*
 * Robolectric tests for AlarmMonitorService's binder interface, which answers alarm-permission
 * queries, white-list lookups and alarm-trigger reports. Permission results follow rows in
 * AlarmMonitorProvider and the normal-mode app-clean preference. Trigger reports are checked by
 * reading the history table back through the content resolver.
 */
package com.lenovo.powercenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.service.batterymanage.ILenovoAlarmManagerService;

import com.lenovo.powercenter.provider.AlarmMonitorProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmMonitorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the service and casts the IBinder from onBind to the interface. The cast only works
     * because the binder object is returned in the same process.
     */
    private ILenovoAlarmManagerService bind() {
        return (ILenovoAlarmManagerService) Robolectric.buildService(AlarmMonitorService.class)
                .create().get().onBind(new Intent());
    }

    /**
     * Writes mode_app_clear in the normal-mode preferences: 1 turns app cleaning on and 0 turns it
     * off.
     */
    private void setAppClean(int on) {
        // mode 1 (normal) is the current mode of a fresh install
        app.getSharedPreferences("lenovopower_share_normal", 0).edit().putInt("mode_app_clear", on).commit();
    }

    @Test
    public void alarmPermissionFollowsProviderRows() throws Exception {
        ILenovoAlarmManagerService binder = bind();
        setAppClean(1);
        // A package's row is addressed by appending its name to the provider's content URI as a
        // path segment.
        Uri row = Uri.parse(AlarmMonitorProvider.AlarmColumns.contentUriString + "/com.example.clock");

        // unknown package: allowed, and a row is made for it
        assertTrue(binder.checkAlarmPermissin("com.example.clock", 0));
        Cursor c = app.getContentResolver().query(row, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // The second query finds the row made by the first call. That row still allows the alarm,
        // so the default for a new package is enabled.
        assertTrue(binder.checkAlarmPermissin("com.example.clock", 0));

        ContentValues off = new ContentValues();
        off.put(AlarmMonitorProvider.AlarmColumns.rtcWakeupEnableColumn, 0);
        // Setting the RTC wake-up column to 0 through the provider is enough to make the next
        // permission check return false.
        app.getContentResolver().update(row, off, null, null);
        assertFalse(binder.checkAlarmPermissin("com.example.clock", 0));

        // with app cleaning off every alarm is allowed
        setAppClean(0);
        assertTrue(binder.checkAlarmPermissin("com.example.clock", 0));
    }

    @Test
    public void whiteListAndTriggerHistory() throws Exception {
        ILenovoAlarmManagerService binder = bind();
        // The result is an int, not a boolean: 1 for a white-listed package, 0 for one that is not
        // listed.
        assertEquals(1, binder.isPkgInWhiteList("android"));
        assertEquals(0, binder.isPkgInWhiteList("com.example.notinstalled"));

        // The values 2, 77 and 60000 are what the history row must hold in its action, hash code
        // and interval columns below.
        binder.notifyAlarmTriger("com.example.clock", 2, 1, 77, 60000L);
        // read back as the abnormal-app check reads the history: by trigger time
        Cursor c = app.getContentResolver().query(Uri.parse(
                AlarmMonitorProvider.AlarmHistoryColumns.historyContentUriString + "/alert/pkg"),
                null, null, new String[] {"2000-01-01 00:00:00", "2999-01-01 00:00:00"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndex(AlarmMonitorProvider.AlarmHistoryColumns.actionColumn)));
        assertEquals(77, c.getInt(c.getColumnIndex(AlarmMonitorProvider.AlarmHistoryColumns.hashcodeColumn)));
        assertEquals(60000, c.getInt(c.getColumnIndex(AlarmMonitorProvider.AlarmHistoryColumns.intervalColumn)));
        c.close();
    }
}
