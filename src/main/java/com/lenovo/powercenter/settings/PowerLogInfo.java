/*
 * Gathers the app version name, hardware and build display, Android release, and background-data
 * state once in the constructor. toString formats these as a multi-line log header.
 */
package com.lenovo.powercenter.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class PowerLogInfo  {

	private String softVersion;
	private String projectVersion;
	private String osVersion;
	private String experienceNet;
	private Context context;
	public PowerLogInfo(Context mContext)
	{
		context = mContext;
		softVersion = getSoftVersion();
		projectVersion = getProjectVersion();
		osVersion = getOsRelease();
		experienceNet = getExperienceNet();
	}

	/**
	 * 获得项目版本号
	 */
	private String getProjectVersion() {
		String board = Build.HARDWARE;
		String osVersion = Build.DISPLAY;
		// Joins hardware and build display with " | ".
		String project_version = board + " | " + osVersion;
		return project_version;
	}

	/**
	 * 获得系统定制版本系列号
	 */
	private String getOsRelease() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 获得软件版本号
	 */
	private String getSoftVersion() {
		// Stays empty when the package is not installed; the exception is only printed.
		String versionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					"com.lenovo.powercenter", 1);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * 获得KEY的开关信息
	 */
	private String getExperienceNet() {
		return SystemPropertiesReader.getBackgroundDataState();
	}

	@Override
	public String toString() {
		return "LenovoPowerLogInfo:\n soft_version=" + softVersion + "\n"
				+ " project_version=" + projectVersion + "\n os_version="
				+ osVersion + "\n ExperienceNet=" + experienceNet;
	}

}
