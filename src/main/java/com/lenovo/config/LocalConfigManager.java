/*
 * Facade over four config holders: initialize builds and fills the app, device and SDK configs
 * from a Context, and the other getters simply forward to one of them. User info lives in a
 * UserConfig that is created lazily and survives later initialize calls. Getters backed by the
 * app, device or SDK configs throw NullPointerException if called before initialize, while the
 * user-info methods tolerate a missing UserConfig.
 */
package com.lenovo.config;

import android.content.Context;

import com.lenovo.common.DebugLog;
import com.lenovo.feedback.model.UserInfo;

public class LocalConfigManager {
	private AppConfig appConfig;
	private DeviceConfig deviceConfig;
	private SDKConfig sdkConfig;
	private UserConfig userConfig;
	private Context context;

	/**
	 * Does nothing when no UserConfig has been created yet.
	 */
	public void clearUserInfo() {
		if (getUserConfig() != null)
			getUserConfig().clearUserInfo();
	}

	public String getAppId() {
		return this.appConfig.getAppId();
	}
	
	public String getRadioVersion() {
		return this.deviceConfig.getRadioVersion();
	}
	
	public String getIncrementalVersion() {
		return this.deviceConfig.getIncrementalVersion();
	}

	public String getChannel() {
		return this.appConfig.getChannel();
	}

	public String getCountry() {
		return this.deviceConfig.getCountry2();
	}

	public String getCpuAbi() {
		return this.deviceConfig.getCpuAbi();
	}

	public String getCpuAbi2() {
		return this.deviceConfig.getCpuAbi2();
	}
	public String getMacAddress() {
		return this.deviceConfig.getMacAddress();
	}

	public String getAndroidId() {
		return this.deviceConfig.getAndroidId();
	}

	public String getModel() {
		return this.deviceConfig.getModel();
	}

	public String getDpi() {
		return this.deviceConfig.getDpi();
	}

	public String getImei() {
		return this.deviceConfig.getImei();
	}

	public String getImsi() {
		return this.deviceConfig.getImsi();
	}

	public String getLanguage() {
		return this.deviceConfig.getLanguage2();
	}

	public String getSerialNumber() {
		return this.deviceConfig.getSerialNumber();
	}

	public String getManufacturer() {
		return this.deviceConfig.getManufacturer();
	}

	public String getOsVersion() {
		return this.deviceConfig.getOsVersion();
	}

	public String getScreenSize() {
		return this.deviceConfig.getScreenSize();
	}

	public String getSdkVersion() {
		return this.sdkConfig.getSdkVersion();
	}

	public String getFeedbackHost() {
		return this.sdkConfig.getFeedbackHost();
	}

	public String getDeviceId() {
		return this.deviceConfig.getDeviceId();
	}

	/**
	 * Id of the anonymous device user that feedback sends when no user info is set.
	 */
	public String getUserId() {
		// Returns the same value as getDeviceId.
		return this.deviceConfig.getDeviceId();
	}

	public String getHardwareId() {
		return this.deviceConfig.getHardwareId();
	}

	/**
	 * Null when no UserConfig exists yet or when no user info has been set.
	 */
	public UserInfo getUserInfo() {
		UserInfo userInfo = null;
		if (this.userConfig != null)
			userInfo = getUserConfig().getUserInfo();
		return userInfo;
	}

	public int getVersionCode() {
		return this.appConfig.getVersionCode();
	}

	public String getVersionName() {
		return this.appConfig.getVersionName();
	}

	public UserConfig getUserConfig() {
		return this.userConfig;
	}

	/**
	 * Each call replaces the app, device and SDK configs with freshly read ones, but an existing
	 * UserConfig is kept, so user info set earlier survives reinitialization.
	 */
	public void initialize(Context context) {
		DebugLog.debug("LocalConfigManager", "initialize");
		this.context = context;
		this.appConfig = new AppConfig();
		this.deviceConfig = new DeviceConfig();
		this.sdkConfig = new SDKConfig();
		// SDKConfig.init runs last and is the step that passes the manifest's test-mode flag to
		// DebugLog, so the test-mode logging in these two earlier inits sees whatever flag
		// DebugLog held before this call.
		this.appConfig.init(context);
		this.deviceConfig.init(context);
		this.sdkConfig.init(context);
		if (this.userConfig == null) {
			this.userConfig = new UserConfig();
			this.userConfig.reset();
		}
	}

	/**
	 * Works before initialize by creating the UserConfig on demand; returns false and keeps the
	 * previous value when userinfo is null.
	 */
	public boolean setUserInfo(UserInfo userinfo) {
		boolean result;
		if (getUserConfig() == null) {
			this.userConfig = new UserConfig();
			this.userConfig.reset();
		}

		result = getUserConfig().setUserInfo(userinfo);
		return result;
	}
}
