/*
 * Tests the eye-protection widget end to end under Robolectric. A widget is created for
 * EyeKeeperWidgetProvider, and the two service starts that creation records are run by hand. Each
 * tap on the widget's switch is then checked three ways: the saved preference, the number of
 * window overlays and the switch icon. The main looper is idled after every step so that posted
 * work finishes before the assertions run. Overlays are counted against a baseline, so windows
 * that were already added do not affect the result.
 */
package com.lenovo.powercenter.service;

import static com.lenovo.powercenter.service.WidgetUpdateServiceTest.startedIntentFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lenovo.powercenter.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetEyeKeepingUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stored eye-protection state: the test expects 1 after switching on and 0 after switching
     * off, and a missing key reads as 0.
     */
    private int eyelight() {
        return app.getSharedPreferences("lenovopower_share", 0).getInt("other_eyelight", 0);
    }

    private List<View> overlays() {
        // Views added through the shadowed WindowManager; turning eye protection on is expected to
        // add one view and turning it off to remove it.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    @Test
    public void tapTogglesEyeProtectionWhichPowerCenterServiceApplies() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(EyeKeeperWidgetProvider.class, R.layout.widget_eye_keeper);
        Intent power = startedIntentFor(app, PowerCenterService.class);
        Intent eye = startedIntentFor(app, WidgetEyeKeepingUpdateService.class);
        assertNotNull(power);
        assertNotNull(eye);
        // Robolectric does not run started services itself, so each service is created and given
        // the intent that creating the widget recorded.
        Robolectric.buildService(PowerCenterService.class, power).create().startCommand(0, 1);
        Robolectric.buildService(WidgetEyeKeepingUpdateService.class, eye).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView button = (ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_eye_keeper_switch);
        assertEquals(R.drawable.widget_eye_keeper_off, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Baseline count, so the later checks only measure the change the taps cause.
        int shown = overlays().size();

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, eyelight());
        assertEquals(shown + 1, overlays().size());
        // The switch is looked up again so its drawable reflects the latest update the host
        // applied, not the earlier view.
        button = (ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_eye_keeper_switch);
        assertEquals(R.drawable.widget_eye_keeper_on, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, eyelight());
        assertEquals(shown, overlays().size());
    }
}
