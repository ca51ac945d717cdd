/*
 * Runs as a foreground service that keeps one home-screen widget (layout widget_main_42) in step
 * with battery level, remaining time, Wi-Fi, mobile data, brightness, screen timeout, ringer mode
 * and power mode, and it acts on taps on the widget's shortcut buttons. Taps reach onStartCommand
 * through PendingIntents built in createRemoteViews, while system and app broadcasts reach
 * StateReceiver. Both paths end in requestUpdate, which either rebuilds the whole RemoteViews or
 * patches one area, then refreshes remaining time and pushes the views through
 * WidgetHelper.updateWidget. The single widgetViews object collects changes between pushes, and
 * screenOn holds back most refreshes while the screen is off. The wifiSwitching and dataSwitching
 * flags, with their saved-time snapshots, link a tap to the later state-change broadcast that
 * settles it.
 */
package com.lenovo.powercenter.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.SimDataManager;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.upgrade.MultiSimHelper;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;
import com.lenovo.powercenter.upgrade.SettingToggles;
import com.lenovo.powercenter.util.PowerLog;

public class WidgetUpdateService42 extends BaseService {

	/**
	 * Application context, assigned in onCreate and used for toasts, strings and the
	 * PendingIntents, so it must be set before createRemoteViews runs.
	 */
	private Context appContext;

	/**
	 * Set when a data toggle is applied; onDataSwitched clears it again once a dataPreTime
	 * snapshot exists.
	 */
	private boolean dataSwitching = false;

	/**
	 * True from a Wi-Fi tap until WIFI_STATE_CHANGED reports enabled or disabled; the receiver
	 * passes Wi-Fi state changes to onWifiStateChanged only while this is set.
	 */
	private boolean wifiSwitching = false;

	private ModeSettingsHelper settings;

	/**
	 * Cached Wi-Fi state read by updateWifiView; refreshed on every non-null start intent and from
	 * the UPDATE_WIFI_STATE extra.
	 */
	private boolean wifiEnabled;

	/**
	 * Shared battery source for the level text, the low-level colour threshold and the charging
	 * label.
	 */
	private BatteryInfo batteryInfo = null;

	/**
	 * Saved-time snapshot taken just before a data toggle is applied; stays null until the first
	 * toggle, and onDataSwitched does nothing while it is null.
	 */
	private int[] dataPreTime = null;

	/**
	 * Saved-time snapshot taken just before a Wi-Fi toggle; it is formatted into the result toast
	 * once Wi-Fi reaches its final state.
	 */
	private int[] wifiPreTime;

	// Clears the pending data-switch flag shortly after a data toggle.
	private final Handler refreshHandler = new Handler() {
		// The only message posted here is sent 200 ms after a data toggle is applied, in both
		// onStartCommand and the receiver's data-tap branch.
		@Override
		public void handleMessage(Message msg) {
			onDataSwitched(dataPreTime);
			super.handleMessage(msg);
		}
	};

	/**
	 * Starts true and is switched only by SCREEN_OFF and SCREEN_ON in handleAction; screen-on also
	 * forces a full redraw.
	 */
	private boolean screenOn = true;

	/**
	 * Registered in onCreate; onDestroy unregisters it and sets it to null, so the null check
	 * there skips a second unregister.
	 */
	private StateReceiver stateReceiver = null;

	/**
	 * The one RemoteViews that every update method writes into; updateAll replaces it, and it is
	 * null after onDestroy.
	 */
	private RemoteViews widgetViews = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerLog.logDebug("WidgetUpdateService42", "onCreate");

		Notification n = PowerNotificationManager
				.buildLaunchNotification(WidgetUpdateService42.this);

		// Moves the service to the foreground with the launch notification before any widget setup
		// is done.
		startForeground(2007, n);

		// Must come before createRemoteViews, whose PendingIntents and strings are built from
		// appContext.
		appContext = getApplicationContext();
		settings = new ModeSettingsHelper(this);
		settings = new ModeSettingsHelper(this);
		batteryInfo = BatteryInfo.getInstance();
		widgetViews = createRemoteViews();
		stateReceiver = new StateReceiver();
		// Registered last so that any broadcast arriving already finds settings, batteryInfo and
		// widgetViews in place.
		this.registerReceiver(stateReceiver, buildIntentFilter());
	}

	@Override
	public void onDestroy() {
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		widgetViews = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, returns at once without touching the widget.
		if (intent == null) {
			return START_STICKY;
		}
		// Re-read on each tap so that a later updateWifiView draws the current state.
		wifiEnabled = WidgetHelper.isWifiEnabled(appContext);
		String action = intent.getAction();

		if (action != null) {
			// Wi-Fi tap: Utility.convertState turns the current setting into the target value, the
			// saved time is snapshotted, and then the value is applied. The toast is shown later,
			// when WIFI_STATE_CHANGED arrives while wifiSwitching is set.
			if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickWifi();
				wifiSwitching = true;
				int wifiCur = settings.getSetting("wifi");
				int wifi = Utility.convertState(wifiCur);
				wifiPreTime = WidgetHelper.getSavedTime(appContext);
				settings.applySetting("wifi", wifi);
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickData();
				if (1 == settings.getSetting("airplane")) {
					Toast.makeText(appContext, appContext.getString(R.string.plz_close_airplane_mode_or_insert_sim_card), Toast.LENGTH_SHORT).show();
				} else {
					MultiSimHelper helper = MultiSimHelper.getInstance(appContext);
					if (helper.isMultiSim() && helper.getSimState(0) != 5 && helper.getSimState(1) != 5) {
						Toast.makeText(appContext, appContext.getString(R.string.plz_close_airplane_mode_or_insert_sim_card), Toast.LENGTH_SHORT).show();
					} else {
						SimDataManager dataWrapper = new SimDataManager(appContext);
						Log.d("widgetdev_data", "dataWrapper.getDataSize():" + dataWrapper.getSimCount());
						if (dataWrapper.getSimCount() < 1) {
							Toast.makeText(appContext, appContext.getString(R.string.plz_close_airplane_mode_or_insert_sim_card), Toast.LENGTH_SHORT).show();
						} else {
							// The target data state comes from mapDataState on the current state,
							// and the snapshot is taken before applySetting, so it reflects the
							// state before the switch.
							int offline = settings.getAirplaneState();
							dataSwitching = true;
							int dataCur = dataWrapper.getDataState();
							int data = dataWrapper.mapDataState(dataCur);
							dataPreTime = WidgetHelper.getSavedTime(appContext);
							settings.applySetting("data", data);
							// A current state of -1 or an airplane state of 1 still shows the
							// toast after applying. The case of current 2 mapped to 3 is drawn
							// into widgetViews at once, and it appears on the next push.
							if (dataCur == -1 || offline == 1) {
								Toast.makeText(appContext, R.string.plz_close_airplane_mode_or_insert_sim_card, Toast.LENGTH_SHORT).show();
							} else if (dataCur == 2 && data == 3) {
								updateDataState(data);
							}
							refreshHandler.sendEmptyMessageDelayed(0, 200);
						}
					}
				}
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickBrightness();
				// The snapshot is taken before cycling so that formatSavedTime can report the time
				// against the state before the change.
				int[] preTime = WidgetHelper.getSavedTime(appContext);
				SettingToggles.cycleBrightness(this);
				String timeSaved = WidgetHelper.formatSavedTime(appContext, preTime);
				int newBrightnessCur = settings.getSetting("brightness");
				showBrightnessToast(newBrightnessCur, timeSaved);
				// Only changes widgetViews; the new icon appears on the next updateWidget push.
				updateBrightnessView();
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickScreenTimeout();
				int[] preTime = WidgetHelper.getSavedTime(appContext);
				SettingToggles.cycleTimeout(appContext);
				int newTimeoutCur = settings.getSetting("timeout");
				String timeSaved = WidgetHelper.formatSavedTime(appContext, preTime);
				showTimeoutToast(newTimeoutCur, timeSaved);
				updateTimeoutView();
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickVolume();
				// The widget icon is not touched here; the receiver's RINGER_MODE_CHANGED_ACTION
				// branch redraws it.
				SettingToggles.cycleRingMode(appContext);
			} else {
				// Any other action, and a missing action, broadcasts REFRESH_ALL4X2, which
				// StateReceiver turns into a full redraw.
				sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.REFRESH_ALL4X2"));
			}
		} else {
			sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.REFRESH_ALL4X2"));
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	// A flag of 100 requests a full refresh of the widget.
	void requestUpdate(int flag) {
		// Any other value, including 0 and 3, goes to updatePartial. Values with no case there
		// still refresh remaining time and push; for example, requestUpdate(0) redraws only the
		// remaining-time area.
		if (flag == 100) {
			updateAll();
		} else {
			updatePartial(flag);
		}
	}

	/**
	 * Hides the loading layout, patches the single area chosen by flag (2 data, 6 brightness, 4
	 * battery, 1 Wi-Fi, 8 timeout, 7 ringer, 9 mode name), then always refreshes remaining time
	 * and pushes widgetViews.
	 */
	private void updatePartial(int flag) {
		hideLoading(widgetViews);
		switch (flag) {
		case 2:
			updateDataView();
			break;
		case 6:
			updateBrightnessView();
			break;
		case 4:
			updateBatteryLevel();
			break;
		case 1:
			updateWifiView();
			break;
		case 8:
			updateTimeoutView();
			break;
		case 7:
			updateRingtoneView(settings.getRingerMode());
			break;
		case 9:
			PowerLog.logIfEnabled("Widget Mode Switching ", "MODE_STATUS_CHANGE 42");
			updateModeName();
			break;
		default:
			break;
		}
		updateRemainTime();
		WidgetHelper.updateWidget(appContext, widgetViews, WidgetProvider42.class);
	}

	private void updateAll() {
		// Starts from a fresh RemoteViews, so click intents are attached again and no earlier
		// partial change carries over. Every area is then redrawn before a single push.
		widgetViews = null;
		widgetViews = createRemoteViews();
		hideLoading(widgetViews);
		updateBatteryLevel();
		updateWifiView();
		updateDataView();
		updateBrightnessView();
		updateTimeoutView();
		updateRingtoneView(settings.getRingerMode());
		updateRemainTime();
		updateModeName();
		WidgetHelper.updateWidget(appContext, widgetViews, WidgetProvider42.class);
	}

	/**
	 * Lists the app's own update actions together with system screen, ringer, Wi-Fi, connectivity
	 * and configuration broadcasts. Actions that onReceive does not match directly go to
	 * handleAction, which makes no widget change for the rotation and configuration actions.
	 */
	private IntentFilter buildIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lenovo.powercenter.UPDATE_BATTERY_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_WIFI_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_SIM_STATE");
		filter.addAction("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
		filter.addAction("com.lenovo.powercenter.intent.action.REFRESH_ALL4X2");
		filter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");
		filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_ROTATION_STATE");
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		return filter;
	}

	private void updateModeName() {
		// With a target mode active, the label shows the target name of the current mode.
		// Otherwise it uses getCurrentModeName, and the label is left unchanged when that returns
		// null.
		boolean isTimerModeActivited = settings.isTargetModeActivated();
		Log.i("widgetdev1mc", "isTimerModeActivited:" + isTimerModeActivited);
		if (isTimerModeActivited) {
			widgetViews.setTextViewText(R.id.txtModeTypeWidget42, settings.getTargetName(settings.getCurrentMode()));
		} else {
			if ((getCurrentModeName() != null))
				widgetViews.setTextViewText(R.id.txtModeTypeWidget42, getCurrentModeName());
		}
	}

	/**
	 * Maps mode id 1, 2 and 3 to the normal, smart and super strings; any other id gives null.
	 */
	private String getCurrentModeName() {
		String curModeName = null;
		int mode_id = settings.getCurrentMode();
		if (mode_id == 2) {
			curModeName = getResources().getString(R.string.main_guide_smart);
		} else if (mode_id == 3) {
			curModeName = getResources().getString(R.string.main_guide_super);
		} else if (mode_id == 1) {
			curModeName = getResources().getString(R.string.main_guide_normal);
		}
		return curModeName;
	}

	/**
	 * Also sets the brightness text colour on widgetViews as a side effect. Level 1 gets the grey
	 * colour and the minimum icon, and levels 2 to 5 get the active colour with the 30 percent, 60
	 * percent, maximum and auto icons. Any other value returns the minimum icon and leaves the
	 * colour as it was.
	 */
	private int getBrightnessIcon(int brightness) {
		int i = R.drawable.widget_brightness_min;
		if (brightness == 1) {
			widgetViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.black_settingtext));
			i = R.drawable.widget_brightness_min;
		} else if (brightness == 2) {
			widgetViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.activited_settingtext));
			i = R.drawable.widget_brightness_30percent;
		} else if (brightness == 3) {
			widgetViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.activited_settingtext));
			i = R.drawable.widget_brightness_60percent;
		} else if (brightness == 4) {
			widgetViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.activited_settingtext));
			i = R.drawable.widget_brightness_max;
		} else if (brightness == 5) {
			widgetViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.activited_settingtext));
			i = R.drawable.widget_brightness_auto;
		}
		return i;
	}

	private RemoteViews createRemoteViews() {
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_main_42);
		// Tapping the battery zone opens the launcher intent from WidgetHelper.
		remoteViews.setOnClickPendingIntent(R.id.battery_zone, WidgetHelper.createLauncherPendingIntent(appContext));

		// Each shortcut gets a service PendingIntent aimed at this class, with its own action and
		// request code (3 to 7). With FLAG_UPDATE_CURRENT, rebuilding these views updates the
		// existing intents instead of adding new ones.
		Intent wifiIntent = new Intent("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE");
		int wifiChangeRequestCode = 3;
		wifiIntent.setClass(appContext, WidgetUpdateService42.class);
		remoteViews.setOnClickPendingIntent(R.id.widget_shortcut_wifi_layout,
				PendingIntent.getService(appContext, wifiChangeRequestCode, wifiIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		// The Wi-Fi label text passes through DeviceFeatureUtils.replaceWlanString here, in
		// updateWifiView and in the Wi-Fi toasts.
		remoteViews.setTextViewText(R.id.widget_wifi_text,
				DeviceFeatureUtils.replaceWlanString(appContext.getString(R.string.prompt_wifi)));

		Intent dataIntent = new Intent("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE");
		int dataChangeRequestCode = 4;
		dataIntent.setClass(appContext, WidgetUpdateService42.class);
		remoteViews.setOnClickPendingIntent(R.id.widget_shortcut_data_layout,
				PendingIntent.getService(appContext, dataChangeRequestCode, dataIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent brightnessIntent = new Intent("com.lenovo.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE");
		int brightnessChangeRequestCode = 5;
		brightnessIntent.setClass(appContext, WidgetUpdateService42.class);
		remoteViews.setOnClickPendingIntent(R.id.widget_shortcut_brightness_layout,
				PendingIntent.getService(appContext, brightnessChangeRequestCode, brightnessIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent timeoutIntent = new Intent("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE");
		int moreChangeRequestCode = 7;
		timeoutIntent.setClass(appContext, WidgetUpdateService42.class);
		remoteViews.setOnClickPendingIntent(R.id.widget_shortcut_timeout_layout,
				PendingIntent.getService(appContext, moreChangeRequestCode, timeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent ringToneIntent = new Intent("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE");
		int rotateChangeRequestCode = 6;
		ringToneIntent.setClass(appContext, WidgetUpdateService42.class);
		remoteViews.setOnClickPendingIntent(R.id.widget_shortcut_ringtone_layout,
				PendingIntent.getService(appContext, rotateChangeRequestCode, ringToneIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		return remoteViews;
	}

	private int getTimeoutIconRes(int timeout) {
		// Sets the timeout text colour before the icon is looked up, so calling this changes
		// widgetViews as well.
		updateTimeoutTextColor(timeout);
		return SettingToggles.getTimeoutIcon(timeout);
	}

	private void handleAction(String action) {
		// Screen-off only records the state. Screen-on records it and forces a full redraw, so
		// changes skipped while the screen was off are caught up.
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			screenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			screenOn = true;
			requestUpdate(100);
		} else {
			// While the screen is off, every other action handled here is dropped.
			if (!screenOn) {
				return;
			}
			// Both remaining-time actions use flag 0, which has no case in updatePartial, so only
			// the remaining time is redrawn before the push.
			if ("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE".equals(action))
				requestUpdate(0);
			else if ("com.lenovo.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE".equals(action))
				requestUpdate(0);
			else if ("com.lenovo.powercenter.UPDATE_BATTERY_STATE".equals(action))
				requestUpdate(4);
			else if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action))
				requestUpdate(2);
			else if ("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action))
				requestUpdate(6);
			else if ("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE".equals(action))
				requestUpdate(8);
		}
	}

	private void updateTimeoutTextColor(int timeoutRank) {
		// Only rank 1 is drawn grey; every other rank gets the active colour.
		if (timeoutRank == 1) {
			widgetViews.setTextColor(R.id.widget_timeout_text, getResources().getColor(R.color.black_settingtext));
		} else {
			widgetViews.setTextColor(R.id.widget_timeout_text, getResources().getColor(R.color.activited_settingtext));
		}
	}

	private void updateBatteryLevel() {
		setBatteryLevel(widgetViews);
	}

	/**
	 * Package-private and works on any RemoteViews passed in; the level is written as a bare
	 * number, for example 57 becomes "57".
	 */
	void setBatteryLevel(RemoteViews remoteViews) {
		remoteViews.setTextViewText(R.id.txtbattery_level, String.valueOf(batteryInfo.getLevel()));
	}

	private void updateBrightnessView() {
		int brightness = settings.getSetting("brightness");
		widgetViews.setImageViewResource(R.id.widget_shortcut_brightness, getBrightnessIcon(brightness));
	}

	private void showBrightnessToast(int brightness, String time) {
		// Level n uses entry n-1 of screen_brightness_entries, so level 5 needs at least five
		// entries. Levels 1 and 5 use the "longer" template and levels 2 to 4 the "shorter" one;
		// any other level shows no toast.
		String[] mBrightnessArray = appContext.getResources().getStringArray(R.array.screen_brightness_entries);
		if (brightness == 1) {
			Toast.makeText(appContext, appContext.getString(R.string.shortcut_status_change_longer,
					appContext.getString(R.string.prompt_brightness),
					mBrightnessArray[0], time), Toast.LENGTH_SHORT).show();
		} else if (brightness == 2) {
			Toast.makeText(appContext, appContext.getString(R.string.shortcut_status_change_shorter,
					appContext.getString(R.string.prompt_brightness),
					mBrightnessArray[1], time), Toast.LENGTH_SHORT).show();
		} else if (brightness == 3) {
			Toast.makeText(appContext, appContext.getString(R.string.shortcut_status_change_shorter,
					appContext.getString(R.string.prompt_brightness),
					mBrightnessArray[2], time), Toast.LENGTH_SHORT).show();
		} else if (brightness == 4) {
			Toast.makeText(appContext, appContext.getString(R.string.shortcut_status_change_shorter,
					appContext.getString(R.string.prompt_brightness),
					mBrightnessArray[3], time), Toast.LENGTH_SHORT).show();
		} else if (brightness == 5) {
			Toast.makeText(appContext, appContext.getString(R.string.shortcut_status_change_longer,
					appContext.getString(R.string.prompt_brightness),
					mBrightnessArray[4], time), Toast.LENGTH_SHORT).show();
		}
	}

	private void updateDataView() {
		int data_status = settings.getSetting("data");
		int mode = settings.getAirplaneState();
		// In airplane mode a positive data state is drawn as 0. For example, a setting of 2
		// becomes 0 and shows widget_data_off with grey text.
		boolean airplaneWidget = mode == 1;
		if (airplaneWidget && data_status > 0) {
			data_status = 0;
		}
		updateDataStateView(data_status);
	}

	private void updateDataState(int data_status) {
		updateDataStateView(data_status);
	}

	void updateDataStateView(int data) {
		Log.d("common", "updateDataStateView,data:" + data);
		// States -1 and 0 both show the off icon with grey text, while 1, 2 and 3 each have their
		// own on icon with the active colour. Any other value leaves the views unchanged.
		switch (data) {
		case 1:
			widgetViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.widget_data_on);
			widgetViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.activited_settingtext));
			break;
		case 0:
			widgetViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.widget_data_off);
			widgetViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.black_settingtext));
			break;
		case 2:
			widgetViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.widget_data_on_1);
			widgetViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.activited_settingtext));
			break;
		case 3:
			widgetViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.widget_data_on_2);
			widgetViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.activited_settingtext));
			break;
		case -1:
			widgetViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.widget_data_off);
			widgetViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.black_settingtext));
			break;
		default:
			break;
		}
	}

	private void updateRemainTime() {
		// The label switches between the charging estimate and the remaining time, trimmed of
		// surrounding whitespace.
		if (batteryInfo.isStatusCharging()) {
			widgetViews.setTextViewText(R.id.battery_life_type, getString(R.string.charging_estimate)
					.trim());
		} else {
			widgetViews.setTextViewText(R.id.battery_life_type, getString(R.string.battery_remain_time)
					.trim());
		}

		int[] batteryLifeTime = RemainTimeHelper.getRemainTimeValues(this);
		// The threshold is inclusive: level 15 uses main_circle_low and level 16 uses main_circle.
		if (batteryInfo.getLevel() <= 15) {
			widgetViews.setTextColor(R.id.txtWidgetHour4_1, getResources().getColor(R.color.main_circle_low));
			widgetViews.setTextColor(R.id.txtWidgetMin4_1, getResources().getColor(R.color.main_circle_low));
		} else {
			widgetViews.setTextColor(R.id.txtWidgetHour4_1, getResources().getColor(R.color.main_circle));
			widgetViews.setTextColor(R.id.txtWidgetMin4_1, getResources().getColor(R.color.main_circle));
		}

		// Hour and minute text are both formatted from the same RemainTimeHelper array.
		widgetViews.setTextViewText(R.id.txtWidgetHour4_1, Utility.formatHour(getApplicationContext(), batteryLifeTime, true));
		widgetViews.setTextViewText(R.id.txtWidgetMin4_1, Utility.formatMinute(getApplicationContext(), batteryLifeTime));
	}

	private void updateRingtoneView(int ringToneMode) {
		int resColorId = R.color.activited_settingtext;
		// Only RINGER_MODE_SILENT gets the grey colour; vibrate and normal keep the active colour,
		// and the icon comes from SettingToggles for every mode.
		if (ringToneMode == AudioManager.RINGER_MODE_SILENT) {
			resColorId = R.color.black_settingtext;
		}
		widgetViews.setTextColor(R.id.widget_ringtone_text, getResources().getColor(resColorId));
		widgetViews.setImageViewResource(R.id.widget_shortcut_ringtone, SettingToggles.getSoundIcon(ringToneMode));
	}

	private void updateTimeoutView() {
		int timeout = settings.getSetting("timeout");
		widgetViews.setImageViewResource(R.id.widget_shortcut_timeout, getTimeoutIconRes(timeout));
	}

	private void showTimeoutToast(int timeout, String time) {
		String name = appContext.getString(R.string.prompt_timeout);
		int stringId = SettingToggles.getTimeoutLabel(timeout);
		// Only rank 2 uses the "longer" template; every other rank uses "shorter", with its label
		// from SettingToggles.getTimeoutLabel.
		if (timeout == 2) {
			Toast.makeText(appContext, appContext.getString(R.string.shortcut_status_change_longer, name, appContext.getString(stringId), time),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(appContext, appContext.getString(R.string.shortcut_status_change_shorter, name, appContext.getString(stringId), time),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void updateWifiView() {
		// The label text is set again only in the off branch; the on branch keeps whatever text
		// the views already hold.
		if (wifiEnabled) {
			widgetViews.setTextColor(R.id.widget_wifi_text, getResources().getColor(R.color.activited_settingtext));
			widgetViews.setImageViewResource(R.id.widget_shortcut_wifi, R.drawable.widget_wifi_on);
		} else {
			widgetViews.setTextColor(R.id.widget_wifi_text, getResources().getColor(R.color.black_settingtext));
			widgetViews.setTextViewText(R.id.widget_wifi_text,
					DeviceFeatureUtils.replaceWlanString(appContext.getString(R.string.prompt_wifi)));
			widgetViews.setImageViewResource(R.id.widget_shortcut_wifi, R.drawable.widget_wifi_off);
		}
	}

	private void showWifiToast(boolean isShow, String saveTime) {
		if (isShow) {
			Toast.makeText(appContext, appContext.getString(R.string.widget_shortcut_has_opened,
					DeviceFeatureUtils.replaceWlanString(appContext.getString(R.string.prompt_wifi)), saveTime), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(appContext, appContext.getString(R.string.widget_shortcut_has_closed,
					DeviceFeatureUtils.replaceWlanString(appContext.getString(R.string.prompt_wifi)), saveTime), Toast.LENGTH_SHORT).show();
		}
	}

	private void onDataSwitched(int[] preCalculatedTime) {
		// Runs from the delayed handler message and from the receiver's connectivity and
		// data-state branches; the flag is cleared only when a snapshot exists.
		if (dataSwitching) {
			if (preCalculatedTime != null) {
				dataSwitching = false;
			}
		}
	}

	private void onWifiStateChanged(int state, int[] preCalculatedTime) {
		// Without a Wi-Fi snapshot there is no saved time to report, so the event is ignored.
		if (preCalculatedTime == null) {
			return;
		}
		// Only the final DISABLED and ENABLED states show the toast and clear wifiSwitching.
		// Intermediate states such as enabling leave the flag set, so the later final state is
		// still reported.
		switch (state) {
		case WifiManager.WIFI_STATE_DISABLED:
			String timeSaved = WidgetHelper.formatSavedTime(appContext, preCalculatedTime);
			showWifiToast(false, timeSaved);
			wifiSwitching = false;
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			String timeSaved2 = WidgetHelper.formatSavedTime(appContext, preCalculatedTime);
			showWifiToast(true, timeSaved2);
			wifiSwitching = false;
			break;
		default:
			break;
		}
	}

	private void hideLoading(RemoteViews remoteViews) {
		// Swaps the loading layout for battery_zone_sub; updatePartial and updateAll both do this
		// before each push.
		remoteViews.setViewVisibility(R.id.widget2LoadingLayout, View.GONE);
		remoteViews.setViewVisibility(R.id.battery_zone_sub, View.VISIBLE);
	}

	/**
	 * Matches actions in order, and the first match wins. Whatever is not matched falls through to
	 * handleAction, which covers screen on/off, battery, remaining-time, brightness and timeout
	 * broadcasts.
	 */
	private final class StateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Connectivity changes redraw the data area only while the screen is on, but they
			// clear the pending data flag either way.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (screenOn) {
					requestUpdate(2);
				}
				onDataSwitched(dataPreTime);
			} else if ("com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action)) {
				if (screenOn) {
					// Flag 3 has no case in updatePartial, so this pushes only a remaining-time
					// refresh. The UPDATE_DATA_STATE broadcast sent next comes back to this
					// receiver and redraws the data area.
					requestUpdate(3);
				}
				Intent updateIntent = new Intent("com.lenovo.powercenter.UPDATE_DATA_STATE");
				sendBroadcast(updateIntent);
			} else if ("com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)) {

				// Read as a boolean extra under EXTRA_WIFI_STATE, defaulting to false when it is
				// absent.
				wifiEnabled = intent.getBooleanExtra(WifiManager.EXTRA_WIFI_STATE, false);
				if (screenOn) {
					requestUpdate(1);
				}
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickWifi();
				wifiSwitching = true;
				int wifiCur = settings.getSetting("wifi");
				int wifi = Utility.convertState(wifiCur);
				wifiPreTime = WidgetHelper.getSavedTime(context);
				settings.applySetting("wifi", wifi);

			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// Only state changes that follow a widget tap are handled; state changes caused
				// elsewhere produce no toast here. A missing state extra reads as 0.
				if (wifiSwitching) {
					int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
					onWifiStateChanged(status, wifiPreTime);
				}
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickVolume();
				SettingToggles.cycleRingMode(context);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (screenOn) {
					requestUpdate(2);
				}
				onDataSwitched(dataPreTime);
			} else if ("com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action)) {
				if (screenOn) {
					requestUpdate(3);
				}
				Intent updateIntent = new Intent("com.lenovo.powercenter.UPDATE_DATA_STATE");
				sendBroadcast(updateIntent);
			} else if ("com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)) {
				wifiEnabled = intent.getBooleanExtra(WifiManager.EXTRA_WIFI_STATE, false);
				if (screenOn) {
					requestUpdate(1);
				}
			} else if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)) {
				if (screenOn) {
					requestUpdate(2);
				}
				onDataSwitched(dataPreTime);
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickData();
				if (1 == settings.getSetting("airplane")) {
					Toast.makeText(appContext, appContext.getString(R.string.plz_close_airplane_mode_or_insert_sim_card),
							Toast.LENGTH_SHORT).show();
				} else {
					MultiSimHelper helper = MultiSimHelper.getInstance(appContext);
					if (helper.isMultiSim() && helper.getSimState(0) != 5 && helper.getSimState(1) != 5) {
						Toast.makeText(appContext, appContext.getString(R.string.plz_close_airplane_mode_or_insert_sim_card),
								Toast.LENGTH_SHORT).show();
					} else {
						SimDataManager dataWrapper = new SimDataManager(appContext);
						Log.d("widgetdev_data", "dataWrapper.getDataSize():" + dataWrapper.getSimCount());
						if (dataWrapper.getSimCount() < 1) {
							Toast.makeText(appContext, appContext.getString(R.string.plz_close_airplane_mode_or_insert_sim_card),
									Toast.LENGTH_SHORT).show();
						} else {
							int offline = settings.getAirplaneState();
							dataSwitching = true;
							int dataCur = dataWrapper.getDataState();
							int data = dataWrapper.mapDataState(dataCur);
							dataPreTime = WidgetHelper.getSavedTime(context);
							settings.applySetting("data", data);
							if (dataCur == -1 || offline == 1) {
								Toast.makeText(appContext, R.string.plz_close_airplane_mode_or_insert_sim_card, Toast.LENGTH_SHORT).show();
							} else if (dataCur == 2 && data == 3) {
								updateDataState(data);
							}
							refreshHandler.sendEmptyMessageDelayed(0, 200);
						}
					}
				}
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickBrightness();
				int[] preTime = WidgetHelper.getSavedTime(context);
				// Cycles brightness on the service itself, then shows the toast and updates the
				// icon in widgetViews without pushing it.
				SettingToggles.cycleBrightness(WidgetUpdateService42.this);
				String timeSaved = WidgetHelper.formatSavedTime(context, preTime);
				int newBrightnessCur = settings.getSetting("brightness");
				showBrightnessToast(newBrightnessCur, timeSaved);
				updateBrightnessView();
			} else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE".equals(action)) {
				StatsReporter.getInstance().reportWidgetClickScreenTimeout();
				int[] preTime = WidgetHelper.getSavedTime(context);
				// Cycles the timeout and reads the new rank before the toast and the icon update,
				// so both show the new value.
				SettingToggles.cycleTimeout(context);
				int newTimeoutCur = settings.getSetting("timeout");
				String timeSaved = WidgetHelper.formatSavedTime(context, preTime);
				showTimeoutToast(newTimeoutCur, timeSaved);
				updateTimeoutView();
			} else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
				// Ringer changes redraw the ringer area even while the screen is off.
				requestUpdate(7);
			} else if ("com.lenovo.powercenter.intent.action.REFRESH_ALL4X2".equals(action)) {
				// The full redraw also runs when the screen is off; this is the broadcast that
				// onStartCommand sends for unrecognised actions.
				requestUpdate(100);
			} else if (action.equals("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE")) {
				// Mode changes redraw only the mode name, via flag 9, whatever the screen state.
				PowerLog.logIfEnabled("Widget Mode Switching ", "action.equals(ACTION_MODE_CHANGED_UPDATEUI 42");
				requestUpdate(9);
			} else {
				handleAction(action);
			}
		}
	}
}
