/*
 * Stores the five fields of the current holiday image record (id, image URL, start time, end time
 * and version) as strings in a private preferences file. Each getter reads one key with an
 * empty-string default. Each setter writes one key and commits at once. removeAll clears all five
 * keys in a single commit. Every instance built on the same context works on the same file.
 */
package com.lenovo.powercenter.syncholidayimg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class HolidayImgComm{

    private Context mContext = null;
    private SharedPreferences mDefaultPreference = null;

    /**
     * The preferences file is opened once here, so every method below works on it and no call
     * needs any earlier setup.
     */
    public HolidayImgComm(Context context){
        mContext = context;
        mDefaultPreference = mContext.getSharedPreferences("holidayPrefs", Context.MODE_PRIVATE);
    }

    public String getHolidayImgEndTime() {
        // A key that was never written, or was cleared by removeAll, reads back as "" and not
        // null.
        return mDefaultPreference.getString("holiday_img_endtime", "");
    }

    public String getHolidayImgId() {
        return mDefaultPreference.getString("holiday_img_id", "");
    }

    public String getHolidayImgStartTime() {
        return mDefaultPreference.getString("holiday_img_starttime", "");
    }

    public String getHolidayImgUrl() {
        return mDefaultPreference.getString("holiday_img_imageurl", "");
    }
    
    public String getHolidayImgVersion() {
        return mDefaultPreference.getString("holiday_img_version", "");
    }


    public void removeAll() {
        // All five removals go into one editor, so a single commit clears the whole record and no
        // keys are left behind.
        Editor edit = mDefaultPreference.edit();
        edit.remove("holiday_img_id");
        edit.remove("holiday_img_imageurl");
        edit.remove("holiday_img_starttime");
        edit.remove("holiday_img_endtime");
        edit.remove("holiday_img_version");
        edit.commit();
    }

    public void setHolidayImgEndTime(String endTime) {
        // commit writes synchronously and its success flag is ignored, so calling several setters
        // in a row costs one write each.
        Editor edit = mDefaultPreference.edit();
        edit.putString("holiday_img_endtime", endTime);
        edit.commit();
    }

    public void setHolidayImgId(String id) {
        Editor edit = mDefaultPreference.edit();
        edit.putString("holiday_img_id", id);
        edit.commit();
    }

    public void setHolidayImgStartTime(String startTime) {
        Editor edit = mDefaultPreference.edit();
        edit.putString("holiday_img_starttime", startTime);
        edit.commit();
    }

    public void setHolidayImgUrl(String url) {
        Editor edit = mDefaultPreference.edit();
        edit.putString("holiday_img_imageurl", url);
        edit.commit();
    }
    
    public void setHolidayImgVersion(String version) {
        Editor edit = mDefaultPreference.edit();
        edit.putString("holiday_img_version", version);
        edit.commit();
    }

}
