/*
 * A short-lived activity that runs a one-tap cleanup. It always calls the reaper's one-key clear.
 * Then, unless the previous accepted run was within six seconds, it shows a floating animation
 * centred on the launching bounds and clears applications. A run within six seconds only shows a
 * toast. The activity finishes in onCreate on every path, so the animation lives in a window held
 * by ClearAppViewManager rather than in this activity.
 */
package com.lenovo.powercenter.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.utils.AppClearTools;
import com.lenovo.powercenter.utils.PowerLog;

/**
 *         相关PowerSaver的widget动画页面
 */
public class ClearAnimatorActivity extends Activity {

    /**
     * Static, so the throttle spans activity instances within the process. Starting at 0 lets the
     * first run through.
     */
    private static long mPreAnimationTime = 0L;

    private void startAnimation(Context context) {

        try {

            PowerLog.d("ClearAnimatorActivity", "startAnimation started");

            final ClearAnimation animation = new ClearAnimation(context);
            // The source bounds are the screen rectangle the launching intent was sent from;
            // Locate later centres the animation on it.
            final Rect rect = getIntent().getSourceBounds();
            // Failures, including the RuntimeException rethrown by ClearAppViewManager.addView
            // when the window cannot be added, are logged so that onCreate still goes on to the
            // cleanup.
            ClearAppViewManager.addView(context, rect, animation);
        } catch (Exception e) {

            PowerLog.e("WidgetCleanOnekey", e.getMessage(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs before the throttle check, so it happens on throttled taps as well.
        PowerLPSReaper.getInstance().clearInOneKey(true);
        long currTime = System.currentTimeMillis();
        final long diff = currTime - mPreAnimationTime;
        // A tap 6000 ms or less after the last accepted one only shows the restart message, and
        // the timestamp is not updated. With taps at t and t + 4 s, the second is rejected, and a
        // third at t + 7 s is accepted.
        if(diff <= 6000L) {
            final Toast toast = Toast.makeText(this, getString(R.string.restart_clear), Toast.LENGTH_SHORT);
            toast.show();
            finish();
            return;
        }
        mPreAnimationTime = currTime;
        // The application context is used because this activity finishes at once, while the
        // overlay and its delayed removal outlive it.
        Context context = getApplicationContext();
        startAnimation(context);
        AppClearTools.clearApplication(context, 1);
        finish();
    }

    @Override
    protected void onPause() {

        super.onPause();
        PowerLog.d("ClearAnimatorActivity", "startAnimation onPause");

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        PowerLog.d("ClearAnimatorActivity", "startAnimation onDestroy");

    }

}
