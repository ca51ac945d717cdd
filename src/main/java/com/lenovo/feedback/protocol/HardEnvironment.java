/*
 * Holds device and build description strings for requests. Every field stays null until init2
 * runs. init2 then overwrites all fourteen fields: twelve come from LocalConfigManager getters and
 * two are set to empty text. Calling init2 again refreshes every value from the manager.
 */
package com.lenovo.feedback.protocol;

import com.lenovo.config.LocalConfigManager;
import com.lenovo.common.DebugLog;

public class HardEnvironment {
	private String buildVersion;
	private String manufacturer;
	private String deviceModel;

	private String basebandVersion;

	private String cpuModel;
	private String extraData;
	private String extraInfo;
	private String memorySize;
	private String resolution;

	private String romVersion;
	private String screenSize;
	private String storageSize;

	private String appVersion;
	private String channel;


	public void init2( LocalConfigManager localCfgMgr) {
    	// A null manager fails with a NullPointerException at the first getter after this log
    	// line.
    	DebugLog.debug("HardEnvironment", "init()");
		appVersion = localCfgMgr.getCpuAbi();
		channel =  localCfgMgr.getCpuAbi2();

		deviceModel = localCfgMgr.getModel();
		manufacturer = localCfgMgr.getAndroidId();

		buildVersion = localCfgMgr.getMacAddress();
		romVersion = localCfgMgr.getDpi(); 

		cpuModel = localCfgMgr.getImei(); 

		memorySize = localCfgMgr.getImsi();
		
		storageSize = localCfgMgr.getSerialNumber(); 
		
		basebandVersion = localCfgMgr.getManufacturer();
		screenSize = localCfgMgr.getScreenSize();


		resolution = localCfgMgr.getHardwareId();

		// These two fields are never read from the manager, so after init2 they are always ""
		// rather than null.
		extraInfo = "";
		extraData = "";
	}


}
