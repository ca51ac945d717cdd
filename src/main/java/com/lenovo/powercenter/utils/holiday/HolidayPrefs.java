/*
 * Stores the holiday image's id, URL, start time, end time and version as strings in the private
 * "holidayPrefs" SharedPreferences file, where HolidayImgSync reads and updates them. Getters
 * return an empty default for a missing key, and each setter commits only its own key.
 */
package com.lenovo.powercenter.utils.holiday;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.powercenter.util.DataSet;

public class HolidayPrefs extends DataSet {

	private Context context = null;
	private SharedPreferences prefs = null;

	public HolidayPrefs(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("holidayPrefs",
				Context.MODE_PRIVATE);
	}

	/**
	 * The end time is kept as text, and HolidayImgSync parses it as a long.
	 */
	public String getImgEndTime() {
		return prefs.getString("holiday_img_endtime", "");
	}

	public String getImgId() {
		return prefs.getString("holiday_img_id", "");
	}

	public String getImgStartTime() {
		return prefs.getString("holiday_img_starttime", "");
	}

	public String getImgUrl() {
		return prefs.getString("holiday_img_imageurl", "");
	}

	public String getImgVersion() {
		return prefs.getString("holiday_img_version", "");
	}
	
	/**
	 * Removes all five keys in one commit, after which each getter returns its default.
	 */
	public void clearImg() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("holiday_img_id");
		editor.remove("holiday_img_imageurl");
		editor.remove("holiday_img_starttime");
		editor.remove("holiday_img_endtime");
		editor.remove("holiday_img_version");
		editor.commit();
	}

	/**
	 * Each setter commits synchronously, so a sync reply with several fields is written as several
	 * separate commits.
	 */
	public void setImgEndTime(String endTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("holiday_img_endtime", endTime);
		editor.commit();
	}

	public void setImgId(String id) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("holiday_img_id", id);
		editor.commit();
	}

	public void setImgStartTime(String startTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("holiday_img_starttime", startTime);
		editor.commit();
	}

	public void setImgUrl(String url) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("holiday_img_imageurl", url);
		editor.commit();
	}

	public void setImgVersion(String version) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("holiday_img_version", version);
		editor.commit();
	}

}
