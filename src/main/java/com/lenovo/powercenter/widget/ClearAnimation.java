/*
 * A view that plays a one-shot frame animation and takes its overlay window down when the
 * animation ends. The constructor inflates the layout and takes the AnimationDrawable from its
 * image view. Attaching to a window starts the animation and schedules ClearAppViewManager to hide
 * and remove the overlay after the summed frame durations.
 */
package com.lenovo.powercenter.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.powercenter.R;

public class ClearAnimation extends LinearLayout {

    /**
     * Kept for the delayed removal, which needs a Context to reach the window manager.
     */
    private final Context      mContext;

    // core animation
    private final AnimationDrawable mAnimationDrawable;

    public ClearAnimation(final Context context) {

        super(context);
        this.mContext = context;

        final View container = inflate(context, R.layout.power_clear_animation, null);
        addView(container);

        final ImageView clearAnimationView = (ImageView) findViewById(R.id.clear_rotate_anim);

        clearAnimationView.setImageResource(R.drawable.power_clear_animation);

        // The cast relies on the power_clear_animation drawable being an animation list; any other
        // drawable type fails here with ClassCastException.
        mAnimationDrawable = (AnimationDrawable) clearAnimationView.getDrawable();
    }

    private void removeAnimationView() {

        // get animation duration time
        final int frameCount = mAnimationDrawable.getNumberOfFrames();
        // Total play time is the sum of the frame durations: ten frames of 50 ms give a 500 ms
        // delay before removal.
        int delayedTime = 0;

        for (int i = 0; i < frameCount; i++) {

            delayedTime += mAnimationDrawable.getDuration(i);
        }

        // The Handler binds to the calling thread's Looper, the UI thread when called from
        // onAttachedToWindow, so removal also runs on the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                ClearAppViewManager.hideView();
                ClearAppViewManager.removeView(mContext);
            }
        }, delayedTime);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        // clear_rotate_anim
        mAnimationDrawable.start();
        // Scheduling from attach rather than from the constructor ties the delay to when the
        // animation actually starts.
        removeAnimationView();
    }

}
