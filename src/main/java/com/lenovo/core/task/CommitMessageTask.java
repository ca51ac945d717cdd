/*
 * Builds a multipart POST to the feedback host's upload endpoint and reports the outcome to
 * MessageManager's listener, keyed by a message ID. The request has JSON parts for the header,
 * hardware environment, software environment and upload parameters, then one content part per
 * entry in the message info: the title, body and label JSON, or an attachment file stream. The
 * caller sets title, body, label and attachments before processRequest() runs. A 200 response is
 * parsed into a SendResponse, which decides between onSuccess and onFail. Other failures reach
 * onFail through notifyFail with a numeric code, and the file streams are closed on each exit.
 */
package com.lenovo.core.task;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

import com.lenovo.common.Constants.MessageConstants.MessageType;
import com.lenovo.common.DebugLog;
import com.lenovo.common.JsonUtil;
import com.lenovo.feedback.model.Attachment;
import com.lenovo.feedback.protocol.MessageRequest;
import com.lenovo.feedback.protocol.RequestInfo;
import com.lenovo.feedback.protocol.SendResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one feedback message with its attachments in a single POST. init() must run before
 * processRequest(), which reads header and messageInfos.
 */
public final class CommitMessageTask extends AbstractHttpRequestTask {
	/**
	 * Built in init() from the current config. It supplies the mode in the URL, the Header part,
	 * and getCount(), which bounds the content loop.
	 */
	private MessageRequest header;

	/**
	 * A one-element array created in init(). Element 0 supplies the message ID for the URL, the
	 * UploadParam part and every callback.
	 */
	private RequestInfo[] messageInfos;
	private String title;
	private String body;
	private String label;
	/**
	 * Read by the entry index i of the content loop, so a non-MSG entry at position i streams the
	 * file of attachments.get(i).
	 */
	private List<Attachment> attachments;

	public MessageRequest getHeader() {
		return header;
	}

	/**
	 * Throws a NullPointerException if called before init(), since messageInfos is still null
	 * then.
	 */
	public RequestInfo getMessageInfo() {
		return messageInfos[0];
	}

	/**
	 * Replaces header and message info with fresh objects from the config. Title, body, label and
	 * attachments set earlier are left as they were.
	 */
	public void init() {
		DebugLog.debug("CommitMessageTask", "init()");

		header = new MessageRequest(MessageManager.getConfig());
		
		messageInfos = new RequestInfo[1];
		messageInfos[0] = new RequestInfo(MessageManager.getConfig());
	}

	/**
	 * The messageID passed on is the message ID of the first message info. With no listener, the
	 * result is dropped.
	 */
	protected void parseResponseResult(String content, String messageID) {
		if (DebugLog.isTestMode())
			DebugLog.debug("CommitMessageTask", "parseResponseResult:" + content + " messageID:" + messageID);
		// The server's own success flag decides the callback, so a 200 response can still end in
		// onFail with the server's error code.
		SendResponse rpsResponse = JsonUtil.fromJson(content, SendResponse.class);
		boolean isSuccess = rpsResponse.isSuccess();
		if (MessageManager.getListener() != null) {
			if (isSuccess) {
				MessageManager.getListener().onSuccess(messageID);
			} else {
				MessageManager.getListener().onFail(messageID, rpsResponse.getErrorCode());
			}
		}
	}

	@Override
	protected void processRequest() {
		// Reused for every content part name and cleared before each one is built.
		StringBuilder sbContentName = new StringBuilder();
	
		// For host H the URL reads H/upload?mode=<mode>&appKey=<app id>&messageID=<ID of message
		// info 0>, with the values appended as they are.
		StringBuilder uploadURL = new StringBuilder(MessageManager.getConfig().getFeedbackHost());
		uploadURL.append("/upload?mode=").append(this.header.getMode()).append("&appKey=")
				.append(MessageManager.getConfig().getAppId()).append("&messageID=")
				.append(this.messageInfos[0].getMsgInfo().getMessageID());

		if (DebugLog.isTestMode())
			DebugLog.debug("CommitMessageTask", "processHttpRequest uploadURL:" + uploadURL);

		// Built once and reused for every MSG entry. A JSONException here ends the task with 1250
		// before any connection is made.
		JSONObject msgJson = new JSONObject();
		try {
			msgJson.put("title", this.title);
			msgJson.put("body", this.body);
			msgJson.put("label", this.label);
		} catch (JSONException e2) {
			DebugLog.error("CommitMessageTask", "JSONException: "
					+ e2.getMessage());
			notifyFail(1250);
			return;
		}
		StringBuilder sbUpload = new StringBuilder();
		// The server receives a JSON array holding the one message info, shaped as "[{...}]".
		sbUpload.append("[").append(this.messageInfos[0].toJson()).append("]");

		if (DebugLog.isTestMode()) {
			StringBuilder sbLog = new StringBuilder();
			sbLog.append("header: ");
			sbLog.append(JsonUtil.toJson(header));
			sbLog.append(" hardEnvironmentJson: ");
			sbLog.append(JsonUtil.toJson(MessageManager.getMessageService()));
			sbLog.append(" softEnvironmentJson: ");
			sbLog.append(JsonUtil.toJson(MessageManager.getRemoteService()));
			sbLog.append(" uploadParamsJson: ");
			sbLog.append(sbUpload.toString());
			sbLog.append(" msg: ");
			sbLog.append(msgJson.toString());
			DebugLog.debug("CommitMessageTask", sbLog.toString());
		}
		
		MultipartEntity reqEntity = new MultipartEntity();
		// Collects every FileInputStream opened for a part, so early returns and the finally block
		// can close all of them.
		List<FileInputStream> openStreams = new ArrayList<FileInputStream>();
		try {
			// Header and environment parts are added before any content part, all as UTF-8 JSON.
			reqEntity.addPart("Header", new StringBody(JsonUtil.toJson(header), Charset.forName("UTF-8")));
			reqEntity.addPart("HardEnvironment", new StringBody(JsonUtil.toJson(MessageManager.getMessageService()), Charset.forName("UTF-8")));
			reqEntity.addPart("SoftEnvironment", new StringBody(JsonUtil.toJson(MessageManager.getRemoteService()), Charset.forName("UTF-8")));
			reqEntity.addPart("UploadParam", new StringBody(sbUpload.toString(), Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			DebugLog.error("CommitMessageTask", "processHttpRequest:UnsupportedEncodingException body" + e1.getMessage());
			notifyFail(1231);
			return;
		}

		int msgCount = this.header.getCount();
		// Part names follow "Content:<message>-<entry>:<type>", counting from 1. The second entry
		// of the first message, of type MSG, is named "Content:1-2:MSG".
		for (int count = 0; count < msgCount; count++) {
			// getDataType() and getLocalFileName() are comma-separated lists, read in parallel by
			// index.
			String [] dataType=this.messageInfos[count].getMsgInfo().getDataType().split(",");
			String [] localFileName=this.messageInfos[count].getMsgInfo().getLocalFileName().split(",");
			int dataTypeLen=dataType.length;
			for(int i=0;i<dataTypeLen;i++)
			{
				sbContentName.delete(0, sbContentName.length());
				sbContentName.append("Content:").append(count+1).append("-").append(i+1).append(":").append(dataType[i]);
				if (DebugLog.isTestMode())
					DebugLog.debug("CommitMessageTask", sbContentName.toString());
				// An MSG entry carries the title, body and label JSON instead of a file.
				if (dataType[i].equals(MessageType.MSG.name())) {
					try {
						reqEntity.addPart(sbContentName.toString(), new StringBody(msgJson.toString(), Charset.forName("UTF-8")));
					} catch (UnsupportedEncodingException e1) {
						DebugLog.error("CommitMessageTask", "processHttpRequest:UnsupportedEncodingException contentbody" + e1.getMessage());
						closeStreams(openStreams);
						notifyFail(1231);
						return;
					}
					continue;
				}
				try {
					// The part's file name comes from the comma-separated list, while the bytes
					// come from the attachment's path.
					String fileName = localFileName[i];
					FileInputStream fis = new FileInputStream(this.attachments
							.get(i).getFilePath());
					openStreams.add(fis);
					// InputStreamBody reads the stream only when the entity is written during
					// execute(). The streams therefore stay open until the request finishes.
					InputStreamBody isb = new InputStreamBody(fis, fileName);
					reqEntity.addPart(sbContentName.toString(), isb);
				} catch (FileNotFoundException e1) {
					DebugLog.error("CommitMessageTask", "Attachment file not found:" + e1.getMessage());
					closeStreams(openStreams);
					notifyFail(1240);
					return;
				}
			}
		}		
		// Zero retries and no resend of a request already sent, so a failed upload is reported
		// once rather than posted twice.
		DefaultHttpRequestRetryHandler myRetryHandler = new DefaultHttpRequestRetryHandler(
				0, false);
		DefaultHttpClient client = new DefaultHttpClient();
		client.setHttpRequestRetryHandler(myRetryHandler);

		HttpPost request = new HttpPost(uploadURL.toString());

		// These params replace the request's own. Both timeouts come from the file store in
		// milliseconds.
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.connection.timeout", MessageManager
				.getFileStore().getHttpTimeoutMillis());
		// The socket timeout is half the connection timeout; a timeout of 20000 ms gives 10000.
		params.setParameter("http.socket.timeout", MessageManager
				.getFileStore().getHttpTimeoutMillis() / 2);
		request.setParams(params);
		request.setEntity(reqEntity);
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// Only 200 is parsed. Any other HTTP status goes to onFail as the error code,
			// alongside the local codes 1200, 1210, 1230, 1231, 1240 and 1250.
			if (status == 200) {
				HttpEntity resEntity = response.getEntity();
				// Reads the whole body as a string. A ParseException here is reported as 1230.
				String content = EntityUtils.toString(resEntity);
				if (DebugLog.isTestMode())
					DebugLog.debug("CommitMessageTask", "Entity:" + content);

				parseResponseResult(content, this.messageInfos[0].getMsgInfo().getMessageID());

				// Runs only after parsing and the listener callbacks have returned.
				resEntity.consumeContent();
			} else {
				notifyFail(status);
			}
		} catch (ClientProtocolException e1) {
			DebugLog.error("CommitMessageTask", "ClientProtocolException: "
					+ e1.getMessage());
			notifyFail(1200);
		} catch (ParseException e) {
			DebugLog.error("CommitMessageTask", "ParseException:"
					+ e.getMessage());
			notifyFail(1230);
		} catch (Exception e) {
			DebugLog.error("CommitMessageTask", "Exception:" + e.getMessage());
			notifyFail(1210);
		} finally {
			if (client != null) {
				// Shutting down the connection manager releases the client's connections on every
				// path.
				client.getConnectionManager().shutdown();
			}
			// Runs after the connection manager shuts down, so no stream is closed while a request
			// could still be reading it.
			closeStreams(openStreams);
		}
	}

	/**
	 * A failed close is logged and the loop moves on, so each stream gets a close attempt.
	 * Clearing the list makes a second call do nothing.
	 */
	private static void closeStreams(List<FileInputStream> streams) {
		for (FileInputStream stream : streams) {
			try {
				stream.close();
			} catch (IOException e) {
				DebugLog.error("CommitMessageTask", "IOException: " + e.getMessage());
			}
		}
		streams.clear();
	}

	/**
	 * Does nothing without a listener. Always reports against the first message info's message ID.
	 */
	private void notifyFail(int errorCode) {
		if (MessageManager.getListener() != null) {
			String messageID = this.messageInfos[0].getMsgInfo().getMessageID();
			MessageManager.getListener().onFail(messageID, errorCode);
		}
	}

	public void setAttachments(List<Attachment> attachments2) {
		this.attachments = attachments2;
	}

	public void setBody(String body2) {
		this.body = body2;
	}

	public void setLabel(String label2) {
		this.label = label2;
	}

	public void setTitle(String title2) {
		this.title = title2;
	}
}
