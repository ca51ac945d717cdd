/*
 * Checks that tapping the floating small window from WindowHelper removes it and opens a
 * SmartPopupView of the same type, even with eye protection already marked on. It also checks that
 * the popup's exit button removes it and that its positive button posts the eye-protection
 * notification. Windows are read from the shadow window manager's view list, where the newest view
 * is last.
 */
package com.lenovo.powercenter.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lenovo.powercenter.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SmartPopupViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSmallWindowOpensItsPopupAlsoWhenEyeProtectionIsAlreadyOn() {
        // Eye protection is marked on before any window exists; commit writes at once, so the
        // window code already sees the value.
        app.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE).edit()
                .putInt("other_eyelight", 1).commit();

        // Both popup types are covered; only type 0 shows the smart_pop_txt1 text, and type 1
        // hides it with GONE.
        for (int type = 0; type <= 1; type++) {
            View small = WindowHelper.showSmallWindow(app, type);
            tap(small);
            assertFalse(windows().contains(small));
            // The popup is the view added last, so it is taken from the end of the list.
            SmartPopupView popup = (SmartPopupView) windows().get(windows().size() - 1);
            assertEquals(type, popup.popupType);
            TextView smartText = (TextView) popup.findViewById(R.id.smart_pop_txt1);
            assertEquals(type == 0 ? View.VISIBLE : View.GONE, smartText.getVisibility());

            popup.findViewById(R.id.img_exit_big).performClick();
            assertFalse(windows().contains(popup));
        }
        // the popup's positive button leaves its tip in the status bar
        tap(WindowHelper.showSmallWindow(app, 1));
        SmartPopupView popup = (SmartPopupView) windows().get(windows().size() - 1);
        popup.findViewById(R.id.power_dialog_positive_btn).performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.eye_notification_content),
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());
        // Drains tasks posted to the main looper so nothing queued by the popup runs after the
        // test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(manager)).getViews();
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, a short tap with no movement, straight
     * to the view rather than through the window's input path.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }
}
