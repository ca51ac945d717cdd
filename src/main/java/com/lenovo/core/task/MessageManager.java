/*
 * Builds send, query and vote tasks from caller parameters and queues them on a TaskExecutor. The
 * constructor stores its collaborators in static fields, so each new instance replaces the objects
 * returned by the static getters that tasks read, such as VoteTask's use of getConfig and
 * getFileStore. init(Context) must run after construction and before dispatch: it initializes the
 * config and then hands it to the two environment objects. dispatch chooses the builder by task
 * type, and only sends return an ID.
 */
package com.lenovo.core.task;

import android.content.Context;

import com.lenovo.common.Constants.MessageConstants;
import com.lenovo.common.Constants.TaskConstants.TaskType;
import com.lenovo.common.StringSanitizer;
import com.lenovo.config.LocalConfigManager;
import com.lenovo.feedback.config.ServerConfigManager;
import com.lenovo.feedback.model.Attachment;
import com.lenovo.feedback.model.MessageQuery;
import com.lenovo.feedback.model.UserInfo;
import com.lenovo.feedback.protocol.FetchFilter;
import com.lenovo.feedback.protocol.FetchRequest;
import com.lenovo.feedback.protocol.HardEnvironment;
import com.lenovo.feedback.protocol.Message2;
import com.lenovo.feedback.protocol.MessageRequest;
import com.lenovo.feedback.protocol.MessageRequest.RequestMode;
import com.lenovo.feedback.protocol.SoftEnvironment;
import com.lenovo.feedback.listener.MessageSendListener;

import java.io.File;
import java.util.List;

public class MessageManager {
	
	/**
	 * These fields are static and shared by every instance; tasks reach them through the getters
	 * below.
	 */
	private static LocalConfigManager config;
	private static ServerConfigManager fileStore;
	private static TaskExecutor taskExecutor;
	private static HardEnvironment messageService;
	private static SoftEnvironment remoteService;
	private static MessageSendListener listener;
	
	/**
	 * Does not initialize anything that needs a Context; call init before dispatching.
	 */
	public MessageManager() {
		config = new LocalConfigManager();
		fileStore = new ServerConfigManager();
		taskExecutor = new TaskExecutor();
		messageService = new HardEnvironment();
		remoteService = new SoftEnvironment();
	}
	
	public void init(Context context) {
		config.initialize(context);
		fileStore.init(context);
		// The config must be initialized first, because both environment objects receive it.
		getMessageService().init2(config);
		getRemoteService().init3(config);
	}

	/**
	 * sendMessage: send messages.
	 */
	private String sendMessage(MessageParams model) {
		CommitMessageTask task = new CommitMessageTask();
		task.init();
		RequestMode mode = model.getMode();
		Message2 msgInfo = task.getMessageInfo().getMsgInfo();
		// NEW makes the topic ID equal to the message's own ID. REPLY points the reply-to ID at
		// the caller's message. ATTACH replaces the message ID with the caller's.
		if (mode.equals(RequestMode.NEW)) {
			msgInfo.setTopicID(msgInfo.getMessageID());
		} else if (mode.equals(RequestMode.REPLY)) {
			msgInfo.setReplyToID(model.getMessageID());
		} else if (mode.equals(RequestMode.ATTACH)) {
			msgInfo.setMessageID(model.getMessageID());
		}
		UserInfo user = task.getMessageInfo().getUserInfo();
		// When the task has no user, one is built from the config: the login ID is the user ID and
		// the name is "DEVICE_" plus the device ID. The user is saved to both the config and the
		// task.
		if (user == null) {
			user = new UserInfo();
			user.setLoginID(getConfig().getUserId());
			user.setName(
					new StringBuilder("DEVICE_")
					.append(getConfig().getDeviceId())
					.toString());
			getConfig().setUserInfo(user);
			task.getMessageInfo().setUserInfo(user);
		}
		// Two parallel comma-joined lists are built: attachment types and sanitized file names.
		StringBuilder fileNames = new StringBuilder();
		StringBuilder fileType = new StringBuilder();
		List<Attachment> attachments = model.getAttachments();
		if (attachments != null && attachments.size() > 0) {
			task.setAttachments(attachments);
			int len = attachments.size();
			for (int i = 0; i < len; i++) {
				fileType.append(attachments.get(i).getType());
				fileType.append(",");
				File item = new File(attachments.get(i).getFilePath());
				fileNames.append(StringSanitizer.stripNonIdentifierChars(item.getName()));
				fileNames.append(",");
			}
		}
		String rtnFileType;
		String rtnFileNames;
		// With attachments of types PIC and LOG, a non-ATTACH send gives "PIC,LOG,MSG" and names
		// ending in ",null". ATTACH cuts the trailing comma to give "PIC,LOG". ATTACH therefore
		// needs at least one attachment, since an empty builder makes substring(0, -1) throw.
		if (mode != RequestMode.ATTACH) {
			fileType.append(MessageConstants.MessageType.MSG.name());
			fileNames.append("null");
			rtnFileType = fileType.toString();
			rtnFileNames = fileNames.toString();
		} else {
			rtnFileType = fileType.toString().substring(0, fileType.length() - 1);
			rtnFileNames = fileNames.toString().substring(0, fileNames.length() - 1);
		}
		msgInfo.setDataType(rtnFileType);
		msgInfo.setLocalFileName(rtnFileNames);
		MessageRequest rpsHeader = task.getHeader();
		rpsHeader.setMode(mode);
		// Sends use request type 1 and queries use 0.
		rpsHeader.setRequestType(1);
		// Attachment-only requests carry no body, label or title.
		if (!mode.equals(RequestMode.ATTACH)) {
			task.setBody(model.getBody());
			task.setLabel(model.getLabel());
			task.setTitle(model.getTitle());
		}
		taskExecutor.addTask(TaskType.TASK_TYPE_MSG_SEND, task);
		// The ID is returned right after the task is queued, before it runs.
		return msgInfo.getMessageID();
	}

	/**
	 * dispatch: dispatch message tasks.
	 * @param type task type
	 * @param obj task parameters
	 * @return the message ID for send tasks, otherwise null
	 */
	public String dispatch(TaskType type, Object obj) {
		// Query and vote return null, as does any other type. obj must match the type's parameter
		// class or the cast throws.
		String messageID = null;
		switch (type) {
		case TASK_TYPE_MSG_SEND:
			messageID = sendMessage((MessageParams) obj);
			break;
		case TASK_TYPE_MSG_QUERY:
			queryMessages((QueryParams) obj);
			break;
		case TASK_TYPE_MSG_VOTE:
			submitVote((SendRequest) obj);
			break;
		default:
			break;
		}
		return messageID;
	}

	/**
	 * The vote task receives only the message ID and the listener; its URL is built when it runs.
	 */
	private void submitVote(SendRequest r) {
		VoteTask voteTask = new VoteTask();
		voteTask.setMessageId(r.getMessageID());
		voteTask.setVoteListener(r.getListener());
		taskExecutor.addTask(TaskType.TASK_TYPE_MSG_VOTE, voteTask);
	}

	public static MessageSendListener getListener() {
		return listener;
	}

	private void queryMessages(QueryParams model) {
		QueryMessageTask task = new QueryMessageTask();
		task.init();
		task.setListener(model.getListener());
		MessageRequest header = task.getHeader();
		header.setRequestType(0);
		header.setMode(model.getMode());
		// The task's own fetch filter is edited in place and then set back.
		FetchRequest rpsParams = task.getQueryParams();
		FetchFilter r = rpsParams.getFetchFilter();
		r.setUser(model.getUser());
		r.setMessageID(model.getMessageID());
		r.setFetchType(model.getFetchType());
		// With no filter, the fetch filter keeps its own values for match, time range, limit and
		// paging cursor.
		MessageQuery filter = model.getFilter();
		if (filter != null) {
			r.setMatchField(filter.getMatchField());
			r.setMatchValue(filter.getMatchValue());
			r.setTimeLimitFar(filter.getTimeLimitFar());
			r.setLimit(filter.getLimit());
			r.setTimeLimitNear(filter.getTimeLimitNear());
			r.setMatchEnvironments(filter.getMatchEnvironments());
			// the caller's paging cursor (last topic/reply id) goes out as the fetch id
			r.setFetchID(filter.getMessageID());
		}
		rpsParams.setFetchFilter(r);
		// The user type is compared as a string, so model.getUser() must not be null. An own-user
		// query with no stored user creates the same "DEVICE_" user as sendMessage.
		if (model.getUser().equals(String.valueOf(QueryParams.UserType.OWN))
				&& config.getUserInfo() == null) {
			UserInfo userInfo = new UserInfo();
			userInfo.setLoginID(config.getUserId());
			userInfo.setName(
					new StringBuilder("DEVICE_").append(config.getDeviceId())
					.toString());
			config.setUserInfo(userInfo);
		}
		// Only own-user queries carry user info; all others send null.
		if (model.getUser().equals(String.valueOf(QueryParams.UserType.OWN)))
			rpsParams.setUserInfo(getConfig().getUserInfo());
		else
			rpsParams.setUserInfo(null);
		taskExecutor.addTask(TaskType.TASK_TYPE_MSG_QUERY, task);
	}

	public void setListener(MessageSendListener listener) {
		// A null listener is ignored, and the previous one is kept.
		if (listener != null) {
			MessageManager.listener = listener;
		}
	}

	public static LocalConfigManager getConfig() {
		return config;
	}

	public static ServerConfigManager getFileStore() {
		return fileStore;
	}

	public static HardEnvironment getMessageService() {
		return messageService;
	}

	public static SoftEnvironment getRemoteService() {
		return remoteService;
	}

}
