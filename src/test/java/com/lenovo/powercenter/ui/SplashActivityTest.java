package com.lenovo.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.RootHost;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.ui.phone.newer.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void rootThroughTheStandInSetsTheRootFlagAndWithoutItTheNoRootPathRuns() throws Exception {
        // No su: both tries fail and the flag stays off.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Thread.sleep(1000);
        assertFalse(SettingsManager.getInstance().settings.enabled);

        RootHost.start();
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            for (int i = 0; i < 100 && !SettingsManager.getInstance().settings.enabled; i++) {
                Thread.sleep(50);
            }
            assertTrue(SettingsManager.getInstance().settings.enabled);
            assertTrue(SettingsManager.getInstance().settings.isDeepClean);
        } finally {
            RootHost.stop();
        }
    }
}
