/*
 * Serializable record of one reply to a feedback topic, with the replier's contact details, ids,
 * message and time.
 */
package com.lenovo.feedback.network.feedback;

import java.io.Serializable;

public class FeedbackReplyInfo implements Serializable {

    private static final long serialVersionUID = -6899225649763214010L;

    public String remail;
    public String rphone;
    public String rid;
    public String rmsg;
    public String ruserid;
    public String rname;
    public long rtime;
    public String rusertype;
}
