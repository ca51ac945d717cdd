package com.lenovo.powercenter.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.powercenter.provider.ChargeRecordDao;
import com.lenovo.powercenter.settings.BatteryLevelSample;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerCenterApplicationTest {

    @Test
    public void onCreateStoresTheNetworkFlagFillsTheChargeTablesAndStartsServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, PowerCenterApplication.getInstance());
        // The config asset enables the network feature.
        assertEquals(1, app.getSharedPreferences("featurePrefs", 0).getInt("enable_network", -1));

        // The background set-up writes 101 curve rows plus the closing 100% row per table.
        ChargeRecordDao dao = new ChargeRecordDao(app);
        long end = System.currentTimeMillis() + 10000;
        while ((dao.count("ac_table") < 102 || dao.count("usb_table") < 102)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(102, dao.count("ac_table"));
        assertEquals(102, dao.count("usb_table"));
        // Seconds per percent: capacity 2000 mAh with the configured 1000 mA (AC) and 500 mA (USB).
        List<BatteryLevelSample> ac = dao.loadAll("ac_table");
        List<BatteryLevelSample> usb = dao.loadAll("usb_table");
        assertEquals(72, ac.get(50).getConsumeTime());
        assertEquals(144, usb.get(50).getConsumeTime());
        // Above 90% charging slows down: level 91 is 1.2 times the base.
        assertEquals(86, ac.get(91).getConsumeTime());

        // The set-up ends by starting the services through ServiceStarter.
        end = System.currentTimeMillis() + 5000;
        Intent service = null;
        while (service == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            service = shadowOf(app).getNextStartedService();
            Thread.sleep(50);
        }
        assertNotNull(service);
        assertTrue(service.getComponent().getPackageName().equals(app.getPackageName()));
    }
}
