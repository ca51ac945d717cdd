/*
 * Sends a multipart POST to the feedback host's query endpoint and hands the result to this task's
 * own TopicQueryListener, not MessageManager's. The body has header, hardware environment and
 * software environment JSON parts, plus the FetchRequest filter as the QueryParam part; there are
 * no file parts. The filter object is reached through getQueryParams() and is filled between
 * init() and processRequest(). A 200 response is parsed into a QueryResponse, and its success flag
 * picks onSuccess with the message result or onFail with the server's code. Every other failure
 * becomes a numeric code through notifyFail, which does nothing without a listener.
 */
package com.lenovo.core.task;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import com.lenovo.common.DebugLog;
import com.lenovo.common.JsonUtil;
import com.lenovo.feedback.model.MessageInfo;
import com.lenovo.feedback.model.MessageResult;
import com.lenovo.feedback.protocol.FetchRequest;
import com.lenovo.feedback.protocol.MessageRequest;
import com.lenovo.feedback.protocol.QueryResponse;
import com.lenovo.feedback.listener.TopicQueryListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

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

/**
 * Fetches messages matching queryParams. Call init() before setListener(), since init() resets the
 * listener to null.
 */
public class QueryMessageTask extends AbstractHttpRequestTask {
	/**
	 * Recreated by init() from the current config. Its mode goes into the URL and the whole object
	 * into the Header part.
	 */
	private MessageRequest header;

	/**
	 * A fresh, empty FetchRequest after each init(). Its toJson() output is sent as the QueryParam
	 * part.
	 */
	private FetchRequest queryParams;

	/**
	 * Receives every outcome of this task. While it is null, results and failures are dropped.
	 */
	private TopicQueryListener listener;

	/**
	 * Clears the listener and replaces header and filter, so state set before this call is lost.
	 */
	public void init() {
		DebugLog.debug("QueryMessageTask", "init()");
		this.listener = null;
		this.header = new MessageRequest(MessageManager.getConfig());
		this.queryParams = new FetchRequest();
	}

	/**
	 * With no listener, the parsed result is dropped. A success with no messages hands over an
	 * empty array, never null.
	 */
	protected void parseQueryResult(String content) {
		// Parsed before the listener check, so the JSON is read even when no one will receive it.
		QueryResponse queryResult = JsonUtil.fromJson(content, QueryResponse.class);

		if (listener != null) {
			if (queryResult.isSuccess()) {
				MessageResult msgResult = queryResult.getMessageResult();
				// Replaces a missing message list in place, so the listener can iterate the result
				// without a null check.
				if (msgResult.getMessages() == null) {
					msgResult.setMessages(new MessageInfo[0]);
				}
				
				listener.onSuccess(msgResult);
			} else {
				listener.onFail(queryResult.getErrorCode());
			}
		}
	}

	@Override
	protected void processRequest() {

		// For host H the URL becomes H/query?mode=<mode>.
		StringBuilder queryURL = new StringBuilder(MessageManager.getConfig()
				.getFeedbackHost());

		// Only the mode goes in the URL; the filter travels in the QueryParam part.
		queryURL.append("/query?mode=");
		queryURL.append(getHeader().getMode());
		if (DebugLog.isTestMode()) {
			DebugLog.debug("QueryMessageTask", "processHttpRequest: queryURL:" + queryURL);
		}
		if (DebugLog.isTestMode()) {
			StringBuilder sbLog = new StringBuilder();
			sbLog.append("header: ");
			sbLog.append(JsonUtil.toJson(getHeader()));
			sbLog.append(" hardEnvironmentJson: ");
			sbLog.append(JsonUtil.toJson(MessageManager.getMessageService()));
			sbLog.append(" softEnvironmentJson: ");
			sbLog.append(JsonUtil.toJson(MessageManager.getRemoteService()));
			sbLog.append(" queryParamJson: ");
			sbLog.append(getQueryParams().toJson());

			DebugLog.debug("QueryMessageTask", sbLog.toString());
		}
		// Part order matches the upload task: Header, HardEnvironment, SoftEnvironment, then the
		// task-specific QueryParam.
		MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("Header", new StringBody(JsonUtil.toJson(getHeader()), Charset.forName("UTF-8")));
			reqEntity.addPart("HardEnvironment", new StringBody(JsonUtil.toJson(MessageManager.getMessageService()), Charset.forName("UTF-8")));
			reqEntity.addPart("SoftEnvironment", new StringBody(JsonUtil.toJson(MessageManager.getRemoteService()), Charset.forName("UTF-8")));
			reqEntity.addPart("QueryParam", new StringBody(getQueryParams().toJson(), Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			DebugLog.error("QueryMessageTask", "processHttpRequest:UnsupportedEncodingException body" + e1.getMessage());
			notifyFail(1231);
			return;
		}
		// No retries, so each query reaches the server at most once.
		DefaultHttpRequestRetryHandler myRetryHandler = new DefaultHttpRequestRetryHandler(
				0, false);
		DefaultHttpClient client = new DefaultHttpClient();
		client.setHttpRequestRetryHandler(myRetryHandler);

		HttpParams params = new BasicHttpParams();

		HttpPost request = new HttpPost(queryURL.toString());
		params.setParameter("http.connection.timeout", MessageManager
				.getFileStore().getHttpTimeoutMillis());
		// Unlike the upload, the socket timeout here equals the connection timeout.
		params.setParameter("http.socket.timeout", MessageManager
				.getFileStore().getHttpTimeoutMillis());
		request.setParams(params);
		request.setEntity(reqEntity);
		// A 200 body is read in full and parsed before consumeContent(). Any other status is
		// passed unchanged to onFail.
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// Non-200 statuses reach onFail as the code. Local failures use 1200, 1220, 1230 and
			// 1231.
			if (status == 200) {
				HttpEntity resEntity = response.getEntity();
				String content = EntityUtils.toString(resEntity);
				if (DebugLog.isTestMode()) {
					DebugLog.debug("QueryMessageTask", "Entity:" + content);
				}
				parseQueryResult(content);
				resEntity.consumeContent();
			} else {
				notifyFail(status);
			}

		} catch (ClientProtocolException e1) {
			DebugLog.error("QueryMessageTask", "ClientProtocolException: "
					+ e1.getMessage());
			notifyFail(1200);
		} catch (ParseException e) {
			DebugLog.error("QueryMessageTask", "ParseException:"
					+ e.getMessage());
			notifyFail(1230);
		} catch (Exception e) {
			DebugLog.error("QueryMessageTask", "Exception:" + e.getMessage());
			notifyFail(1220);
		} finally {
			if (client != null) {
				// Shutting down the connection manager releases the connection on success and
				// failure alike, since this client is not reused.
				client.getConnectionManager().shutdown();
			}
		}

	}

	private void notifyFail(int errorCode) {
		if (listener != null)
			listener.onFail(errorCode);
	}

	/**
	 * A null argument is ignored, so the listener cannot be cleared here; only init() does that.
	 */
	public void setListener(TopicQueryListener queryMessageListener) {
		if (queryMessageListener != null)
			this.listener = queryMessageListener;
	}

	public MessageRequest getHeader() {
		return header;
	}

	/**
	 * Returns the live object, not a copy, so filters set through it are what processRequest()
	 * sends.
	 */
	public FetchRequest getQueryParams() {
		return queryParams;
	}

}
