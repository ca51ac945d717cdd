/*
 * A draggable floating bubble image shown in a window whose layout params come from the
 * application object. onTouchEvent tracks the finger in raw display coordinates minus the status
 * bar height. A small movement counts as a click and goes to the listener stored by
 * setOnClickListener; a larger drag moves the window. On release the bubble snaps to the nearer
 * side edge and, inside set bands, to the top or bottom. While attached it listens for the
 * close-shortcut broadcast that DetailsShortCutView sends on touch; it then closes the detail
 * window through the service and sends a follow-up broadcast.
 */
package com.lenovo.powercenter.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.service.PowerCenterService;
import com.lenovo.powercenter.utils.PowerLog;

public class FloatView extends ImageView {

	/**
	 * Touch point inside the view at ACTION_DOWN. Subtracting it from the raw position keeps the
	 * same spot of the bubble under the finger while dragging.
	 */
	private float mTouchX;
	private float mTouchY;
	private final Context mContext = getContext().getApplicationContext();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}
			String action = intent.getAction();
			if ("com.lenovo.powercenter.action.CLOSE_SHORTCUT_VIEW".equals(action)) {
				PowerCenterService.getBubbleInstance().closeDetailShortcutWindow();
				mContext.sendBroadcast(new Intent("com.lenovo.powercenter.BUBBLE_CLOSE_DETAIL_PAGE"));
			}
		}
	};
	private int statusBarHeight = 0;
	private final WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	/**
	 * Shared params object from the application. It is changed in place and passed to the window
	 * manager on every move and release.
	 */
	private final WindowManager.LayoutParams windowManagerParams = ((PowerCenterApplication) getContext().getApplicationContext()).getWindowParams();
	public float x;
	public float y;
	/**
	 * inJustDecodeBounds is set in the constructor, so decodeResource only fills in the size
	 * fields. That gives the bubble height without keeping a bitmap.
	 */
	private final BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
	private float mStartX;
	private float mStartY;
	private View.OnClickListener mClickListener;

	public FloatView(Context context) {
		super(context);
		mBitmapOptions.inJustDecodeBounds = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Rect frame = new Rect();
		getWindowVisibleDisplayFrame(frame);
		// The top of the visible display frame is used as the status bar height, so y is measured
		// from below it.
		statusBarHeight = frame.top;
		x = event.getRawX();
		y = event.getRawY() - statusBarHeight;

		// movement threshold below which a touch counts as a click
		int i = 5;

		float mDensity = getResources().getDisplayMetrics().density;

		// Click threshold by density: at 2.0 it is 5×4/3 → 6 px, above 2.0 it is 20 px, and below
		// 2.0 it stays at 5 px.
		if (mDensity == 2.0f) {
			i = (int) (i * (mDensity * 2 / 3));
		}

		if (mDensity > 2.0f) {
			i = 20;
		}

		PowerLog.d("nnn", "statusBarHeight" + statusBarHeight);
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				mTouchX = event.getX();
				mTouchY = event.getY();

				mStartX = x;
				mStartY = y;
				break;

			case MotionEvent.ACTION_MOVE:

				// Returning false for small moves leaves the window in place, so finger jitter
				// does not start a drag.
				if (Math.abs(x - mStartX) < i  && Math.abs(y - mStartY) < i) {
					return false;
				}
				updateViewMovePosition();
				break;

			case MotionEvent.ACTION_UP:
				// A release within the threshold of the down point counts as a click, but the
				// bubble is snapped to an edge in either case.
				if (Math.abs(x - mStartX) < i && Math.abs(y - mStartY) < i) {
					if (mClickListener != null) {
						mClickListener.onClick(this);
					}
				}
				updateViewUpPosition();
				mTouchX = mTouchY = 0;
				break;
		}
		return true;
	}

	public void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.lenovo.powercenter.action.CLOSE_SHORTCUT_VIEW");
		mContext.registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerReceiver();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered; that case is caught and only logged.
			if (null != receiver) {
				mContext.unregisterReceiver(receiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener is stored rather than handed to View, so whether a touch is a click is decided
	 * only by the threshold logic in onTouchEvent.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mClickListener = l;
	}

	private void updateViewMovePosition() {
		windowManagerParams.x = (int) (x - mTouchX);
		windowManagerParams.y = (int) (y - mTouchY);
		setImageResource(R.drawable.bubble_selector);
		windowManager.updateViewLayout(this, windowManagerParams);
	}

	private void updateViewUpPosition() {
		windowManagerParams.x = (int) (x - mTouchX);
		windowManagerParams.y = (int) (y - mTouchY);
		int height = getResources().getDisplayMetrics().heightPixels;
		int width = getResources().getDisplayMetrics().widthPixels;

		float desity = getResources().getDisplayMetrics().density;

		// Snaps horizontally to whichever side edge is nearer: 0 on the left half, the display
		// width on the right half.
		if (windowManagerParams.x < width / 2) {
			PowerLog.d("nnn", "windowManagerParams.x < width");
			setImageResource(R.drawable.bubble_left_selector);
			windowManagerParams.x = 0;
		} else {
			PowerLog.d("nnn", "windowManagerParams.x >= width");
			setImageResource(R.drawable.bubble_right_selector);
			windowManagerParams.x = width;
		}
		int radius = 0;
		// Same width tiers and radii as DetailsShortCutView.setRect, so the snap bands match the
		// arc sizes there.
		if (width > 1000) {
			radius = 400;
		} else if (width <= 1000 && width > 600) {
			radius = 300;
		} else if (width <= 600 && width > 350) {
			radius = 200;
		} else if (width <= 350) {
			radius = 150;
		}

		BitmapFactory
				.decodeResource(mContext.getResources(), R.drawable.bubble_selector, mBitmapOptions);
		int bitmapHeight = mBitmapOptions.outHeight;
		if (desity >= 2) {
			bitmapHeight = (int) (bitmapHeight * (desity * 2 / 3));
		}

		// Bottom band example: on a 1280×720 display, radius is 300 and height/7 is 182. The band
		// starts at 798 and spans 1.5 scaled bubble heights, and any y inside it snaps to the
		// display height.
		if ((windowManagerParams.y >= (height - (height / 7) - radius))
				&& (windowManagerParams.y < (height - (height / 7) - radius + bitmapHeight * 3 / 2))) {
			windowManagerParams.y = height;
		}

		// Top band: a y between radius − bitmapHeight and radius snaps to 0.
		if (((radius - bitmapHeight) < windowManagerParams.y) && (windowManagerParams.y < radius)) {
			windowManagerParams.y = 0;
		}

		windowManager.updateViewLayout(this, windowManagerParams); // 刷新显示
	}

}
