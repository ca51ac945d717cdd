/*
 * Robolectric tests for BatteryRecalibrateService, which reacts to the BatteryCalistatus system
 * setting. It mirrors each new value into BatteryCaliPrefs and sends a status broadcast. On value
 * 2 it posts notification 10000111, and on value 0 it shows a warning toast. Each test first
 * stores status 1 with the app-check flag set, then creates the service and changes the setting.
 * One test instead changes the setting before the service exists and uses a battery broadcast to
 * make it catch up.
 */
package com.lenovo.powercenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryCaliPrefs;
import com.lenovo.powercenter.ui.phone.newer.BatteryStatusActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryRecalibrateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void setCalibrationStatus(int value) {
        // The setting change reaches the service through work on the main looper, so it is idled
        // before anything is checked.
        Settings.System.putInt(app.getContentResolver(), "BatteryCalistatus", value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastStatusBroadcast() {
        Intent found = null;
        // Scans every broadcast sent so far and keeps the last one with the status action. It
        // returns null when none was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) {
            if ("action.battery.recalibrate.status.changed".equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void reportsCompletedCalibrationWithNotificationAndBroadcast() {
        BatteryCaliPrefs prefs = new BatteryCaliPrefs(app);
        prefs.setBatteryCaliStatus(1);
        prefs.setBatteryAppChecked(true);
        Robolectric.buildService(BatteryRecalibrateService.class).create();

        setCalibrationStatus(2);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the notice opens the battery status screen
        Intent opens = shadowOf(shadowOf(nm).getNotification(10000111).contentIntent).getSavedIntent();
        assertEquals(BatteryStatusActivity.class.getName(),
                app.getPackageManager().resolveActivity(opens, 0).activityInfo.name);
        Intent status = lastStatusBroadcast();
        assertNotNull(status);
        assertEquals(2, status.getIntExtra("key.battery.cali", -1));
        // The default passed is true, so the check passes only if the broadcast explicitly carries
        // false.
        assertFalse(status.getBooleanExtra("key.battery.check", true));
        assertEquals(2, prefs.getBatteryCaliStatus());
    }

    @Test
    public void batteryBroadcastCatchesUpWithAStatusChangedWhileTheServiceWasAway() {
        BatteryCaliPrefs prefs = new BatteryCaliPrefs(app);
        prefs.setBatteryCaliStatus(1);
        prefs.setBatteryAppChecked(true);
        // The setting is written before the service is created, so no observer sees the change.
        // Only the later battery broadcast can bring the stored status to 2.
        Settings.System.putInt(app.getContentResolver(), "BatteryCalistatus", 2);
        Robolectric.buildService(BatteryRecalibrateService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(10000111));
        assertEquals(2, prefs.getBatteryCaliStatus());
    }

    @Test
    public void interruptedCheckWarnsAndUnknownValuesAreIgnored() {
        BatteryCaliPrefs prefs = new BatteryCaliPrefs(app);
        prefs.setBatteryCaliStatus(1);
        prefs.setBatteryAppChecked(true);
        Robolectric.buildService(BatteryRecalibrateService.class).create();

        setCalibrationStatus(0);
        // Value 0 shows the warning toast, clears the app-check flag, stores 0 and posts no
        // completion notice.
        assertEquals(app.getString(R.string.str_check_warning_05), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.isBatteryAppChecked());
        assertEquals(0, prefs.getBatteryCaliStatus());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(10000111));

        // The broadcasts from the value-0 step are cleared first, so a null result below can only
        // mean that value 7 sent nothing.
        shadowOf(app).clearBroadcastIntents();
        setCalibrationStatus(7);
        assertNull(lastStatusBroadcast());
        // The unknown value 7 leaves the stored status at the 0 from the previous step.
        assertEquals(0, prefs.getBatteryCaliStatus());
    }
}
