/*
 * Extends TabHost so that, after setOpenAnimation(true), each setCurrentTab slides the old tab's
 * view out and the new one in. addTab keeps its own tab count, which dispatchAnimation uses to
 * spot a jump between the first and last tab. Callers may set a left or right gesture flag before
 * switching. A set flag overrides the index-based direction, and both flags are cleared after each
 * animated switch. With animation off, switching behaves as in plain TabHost and the flags are
 * left as they were.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.utils.PowerLog;

public class AnimationTabHost extends TabHost {
    private static final String TAG = "AnimationTabHost";

    private static final int ANIMATION_IN = 0x00;
    private static final int ANIMATION_OUT = 0x01;
    private static final int TAB_COUNTER = 3;

    private boolean mIsGestureToLeft = false;
    private boolean mIsGestureToRight = false;
    private boolean mIsOpenAnimation = false;
    private final Animation mSlideLeftIn;
    private final Animation mSlideLeftOut;
    private final Animation mSlideRightIn;
    private final Animation mSlideRightOut;

    private int mTabCount;

    public AnimationTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        mSlideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
        mSlideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
        mSlideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
    }

    @Override
    public void addTab(TabSpec tabSpec) {
        mTabCount++;
        super.addTab(tabSpec);
    }

    public int getTabCount() {
        return mTabCount;
    }

    @Override
    public void setCurrentTab(int newTabIndex) {
        if (!mIsOpenAnimation) {
            super.setCurrentTab(newTabIndex);
        } else {

            // Read before super.setCurrentTab changes it, so both dispatch calls compare against
            // the tab being left.
            int mCurrentTabID = this.getCurrentTab();

            // animate the old tab out, switch, then animate the new tab in
            dispatchAnimation(newTabIndex, mCurrentTabID, ANIMATION_IN);
            // Between the two dispatch calls getCurrentView() changes from the old tab's view to
            // the new one, so the first call animates the outgoing view and the second the
            // incoming view.
            super.setCurrentTab(newTabIndex);
            dispatchAnimation(newTabIndex, mCurrentTabID, ANIMATION_OUT);

            mIsGestureToLeft = false;
            mIsGestureToRight = false;
        }
    }

    public void setGestureToLeft(boolean isGestureToLeft) {
        this.mIsGestureToLeft = isGestureToLeft;
    }

    public void setGestureToRight(boolean isGestureToRight) {
        this.mIsGestureToRight = isGestureToRight;
    }

    public void setOpenAnimation(boolean isOpenAnimation) {
        mIsOpenAnimation = isOpenAnimation;
    }

    /**
     * ANIMATION_IN starts the chosen pair's "out" animation, because setCurrentTab sends it while
     * the old view is still current. ANIMATION_OUT starts the "in" animation on the new view. Any
     * other state value does nothing.
     */
    private void dispatchAnimation(int newTabIndex, int currentTabIndex, int animationState) {
        boolean isAnimationIn = true;

        if (animationState == ANIMATION_IN || animationState == ANIMATION_OUT) {

            isAnimationIn = animationState == ANIMATION_IN ? true : false;

            // A left gesture is tested first, so it wins if both flags are true.
            if (mIsGestureToLeft) {
                PowerLog.d(TAG, "mIsGestureToLeft");
                getCurrentView().startAnimation(isAnimationIn ? mSlideLeftOut : mSlideLeftIn);
            } else if (mIsGestureToRight) {
                PowerLog.d(TAG, "mIsGestureToRight");
                getCurrentView().startAnimation(isAnimationIn ? mSlideRightOut : mSlideRightIn);
            } else {
                // With three tabs, going from 2 to 0 slides right and 0 to 2 slides left.
                // Otherwise a higher new index slides left (0 to 1) and a lower one slides right.
                // Staying on the same index starts nothing.
                if (currentTabIndex == mTabCount - 1 && newTabIndex == 0) {
                    PowerLog.d(TAG, "currentTab == (mTabCount - 1) && tabIndex == 0");
                    getCurrentView().startAnimation(isAnimationIn ? mSlideRightOut : mSlideRightIn);
                } else if (currentTabIndex == 0 && newTabIndex == mTabCount - 1) {
                    PowerLog.d(TAG, "currentTab == 0 && tabIndex == (mTabCount - 1)");
                    getCurrentView().startAnimation(isAnimationIn ? mSlideLeftOut : mSlideLeftIn);
                } else if (newTabIndex > currentTabIndex) {
                    PowerLog.d(TAG, "tabIndex > currentTab");
                    getCurrentView().startAnimation(isAnimationIn ? mSlideLeftOut : mSlideLeftIn);
                } else if (newTabIndex < currentTabIndex) {
                    PowerLog.d(TAG, "tabIndex < currentTab");
                    getCurrentView().startAnimation(isAnimationIn ? mSlideRightOut : mSlideRightIn);
                }
            }
        }
    }
}
