package com.lenovo.powercenter.classicmode.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassicModeAssistorTest {

    @Test
    public void withNoRootDaemonRegisteredEveryDaemonCallReportsFailure() {
        Context context = RuntimeEnvironment.getApplication();

        // ClassicPhoneLauncher polls this while it waits for the daemon.
        assertFalse(ClassicModeAssistor.isServiceAvailable());
        // Without su the daemon cannot be started either.
        assertFalse(ClassicModeAssistor.isServiceMissing(context));

        assertFalse(ClassicModeAssistor.setPreferredHome(context, LauncherComponent.LAUNCHER_COMPONENT));
        assertFalse(ClassicModeAssistor.stopPackage("com.example.other.home"));
        assertFalse(ClassicModeAssistor.clearBackground());
        assertFalse(ClassicModeAssistor.destroyService());
        assertFalse(ClassicModeAssistor.disableApps(context, "session-1"));
        assertFalse(ClassicModeAssistor.enableApps("session-1"));
        assertFalse(ClassicModeAssistor.killTask(7));
        assertFalse(ClassicModeAssistor.setClassicModeEnabled(false));
        assertFalse(ClassicModeAssistor.removePath("/data/data/com.lenovo.powercenter/databases/packages.db"));
        // The force-stop script needs su as well.
        assertFalse(ClassicModeAssistor.forceStopPackages(context));

        // With no preferred home the classic launcher's package is reported, and no other home
        // resolves.
        assertEquals("com.lenovo.powercenter", ClassicModeAssistor.getHomePackageName(context));
        assertNull(ClassicModeAssistor.getOtherHome(context));
    }
}
