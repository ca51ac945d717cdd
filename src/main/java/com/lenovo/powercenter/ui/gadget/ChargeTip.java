/*
 * Two-line tip view, title over summary, inflated from tip_view and filled from a ViewFlipperInfo.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;

public class ChargeTip extends LinearLayout {
	private final TextView mTitle;
	private final TextView mSummery;

	public ChargeTip(Context paramContext) {
		super(paramContext);
		setGravity(17);
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.tip_view, this);
		this.mTitle = ((TextView) findViewById(R.id.title));
		this.mSummery = ((TextView) findViewById(R.id.summery));
	}

	public void setData(ViewFlipperInfo info) {
		CharSequence title = info.title;
		// A null or empty title hides the view entirely, so it takes no space and the summary
		// moves up; the same holds for the summary below.
		if (TextUtils.isEmpty(title)) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(title);
		}

		CharSequence summery = info.summery;
		if (TextUtils.isEmpty(summery)) {
			mSummery.setVisibility(View.GONE);
		} else {
			mSummery.setVisibility(View.VISIBLE);
			mSummery.setText(summery);
		}

	}
}
