/*
 * Holds the service-side settings as three ConfigItem objects and routes text key/value pairs to
 * them. init must run first: it registers the items, resets them to their defaults and then
 * applies every entry stored in the FeedbackCommon preferences, so keys absent from storage keep
 * their defaults. applyConfig hands a value to the first registered item whose accepts matches the
 * key, and keys no item accepts are ignored. Callers read the results through getters such as
 * getHttpTimeoutMillis.
 */
package com.lenovo.feedback.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.common.DebugLog;

import java.util.ArrayList;
import java.util.Map;

public class ServerConfigManager {

	private Context context;

	private long lastUpdateTimestamp;
	private MsgConfig msgConfig = new MsgConfig();
	private HttpTimeoutConfig httpTimeoutConfig = new HttpTimeoutConfig();
	private UpdateIntervalConfig updateIntervalConfig = new UpdateIntervalConfig();
	
	private ArrayList<ConfigItem> configItems = new ArrayList<ConfigItem>();
	

	public int getHttpTimeoutMillis() {
		return httpTimeoutConfig.getTimeoutMillis();
	}


	/**
	 * Initialization
	 */
	public void init(Context context) {
		this.context = context;
		configItems.add(msgConfig);
		configItems.add(httpTimeoutConfig);
		configItems.add(updateIntervalConfig);
		
		// Defaults are set before stored values are applied, so a missing key, or a stored value
		// that fails to parse, leaves the default in place.
		resetConfig();

		loadFromPreferences();
	}

	
	// 从SharedPreference中加载配置信息
	private void loadFromPreferences(){
		try{
			DebugLog.verbose("ServerConfigManager", "Loading Configuration From Preferences...");
			SharedPreferences settings = context.getSharedPreferences("FeedbackCommon", Context.MODE_PRIVATE);
			Map<String, ?> configMap = settings.getAll();
			for(Map.Entry<String, ?> e : configMap.entrySet()){
				// Each stored value is turned into text, so a stored int 30 arrives as "30". An
				// exception here, such as a null value, ends the loop and is logged, and the
				// entries already applied remain.
				applyConfig(e.getKey(), e.getValue().toString());
			}
			SharedPreferences settings2 = context.getSharedPreferences(
					"FeedbackConfigUpdate", Context.MODE_PRIVATE);
			// Read from a separate preferences file; it is 0 when no timestamp has been stored.
			lastUpdateTimestamp = settings2.getLong("LastUpdateTimestamp", 0);
		}catch(Exception e){
			DebugLog.error("ServerConfigManager", "load config from preferences error. "+e.getMessage());
		}
	}
	
	public void resetConfig() {
    	DebugLog.verbose("ServerConfigManager", "ServerConfigStorage is Reset");
		for(ConfigItem cfg : configItems){
			cfg.reset();
		}
	}

	/**
	 * Apply specific configuration
	 */
	public void applyConfig(String key, String value) {
		// The pieces are passed in order, so for the single-value items here the last piece that
		// parses wins. For example, HttpTimeout with "10,30" sets 10 and then 30.
		String[] subList = value.split(",");
		for(ConfigItem cfg : configItems){
			if (cfg.accepts(key)) {
				for (String s : subList) {
					cfg.setValue(key, s);
				}
				// Only the first item that accepts the key receives the value, so the order set in
				// init decides ties.
				break;
			}
		}
		
	}

}
