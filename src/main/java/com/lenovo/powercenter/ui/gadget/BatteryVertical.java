/*
 * Draws a vertical battery gauge whose fill image slides to the charge level. setCapacityDelimit
 * picks red images and text at 20 or less and green above, and decodes only the fill drawable's
 * bounds into mBitmapOptions. setCapacityAni turns that stored height into the slide distance, so
 * it relies on an earlier setCapacityDelimit call. setCharging shows or hides the charging flash.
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

public class BatteryVertical extends FrameLayout {

    private float mDensity = 1;

    private final ImageView mImgBatteryPower;
    private final ImageView mImgBatteryFlash;
    private final TextView mPowerChargeValue;
    private final TextView mPowerPercentFlag;
    private final Context mContext;
    /**
     * inJustDecodeBounds makes each decode fill in outWidth and outHeight without allocating a
     * bitmap. Until the first decode, outHeight is 0 and the slide has no length.
     */
    private final BitmapFactory.Options mBitmapOptions;

    public BatteryVertical(Context context, AttributeSet attrset) {
        super(context, attrset);
        mContext = context;
        inflate(context, R.layout.v2_battery_vertical, this);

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

        int densityRadio = 3;

        // 3 / mDensity is float division, so at density 2.0 a 300-pixel height becomes 300 / 1.5 =
        // 200.
        height = (int) (height / (densityRadio / mDensity));

        // The Y offset is the empty share of the height. Going from 20 to 80 percent with height
        // 200 moves the image from 160 to 40, raising it by 120 pixels.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, height * (100 - oldValue) / 100, height
                * (100 - newValue) / 100);

        // Integer arithmetic gives 20 ms per percentage point: 1200 ms for a 60-point change, and
        // 0 ms when both values are equal.
        translateAnimation.setDuration(2000 * Math.abs(newValue - oldValue) / 100);
        translateAnimation.setFillAfter(true);
        mImgBatteryPower.setAnimation(translateAnimation);
    }

    public void setCapacityDelimit(int capacity) {
        if (capacity <= 20) {
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.v2_homepage_chargingball_atome_red,
                    mBitmapOptions);
            mPowerChargeValue.setTextColor(0xffff0000);
            mPowerPercentFlag.setTextColor(0xffff0000);
            mImgBatteryPower.setBackgroundResource(R.drawable.v2_homepage_chargingball_atome_red);
            mImgBatteryFlash.setImageResource(R.drawable.v2_homepage_charging_red);
        } else {
            BitmapFactory.decodeResource(mContext.getResources(), R.drawable.v2_homepage_chargingball_atome_green,
                    mBitmapOptions);
            mPowerChargeValue.setTextColor(0xffffffff);
            mPowerPercentFlag.setTextColor(0xffffffff);
            mImgBatteryPower.setBackgroundResource(R.drawable.v2_homepage_chargingball_atome_green);
            mImgBatteryFlash.setImageResource(R.drawable.v2_homepage_charging);
        }
    }

    public void setCharging(boolean charging) {
        mImgBatteryFlash.setVisibility(charging ? View.VISIBLE : View.GONE);
    }

}
