package com.lenovo.powercenter.upgrade;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Sends the configured message to the handler whenever the observed setting changes.
 */
public class SettingObserver extends ContentObserver {
	/**
	 * The message "what" is settingId, and selfChange is not passed on.
	 */
	private final Handler handler;
	private final int settingId;

	public SettingObserver(Handler handler, int whichSetting) {
		super(handler);
		this.handler = handler;
		this.settingId = whichSetting;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// One empty message per change notification, including self changes.
		this.handler.sendEmptyMessage(this.settingId);
	}
}
