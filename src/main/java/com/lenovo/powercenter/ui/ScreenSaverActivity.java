/*
 * Shows a full-screen screen saver with the battery level and available time, and closes it on a
 * swipe, a stop-charging broadcast or a ringing call. onCreate builds the scrolling content and
 * registers ScreenSaverReceiver, and onDestroy unregisters it. The keyguard lock is disabled in
 * onResume and re-enabled in onPause, so the lock screen is held off only while the activity is in
 * the foreground. Battery data reaches splitLayout from two places: the cached BatteryInfo level
 * on resume, and the level extra of each battery broadcast.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.screensaver.HorizonalScrollLayout;
import com.lenovo.powercenter.screensaver.ScreenSaverSplitLayout;
import com.lenovo.powercenter.screensaver.OnViewChangeListener;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.utils.PowerLog;

public class ScreenSaverActivity extends Activity implements
		OnViewChangeListener {
	/**
	 * Created in onCreate and toggled in pairs by onResume and onPause.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	/**
	 * Stays non-null from onCreate until onDestroy; clearing it after unregistering lets the null
	 * check stop a second unregister.
	 */
	private ScreenSaverReceiver receiver = null;
	/**
	 * Target of refreshChargingInfo, so it must be set before the receiver is registered and
	 * before onResume runs.
	 */
	private ScreenSaverSplitLayout splitLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = km.newKeyguardLock("KeyguardLock");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			getWindow().getDecorView().setSystemUiVisibility(2);
		}
		// Inflated without a parent; the layout params given to setContentView make it fill the
		// window.
		HorizonalScrollLayout scrollLayout = (HorizonalScrollLayout) getLayoutInflater()
				.inflate(R.layout.screen_saver_content, null);
		// Any view change the scroll layout reports finishes the activity through OnViewChange.
		scrollLayout.setOnViewChangeListener(this);
		Animation animation = AnimationUtils.loadAnimation(
				ScreenSaverActivity.this, R.anim.slide_left_in);
		scrollLayout.setAnimation(animation);
		setContentView(scrollLayout, new ViewGroup.LayoutParams(-1, -1));
		splitLayout = (ScreenSaverSplitLayout) findViewById(R.id.ScreenSaverSplitLayout);
		// Registered once splitLayout is set: the sticky battery state may arrive at once.
		receiver = new ScreenSaverReceiver();
		this.registerReceiver(receiver, this.createFilter());
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			this.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mKeyguardLock != null)
			mKeyguardLock.reenableKeyguard();
		// Paired with the onResume call on the same singleton.
		PowerLPSReaper.getInstance().onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses the cached level so the display is current before the next battery broadcast
		// arrives.
		int mBatteryLevel = BatteryInfo.getInstance().getLevel();
		refreshChargingInfo(mBatteryLevel);
		if (mKeyguardLock != null)
			mKeyguardLock.disableKeyguard();
		PowerLPSReaper.getInstance().onResume(this);
	}

	@Override
	public void OnViewChange(int view) {
		finish();

	}

	private void closeScreenSaver() {
		finish();
	}

	private IntentFilter createFilter() {
		IntentFilter screenSaverFilter = new IntentFilter();
		screenSaverFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		screenSaverFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		screenSaverFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Custom action matched in ScreenSaverReceiver; it closes the screen saver.
		screenSaverFilter.addAction("com.lenovo.powercenter.action.STOP_CHARGING");
		return screenSaverFilter;
	}

	/**
	 * Inner class, so it can call closeScreenSaver and refreshChargingInfo directly on the
	 * enclosing activity.
	 */
	final class ScreenSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PowerLog.d("ttt", "receiver action is " + action);
			if ("com.lenovo.powercenter.action.STOP_CHARGING".equals(action)) {
				PowerLog.d("bbb", "receiver action discharging in ScreenSaverActivity");
				closeScreenSaver();
			} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
				// outgoing calls leave the screen saver open
			} else {
				// Phone-state and battery broadcasts both reach this branch, so the call state is
				// checked on every battery update too.
				TelephonyManager tpm = (TelephonyManager) context
						.getSystemService(TELEPHONY_SERVICE);
				// Only RINGING closes the activity; idle and off-hook leave it open.
				switch (tpm.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING:
					closeScreenSaver();
					break;
				}
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					// A missing level extra gives 0, which is passed on as the battery level.
					int level = intent.getIntExtra("level", 0);
					refreshChargingInfo(level);
				}

			}
		}
	}

	private void refreshChargingInfo(int level) {
		// Redraws the battery level first, then recomputes the available time.
		this.splitLayout.showBattery(level);
		this.splitLayout.setAvalibleTime();
	}
}
