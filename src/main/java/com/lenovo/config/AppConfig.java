/*
 * Holds the host app's version name, version code, app id and channel, read once from the package
 * manager by init and then normalized so its string fields are not null. The constructor sets the
 * channel default, init overwrites every field and finally runs processFields, and the getters
 * only return what init stored.
 */
package com.lenovo.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.common.DebugLog;
import com.lenovo.common.StringSanitizer;

public class AppConfig {
	private String appId;

	private String channel;

	private int versionCode;
	private String versionName;

	public AppConfig() {
		// Kept only if init fails before it reaches the channel assignment, since init otherwise
		// replaces this value.
		this.channel = "All";
	}

	public String getAppId() {
		return this.appId;
	}

	public String getChannel() {
		return this.channel;
	}

	public int getVersionCode() {
		return this.versionCode;
	}

	public String getVersionName() {
		return this.versionName;
	}

	/**
	 * Any failure, such as the package lookup throwing, is logged and swallowed. Fields set before
	 * the failure keep their values, the rest stay null or 0, and processFields is skipped, so the
	 * getters may then return null.
	 */
	public void init(Context context) {
		try {
			DebugLog.debug("AppConfig", "init");
			PackageManager packageMgr = context.getPackageManager();
			String packageName = context.getPackageName();
			// Throws if the package cannot be resolved
			packageMgr.getApplicationInfo(packageName, 128);

			PackageInfo packInfo = packageMgr.getPackageInfo(packageName, 0);
			this.versionName = packInfo.versionName;
			this.versionCode = packInfo.versionCode;
			this.appId = "YOUR_APP_ID";

			String channel_tmp = "lestore";
			if (channel_tmp != null) {
				this.channel = String.valueOf(channel_tmp);
			}

			processFields();

			if (DebugLog.isTestMode())
				DebugLog.info("AppConfig", new StringBuilder().append(versionName).append("; ").append(versionCode)
						.append("; ").append(appId).append("; ").append(channel).toString());
		} catch (Exception e) {
			DebugLog.logError("AppConfig", e.getMessage(), e);
		}
	}

	/**
	 * Turns each null string into "" and passes the rest through
	 * StringSanitizer.replaceInvalidChars; versionCode is an int and needs no such step.
	 */
	private void processFields() {
		this.channel = (this.channel == null ? "" : StringSanitizer.replaceInvalidChars(this.channel));
		this.versionName = (this.versionName == null ? "" : StringSanitizer.replaceInvalidChars(this.versionName));
		this.appId = (this.appId == null ? "" : StringSanitizer.replaceInvalidChars(this.appId));
	}
}
