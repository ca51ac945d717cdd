/*
 * Runs in the foreground and reacts to system broadcasts (battery, screen, connectivity, time,
 * Bluetooth, downloads), to call-state changes and to settings observers. Battery broadcasts
 * update the BatteryInfo singleton, which drives the charge and endurance calculators, the
 * notification, and the decision to switch into low-power or night mode through ModeSettings.
 * Screen-off schedules app clearing, wakelock clearing and alarm monitoring; unlocking cancels
 * them again. Mode switches that cannot happen immediately are either shown as a single floating
 * dialog in mModeAlertWindow, which is accepted automatically after 20 s, or deferred by setting
 * flags in mSmartPrefs. The flags are "call_delay_*", cleared and acted on when a call ends, and
 * "stream_delay_*", cleared and acted on when downloads finish. Delayed steps and observer
 * callbacks run through ServiceHanlder on the main thread.
 */
package com.lenovo.powercenter.server;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.bubble.BubbleUtity;
import com.lenovo.powercenter.buonly.action.SettingUtils;
import com.lenovo.powercenter.buonly.alarm.AlarmMonitorService;
import com.lenovo.powercenter.cpu.CpuFMStrategy;
import com.lenovo.powercenter.cpu.CpuFMTools;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.data.WakelockManager;
import com.lenovo.powercenter.network.NetWorkShutDownUtils;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.root.RootTools;
import com.lenovo.powercenter.root.WakelockTools;
import com.lenovo.powercenter.support.ChargeTimeCaculator;
import com.lenovo.powercenter.support.EnduranceCaculator;
import com.lenovo.powercenter.support.EnduranceSmartCalculator;
import com.lenovo.powercenter.support.FrameworkHelper;
import com.lenovo.powercenter.support.SmartBrightnessModulation;
import com.lenovo.powercenter.ui.ScreenSaverActivity;
import com.lenovo.powercenter.ui.SettingContentObserver;
import com.lenovo.powercenter.upgrade.UpgradeManager;
import com.lenovo.powercenter.utils.AdvancedPowerSavingTask;
import com.lenovo.powercenter.utils.AppClearTask;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.PowerNotificationManager;
import com.lenovo.powercenter.utils.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class PowerCenterService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy; getBubbleInstance returns null while the service
	 * is not running.
	 */
	private static BubbleUtity mBubbleUtity = null;
	/**
	 * Read by registerObserver to choose which rotation setting mRotateObserver watches; it must
	 * be settled before registerObserver runs.
	 */
	public static boolean IS_SMART_ROTATION_ON = false;
	private final String SCREEN_SMART_ROTATION = "screen_smart_rotation";

	private Context mContext;
	private NetWorkShutDownUtils mNetWorkShutDownUtils = null;
	private AlarmManager mAlarmManager = null;
	private AppClearTask mAppsKillerTask = null;
	private SettingContentObserver mAutoBrightnessObserver = null;
	private SmartBrightnessModulation mBrightnessModulation = null;
	private SettingContentObserver mBrightnessObserver = null;
	private PowerBroadcastReceiver mBroadcastReceiver = null;
	private ChargeTimeCaculator mChargeTimeCaculator = null;
	private PendingIntent mCleanAppAlarm = null;
	private Intent mClearAlarmTask = null;
	private ClearWakelockTimerTask mClearWakelockTimerTask = null;
	private Timer mClearWakelockTimer = null;
	private PowerPhoneStateListener mPhoneStateListener = null;
	/**
	 * Zero means the core count has not been read yet; isCpuCoreNeedFm fills it once and reuses
	 * it.
	 */
	private int mCoreNum = 0;
	private SettingContentObserver mDataObserver = null;
	private PendingIntent mDisableNetworkAlarm = null;
	private EnduranceCaculator mEnduranceCaculator = null;
	private EnduranceSmartCalculator mEnduranceSmartCalculator = null;
	private PendingIntent mFinishNightModeAlarm = null;
	private ServiceHanlder mHandler = null;
	/**
	 * True only until the first battery change is handled; isMeetPowerLowOnceStarted clears it
	 * after the one-time low-power check at startup.
	 */
	private boolean mIsServiceNewBorn = true;
	private LocalReceiver mLocalReceiver = null;
	/**
	 * Holds at most one mode dialog at a time (night mode or low power); the popup methods do
	 * nothing while it is non-null.
	 */
	private View mModeAlertWindow = null;
	private ModeSettings mModeSettings = null;
	private PowerNotificationManager mNotifiManager = null;
	private PackageAddRemovedReceiver mPackageAddRemovedReceiver = null;
	private PowerManager mPowerManager = null;
	private SharedPreferences mRecordPrefs = null;
	private ScreenState mScreenState = null;
	private SettingContentObserver mRotateObserver;
	private View mShutDownWindow = null;
	private SharedPreferences mSmartPrefs = null;
	private PendingIntent mStartNightModeAlarm = null;
	private TelephonyManager mTelephonyManager = null;
	private SettingContentObserver mTimeoutObserver = null;
	private SettingContentObserver mVibratorObserver = null;
	/**
	 * Makes the battery-full alert fire once per charge; ACTION_POWER_DISCONNECTED resets it.
	 */
	private boolean mAlertFull = false;
	/**
	 * Last known SIM and Wi-Fi states, refreshed by getNetworkState; responseSimServiceChanged and
	 * updateWifiState broadcast only when a new state differs from them.
	 */
	private boolean mSimState;
	private boolean mWifiState;

	public static BubbleUtity getBubbleInstance() {
		return mBubbleUtity;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void ensuresmartrotation() {
		int smartrotation = Settings.System.getInt(
				mContext.getContentResolver(),SCREEN_SMART_ROTATION, -1);
		if (smartrotation == -1)
			IS_SMART_ROTATION_ON = false;
		else {
			IS_SMART_ROTATION_ON = false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerLog.d("CenterService", "onCreate ");
		// Entering the foreground first, with notification id 2007, keeps the service from being
		// stopped as a background service while the rest of setup runs.
		startForeground(2007, PowerNotificationManager.getForegroundNotification(
				this));
		mContext = getApplicationContext();

		mNetWorkShutDownUtils = new NetWorkShutDownUtils(mContext);
		mScreenState = new ScreenState();
		mModeSettings = new ModeSettings(this);
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mSmartPrefs = getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
		mRecordPrefs = getSharedPreferences("recordPrefs",
				Context.MODE_PRIVATE);
		mPowerManager = FrameworkHelper.getPowerManager(this);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mNotifiManager = new PowerNotificationManager(mContext);
		// The handler must exist before registerObserver, because every observer posts its message
		// to it.
		mHandler = new ServiceHanlder();
		mChargeTimeCaculator = new ChargeTimeCaculator(this);
		mEnduranceCaculator = new EnduranceCaculator(this);
		mEnduranceSmartCalculator = new EnduranceSmartCalculator(this);
		mBroadcastReceiver = new PowerBroadcastReceiver();
		// Must run before registerObserver, which reads IS_SMART_ROTATION_ON to pick the rotation
		// URI.
		ensuresmartrotation();
		registerReceiver(mBroadcastReceiver, createFilter());
		registerLocalReceiver();
		registerObserver();
		mPackageAddRemovedReceiver = new PackageAddRemovedReceiver();
		registerReceiver(mPackageAddRemovedReceiver,
				PackageAddRemovedReceiver.getIntentFilter());
		mPhoneStateListener = new PowerPhoneStateListener();
		// Call-state changes drive the deferred "call_delay_*" switches; service-state changes
		// arrive here as well.
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE
						| PhoneStateListener.LISTEN_SERVICE_STATE);
		mBrightnessModulation = SmartBrightnessModulation.getInstance();
		if (RootTools.isObtainRoot()) {
			mBrightnessModulation.startSinBrightness(this);
		}

		// start smart backlight
		SettingUtils.startSmartBrightness(this);
		// Re-armed so the first battery broadcast after each creation runs the one-time low-power
		// check.
		mIsServiceNewBorn = true;
		mAppsKillerTask = new AppClearTask(mContext);

		//bubble initialization.
		mBubbleUtity = new BubbleUtity(mContext);

		// Shows the floating bubble only if it is not already on screen and the shortcut switch is
		// on; onDestroy closes it under the same switch check.
		if (!BubbleUtity.isBubbleShown() && mModeSettings.getShortcutSwitchOn()) {
			mBubbleUtity.createFloatView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Teardown undoes each registration from onCreate; the receivers are nulled so they are
		// never unregistered twice.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		unregitsterObserver();
		unregisterLocalReceiver();
		if (mPackageAddRemovedReceiver != null) {
			unregisterReceiver(mPackageAddRemovedReceiver);
			mPackageAddRemovedReceiver = null;
		}
		if (mPhoneStateListener != null) {
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}
		cancelClearWakelockAlarm();
		cancelNightModeAlarm();
		cancelCleanAppAlarm();
		// reset() runs before clearInstance() so the shared battery state is emptied before the
		// singleton is dropped; the next getInstance call starts from a fresh object.
		BatteryInfo.getInstance().reset();
		BatteryInfo.clearInstance();

		removeAllFloatWindow();
		if (mAppsKillerTask != null) {
			mAppsKillerTask.cancel(mContext);
		}

		if (RootTools.isObtainRoot() && mBrightnessModulation != null) {
			mBrightnessModulation.stopSinBrightness(this);
			mBrightnessModulation = null;
		}

		if (BubbleUtity.isBubbleShown() && mModeSettings.getShortcutSwitchOn()) {
			mBubbleUtity.closeFloatView();
		}
		mBubbleUtity = null;
		PowerLog.d("CenterService", "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts a sticky service; this path skips the
		// state refresh and only asks to stay sticky.
		if (intent == null) {
			return START_STICKY;
		}
		getNetworkState();
		// If either night-mode alarm is not held (for example after a restart), ModeSettings is
		// asked to set the night-mode timing again.
		if (mStartNightModeAlarm == null || mFinishNightModeAlarm == null) {
			mModeSettings.setNightModeTimingNeeded();
		}
		// The notification is left alone while BatteryInfo still reports level 0.
		if (BatteryInfo.getInstance().getLevel() != 0) {
			mNotifiManager.updateIfNeeded();
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	private void cancelCleanAppAlarm() {
		// Cancels through the same PendingIntent that setCleanAppAlarm registered, then drops it
		// so cancelling twice has no effect.
		if (mCleanAppAlarm != null) {
			mAlarmManager.cancel(mCleanAppAlarm);
			mCleanAppAlarm = null;
		}
	}

	private void cancelClearAlarm() {
		// The clear-alarm "task" is the running AlarmMonitorService, so cancelling it stops that
		// service.
		if (mClearAlarmTask != null) {
			stopService(mClearAlarmTask);
			mClearAlarmTask = null;
		}
	}

	private void cancelClearWakelockAlarm() {
		// The task is cancelled first and then the whole Timer, whose thread ends;
		// setClearWakelockAlarm creates a new Timer when needed.
		if (mClearWakelockTimerTask != null) {
			mClearWakelockTimerTask.cancel();
			mClearWakelockTimerTask = null;
		}
		if (mClearWakelockTimer != null) {
			mClearWakelockTimer.cancel();
			mClearWakelockTimer = null;
		}
	}

	private void cancelDisableNetworkAlarm() {
		if (mDisableNetworkAlarm != null) {
			mAlarmManager.cancel(mDisableNetworkAlarm);
			mDisableNetworkAlarm = null;
		}
	}

	private void cancelNightModeAlarm() {
		if (mStartNightModeAlarm != null) {
			mAlarmManager.cancel(mStartNightModeAlarm);
			mStartNightModeAlarm = null;
		}
		if (mFinishNightModeAlarm != null) {
			mAlarmManager.cancel(mFinishNightModeAlarm);
			mFinishNightModeAlarm = null;
		}
		// Notification 2001 is also cancelled whenever the night-mode alarms are dropped.
		mNotifiManager.cancel(2001);
	}

	private void changeModeByPowerLevelIfNeeded() {
		ModeSettings.LowPowerModeConfig lowModeValue = mModeSettings.getLowPowerModeConfig();
		int powerLevel = lowModeValue.getValue();
		int lowMode = lowModeValue.getModeType();

		// With the smart-setting switch off, no battery level ever changes the mode or raises a
		// dialog.
		if (!mModeSettings.getSmartSettingCtrlSwitch()) {
			PowerLog.d("CenterService",
					"mModeSettings.getSmartSettingCtrlSwitch is false,return, dont pop up"
							+ " low powerlog");
			return;
		}

		// On the first battery change after creation, the startup check may already have switched
		// mode or raised the dialog; in that case the rest is skipped.
		if (isMeetPowerLowOnceStarted(powerLevel, lowMode)) {
			PowerLog.d("CenterService", "isMeetPowerLowOnceStarted activated");
			return;
		}

		// Inside the low-power range there are two cases: exactly at the configured low point,
		// which either switches or asks, and below it, which switches only when the automatic
		// switch is on. The curMode != lowMode test stops repeats once low mode is active.
		boolean isNormalLevel = !mModeSettings.isInLowPowerRange(powerLevel);
		if (isNormalLevel) {
			operateNormalPower(powerLevel);
		} else {
			// Both branches below also require that the current mode is not already the low-power
			// mode.
			int curMode = mModeSettings.getCurrentMode();
			BatteryInfo info = BatteryInfo.getInstance();
			boolean isNotifyAtLowPoint = info.isAtLowPowerLevel(powerLevel)
					&& (curMode != lowMode);
			if (isNotifyAtLowPoint) {
				PowerLog.d("CenterService", "isNotifyAtLowPoint  activated");
				if (mModeSettings.getPowerLowModeSwitchOn()) {
					// The argument true lets switchToLowPowerIfNeeded raise the confirmation
					// dialog when the screen is on.
					switchToLowPowerIfNeeded(true);
				} else {
					popConfigPowerLowDialog();
				}
			} else {
				boolean isNotifyBelowLower = info
						.isBelowLowerPower(powerLevel)
						&& (curMode != lowMode);

					 if (isNotifyBelowLower
							&& mModeSettings.getPowerLowModeSwitchOn()) {
						 PowerLog.d("CenterService",
								"isNotifyBelowLower  activated");
						 // The argument false means that with the screen on nothing happens; only
						 // a screen-off device switches silently.
						 switchToLowPowerIfNeeded(false);
					
				 }
			}
		}
	}

	private IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		// power action
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// The ACTION_SCREEN_* broadcasts can only be received by a receiver registered at run time
		// like this one, which is one reason the service must stay alive.
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		// The custom actions here are sent by this app's own alarms (the night-mode timing and the
		// CLEAR_APP and DISABLE_NETWORK alarms) or by its other components.
		filter.addAction("com.lenovo.powercenter.MODE_ALARM_BEGIN_TIMING");
		filter.addAction("com.lenovo.powercenter.MODE_ALARM_END_TIMING");
		filter.addAction("com.lenovo.powercenter.MODE_ALARM_TIMING_START");
		filter.addAction("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP");
		// download action
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// time action
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		// bluetooth action
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// wifi action
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		filter.addAction("com.lenovo.powercenter.CLEAR_DOWN");
		filter.addAction("com.lenovo.powercenter.SILENT_DOWNLOAD");
		filter.addAction("com.lenovo.powercenter.SMART_REFRESH_UI");
		filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
		filter.addAction("android.location.PROVIDERS_CHANGED");
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		filter.addAction("android.intent.action.DATA_DEFAULT_SIM");
		filter.addAction("android.intent.action.SERVICE_STATE");
		filter.addAction("com.lenovo.powercenter.DISABLE_NETWORK");
		filter.addAction("com.lenovo.powercenter.CLEAR_APP");
		filter.addAction("com.lenovo.powercenter.CLEAR_WAKELOCK");
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction("com.lenovo.powercenter.SCREEN_SAVER_CLOSED");
		// network shutdown actions
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction("action_screen_off_network_wifi");
		filter.addAction("action_screen_off_network_gprs");
		filter.addAction("com.lenovo.action.BACKGROUND_DATA");

		return filter;
	}

	private void decreaseCpuFreqIfNeeded() {
		// The frequency change runs on a new thread so it does not block the handler thread that
		// dispatched MSG_FM_CPU_FREQ.
		new Thread(new Runnable() {

			@Override
			public void run() {
				CpuFMStrategy.modulateFreqIfNeeded(PowerCenterService.this);
			}
		}).start();
	}

	private void getNetworkState() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Snapshot used as the baseline for change detection in updateWifiState and
		// responseSimServiceChanged.
		mWifiState = manager.isWifiEnabled();
		mSimState = mModeSettings.getSimState();
	}

	private void goToScreenSaver() {
		Intent intent = new Intent(mContext, ScreenSaverActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
	}

	private boolean isCpuCoreNeedFm() {
		// Frequency management needs both the user switch and root, and only applies to multi-core
		// devices; the core count is read once and cached in mCoreNum.
		if (!mModeSettings.getCpuFMSwitch() || !RootTools.isObtainRoot()) {
			return false;
		}

		if (mCoreNum == 0) {
			mCoreNum = CpuFMTools.getCpuCoreNum();
		}
		return mCoreNum > 1 ? true : false;
	}

	private boolean isDownloadMgRunning() {
		return WakelockTools.isDownloadMgRunning(this);
	}

	private boolean isMeetPowerLowOnceStarted(int powerLevel, int mode) {
		// Runs at most once per service instance because the flag is cleared before anything else.
		// It returns true only when it acted (switched mode or asked), so the caller skips its own
		// checks for that broadcast.
		if (mIsServiceNewBorn) {
			mIsServiceNewBorn = false;
			if (mModeSettings.isInLowPowerRange(powerLevel)
					&& (mode != mModeSettings.getCurrentMode())) {
				if (mModeSettings.getPowerLowModeSwitchOn()) {
					switchToLowPowerIfNeeded(true);
					return true;
				} else {
					popConfigPowerLowDialog();
					return true;
				}
			}
		}

		return false;
	}

	private void notifyBatteryChanged() {
		// Sets the "app_factor_enable" record flag to 1 on every handled battery change before the
		// notification and UI broadcast are refreshed.
		Preferences.saveInt(mRecordPrefs.edit(),
				"app_factor_enable", 1);
		mNotifiManager.updateIfNeeded();
		sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_BATTERY_STATE"));
	}

	private void operateDischarging(int status) {
		// Battery life is recalculated on every call; the rest runs only when BatteryInfo reports
		// the switch from charging to discharging.
		mEnduranceCaculator.calcBatteryLifeTime();
		boolean isChanged = BatteryInfo.getInstance().isAtDisCharging();
		if (!isChanged) {
			return;
		}
		// Clearing the plug type makes the next charging broadcast count as a type change, so
		// operateStartCharging runs again.
		BatteryInfo.getInstance().setPlugged(0);
		mNotifiManager.cancel(2003);
		mChargeTimeCaculator.stopCharge(status);

		if (mModeSettings.getScreenSaverSwitchOn()) {
			Intent intent = new Intent("com.lenovo.powercenter.action.STOP_CHARGING");
			sendBroadcast(intent);
		}
	}

	private void operateFullOrDisChargeStatus(int status) {
		switch (status) {
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			// Consumption recording starts on discharge and stops on full or charging;
			// EnduranceSmartCalculator therefore only sees battery-powered periods.
			operateDischarging(status);
			mEnduranceSmartCalculator.startRecordConsume();
			mEnduranceSmartCalculator.recordConsume();
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			// The full status is handled like a discharge for the charging notification and charge
			// timing, and it also records the final charge sample.
			mChargeTimeCaculator.recordCharge();
			operateDischarging(status);
			if (BatteryInfo.getInstance().isAtChargingFull() && !mAlertFull) {
				mAlertFull = true;
				mNotifiManager.alertBatteryFull(mContext);
				// The full alert is cancelled again after 2 s through MSG_CANCEL_FULL, which
				// cancels notification 2002.
				mHandler.sendEmptyMessageDelayed(
						ServiceHanlder.MSG_CANCEL_FULL, 2000);
				mChargeTimeCaculator.recordChargeFull();
			}
			mEnduranceSmartCalculator.stopRecordConsume();
			break;
		default:
			break;
		}
	}

	private void operateNormalPower(int powerLevel) {
		// The check uses the configured level plus 10, e.g. 30 for a configured 20, before
		// notification 2001 is cancelled and the mode saved before low power is restored.
		if (BatteryInfo.getInstance().isAtNormalLevel(powerLevel + 10)) {
			mNotifiManager.cancel(2001);
			mModeSettings.restoreFromPowerLowIfNeeded();
		}
	}

	private void operateScreenOff() {
		PowerLog.d("CenterService", "operateScreenOff");
		// smart dormancy
		mModeSettings.backupNetWorkState();
		// smart app_factor
		sendClearAppMsg();
		// power-saving
		sendClearWakeLockMsg();
		// clear alarm
		sendClearAlarmMsg();
		if (RootTools.isObtainRoot()) {
			mBrightnessModulation.stopSinBrightness(this);
		}
		// stop smart backlight
		SettingUtils.stopSmartBackLight(this);
	}

	private void operateScreenOn() {
		PowerLog.d("CenterService", "operateScreenOn");
		// The brightness modulation started here is stopped again in operateScreenOff; both calls
		// are guarded by the same root check.
		if (RootTools.isObtainRoot()) {
			mBrightnessModulation.startSinBrightness(this);
		}
		// start smart backlight
		SettingUtils.startSmartBrightness(this);
		// smart dormancy
		if (mModeSettings.getSmartSettingCtrlSwitch()) {
			boolean netDown = mModeSettings.getDisableNetworkSwitch();
			if (netDown) {
			}
			// smart app_factor
			switchClearWakelockAlarm(false);
			switchClearAlarm(false);
			switchCleanAppAlarm(false);
			PowerLog.d("CenterService", "prepare to show clean result");
			mAppsKillerTask.showResult(mContext);
		}
		// smart frequency.
		restoreCpuFreqIfNeeded();
	}

	private void operateStartCharging(int plugType, boolean isTypeChanged) {
		// Proceeds only when the plug type changed or BatteryInfo reports the start of a charge,
		// so repeated charging broadcasts do not relaunch the screen saver.
		if (!isTypeChanged && !BatteryInfo.getInstance().isStartCharging()) {
			return;
		}
		if (mModeSettings.getScreenSaverSwitchOn()
				&& BatteryInfo.getInstance().isInCharging()) {
			// The "isKillSelfProcess" preference suppresses the screen saver on charge start;
			// startScreenSaver on ACTION_SCREEN_ON does not check it.
			boolean isKillSelfProcess = mSmartPrefs.getBoolean(
					"isKillSelfProcess", false);
			if (!isKillSelfProcess) {
				goToScreenSaver();
			}
		}
		mChargeTimeCaculator.startCharge(plugType);
		// Notification 2003 for charge start is cancelled after 2 s by MSG_CANCEL_START_CHARGING.
		mHandler.sendEmptyMessageDelayed(
				ServiceHanlder.MSG_CANCEL_START_CHARGING, 2000);
		PowerLPSReaper.getInstance().startCharging();
	}

	private void popConfigPowerLowDialog() {
	}

	private void popupSmartLowDialog() {

		// Does nothing while any mode dialog is already shown, so the night and low-power dialogs
		// never stack.
		if (mModeAlertWindow == null) {
			mModeAlertWindow = FloatWindowManager.createAlertPoweLowWindow(
					this, new ModeAlertListener(2));
			FloatWindowManager.addView(this, mModeAlertWindow);
		}
	}

	private void registerLocalReceiver() {
		mLocalReceiver = new LocalReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lenovo.powercenter.action.DOWNLOAD_APP_FROM_SUS");
		// A LocalBroadcastManager registration only receives broadcasts sent inside this process,
		// so the download request cannot come from another app.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				mLocalReceiver, filter);
	}

	private void registerObserver() {
		Uri dataUri = Settings.Secure.getUriFor("mobile_data");
		Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Uri vibratorUri = Settings.System
				.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
		Uri rotateUri = Settings.System
				.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
		Uri timeoutUri = null;
		Uri auto_brightness = null;
		timeoutUri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
		auto_brightness = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
		Uri smartrotateUri = null;
		// The rotation observer watches either the smart-rotation setting or the accelerometer
		// rotation setting, never both; both post MSG_ROTATE_OBSERVER.
		if (IS_SMART_ROTATION_ON)
			smartrotateUri = Settings.System.getUriFor(SCREEN_SMART_ROTATION);
		// Each observer only forwards its message code to mHandler; the matching UPDATE_*_STATE
		// broadcast and notification refresh happen in ServiceHanlder.
		mDataObserver = new SettingContentObserver(mHandler,
				ServiceHanlder.MSG_DATA_OBSERVER);
		mBrightnessObserver = new SettingContentObserver(mHandler,
				ServiceHanlder.MSG_BRIGHTNESS_OBSERVER);
		mVibratorObserver = new SettingContentObserver(mHandler,
				ServiceHanlder.MSG_VIBRATOR_OBSERVER);
		mRotateObserver = new SettingContentObserver(mHandler,
				ServiceHanlder.MSG_ROTATE_OBSERVER);
		mTimeoutObserver = new SettingContentObserver(mHandler,
				ServiceHanlder.MSG_TIMEOUT_OBSERVER);
		mAutoBrightnessObserver = new SettingContentObserver(mHandler,
				ServiceHanlder.MSG_AUTOBRIGHTNESS_OBSERVER);
		getContentResolver().registerContentObserver(dataUri, false,
				mDataObserver);
		getContentResolver().registerContentObserver(brightnessUri, false,
				mBrightnessObserver);
		getContentResolver().registerContentObserver(vibratorUri, false,
				mVibratorObserver);
		if (IS_SMART_ROTATION_ON)
			getContentResolver().registerContentObserver(smartrotateUri, false,
					mRotateObserver);
		else
			getContentResolver().registerContentObserver(rotateUri, false,
					mRotateObserver);
		getContentResolver().registerContentObserver(timeoutUri, false,
				mTimeoutObserver);
		getContentResolver().registerContentObserver(auto_brightness, false,
				mAutoBrightnessObserver);
	}

	private void removeAllFloatWindow() {
		// Both floating windows are removed and nulled so the popup methods can create them again
		// later.
		if (mShutDownWindow != null) {
			FloatWindowManager.removeView(this, mShutDownWindow);
			mShutDownWindow = null;
		}
		if (mModeAlertWindow != null) {
			FloatWindowManager.removeView(this, mModeAlertWindow);
			mModeAlertWindow = null;
		}
	}

	private void responseAirplaneChanged() {
		// Airplane mode changes radio use, so battery life is recalculated before the SIM state is
		// re-sent to the UI.
		mEnduranceCaculator.calcBatteryLifeTime();
		Intent intent = new Intent("com.lenovo.powercenter.UPDATE_SIM_STATE");
		intent.putExtra("sim_state",
				mModeSettings.getSimState());
		sendBroadcast(intent);
		mNotifiManager.updateIfNeeded();
	}

	private void responseBatteryChanged(Intent intent) {
		BatteryInfo info = BatteryInfo.getInstance();
		int val = info.getLevel();
		// On Moto devices the level comes from BatteryInfo instead of the broadcast; elsewhere the
		// broadcast level is used, with the stored level as the default when the extra is missing.
		if (info.isMotoDevice()) {
			val = info.getMotoChargingLevel();
		} else {
			val = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, val);
		}
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);
		// 2 is BatteryManager.BATTERY_STATUS_CHARGING; only while charging is the plug type read
		// and compared with the stored one.
		boolean isCharging = (status == 2);
		int plugType = 0;
		boolean isTypeChanged = false;
		if (isCharging) {
			plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// A plug type of 0 (unplugged) is never stored here; operateDischarging clears it
			// instead.
			if (plugType != 0) {
				if (plugType != info.getPlugged()) {
					isTypeChanged = true;
					info.setPlugged(plugType);
				}
			}
		}
		// ACTION_BATTERY_CHANGED also repeats for voltage and temperature changes; only a new
		// level, status or plug type reaches the handling below.
		boolean isChanged = (info.getLevel() != val)
				|| (info.getStatus() != status);
		if (isTypeChanged || isChanged) {
			// BatteryInfo may hold the stored level at full; in that case the broadcast level is
			// dropped, and val is re-read below so the calculators get the stored value.
			if (!info.isNeedKeepLevelFull(val)) {
				info.setLevel(val);
			}
			info.setStatus(status);
			val = info.getLevel();
			mEnduranceSmartCalculator.setLevel(val);
			mChargeTimeCaculator.setLevelAndVoltage(val,
					intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
			if (isCharging) {
				operateStartCharging(plugType, isTypeChanged);
				mChargeTimeCaculator.recordCharge();
				mEnduranceSmartCalculator.stopRecordConsume();
			} else {
				operateFullOrDisChargeStatus(status);
			}
			notifyBatteryChanged();
			// The mode decision runs last, after the level, status and charge handling above have
			// updated BatteryInfo.
			changeModeByPowerLevelIfNeeded();
		}
	}

	private void responseBlueToothChanged(int state) {
		// Intermediate states (turning on or off) are ignored; only the settled on and off states
		// update tasks and the UI.
		if (state == BluetoothAdapter.STATE_ON
				|| state == BluetoothAdapter.STATE_OFF) {

			boolean curChecked = mModeSettings.getBTSaveSwitch();

			if (!curChecked) {
			} else if (state == BluetoothAdapter.STATE_ON) {
				AdvancedPowerSavingTask.getInstance().executBTTask(mContext);
			} else if (state == BluetoothAdapter.STATE_OFF) {
				AdvancedPowerSavingTask.getInstance().destroyBTTask();
			}

			mEnduranceCaculator.calcBatteryLifeTime();
			sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE"));
			mNotifiManager.updateIfNeeded();
		}
	}

	private void responseDownloadFinished() {
		// Runs only once no download is still running. Each deferred switch flag is cleared
		// whether or not its mode condition still holds, so a deferred switch is tried only once.
		if (!isDownloadMgRunning()) {
			int streamDelayNightMode = mSmartPrefs.getInt(
					"stream_delay_timing", 0);
			int streamDelayLowMode = mSmartPrefs.getInt(
					"stream_delay_low", 0);
			if (streamDelayNightMode == 1) {
				if (mModeSettings.isStartNightModePerfit()) {
					startNightMode();
				}
				Preferences.saveInt(mSmartPrefs.edit(),
						"stream_delay_timing", 0);
			}
			if (streamDelayLowMode == 1) {
				if (mModeSettings.isMeetPowerLowMode()) {
					mModeSettings.startPowerLowMode(true);
				}
				Preferences
						.saveInts(mSmartPrefs.edit(),
								new String[] { "stream_delay_low" },
								new int[] { 0 });
			}
			boolean isScreenOn = mPowerManager.isScreenOn();
			// With the screen off, the wakelock clearing and network disabling that were held back
			// by the download are scheduled now.
			if (!isScreenOn) {
				PowerLog.d("CenterService",
						"responseDownloadFinished  will disable net and clear wakelock");
				sendClearWakeLockMsg();
				sendDisableNetMsg();
			}
		}
	}

	private void responseResetNightAlarm() {
		ModeSettings.NightModeConfig nightMode = mModeSettings.getNightModeConfig();
		boolean isNightModeTime = EnduranceCaculator
				.isInNightModeRange(nightMode);
		int curMode = mModeSettings.getCurrentMode();
		// Three cases: in night mode but outside the window, cancel the alarms and restore the
		// backed-up mode; outside night mode, schedule the start (after 1 s if already inside the
		// window, otherwise after the configured delay); in night mode inside the window, schedule
		// the finish.
		boolean isNightModeCur = curMode == nightMode.getModeType();
		boolean isStopNightMode = isNightModeCur && !isNightModeTime;
		if (isStopNightMode) {
			cancelNightModeAlarm();
			mModeSettings.restoreBackupMode();
		}
		boolean isStartNightMode = !isNightModeCur && isNightModeTime;
		setStartNightModeAlarm(isStartNightMode);
		if (isNightModeCur && isNightModeTime) {
			setFinishNightModeAlarm();
		}
	}

	private void responseScreenOffAction() {
		PowerLog.d("CenterService", "ActionScreenOff");
		// mScreenState is set to on only by ACTION_USER_PRESENT, so repeated screen-off broadcasts
		// without an unlock in between run operateScreenOff once.
		if (!mScreenState.isScreenOff()) {
			mScreenState.setState(ScreenState.STATE_SCREEN_OFF);
			operateScreenOff();
		}

	}

	private void responseSimServiceChanged(int state) {
		// The system setting is written on every broadcast; the battery recalculation, stored
		// preference, broadcast and notification update run only when the state differs from
		// mSimState.
		boolean simState = state == ServiceState.STATE_IN_SERVICE;
		Settings.System.putInt(getContentResolver(),
				"mtelephony_service_state", simState ? 1 : 0);
		if (simState != mSimState) {
			mEnduranceCaculator.calcBatteryLifeTime();
			Preferences.saveBoolean(mRecordPrefs.edit(),
					"sim_state", simState);
			mSimState = simState;

			Intent intent = new Intent("com.lenovo.powercenter.UPDATE_SIM_STATE");
			intent.putExtra("sim_state", simState);
			sendBroadcast(intent);
			mNotifiManager.updateIfNeeded();
		}
	}

	private void restoreCpuFreqIfNeeded() {
		if (isCpuCoreNeedFm()) {
			// A queued frequency decrease is removed first, so it cannot run after the restore.
			mHandler.removeMessages(ServiceHanlder.MSG_FM_CPU_FREQ);
			new Thread(new Runnable() {
				@Override
				public void run() {
					CpuFMStrategy.restoreFreqIfNeeded(PowerCenterService.this);
				}
			}).start();
		}
	}

	private void restoreFromNightMode() {
		// A 10 s wakelock keeps the device awake while the mode is restored from the alarm
		// broadcast.
		WakelockManager.acquire(mContext, "RestoreNightMode", 10 * 1000L);
		mModeSettings.restoreBackupMode();
		PowerLog.d("CenterService",
				"restoreFromNightMode   restoreBackupMode");
		// The next start is scheduled with the configured delay rather than immediately, since the
		// night window has just ended.
		setStartNightModeAlarm(false);
	}

	private void sendClearAlarmMsg() {
		boolean switchOn = mModeSettings.getClearAlarmSwitch();
		PowerLog.d("CenterService", "clear ALARM switchon status: "
				+ switchOn);
		if (switchOn) {
			switchClearAlarm(true);
		}
	}

	private void sendClearAppMsg() {
		boolean switchon = mModeSettings.getClearAppSwitch();

		PowerLog.d("CenterService", "clear app clear switchon status: "
				+ switchon);
		if (switchon) {
			AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			boolean isAudioOn = audioService.isMusicActive();
			// Cleaning is skipped while music is playing, so audio apps are not stopped at screen
			// off.
			if (isAudioOn) {
				PowerLog.d("CenterService", "isAudioOn return");
				return;
			} else {
				switchCleanAppAlarm(true);
			}
		}
	}

	private void sendClearWakeLockMsg() {
		boolean switchOn = mModeSettings.getClearWakeLockSwitch();
		PowerLog.d("CenterService", "clear wakelock status: " + switchOn);
		boolean isObtainRoot = RootTools.isObtainRoot();
		// Clearing wakelocks needs root, so without root no timer is scheduled even with the
		// switch on.
		if (switchOn && isObtainRoot) {
			switchClearWakelockAlarm(true);
		}
	}

	private void sendDisableNetMsg() {
		if (mModeSettings.getDisableNetworkSwitch()) {
			// If ModeSettings reports the network as already disabled, no alarm is scheduled.
			if (mModeSettings.isNetWorkDisabled()) {
				return;
			}
			switchDisableNetworkAlarm(true);
		}
	}

	private void setCleanAppAlarm() {
		Intent intent = new Intent("com.lenovo.powercenter.CLEAR_APP");
		// Request code 0 with the same action gives the same PendingIntent each time, so a second
		// call replaces the earlier alarm instead of adding one.
		mCleanAppAlarm = PendingIntent.getBroadcast(this, 0, intent, 0);
		// RTC_WAKEUP wakes the device after 20 s; the broadcast comes back to
		// PowerBroadcastReceiver as CLEAR_APP and starts mAppsKillerTask.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ 20000L, mCleanAppAlarm);
	}

	private void setClearAlarm() {
		mClearAlarmTask = new Intent(mContext, AlarmMonitorService.class);
		startService(mClearAlarmTask);
	}

	private void setClearWakelockAlarm() {
		// The Timer is reused while it exists; a new task is created each time because a TimerTask
		// cannot be scheduled twice.
		if (mClearWakelockTimer == null) {
			mClearWakelockTimer = new Timer();
		}
		mClearWakelockTimerTask = new ClearWakelockTimerTask();
		// One-shot after 60 s; ClearWakelockTimerTask checks screen and root again when it fires.
		mClearWakelockTimer.schedule(mClearWakelockTimerTask, 60000L);
	}

	private void setDisableNetworkAlarm() {
		Intent intent = new Intent("com.lenovo.powercenter.DISABLE_NETWORK");
		mDisableNetworkAlarm = PendingIntent.getBroadcast(this, 0, intent, 0);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ 20000L, mDisableNetworkAlarm);
	}

	private void setFinishNightModeAlarm() {
		Intent intent = new Intent("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP");
		// Its action differs from the start alarm's, so both PendingIntents exist side by side
		// even though both use request code 0.
		mFinishNightModeAlarm = PendingIntent.getBroadcast(this, 0, intent, 0);
		// The finish offset comes from PowerDataLayer with argument 1 and the start offset with 0;
		// both are added to the current time.
		long time = PowerDataLayer.getNightModeEffectTime(this, 1);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ time, mFinishNightModeAlarm);
	}

	private void setStartNightModeAlarm(boolean immediately) {
		Intent intent = new Intent("com.lenovo.powercenter.MODE_ALARM_TIMING_START");
		mStartNightModeAlarm = PendingIntent.getBroadcast(this, 0, intent, 0);
		// Immediate starts fire after 1 s; otherwise the delay is the configured time until the
		// night window begins.
		long delay = 1000;
		if (!immediately) {
			delay = PowerDataLayer.getNightModeEffectTime(this, 0);
		}
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ delay, mStartNightModeAlarm);
		mNotifiManager.cancel(2001);
	}

	private void showNightModeSwitchDialog() {
		if (mModeAlertWindow == null) {
			mModeAlertWindow = FloatWindowManager.createAlertNightModeWindow(
					this, new ModeAlertListener(1));
			FloatWindowManager.addView(this, mModeAlertWindow);
		}
	}

	private void startNightMode() {
		// The current mode must be backed up before switching, because restoreFromNightMode and
		// responseResetNightAlarm restore from this backup.
		mModeSettings.backupModeConfig();
		ModeSettings.NightModeConfig config = mModeSettings.getNightModeConfig();
		int mode = config.getModeType();
		// Mode type 5 leaves the mode config untouched, and notification 2001 is then cancelled
		// after 5 s by MSG_CANCEL_NEW_NIGHT.
		if (5 != mode) {
			mModeSettings.setModeSwitched(true);
			mModeSettings.updateModeConfig(mode);
		}
		// The finish alarm is set on every start, so night mode always has a scheduled end.
		setFinishNightModeAlarm();
		mNotifiManager.updateIfNeeded();
		if (mModeSettings.getNightModeConfig().getModeType() == 5) {
			mHandler.sendEmptyMessageDelayed(ServiceHanlder.MSG_CANCEL_NEW_NIGHT, 5000);
		}
		PowerLPSReaper.getInstance().startNightMode();
	}

	private void startScreenSaver() {
		if (mModeSettings.getScreenSaverSwitchOn()) {
			boolean isCharging = BatteryInfo.getInstance().isInCharging();
			if (isCharging) {
				PowerLog.d("CenterService",
						"receiver Screen_on action and start screen saver");
				goToScreenSaver();
			}
		}
	}

	private void switchCleanAppAlarm(boolean enable) {
		// True schedules the work and false cancels any pending run; the other switch* methods
		// follow the same pattern.
		if (enable) {
			setCleanAppAlarm();
		} else {
			cancelCleanAppAlarm();
		}
	}

	private void switchClearAlarm(boolean enable) {
		PowerLog.d("CenterService", "switchClearAlarm    isEnable = "
				+ enable);
		if (enable) {
			setClearAlarm();
		} else {
			cancelClearAlarm();
		}
	}

	private void switchClearWakelockAlarm(boolean enable) {
		PowerLog.d("CenterService",
				"switchClearWakelockAlarm    isEnable = " + enable);
		if (enable) {
			setClearWakelockAlarm();
		} else {
			cancelClearWakelockAlarm();
		}
	}

	private void switchDisableNetworkAlarm(boolean enable) {
		if (enable) {
			setDisableNetworkAlarm();
		} else {
			cancelDisableNetworkAlarm();
		}
	}

	private void switchToLowPowerIfNeeded(boolean isScreenOn) {
		boolean isScreenActivated = mPowerManager.isScreenOn();
		// With the screen off, the switch happens silently unless something is active. A running
		// download sets "stream_delay_low", which responseDownloadFinished picks up. An ongoing or
		// ringing call, when the night-mode type is 1, sets "call_delay_low", which the call-state
		// listener picks up when the call goes idle.
		if (!isScreenActivated) {
			if (!isDownloadMgRunning()) {
				int state = mTelephonyManager.getCallState();
				if (state == TelephonyManager.CALL_STATE_OFFHOOK
						|| state == TelephonyManager.CALL_STATE_RINGING) {
					if (mModeSettings.getNightModeConfig().getModeType() == 1) {
						// during a call, delay until the call ends
						Preferences
								.saveInts(
										mSmartPrefs.edit(),
										new String[] { "call_delay_low" },
										new int[] { 1 });
						return;
					}
				}
				mModeSettings.startPowerLowMode(true);
			} else {
				Preferences.saveInt(mSmartPrefs.edit(),
						"stream_delay_low", 1);
			}
			return;
		}

		// With the screen on, the user is asked instead. The dialog is accepted automatically
		// after 20 s by MSG_CANCEL_POP_LOW_MODE if it is still shown, and during a call with type
		// 1 the switch is deferred as above.
		if (isScreenOn) {
			if (isDownloadMgRunning()) {
				popupSmartLowDialog();
				mHandler.sendEmptyMessageDelayed(ServiceHanlder.MSG_CANCEL_POP_LOW_MODE, 20000);
				return;
			}
			int state = mTelephonyManager.getCallState();
			if (state == TelephonyManager.CALL_STATE_OFFHOOK
					|| state == TelephonyManager.CALL_STATE_RINGING) {
				if (mModeSettings.getNightModeConfig().getModeType() == 1) {
					Preferences
							.saveInts(
									mSmartPrefs.edit(),
									new String[] { "call_delay_low" },
									new int[] { 1 });
					return;
				}
			}
			popupSmartLowDialog();
			mHandler.sendEmptyMessageDelayed(ServiceHanlder.MSG_CANCEL_POP_LOW_MODE, 20000);
		}
	}

	private void switchToNightModeIfNeeded() {
		if (mModeSettings.getNightModeSwitchOn()) {
			// A fresh ModeSettings is used to read the night-mode config for the window check and
			// the type test, while mModeSettings is still used for the call-delay check.
			ModeSettings settings = new ModeSettings(this);
			ModeSettings.NightModeConfig config = settings.getNightModeConfig();
			boolean isNightModeTime = EnduranceCaculator
					.isInNightModeRange(config);
			// A start alarm that fires outside the configured night window does nothing.
			if (!isNightModeTime) {
				return;
			}
			boolean isScreenOn = mPowerManager.isScreenOn();
			// With the screen on and a type other than 5, the user is asked through a dialog that
			// is accepted automatically after 20 s. In every other case the mode starts directly,
			// unless a download ("stream_delay_timing") or a call ("call_delay_timing") defers it.
			if (isScreenOn && settings.getNightModeConfig()
					.getModeType() != 5) {
				if (isDownloadMgRunning()) {
					showNightModeSwitchDialog();
					mHandler.sendEmptyMessageDelayed(
							ServiceHanlder.MSG_CANCEL_POP_NEW_NIGHT, 20000);
					return;
				}
				int state = mTelephonyManager.getCallState();
				if (state == TelephonyManager.CALL_STATE_OFFHOOK
						|| state == TelephonyManager.CALL_STATE_RINGING) {
					if (mModeSettings.getNightModeConfig().getModeType() == 1) {
						// during a call, delay until the call ends
						Preferences
								.saveInts(
										mSmartPrefs.edit(),
										new String[] { "call_delay_timing" },
										new int[] { 1 });
						return;
					}
				}
				showNightModeSwitchDialog();
				mHandler.sendEmptyMessageDelayed(
						ServiceHanlder.MSG_CANCEL_POP_NEW_NIGHT, 20000);
			} else {
				if (isDownloadMgRunning()) {
					Preferences.saveInt(mSmartPrefs.edit(),
							"stream_delay_timing", 1);
					return;
				}
				int state = mTelephonyManager.getCallState();
				if (state == TelephonyManager.CALL_STATE_OFFHOOK
						|| state == TelephonyManager.CALL_STATE_RINGING) {
					if (mModeSettings.getNightModeConfig().getModeType() == 1) {
						// during a call, delay until the call ends
						Preferences
								.saveInts(
										mSmartPrefs.edit(),
										new String[] { "call_delay_timing" },
										new int[] { 1 });
						return;
					}
				}
				startNightMode();
			}
		}
	}

	private void unregisterLocalReceiver() {
		if (mLocalReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					mLocalReceiver);
			mLocalReceiver = null;
		}
	}

	private void unregitsterObserver() {
		// Assumes registerObserver ran, since every observer field is passed as it is.
		this.getContentResolver().unregisterContentObserver(mDataObserver);
		this.getContentResolver().unregisterContentObserver(mBrightnessObserver);
		this.getContentResolver().unregisterContentObserver(mVibratorObserver);
		this.getContentResolver().unregisterContentObserver(mRotateObserver);
		this.getContentResolver().unregisterContentObserver(mTimeoutObserver);
		this.getContentResolver().unregisterContentObserver(mAutoBrightnessObserver);
	}

	private void updateDisableWifiTaskState(Intent intent) {
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// Disconnects and connects only change the Wi-Fi power-saving task while Wi-Fi is enabled.
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Relies on the NETWORK_STATE_CHANGED broadcast carrying EXTRA_NETWORK_INFO.
			NetworkInfo.State state = info.getState();
			if (state == NetworkInfo.State.DISCONNECTED) {
				AdvancedPowerSavingTask.getInstance().executWifiTask(mContext);
			} else if (state == NetworkInfo.State.CONNECTED) {
				AdvancedPowerSavingTask.getInstance().destroyWifiTask();
			}

		}

	}

	private void updateRemainTime() {
		sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE"));
		mNotifiManager.updateIfNeeded();
	}

	private void updateWifiState(int wifiState) {
		boolean enable = false;
		// Enabled sets enable to true and, with the save switch on, starts the Wi-Fi task.
		// Disabled and every other state (enabling, disabling, unknown) leave enable false.
		if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
			enable = true;

		boolean curChecked = mModeSettings.getWifiSaveSwitch();

		if (!curChecked) {
			} else {
			AdvancedPowerSavingTask.getInstance().executWifiTask(mContext);
			}
	} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
		enable = false;
	}

		// Only a real change against mWifiState is broadcast, updated in the notification and
		// stored as the new baseline.
		if (enable != mWifiState) {
			mEnduranceCaculator.calcBatteryLifeTime();
			Intent intent = new Intent("com.lenovo.powercenter.UPDATE_WIFI_STATE");
			intent.putExtra("wifi_state", enable);
			sendBroadcast(intent);
			mNotifiManager.updateWifiState(enable);
			mWifiState = enable;
		}
	}

	private class ClearWakelockTimerTask extends TimerTask {

		@Override
		public void run() {
			PowerLog.d("CenterService", "ClearWakelockTimerTask");
			// The timer fires 60 s after screen off, so screen state and root are checked again
			// before wakelocks are cleared.
			if (mPowerManager != null && !mPowerManager.isScreenOn()
					&& RootTools.isObtainRoot()) {
				WakelockTools.clearWakeLockIfNeeded(PowerCenterService.this);
			}
		}

	}

	private class LocalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lenovo.powercenter.action.DOWNLOAD_APP_FROM_SUS".equals(action)) {
				// The download is passed to UpgradeManager with the extras as they arrive; a
				// missing file size defaults to 0.
				long fileSize = intent.getLongExtra("fileSize", 0);
				String pkgName = intent.getStringExtra("apkName");
				// download for sus
				String downloadUrl = intent.getStringExtra("url");
				String packageName = intent.getStringExtra("packageName");
				String channelkey = intent.getStringExtra("channelkey");
				String packageId = intent.getStringExtra("packageId");
				UpgradeManager.download(PowerCenterService.this, downloadUrl,
						pkgName, fileSize, packageName, channelkey, packageId);
			}

		}
	}

	private class PowerBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action handled here is one of those added in createFilter; an action without a
			// branch is ignored.
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				responseBatteryChanged(intent);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				responseScreenOffAction();
				// The network shutdown helper gets its own screen-off, screen-on and user-present
				// calls, each guarded by the same switch.
				if(mModeSettings.getScreenLockNetWorkShutDownSwitch())
				{
					mNetWorkShutDownUtils.netWorkShutDownOFF();
				}

			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				PowerLog.d("CenterService", "ActionScreenOn");
				mScreenState.setState(ScreenState.STATE_SCREEN_OFF);
				startScreenSaver();
				if (mModeSettings.getScreenLockNetWorkShutDownSwitch()) {
					mNetWorkShutDownUtils.netWorkShutDownON();

				}

				// Each power-saving task (Wi-Fi, Bluetooth, GPS) is started, and its continue
				// check run, only when its switch is on.
				boolean curChecked = mModeSettings.getWifiSaveSwitch();

				if (!curChecked) {
				} else {
					AdvancedPowerSavingTask.getInstance().executWifiTask(
							mContext);
					AdvancedPowerSavingTask.getInstance()
							.checkContinueWifiTask();
				}

				curChecked = mModeSettings.getBTSaveSwitch();

				if (!curChecked) {
				} else {
					AdvancedPowerSavingTask.getInstance().executBTTask(mContext);
					AdvancedPowerSavingTask.getInstance().checkContinueBTTask();
				}

				curChecked = mModeSettings.getGPSSaveSwitch();

				if (!curChecked) {
				} else {
					AdvancedPowerSavingTask.getInstance().executGpsTask(
							mContext);
					AdvancedPowerSavingTask.getInstance()
							.checkContinueGpsTask();
				}

			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				PowerLog.d("CenterService", "ActionUserPresent");
				// Unlocking, not ACTION_SCREEN_ON, is what marks the screen as on and cancels the
				// pending screen-off work.
				mScreenState.setState(ScreenState.STATE_SRENN_ON);
				operateScreenOn();
				if (mModeSettings.getScreenLockNetWorkShutDownSwitch())
				{
					mNetWorkShutDownUtils.netWorkShutDownPRESENT();
				}
			} else if ("action_screen_off_network_wifi"
					.equals(action)) {
				if (mModeSettings.getScreenLockNetWorkShutDownSwitch()) {
					mNetWorkShutDownUtils.netWorkShutDownWIFI(intent);
				}

			} else if ("action_screen_off_network_gprs"
					.equals(action)) {
				if (mModeSettings.getScreenLockNetWorkShutDownSwitch()) {
					mNetWorkShutDownUtils.netWorkShutDownGPRS(intent);
				}

			} else if ("com.lenovo.powercenter.MODE_ALARM_BEGIN_TIMING".equals(action)) {
				responseResetNightAlarm();
			} else if ("com.lenovo.powercenter.MODE_ALARM_END_TIMING".equals(action)) {
				cancelNightModeAlarm();
			}
			// when the start timing alarm happen
			else if ("com.lenovo.powercenter.MODE_ALARM_TIMING_START"
					.equals(action)) {
				switchToNightModeIfNeeded();
			} else if ("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP".equals(action)) {
				restoreFromNightMode();
			} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
					.equals(action)) {
				responseDownloadFinished();
			} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
				mModeSettings.setNightModeTimingNeeded();
			} else
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				updateWifiState(intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, 0));
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION
					.equals(action)) {
				if (Utility.isWifiConnected(context)) {
					// An upgrade check is queued 20 s after Wi-Fi connects; the handler checks the
					// connection again before starting it.
					mHandler.sendEmptyMessageDelayed(
							ServiceHanlder.MSG_CANCEL_CHECK_UPGRADE, 20000);
				}
				updateDisableWifiTaskState(intent);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED
					.equals(action)) {
				responseBlueToothChanged(intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, 0));
			} else if ("com.lenovo.powercenter.CLEAR_DOWN".equals(action)) {
				updateRemainTime();
			} else if ("com.lenovo.powercenter.SMART_REFRESH_UI"
					.equals(action)) {
				mEnduranceCaculator.calcBatteryLifeTime();
				updateRemainTime();
			} else if ("android.location.PROVIDERS_CHANGED".equals(action)) {
				mEnduranceCaculator.calcBatteryLifeTime();
				sendBroadcast(new Intent(
						"com.lenovo.powercenter.UPDATE_GPS_STATE"));
				mNotifiManager.updateIfNeeded();

				boolean curChecked = mModeSettings.getGPSSaveSwitch();

				if (!curChecked) {
				} else {
					AdvancedPowerSavingTask.getInstance().executGpsTask(
							mContext);
				}
			} else if ("com.android.sync.SYNC_CONN_STATUS_CHANGED"
					.equals(action)) {
				mEnduranceCaculator.calcBatteryLifeTime();
				sendBroadcast(new Intent(
						"com.lenovo.powercenter.UPDATE_SYNC_STATE"));
				mNotifiManager.updateIfNeeded();
			} else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
				responseAirplaneChanged();
			} else if ("android.intent.action.DATA_DEFAULT_SIM".equals(action)) {
				long key = intent.getLongExtra("simid", 0);
				// A sim id of 0 is treated as absent and does not overwrite the stored subscriber
				// id.
				if (key != 0) {
					Preferences.saveLong(mSmartPrefs.edit(),
							"dataSubscriberId", key);
				}
			} else if ("android.intent.action.SERVICE_STATE"
					.equals(intent.getAction())) {
				responseSimServiceChanged(intent.getIntExtra(
						"state", 0));
			} else if ("com.lenovo.powercenter.DISABLE_NETWORK".equals(action)) {
			} else if ("com.lenovo.powercenter.CLEAR_APP".equals(action)) {
				PowerLog.d("CenterService", "ACTION_CLEAR_APP");
				mAppsKillerTask.start(mContext, 0);
			} else if ("com.lenovo.powercenter.CLEAR_WAKELOCK".equals(action)) {
				PowerLog.d("CenterService",
						"PowerIntent.ACTION_CLEAR_WAKELOCK");
				// The wakelock clear is skipped if the screen came back on before the broadcast
				// arrived; it runs on its own thread off the main thread.
				if (!mPowerManager.isScreenOn() && RootTools.isObtainRoot()) {
					new Thread() {

						@Override
						public void run() {

							WakelockTools.clearWakeLockIfNeeded(PowerCenterService.this);
						}

					}.start();
				}
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				PowerLog.d("CenterService",
						"ACTION_POWER_DISCONNECTED");
				// Resetting here lets the next full charge raise the battery-full alert again.
				mAlertFull = false;
				BatteryInfo.getInstance().setPowerConnected(false);
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				PowerLog.d("CenterService",
						"ACTION_POWER_CONNECTED");
				BatteryInfo.getInstance().setPowerConnected(true);
			} else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
				mNotifiManager.updateIfNeeded();
			} else if ("com.lenovo.action.BACKGROUND_DATA"
					.equals(action)) {
				SettingUtils.updateFeatureEnabler(PowerCenterService.this);
			}
		}
	}

	private final class PowerPhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// When a call ends, deferred switches are handed to the handler rather than run inside
			// the listener, and their flags are cleared first so each runs once.
			case TelephonyManager.CALL_STATE_IDLE:
				int callDelayedNightMode = mSmartPrefs.getInt(
						"call_delay_timing", 0);
				int callDelayedLowMode = mSmartPrefs.getInt(
						"call_delay_low", 0);
				if (callDelayedNightMode == 1) {
					Preferences.saveInt(mSmartPrefs.edit(),
							"call_delay_timing", 0);
					mHandler.sendEmptyMessage(ServiceHanlder.MSG_CANCEL_TIMING);
				}
				if (callDelayedLowMode == 1) {
					Preferences
							.saveInts(
									mSmartPrefs.edit(),
									new String[] { "call_delay_low" },
									new int[] { 0 });
					mHandler.sendEmptyMessage(ServiceHanlder.MSG_CANCEL_TIMING_LOW);
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// An incoming call stops the app-clean task when ModeSettings says clean results
				// are to be shown.
				if (mModeSettings.isNoticeCleanResult()
						&& mAppsKillerTask != null) {
					mAppsKillerTask.cancel(mContext);
				}
				break;
			default:
				break;
			}

		}
	}

	private final class ScreenState {
		public static final int STATE_SRENN_ON = 1;
		public static final int STATE_SCREEN_OFF = 0;
		/**
		 * Starts as on; STATE_SCREEN_OFF is set by screen-off handling and by the ACTION_SCREEN_ON
		 * branch, and STATE_SRENN_ON only by ACTION_USER_PRESENT.
		 */
		private int mScreenState = 1;

		public boolean isScreenOff() {
			return mScreenState == STATE_SCREEN_OFF;
		}

		public void setState(int state) {
			this.mScreenState = state;
		}
	}

	private class ModeAlertListener implements View.OnClickListener {
		/**
		 * 1 is the night-mode dialog, 2 the low-power dialog, and 3 turns on the smart-low switch
		 * when accepted.
		 */
		private final int mWhich;

		public ModeAlertListener(int which) {
			super();
			this.mWhich = which;
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.accept_button:
				if (mWhich == 1) {
					startNightMode();
				} else if (mWhich == 2) {
					mModeSettings.startPowerLowMode(true);
				} else if (mWhich == 3) {
					Log.d("PowerCenterService", "pop up low power and set to true");
					mModeSettings.setSmartLowSwitch(true);
				}
				break;
			case R.id.cancel_button:
				// Rejecting a dialog removes its automatic accept; a rejected night mode is
				// rescheduled for the next window with the normal delay.
				if (mWhich == 1) {
					mHandler.removeMessages(ServiceHanlder.MSG_CANCEL_POP_NEW_NIGHT);
					setStartNightModeAlarm(false);
				} else if (mWhich == 2) {
					mHandler.removeMessages(ServiceHanlder.MSG_CANCEL_POP_LOW_MODE);
				}
				break;
			default:
				break;
			}
			// The window is removed after any click, so the next popup can create a new one.
			if (mModeAlertWindow != null) {
				FloatWindowManager
						.removeView(PowerCenterService.this, mModeAlertWindow);
				mModeAlertWindow = null;
			}
		}
	}

	private final class ServiceHanlder extends Handler {
		public static final int MSG_AUTOBRIGHTNESS_OBSERVER = 32;
		public static final int MSG_BRIGHTNESS_OBSERVER = 31;
		public static final int MSG_CANCEL_CHECK_UPGRADE = 2000;
		public static final int MSG_CANCEL_FULL = 2;
		public static final int MSG_CANCEL_NEW_NIGHT = 1212;

		public static final int MSG_CANCEL_POP_LOW_MODE = 44;
		public static final int MSG_CANCEL_POP_NEW_NIGHT = 33;
		public static final int MSG_CANCEL_START_CHARGING = 1;
		public static final int MSG_CANCEL_TIMING = 14;
		public static final int MSG_CANCEL_TIMING_LOW = 15;
		private static final int MSG_CANCEL_VIBRATOR = 3;
		/**
		 * 0x24 (36) and 0x25 (37) keep these two codes apart from the other observer codes 31 to
		 * 35.
		 */
		private static final int MSG_DATA_OBSERVER = 0x24;
		private static final int MSG_FM_CPU_FREQ = 9;
		private static final int MSG_ROTATE_OBSERVER = 35;
		private static final int MSG_TIMEOUT_OBSERVER = 0x25;
		private static final int MSG_VIBRATOR_OBSERVER = 34;

		@Override
		public void handleMessage(Message msg) {
			// Battery life is recalculated before every message, including observer updates and
			// delayed cancels.
			mEnduranceCaculator.calcBatteryLifeTime();
			switch (msg.what) {
			case MSG_CANCEL_START_CHARGING:
				mNotifiManager.cancel(2003);
				break;
			case MSG_CANCEL_FULL:
				mNotifiManager.cancel(2002);
				break;
			case MSG_CANCEL_VIBRATOR:
				mNotifiManager.cancel(2005);
				break;
			case MSG_FM_CPU_FREQ:
				decreaseCpuFreqIfNeeded();
				break;
			case MSG_CANCEL_TIMING:
				if (mModeSettings.isStartNightModePerfit()) {
					startNightMode();
				}
				break;
			case MSG_CANCEL_TIMING_LOW:
				if (mModeSettings.isMeetPowerLowMode()) {
					mModeSettings.startPowerLowMode(true);
				}
				break;
			case MSG_BRIGHTNESS_OBSERVER:
			case MSG_AUTOBRIGHTNESS_OBSERVER:
				sendBroadcast(new Intent(
						"com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE"));
				mNotifiManager.updateIfNeeded();
				break;
			case MSG_CANCEL_POP_NEW_NIGHT:
				// Fires 20 s after the night-mode dialog was shown; if the user has not answered,
				// the window is still set and night mode starts automatically.
				if (mModeAlertWindow != null) {
					startNightMode();
					FloatWindowManager.removeView(PowerCenterService.this,
							mModeAlertWindow);
					mModeAlertWindow = null;
				}
				break;
			case MSG_VIBRATOR_OBSERVER:
				sendBroadcast(new Intent(
						"com.lenovo.powercenter.UPDATE_VIRATOR_STATE"));
				mNotifiManager.updateIfNeeded();
				break;
			case MSG_ROTATE_OBSERVER:
				sendBroadcast(new Intent(
						"com.lenovo.powercenter.UPDATE_ROTATE_STATE"));
				mNotifiManager.updateIfNeeded();
				break;
			case MSG_DATA_OBSERVER:
				sendBroadcast(new Intent(
						"com.lenovo.powercenter.UPDATE_DATA_STATE"));
				mNotifiManager.updateIfNeeded();
				break;
			case MSG_TIMEOUT_OBSERVER:
				sendBroadcast(new Intent(
						"com.lenovo.powercenter.UPDATE_TIMEOUT_STATE"));
				mNotifiManager.updateIfNeeded();
				break;
			case MSG_CANCEL_POP_LOW_MODE:
				// The low-power counterpart: an unanswered dialog after 20 s starts low-power mode
				// and removes the window.
				if (mModeAlertWindow != null) {
					mModeSettings.startPowerLowMode(true);
					FloatWindowManager.removeView(PowerCenterService.this,
							mModeAlertWindow);
					mModeAlertWindow = null;
				}
				break;
			case MSG_CANCEL_NEW_NIGHT:
				mNotifiManager.cancel(2001);
				break;
			case MSG_CANCEL_CHECK_UPGRADE:
				// Wi-Fi is checked again because it may have dropped during the 20 s delay, and a
				// running update is not started twice.
				if (Utility.isWifiConnected(mContext)
						&& !UpgradeManager.isUpdateStarted()) {
					UpgradeManager.upgrade(mContext, 2);
				}
				break;
			default:
				break;
			}
		}
	}
}
