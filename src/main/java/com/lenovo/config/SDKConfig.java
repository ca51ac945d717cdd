/*
 * Reads SDK settings from the host app's manifest meta-data: the test-mode flag, which it also
 * pushes to DebugLog, and the feedback host, which falls back to a built-in URL. init then derives
 * the config and message endpoints, host and port from a fixed server base through initServerUrls.
 * Failures are logged rather than thrown, leaving the fields not yet set null.
 */
package com.lenovo.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lenovo.common.DebugLog;

import java.net.MalformedURLException;
import java.net.URL;

class SDKConfig {
	private String configUrl;
	private String messageUrl;
	private String serverHost;
	private int serverPort;
	private String feedbackHost;

	private boolean testMode;

	private String sdkVersion;

	public String getFeedbackHost() {
		return this.feedbackHost;
	}

	public String getSdkVersion() {
		return this.sdkVersion;
	}

	public void init(Context context) {
		try {
			PackageManager packageMgr = context.getPackageManager();
			String packageName = context.getPackageName();
			// Flag 128 is PackageManager.GET_META_DATA, needed for info.metaData to be filled.
			ApplicationInfo info = packageMgr.getApplicationInfo(packageName, 128);
			this.sdkVersion = "0.3";
			if (info.metaData != null) {
				// Bundle.getBoolean yields false and getString yields null for absent keys, so a
				// manifest without these entries means test mode off and the default host.
				this.testMode = info.metaData.getBoolean("lenovo:isTestMode");
				DebugLog.setTestMode(this.testMode);
				this.feedbackHost = info.metaData.getString("lenovo:RPSFeedbackHost");
			}
			if ((this.feedbackHost != null) && (this.feedbackHost.length() > 0)) {
				if (this.feedbackHost.endsWith("/"))
					this.feedbackHost = this.feedbackHost.substring(0, this.feedbackHost.length() - 1);
			} else {
				this.feedbackHost = "http://feedback-server.example/feedback";
			}
			initServerUrls("http://feedback-server.example");
		} catch (Exception e) {
			DebugLog.logError("SDKConfig", e.getMessage(), e);
		}
	}

	/**
	 * A null argument throws NullPointerException from endsWith, which this method does not catch;
	 * only MalformedURLException is handled here.
	 */
	public void initServerUrls(String reaperServerUrl) {
		try {
			String mReaperServerUrl = reaperServerUrl;
			if (mReaperServerUrl.endsWith("/")) {
				mReaperServerUrl = mReaperServerUrl.substring(0, mReaperServerUrl.length() - 1);
			}
			// Parsed before the paths are built, so a malformed base is rejected before any field
			// changes.
			URL serverUrl = new URL(mReaperServerUrl);

			this.configUrl = new StringBuilder().append(mReaperServerUrl).append("/reaper/server/config2").toString();
			this.messageUrl = new StringBuilder().append(mReaperServerUrl).append("/reaper/server/message2").toString();

			this.serverHost = serverUrl.getHost();
			this.serverPort = (serverUrl.getPort() == -1 ? 80 : serverUrl.getPort());
			if (DebugLog.isTestMode()) {
				DebugLog.info("SDKConfig", new StringBuilder().append("configUrl: ").append(this.configUrl.toString())
						.toString());
				DebugLog.info("SDKConfig", new StringBuilder().append("messageUrl: ").append(this.messageUrl.toString())
						.toString());
			}
		} catch (MalformedURLException e) {
			DebugLog.error("SDKConfig", new StringBuilder().append("initReportAndConfigurationUrl. ")
					.append(e.getMessage()).toString());
		}
	}
}
