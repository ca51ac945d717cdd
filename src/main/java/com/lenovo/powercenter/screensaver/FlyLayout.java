/*
 * A FrameLayout whose constructors both create nine FlyCell views, add them at wrap-content size
 * and show them at once. This happens before any measuring, so the first flights use FlyCell's
 * fallback area rather than this layout's size.
 */
package com.lenovo.powercenter.screensaver;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FlyLayout extends FrameLayout {
    private final FlyCell[] cells;

	public FlyLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    cells = new FlyCell[9];
	    initFlyView(context);
    }

	public FlyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cells = new FlyCell[9];
		initFlyView(context);
	}

	// 初始化飞行的方格
	private void initFlyView(Context context) {
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new FlyCell(context);
			// 以自适应大小加入布局
			addView(cells[i], new FrameLayout.LayoutParams(
					android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
					android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
			cells[i].setVisible();
		}
	}
}
