/*
 * Scrolls the layout's own content horizontally through its children, with mCurScreen as the
 * single source of truth for the current page. While a finger moves, touch events shift the scroll
 * offset 1:1. On release, the finger's speed or the nearest page boundary chooses a target, and
 * snapToScreen starts a Scroller that computeScroll advances frame by frame. onMeasure reapplies
 * mCurScreen after a size change, so the same page stays in view.
 */
package com.lenovo.powercenter.screensaver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one page as wide as the layout each. A drag or fling sideways
 * moves to the neighbouring page, and each move to another page is reported to the
 * OnViewChangeListener with the new page's index.
 */
public class HorizonalScrollLayout extends ViewGroup {
    /**
     * Threshold in pixels per second, because onTouchEvent computes velocity over 1000 ms; slower
     * releases snap to the nearest page instead of flipping.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mLastMotionX;
    private int mCurScreen = 0;
    private OnViewChangeListener mOnViewChangeListener;

    public HorizonalScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        mOnViewChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is measured with the layout's own specs, which makes each one exactly one
            // layout-width wide.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Keeps the current page aligned after a width change, e.g. page 2 at width 720 scrolls to
        // x = 1440.
        scrollTo(mCurScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(left, 0, left + width, child.getMeasuredHeight());
            left += width;
        }
    }

    @Override
    public void computeScroll() {
        // Returns true while the animation runs; postInvalidate schedules another draw, which
        // calls computeScroll again until the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    public void snapToScreen(int whichScreen) {
        // Clamps to the valid page range; with no children, min(x, -1) followed by max(0, ...)
        // gives page 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration equals the distance in pixels as milliseconds: at width 720, scrollX 900
        // and target page 1, delta is -180, so the animation lasts 180 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        invalidate();
        // The listener fires only when the page index actually changes; a snap back to the same
        // page is silent.
        if (whichScreen != mCurScreen) {
            mCurScreen = whichScreen;
            if (mOnViewChangeListener != null) {
                mOnViewChangeListener.OnViewChange(mCurScreen);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One tracker lives from the first event until release, when it is recycled and set to
        // null.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching down during a snap stops the animation where it is, so the drag
                // continues from the visible offset.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left (x decreasing) gives a positive delta, which scrolls the
                // content toward the next page.
                scrollBy((int) (mLastMotionX - x), 0);
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                // A positive X velocity means the finger was moving right, which goes to the
                // previous page; the clamp in snapToScreen stops it at page 0.
                if (velocityX > SNAP_VELOCITY) {
                    snapToScreen(mCurScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY) {
                    snapToScreen(mCurScreen + 1);
                } else {
                    int width = getWidth();
                    // Rounds to the nearest page: at width 720 and scrollX 1000, (1000 + 360) /
                    // 720 = 1. A zero width keeps the current page and avoids division by zero.
                    snapToScreen(width == 0 ? mCurScreen : (getScrollX() + width / 2) / width);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            default:
                break;
        }
        // Consuming every event, including ACTION_DOWN, is what makes the later MOVE and UP events
        // reach this view.
        return true;
    }
}
