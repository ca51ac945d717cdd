/*
 * Shows a floating bubble image in its own system window and, on demand, a full-screen detail
 * window placed at the bubble's position. The window manager and the bubble view are static, so
 * every instance shares them, and each constructor call replaces the shared bubble.
 * createFloatView is the only place the window manager is fetched, so it must run before the close
 * and toggle methods can act. Closing the bubble also closes the detail window and broadcasts a
 * close action.
 */
package com.lenovo.powercenter.bubble;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.R;

public class BubbleUtity {

    private static WindowManager mWindowManager;
    private WindowManager.LayoutParams windowManagerParams = null;
    private DetailsShortCutView mDetaiShortcutWindow;
    private final Context mContext;
    /**
     * Android requires NEW_TASK when starting an activity from a context that is not an Activity.
     * CLEAR_TOP clears any activities above an existing instance.
     */
    private final View.OnClickListener shortcutLister = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(mContext.getApplicationContext(), DetailShortcutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        }
    };
    private static FloatView mFloatView = null;

    /**
     * Static so callers can check without an instance. Returns false before any bubble exists and
     * after closeFloatView clears it.
     */
    public static boolean isBubbleShown() {
        return mFloatView == null ? false : mFloatView.isShown();
    }

    public BubbleUtity(final Context context) {
        mContext = context;
        mFloatView = new FloatView(mContext);
    }

    public void closeDetailShortcutWindow() {
        // Acts only while the window is on screen, so a second call does nothing.
        if (mDetaiShortcutWindow != null && mDetaiShortcutWindow.isShown() && null != mWindowManager) {
            mDetaiShortcutWindow.setVisibility(View.GONE);
            mDetaiShortcutWindow.removeAllViews();
            mWindowManager.removeView(mDetaiShortcutWindow);
            mDetaiShortcutWindow = null;
        }
    }

    public void closeFloatView() {
        if (mFloatView != null && mFloatView.isShown() && null != mWindowManager) {
            mFloatView.setVisibility(View.GONE);
            mWindowManager.removeView(mFloatView);
            mFloatView = null;
            closeDetailShortcutWindow();
            // Tells other components to close the detail page, since its bubble is gone.
            mContext.sendBroadcast(new Intent("com.lenovo.powercenter.BUBBLE_CLOSE_DETAIL_PAGE"));
        }
    }

    public void createFloatView() {
        // set window params
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // This cast requires the constructor's context to be the application object.
        windowManagerParams = ((PowerCenterApplication) mContext).getWindowParams();
        windowManagerParams.type = LayoutParams.TYPE_PHONE;
        windowManagerParams.format = PixelFormat.RGBA_8888;
        // Touches outside the window pass to the windows behind it, and the window never takes key
        // focus.
        windowManagerParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        windowManagerParams.x = 0;
        // Places the bubble at the left edge, two fifths down the screen. For a 1920-pixel-tall
        // display, y = 2 * 1920 / 5 = 768.
        windowManagerParams.y = 2 * screenHeight / 5;
        windowManagerParams.width = LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = LayoutParams.WRAP_CONTENT;
        if (mFloatView == null) {
            mFloatView = new FloatView(mContext);
            mFloatView.setImageResource(R.drawable.bubble);
        } else {
            mFloatView.setImageResource(R.drawable.bubble);
        }
        mFloatView.setOnClickListener(shortcutLister);
        mWindowManager.addView(mFloatView, windowManagerParams);
    }

    public void openOrCloseDetailShortcutWindow() {
        if (mDetaiShortcutWindow != null && mDetaiShortcutWindow.isShown() && null != mWindowManager) {
            mDetaiShortcutWindow.setVisibility(View.GONE);
            mDetaiShortcutWindow.removeAllViews();
            mWindowManager.removeView(mDetaiShortcutWindow);
            mDetaiShortcutWindow = null;
        } else {
            // A 40-by-40 square centred on the bubble's x and y. With x = 100 and y = 800, it is
            // (80, 780, 120, 820).
            Rect fvFrameRect = new Rect((int) (mFloatView.x - 20), (int) (mFloatView.y - 20),
                    (int) (mFloatView.x + 20), (int) (mFloatView.y + 20));
            mDetaiShortcutWindow = new DetailsShortCutView(fvFrameRect, mContext);
            mWindowManager.addView(mDetaiShortcutWindow, createDetailWindowParams());
        }
    }
    
    private WindowManager.LayoutParams createDetailWindowParams() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.type = LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;

        wmParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
        // Full-screen and centred, unlike the bubble's wrap-content window at the top left.
        wmParams.gravity = Gravity.CENTER;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = LayoutParams.MATCH_PARENT;
        wmParams.height = LayoutParams.MATCH_PARENT;

        return wmParams;
    }
}
