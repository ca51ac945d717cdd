/*
 * Forwards each change notification for the observed setting to its handler as an empty message
 * whose what code is the value given at construction.
 */
package com.lenovo.powercenter.ui;

import android.database.ContentObserver;
import android.os.Handler;

public class SettingContentObserver extends ContentObserver {
	private final Handler mHandler;
	private final int mWhichSetting;

	public SettingContentObserver(Handler handler, int whichSetting) {
		super(handler);
		mHandler = handler;
		mWhichSetting = whichSetting;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		mHandler.sendEmptyMessage(mWhichSetting);
	}
}
