package com.lenovo.feedback.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/** Screen and window sizes in pixels. */
public class ScreenUtil {
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/** Height of the activity's visible area (screen minus status bar), or the screen height. */
	public static int getActivityHeight(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		if (rect.height() > 0) {
			return rect.height();
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
}
