/*
 * Starts PowerCenterService with the shortcut switch on or off and finds the floating views it
 * adds through Robolectric's shadow window manager. With the switch on, a tap on the FloatView
 * opens DetailShortcutActivity, whose DetailsShortCutView buttons change ModeSettings values. A
 * touch beside the buttons closes the view and the page, and destroying the service removes the
 * bubble. The main looper is idled after steps so posted view and activity work is done before the
 * checks.
 */
package com.lenovo.powercenter.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.service.PowerCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BubbleUtityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T shown(Class<T> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) {
                return (T) v;
            }
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void theServiceShowsTheBubbleWhoseTapOpensShortcutsThatChangeSettings() {
        ModeSettings settings = new ModeSettings(app);
        settings.setShortcutEnableSwitch(true);
        ServiceController<PowerCenterService> service = Robolectric.buildService(PowerCenterService.class).create();
        idle();
        FloatView bubble = shown(FloatView.class);
        assertNotNull(bubble);
        assertTrue(BubbleUtity.isBubbleShown());

        // A down and an up at one point with no move between form a plain tap.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 300);
        touch(bubble, MotionEvent.ACTION_UP, 10, 300);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailShortcutActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<DetailShortcutActivity> page = Robolectric.buildActivity(
                DetailShortcutActivity.class, opened).setup();
        idle();
        DetailsShortCutView shortcuts = shown(DetailsShortCutView.class);
        // Five buttons; index 3 is the timeout button and index 4 the ringer button, as the clicks
        // below use them.
        assertEquals(5, shortcuts.getChildCount());

        // the timeout button steps the screen timeout, the ringer button the ringer mode
        int timeout = settings.getState("timeout");
        shortcuts.getChildAt(3).performClick();
        // The timeout state steps through 1 to 6 and wraps: 3 becomes 4, 6 becomes 1. The ringer
        // mode below steps through 0 to 2 the same way, 2 becoming 0.
        assertEquals(timeout < 6 ? timeout + 1 : 1, settings.getState("timeout"));
        int ringer = settings.getAudioRingerMode();
        shortcuts.getChildAt(4).performClick();
        assertEquals(ringer < 2 ? ringer + 1 : 0, settings.getAudioRingerMode());

        // a touch beside the buttons closes them and their page
        touch(shortcuts, MotionEvent.ACTION_DOWN, 200, 20);
        idle();
        assertEquals(null, shown(DetailsShortCutView.class));
        assertTrue(page.get().isFinishing());

        // switched off, then the page brought back from Recents: it leaves at once
        PowerCenterService.getBubbleInstance().closeFloatView();
        assertTrue(Robolectric.buildActivity(DetailShortcutActivity.class).setup().get().isFinishing());
        service.destroy();
        assertFalse(BubbleUtity.isBubbleShown());
        assertEquals(null, shown(FloatView.class));
    }

    @Test
    public void withTheShortcutSwitchOffNoBubbleIsShown() {
        new ModeSettings(app).setShortcutEnableSwitch(false);
        Robolectric.buildService(PowerCenterService.class).create();
        idle();
        assertFalse(BubbleUtity.isBubbleShown());
        assertEquals(null, shown(FloatView.class));
    }
}
