/*
 * Pairs a message ID with the VoteListener to notify for it. Both start null, and the setters
 * store values without checks.
 */
package com.lenovo.core.task;

import com.lenovo.feedback.listener.VoteListener;

public class SendRequest {

	private String messageID;
	private VoteListener listener;

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public VoteListener getListener() {
		return listener;
	}

	public void setListener(VoteListener listener) {
		this.listener = listener;
	}

}
