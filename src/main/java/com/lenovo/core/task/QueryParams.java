/*
 * Holds the options for a message query run by a task. The filter starts as a fresh MessageQuery
 * and user as an empty string, so both are non-null until a setter replaces them; setFilter may
 * still store null.
 */
package com.lenovo.core.task;

import com.lenovo.feedback.model.MessageQuery;
import com.lenovo.feedback.protocol.FetchFilter;
import com.lenovo.feedback.protocol.MessageRequest;
import com.lenovo.feedback.listener.TopicQueryListener;

public class QueryParams {
	private String messageID;
	private MessageRequest.RequestMode mode;
	private MessageQuery filter = new MessageQuery();
	private FetchFilter.FetchType fetchType;
	private String user = "";
	private TopicQueryListener listener = null;
	
	public FetchFilter.FetchType getFetchType() {
		return fetchType;
	}

	public MessageQuery getFilter() {
		return this.filter;
	}

	public String getMessageID() {
		return this.messageID;
	}

	public MessageRequest.RequestMode getMode() {
		return this.mode;
	}

	public String getUser() {
		return this.user;
	}

	public void setFetchType(FetchFilter.FetchType fetchType) {
		this.fetchType = fetchType;
	}

	public void setFilter(MessageQuery filter) {
		this.filter = filter;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public void setMode(MessageRequest.RequestMode mode) {
		this.mode = mode;
	}

	/**
	 * Stores the enum name, so user ends up as "ALL" or "OWN". A null argument throws
	 * NullPointerException here.
	 */
	public void setUser(UserType user) {
		this.user = user.name();
	}

	public enum UserType {
		ALL, OWN
	}

	public TopicQueryListener getListener() {
		return listener;
	}

	public void setListener(TopicQueryListener listener) {
		this.listener = listener;
	}

}
