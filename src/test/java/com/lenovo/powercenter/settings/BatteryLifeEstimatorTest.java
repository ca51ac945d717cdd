package com.lenovo.powercenter.settings;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.ContentValues;
import android.os.BatteryManager;
import android.provider.Settings;

import com.lenovo.powercenter.provider.EnduranceDao;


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
        FreshBatteryState.reset(app);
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

    @Test
    public void remainingTimeComesFromConfigAndDischargeHistory() {
        // screen 200 mA * 102/255 = 80, cut to 5/6 by smart brightness = 66; timeout 6 * 2/4 = 3;
        // wifi 5; radio 10; base 0.1 * 100 + 0.9 * 8 = 17: 1000 mAh left / 101 mA = 9.90 h,
        // times the calibration 98.25 * 1500 / 120000 = 1.228 and 0.8 in normal mode = 9 h 43 min
        int[] formula = remainingAt(50);
        assertArrayEquals(new int[] {9, 43}, formula);

        // 200 learned drops of 5 min: 50% left = 15000 s, weighted 20%: (34980 * 80 + 15000 * 20) / 100
        learn(200, 300);
        assertArrayEquals(new int[] {8, 36}, remainingAt(50));
    }

    @Test
    public void lowLevelAndLearnedWeightRules() {
        // below 20% each missing percent costs a factor 1.1: 0.75 h instead of 1.94 h at 10%
        assertArrayEquals(new int[] {0, 45}, remainingAt(10));

        // 100 drops are not enough to count
        learn(100, 300);
        assertArrayEquals(new int[] {9, 43}, remainingAt(50));
        // 600 drops would weigh 60% but count at most half: (34980 + 15000) / 2
        learn(500, 300);
        assertArrayEquals(new int[] {6, 56}, remainingAt(50));
    }
}
