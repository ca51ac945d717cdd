/*
 * Keeps a single floating overlay window for the cleanup animation in static fields shared by all
 * callers. addView wraps the animation in an AbsoluteLayout and adds it to the window manager as a
 * full-screen system alert. It then posts a Locate task that moves the animation over the given
 * bounds once the view has a size. When its frames end, ClearAnimation calls hideView and then
 * removeView, which make the view invisible and detach it. addView and removeView are synchronized
 * on the class, and a second addView while an overlay exists does nothing.
 */
package com.lenovo.powercenter.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.lenovo.powercenter.utils.PowerLog;

public class ClearAppViewManager {

    /**
     * The animation view currently placed, or null when none is.
     */
    private static View mAnimationView = null;
    /**
     * The AbsoluteLayout added to the window. Non-null means an overlay is showing, which turns
     * further addView calls into no-ops.
     */
    private static View mFloatView     = null;

    public static synchronized void addView(final Context context, final Rect rect, final ClearAnimation flashView) {

        if(mFloatView != null) {

            return;
        }

        // If an earlier animation view is still set, that one is reused and the new flashView is
        // ignored.
        if(mAnimationView == null) {

            mAnimationView = flashView;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        AbsoluteLayout absoluteLayout = new AbsoluteLayout(context);

        absoluteLayout.addView(mAnimationView);

        mFloatView = absoluteLayout;

        // Posting defers the centring until the view has been laid out and getWidth and getHeight
        // are no longer 0.
        mAnimationView.post(new Locate(context, rect, mAnimationView));

        // Adding to the AbsoluteLayout gave the child AbsoluteLayout.LayoutParams, so the cast
        // holds. x and y are still 0 here because Locate has not run yet.
        final AbsoluteLayout.LayoutParams flashParams = (AbsoluteLayout.LayoutParams) mAnimationView.getLayoutParams();

        try {

            windowManager.addView(mFloatView, ClearAppViewManager.getWindowLayoutParams(flashParams.x, flashParams.y));
        } catch (RuntimeException e) {

            // Undoes the partial setup and rethrows, so a later addView can try again.
            // mAnimationView stays set and will be reused.
            absoluteLayout.removeView(mAnimationView);

            mFloatView = null;

            throw e;
        }

    }

    public static WindowManager.LayoutParams getWindowLayoutParams(final int x, final int y) {

        final WindowManager.LayoutParams wLayoutParams = new WindowManager.LayoutParams();

        // A system alert window draws over other apps and needs the SYSTEM_ALERT_WINDOW
        // permission.
        wLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        wLayoutParams.flags = WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING;

        wLayoutParams.format = PixelFormat.TRANSLUCENT;

        // The window fills the screen and is translucent, so only the animation shows and Locate
        // positions it inside this full-size layout.
        wLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        wLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        wLayoutParams.gravity = Gravity.CENTER;


        wLayoutParams.x = x;

        wLayoutParams.y = y;

        return wLayoutParams;
    }

    public static void hideView() {

        // Not synchronized. INVISIBLE hides the view but leaves it attached until removeView runs.
        if(mAnimationView != null) {

            mAnimationView.setVisibility(View.INVISIBLE);
        }
    }

    public static synchronized void removeView(final Context context) {

        if(mAnimationView == null) {

            return;
        }

        if(mFloatView == null) {

            return;
        }

        // These checks make a repeat or early call a no-op.
        if(mFloatView instanceof ViewGroup == false) {

            return;
        }

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        try {

            ((ViewGroup) mFloatView).removeView(mAnimationView);

            // The child is detached and both fields are cleared, which lets the next addView start
            // from scratch. An exception here is logged, not rethrown.
            mAnimationView = null;

            windowManager.removeView(mFloatView);

            mFloatView = null;
        } catch (Exception e) {

            PowerLog.e("CleanAppViewManager", e.getMessage(), e);

        }
    }

    // Centers the view on the given source bounds once it has been laid out.
    private static final class Locate implements Runnable {

        /**
         * Bounds to centre on, taken from the intent's source bounds.
         */
        private final Rect mRect;
        private final View mView;

        public Locate(final Context context, final Rect rect, final View view) {

            this.mRect = rect;

            this.mView = view;
        }

        /**
         * Centres the view on the rectangle and shifts it up by the top of the visible display
         * frame. A centre of (300, 500), a 200 x 100 view and a frame top of 50 give x = 300 - 100
         * = 200 and y = 500 - 50 - 50 = 400.
         */
        @Override
        public final void run() {

            final Rect localRect = new Rect();

            this.mView.getWindowVisibleDisplayFrame(localRect);

            final int x = this.mRect.centerX() - this.mView.getWidth() / 2;

            final int y = this.mRect.centerY() - this.mView.getHeight() / 2 - localRect.top;

            final AbsoluteLayout.LayoutParams localLayoutParams = (AbsoluteLayout.LayoutParams) this.mView.getLayoutParams();

            localLayoutParams.x = x;

            localLayoutParams.y = y;

            // Setting the params again makes the AbsoluteLayout lay the view out at the new
            // position.
            this.mView.setLayoutParams(localLayoutParams);
        }
    }

}
