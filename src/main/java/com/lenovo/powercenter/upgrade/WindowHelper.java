/*
 * Keeps, in static fields, at most one floating icon and the most recent popup, adding them to and
 * removing them from the window manager. showSmallWindow builds a FloatWindowView and adds it.
 * Tapping that icon calls showPopupView and hideSmallWindow, and the popup's buttons call
 * hidePopupView. Setting a field back to null on hide is what lets the next show create a new
 * view.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.util.PowerLog;

/**
 * Helper to show small window or popup view.
 *
 */
public final class WindowHelper {
    private static WindowManager windowManager = null;
    private static FloatWindowView smallWindow;
    private static WindowManager.LayoutParams smallLayoutParams;
    private static SmartPopupView popupView = null;
    private static WindowManager.LayoutParams popupLayoutParams = null;

    /**
     * Construct a small window and show the small window(will add it to the window manager).
     *
     * @param context context to get window manager.
     */
    public static View showSmallWindow(Context context,int type) {
        // Returns null while an icon is already showing, so callers get a view only when one was
        // added.
        if (smallWindow != null) {
        	PowerLog.logIfEnabled("smart_tip ","smallWindow.isShown.RETURN");
            return null;
        } 
        // The icon is built on the application instance rather than on the given context.
        smallWindow = new FloatWindowView(PowerCenterApplication.getInstance(),type);

        WindowManager windowManager = getWindowManager(context);
        initSmallLayoutParams(windowManager);
        smallWindow.setLayoutParams(smallLayoutParams);
        windowManager.addView(smallWindow, smallLayoutParams);
        
        return smallWindow;
    }

    /**
     * Only the first call fills the params. The same object is then reused and moved by dragging,
     * so a re-shown icon appears where it was last left. Its size comes from the icon dimensions
     * that the FloatWindowView constructor has just set.
     */
    private static void initSmallLayoutParams(WindowManager windowManager) {
        if (smallLayoutParams == null) {
        	smallLayoutParams = new WindowManager.LayoutParams(); 
        
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			int screenHeight = windowManager.getDefaultDisplay().getHeight();

			smallLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			smallLayoutParams.format = PixelFormat.RGBA_8888;
			smallLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

			smallLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			smallLayoutParams.width = FloatWindowView.iconWidth;
			smallLayoutParams.height = FloatWindowView.iconHeight; 
			// The icon starts at the right edge, half way down. On a 1080 by 1920 screen, x is
			// 1080 and y is 960.
			smallLayoutParams.x = screenWidth; 
			smallLayoutParams.y = screenHeight / 2;  
        }
    }

    /**
     * Hide the small window.
     *
     * @param context context to get windowManager.
     */
    public static void hideSmallWindow(Context context) {
        if (smallWindow != null) {
        	WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    /**
     * Construct a small popup,and show the popup(will add it to windowManager).
     *
     * @param context context to get windowManager.
     */
	public static void showPopupView(Context context,int type) {
		WindowManager windowManager = getWindowManager(context);
		// Each show stores a new popup in the field, and hidePopupView removes only the one stored
		// last.
		popupView = new SmartPopupView(context,type);
		initPopupLayoutParams();
		windowManager.addView(popupView, popupLayoutParams);
	}

	public static void initPopupLayoutParams() {
		// A fresh params object is made on every show, unlike the icon's, so the popup always
		// opens centred.
		popupLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);

		popupLayoutParams.gravity = Gravity.CENTER;
	}

    /**
     * Hide the popup view.
     *
     * @param context context to get windowManager
     */
    public static void hidePopupView(Context context) {
        if (popupView != null) {
        	WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(popupView);
            popupView = null;
        }
    }

    /**
     * The window manager from the first context passed here is cached and reused for all later
     * calls.
     */
    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        return windowManager;
    }

}
