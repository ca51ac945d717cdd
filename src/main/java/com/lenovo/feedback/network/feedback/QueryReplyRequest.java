/*
 * Queries the replies to one feedback topic and turns each returned message into a
 * FeedbackReplyInfo for the caller. execute starts a new thread that runs the query, and an inner
 * avatar listener builds a QueryReplyReplyPacket from the result. On success ret is 0 and replies
 * holds one entry per message. On failure ret holds the error code. Either packet goes to
 * mListener, on whatever thread AvatarApi calls back on.
 */
package com.lenovo.feedback.network.feedback;

import com.lenovo.feedback.model.MessageInfo;
import com.lenovo.feedback.model.MessageResult;

import java.util.ArrayList;

/**
 * Lists the replies to one feedback topic, starting after startId.
 */
public class QueryReplyRequest extends BaseAvatarRequest {

    /**
     * The worker thread reads this inside run, so fields set before that thread starts are the
     * ones sent.
     */
    private QueryReplyRequestPacket mPacket;
    /**
     * May be null, in which case both callbacks drop the result and nothing reaches the caller.
     */
    private QueryReplyListener mListener;

    public interface QueryReplyListener {
        void onQueriedReply(QueryReplyReplyPacket packet);
    }

    public static class QueryReplyReplyPacket extends BaseReplyPacket {
        public int next;
        public ArrayList<FeedbackReplyInfo> replies;
    }

    public static class QueryReplyRequestPacket {
        public String feedbackid;
        public String startId;
        public int page = -1;
    }

    public QueryReplyRequest(QueryReplyRequestPacket packet,
            QueryReplyListener l) {
        mPacket = packet;
        mListener = l;
    }

    public void execute() {

        // Fully qualified because the nested QueryReplyListener interface uses the same simple
        // name.
        final com.lenovo.feedback.util.avatar.QueryReplyListener listener = new com.lenovo.feedback.util.avatar.QueryReplyListener() {
            public void onQueryReplySuccess(MessageResult result) {
                if (mListener != null) {
                    QueryReplyReplyPacket r = new QueryReplyReplyPacket();
                    // A ret of 0 marks success. After a failure replies stays null, so callers
                    // should check ret before reading replies.
                    r.ret = 0;
                    // 1 when the server reported a nonzero count, otherwise 0. Same meaning as
                    // RspQueryFeedback.HAS_NEXT and NO_NEXT.
                    r.next = result.getCount() > 0 ? 1 : 0;
                    MessageInfo[] ms = result.getMessages();
                    // With no messages, replies stays null.
                    if (ms != null && ms.length > 0) {
                        r.replies = new ArrayList<FeedbackReplyInfo>();
                        for (MessageInfo m : ms) {
                            FeedbackReplyInfo f = new FeedbackReplyInfo();
                            f.rmsg = m.getMessageID();
                            f.rid = m.getTopicID();
                            f.rtime = m.getCreateTime();
                            // Without user info the sender fields keep their defaults, but the
                            // reply is still added.
                            if (m.getUserInfo() != null) {
                                f.ruserid = m.getUserInfo().getLoginID();
                                f.rname = m.getUserInfo().getName();
                                f.rphone = m.getUserInfo().getPhone();
                                f.remail = m.getUserInfo().getEmail();
                                f.rusertype = m.getUserInfo().getLoginIDType();
                            }
                            r.replies.add(f);
                        }
                    }
                    mListener.onQueriedReply(r);
                }
            }

            public void onQueryReplyFail(int errCode) {
                if (mListener != null) {
                    QueryReplyReplyPacket r = new QueryReplyReplyPacket();
                    r.ret = errCode;
                    mListener.onQueriedReply(r);
                }
            }
        };

        // execute returns at once. Each call starts its own thread and query, so two calls send
        // two packets to the same listener.
        new Thread(new Runnable() {

            public void run() {
                // Only feedbackid and startId are passed to the query.
                getAvatarApi().queryReplies(mPacket.feedbackid,
                        mPacket.startId, listener);
            }
        }).start();
    }
}
