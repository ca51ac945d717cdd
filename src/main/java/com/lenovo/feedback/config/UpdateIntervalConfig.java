/*
 * Keeps the update interval in minutes under the key UpdateInterval. The default is 360, which is
 * six hours, set both at construction and by reset.
 */
package com.lenovo.feedback.config;

import com.lenovo.common.DebugLog;

/**
 * Update Interval Configuration Item
 * 
 * 
 */
class UpdateIntervalConfig implements ConfigItem {
	private static String logTag = "UpdateIntervalConfig";
	private int intervalMinutes = 360;


	@Override
	public boolean accepts(String configName) {
		return "UpdateInterval".equals(configName);
	}

	@Override
	public void reset() {
		intervalMinutes = 360;
	}

	@Override
	public void setValue(String key,String value) {

		try {
			// The key is not checked here. A non-integer such as "6h" is logged and the old
			// interval stays.
			intervalMinutes = Integer.parseInt(value);
			DebugLog.debug(logTag, key + ":" + intervalMinutes);
		} catch (NumberFormatException e) {
			DebugLog.logError(logTag, "Wrong Value: " + value, e);
		}

	}


}
