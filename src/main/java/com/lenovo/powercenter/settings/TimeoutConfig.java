/*
 * Pairs a count with a package name string. The count can be read and changed after construction,
 * the name is set only by the constructor, and toString prints both fields by reflection.
 */
package com.lenovo.powercenter.settings;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class TimeoutConfig {
	private int times = 0;
	private String packageName="";				// app packageName
	public TimeoutConfig(int times,String packageName) {
		this.times = times;
		this.packageName = packageName;
	}
	
    @Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public int getTimes() {
		return times;
	}
    public void setTimes(int times){
        this.times = times;
    }
}
