/*
 * Checks the splash screen's layout choice, its timed handover to MainActivity, the holiday image
 * it loads from a saved file within the window kept in HolidayPrefs, and the root check that sets
 * SettingsManager's enabled flag. Timing on the main thread is driven by idling the main looper
 * for fixed durations. The root check runs off the main thread, so that test sleeps and polls in
 * real time instead.
 */
package com.lenovo.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.RootHost;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.ui.phone.newer.MainActivity;
import com.lenovo.powercenter.utils.holiday.HolidayPrefs;

import java.io.File;
import java.io.FileOutputStream;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsTheSplashThenHandsOverToTheHomeScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Power Center", ((TextView) splash.findViewById(R.id.app_name)).getText().toString());
        // An English US locale gets the image of the splash text instead of the text layout.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imgSplashTextLayout).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splashTextLayout).getVisibility());

        // Back is ignored and nothing starts before the delay.
        splash.onBackPressed();
        // After 500 ms the splash is not finishing and has started nothing. A further 400 ms, 900
        // ms in all, crosses its delay, so the handover falls between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSavedHolidayImageCoversTheSplashInItsDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HolidayPrefs prefs = new HolidayPrefs(app);
        // The image id and its start and end times are stored as millisecond strings, and the
        // splash shows the file only inside that window.
        prefs.setImgId("5");
        prefs.setImgStartTime("1700000000000");
        prefs.setImgEndTime("4102444800000");
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "holiday_img.jpg"))) {
            // A 36 by 64 bitmap is written as PNG into the file the splash loads. Decoding goes by
            // the file's content, so the .jpg name does not matter, and a width of 36 on screen
            // shows this very file was used.
            Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView holiday = (ImageView) splash.findViewById(R.id.holidayimage);
        assertEquals(36, ((BitmapDrawable) holiday.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void rootThroughTheStandInSetsTheRootFlagAndWithoutItTheNoRootPathRuns() throws Exception {
        // No su: both tries fail and the flag stays off.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The root attempts run off the main thread, so the test waits a fixed second of real time
        // before reading the flag.
        Thread.sleep(1000);
        assertFalse(SettingsManager.getInstance().settings.enabled);

        RootHost.start();
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            // Polls up to 100 times at 50 ms, about 5 s, stopping as soon as the flag turns on.
            for (int i = 0; i < 100 && !SettingsManager.getInstance().settings.enabled; i++) {
                Thread.sleep(50);
            }
            assertTrue(SettingsManager.getInstance().settings.enabled);
            assertTrue(SettingsManager.getInstance().settings.isDeepClean);
        } finally {
            // Stopped in finally so a failed assertion does not leave RootHost running for later
            // tests.
            RootHost.stop();
        }
    }
}
