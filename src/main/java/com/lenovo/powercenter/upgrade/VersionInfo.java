/*
 * Builds an upgrade descriptor from a server JSON object. parse reads the version code, size and
 * channel key as they are, and URL-decodes the name, link, description and file name. It returns
 * null if any required text field ends up empty.
 */
package com.lenovo.powercenter.upgrade;

import android.text.TextUtils;

import com.lenovo.powercenter.util.PowerLog;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

class VersionInfo {
	public String channelKey = null;
	public String downloadUrl = null;
	public String fileName = null;
	public String fileSize = null;
	public String updateDesc = null;
	public int versionCode = -1;
	public String versionName = null;

	private static String urlDecode(String result){
		// Empty input maps to null, so isIncomplete treats an empty encoded value as missing; for
		// example "a%20b" decodes to "a b".
		return TextUtils.isEmpty(result) ? null : URLDecoder.decode(result);
	}

	public static VersionInfo parse(JSONObject jsonObject) {
		if(jsonObject == null) {
			throw new IllegalArgumentException();
		}
		
		VersionInfo info = new VersionInfo();
		try {
			info.versionCode = jsonObject.getInt("VerCode");
			info.fileSize = jsonObject.getString("Size");
			info.channelKey = jsonObject.getString("ChannelKey");
			info.versionName = urlDecode(jsonObject.getString("VerName"));
			info.downloadUrl = urlDecode(jsonObject.getString("DownloadURL"));
			info.updateDesc = urlDecode(jsonObject.getString("UpdateDesc"));
			info.fileName = urlDecode(jsonObject.getString("FileName"));
		} catch (JSONException e) {
			PowerLog.logError("UpgradeManager", e.getMessage());
		}
		
		// versionCode and channelKey are not checked here. Reads stop at the first JSONException,
		// and fileName is read last, so it is still null and every parse error also ends in null.
		if(info.isIncomplete()) {
			info = null;
		}

		return info;
	}
	
	private VersionInfo(){
	}
	
	private boolean isIncomplete() {
		
		return TextUtils.isEmpty(fileName) || TextUtils.isEmpty(updateDesc)
				|| TextUtils.isEmpty(fileSize) || TextUtils.isEmpty(downloadUrl)
				|| TextUtils.isEmpty(versionName);
	}
}
