/*
 * Shows a horizontal battery with a percentage number, a fill image that slides sideways and a
 * charging icon. setCapacity writes the number, switches to red images and text at 20 or less and
 * green above, and decodes only the fill drawable's bounds into mOptions. setCapacityAnim sizes
 * its slide from that width, so it needs setCapacity first. destroy cancels the slide and nulls
 * the text view references, so setCapacity must not be called after it.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.powercenter.R;

public class ChargingBatteryView extends FrameLayout {
    private final ImageView mPowerChargeIcon;
    private final ImageView mPowerBatteryCapacityView;
    private TextView mPowerChargeValue;
    private TextView mPowerPercentFlag;
    /**
     * Kept so destroy can cancel the slide started by setCapacityAnim; each call replaces it.
     */
    private TranslateAnimation mTranslateAnimation;
    private final Context mContext;
    private final BitmapFactory.Options mOptions;
    private float mDensity = 1;

    public ChargingBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        inflate(context, R.layout.v2_charging_battery, this);
        mPowerChargeValue = (TextView) findViewById(R.id.power_charge_value);
        mPowerPercentFlag = (TextView) findViewById(R.id.power_percent_flag);
        mPowerChargeIcon = (ImageView) findViewById(R.id.power_charge_icon);
        mPowerBatteryCapacityView = (ImageView) findViewById(R.id.power_battery_capacity_view);
        mOptions = new BitmapFactory.Options();
        mOptions.inJustDecodeBounds = true;
        mDensity = getResources().getDisplayMetrics().density;

    }

    public void destroy() {
        if (null != mTranslateAnimation) {
            mTranslateAnimation.cancel();
            mTranslateAnimation = null;
        }
        mPowerChargeValue = null;
        mPowerPercentFlag = null;
        destoryView(mPowerChargeIcon);
        destoryView(mPowerBatteryCapacityView);
    }

    public void setCapacity(int capacity) {
        mPowerChargeValue.setText(String.valueOf(capacity));

        if (capacity <= 20) {
            BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.v2_num2_red, mOptions);
            mPowerChargeValue.setTextColor(0xffff0000);
            mPowerPercentFlag.setTextColor(0xffff0000);
            mPowerBatteryCapacityView.setBackgroundResource(R.drawable.v2_num2_red);
            mPowerChargeIcon.setImageResource(R.drawable.v2_homepage_charging_red);
        } else {
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.v2_num2_green, mOptions);
            mPowerChargeValue.setTextColor(0xffffffff);
            mPowerPercentFlag.setTextColor(0xffffffff);
            mPowerBatteryCapacityView.setBackgroundResource(R.drawable.v2_num2_green);
            mPowerChargeIcon.setImageResource(R.drawable.v2_homepage_charging);
        }
    }

    public void setCapacityAnim(int pvevCapacity, int curCapacity) {
        
        int width = mOptions.outWidth;

        int densityRadio = 3;

        // Scales the decoded width by density / 3: a width of 300 stays 300 at density 3.0 and
        // becomes 200 at 2.0.
        width = (int) (width / (densityRadio / mDensity));
        // The X offset is minus the empty share of the width, so higher capacity moves the fill
        // right. From 50 to 70 percent with width 300, it goes from -150 to -90 over 2000 * 20 /
        // 100 = 400 ms.
        mTranslateAnimation = new TranslateAnimation(-width * (100 - pvevCapacity) / 100, -width * (100 - curCapacity)
                / 100,
                0, 0);
        mTranslateAnimation.setDuration(2000 * Math.abs(curCapacity - pvevCapacity) / 100);
        // Keeps the fill at its final offset after the animation ends instead of returning it to
        // 0.
        mTranslateAnimation.setFillEnabled(true);
        mTranslateAnimation.setFillAfter(true);
        mPowerBatteryCapacityView.startAnimation(mTranslateAnimation);
    }

    public void setCharge(boolean charge) {
        mPowerChargeIcon.setVisibility(charge ? View.VISIBLE : View.GONE);
    }

    private void destoryView(final View v) {
        if (null != v) {
            v.destroyDrawingCache();
        }
    }
}
