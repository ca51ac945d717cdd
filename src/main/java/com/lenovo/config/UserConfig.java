/*
 * Holds at most one UserInfo in memory; setUserInfo accepts only non-null values and reports
 * whether it stored one, while reset and clearUserInfo both drop it, the latter also writing a
 * debug log.
 */
package com.lenovo.config;

import com.lenovo.common.DebugLog;
import com.lenovo.feedback.model.UserInfo;

public class UserConfig {
	private UserInfo userInfo;

	public void clearUserInfo() {
		DebugLog.debug("UserConfig", "clearUserInfo");
		this.userInfo = null;
	}

	public UserInfo getUserInfo() {
		return this.userInfo;
	}

	public void reset() {
		this.userInfo = null;
	}

	public boolean setUserInfo(UserInfo userInfo) {
		boolean result = false;
		if (userInfo != null) {
			this.userInfo = userInfo;
			result = true;
		}
		return result;
	}
}
