/*
 * Robolectric tests for BatteryStatusActivity's percentage digits and calibration step icons,
 * driven by ACTION_BATTERY_CHANGED intents built by battery. The first intent is sticky, so the
 * activity picks it up as soon as it registers; later ones are plain broadcasts handled after a
 * main-looper idle. drawableOf compares images by the resource id each drawable was created from,
 * which is how the tests tell the lit _s icons from the grey ones.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int drawableOf(BatteryStatusActivity a, int id) {
        // Robolectric's shadow records the resource id a drawable was loaded from, so the
        // assertions need no pixel comparison.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    @Test
    public void showsLevelDigitsAndCalibrationStepsFromBatteryBroadcasts() {
        // Sticky, so the value reaches the receiver the activity registers during setup.
        app.sendStickyBroadcast(battery(9, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        BatteryStatusActivity a = Robolectric.buildActivity(BatteryStatusActivity.class,
                new Intent(app, BatteryStatusActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // 9%: one digit, both "below 15%" and "charger connected" steps lit
        assertEquals(View.GONE, a.findViewById(R.id.check_battery_hundred).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.check_battery_ten).getVisibility());
        // With one digit, only the units image is shown, and it holds 9.
        assertEquals(R.drawable.number_9, drawableOf(a, R.id.check_battery_number));
        assertEquals(R.drawable.check_battery_one_s, drawableOf(a, R.id.imgPowerLow15));
        assertEquals(R.drawable.check_battery_two_s, drawableOf(a, R.id.imgConnectCharger));
        assertEquals(R.drawable.check_battery_arrow_on, drawableOf(a, R.id.imgTwoToThreeArrow));

        // 45 of scale 50 = 90%, unplugged: two digits, both steps grey
        app.sendBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.check_battery_ten).getVisibility());
        assertEquals(R.drawable.number_9, drawableOf(a, R.id.check_battery_ten));
        assertEquals(R.drawable.number_0, drawableOf(a, R.id.check_battery_number));
        assertEquals(R.drawable.check_battery_one, drawableOf(a, R.id.imgPowerLow15));
        assertEquals(R.drawable.check_battery_two, drawableOf(a, R.id.imgConnectCharger));

        // 100%: three digits
        app.sendBroadcast(battery(100, 100, BatteryManager.BATTERY_STATUS_FULL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.check_battery_hundred).getVisibility());
        assertEquals(R.drawable.number_1, drawableOf(a, R.id.check_battery_hundred));
        assertEquals(R.drawable.number_0, drawableOf(a, R.id.check_battery_ten));
    }

    @Test
    public void atExactly15PercentWhileChargingTheCalibrationCanStart() {
        // Level 15 is the boundary; the lit first step below shows that 15 itself counts as low
        // enough.
        app.sendStickyBroadcast(battery(15, 100, BatteryManager.BATTERY_STATUS_CHARGING));
        BatteryStatusActivity a = Robolectric.buildActivity(BatteryStatusActivity.class,
                new Intent(app, BatteryStatusActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the screen shows both steps met, and the start button agrees
        assertEquals(R.drawable.check_battery_one_s, drawableOf(a, R.id.imgPowerLow15));
        // With both steps met, the test expects the dialog's message to be the string resource
        // str_check_warning_04.
        a.findViewById(R.id.txtStartBattery).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(a.getString(R.string.str_check_warning_04), message.getText().toString());
    }
}
