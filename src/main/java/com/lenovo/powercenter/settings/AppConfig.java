/*
 * Holds one public TimerSwitcher reference given at construction, and toString prints it inside an
 * AppConfig text wrapper.
 */
package com.lenovo.powercenter.settings;

public class AppConfig{
	public TimerSwitcher timerSwitcher;

	public AppConfig(TimerSwitcher settingSwitcher) {
		super();
		this.timerSwitcher = settingSwitcher;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AppConfig:{");
		sb.append(" | mTimerSwitcher=").append(timerSwitcher);
		sb.append('}');
		return sb.toString();
	}
}
