/*
 * Shows short toasts from string resources; showNotNet shows fb_no_network.
 */
package com.lenovo.feedback.util;

import android.content.Context;
import android.widget.Toast;

import com.lenovo.powercenter.R;

public class ToastUtil {
	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showNotNet(Context context) {
		show(context, R.string.fb_no_network);
	}
}
