/*
 * Bundles a message header, network info and user info, and writes them as one JSON object. Field
 * initializers run before the constructor body, so each instance first builds a new Message2 and
 * NetInfo, then replaces userInfo with the manager's.
 */
package com.lenovo.feedback.protocol;

import com.lenovo.config.LocalConfigManager;
import com.lenovo.feedback.model.UserInfo;
import com.lenovo.common.JsonUtil;

public class RequestInfo {
	private Message2 msgInfo = new Message2();
	private NetInfo netInfo = new NetInfo();
	private UserInfo userInfo = new UserInfo();

	/**
	 * The wrapper object is built by hand and each part comes from JsonUtil.toJson, giving
	 * {"msgInfo":…,"netInfo":…,"userInfo":…} in that fixed order.
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		sb.append("\"msgInfo\":");
		sb.append(JsonUtil.toJson(msgInfo));
		
		sb.append(",\"netInfo\":");
		sb.append(JsonUtil.toJson(netInfo));
		
		sb.append(",\"userInfo\":");
		sb.append(JsonUtil.toJson(userInfo));
		sb.append('}');
		return sb.toString();
	}

	//构造RequestInfo时，通过LocalConfigManager获取用户信息，放入userInfo中
	public RequestInfo ( LocalConfigManager localCfgMgr ) {
		// The default UserInfo created by the field initializer is replaced here by whatever the
		// manager returns.
		userInfo = localCfgMgr.getUserInfo();
	}

	public Message2 getMsgInfo() {
		return msgInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
