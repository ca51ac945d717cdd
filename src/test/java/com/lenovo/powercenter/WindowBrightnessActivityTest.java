/*
 * Launches WindowBrightnessActivity with a "brightness" extra. It checks that the window's
 * screenBrightness was set during create, and that the activity is finishing once the main looper
 * has run its queued work.
 */
package com.lenovo.powercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lenovo.powercenter.ui.WindowBrightnessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WindowBrightnessActivityTest {

    @Test
    public void appliesTheBrightnessToItsWindowAndFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WindowBrightnessActivity.class)
                .putExtra("brightness", 51);
        ActivityController<WindowBrightnessActivity> controller =
                Robolectric.buildActivity(WindowBrightnessActivity.class, intent).create();
        WindowBrightnessActivity activity = controller.get();
        // 51 divided by 255 is 0.2, so the extra is expected to be scaled from a 0 to 255 range
        // into the window's 0 to 1 range, within 0.001.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // isFinishing is read only after queued main-thread work runs, so a posted finish is seen
        // as well as a direct one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
