/*
 * Drives AbnormalAlarmChecker through a simulated screen-off: start() runs, the check point is
 * backdated, alarm history rows are inserted through AlarmMonitorProvider, and finishCheck()
 * decides which apps woke the phone too often. Results are read from the static
 * AbnormalAppChecker.abnormalApps map and from the service intents the application started. setUp
 * installs two user apps and one system app and runs AsyncTask work inline. tearDown restores the
 * intelligent-mode setting and resets the static checker state, so one test's findings cannot
 * reach the next.
 */
package com.lenovo.powercenter.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.settings.AppStatus;
import com.lenovo.powercenter.util.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AbnormalAlarmCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Boxed so the value found before the test can be put back unchanged in tearDown.
     */
    private Boolean intelligentMode;

    @Before
    public void setUp() {
        // the ROM's alarm monitor is on: alarms are judged from the alarm history rows
        intelligentMode = SettingsManager.getInstance().settings.intelligentMode;
        SettingsManager.getInstance().settings.intelligentMode = true;
        // AsyncTask work now runs inline on the calling thread, so results are in place as soon as
        // finishCheck() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.game", "Game", false);
        install("com.example.reader", "Reader", false);
        install("com.example.system", "System", true);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        AbnormalAppChecker.reset();
        SettingsManager.getInstance().settings.intelligentMode = intelligentMode;
    }

    /**
     * Registers the package with its label and system flag, plus a MAIN/LAUNCHER resolve entry so
     * the app is found by a launcher-activity query.
     */
    private void install(String pkg, String label, boolean system) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private String minutesAgo(int minutes) {
        // The long literal keeps the product from overflowing int; 30 minutes gives 1,800,000 ms.
        // The same pattern formats both trigger times and the check point.
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** The alarm monitor service appends one history row per alarm that fired. */
    private void alarmsFired(String pkg, int count, int minutesAgo) {
        Uri uri = Uri.parse(AlarmMonitorProvider.AlarmHistoryColumns.historyContentUriString + "/pkg/" + pkg);
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put(AlarmMonitorProvider.AlarmHistoryColumns.packageColumn, pkg);
            values.put(AlarmMonitorProvider.AlarmHistoryColumns.actionColumn, 2);
            values.put(AlarmMonitorProvider.AlarmHistoryColumns.triggerTimeColumn, minutesAgo(minutesAgo));
            app.getContentResolver().insert(uri, values);
        }
    }

    /** Whether the abnormal-app notification was asked for since the last call. */
    private boolean notificationStarted() {
        boolean started = false;
        // getNextStartedService removes each intent it returns, so the loop drains the queue and a
        // later call sees only later starts.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started |= "com.lenovo.powercenter.ALERT_IN_NOTIFICATION".equals(i.getAction());
        }
        return started;
    }

    /** Screen off "minutes" ago: the checker starts; then the alarms fire; then the user unlocks. */
    private AbnormalAlarmChecker screenOff(int minutes) {
        AbnormalAlarmChecker checker = new AbnormalAlarmChecker(app);
        checker.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Set only after start() and the idle, so the check window opens the given number of
        // minutes in the past whatever time start() ran.
        AbnormalAppChecker.startCheckPoint = minutesAgo(minutes);
        return checker;
    }

    @Test
    public void appWakingThePhoneTooOftenIsReportedOnUnlock() {
        // The window opens 30 minutes ago. The game's 12 alarms at 20 minutes and the reader's 3
        // at 10 minutes fall inside it, while the reader's 20 at 120 minutes fall before it and do
        // not count.
        AbnormalAlarmChecker checker = screenOff(30);
        alarmsFired("com.example.game", 12, 20);
        alarmsFired("com.example.reader", 3, 10);
        alarmsFired("com.example.reader", 20, 120);

        checker.finishCheck();

        // Only the game is reported: its 12 alarms inside the window qualify while the reader's 3
        // do not.
        assertEquals(Collections.singleton("com.example.game"), AbnormalAppChecker.abnormalApps.keySet());
        AppStatus game = AbnormalAppChecker.abnormalApps.get("com.example.game");
        assertEquals("Game", game.getAppName());
        assertEquals(12, game.getAlarmStatus().getTimes());
        assertTrue(notificationStarted());
    }

    @Test
    public void shortScreenOffSystemAppsAndIgnoredAppsAreNotReported() {
        // a screen-off of one minute is too short to judge
        AbnormalAlarmChecker checker = screenOff(1);
        alarmsFired("com.example.game", 5, 0);
        checker.finishCheck();
        assertTrue(AbnormalAppChecker.abnormalApps.isEmpty());
        assertFalse(notificationStarted());

        // system apps and apps the user chose not to be alerted about are left out
        app.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE).edit()
                .putStringSet("alert_not_list", new HashSet<String>(Collections.singleton("com.example.reader")))
                .commit();
        // The reader and the system app each fire 15 alarms, more than the game's 12, so their
        // absence comes from the ignore list and the system flag, not from their counts.
        checker = screenOff(30);
        alarmsFired("com.example.reader", 15, 20);
        alarmsFired("com.example.system", 15, 20);
        alarmsFired("com.example.game", 12, 20);
        checker.finishCheck();
        assertEquals(Collections.singleton("com.example.game"), AbnormalAppChecker.abnormalApps.keySet());
    }
}
