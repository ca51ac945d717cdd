package com.lenovo.feedback.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** GridView measured at its full height, so it does not scroll inside a scrolling page. */
public class UnscrollGridView extends GridView {
	public UnscrollGridView(Context context) {
		super(context);
	}

	public UnscrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnscrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expand = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expand);
	}
}
