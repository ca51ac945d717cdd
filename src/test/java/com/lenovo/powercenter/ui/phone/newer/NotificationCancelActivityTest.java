/*
 * Opening NotificationCancelActivity with the action "2003" cancels notification 2003, starts
 * SplashActivity and finishes. The action is the one the charging notice's content intent carries.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lenovo.powercenter.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationCancelActivityTest {

    @Test
    public void tappingTheChargingNoticeRemovesItAndOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty Notification is enough, since only its presence under id 2003 is checked.
        nm.notify(2003, new Notification());

        Intent tap = new Intent(app, NotificationCancelActivity.class).setAction("2003");
        // Only create() runs, so the cancel, the start of SplashActivity and finish() all take
        // place in onCreate.
        NotificationCancelActivity activity = Robolectric.buildActivity(NotificationCancelActivity.class, tap)
                .create().get();

        assertNull(shadowOf(nm).getNotification(2003));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
