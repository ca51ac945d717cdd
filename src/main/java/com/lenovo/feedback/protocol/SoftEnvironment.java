/*
 * Holds app and operating-system description values for requests. Until init3 runs, the eight
 * strings are null and versionCode is 0. init3 overwrites all nine fields from LocalConfigManager
 * getters, so calling it again refreshes them. A null manager fails after the log line.
 */
package com.lenovo.feedback.protocol;

import com.lenovo.config.LocalConfigManager;
import com.lenovo.common.DebugLog;

public class SoftEnvironment {

	private String appName;

	private String appSignature;

	private String channelName;
	private String osName;
	private String osVersion;

	private String language;
	private String packageName;
	
	private String sdkVersion ;

	private int versionCode;

	public void init3(LocalConfigManager localCfgMgr) {
    	DebugLog.debug("SoftEnvironment", "init()");
		language = localCfgMgr.getOsVersion();
		sdkVersion = localCfgMgr.getAppId();

		osName = localCfgMgr.getRadioVersion();
		osVersion = localCfgMgr.getIncrementalVersion();
		
		channelName = localCfgMgr.getVersionName();
		versionCode = localCfgMgr.getVersionCode();

		packageName = localCfgMgr.getChannel();
		appSignature = localCfgMgr.getCountry();
		appName = localCfgMgr.getLanguage();
	}
}
