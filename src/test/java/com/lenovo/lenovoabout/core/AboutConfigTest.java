/*
 * Tests that AboutConfig's editor stores settings that a new AboutConfig reads back, and that
 * commit schedules or removes the periodic update-check alarm. Each test edits through
 * beginEdit()...commit() and then builds a new instance, so each check reads what a fresh instance
 * sees after commit. The operator test commits a second time over the first and checks which
 * settings that overrides. The background-data test writes the "background_data_enable" flag into
 * the "about_config" preferences directly before committing.
 */
package com.lenovo.lenovoabout.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AboutConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's record of the alarms set through the AlarmManager.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void commitKeepsAnOpenBuildAsSetAndSchedulesTheCheckAlarm() {
        new AboutConfig(context).beginEdit().setEmail("help@example.com").setQqGroup("12345")
                .setWeibo("weibo-name").setAutoCheckUpdateOnWifiConnected(true)
                .setAutoCheckUpdateAlarmTime(3600000).commit();

        AboutConfig config = new AboutConfig(context);
        assertTrue(config.isShowCheckUpdate());
        assertTrue(config.isShowFeedback());
        assertTrue(config.isAutoCheckUpdateOnAboutActivityCreate());
        assertTrue(config.isAutoCheckUpdateOnWifiConnected());
        assertEquals("12345", config.getQqGroup());
        assertEquals("weibo-name", config.getWeibo());
        // The alarm repeats at the time given to setAutoCheckUpdateAlarmTime, 3600000 ms (one
        // hour).
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(3600000, alarm.getIntervalMs());
        // When it fires, the alarm's PendingIntent broadcasts this action.
        assertEquals("android.intent.action.START_SUS_Update",
                shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void operatorBuildsTurnOffAutomaticChecksAndHideTheirRows() {
        // CMCC: no automatic checks, no check-update row, but feedback and QQ stay.
        new AboutConfig(context).beginEdit().setQqGroup("12345").setAutoCheckUpdateOnWifiConnected(true)
                .setAutoCheckUpdateAlarmTime(3600000).commit();
        // This commit sets only the setCmcc flag, yet it overrides the earlier automatic-check
        // settings: the alarm time reads -1.
        new AboutConfig(context).beginEdit().setCmcc(true).commit();
        AboutConfig config = new AboutConfig(context);
        assertFalse(config.isAutoCheckUpdateOnAboutActivityCreate());
        assertFalse(config.isAutoCheckUpdateOnWifiConnected());
        assertEquals(-1, config.getAutoCheckUpdateAlarmTime());
        // The alarm the first commit scheduled is gone after this commit.
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(config.isShowCheckUpdate());
        assertTrue(config.isShowFeedback());
        assertEquals("12345", config.getQqGroup());

        // ROW: also hides feedback and clears QQ and Weibo.
        new AboutConfig(context).beginEdit().setCmcc(false).setRow(true).setWeibo("weibo-name").commit();
        config = new AboutConfig(context);
        assertFalse(config.isShowCheckUpdate());
        assertFalse(config.isShowFeedback());
        assertEquals("", config.getQqGroup());
        assertEquals("", config.getWeibo());
    }

    @Test
    public void disabledBackgroundDataStopsAutomaticChecksButKeepsTheRow() {
        // commit() writes synchronously, so the flag is stored before AboutConfig reads it.
        context.getSharedPreferences("about_config", Context.MODE_PRIVATE).edit()
                .putBoolean("background_data_enable", false).commit();
        new AboutConfig(context).beginEdit().setAutoCheckUpdateOnWifiConnected(true)
                .setAutoCheckUpdateAlarmTime(60000).commit();
        AboutConfig config = new AboutConfig(context);
        assertFalse(config.isAutoCheckUpdateOnAboutActivityCreate());
        assertFalse(config.isAutoCheckUpdateOnWifiConnected());
        // No alarm is set, even though an alarm time of 60000 ms was committed.
        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(config.isShowCheckUpdate());
    }
}
