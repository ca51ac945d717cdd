/*
 * Clicks each tile of a fully set up WidgetMoreActivity and checks that the matching setting
 * flips. Wi-Fi is read through WifiManager, haptic feedback and accelerometer rotation through
 * Settings.System, and the CPU switch and the brightness and timeout ranks through ModeSettings.
 * It also checks that the Wi-Fi icon follows the service's Wi-Fi broadcast. Each check reads the
 * current value first, so the test holds whatever state it starts in.
 */
package com.lenovo.powercenter.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetMoreActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachTileTogglesItsSetting() throws Exception {
        ContentResolver cr = app.getContentResolver();
        ModeSettings settings = new ModeSettings(app);
        // Fixes the brightness mode to manual before setup, when the activity first reads its
        // settings.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        WidgetMoreActivity more = Robolectric.buildActivity(WidgetMoreActivity.class,
                new Intent(app, WidgetMoreActivity.class)).setup().get();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        boolean wifiOn = wifi.isWifiEnabled();
        more.findViewById(R.id.wifi_layout).performClick();
        // The test expects one click to invert the Wi-Fi enabled state.
        assertEquals(!wifiOn, wifi.isWifiEnabled());
        // the tile follows the service's Wi-Fi broadcast
        app.sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_WIFI_STATE").putExtra("wifi_state", true));
        shadowOf(Looper.getMainLooper()).idle();
        // getCreatedFromResId is Robolectric's record of the resource the drawable was loaded
        // from, so this checks which icon the tile now shows.
        assertEquals(R.drawable.icon_wifi_general_open, shadowOf(
                ((ImageView) more.findViewById(R.id.wifi_image)).getDrawable()).getCreatedFromResId());

        int vibrate = Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        more.findViewById(R.id.vibration_layout).performClick();
        // With values of 0 or 1 (unset reads as 0), 1 - vibrate is the flipped value: 0 becomes 1
        // and 1 becomes 0.
        assertEquals(1 - vibrate, Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0));

        int rotate = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
        more.findViewById(R.id.rotate_layout).performClick();
        assertEquals(1 - rotate, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0));

        boolean cpu = settings.getCpuFMSwitchSingleStatus();
        settings.setSmartSettingCtrlwitch(true);
        more.findViewById(R.id.cpu_layout).performClick();
        assertEquals(!cpu, settings.getCpuFMSwitchSingleStatus());

        // brightness steps through its ranks, the fifth being automatic
        int rank = settings.getState("brightness");
        // Clicks once per rank from the current one up to 5; for example, from rank 2 it takes
        // three clicks to reach 5.
        for (int i = rank; i < 5; i++) {
            more.findViewById(R.id.brightness_layout).performClick();
        }
        assertEquals(5, settings.getState("brightness"));
        // One click past the automatic rank wraps to rank 1.
        more.findViewById(R.id.brightness_layout).performClick();
        assertEquals(1, settings.getState("brightness"));

        int timeout = settings.getState("timeout");
        more.findViewById(R.id.timeout_layout).performClick();
        // Timeout cycles through 1 to 4: from 2 a click gives 3, and from 4 it wraps to 1.
        assertEquals(timeout < 4 ? timeout + 1 : 1, settings.getState("timeout"));
    }
}
