/*
 * Top-level settings for one request. It starts with count 1, type MSG, mode NEW, a random request
 * id and requestType 0. The constructor reads appKey from the LocalConfigManager, so a manager is
 * needed to build one. The setters store values as given, with no range checks.
 */
package com.lenovo.feedback.protocol;

import com.lenovo.config.LocalConfigManager;

import java.util.Random;

public class MessageRequest {

	public enum RequestMode {
		NEW, ATTACH, REPLY, QUERY
	}
	
	public enum RequestType {
		MSG
	}
	private String appKey;
	
	// 本次请求拉取的记录数，默认为1条
	private int count = 1;
	//请求类型，定义为msg
	private RequestType type = RequestType.MSG;
	/**
	 * The mode can be NEW, ATTACH, REPLY or QUERY; it is changed only through setMode.
	 */
	private RequestMode mode = RequestMode.NEW;
	//本次请求标识
	private int requestID = Math.abs(new Random().nextInt());
	// 1 = send, 0 = query
	private int requestType;

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

    public int getCount() {
		return count;
	}


	public RequestMode getMode() {
		return mode;
	}

 
	public void setCount(int count) {
		// Any int is stored, including 0 or a negative number.
		this.count = count;
	}

 
	public void setMode(RequestMode mode) {
		this.mode = mode;
	}


	
	public MessageRequest ( LocalConfigManager localCfgMgr ) {
		appKey = localCfgMgr.getSdkVersion();
	}
}
