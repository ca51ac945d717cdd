/*
 * Shows the battery while it charges: a vertical battery gauge, three stage indicators, the level
 * as a number and an animated remaining-time readout. A broadcast receiver is registered in
 * onResume and unregistered in onPause. It maps each battery-status broadcast onto the stage
 * indicators and gauge. Any of the app's state-update broadcasts redraws the remaining time.
 * setChargeView runs in both onCreate and onResume, so the layout is rebuilt and all view fields
 * are looked up again on every resume. A recalibration button is shown only on devices that
 * support it.
 */
package com.lenovo.powercenter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.server.PowerDataLayer;
import com.lenovo.powercenter.ui.gadget.BatteryVertical;
import com.lenovo.powercenter.ui.gadget.ChargingView;
import com.lenovo.powercenter.ui.gadget.EnduranceAnimation;
import com.lenovo.powercenter.utils.PowerLog;

/**
 * This activity display battery charging status view
 */
public class ChargingActvity extends BaseActivity {
	private static final String TAG = "ChargingActvity";
	private TextView mBatteryLevelView;
	private ChargingView mChargingLowerView;
	private ChargingView mChargingNormal;
	private ChargingView mChargingFullView;
	private TextView mPowerTime = null;
	private BatteryVertical mBatteryView;
	private Button batteryadjust = null;
	private EnduranceAnimation mRemainTimeAnimation;
	/**
	 * Non-null exactly while registered; onResume and onPause use it to avoid registering twice or
	 * unregistering an unregistered receiver.
	 */
	private ChargeBroadcastReceiver mReceiver;
	private BatteryInfo mBatteryInfo = null;
	/**
	 * Starts true, so the first not-charging status resets the display. After that it only resets
	 * again once a charging status has set it back to true.
	 */
	private boolean mIsNotCharging = true;
	private ModeSettings mModeSetting = null;
	/**
	 * The level the gauge last showed, used as the start of the next fill animation. It is reset
	 * to 100 on pause, so the first update after resuming animates from full, e.g. 100 down to 63.
	 */
	private int mPowerLevel = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mModeSetting = new ModeSettings(this);
		mBatteryInfo = BatteryInfo.getInstance();
		setChargeView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// These views come from the most recent setChargeView call, which onCreate always makes,
		// so they are non-null here.
		mRemainTimeAnimation.clearAnimation();
		mRemainTimeAnimation = null;
		mBatteryView.destroyDrawingCache();
		mBatteryView = null;
		mPowerTime = null;
		destroyView(mChargingFullView);
		destroyView(mChargingLowerView);
		destroyView(mChargingNormal);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
			// The receiver is gone, so the next battery update after resuming starts its gauge
			// animation from 100 rather than from a stale level.
			mPowerLevel = 100;			
		}
		PowerLPSReaper.getInstance().onPause(this);

	}


	@Override
	public void onResume() {
		super.onResume();

		if (mReceiver == null) {
			mReceiver = new ChargeBroadcastReceiver();
			// The sticky battery-changed broadcast is normally delivered on registration, so the
			// gauge and indicators are refreshed right away.
			registerReceiver(mReceiver, createReceiverFilter());
		}
		// Inflates the layout again and replaces every view reference held from the previous pass.
		setChargeView();
		sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
		
		PowerLPSReaper.getInstance().onResume(this);
	}

	private IntentFilter createReceiverFilter() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		iFilter.addAction("com.lenovo.powercenter.UPDATE_BATTERY_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_WIFI_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_GPS_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_SYNC_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_SIM_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_VIRATOR_STATE");
		iFilter.addAction("com.lenovo.powercenter.UPDATE_ROTATE_STATE");
		iFilter.addAction("com.lenovo.powercenter.action.STOP_CHARGING");		

		return iFilter;
	}

	private void destroyView(ChargingView view) {
		if (view != null) {
			view.destroy();
			view.destroyDrawingCache();
		}

	}

	private void displayRemainTime() {
		int[] time = PowerDataLayer.getBatteryLifeTime(this);
		// The lifetime array is reshaped into the four digits the animation draws before it
		// starts.
		int[] batteryLifeTime = mRemainTimeAnimation.convert2fourDigits(time);
		mRemainTimeAnimation.startRemainTimeAni(batteryLifeTime);
	}

	private void doChargeShow(boolean bChargeShow) {
		mBatteryView.setCharging(bChargeShow);

		if (bChargeShow) {
			mPowerTime.setText(getResources().getString(R.string.score_remaintime_charging));
		} else {
			mPowerTime.setText(getString(R.string.score_remaintime_timetonext));
		}

	}

	private void setChargeView() {
		// Calling this again discards the old views, so listeners and visibility are set up again
		// below.
		setContentView(R.layout.charging_view);

		mChargingLowerView = (ChargingView) findViewById(R.id.charging_lower_view);
		mChargingNormal = (ChargingView) findViewById(R.id.charging_normal_view);
		mChargingFullView = (ChargingView) findViewById(R.id.charging_full_view);
		mBatteryView = (BatteryVertical) findViewById(R.id.battery_view);

		PowerLog.e("setChargeView", "" + mBatteryInfo.getLevel());
		// Seeds the gauge from the cached battery level before any broadcast arrives.
		mBatteryView.setCapacityDelimit(mBatteryInfo.getLevel());
		mBatteryView.setCharging(mBatteryInfo.isStatusCharging());
		
		mPowerTime = (TextView) findViewById(R.id.power_time);
		mRemainTimeAnimation = (EnduranceAnimation) findViewById(R.id.remain_time_endurance_ani);
		mBatteryLevelView = (TextView) findViewById(R.id.chaging_battery_level);


		batteryadjust = (Button) findViewById(R.id.battery_adjustNew);
		batteryadjust.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				PowerLPSReaper.getInstance().batteryrecal();
        Intent i = new Intent();
        // Opens the status screen by explicit class name inside this app's package, not by a class
        // reference.
        i.setClassName("com.lenovo.powercenter", "com.lenovo.powercenter.ui.phone.newer.BatteryStatusActivity");
      startActivity(i);

			}
		});
		
		boolean isRecalSupported = CommonUtils
		    .isBatteryRecalibrateSupport(this);
		
		// Unsupported devices never see the button, though its click listener is still attached.
		if (!isRecalSupported) {
			batteryadjust.setVisibility(Button.GONE);
		}		
		
	}

	private void showScreenSaverSwitch(boolean bShow) {
	}

	private void updateBatteryLevel(int level, TextView text) {
	
		if (null != text) {
			text.setText(String.valueOf(level));
			// Levels of 20 or below use the low-battery colour; for example 20 turns low-coloured
			// while 21 stays white.
			if (level <= 20) {
				text.setTextColor(getResources().getColor(R.color.battery_levelinfo_color_low));
			} else {
				text.setTextColor(getResources().getColor(android.R.color.white));
			}
		}

	}

	private final class ChargeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				// The level comes from the shared BatteryInfo cache, not from the intent's extras.
				int powerLevel = mBatteryInfo.getLevel();
			
				mBatteryView.setCapacityDelimit(powerLevel);
				switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING: {
					mIsNotCharging = true;
					doChargeShow(true);
					showScreenSaverSwitch(true);
				
					// Stages fill in turn: below 80 only the lower view is active (1). From 80 to
					// 98 the lower view is done (2) and the normal view is active. At 99 or 100
					// the first two are done and the full view is active. The full view is
					// untouched in the first two cases.
					if (powerLevel < 80) { // <80

						mChargingLowerView.setStatus(1);
					} else if (powerLevel < 99) { // 80~98
						mChargingLowerView.setStatus(2);
						mChargingNormal.setStatus(1);
					} else { // 99~100
						mChargingLowerView.setStatus(2);
						mChargingNormal.setStatus(2);
						mChargingFullView.setStatus(1);
					}
				}
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					doChargeShow(false);
					showScreenSaverSwitch(false);
					mChargingLowerView.setStatus(0);
					mChargingNormal.setStatus(0);
					mChargingFullView.setStatus(0);
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					// Handled only on the first not-charging report since the last charging one,
					// so repeated not-charging broadcasts do not reset the indicators each time.
					if (mIsNotCharging) {
						doChargeShow(false);
						showScreenSaverSwitch(false);
						mChargingLowerView.setStatus(0);
						mChargingNormal.setStatus(0);
						mChargingFullView.setStatus(0);
						mIsNotCharging = false;
					}

					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					// All three stages are shown as done, and the caption switches to the
					// non-charging text.
					mChargingLowerView.setStatus(2);
					mChargingNormal.setStatus(2);
					mChargingFullView.setStatus(2);
					doChargeShow(false);
					showScreenSaverSwitch(false);
					break;
				default:
					break;
				}

				// Every battery-changed broadcast, whatever its status, animates from the previous
				// level to the new one and then records the new level.
				mBatteryView.setCapacityAni(mPowerLevel, powerLevel);
				mPowerLevel = powerLevel;
				updateBatteryLevel(powerLevel, mBatteryLevelView);
			} else if ("com.lenovo.powercenter.UPDATE_BATTERY_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_REMAINTIME_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_GPS_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_SYNC_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_TIMEOUT_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_VIRATOR_STATE".equals(action)
					|| "com.lenovo.powercenter.UPDATE_ROTATE_STATE".equals(action)) {
				// The remaining-time estimate is reloaded and animated again whenever any of the
				// listed state updates arrives.
				displayRemainTime();
			}

			// Checked independently of the branches above; this action is only logged.
			if ("com.lenovo.powercenter.action.STOP_CHARGING".equals(action)) {
				PowerLog.d("bbb", "action receiver ACTION_STOP_SCREEN_SAVER ");
			}
		}
	}
}
