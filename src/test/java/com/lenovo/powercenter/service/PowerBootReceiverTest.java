/*
 * Robolectric tests for the boot and shutdown broadcast handling. Boot must start
 * PowerCenterService and add the boot entry to the event log. Shutdown must add the shutdown entry
 * and move the current mode from 3 back to 1. Log entries are written on a worker thread, so
 * eventLogged polls PowerLog for them.
 */
package com.lenovo.powercenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.LogInfo;
import com.lenovo.powercenter.util.PowerLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerBootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The event log is written on a worker thread: waits up to 5 s for the text. */
    private boolean eventLogged(String text) throws InterruptedException {
        // Up to 50 attempts, 100 ms apart. It returns true as soon as one entry's describe text
        // equals the expected string.
        for (int i = 0; i < 50; i++) {
            for (LogInfo info : PowerLog.getLogInfos(app)) {
                if (text.equals(info.describe)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        Intent i;
        // Drains the started-service queue, so each call returns only the services started since
        // the previous drain.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void bootStartsServicesAndLogsTheBoot() throws Exception {
        // Clears the service started by the app's own start-up first, so the list below holds the
        // services started after the boot broadcast.
        PowerCenterServiceTest.awaitAppStart(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(startedServices().contains(PowerCenterService.class.getName()));
        assertTrue(eventLogged(app.getString(R.string.log_boot_complete)));
    }

    @Test
    public void shutdownLogsAndLeavesClassicMode() throws Exception {
        ModeSettingsHelper modes = new ModeSettingsHelper(app);
        // in super mode, entered from normal mode
        app.getSharedPreferences("lenovopower_share", 0).edit().putInt("mode_current", 3)
                .putInt("mode_switch_backupforsuper", 1).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(eventLogged(app.getString(R.string.log_shut_down)));
        assertEquals(1, modes.getCurrentMode());
    }
}
