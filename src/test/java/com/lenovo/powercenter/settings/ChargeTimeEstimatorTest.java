package com.lenovo.powercenter.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.BatteryManager;

import com.lenovo.powercenter.provider.ChargeRecordDao;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChargeTimeEstimatorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshState() throws Exception {
        FreshBatteryState.reset(app);
    }

    /** One row per percent (level 0 costs nothing) plus the closing "full" row, as the app seeds it. */
    private void seedTable(String table, int secondsPerPercent, int fullLevel, int fullSeconds) {
        ContentValues[] rows = new ContentValues[101];
        for (int level = 0; level <= 100; level++) {
            rows[level] = new ContentValues();
            rows[level].put("percent", level);
            rows[level].put("consume", level == 0 ? 0 : secondsPerPercent);
        }
        ChargeRecordDao dao = new ChargeRecordDao(app);
        dao.bulkInsert(table, rows);
        ContentValues full = new ContentValues();
        full.put("percent", fullLevel);
        full.put("consume", fullSeconds);
        dao.insert(table, full);
    }

    private int[] chargeTimeAt(int level, int plugged) {
        BatteryInfo.getInstance().setLevel(level);
        BatteryInfo.getInstance().setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
        ChargeTimeEstimator estimator = new ChargeTimeEstimator(app);
        estimator.updateBattery(level, 4100);
        estimator.onChargeStart(plugged);
        return RemainTimeHelper.getRemainTimeValues(app);
    }

    @Test
    public void chargeTimeIsSummedFromTheLearnedTableOfTheCharger() {
        seedTable("ac_table", 60, 100, 0);
        seedTable("usb_table", 150, 100, 0);

        // 50 percent left at 60 s each on AC
        assertArrayEquals(new int[] {0, 50}, chargeTimeAt(50, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("0:50", app.getSharedPreferences("recordPrefs", Context.MODE_PRIVATE)
                .getString("charge_time_remain", ""));
        // 50 percent at 150 s each on USB
        assertArrayEquals(new int[] {2, 5}, chargeTimeAt(50, BatteryManager.BATTERY_PLUGGED_USB));
    }

    @Test
    public void fullRowAndMissingTableRules() {
        // the charger reported full at 98%: the rows up to 98 count, then the time from 98 to full
        seedTable("ac_table", 60, 98, 600);
        assertArrayEquals(new int[] {0, 18}, chargeTimeAt(90, BatteryManager.BATTERY_PLUGGED_AC));
        assertArrayEquals(new int[] {0, 10}, chargeTimeAt(98, BatteryManager.BATTERY_PLUGGED_AC));

        // nothing learned for USB yet: the rough estimate from the battery size is shown,
        // 2000 mAh * 60% at 400 mA = 3 h; a fast charger (charger state 1) takes 42 min for the same 60%
        assertArrayEquals(new int[] {3, 0}, chargeTimeAt(40, BatteryManager.BATTERY_PLUGGED_USB));
        BatteryInfo.getInstance().setChargerState(1);
        assertArrayEquals(new int[] {0, 42}, chargeTimeAt(40, BatteryManager.BATTERY_PLUGGED_USB));
    }
}
