/*
 * Callback that is handed one count of my feedback updates.
 */
package com.lenovo.feedback.network.listener;

public interface QueryMyFeedbackUpdateCountListener {
	void onQueriedMyFeedbackUpdateCount(int count);
}
