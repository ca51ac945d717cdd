/*
 * Serializable record of one feedback topic, filled by QueryFeedbackRequest from each returned
 * MessageInfo plus labels and device JSON.
 */
package com.lenovo.feedback.network.feedback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class FeedbackInfo implements Serializable {

    private static final long serialVersionUID = 3556787510896003479L;

    /**
     * Not one of the label keys QueryFeedbackRequest removes, so a "vertype" label stays in ext.
     */
    public static final String EXT_VERSION_TYPE = "vertype";
    public static final String PACKAGE_NONE = "none";

    public String femail;
    public String fphone;
    public String fid;
    public String fLoginType;
    public String fmsg;
    public String fuid;
    public String fname;
    public long ftime;
    public String ftype;
    public long latestReplyTime;
    public String pkgName;
    public int versionCode;
    public String versionName;
    public ArrayList<ImageInfo> images;
    public String log;
    public boolean bVoteSelf;
    /**
     * QueryFeedbackRequest stores the message status here.
     */
    public int vote;
    public String model;
    public String hardwareVersion;
    public String softwareVersion;
    public String fVersionName;
    public String resolution;

    /**
     * Holds the labels left after pkg, type, appName, versionName and versionCode are removed.
     */
    public HashMap<String, String> ext;
    public String appName;

}
