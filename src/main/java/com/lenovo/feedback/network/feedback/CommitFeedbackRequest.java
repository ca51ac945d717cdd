/*
 * Turns a filled ReqCommitFeedback into a list of attachments and one AvatarApi.sendTopic call
 * made on a new thread. The outcome reaches a CommitFeedbackListener as a BaseReplyPacket whose
 * code is 0 on success or the error code on failure. Attachments are built on the caller's thread.
 * The send runs on the worker thread, and results arrive on whatever thread AvatarApi calls back
 * from.
 */
package com.lenovo.feedback.network.feedback;

import android.text.TextUtils;

import com.lenovo.feedback.model.Attachment;
import com.lenovo.feedback.model.Attachment.AttachmentType;
import com.lenovo.feedback.util.avatar.SendTopicListener;

import java.util.ArrayList;
import java.util.HashMap;

public class CommitFeedbackRequest extends BaseAvatarRequest {

    private ReqCommitFeedback mPacket;
    private CommitFeedbackListener mListener;

    /**
     * isCancel is checked before sending and again before a failure is reported, but not before a
     * success is reported, so cancelling after the send starts hides only failures.
     */
    public interface CommitFeedbackListener {
        void onCommitedFeedback(BaseReplyPacket packet);
        boolean isCancel();
    }
    
    public static class ReqCommitFeedback {
        public String feedback;
        public String userid;
        /**
         * Defaults to -1 when the caller sets no value; execute does not send this field.
         */
        public long time = -1;
        public String type;
        public String userName;
        public String phone;
        public String email;
        public String pkgName;
        /**
         * Defaults to -1 when unset, and is passed to sendTopic as it stands.
         */
        public int versionCode = -1;
        public String versionName;
        public String model;
        public String hardwareVersion;
        public String log;
        public String bigLog;
        public ArrayList<String> image;

        public HashMap<String, String> ext;
        public String appName;
        
        public String entry;

        /**
         * Shallow copy: the image list and ext map are shared with the original, so changing
         * either collection affects both objects.
         */
        public ReqCommitFeedback copy() {
            ReqCommitFeedback r = new ReqCommitFeedback();
            r.feedback = feedback;
            r.userid = userid;
            r.time = time;
            r.type = type;
            r.userName = userName;
            r.phone = phone;
            r.email = email;
            r.pkgName = pkgName;
            r.versionCode = versionCode;
            r.versionName = versionName;
            r.model = model;
            r.hardwareVersion = hardwareVersion;
            r.log = log;
            r.bigLog = bigLog;
            r.image = image;
            r.ext = ext;
            r.appName = appName;
            r.entry = entry;
            return r;
        }
    }

    public CommitFeedbackRequest(ReqCommitFeedback packet, CommitFeedbackListener l) {
        mPacket = packet;
        mListener = l;
    }

    /**
     * Attachments are added in a fixed order: log, then bigLog, then each image path. Empty log
     * paths are skipped, and a null or empty image list adds nothing. Only feedback, pkgName,
     * type, appName, versionCode, versionName and ext are sent with them; userid, time, contact
     * fields, model, hardwareVersion and entry are not read here.
     */
    public void execute() {
        final ArrayList<Attachment> as = new ArrayList<Attachment>();
        if(!TextUtils.isEmpty(mPacket.log)) {
            Attachment a = new Attachment();
            a.setFilePath(mPacket.log);
            a.setType(AttachmentType.LOG);
            as.add(a);
        }
        if(!TextUtils.isEmpty(mPacket.bigLog)) {
            Attachment a = new Attachment();
            a.setFilePath(mPacket.bigLog);
            a.setType(AttachmentType.LOG);
            as.add(a);
        }
        if(mPacket.image != null && mPacket.image.size() > 0) {
            for (String i : mPacket.image) {
                Attachment a = new Attachment();
                a.setFilePath(i);
                a.setType(AttachmentType.PIC);
                as.add(a);
            }
        }
        new Thread(new Runnable() {

            public void run() {
                // With a null listener the topic is still sent and the result is dropped.
                if (mListener == null || !mListener.isCancel()) {
                    getAvatarApi().sendTopic(mPacket.feedback, mPacket.pkgName,
                            mPacket.type, mPacket.appName, mPacket.versionCode,
                            mPacket.versionName, mPacket.ext,
                            as, new SendTopicListener() {
                                public void onSendTopicSuccess(String topicId) {
                                    if (mListener != null) {
                                        mListener.onCommitedFeedback(new BaseReplyPacket(0));
                                    }
                                }

                                public void onSendTopicFail(String topicId,
                                        int errCode) {
                                    // A failure that arrives after isCancel turns true is not
                                    // reported, and the listener then gets no callback at all.
                                    if (mListener != null && !mListener.isCancel()) {
                                        mListener
                                                .onCommitedFeedback(new BaseReplyPacket(
                                                        errCode));
                                    }
                                }
                            });
                }
            }
        }).start();
    }
}
