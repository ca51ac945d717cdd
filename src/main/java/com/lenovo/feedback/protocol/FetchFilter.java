/*
 * Query conditions, including the 1 to 100 limit rule, extended with a fetch id, a fetch type of
 * TOPIC or REPLY, and a user string, all stored as given.
 */
package com.lenovo.feedback.protocol;

import com.lenovo.feedback.model.MessageQuery;

/**
 * Content of Message Fetch
 * 
 */
public class FetchFilter extends MessageQuery {
	public enum FetchType {
		TOPIC, REPLY
	}

	private String fetchID;
	private FetchType fetchType;
	
	private String user;

	public void setFetchID(String fetchID) {
		this.fetchID = fetchID;
	}

	public void setFetchType(FetchType fetchType) {
		this.fetchType = fetchType;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
