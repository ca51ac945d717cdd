/*
 * Robolectric test for NotificationService's alert path. The abnormal-app list and count are
 * placed in AbnormalAppChecker's static fields, which the service reads, and then an alert intent
 * is handled. Notification 1 must open AppAbnormalActivity carrying the message extra, and a "to
 * be decided" action must remove it again.
 */
package com.lenovo.powercenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lenovo.powercenter.alarm.AbnormalAppChecker;
import com.lenovo.powercenter.settings.AppStatus;
import com.lenovo.powercenter.ui.phone.newer.AppAbnormalActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void abnormalAppAlertOpensAbnormalAppScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AppStatus status = new AppStatus();
        status.setAppName("Torch");
        // These are static fields, so the value set here stays visible to any later code in the
        // same run that reads them.
        AbnormalAppChecker.abnormalApps = new HashMap<String, AppStatus>();
        AbnormalAppChecker.abnormalApps.put("com.example.torch", status);
        // The count is 2 while the map holds one entry, so the title is checked only for the first
        // app's name followed by "and other apps".
        AbnormalAppChecker.abnormalCount = 2;

        Intent intent = new Intent(app, NotificationService.class)
                .setAction("com.lenovo.powercenter.ALERT_IN_NOTIFICATION")
                .putExtra("com.lenovo.powercenter.EXTRA_MESSAGE", "check")
                .putExtra("com.lenovo.powercenter.EXTRA_TIMER", 0);
        NotificationService service = Robolectric.buildIntentService(NotificationService.class, intent)
                .create().get();
        // onHandleIntent is called directly on the test thread, so the notification exists as soon
        // as the call returns.
        service.onHandleIntent(intent);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertTrue(title, title.startsWith("Torch and other apps"));
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppAbnormalActivity.class.getName(), opened.getComponent().getClassName());
        // The message extra from the alert intent is passed on unchanged to the intent that opens
        // the activity.
        assertEquals("check", opened.getStringExtra("com.lenovo.powercenter.EXTRA_MESSAGE"));

        // both "to be decided" actions take the alert away again
        service.onHandleIntent(new Intent("com.lenovo.powercenter.ACTION_FIRST_TBD"));
        assertEquals(null, shadowOf(nm).getNotification(1));
    }
}
