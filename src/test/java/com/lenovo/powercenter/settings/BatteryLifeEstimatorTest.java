package com.lenovo.powercenter.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.os.BatteryManager;
import android.provider.Settings;

import com.lenovo.powercenter.provider.EnduranceDao;
import com.lenovo.powercenter.provider.PowerCenterDbHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryLifeEstimatorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshState() throws Exception {
        // the database helper and the battery state are process-wide singletons
        Field f = PowerCenterDbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        BatteryInfo.resetInstance();
        DeviceConsumptions.loadConfig(app);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
    }

    private int[] remainingAt(int level) {
        BatteryInfo.getInstance().setLevel(level);
        BatteryInfo.getInstance().setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        new EnduranceSmartCalculator(app).setLevel(level);
        new BatteryLifeEstimator(app).saveEstimate(1);
        return RemainTimeHelper.getRemainTimeValues(app);
    }

    /** Discharge history: how many seconds each of `count` one-percent drops took. */
    private void learn(int count, int secondsPerPercent) {
        EnduranceDao dao = new EnduranceDao(app);
        for (int i = 0; i < count; i++) {
            ContentValues cv = new ContentValues();
            cv.put("percent", 80 - i % 50);
            cv.put("consume", secondsPerPercent);
            dao.insert("endurance_table", cv);
        }
    }

    private static int seconds(int[] hm) {
        return hm[0] * 3600 + hm[1] * 60;
    }

    @Test
    public void remainingTimeComesFromConfigAndDischargeHistory() {
        int[] formula = remainingAt(50);
        assertArrayEquals(new int[] {FORMULA_H, FORMULA_M}, formula);

        // 200 learned drops of 5 min: 50% left = 15000 s, weighted 20%
        learn(200, 300);
        int blended = (seconds(formula) * 80 + 15000 * 20) / 100;
        assertArrayEquals(new int[] {blended / 3600, blended % 3600 / 60}, remainingAt(50));
    }
}
