/*
 * Reports a reply send's success, or its failure with an int error code.
 */
package com.lenovo.feedback.util.avatar;

public interface SendReplyListener {
	void onSendReplySuccess(String messageId);

	void onSendReplyFail(String messageId, int errorCode);
}
