/*
 * Sends one reply text to an existing feedback topic through AvatarApi.sendReply on a new thread.
 * The result reaches a ReplyFeedbackListener as a BaseReplyPacket carrying 0 on success or the
 * error code on failure.
 */
package com.lenovo.feedback.network.feedback;

import com.lenovo.feedback.util.avatar.SendReplyListener;

public class ReplyFeedbackRequest extends BaseAvatarRequest {

    private ReplyFeedbackRequestPacket mPacket;
    private ReplyFeedbackListener mListener;

    public interface ReplyFeedbackListener {
        void onRepliedFeedback(BaseReplyPacket packet);
    }

    /**
     * execute reads only feedbackid and reply; userid, time, userName, phone and email are carried
     * but not sent.
     */
    public static class ReplyFeedbackRequestPacket {
        public String feedbackid;
        public String reply;
        public String userid;
        public long time = -1;
        public String userName;
        public String phone;
        public String email;
    }

    public ReplyFeedbackRequest(ReplyFeedbackRequestPacket packet,
            ReplyFeedbackListener l) {
        mPacket = packet;
        mListener = l;
    }

    public void execute() {

        new Thread(new Runnable() {

            public void run() {
                // Unlike CommitFeedbackRequest there is no cancellation check, so once execute
                // runs the reply is always sent. A non-null listener hears back from whichever
                // callback AvatarApi invokes, on that callback's thread.
                getAvatarApi().sendReply(mPacket.feedbackid, mPacket.reply,
                        null, new SendReplyListener() {

                            public void onSendReplySuccess(String topicId) {
                                if (mListener != null) {
                                    mListener
                                            .onRepliedFeedback(new BaseReplyPacket(
                                                    0));
                                }
                            }

                            public void onSendReplyFail(String topicId,
                                    int errCode) {
                                if (mListener != null) {
                                    mListener
                                            .onRepliedFeedback(new BaseReplyPacket(
                                                    errCode));
                                }
                            }
                        });
            }
        }).start();
    }

}
