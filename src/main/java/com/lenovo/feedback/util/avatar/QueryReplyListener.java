package com.lenovo.feedback.util.avatar;

import com.lenovo.feedback.model.MessageResult;

/**
 * AvatarApi always calls these methods on the main thread.
 */
public interface QueryReplyListener {

	/**
	 * on query reply success
	 * @param result
	 */
	void onQueryReplySuccess(MessageResult result);

	/**
	 * on query reply fail
	 * @param errorCode
	 */
	void onQueryReplyFail(int errorCode);
}
