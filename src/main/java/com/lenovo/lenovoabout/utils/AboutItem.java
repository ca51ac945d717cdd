/*
 * Carries about-screen options across an Intent as a Parcelable: six strings and three booleans,
 * written and read in one fixed order. The only constructor reads a Parcel, and each getter
 * returns its field.
 */
package com.lenovo.lenovoabout.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * About-screen settings handed in by a caller in the "key_about_list" extra of
 * LenovoAboutActivity; the activity copies them into AboutConfig.
 */
public class AboutItem implements Parcelable {
    private String theme;
    private String email;
    private String qqGroup;
    private String weibo;
    private String weiboUrl;
    private String channel;
    private boolean cmcc;
    private boolean row;
    private boolean autoCheckUpdateOnAboutActivityCreate;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method but not the other shifts every later read.
     */
    protected AboutItem(Parcel in) {
        theme = in.readString();
        email = in.readString();
        qqGroup = in.readString();
        weibo = in.readString();
        weiboUrl = in.readString();
        channel = in.readString();
        // Booleans travel as ints: true is written as 1 and false as 0, and any non-zero int reads
        // back as true.
        cmcc = in.readInt() != 0;
        row = in.readInt() != 0;
        autoCheckUpdateOnAboutActivityCreate = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(theme);
        dest.writeString(email);
        dest.writeString(qqGroup);
        dest.writeString(weibo);
        dest.writeString(weiboUrl);
        dest.writeString(channel);
        dest.writeInt(cmcc ? 1 : 0);
        dest.writeInt(row ? 1 : 0);
        dest.writeInt(autoCheckUpdateOnAboutActivityCreate ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild AboutItem objects and arrays from a Parcel. newArray returns
     * an array of nulls of the given size.
     */
    public static final Creator<AboutItem> CREATOR = new Creator<AboutItem>() {
        @Override
        public AboutItem createFromParcel(Parcel in) {
            return new AboutItem(in);
        }

        @Override
        public AboutItem[] newArray(int size) {
            return new AboutItem[size];
        }
    };

    public String getTheme() {
        return theme;
    }

    public String getEmail() {
        return email;
    }

    public String getQqGroup() {
        return qqGroup;
    }

    public String getWeibo() {
        return weibo;
    }

    public String getWeiboUrl() {
        return weiboUrl;
    }

    public String getChannel() {
        return channel;
    }

    public boolean getCmcc() {
        return cmcc;
    }

    public boolean getRow() {
        return row;
    }

    public boolean getAutoCheckUpdateOnAboutActivityCreate() {
        return autoCheckUpdateOnAboutActivityCreate;
    }
}
