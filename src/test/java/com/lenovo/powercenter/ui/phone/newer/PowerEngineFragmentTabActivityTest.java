/*
 * Tests the power engine screen's vmx tab. Once the tab is clicked and the screen paused, every
 * application the engine has profiled must end in MAX_SAVING. The engine comes from
 * StartApp.offerVmxEngine, and two packages are installed first so the count covers them. The
 * vmxSupported flag in SettingsManager is saved at the start and put back at the end.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.StartApp;
import com.lenovo.powercenter.util.SettingsManager;
import com.virtualmetrix.perfman.ApplicationProfile;
import com.virtualmetrix.perfman.ProfileManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PowerEngineFragmentTabActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the engine's profiled applications whose current power mode is mode; it returns zero
     * when none match.
     */
    private int appsIn(ProfileManagerService engine, ApplicationProfile.PowerMode mode) throws Exception {
        int n = 0;
        for (ApplicationProfile profile : engine.fetchProfiledApplications()) {
            n += profile.getCurrentPowerMode() == mode ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theVmxTabPutsTheProfiledAppsIntoMaximumSavingWhenSwitchedOn() throws Exception {
        boolean supported = SettingsManager.getInstance().settings.vmxSupported;
        ProfileManagerService engine = StartApp.offerVmxEngine(app);
        for (String name : new String[] {"com.lenovo.launcher", "org.example.game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The count is taken after the installs, so the expected number includes them.
        int apps = engine.fetchProfiledApplications().size();

        ActivityController<PowerEngineFragmentTabActivity> screen = Robolectric.buildActivity(
                PowerEngineFragmentTabActivity.class, new Intent(app, PowerEngineFragmentTabActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View vmx = screen.get().findViewById(R.id.power_engine_vmx);
        assertTrue(vmx.isClickable());
        vmx.performClick();
        // The screen is paused after the click and before the engine is checked.
        screen.pause();

        // Polls up to 100 times at 50 ms, about five seconds, until every profiled app is in
        // MAX_SAVING; the assertion below then reports the final count if that never happens.
        for (int i = 0; i < 100 && appsIn(engine, ApplicationProfile.PowerMode.MAX_SAVING) < apps; i++) {
            Thread.sleep(50);
        }
        assertEquals(apps, appsIn(engine, ApplicationProfile.PowerMode.MAX_SAVING));
        SettingsManager.getInstance().settings.vmxSupported = supported;
    }
}
