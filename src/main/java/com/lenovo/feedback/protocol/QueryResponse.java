/*
 * A Response that also carries a MessageResult, which stays null until setMessageResult is called.
 */
package com.lenovo.feedback.protocol;

import com.lenovo.feedback.model.MessageResult;

public class QueryResponse extends Response {
	private MessageResult messageResult;

	public MessageResult getMessageResult() {
		return messageResult;
	}

	public void setMessageResult(MessageResult queryMessageResult) {
		this.messageResult = queryMessageResult;
	}
}
