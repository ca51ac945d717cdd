/*
 * Reports an append's success, or its failure with an int error code.
 */
package com.lenovo.feedback.util.avatar;

public interface AppendTopicListener {
	void onAppendTopicSuccess(String messageId);

	void onAppendTopicFail(String messageId, int errorCode);
}
