/*
 * Shows a charging panel with an icon, a label, a row of five arrows and a status line, switched
 * by setStatus between waiting, charging and completed. In the charging state the arrow frame runs
 * a reversing alpha pulse. Each repeat of the pulse calls onAnimationRepeat, which posts
 * ARROW_MOVE so the handler advances the arrow sweep one step. The waiting and completed states
 * clear both animations, which stops the sweep, and waiting also resets the arrows. destroy nulls
 * the views and drawables the other methods use, so it must come last.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;

public class ChargingView extends LinearLayout implements
        Animation.AnimationListener {

    /**
     * Values accepted by setStatus(int); any other value leaves the view unchanged.
     */
    public static final int STATUS_WAITTING = 0;
    public static final int STATUS_CHARGING = 1;
    public static final int STATUS_COMPLETED = 2;

    private final ImageView charging_icon;
    private final TextView charging_label;
    private final ImageView charging_img_1;
    private final ImageView charging_img_2;
    private final ImageView charging_img_3;
    private final ImageView charging_img_4;
    private final ImageView charging_img_5;
    private final LinearLayout frame;
    private TextView charging_status;
    private ImageView[] imageViewArray;
    private Drawable arraw_grey;
    private Drawable arraw_light;
    private Drawable arraw_move;
    private Drawable charge_low;
    private Drawable charge_low_charging;

    private String charging_completed;
    private String charging_waiting;
    private static final int ARROW_MOVE = 0x0;
    /**
     * Step counter of the arrow sweep, from 0 to 5. The handler advances it and setWaittingStatus
     * resets it.
     */
    private int current_arrow_id = 0x0;
    private AlphaAnimation alphaAnimation;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, so sweep steps
     * run there after the animation callback returns.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ARROW_MOVE:
                // A full pass takes six steps. From 0, arrow 0 takes the moving image. From 1 to
                // 4, the previous arrow turns light and the next one moving. At 5, all arrows go
                // grey and the counter returns to 0.
                if (current_arrow_id == 5) {
                    for (int i = 0; i < 5; i++) {
                        imageViewArray[i].setImageDrawable(arraw_grey);
                    }
                    current_arrow_id = 0;
                } else {
                    if (current_arrow_id != 0) {
                        imageViewArray[current_arrow_id - 1]
                               .setImageDrawable(arraw_light);
                    }
                    imageViewArray[current_arrow_id].setImageDrawable(arraw_move);
                    current_arrow_id++;
                }
                break;
            }
        }
    };

    public ChargingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.v2_charging_view, this);
        this.setOrientation(LinearLayout.VERTICAL);
        charging_icon = (ImageView) findViewById(R.id.charging_icon);
        charging_label = (TextView) findViewById(R.id.charging_label);
        charging_img_1 = (ImageView) findViewById(R.id.imgcharging1);
        charging_img_2 = (ImageView) findViewById(R.id.imgcharging2);
        charging_img_3 = (ImageView) findViewById(R.id.imgcharging3);
        charging_img_4 = (ImageView) findViewById(R.id.imgcharging4);
        charging_img_5 = (ImageView) findViewById(R.id.imgcharging5);
        frame = (LinearLayout) findViewById(R.id.charging_frame);
        charging_status = (TextView) findViewById(R.id.charging_status);
        imageViewArray = new ImageView[] { charging_img_1, charging_img_2,
                charging_img_3, charging_img_4, charging_img_5 };

        arraw_grey = getResources().getDrawable(R.drawable.v2_arrow_grey);
        arraw_light = getResources().getDrawable(R.drawable.v2_arrow_light);
        arraw_move = getResources().getDrawable(R.drawable.v2_arrow_move);

        // mutate gives these drawables their own state, so changes made to them do not reach other
        // drawables loaded from the same resources.
        arraw_grey.mutate();
        arraw_light.mutate();
        arraw_move.mutate();

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.Charging);
        CharSequence s = a.getText(R.styleable.Charging_android_text);

        charge_low = a.getDrawable(R.styleable.Charging_charge_low);
        charge_low_charging = a.getDrawable(R.styleable.Charging_charge_low_charging);
        a.recycle();
        charging_completed = getResources().getString(R.string.charging_completed);
        charging_waiting = getResources().getString(R.string.charging_waiting);
        // One shared pulse from 0.8 to full opacity, 800 ms each way, repeating forever with this
        // view as listener. While it runs, the arrows step about every 800 ms.
        alphaAnimation = new AlphaAnimation((float) 0.8, 1);
        alphaAnimation.setDuration(800);
        alphaAnimation.setRepeatCount(-1);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setAnimationListener(this);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());

        setIcon(charge_low);
        // Appending "" turns a missing text attribute into the label "null".
        setLabel(s + "");
    }

    public void destroy() {
        destoryView(charging_icon);
        destoryView(charging_label);
        destoryView(charging_img_1);
        destoryView(charging_img_2);
        destoryView(charging_img_3);
        destoryView(charging_img_4);
        destoryView(charging_img_5);
        destoryView(frame);
        charging_status = null;
        imageViewArray = null;
        arraw_grey = null;
        arraw_light = null;
        arraw_move = null;
        charge_low = null;
        charge_low_charging = null;
        charging_completed = null;
        charging_waiting = null;
        // Pending ARROW_MOVE messages are removed along with the cancelled pulse, so no queued
        // step later indexes the nulled imageViewArray.
        alphaAnimation.cancel();
        handler.removeMessages(ARROW_MOVE);
        alphaAnimation = null;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        handler.sendEmptyMessage(ARROW_MOVE);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    public void setIcon(Drawable icon) {
        charging_icon.setImageDrawable(icon);
    }

    public void setIcon(int resource) {
        charging_icon.setImageResource(resource);
    }

    public void setLabel(String label) {
        charging_label.setText(label);
    }

    public void setStatus(boolean isChargeing) {
    }

    public void setStatus(int status) {
        switch (status) {
        case STATUS_WAITTING:
            setWaittingStatus();
            break;
        case STATUS_CHARGING:
            setChargingStatus();
            break;
        case STATUS_COMPLETED:
            setCompleteStatus();
            break;
        }
    }

    private void destoryView(final View v) {
        if (null != v) {
            v.destroyDrawingCache();
        }
    }

    /**
     * INVISIBLE keeps the status line's space while the frame shows. The icon gets its own
     * 0.2-to-1 pulse of 1000 ms and the frame restarts the shared pulse. The arrow counter is not
     * reset here, so the sweep resumes where it stopped.
     */
    private void setChargingStatus() {
        charging_status.setVisibility(INVISIBLE);
        frame.setVisibility(VISIBLE);
        charging_icon.setImageDrawable(charge_low_charging);
        AlphaAnimation animation = new AlphaAnimation(0.2f, 1);
        animation.setDuration(1000);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.REVERSE);
        charging_icon.startAnimation(animation);
        frame.startAnimation(alphaAnimation);
    }

    /**
     * Clearing the frame's animation ends the repeat callbacks, so the arrows freeze where they
     * are while green completed text shows.
     */
    private void setCompleteStatus() {
        frame.setVisibility(View.GONE);
        charging_status.setVisibility(VISIBLE);
        charging_icon.clearAnimation();
        frame.clearAnimation();
        charging_status.setText(charging_completed);
        charging_status.setTextColor(getResources().getColor(R.color.color_green));
        charging_icon.setImageDrawable(charge_low_charging);
    }

    private void setWaittingStatus() {
        charging_icon.clearAnimation();
        frame.clearAnimation();
        frame.setVisibility(View.GONE);
        charging_status.setVisibility(VISIBLE);
        charging_status.setTextColor(getResources().getColor(R.color.color_orange));
        charging_status.setText(charging_waiting);
        charging_icon.setImageDrawable(charge_low);

        // Resetting the counter to 0 with all arrows grey makes the next charging state start the
        // sweep from the first arrow.
        current_arrow_id = 0;
        for (int i = 0; i < 5; i++) {
            imageViewArray[i].setImageDrawable(arraw_grey);
        }
    }
}
