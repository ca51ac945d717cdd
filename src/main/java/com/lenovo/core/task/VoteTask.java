/*
 * Posts a vote for one message and reports the outcome to a VoteListener. MessageManager sets the
 * message ID and listener before queueing the task. processRequest builds the URL from the
 * configured host and sends an empty multipart POST with timeouts from the file store. A 200 body
 * is parsed by JsonUtil.fromJson into a Response whose success flag picks the callback. Other
 * status codes report the status itself, and exceptions report the fixed codes 1200, 1230 or 1210.
 */
package com.lenovo.core.task;

import com.lenovo.common.DebugLog;
import com.lenovo.common.JsonUtil;
import com.lenovo.feedback.protocol.Response;
import com.lenovo.feedback.listener.VoteListener;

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

public class VoteTask extends AbstractHttpRequestTask {

	private String messageId;
	private VoteListener voteListener;
	@Override
	protected void processRequest() {
		// The message ID is appended without encoding; for example, host "h" and ID 42 give
		// "h/vote?messageID=42".
		StringBuilder voteURL = new StringBuilder(MessageManager.getConfig().getFeedbackHost()).append("/vote?messageID=").append(messageId);
		if (DebugLog.isTestMode()) {
		    DebugLog.debug("VoteTask", new StringBuilder("processHttpRequest voteURL:").append(voteURL).toString());
		}
		org.apache.http.entity.mime.MultipartEntity reqEntity = new org.apache.http.entity.mime.MultipartEntity();
		// A retry count of zero with no resend of requests already sent means each vote is
		// attempted once.
		DefaultHttpRequestRetryHandler handler = new DefaultHttpRequestRetryHandler(0, false);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setHttpRequestRetryHandler(handler);
		HttpPost request = new HttpPost(voteURL.toString());
		//add the timeout
		HttpParams httpParameters = new BasicHttpParams();
		// The connection timeout comes from the file store, which must be initialized through
		// MessageManager.init.
		int httpTimeout = MessageManager.getFileStore().getHttpTimeoutMillis(); 
		httpParameters.setParameter("http.connection.timeout", httpTimeout);
		// The socket timeout is half the connection timeout; for example, 20000 ms gives 10000
		// ms.
		int socketTimeout = MessageManager.getFileStore().getHttpTimeoutMillis() / 2;
		httpParameters.setParameter("http.socket.timeout", socketTimeout);
		request.setParams(httpParameters);
		request.setEntity(reqEntity);
		try {
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == 200) {
				HttpEntity resEntity = response.getEntity();
				String entity = EntityUtils.toString(resEntity);
				if (DebugLog.isTestMode()) {
					DebugLog.debug("VoteTask", "Entity:" + entity);
				}	
				parseResponse(entity,messageId);
				// The entity is consumed after parsing, and the listener has already been called
				// by then.
				resEntity.consumeContent();
			} else {		
				notifyFail(statusCode);
			}
		} catch (ClientProtocolException e) {
			DebugLog.error("VoteTask","ClientProtocolException: " + e.getMessage());
			notifyFail(1200);
		} catch (ParseException e) {
			DebugLog.error("VoteTask", "ParseException:" + e.getMessage());
			notifyFail(1230);
		} catch (Exception e) {
			DebugLog.error("VoteTask", "Exception:" + e.getMessage());
			notifyFail(1210);
		} finally {
			// The connection manager is shut down on every path, so each task's client is used for
			// one request only.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}		
		}
	}
	
	private void notifyFail(int errorCode) {
		// Without a listener, failures are dropped silently.
		if (voteListener != null) {
			voteListener.onFail(messageId,errorCode);
		}
	}

	protected void parseResponse(String message,String messageID) {
		if (DebugLog.isTestMode()) {
			DebugLog.debug("VoteTask", "parseResponseResult: messageID:" + messageID);
		}
		// A body that is not JSON leaves the Response at its defaults, and those defaults decide
		// which callback runs.
		Response rpsResponse = JsonUtil.fromJson(message, Response.class);
		// The response is parsed even when no listener is set, but nothing is reported.
		if (voteListener != null) {
			boolean isSuccess = rpsResponse.isSuccess();
			if (isSuccess) {
				voteListener.onSuccess(messageID);
			} else {
				voteListener.onFail(messageID, rpsResponse.getErrorCode());
			}
		}
	}
	
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}
	
	public void setVoteListener(VoteListener voteListener)
	{
		this.voteListener = voteListener;
	}
	
}
