/*
 * Keeps the HTTP timeout in seconds under the key HttpTimeout and reports it in milliseconds. The
 * default is 20 seconds, set both at construction and by reset.
 */
package com.lenovo.feedback.config;

import com.lenovo.common.DebugLog;

/**
 * Configuration item of HTTP timeout
 *
 */
class HttpTimeoutConfig implements ConfigItem {
	private static String logTag = "HttpTimeoutConfig";
	private int timeoutSeconds = 20;

	/**
	 * Get timeout value in milliseconds
	 * @return the timeout value
	 */
	public int getTimeoutMillis() {
		// For example, 20 seconds gives 20000. The product is an int, so a stored value above
		// 2147483 seconds overflows.
		return timeoutSeconds * 1000;
	}

	@Override
	public boolean accepts(String configName) {
		return "HttpTimeout".equals(configName);
	}

	@Override
	public void reset() {
		timeoutSeconds = 20;

	}

	@Override
	public void setValue(String key, String value) {
		try {
			// Text that is not an integer, such as "20s", is logged and the previous value stays.
			// Zero and negative numbers are stored as given.
			timeoutSeconds = Integer.parseInt(value);
			DebugLog.debug(logTag, key + ":" + timeoutSeconds);
		} catch (NumberFormatException e) {
			DebugLog.logError(logTag, "Wrong Value: " + value, e);
		}

	}

}
