/*
 * Collects the conditions for a message query: a starting message id, a result limit, the
 * environment fields and text field to match with a value, and a time window. The limit and
 * time-bound setters check their input before storing it. The other setters store whatever they
 * are given, null included.
 */
package com.lenovo.feedback.model;

/**
 * Message Query Conditions
 * 
 * 
 */
public class MessageQuery {
	public enum MatchField {
		TITLE, BODY, LABEL
	}

	public enum MatchEnvironment {
		DEVICE_MODEL, MANUFACTURER, VER_CODE, VER_NAME, BUILD_VERSION, BASEBAND_VERSION, CHANNEL
	}

	private String messageID;
	/**
	 * The limit is always kept between 1 and 100; it starts at the maximum.
	 */
	private int limit = 100;
	private MatchEnvironment[] matchEnvironments;
	private MatchField matchField;
	private String matchValue;
	private long timeLimitFar;
	private long timeLimitNear;

	public String getMessageID() {
		return messageID;
	}

	public int getLimit() {
		return limit;
	}

	public MatchEnvironment[] getMatchEnvironments() {
		return matchEnvironments;
	}

	public MatchField getMatchField() {
		return matchField;
	}

	public String getMatchValue() {
		return matchValue;
	}

	public long getTimeLimitFar() {
		return timeLimitFar;
	}

	public long getTimeLimitNear() {
		return timeLimitNear;
	}

	public void setMessageID(String fromMessageID) {
		messageID = fromMessageID;
	}

	public boolean setLimit(int newLimit) {
		// Values outside 1 to 100 are ignored and the old limit stays. For example, setLimit(150)
		// after the default keeps 100.
		if (newLimit <= 100 && newLimit >= 1)
			limit = newLimit;
		return true;
	}

	public void setMatchEnvironments(MatchEnvironment[] matchEnvironment) {
		// The caller's array itself is kept, so later changes to it also show through
		// getMatchEnvironments.
		matchEnvironments = matchEnvironment;
	}

	public void setMatchField(MatchField matchField) {
		this.matchField = matchField;
	}

	public void setMatchValue(String matchValue) {
		this.matchValue = matchValue;
	}

	public boolean setTimeLimitFar(long timeStamp) {
		// Timestamps below 1 are rejected with false, so the stored bound is either the initial 0
		// or a positive value.
		if (timeStamp < 1 )
			return false;
		timeLimitFar = timeStamp;
		return true;
	}

	public boolean setTimeLimitNear(long timeStamp) {
		if (timeStamp < 1)
			return false;
		timeLimitNear = timeStamp;
		return true;
	}
}
