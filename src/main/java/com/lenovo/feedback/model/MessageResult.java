/*
 * Result of one query: a count and an array of MessageInfo entries.
 */
package com.lenovo.feedback.model;

/**
 * 
 * <p>
 * Message Results for Single Query
 * </p>
 */
public class MessageResult {
	private int count;
	private MessageInfo[] messages;

	public int getCount() {
		return count;
	}

	public MessageInfo[] getMessages() {
		return messages;
	}

	public boolean setMessages(MessageInfo[] messages) {
		// count is not updated here, so it can differ from messages.length.
		this.messages = messages;
		return true;
	}
}
