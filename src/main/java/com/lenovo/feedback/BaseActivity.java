package com.lenovo.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the feedback screens. Subclasses call the init hooks themselves, in their own order.
 */
public class BaseActivity extends Activity {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	protected void initExtras() {
	}

	protected void findViews() {
	}

	protected void setListeners() {
	}

	protected void setViews() {
	}
}
