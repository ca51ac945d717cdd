/*
 * Reports a topic send's success, or its failure with an int error code.
 */
package com.lenovo.feedback.util.avatar;

public interface SendTopicListener {
	void onSendTopicSuccess(String topicId);

	void onSendTopicFail(String topicId, int errorCode);
}
