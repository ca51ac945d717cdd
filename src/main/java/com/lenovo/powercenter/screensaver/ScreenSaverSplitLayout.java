/*
 * A screen-saver panel that shows the battery level as a number, a progress image raised in
 * proportion to the level, a repeating charge animation, and three arrows lit one after another.
 * An endless alpha animation on the arrow frame posts a message to the Handler on each repeat. The
 * Handler then steps the arrows through a four-state cycle. showBattery updates the level
 * graphics, and setAvalibleTime fills the status text.
 */
package com.lenovo.powercenter.screensaver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;

public class ScreenSaverSplitLayout extends FrameLayout {
    private final Bitmap mBatteryRawBitmap;
    private final ImageView mBatteryChargeAnim;
    private final ImageView mBatteryBg;
    private final int mRawHeight;
    private final TextView mRemainTimeText;
    private final Context mContext;
    private int mNewImageHeight;
    private int mPreviousLevel;
    private final Drawable mArrowGrey;
    private final Drawable mArrowLight;
    private final ImageView mArrow1, mArrow2, mArrow3;
    private final ImageView[] mImageViewArray;
    private int mCurrentArrowId = 0;
    private final RelativeLayout mArrowAnimFrame;
    private TextView mPowerLevel = null;

    public ScreenSaverSplitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflate(context, R.layout.screen_saver_split_layout, this);

        mBatteryChargeAnim = (ImageView) this.findViewById(R.id.battery_charging_anim);
        mBatteryBg = (ImageView) this.findViewById(R.id.battery_progress);
        mRemainTimeText = (TextView) this.findViewById(R.id.time_remaining);
        mPowerLevel = (TextView) this.findViewById(R.id.power_level);
        // mutate gives these drawables their own state, so changes to them leave other users of
        // the same resources untouched.
        mArrowGrey = getResources().getDrawable(R.drawable.screen_saver_arrows_grey).mutate();
        mArrowLight = getResources().getDrawable(R.drawable.screen_saver_arrows_w).mutate();

        mArrow1 = (ImageView) findViewById(R.id.arrow_1);
        mArrow2 = (ImageView) findViewById(R.id.arrow_2);
        mArrow3 = (ImageView) findViewById(R.id.arrow_3);

        mImageViewArray = new ImageView[] {
                mArrow1, mArrow2, mArrow3
        };
        mArrowAnimFrame = (RelativeLayout) this.findViewById(R.id.arrow_anim_frame);

        // 箭头区域透明度在0.8和1之间往复变化
        AlphaAnimation ani = new AlphaAnimation(0.8F, 1F);
        ani.setDuration(500);
        ani.setRepeatCount(Animation.INFINITE);
        ani.setRepeatMode(Animation.REVERSE);
        // Each reversal, every 500 ms, fires onAnimationRepeat, which moves the arrow cycle one
        // step through mHandler.
        ani.setAnimationListener(new ScreenSaverAnimListener());
        ani.setInterpolator(new DecelerateInterpolator());
        mArrowAnimFrame.startAnimation(ani);

        mBatteryRawBitmap = BitmapFactory.decodeResource(mContext.getResources(),
              R.drawable.clock_power_info_progress_bg);
        // The decoded bitmap is used only for its height, which is the full travel distance of
        // both fill animations.
        mRawHeight = mBatteryRawBitmap.getHeight();
        // -1 lets the first showBattery call with any other level go through.
        mPreviousLevel = -1;
    }

    // 可供剩余时间
    public void setAvalibleTime() {
        BatteryInfo info = BatteryInfo.getInstance();
        int promptCase = PowerNotificationManager.getPromptCase(info.isStatusCharging(),
                info.isStatusFull() && info.isConnected());

        // The text is the status and the tip for the chosen prompt case, joined by " : ".
        mRemainTimeText.setText(PowerNotificationManager.getChargeStatusText(mContext, promptCase) + " : "
                + PowerNotificationManager.getTipText(mContext, promptCase));
    }

    // 绘制飞翔的箭头
    private class ScreenSaverAnimListener implements Animation.AnimationListener {

        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
            // The step is posted to mHandler, which runs it on the looper of the thread that built
            // this view.
            mHandler.sendEmptyMessage(0);
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Cycle: state 0 sets all arrows grey, 1 lights the first arrow, 2 the second
                    // and 3 the third, then it returns to 0. The light therefore runs across the
                    // three arrows and then pauses on all grey.
                    if (mCurrentArrowId == 3) {
                        mImageViewArray[0].setImageDrawable(mArrowGrey);
                        mImageViewArray[1].setImageDrawable(mArrowGrey);
                        mImageViewArray[2].setImageDrawable(mArrowLight);
                        mCurrentArrowId = 0;
                    } else if (mCurrentArrowId == 2) {
                        mImageViewArray[0].setImageDrawable(mArrowGrey);
                        mImageViewArray[1].setImageDrawable(mArrowLight);
                        mImageViewArray[2].setImageDrawable(mArrowGrey);
                        mCurrentArrowId = 3;
                    } else if (mCurrentArrowId == 1) {
                        mImageViewArray[0].setImageDrawable(mArrowLight);
                        mImageViewArray[1].setImageDrawable(mArrowGrey);
                        mImageViewArray[2].setImageDrawable(mArrowGrey);
                        mCurrentArrowId = 2;
                    } else if (mCurrentArrowId == 0) {
                        mImageViewArray[0].setImageDrawable(mArrowGrey);
                        mImageViewArray[1].setImageDrawable(mArrowGrey);
                        mImageViewArray[2].setImageDrawable(mArrowGrey);
                        mCurrentArrowId = 1;
                    }
                    break;
                case 1:
                    // Message 1 broadcasts the stop-charging action with no extras.
                    Intent intent = new Intent();
                    intent.setAction("com.lenovo.powercenter.action.STOP_CHARGING");
                    mContext.sendBroadcast(intent);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 显示充电动画
     * */
    public void showBattery(int level) {
        // The number is refreshed on every call, even when the level has not changed.
        mPowerLevel.setText(String.valueOf(level));

        if (mPreviousLevel == level) {
            return;
        }
        mPreviousLevel = level;
        // At 100 or more, the fill's animation is cleared and the charge animation is left as it
        // is.
        if (level >= 100) {
            mBatteryBg.clearAnimation();
            return;
        }
        // Example: raw height 200 and level 37 give 74, so the fill moves from 200 to 126 pixels
        // below its layout position. Level 0 is raised to one pixel so that the end offset differs
        // from the start.
        mNewImageHeight = mRawHeight * level / 100;
        if (mNewImageHeight == 0) {
            mNewImageHeight = 1;
        }
        TranslateAnimation ani = new TranslateAnimation(0, 0, mRawHeight, mRawHeight
                - mNewImageHeight);
        // A 1 ms run with fill-after puts the image at its final offset almost at once.
        ani.setDuration(1);
        ani.setRepeatCount(0);
        ani.setFillAfter(true);
        mBatteryBg.setAnimation(ani);
        showChargeAnimation(level);
        return;
    }

    /** 
     * 充电白色跳动动画
     * */
    private void showChargeAnimation(int level) {
        TranslateAnimation ani = new TranslateAnimation(0, 0, mRawHeight, mRawHeight
                - mNewImageHeight);
        // Integer math: a height of 74 out of 200 gives 1110 ms, and 40 out of 200 gives 600,
        // which is raised to the 1000 ms minimum.
        long duration = 3000 * mNewImageHeight / mRawHeight; // 图片高度越高，动作时间越长
        if (duration < 1000) {
            duration = 1000;
        }
        ani.setDuration(duration);
        // The charge animation restarts from the bottom on each cycle and runs until it is
        // cleared.
        ani.setRepeatCount(Animation.INFINITE);
        if (level < 100) {
            mBatteryChargeAnim.setAnimation(ani);
        } else {
            mBatteryChargeAnim.clearAnimation();
        }
    }
}
