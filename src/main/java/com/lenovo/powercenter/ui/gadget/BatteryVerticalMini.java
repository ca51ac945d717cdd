/*
 * Shows a small vertical battery ball whose fill slides to the charge level. setCapacityDelimit
 * switches ball image, flash icon and text colour between red (20 percent or less) and green. It
 * also records the ball's decoded bounds in mBitmapOptions. setCapacityAni converts the recorded
 * height into slide offsets, so it depends on a prior setCapacityDelimit call, and setCharging
 * toggles the flash icon.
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

public class BatteryVerticalMini extends FrameLayout {

    private float mDensity = 1;

    private final ImageView mImgBatteryPower;
    private final ImageView mImgBatteryFlash;
    private final TextView mPowerChargeValue;
    private final TextView mPowerPercentFlag;
    private final Context mContext;
    private final BitmapFactory.Options mBitmapOptions;

    public BatteryVerticalMini(Context context, AttributeSet attrset) {
        super(context, attrset);
        mContext = context;
        inflate(context, R.layout.v2_battery_vertical_mini, this);

        mImgBatteryPower = (ImageView) findViewById(R.id.img_battery_power);
        mImgBatteryFlash = (ImageView) findViewById(R.id.img_battery_flash);
        mPowerChargeValue = (TextView) findViewById(R.id.power_charge_value);
        mPowerPercentFlag = (TextView) findViewById(R.id.power_percent_flag);
        mBitmapOptions = new BitmapFactory.Options();
        mBitmapOptions.inJustDecodeBounds = true;
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setCapacityAni(int oldValue, int newValue) {
        int height = mBitmapOptions.outHeight;

        // Except at a density of exactly 1.5, the height is multiplied by density * 2 / 3 and
        // truncated back to int. For example, 300 becomes 400 at density 2.0 and 600 at 3.0. At
        // 1.5 that factor would be 1 anyway.
        if (mDensity != 1.5) {
            int densityRadio = 2;
            height *= (mDensity * densityRadio / 3);
        }

        // Offsets are the uncharged fraction of the height, so a larger new value moves the ball
        // up. From 50 to 75 percent with height 400, it goes from 200 to 100.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, height * (100 - oldValue) / 100, height
                * (100 - newValue) / 100);

        // 20 ms per percentage point of change. Fill-after holds the ball at the new level when
        // the slide ends.
        translateAnimation.setDuration(2000 * Math.abs(newValue - oldValue) / 100);
        translateAnimation.setFillAfter(true);
        mImgBatteryPower.setAnimation(translateAnimation);
    }

    public void setCapacityDelimit(int capacity) {
        if (capacity <= 20) {
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.v2_ball_red, mBitmapOptions);
            mPowerChargeValue.setTextColor(0xffff0000);
            mPowerPercentFlag.setTextColor(0xffff0000);
            mImgBatteryPower.setBackgroundResource(R.drawable.v2_ball_red);
            mImgBatteryFlash.setImageResource(R.drawable.v2_homepage_charging_red);
        } else {
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.v2_ball_green, mBitmapOptions);
            mPowerChargeValue.setTextColor(0xffffffff);
            mPowerPercentFlag.setTextColor(0xffffffff);
            mImgBatteryPower.setBackgroundResource(R.drawable.v2_ball_green);
            mImgBatteryFlash.setImageResource(R.drawable.v2_homepage_charging);
        }
    }

    public void setCharging(boolean charging) {
        mImgBatteryFlash.setVisibility(charging ? View.VISIBLE : View.GONE);
    }

}
