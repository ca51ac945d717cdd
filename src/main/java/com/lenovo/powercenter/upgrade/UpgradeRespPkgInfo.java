/*
 * Turns one JSON object from an upgrade response into a package description. create reads the
 * version code, size and channel key as they are, and URL-decodes the version name, download URL,
 * description and file name through parseResult. It then checks the result with isInvalid, so a
 * missing or empty field gives null rather than a partial object.
 */
package com.lenovo.powercenter.upgrade;

import android.text.TextUtils;

import com.lenovo.powercenter.utils.PowerLog;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

class UpgradeRespPkgInfo {
	public String mChannelKey = null;
	public int mVerionCode = -1;
	public String mVersionName = null;
	public String mSize = null;
	public String mFileName = null;
	public String mDownloadURL = null;
	public String mUpdateDesc = null;
	
	public static UpgradeRespPkgInfo create(JSONObject jsonObject) {
		if (jsonObject == null) {
			throw new IllegalArgumentException();
		}
		
		UpgradeRespPkgInfo usPkgInfo = new UpgradeRespPkgInfo();
		try {
			usPkgInfo.mVerionCode = jsonObject.getInt("VerCode");
			usPkgInfo.mSize = jsonObject.getString("Size");
			usPkgInfo.mChannelKey = jsonObject.getString("ChannelKey");
			usPkgInfo.mVersionName = parseResult(jsonObject.getString("VerName"));
			usPkgInfo.mDownloadURL = parseResult(jsonObject.getString("DownloadURL"));
			usPkgInfo.mUpdateDesc = parseResult(jsonObject.getString("UpdateDesc"));
			usPkgInfo.mFileName = parseResult(jsonObject.getString("FileName"));
		} catch (JSONException e) {
			PowerLog.e("UpgradeManager", e.getMessage());
			
		}

		if (usPkgInfo.isInvalid()) {
			usPkgInfo = null;
		}
		
		return usPkgInfo;
	}
	
	private static String parseResult(String result) {
		// An empty string maps to null so that isInvalid treats it as missing. Otherwise "a%20b"
		// decodes to "a b" and "+" becomes a space.
		return TextUtils.isEmpty(result) ? null : URLDecoder.decode(result);
	}
	
	/**
	 * The constructor is private, so instances come only from create.
	 */
	private UpgradeRespPkgInfo () {
	}
	
	private boolean isInvalid() {
		// mChannelKey and mVerionCode are not tested here. A missing key for either still causes
		// rejection, because the exception comes before mFileName is read.
		return TextUtils.isEmpty(mFileName)
				|| TextUtils.isEmpty(mUpdateDesc)
				|| TextUtils.isEmpty(mSize)
				|| TextUtils.isEmpty(mDownloadURL)
				|| TextUtils.isEmpty(mVersionName);
	}
	
}
