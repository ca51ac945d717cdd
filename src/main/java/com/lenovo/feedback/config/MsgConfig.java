/*
 * Boolean switch read under the key MsgEnable. It is true by default and after reset.
 */
package com.lenovo.feedback.config;

import com.lenovo.common.DebugLog;

/**
 * Service-side Configuration Is here
 * 
 * 
 */
class MsgConfig implements ConfigItem {
	private boolean enabled = true;

	public boolean accepts(String key) {
		return key.equals("MsgEnable");
	}

	public void reset() {
		enabled = true;
	}

	public void setValue(String key, String value) {
		try {
			// Any key other than MsgEnable is ignored.
			if (key.equals("MsgEnable")) {
				// parseBoolean does not throw: only "true", in any letter case, gives true, so
				// "yes" or "1" turns the switch off.
				enabled = Boolean.parseBoolean(value);
				DebugLog.debug("MsgTasskConfig", key + " : " + enabled);
			}
		} catch (Exception e) {

			DebugLog.logError("MsgTasskConfig", "Wrong Value: " + value, e);
		}

	}

}
