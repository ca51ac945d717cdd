/*
 * Header for one outgoing message. The constructor gives it a fresh random id, empty reply and
 * topic ids, the creation time in milliseconds, and a local file name of the literal text "null".
 * dataType stays null until setDataType is called. The setters overwrite these values with no
 * checks.
 */
package com.lenovo.feedback.protocol;

import java.util.UUID;

public class Message2 {
	private String dataType;

	private long createTime;

	private String localFileName;

	private String messageID;

	private String replyToID = "";

	private String topicID;
	
	public Message2() {
		
		// Each instance gets its own id, so two messages built one after the other still differ.
		messageID = generateUuid();
		replyToID = "";
		topicID = "";
		// This is the four-letter text "null", not a null reference.
		setLocalFileName("null");

		// Wall-clock time in milliseconds since the epoch, taken once at construction.
		createTime = System.currentTimeMillis();

	}
	
	// 生成一个随机唯一的ID号
	private String generateUuid() {
		UUID uuid = UUID.randomUUID();
		// UUID.toString gives the 36-character hyphenated form.
		return uuid.toString();
	}

	public String getDataType() {
		return dataType;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public String getMessageID() {
		return messageID;
	}

 

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public void setReplyToID(String replyToID) {
		this.replyToID = replyToID;
	}

	public void setTopicID(String topicID) {
		this.topicID = topicID;
	}
}
