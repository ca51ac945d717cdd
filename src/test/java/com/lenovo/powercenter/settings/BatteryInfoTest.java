/*
 * Checks that the process-wide battery state turns repeated reports into one-shot events. A first
 * CHARGING report sets the just-started flag and a repeat clears it, while UNKNOWN keeps the last
 * status. The level is clamped into 0..100. A FULL report at 100% while connected counts once, and
 * the near-full flag drops on unplugging.
 */
package com.lenovo.powercenter.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoTest {

    @Test
    public void statusChangesAreReportedOnceAndUnknownIsIgnored() {
        // Resetting before getInstance keeps flags set by the other test out of this one.
        BatteryInfo.resetInstance();
        BatteryInfo info = BatteryInfo.getInstance();

        info.setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(info.isJustStartedCharging());
        info.setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(info.isJustStartedCharging());
        // UNKNOWN is not stored as a status: charging still holds, and it is not a new transition.
        info.setStatus(BatteryManager.BATTERY_STATUS_UNKNOWN);
        assertTrue(info.isStatusCharging());
        assertFalse(info.isJustStartedCharging());

        info.setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The first DISCHARGING report after charging makes isChargingNow true, and a repeat makes
        // it false.
        assertTrue(info.isChargingNow());
        info.setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(info.isChargingNow());

        // Out-of-range levels are clamped: 120 reads back as 100, and -5 as 0.
        info.setLevel(120);
        assertEquals(100, info.getLevel());
        info.setLevel(-5);
        assertEquals(0, info.getLevel());
    }

    @Test
    public void fullChargeIsReportedOnceAndKeptOnlyWhilePlugged() {
        BatteryInfo.resetInstance();
        BatteryInfo info = BatteryInfo.getInstance();
        info.setConnected(true);
        info.setLevel(100);
        info.setStatus(BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(info.isFullyCharged());
        assertTrue(info.isAlmostFullConnected(100));

        // the same FULL report at 100% again is not a new event
        info.setLevel(100);
        info.setStatus(BatteryManager.BATTERY_STATUS_FULL);
        assertFalse(info.isFullyCharged());

        // Unplugging clears the near-full flag, and replugging at the same level does not bring it
        // back without a new FULL report.
        info.setConnected(false);
        assertFalse(info.isAlmostFullConnected(100));
        info.setConnected(true);
        assertFalse(info.isAlmostFullConnected(100));
    }
}
