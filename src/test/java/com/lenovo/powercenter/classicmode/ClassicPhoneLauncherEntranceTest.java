/*
 * Starts ClassicPhoneLauncherEntrance as a new-task launch with no root daemon present. It checks
 * that the entrance enables the classic launcher component, starts that launcher excluded from
 * Recents and finishes, while SettingsManager's root flag stays false.
 */
package com.lenovo.powercenter.classicmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lenovo.powercenter.classicmode.apps.LauncherComponent;
import com.lenovo.powercenter.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassicPhoneLauncherEntranceTest {

    @Test
    public void withoutRootItStillEnablesAndOpensTheClassicLauncherAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As ModeSettingsHelper.enterSuperMode starts it.
        Intent intent = new Intent(app, ClassicPhoneLauncherEntrance.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ClassicPhoneLauncherEntrance entrance =
                Robolectric.buildActivity(ClassicPhoneLauncherEntrance.class, intent).create().get();

        // All these checks follow create() alone, with no resume or looper idle, so the enabling,
        // the launch and the finish must happen in onCreate.
        assertTrue(entrance.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(LauncherComponent.LAUNCHER_COMPONENT));
        Intent launcher = shadowOf(entrance).getNextStartedActivity();
        assertEquals(LauncherComponent.LAUNCHER_COMPONENT, launcher.getComponent());
        // Only the FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS bit is tested, so other flags on the intent
        // do not matter.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);

        // The worker tries the root daemon twice (500 ms apart); without su neither start succeeds,
        // so the root flag stays off.
        Thread.sleep(1000);
        assertFalse(SettingsManager.getInstance().settings.enabled);
    }
}
