package com.lenovo.feedback.util.avatar;

import com.lenovo.feedback.model.MessageResult;

/**
 * AvatarApi always calls these methods on the main thread.
 */
public interface QueryTopicListener {

	/**
	 * on query topic success
	 * @param result
	 */
	void onQueryTopicSuccess(MessageResult result);

	/**
	 * on query topic fail
	 * @param errorCode
	 */
	void onQueryTopicFail(int errorCode);
}
