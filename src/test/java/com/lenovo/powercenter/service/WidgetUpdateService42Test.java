package com.lenovo.powercenter.service;

import static com.lenovo.powercenter.service.WidgetUpdateServiceTest.assertRemainTime;
import static com.lenovo.powercenter.service.WidgetUpdateServiceTest.startedIntentFor;
import static com.lenovo.powercenter.service.WidgetUpdateServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.upgrade.SettingToggles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetUpdateService42Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ModeSettingsHelper settings = new ModeSettingsHelper(app);
    private AppWidgetManager widgets;
    private int widgetId;
    private ServiceController<WidgetUpdateService42> service;

    @Before
    public void addWidget() {
        BatteryInfo.getInstance().setLevel(64);
        BatteryInfo.getInstance().setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        widgets = AppWidgetManager.getInstance(app);
        widgetId = shadowOf(widgets).createWidget(WidgetProvider42.class, R.layout.widget_main_42);
        Intent start = startedIntentFor(app, WidgetUpdateService42.class);
        assertNotNull(start);
        service = Robolectric.buildService(WidgetUpdateService42.class, start).create().startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View widget() {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    private int icon(int id) {
        return shadowOf(((ImageView) widget().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        shadowOf(app).clearStartedServices();
        widget().findViewById(id).performClick();
        Intent sent = startedIntentFor(app, WidgetUpdateService42.class);
        assertNotNull(sent);
        service.withIntent(sent).startCommand(0, 2);
        idle();
    }

    private static final String ANY_TIME = "\u0000";

    /** Compares the latest toast with the format; the saved time in it (ANY_TIME) is an estimate. */
    private void assertToast(int format, Object... args) {
        String[] around = app.getString(format, args).split(ANY_TIME);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith(around[0]) && toast.endsWith(around[1]));
    }

    @Test
    public void addedWidgetShowsLevelRemainingTimeAndMode() {
        assertEquals(View.VISIBLE, widget().findViewById(R.id.battery_zone_sub).getVisibility());
        assertEquals("64", text(widget(), R.id.txtbattery_level));
        assertEquals(app.getString(R.string.battery_remain_time), text(widget(), R.id.battery_life_type));
        assertRemainTime(widget());
        assertEquals(app.getString(R.string.main_guide_normal), text(widget(), R.id.txtModeTypeWidget42));
    }

    @Test
    public void wifiAndDataButtons() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        click(R.id.widget_shortcut_wifi_layout);
        assertTrue(wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app.sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_WIFI_STATE").putExtra("wifi_state", true));
        idle();
        assertToast(R.string.widget_shortcut_has_opened,
                DeviceFeatureUtils.replaceWlanString(app.getString(R.string.prompt_wifi)), ANY_TIME);
        assertEquals(R.drawable.widget_wifi_on, icon(R.id.widget_shortcut_wifi));

        click(R.id.widget_shortcut_data_layout);
        assertEquals(app.getString(R.string.plz_close_airplane_mode_or_insert_sim_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brightnessTimeoutAndRingerButtons() {
        int brightness = settings.getSetting("brightness");
        click(R.id.widget_shortcut_brightness_layout);
        int newBrightness = settings.getSetting("brightness");
        assertEquals(brightness < 5 ? brightness + 1 : 1, newBrightness);
        String level = app.getResources().getStringArray(R.array.screen_brightness_entries)[newBrightness - 1];
        app.sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE"));
        idle();
        assertToast(newBrightness == 1 || newBrightness == 5 ? R.string.shortcut_status_change_longer
                : R.string.shortcut_status_change_shorter, app.getString(R.string.prompt_brightness), level, ANY_TIME);
        assertEquals(widgetIcon(newBrightness), icon(R.id.widget_shortcut_brightness));

        click(R.id.widget_shortcut_timeout_layout);
        int timeout = settings.getSetting("timeout");
        app.sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE"));
        idle();
        assertToast(timeout == 2 ? R.string.shortcut_status_change_longer : R.string.shortcut_status_change_shorter,
                app.getString(R.string.prompt_timeout), app.getString(SettingToggles.getTimeoutLabel(timeout)), ANY_TIME);
        assertEquals(SettingToggles.getTimeoutIcon(timeout), icon(R.id.widget_shortcut_timeout));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        click(R.id.widget_shortcut_ringtone_layout);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        assertEquals(SettingToggles.getSoundIcon(AudioManager.RINGER_MODE_SILENT), icon(R.id.widget_shortcut_ringtone));
    }

    private static int widgetIcon(int brightness) {
        int[] icons = {R.drawable.widget_brightness_min, R.drawable.widget_brightness_30percent,
                R.drawable.widget_brightness_60percent, R.drawable.widget_brightness_max, R.drawable.widget_brightness_auto};
        return icons[brightness - 1];
    }
}
