/*
 * Casts a vote for one topic by calling AvatarApi.vote on a new thread; the VoteListener is handed
 * straight to AvatarApi to receive the result.
 */
package com.lenovo.feedback.network.feedback;

import com.lenovo.feedback.listener.VoteListener;

public class VoteFeedbackRequest extends BaseAvatarRequest {

    private String mTopicId;
    private VoteListener mListener;

    public VoteFeedbackRequest(String id, VoteListener l) {
        mTopicId = id;
        mListener = l;
    }

    public void execute() {
        new Thread(new Runnable() {

            public void run() {
                getAvatarApi().vote(mTopicId, mListener);
            }
        }).start();
    }
}
