/*
 * Puts one app into AbnormalAppChecker's static abnormalApps map and opens AppAbnormalActivity,
 * which builds its list off the main thread. The test then checks the row's text, selects the row
 * and allows it, which writes the package into the "wakelockListPrefs" preferences and finishes
 * the screen.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.alarm.AbnormalAppChecker;
import com.lenovo.powercenter.settings.AppStatus;
import com.lenovo.powercenter.settings.TimeoutConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppAbnormalActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheAbnormalAppsFoundByTheCheckAndAllowWhiteListsThem() throws Exception {
        AppStatus maps = new AppStatus();
        maps.setAppName("Maps");
        // A TimeoutConfig count of 5 is what the row renders as "Woke the phone 5 times".
        maps.setAlarmStatus(new TimeoutConfig(5, "com.example.maps"));
        // The screen reads this static map, and replacing it with a map holding only this entry
        // gives the list exactly one row.
        AbnormalAppChecker.abnormalApps = new HashMap<String, AppStatus>();
        AbnormalAppChecker.abnormalApps.put("com.example.maps", maps);

        AppAbnormalActivity activity = Robolectric.buildActivity(AppAbnormalActivity.class,
                new Intent(app, AppAbnormalActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.abnormal_list);
        // The adapter is set after background work. This polls up to 250 times at 20 ms, about 5
        // s, idling each time so the posted adapter set can run.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Maps", ((TextView) row.findViewById(R.id.item_app_name)).getText().toString());
        assertEquals("Woke the phone 5 times",
                ((TextView) row.findViewById(R.id.abnormal_detail1)).getText().toString());
        // With only an alarm status set, the second detail line stays hidden.
        assertEquals(View.GONE, row.findViewById(R.id.abnormal_detail2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_layout).getVisibility());

        // Pick the app and allow it: it joins the white list and the screen closes.
        list.performItemClick(row, 0, 0);
        activity.findViewById(R.id.btn_allow).performClick();
        // After allowing, the package's stored value is 2. The -1 default would show if nothing
        // had been written.
        assertEquals(2, app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE)
                .getInt("com.example.maps", -1));
        assertTrue(activity.isFinishing());
    }
}
