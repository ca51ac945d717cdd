/*
 * Gates every request task: run() calls the subclass's processRequest only if Feedback is enabled
 * and a network is available; otherwise it logs why and returns, with no retry.
 */
package com.lenovo.core.task;

import com.lenovo.feedback2.Feedback;
import com.lenovo.common.DebugLog;
import com.lenovo.common.NetworkUtil2;

public abstract class AbstractHttpRequestTask implements Runnable {

	@Override
	public void run() {
		if (!Feedback.isEnabled()) {
			
			DebugLog.info("AbstractHttpRequestTask", "SDK is not permitted.");
			
			return;
		} else if (!NetworkUtil2.ConnectivityHandler.isNetworkAvailable()) {
			
			DebugLog.info("AbstractHttpRequestTask", "network is offline.");
			
			return;
		}
		processRequest();
	}
	
	protected abstract void processRequest();
}
