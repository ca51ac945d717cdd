/*
 * Shows a battery level on up to three scrolling wheels: hundreds (0 to 1), tens and units (0 to
 * 9). updateBatteryLevel splits the level into digits and hides the wheels whose leading digits
 * are zero. It scrolls each changed wheel the shorter way round through postValue. It then posts a
 * delayed message carrying the level, so that the handler snaps each wheel to its exact item once
 * the scroll should have ended. The previous digits are read and written under lock.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ui.scroll.WheelView;
import com.lenovo.powercenter.ui.scroll.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class NumberScrollPreference extends LinearLayout {

    private WheelView hundredList;
    private WheelView tenList;
    private WheelView numList;
    private int num_old = 0;
    private int hundred_old = 0;
    private int ten_old = 0;
    private int num = 0;
    private int hundred = 0;
    private int ten = 0;
    /**
     * Duration passed to each wheel scroll.
     */
    private int time = 1000;
    /**
     * Delay in milliseconds before the correcting message; it is larger than the scroll duration
     * value so the snap follows the scroll.
     */
    private int time_check = 1100;
    /**
     * Holds 0 to 9 twice, 20 entries, so each digit has two positions ten apart and distances
     * across the 9-to-0 wrap can be measured directly.
     */
    private List<Integer> list;
    private Object lock;

    public NumberScrollPreference(Context context) {
        super(context);
    }

    public NumberScrollPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.number_scroll_preference, this);
        numList = (WheelView) findViewById(R.id.numList);
        hundredList = (WheelView) findViewById(R.id.hundredList);
        tenList = (WheelView) findViewById(R.id.tenList);
        initWheel(context, numList);
        initWheel(context, tenList);
        initHundredWheel(context, hundredList);
        list = new ArrayList<Integer>();
        for (int i = 0; i <= 9; i++) {
            list.add(i);
        }
        for (int i = 0; i <= 9; i++) {
            list.add(i);
        }
        lock = new Object();
    }

    private void initWheel(Context context, WheelView wheelview) {

        wheelview.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
        wheelview.setCurrentItem(0);
        wheelview.setCyclic(true);
        wheelview.setInterpolator(new LinearInterpolator());
    }

    private void initHundredWheel(Context context, WheelView wheelview) {

        wheelview.setViewAdapter(new NumericWheelAdapter(context, 0, 1));
        wheelview.setCurrentItem(0);
        wheelview.setCyclic(true);
        wheelview.setInterpolator(new LinearInterpolator());
    }

    public void updateBatteryLevel(int level) {
        synchronized (lock) {
            hundred_old = hundred;
            ten_old = ten;
            num_old = num;
            // The hundreds wheel scrolls by one step only when its digit becomes 1; a drop back to
            // 0 hides it and leaves the correction to the handler.
            if (level / 100 > 0) {
                hundred = level / 100;
                if (hundred == 1 && hundred != hundred_old) {
                    hundredList.scroll(1, time);
                    hundred_old = hundred;
                }
                hundredList.setVisibility(View.VISIBLE);
            } else {
                hundred = 0;
                hundredList.setVisibility(View.GONE);
            }
            // Any level of 10 or more keeps the tens wheel visible, so 100 shows a 0 in the tens
            // place.
            if (level / 10 > 0) {
                ten = (level / 10) % 10;
                tenList.setVisibility(View.VISIBLE);
                if (ten != ten_old) {
                    postValue(tenList, ten_old, ten);
                    ten_old = ten;
                }
            } else {
                ten = 0;
                tenList.setVisibility(View.GONE);
            }
            num = level % 10;
            if (num != num_old) {
                postValue(numList, num_old, num);
                num_old = num;
            }
            // The level itself is the message code, and each update queues its own message, so
            // rapid updates are corrected one after another in order.
            handler.sendEmptyMessageDelayed(level, time_check);
        }
    }

    /**
     * Sets each wheel directly to the digit of the level in the message, covering scrolls that
     * ended on another item or wheels that never scrolled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int level = msg.what;
            int level_hundred = level / 100;
            int level_ten = (level / 10) % 10;
            int level_num = level % 10;
            if (level_hundred != hundredList.getCurrentItem()) {
                hundredList.setCurrentItem(level_hundred);
            }
            if (level_ten != tenList.getCurrentItem()) {
                tenList.setCurrentItem(level_ten);
            }
            if (level_num != numList.getCurrentItem()) {
                numList.setCurrentItem(level_num);
            }
        }
    };

    /**
     * Chooses the shorter signed step count between the two copies of each digit; for old 8 and
     * new 1 the candidates are 3 and -7, so it scrolls 3 through 9 and 0, and for old 2 and new 9
     * it picks -3 over 7.
     */
    public void postValue(WheelView wheel, int old, int newval) {
        int i = list.indexOf(old);
        int j = list.lastIndexOf(old);
        int m = list.indexOf(newval);
        int n = list.lastIndexOf(newval);

        int bar = m - i;
        // On a tie the later copy wins; old 0 and new 5 gives 5 either way.
        if (Math.abs(m - i) >= Math.abs(n - i)) {
            bar = n - i;
        }
        int baz;
        if (Math.abs(m - j) >= Math.abs(n - j)) {
            baz = n - j;
        } else {
            baz = m - j;
        }
        if (Math.abs(bar) >= Math.abs(baz)) {
            bar = baz;
        }
        wheel.scroll(bar, time);
    }
}
