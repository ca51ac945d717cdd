/*
 * Fetches a page of feedback topics through AvatarApi on a new thread and converts each returned
 * MessageInfo into a FeedbackInfo. All results go to the listener in one RspQueryFeedback. The
 * callback object is built first and then handed to the worker, so conversion runs on whatever
 * thread AvatarApi calls it from. On success the listener gets ret 0 with the converted list; on
 * failure it gets the error code with no list.
 */
package com.lenovo.feedback.network.feedback;

import android.text.TextUtils;

import com.lenovo.feedback.model.Attachment.AttachmentType;
import com.lenovo.feedback.model.MessageInfo;
import com.lenovo.feedback.model.MessageResult;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.avatar.AvatarApi;
import com.lenovo.feedback.util.avatar.QueryTopicListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryFeedbackRequest extends BaseAvatarRequest {

    private ReqQueryFeedback mPacket;
    private QueryFeedbackListener mListener;

    public interface QueryFeedbackListener {
        void onQueriedFeedback(RspQueryFeedback packet);
    }

    /**
     * startId, pkgName and type are passed unchanged to the query; userid only selects which query
     * runs.
     */
    public static class ReqQueryFeedback {
        public String userid;
        public String pkgName;
        public String startId;
        public String type;
    }

    public static class RspQueryFeedback extends BaseReplyPacket {
        public static final int NO_NEXT = 0;
        public static final int HAS_NEXT = 1;

        /**
         * Stays null when the query returns no messages, and after a failure, so listeners must
         * check before use.
         */
        public ArrayList<FeedbackInfo> feedbacks;
        public int next;
    }

    public QueryFeedbackRequest(ReqQueryFeedback packet, QueryFeedbackListener l) {
        mPacket = packet;
        mListener = l;
    }

    public void execute() {

        final QueryTopicListener listener = new QueryTopicListener() {
            
            public void onQueryTopicSuccess(MessageResult result) {
                if(mListener != null) {
                    RspQueryFeedback r = new RspQueryFeedback();
                    r.ret = 0;
                    LogUtil.log(QueryFeedbackRequest.class.getName(), "onQueryTopicSuccess:" + r.ret);
                    // A count of 3 gives HAS_NEXT and a count of 0 gives NO_NEXT; the count is
                    // never compared with the number of messages returned.
                    r.next = result.getCount() > 0 ? RspQueryFeedback.HAS_NEXT
                            : RspQueryFeedback.NO_NEXT;
                    MessageInfo[] ms = result.getMessages();
                    if (ms != null && ms.length > 0) {
                        r.feedbacks = new ArrayList<FeedbackInfo>();
                        for (MessageInfo m : ms) {
                            FeedbackInfo f = new FeedbackInfo();
                            // fmsg receives the message ID, and fid the topic ID.
                            f.fmsg = m.getMessageID();
                            f.fid = m.getTopicID();
                            f.ftime = m.getCreateTime();
                            f.latestReplyTime = m.getTimestamp();
                            f.vote = m.getStatus();
                            // Without user info, the five user fields stay null.
                            if (m.getUserInfo() != null) {
                                f.fuid = m.getUserInfo().getLoginID();
                                f.fname = m.getUserInfo().getName();
                                f.fphone = m.getUserInfo().getPhone();
                                f.femail = m.getUserInfo().getEmail();
                                f.fLoginType = m.getUserInfo().getLoginIDType();
                            }
                            // Each known key is removed as it is read, so only the remaining
                            // labels end up in f.ext.
                            HashMap<String, String> ext = AvatarApi
                                    .parseLabel(m.getDataType());
                            f.pkgName = ext.remove("pkg");
                            f.ftype = ext.remove("type");
                            f.appName = ext.remove("appName");
                            f.versionName = ext.remove("versionName");
                            // A missing or non-numeric versionCode leaves f.versionCode at 0;
                            // Integer.parseInt throws NumberFormatException for null as well, and
                            // the key is removed either way.
                            try {
                                String versionCode = ext.remove("versionCode");
                                f.versionCode = Integer.parseInt(versionCode);
                            } catch (NumberFormatException e) {
                            }
                            f.ext = ext;
                            // Attachment types and keywords are paired by index, so they are read
                            // only when both are non-empty and of equal length; otherwise images
                            // stays null. For example, types [LOG, PIC, PIC] with keywords [a, b,
                            // c] give images b and c. Non-PIC entries are skipped, so the list can
                            // end up empty.
                            if (m.getFilter() != null && m.getFilter().getAttachmentTypes() != null
                                    && m.getFilter().getAttachmentTypes().size() > 0
                                    && m.getFilter().getKeywords() != null
                                    && m.getFilter().getKeywords().size() > 0
                                    && (m.getFilter().getAttachmentTypes().size() == m
                                            .getFilter().getKeywords().size())) {
                                int s = m.getFilter().getAttachmentTypes().size();
                                f.images = new ArrayList<ImageInfo>();
                                for (int i = 0; i < s; i++) {
                                    AttachmentType t = m.getFilter().getAttachmentTypes()
                                            .get(i);
                                    String p = m.getFilter().getKeywords().get(i);
                                    if (t == AttachmentType.PIC) {
                                        ImageInfo imageInfo = new ImageInfo();
                                        imageInfo.image = p;
                                        f.images.add(imageInfo);
                                    }
                                }
                            }
                            // The local file name field carries a JSON object of device details.
                            // getString throws at the first missing key, so fields read before it
                            // keep their values and later ones stay null; for example, a missing
                            // "verName" leaves fVersionName and resolution null. The error is only
                            // printed.
                            String jsonStr = m.getLocalFileName();
                            if(jsonStr != null){
                                try {
                                    JSONObject json = new JSONObject(jsonStr);
                                    f.model  = json.getString("deviceModel");
                                    f.softwareVersion = json.getString("buildVersion");
                                    f.fVersionName = json.getString("verName");
                                    f.resolution = json.getString("resolution");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            r.feedbacks.add(f);
                        }
                    }
                    mListener.onQueriedFeedback(r);
                }
            }
            
            // On failure feedbacks stays null and next keeps its default 0, which equals NO_NEXT.
            public void onQueryTopicFail(int errCode) {
                if(mListener != null) {
                    RspQueryFeedback r = new RspQueryFeedback();
                    r.ret = errCode;
                    LogUtil.log(QueryFeedbackRequest.class.getName(), "onQueryTopicFail:" + r.ret);
                    mListener.onQueriedFeedback(r);
                }
            }
        };

        new Thread(new Runnable() {

            public void run() {
                // A null or empty userid selects queryAllTopics; any other value selects
                // queryMyTopics.
                if(TextUtils.isEmpty(mPacket.userid)) {
                    getAvatarApi().queryAllTopics(mPacket.startId, mPacket.pkgName, mPacket.type, listener);
                } else {
                    getAvatarApi().queryMyTopics(mPacket.startId, mPacket.pkgName, mPacket.type, listener);
                }
            }
        }).start();
    }
}
