/*
 * Shows the current time as a 24-hour HH:mm string, the date as yyyy-MM-dd and a localized weekday
 * name in three text views inflated from a layout, all filled by setTime. The views are filled
 * once at construction. While the view is attached to a window, a receiver for time tick, time
 * change and time zone change broadcasts calls setTime again. The receiver is registered on attach
 * and unregistered on detach, so updates happen only while the view is attached.
 */
package com.lenovo.powercenter.screensaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.utils.PowerLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScreenTimeView extends FrameLayout {

    private final TextView theme_time_view_time;
    private final TextView theme_time_view_date;
    private final TextView theme_time_view_week;

    private final IntentFilter intentFilter = new IntentFilter();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setTime();
        }
    };

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one: SUNDAY is 1 and maps to index 0, SATURDAY is 7
     * and maps to index 6.
     */
    private static final int[] weekID = {
            R.string.dddd_sunday,
            R.string.dddd_monday,
            R.string.dddd_tuesday,
            R.string.dddd_wednesday,
            R.string.dddd_thursday,
            R.string.dddd_friday,
            R.string.dddd_saturday
    };

    public ScreenTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.screen_time_view_layout, this);
        theme_time_view_time = (TextView) findViewById(R.id.theme_time_view_time);
        theme_time_view_date = (TextView) findViewById(R.id.theme_time_view_date);
        theme_time_view_week = (TextView) findViewById(R.id.theme_time_view_week);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        // Fills the views before the view is attached, so they are not blank before the first
        // broadcast arrives.
        setTime();
    }

    private void setTime() {
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTimeInMillis(System.currentTimeMillis());

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        theme_time_view_date.setText(df.format(localCalendar.getTime()));
        PowerLog.d("nnn", "localCalendar.get(Calendar.DAY_OF_WEEK)  =  " + localCalendar.get(Calendar.DAY_OF_WEEK));
        theme_time_view_week.setText(weekID[localCalendar.get(Calendar.DAY_OF_WEEK) - 1]);

        int h = localCalendar.get(Calendar.HOUR_OF_DAY);
        int m = localCalendar.get(Calendar.MINUTE);

        // Pads hours and minutes to two digits by writing tens and units separately, so 9:05
        // becomes "0"+"9"+":"+"0"+"5" = "09:05".
        String finallyTime = "" + (h / 10) + (h % 10) + ":" + (m / 10) + (m % 10);

        theme_time_view_time.setText(finallyTime);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code, so
        // this registration drives the per-minute refresh; setTime also covers time that passed
        // while the view was detached.
        getContext().registerReceiver(receiver, intentFilter);
        setTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so the context holds no reference to
        // this receiver after detach.
        getContext().unregisterReceiver(receiver);
    }
}
