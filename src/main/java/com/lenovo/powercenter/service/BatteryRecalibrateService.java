/*
 * Keeps a stored battery-calibration status in step with the Settings.System value
 * BatteryCalistatus. Two entry points lead to updateCalibrationStatus, and both run under one
 * static lock. The content observer calls it on every change, and the battery-changed receiver
 * calls it only when the setting differs from the stored status. The update compares the new value
 * with the stored previous status and the check flag to decide whether to show a toast or a
 * notification. It then stores the value and broadcasts the status and check flag. onCreate must
 * run before any callback, because it sets the context both listeners use.
 */
package com.lenovo.powercenter.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryCaliPrefs;

public class BatteryRecalibrateService extends Service {
	private BatteryValueObserver valueObserver;
	private BatteryInfoReceiver batteryInfoReceiver;
	private Context context = null;
	/**
	 * A single static lock, so the observer's and the receiver's read-compare-save sequences can't
	 * interleave.
	 */
	private static final Object LOCK = new Object();

	/**
	 * The observer is built while context is still null. Its constructor ignores that argument,
	 * and onChange reads the outer context field, which onCreate sets later.
	 */
	public BatteryRecalibrateService() {
		super();
		context = null;
		valueObserver = new BatteryValueObserver(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("BatteryRecalibrateService", "BatteryRecalibrateService.onCreate:");

		// This must run before registering either listener, because both dereference context.
		context = getApplication().getApplicationContext();
		Uri batteryresetUri = Settings.System.getUriFor("BatteryCalistatus");
		context.getContentResolver().registerContentObserver(batteryresetUri,
				true, valueObserver);
		batteryInfoReceiver = new BatteryInfoReceiver();
		batteryInfoReceiver.service = this;
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver fires right after
		// registration and brings the stored status in line with the setting at once.
		context.registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("BatteryRecalibrateService", "onDestroy");
		context.getContentResolver().unregisterContentObserver(valueObserver);
		context.unregisterReceiver(batteryInfoReceiver);
	}	

	private void updateCalibrationStatus(final int value) {

		// Only 0, 1 and 2 are accepted. A missing setting reads as -1 and returns here, so nothing
		// is saved or broadcast.
		if (value > 2 || value < 0) {
			return;
		}
		Log.d("BatteryRecalibrateService", "BatteryValueContentObserver.updateBatteryCalistatus,value:"+ value);

		// A change from a stored 1 to 0 with the check flag set shows a long toast (duration 1).
		// The check flag is cleared after any change to 0.
		if (value == 0) {
			boolean bPreviousValue = (getCalibrationStatus() == 1)? true : false;
			final boolean bcheck = getCheckResult();
			Log.i("BatteryRecalibrateService", "ValueBatterycalistatus_init bPreviousValue = "+ bPreviousValue + " bcheck = " + bcheck);
			if (bPreviousValue && bcheck) {
				Log.d("BatteryRecalibrateService", "updateBatteryCalistatus,value == 0(1-->0) ,toast for error :::::");
				Toast.makeText(context,context.getString(R.string.str_check_warning_05), 1).show();
			} else {
				Log.d("BatteryRecalibrateService", "updateBatteryCalistatus,value == 0(??-->0) ,not interrupt normal to zero :::::");
			}
			saveCheckResult(false);
		} else if (value == 2) {
			// A change from 1 to 2 with the check flag set posts the notification and clears the
			// flag. Otherwise the flag is kept. A value of 1 goes straight to saving.
			boolean bPreviousValue = (getCalibrationStatus() == 1)? true : false;
			final boolean bcheck = getCheckResult();
			Log.i("BatteryRecalibrateService", "ValueBatterycalistatus_success " + "bPreviousValue = " + bPreviousValue + " bcheck = " + bcheck);
			if (bPreviousValue && bcheck) {
				Log.d("BatteryRecalibrateService", "updateBatteryCalistatus,value == 2(1-->2) ,toast for success :::::");
				showRecalibrateNotification();
				saveCheckResult(false);
			}
		}
		
		// The new value is saved only after the comparisons above, because they need the previous
		// status.
		saveCalibrationStatus(value);
		broadcastStatus();
	}

	public class BatteryInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("BatteryInfoReceiver", "onReceive action:" + action);
			if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
				synchronized (LOCK) {
					// Example: the setting is missing, so it reads -1 while the stored status is
					// 2. The values differ, so the update is called, returns early, and saves
					// nothing, which repeats on every later battery broadcast.
					int BatteryCalistatus = Settings.System.getInt(service.context.getContentResolver(), "BatteryCalistatus", -1);
					Log.d("BatteryInfoReceiver", "BatteryInfoReceiver.onReceive,BatteryCalistatus:"+ BatteryCalistatus);
					int status = service.getCalibrationStatus();
					if (status != BatteryCalistatus) {
						service.updateCalibrationStatus(BatteryCalistatus);
					}
				}
			}
		}

		/**
		 * Set in onCreate before the receiver is registered. onReceive dereferences it.
		 */
		BatteryRecalibrateService service;
	}

	public class BatteryValueObserver extends ContentObserver {

		public BatteryValueObserver(Context context) {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfchange) {
			synchronized (LOCK) {
				int BatteryCalistatus = Settings.System.getInt(context.getContentResolver(),"BatteryCalistatus", -1);
				Log.d("BatteryRecalibrateService","BatteryValueContentObserver.onChange,BatteryCalistatus" + BatteryCalistatus);
				updateCalibrationStatus(BatteryCalistatus);
			}
		}
	}
	
	/**
	 * Broadcasts the just-saved status and check flag, read back from BatteryCaliPrefs.
	 */
	private void broadcastStatus() {
		Intent sendIntent = new Intent("action.battery.recalibrate.status.changed");
		sendIntent.putExtra("key.battery.cali",getCalibrationStatus());
		sendIntent.putExtra("key.battery.check",getCheckResult());
		context.sendBroadcast(sendIntent);
	}

	/**
	 * Each of these accessors builds a new BatteryCaliPrefs on this service for a single read or
	 * write.
	 */
	private int getCalibrationStatus() {
		BatteryCaliPrefs shared = new BatteryCaliPrefs(this);
		return shared.getBatteryCaliStatus(); 
	}

	private void saveCalibrationStatus(final int value) {
		BatteryCaliPrefs shared = new BatteryCaliPrefs(this);
		shared.setBatteryCaliStatus(value);       
	}
	
	private boolean getCheckResult() {
		BatteryCaliPrefs shared = new BatteryCaliPrefs(this);
		return shared.isBatteryAppChecked(); 
	}

	private void saveCheckResult(final boolean value) {
		BatteryCaliPrefs shared = new BatteryCaliPrefs(this);
		shared.setBatteryAppChecked(value);       
	}

	private void showRecalibrateNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// setDefaults(4) requests the default lights. The notification clears itself when tapped.
		// Its tap launches the activity matching the recalibrate action.
		NotificationCompat.Builder build = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.recal_icon1)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.str_check_warning_06))
				.setLights(Color.BLUE, 5000, 0)
				.setAutoCancel(true)
				.setDefaults(4);
		Intent backIntent = new Intent();
		backIntent.setAction("com.lenovo.intent.action.battery.recalibrate");
		PendingIntent contentItent = PendingIntent.getActivity(this, 0,backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		build.setContentIntent(contentItent);
		notificationManager.notify(10000111, build.build());

	}
}
