/*
 * Contract for one service-side setting: claim a key, restore its default, parse text into it.
 */
package com.lenovo.feedback.config;

/**
 * Service-side Configuration Item
 * 
 * 
 */
interface ConfigItem {

	public boolean accepts(String key);

	public void reset();

	public void setValue(String key, String value);
}
