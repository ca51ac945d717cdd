/*
 * Opens CpuFMTestActivity and checks that its cpu_info text holds the standard max and min
 * frequency lines and one "key value" line for each entry of CpuFMTools.getCpuFreqList().
 */
package com.lenovo.powercenter.cpu;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lenovo.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CpuFMTestActivityTest {

    @Test
    public void showsTheCpuLimitsAndFrequenciesReadFromTheSystemFiles() {
        CpuFMTestActivity activity = Robolectric.buildActivity(CpuFMTestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CpuFMTestActivity.class)).setup().get();
        String info = ((TextView) activity.findViewById(R.id.cpu_info)).getText().toString();
        // The expected values come from CpuFMTools itself, so the test passes whatever the host's
        // files hold. It only checks that the screen shows the same values.
        assertTrue(info, info.contains("cpu max freq : " + CpuFMTools.getStandardMaxFreq() + "\n"));
        assertTrue(info, info.contains("cpu min freq : " + CpuFMTools.getStandardMinFreq() + "\n"));
        // An empty frequency list leaves this loop with nothing to check.
        for (java.util.Map.Entry<Integer, String> freq : CpuFMTools.getCpuFreqList().entrySet()) {
            assertTrue(info, info.contains(freq.getKey() + " " + freq.getValue() + "\n"));
        }
    }
}
