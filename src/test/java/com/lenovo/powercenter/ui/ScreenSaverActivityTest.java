/*
 * Checks the charging screen saver. It shows the level from the battery state kept by the app's
 * service and a charge-time line, and it updates on later battery broadcasts. It finishes on the
 * stop-charging action, on a ringing call and on a swipe to its next page. Before each test, the
 * service is created and a charging broadcast at 57% is sent, and the main looper is idled so
 * receivers run before the activity opens.
 */
package com.lenovo.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.service.PowerCenterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaverActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scale 100 makes the level a direct percentage, and plugged is set to AC.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra("status", status).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC);
    }

    /** The app's service keeps the battery state; the saver opens while charging. */
    @Before
    public void charging() {
        Robolectric.buildService(PowerCenterService.class).create();
        // Sent sticky so receivers registered later, such as the activity's, still get the current
        // state.
        app.sendStickyBroadcast(battery(57, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
    }

    private ScreenSaverActivity open() {
        ScreenSaverActivity saver = Robolectric.buildActivity(ScreenSaverActivity.class,
                new Intent(app, ScreenSaverActivity.class)).setup().get();
        // Lets the receivers and posted work of the new activity run before anything is read.
        idle();
        return saver;
    }

    @Test
    public void showsTheChargeLevelAndTimeAndClosesWhenChargingStops() {
        ScreenSaverActivity saver = open();
        assertEquals("57", ((TextView) saver.findViewById(R.id.power_level)).getText().toString());
        String time = ((TextView) saver.findViewById(R.id.time_remaining)).getText().toString();
        // The failure message is the time text, and it must begin with the charging-estimate label
        // followed by " : ".
        assertTrue(time, time.startsWith(app.getString(R.string.notification_charging_estimate) + " : "));

        app.sendStickyBroadcast(battery(58, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals("58", ((TextView) saver.findViewById(R.id.power_level)).getText().toString());
        // A new charging broadcast only updates the level; the saver stays open.
        assertFalse(saver.isFinishing());

        app.sendBroadcast(new Intent("com.lenovo.powercenter.action.STOP_CHARGING"));
        idle();
        assertTrue(saver.isFinishing());
    }

    @Test
    public void aRingingCallClosesItAndAnOutgoingOneDoesNot() {
        ScreenSaverActivity saver = open();
        // An outgoing call is ignored and the saver stays open.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        idle();
        assertFalse(saver.isFinishing());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The state broadcast carries no extra, so the ringing state is set on the
        // TelephonyManager shadow first.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        assertTrue(saver.isFinishing());
    }

    @Test
    public void swipingToTheNextPageClosesIt() {
        ScreenSaverActivity saver = open();
        // The first child of the content view is the paging view that receives the swipe.
        View pages = ((ViewGroup) saver.findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x 300 to 20 in 20 ms, enough to move to the next page, which closes
        // the saver.
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 400, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 400, 0));
        idle();
        assertTrue(saver.isFinishing());
    }
}
