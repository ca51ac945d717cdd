/*
 * IntentService that handles alert and cancel actions on its worker thread. The alert action
 * builds a notification naming an abnormal app taken from AbnormalAppChecker's static fields. It
 * waits for the requested delay, then posts the notification under id 1. The two other actions
 * cancel notification id 1.
 */
package com.lenovo.powercenter.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.alarm.AbnormalAppChecker;
import com.lenovo.powercenter.settings.AppStatus;
import com.lenovo.powercenter.ui.phone.newer.AppAbnormalActivity;

import java.util.Iterator;
import java.util.Map;

public class NotificationService extends IntentService {

	private NotificationManager notificationManager;
	private String message;
	private int timer;
	NotificationCompat.Builder builder;

	public NotificationService() {
		super("com.lenovo.powercenter");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		message = intent
				.getStringExtra("com.lenovo.powercenter.EXTRA_MESSAGE");
		// The delay is in milliseconds and defaults to 1000 when the extra is absent.
		timer = intent.getIntExtra("com.lenovo.powercenter.EXTRA_TIMER",
				1000);// 1000 as default
		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		String action;
		// An intent with no action, or with an unrecognized one, does nothing. The message and
		// timer fields are still overwritten.
		if ((action = intent.getAction()) != null) {
			if (action.equals("com.lenovo.powercenter.ALERT_IN_NOTIFICATION")) {
				showAlertNotification(intent, message);
			} else if (action.equals("com.lenovo.powercenter.ACTION_FIRST_TBD")) {
				nm.cancel(1);
			} else if (action.equals("com.lenovo.powercenter.ACTION_SECOND_TBD")) {
				nm.cancel(1);
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void showAlertNotification(Intent intent, String message) {
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// The builder is kept in a field because waitAndNotify posts whatever the field holds.
		// getAbnormalAppName is called twice here, once for the ticker and once for the title.
		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.noti_left_icon_small)
				.setTicker(getString(R.string.alert_content, getAbnormalAppName(),
						getAlertSuffix()))
				.setContentTitle(getString(R.string.alert_content, getAbnormalAppName(),
						getAlertSuffix()))
				.setContentText(getString(R.string.alert_content_detail)).setAutoCancel(true).setDefaults(4);

		Intent resultIntent = new Intent(this,
				AppAbnormalActivity.class);
		resultIntent.putExtra("com.lenovo.powercenter.EXTRA_MESSAGE",
				message);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 0 with FLAG_UPDATE_CURRENT replaces the message extra on an existing
		// matching pending intent instead of creating a new one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		waitAndNotify(timer);
	}

	private void postNotification(NotificationCompat.Builder builder) {
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(1, builder.build());
	}

	/**
	 * The sleep blocks the IntentService worker thread, so intents queued behind it wait as well.
	 * An interruption only cuts the wait short, and the notification is still posted.
	 */
	private void waitAndNotify(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
		postNotification(builder);
	}

	/**
	 * Returns the app name of whichever entry the map's iterator yields first. A null map gives
	 * "". An empty map throws, and the exception propagates out of onHandleIntent.
	 */
	private String getAbnormalAppName() {
		if (AbnormalAppChecker.abnormalApps == null) {
			return "";
		}
		for (Iterator<Map.Entry<String, AppStatus>> it = AbnormalAppChecker.abnormalApps
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, AppStatus> pairs = it.next();
			AppStatus value = pairs.getValue();
			return value.getAppName();
		}
		throw new IllegalArgumentException(
				"AppAbnormalCheckTool.mCheckedAbnormalApps ERROR.");
	}

	private String getAlertSuffix() {
		// The suffix is added only for more than one abnormal app: a count of 3 gets it, a count
		// of 1 gets "".
		return AbnormalAppChecker.abnormalCount > 1 ? getString(R.string.alert_suffix)
				: "";
	}
}
