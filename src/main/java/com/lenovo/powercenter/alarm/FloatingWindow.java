/*
 * Builds a full-width top banner window whose text, when clicked, opens the abnormal-app dialog
 * and then removes the banner. The constructor prepares the window parameters and inflates the pop
 * layout with a white background. A click on the text or a touch outside the window removes it
 * through dismiss.
 */
package com.lenovo.powercenter.alarm;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;

public class FloatingWindow extends View {
	private final Context context;
	private final WindowManager windowManager;
	private final ViewGroup rootView;
	private final LayoutParams layoutParams;

	public FloatingWindow(Context context) {
		super(context);
		this.context = context;

		// 获取状态栏高度
		int statusBarHeight = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
		layoutParams = new LayoutParams(
				// 宽度
				LayoutParams.MATCH_PARENT,
				// 高度
				statusBarHeight, 
				// 窗口的类型,TYPE_SYSTEM_ALERT: 系统提示类型,整个系统的Window, 用于保持在最顶端。它总在最上面，显示当前警告过滤级别或其他。
				LayoutParams.TYPE_SYSTEM_ALERT,
				// 窗口属性
				LayoutParams.FLAG_NOT_TOUCH_MODAL|LayoutParams.FLAG_LAYOUT_IN_SCREEN|LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				// 透明度
				PixelFormat.TRANSLUCENT);
		// Later assignments override the constructor arguments: the window ends up MATCH_PARENT
		// wide, WRAP_CONTENT high, TYPE_SYSTEM_ERROR and gravity TOP, so the computed height is
		// not what remains.
		layoutParams.height = LayoutParams.MATCH_PARENT;
		layoutParams.windowAnimations = R.style.myself;
		layoutParams.type = LayoutParams.TYPE_SYSTEM_ERROR;
		layoutParams.gravity = Gravity.TOP | Gravity.CLIP_HORIZONTAL;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 这里获取到popWindow的布局
		rootView = (LinearLayout) inflate.inflate(R.layout.pop, null);
		
		layoutParams.width = LayoutParams.MATCH_PARENT;
		
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.TOP;
		// 设置窗口的背景
		rootView.setBackgroundColor(getResources().getColor(R.color.white));
		// 在这里对内容部分view的点击事件
		TextView editText = (TextView) rootView.findViewById(R.id.editText);
		
		editText.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				
				// The dialog is shown first, then the banner is removed; the dialog shows nothing
				// unless an earlier AbnormalAppChecker check left abnormal apps.
				AbnormalAppChecker.showAbnormalDialog(FloatingWindow.this.context);
				dismiss(windowManager, rootView);
			}
		});
		
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				if (action == MotionEvent.ACTION_OUTSIDE) {
				  dismiss(windowManager, rootView);
				}
				// Returning false leaves the event unconsumed, so the text's click listener still
				// fires.
				return false;
			}
		});
	}

	
	
	/**
	 * The isShown test makes a second dismiss a no-op rather than a removal of a view that is not
	 * attached.
	 */
	private static void dismiss(WindowManager windowManager, View view) {
	    if (view.isShown())	windowManager.removeViewImmediate(view);
	}
}
