/*
 * Drives ClearAnimatorActivity as a home-screen tap would, launching it with source bounds under
 * the RunningApps.Killing shadow. The test starts three apps and marks one in wakelockListPrefs.
 * It then checks that the activity finishes at once and shows a ClearAnimation window, that only
 * the marked app stays running, that a result toast appears, and that the window goes away after a
 * second. A quick second tap must only toast restart_clear and leave the running count as it was.
 */
package com.lenovo.powercenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.utils.RunningApps;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningApps.Killing.class)
public class ClearAnimatorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ClearAnimatorActivity tap() {
        Intent intent = new Intent(app, ClearAnimatorActivity.class);
        // Source bounds stand in for the rectangle of the tapped widget; only create() runs, so
        // the behaviour under test happens in onCreate.
        intent.setSourceBounds(new Rect(100, 200, 180, 280));
        return Robolectric.buildActivity(ClearAnimatorActivity.class, intent).create().get();
    }

    private boolean animationShown() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Scans every window the shadow window manager holds for a ViewGroup whose first child is
        // a ClearAnimation; an empty ViewGroup gives null there, which fails the instanceof check.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof ClearAnimation) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cleansBackgroundAppsButTheWhiteListWithItsAnimationAndThrottlesRepeats() throws Exception {
        RunningApps.start(app, "com.example.notes", "com.example.game", "com.example.maps");
        // com.example.maps is the app the test expects to survive the clean.
        app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE).edit()
                .putInt("com.example.maps", 2).commit();
        assertTrue(tap().isFinishing());
        assertTrue(animationShown());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Polls for up to 80 rounds of 100 ms, about 8 seconds, idling the main looper each round
        // so the posted toast can appear.
        for (int i = 0; i < 80 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, am.getRunningAppProcesses().size());
        assertEquals("com.example.maps", am.getRunningAppProcesses().get(0).processName);
        String result = ShadowToast.getTextOfLatestToast();
        // Formats with a "|" marker as the second argument and keeps only the text before it, so
        // the check covers the count of 2 but not the second argument's value.
        String cleanedTwo = app.getString(R.string.killing_result, 2, "|");
        assertTrue(result, result.startsWith(cleanedTwo.substring(0, cleanedTwo.indexOf('|'))));
        // the animation takes its window down once its frames have played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(animationShown());

        // a second tap within six seconds only says so
        RunningApps.start(app, "com.example.notes");
        tap();
        assertEquals(app.getString(R.string.restart_clear), ShadowToast.getTextOfLatestToast());
        // The throttled tap must leave the running count unchanged.
        assertEquals(1, am.getRunningAppProcesses().size());
    }
}
