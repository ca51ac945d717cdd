package com.lenovo.powercenter.settings;

/**
 * Pairs a count with a package name. After construction only the count can be changed.
 */
public class TimeoutConfig {
	private int times = 0;
	private String packageName="";				// app packageName
	public TimeoutConfig(int times,String packageName) {
		this.times = times;
		this.packageName = packageName;
	}
	
    @Override
	public String toString() {
		return a.a.a.a.a.e.b(this, a.a.a.a.a.f.d_3);
	}

	public int getTimes() {
		return times;
	}
    public void setTimes(int times){
        this.times = times;
    }
}
