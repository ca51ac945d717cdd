/*
 * Read-only record of one message: its ids, topic, data type, user, filter, times, status and
 * local file name. Only getters are shown, so the strings and objects stay null and the numbers
 * stay 0 until something outside these methods fills them.
 */
package com.lenovo.feedback.model;

/**
 * Message Info
 * 
 */
public class MessageInfo {
	private long createTime;
	private MessageFilter filter;
	private String messageID;
	private String dataType;
	private String topicID;
	private UserInfo userInfo;
	private long timestamp;
	private int status;
	private String localFileName;

	public String getMessageID() {
		return messageID;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public String getDataType() {
		return dataType;
	}
	
	public String getTopicID() {
		return topicID;
	}

	public long getCreateTime() {
		return createTime;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public MessageFilter getFilter() {
		return filter;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getStatus() {
		return status;
	}
}
