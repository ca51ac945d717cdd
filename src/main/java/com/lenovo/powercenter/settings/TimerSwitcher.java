/*
 * Holds one timed switch: a start and an end time as hour and minute, a target value, an on flag
 * and a backTarget, all public and mutable. clone and copy both return a field-by-field copy made
 * by Object.clone. backTarget is a boxed Integer, so the copy shares the same immutable object.
 */
package com.lenovo.powercenter.settings;

public class TimerSwitcher implements Cloneable {
	/**
	 * start time hour
	 */
	public int startHour;
	/**
	 * start time minute
	 */
	public int startMinute;
	/**
	 * end time hour
	 */
	public int endHour;
	/**
	 * end time minute
	 */
	public int endMinute;
	/**
	 * target
	 */
	public int target;
	/**
	 * whether the time switcher is active
	 */
	public boolean isOn;

	/**
	 * Boxed, so it can hold null. The constructor autoboxes its int argument, so backTarget is
	 * non-null right after construction.
	 */
	public Integer backTarget;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public TimerSwitcher(final int time_start_h, final int time_start_m, final int time_end_h, final int time_end_m,
			final int target, final boolean isON, final int backTaget) {
		this.startHour = time_start_h;
		this.startMinute = time_start_m;
		this.endHour = time_end_h;
		this.endMinute = time_end_m;
		this.target = target;
		this.isOn = isON;
		this.backTarget = backTaget;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TimerSwitcher:{");
		sb.append(" | ");
		sb.append("isON=").append(isOn);
		sb.append(" | ");
		sb.append("target=").append(target);
		sb.append(" | ");
		sb.append("time_start_h=").append(startHour);
		sb.append(" | ");
		sb.append("time_start_m=").append(startMinute);
		sb.append(" | ");
		sb.append("time_end_h=").append(endHour);
		sb.append(" | ");
		sb.append("time_end_m=").append(endMinute);
		sb.append(" | ");
		sb.append("backTaget=").append(backTarget);
		sb.append("}");
		return sb.toString();
	}

	public TimerSwitcher copy() {

		TimerSwitcher switcher = null;
		try {
			// The class implements Cloneable, so Object.clone succeeds and the null return in the
			// catch branch is not reached.
			switcher = (TimerSwitcher) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return switcher;
	}

}
