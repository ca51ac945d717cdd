/*
 * Builds one clickable settings row. The constructor reads a title, a summary and an arrow flag
 * from XML attributes, inflates the row layout and adds it as this layout's child at full width
 * and 52dp high. It then gives itself the theme's list selector as background. The setters change
 * the texts later, and copyFrom mirrors another item's texts and visibilities; the summary and
 * colon views are always shown or hidden as a pair.
 */
package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;

public class TableItemView extends LinearLayout {
	TextView titleView;
	TextView summaryView;
	TextView colonView;

	public TableItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				com.lenovo.lenovoabout.ResourceIds.Styleable.titleAttrs);
		// attribute indices: 0 = title, 1 = summary, 2 = show arrow
		boolean isShowArrow = attributes.getBoolean(2, false);
		String titile = attributes.getString(0);
		String summary = attributes.getString(1);
		attributes.recycle();
		View view = LayoutInflater.from(context).inflate(
				R.layout.ab_table_item, null);
		titleView = (TextView) view.findViewById(R.id.title);
		summaryView = (TextView) view.findViewById(R.id.summary);
		colonView = (TextView) view.findViewById(R.id.colon);
		setTitle(titile);
		// A null or empty summary hides both the summary and its colon, so no lone separator is
		// left after the title.
		if (TextUtils.isEmpty(summary)) {
			summaryView.setVisibility(View.GONE);
			colonView.setVisibility(View.GONE);
		} else {
			summaryView.setVisibility(VISIBLE);
			colonView.setVisibility(View.VISIBLE);
			summaryView.setText(summary);
		}
		ImageView arrowImageView = (ImageView) view.findViewById(R.id.arrow);
		// INVISIBLE rather than GONE keeps the arrow's space, so the other views sit in the same
		// place whether or not the arrow shows.
		arrowImageView.setVisibility(isShowArrow ? VISIBLE : INVISIBLE);
		// Converts 52dp to pixels for the current density; at density 2.0 this gives 104, and the
		// cast drops any fraction.
		int lpHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 52, getResources()
						.getDisplayMetrics());
		LinearLayout.LayoutParams lp = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, lpHeight);
		addView(view, lp);
		setClickable(true);

		// use the theme's list item selector as background
		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(R.attr.listItemSelector,
				outValue, true);
		setBackgroundResource(outValue.resourceId);
	}

	/**
	 * An empty summary hides this whole item, not just the summary. A non-empty one makes the
	 * item, summary and colon visible again, so it can bring back an item hidden by an earlier
	 * call.
	 */
	public void setSummary(String summary) {
		if (TextUtils.isEmpty(summary)) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			summaryView.setVisibility(View.VISIBLE);
			colonView.setVisibility(View.VISIBLE);
			summaryView.setText(summary);
		}
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(int titleId) {
		setTitle(getResources().getString(titleId));
	}

	public void setSummaryVisibility(int visibility) {
		summaryView.setVisibility(visibility);
		colonView.setVisibility(visibility);
	}

	/**
	 * Copies only the three text views' text and visibility; the arrow and this item's own
	 * visibility are left unchanged.
	 */
	public void copyFrom(TableItemView from) {
		titleView.setText(from.titleView.getText());
		colonView.setText(from.colonView.getText());
		summaryView.setText(from.summaryView.getText());
		titleView.setVisibility(from.titleView.getVisibility());
		colonView.setVisibility(from.colonView.getVisibility());
		summaryView.setVisibility(from.summaryView.getVisibility());
	}
}
