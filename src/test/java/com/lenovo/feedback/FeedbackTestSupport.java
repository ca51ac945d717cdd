package com.lenovo.feedback;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers shared by the feedback screen tests. */
public final class FeedbackTestSupport {

	/** Points the app's feedback server setting (manifest meta-data) at the test server. */
	public static FeedbackTestServer pointAtTestServer(Application app) throws Exception {
		FeedbackTestServer server = FeedbackTestServer.get();
		server.reset();
		ApplicationInfo ai = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		if (ai.metaData == null) {
			ai.metaData = new Bundle();
		}
		ai.metaData.putString("lenovo:RPSFeedbackHost", server.baseUrl());
		return server;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the dialog shown last. */
	public static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle();
	}

	/** Lets background work and main-thread callbacks run until the condition holds (max 10 s). */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
