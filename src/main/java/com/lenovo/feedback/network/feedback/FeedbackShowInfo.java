package com.lenovo.feedback.network.feedback;

/** The texts shown in the head of a feedback conversation. */
public class FeedbackShowInfo {
	public String fmsg;
	public String appName;
	public String ftime;
	public String versionName;
}
