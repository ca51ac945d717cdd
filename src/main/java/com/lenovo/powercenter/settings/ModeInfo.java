/*
 * Bundles a mode's configuration and system snapshot with its numeric mode value, source file name
 * and selection flag. clone calls clone on each nested object that is present, so a copy does not
 * hold the same ConfigSettings or SystemInfo instances as the original.
 */
package com.lenovo.powercenter.settings;

import com.lenovo.powercenter.util.DataSet;

public class ModeInfo extends DataSet {

	public ConfigSettings configSettings = null;
	public SystemInfo systemInfo = null;
	public int modeValue = 1;
	public String fileName = null;
	/**
	 * The constructor never sets this and toString leaves it out, so each new instance starts
	 * unselected.
	 */
	public boolean selected = false;

	public ModeInfo(ConfigSettings configSettings, SystemInfo systeminfo,
			int modeValue, String fileName) {
		this.configSettings = configSettings;
		this.modeValue = modeValue;
		this.fileName = fileName;
		this.systemInfo = systeminfo;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(" ModeInfo{:mConfigSettings:{");
		sb.append(configSettings);
		sb.append("}");
		sb.append("mSystemInfo:{");
		sb.append(systemInfo);
		sb.append("}");
		sb.append("mModeValue:{");
		sb.append(modeValue);
		sb.append("}");
		sb.append("mFileName:{");
		sb.append(fileName);
		sb.append("}}");
		return sb.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ModeInfo stu = (ModeInfo) super.clone();
		// Nested objects are cloned only when non-null, so clone never calls a method on null.
		if (configSettings != null) {
		   stu.configSettings = (ConfigSettings) configSettings.clone();
		}
		if (systemInfo != null) {
		   stu.systemInfo = (SystemInfo) systemInfo.clone();
		}
		return stu;
	}
}
