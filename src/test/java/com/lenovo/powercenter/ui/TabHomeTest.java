/*
 * Covers the guidance screen, the tab home PowerTabActivity and CommonSettingActivity. Guidance
 * stores in "smartPrefs" that the intro was seen, and it opens the tab home unless it was launched
 * from settings. The tab home chooses its tab from the intent action, both at launch and through a
 * new intent, and each tab runs as a child activity in its LocalActivityManager. The settings tab
 * writes switches that ModeSettingsHelper reads and opens other screens.
 */
package com.lenovo.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The other version's first-run guidance, its tab home and the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class TabHomeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void guidanceRecordsTheIntroAndOpensTheTabHome() {
        GuidanceActivity guide = Robolectric.buildActivity(GuidanceActivity.class,
                new Intent(app, GuidanceActivity.class)).setup().get();
        // Back ends the guidance, and that is what stores the intro flag, opens the tab home and
        // finishes the screen.
        guide.onBackPressed();
        assertTrue(app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE)
                .getBoolean("isCompletelyLearnedIntro", false));
        assertEquals(PowerTabActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void tabHomeIntentsSelectTheModeAndSettingsTabs() {
        ActivityController<PowerTabActivity> home = Robolectric.buildActivity(PowerTabActivity.class,
                new Intent("com.lenovo.powercenter.intent.action.ACTION_START_MODE_LIST")
                        .setClass(app, PowerTabActivity.class)).setup();
        // The idle lets the tab host start the mode tab's child activity before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        PowerTabActivity a = home.get();
        assertTrue(((RadioButton) a.findViewById(R.id.mode_radio)).isChecked());
        assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof ModeCenterActivity);

        // newIntent delivers to the running tab home, which switches tab without a new launch.
        // This action has a different prefix from the launch action above, and both are accepted.
        home.newIntent(new Intent("com.lenovo.safe.powercenter.intent.action.ACTION_START_COMMON_SETTING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) a.findViewById(R.id.settings_radio)).isChecked());
        assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof CommonSettingActivity);

        // Clicking the charge radio switches the hosted child activity directly, with no intent.
        a.findViewById(R.id.charge_radio).performClick();
        assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof ChargingActvity);
    }

    @Test
    public void commonSettingsSaveTheNotificationSwitchAndOpenTheirScreens() {
        // the tab home turned the other power-saving app off: its row is offered to undo it
        app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE).edit().putInt("buVersionChecked", 1).commit();
        CommonSettingActivity a = Robolectric.buildActivity(CommonSettingActivity.class,
                new Intent(app, CommonSettingActivity.class)).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.switch_app_enable_preference).getVisibility());
        a.findViewById(R.id.switch_notification_preference).performClick();
        // saved where the main line's service and notification read it
        assertTrue(new ModeSettingsHelper(app).isNotificationOn());

        a.findViewById(R.id.switch_smart_ctrl_preference).performClick();
        assertEquals(SmartSettingNewActiviy.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The guide row starts the guidance with "launchFromSettings" set to true.
        a.findViewById(R.id.user_guide_preference_menu).performClick();
        Intent guide = shadowOf(a).getNextStartedActivity();
        assertEquals(GuidanceActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("launchFromSettings", false));

        // opened from the settings, the guidance closes without opening another tab home
        GuidanceActivity g = Robolectric.buildActivity(GuidanceActivity.class, guide).setup().get();
        g.onBackPressed();
        assertNull(shadowOf(g).getNextStartedActivity());
        assertTrue(g.isFinishing());
    }
}
