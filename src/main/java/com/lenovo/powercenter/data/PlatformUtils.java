/*
 * Classifies the device's chipset family from the ro.hardware system property and reports the
 * project name as the device model.
 */
package com.lenovo.powercenter.data;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.project.ProjectNameHelper;

public final class PlatformUtils extends DataSet{
	private static String getHardwarePlatform() {
		String hardpar = com.lenovo.powercenter.core.system.wrapper.SystemPropertiesReflect
				.getProperty("ro.hardware");
		// Missing or empty values become "unknown", which getPlatform maps to "original".
		if (null == hardpar || TextUtils.isEmpty(hardpar)) {
			Log.d("DataUtils",
					"hasOperatorNumeric sim1, no subscription --> no data service");
			hardpar = "unknown";
		}
		return hardpar;
	}

	/**
	 * qcom mtk intel original return original
	 * 
	 * @return qcom mtk intel original
	 */
	public static String getPlatform() {
		String platform = getHardwarePlatform();
		// "qcom" and "ctp_pr1" must match exactly, but any value containing "mt" anywhere maps to
		// "mtk".
		if (platform.equals("qcom")) {
			return "qcom";
		} else if (platform.contains("mt")) {
			return "mtk";
		} else if (platform.equals("ctp_pr1")) {
			return "intel";
		}
		return "original";
	}

	/**
	 * return device model name
	 */
	public static String getDeviceModel() {
		String model = ProjectNameHelper.getProjectName();
		return model;
	}

}
