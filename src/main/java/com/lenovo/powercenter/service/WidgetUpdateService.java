/*
 * Keeps a 4x1 home-screen widget's battery level, remaining-time estimate and power-mode buttons
 * current from a foreground service, and carries out the mode switches its buttons request. A
 * receiver registered in onCreate turns broadcasts into refresh codes, which either rebuild the
 * whole RemoteViews or patch the cached copy before it is pushed through WidgetHelper. Button taps
 * reach onStartCommand as service intents, and switchMode either shows a confirmation overlay or,
 * when reminders are turned off, posts message 30 straight to ModeMessageHandler. That handler
 * runs ModeSwitchTask off the main thread, and its callback redraws the mode row and turns timer
 * mode off if it had been active. The screenOn flag and the single progressView overlay are shared
 * by all of these paths.
 */
package com.lenovo.powercenter.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.AppConfig;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.settings.TimerSwitcher;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.settings.WindowUtils;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.callback.OnStateChangeListener;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;

import java.util.ArrayList;


public class WidgetUpdateService extends BaseService implements
		Constants {

	/**
	 * Singleton source of the charge level and charging state read on every battery and
	 * remain-time redraw.
	 */
	private BatteryInfo batteryMonitor = null;
	/**
	 * Starts true and is flipped by the screen on and off broadcasts; while false, most partial
	 * refreshes are skipped until the screen comes back on and a full rebuild runs.
	 */
	private boolean screenOn = true;
	private ConnectionReceiver connectionReceiver = null;
	/**
	 * Cached widget views that partial updates patch in place; refreshAll replaces it with a fresh
	 * instance.
	 */
	private RemoteViews widgetViews = null;
	private Handler messageHandler = null;
	/**
	 * Both colors stay 0 until onCreate loads the white and black resources into them.
	 */
	private int activeColor = 0x00;
	private int inactiveColor = 0x00;
	private ModeSettingsHelper modeController;
	/**
	 * Actions whose broadcasts trigger a remaining-time recalculation plus a light refresh; each
	 * one is also registered in buildIntentFilter.
	 */
	private ArrayList<String> updateActions = new ArrayList<String>();
	/**
	 * Holds whichever overlay window is showing, either the confirm dialog or the progress
	 * spinner; the null checks around it keep at most one added through this field at a time.
	 */
	private View progressView = null;

	/**
	 * Called after a successful switch when timer mode had been active: it turns the timer switch
	 * off in the stored config, shows the close hint, then saves the config. Does nothing if
	 * modeController is null.
	 */
	private void disableTimerMode() {
		if(modeController != null)
		{
			AppConfig config = modeController.getAppConfig();
			TimerSwitcher timerSwitcher = config.timerSwitcher;
			timerSwitcher.isOn = false; 
			PowerLog.logIfEnabled("Timing mode switch ", 
					String.format("widget refresh timer switch State, deposit:%s", Boolean.valueOf(false)));
			ComUtils.showCloseHint(WidgetUpdateService.this);
			modeController.saveAppConfig(config);                
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	/**
	 * Filled once from onCreate; appending again would only add duplicates, which contains()
	 * tolerates.
	 */
	public void initUpdateActions() {
		updateActions.add("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
		updateActions.add("com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE");
		updateActions.add("com.lenovo.powercenter.UPDATE_SYNC_STATE");
		updateActions.add("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
		updateActions.add("com.lenovo.powercenter.UPDATE_VIRATOR_STATE");
		updateActions.add("com.lenovo.powercenter.UPDATE_ROTATE_STATE");
		updateActions.add("com.lenovo.powercenter.UPDATE_GPS_STATE");
		updateActions.add("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		PowerLog.logDebug("WidgetUpdateService", "onCreate");
		initUpdateActions();
		// Runs as a foreground service with the launch notification, which Android requires to
		// carry a non-zero id.
		startForeground(2007, 
				PowerNotificationManager.buildLaunchNotification(this));
		// Created on the main thread, so its messages are handled on the same looper that delivers
		// overlay clicks.
		messageHandler = new ModeMessageHandler();
		activeColor = getApplicationContext().getResources().getColor(R.color.white);
		inactiveColor = getApplicationContext().getResources().getColor(R.color.black);

		modeController = new ModeSettingsHelper(this);
		modeController = new ModeSettingsHelper(this);
		batteryMonitor = BatteryInfo.getInstance();
		// Views are built before the receiver is registered, because every refresh path writes
		// into widgetViews and expects it to be non-null.
		widgetViews = buildRemoteViews();
		connectionReceiver = new ConnectionReceiver();
		registerReceiver(connectionReceiver, buildIntentFilter());
	}

	@Override
	public void onDestroy()
	{
		if (connectionReceiver != null)
		{
			unregisterReceiver(connectionReceiver);
			connectionReceiver = null;
			updateActions = null;
		}

		widgetViews = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int rt = START_STICKY;
		PowerLog.logDebug("WidgetUpdateService", "onStartCommand");

		// A null intent comes from a sticky restart; it returns START_STICKY without calling
		// super.
		if(intent == null)
			return rt;
		
		PowerLog.logDebug("WidgetUpdateService", "onStartCommand");
		final String action = intent.getAction();
		
	    // A missing or unrecognized action asks for a full redraw through this service's own
	    // receiver, which maps REFRESH_ALL4X1 to refresh(100).
	    if(action == null){
			sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.REFRESH_ALL4X1"));
		}
	    else if (action.equals("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_MORMAL")) {
			StatsReporter.getInstance().reportWidgetClickDailyMode();
			switchMode(1);
		} else if (action.equals("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_SMART")) {
			StatsReporter.getInstance().reportWidgetClickSavingMode();
			switchMode(2);
		} else if (action.equals("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_SUPER")) {
			StatsReporter.getInstance().reportWidgetClickClassicMode();
			switchMode(3);
		} else {
			sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.REFRESH_ALL4X1"));
		}
		// The result is whatever the base class returns, with START_FLAG_REDELIVERY passed as the
		// flags instead of the flags that came in.
		rt = super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
		return rt;
	}

	// 100 rebuilds the whole widget, other values update parts of it
	void refresh(int type)
	{
		// Example: type 4 runs showMainLayout, the battery text and the remain time; type 2 runs
		// only showMainLayout and the remain time, since updateWidget has no case for it.
		if (type == 100) {
			refreshAll();
		} else {
			updateWidget(type);
		}
	}

	private void updateWidget(int type) 
	{
		showMainLayout(widgetViews);
		switch (type)
		{
		case 4:
			updateBatteryLevel(widgetViews);
			break;
		case 6:
			PowerLog.logIfEnabled("Widget Mode Switching ", "MODE_STATE_CHANGE 42");
			showModeInfo(widgetViews);
			break;
		default:
			break;        
		}
		// The remaining-time row is redrawn for every partial type, so even unhandled codes such
		// as 0 to 3 refresh it.
		showRemainTime(widgetViews);
		WidgetHelper.updateWidget(getApplicationContext(), widgetViews, WidgetProvider.class);
	}

	private void refreshAll()
	{
		// A full rebuild also re-attaches the three mode-button click intents and the launcher
		// intent.
		widgetViews = null;
		widgetViews = buildRemoteViews();
		showMainLayout(widgetViews);
		updateBatteryLevel(widgetViews);
		showRemainTime(widgetViews);
		showModeInfo(widgetViews);
		WidgetHelper.updateWidget(getApplicationContext(), widgetViews, WidgetProvider.class);
	}

	private IntentFilter buildIntentFilter() 
	{
		IntentFilter ift = new IntentFilter();
		ift.addAction("com.lenovo.powercenter.UPDATE_BATTERY_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_WIFI_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_SIM_STATE");
		ift.addAction("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
		ift.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_SYNC_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_VIRATOR_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_ROTATE_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_GPS_STATE");
		ift.addAction("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");

		ift.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		ift.addAction(Intent.ACTION_SCREEN_ON);
		ift.addAction(Intent.ACTION_SCREEN_OFF);
		ift.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		ift.addAction("com.lenovo.powercenter.intent.action.REFRESH_ALL4X1");
		return ift;
	}

	// mode ids: 1 normal, 2 smart, 3 super
	private void showModeDialog(int which){
		// Tapping the mode that is already active does nothing: no dialog and no switch.
		int curModeId = modeController.getCurrentMode();
		if(which != curModeId){
			String title = null;
			String msg = null;
			if (which == 2){
				title = getResources().getString(R.string.main_guide_smart);
				msg = getResources().getString(R.string.main_switch_dialog_smart_new);
			
			}
			else if (which == 3){
				// Super mode is refused with a toast while the settings flag is off, and no dialog
				// is shown.
				if(!SettingsManager.getInstance().settings.enabled)
				{
					PowerLog.showToast(getResources().getString(R.string.mode_super_notice_content));
					return;
				}
				else
				{
					title = getResources().getString(R.string.main_guide_super);
					msg = getResources().getString(R.string.main_switch_dialog_super);
				}
			}
			else if (which == 1){
				title = getResources().getString(R.string.main_guide_normal);
				msg = getResources().getString(R.string.main_switch_dialog_normal);
			}

			// Only opens the dialog when no overlay is up, so repeated taps cannot stack windows.
			if (progressView == null) {
				progressView = WindowUtils.createModeRemindDialog(WidgetUpdateService.this, new ModeClickListener(which), title, msg, true);

				progressView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// A touch outside the dialog closes it without switching; returning false
						// leaves the event unconsumed.
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							WindowUtils.removeWindowView(WidgetUpdateService.this, progressView);
							progressView = null;
						}
						return false;
					}

				});
				WindowUtils.showDimmedWindowAlt(WidgetUpdateService.this, progressView);
			}
		}	
	}

	private void switchMode(int which){
		// An is_no_remind value of 1 skips the dialog; the default of -1 when it was never stored
		// means the dialog is shown.
		SharedPreferences noRemindPref = getSharedPreferences("no_remind", 0);
		int isNoRemind = noRemindPref.getInt("is_no_remind", -1);
		if(isNoRemind==1){
			// Switches only when the target differs from the current mode, as showModeDialog does.
			if(which!=modeController.getCurrentMode()){
				Message ms = new Message();
				ms.what = 30;
				ms.arg1 = which;			
				messageHandler.sendMessage(ms);
			}
		}else{
			showModeDialog(which);
		}

	}
	private RemoteViews buildRemoteViews() 
	{
		// The launcher intent on battery_zone opens the app, and the three mode zones send service
		// intents back to onStartCommand.
		RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.widget_main_41_new);
		Context c = getApplicationContext();
		remoteViews.setOnClickPendingIntent(R.id.battery_zone, 
				WidgetHelper.createLauncherPendingIntent(c));

		Intent NormalModeIntent = new Intent("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_MORMAL");
		NormalModeIntent.setClass(c, WidgetUpdateService.class);
		// All three PendingIntents use request code 0, yet they stay distinct because their
		// actions differ; FLAG_UPDATE_CURRENT reuses an existing match.
		remoteViews.setOnClickPendingIntent(R.id.widget_layout_normal,
				PendingIntent.getService(c, 0, NormalModeIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		Intent SmartModeIntent = new Intent("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_SMART");
		SmartModeIntent.setClass(c, WidgetUpdateService.class);
		remoteViews.setOnClickPendingIntent(R.id.widget_layout_smart,
				PendingIntent.getService(c, 0, SmartModeIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		Intent SuperModeIntent = new Intent("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_SUPER");
		SuperModeIntent.setClass(c, WidgetUpdateService.class);
		remoteViews.setOnClickPendingIntent(R.id.widget_layout_super,
				PendingIntent.getService(c, 0, SuperModeIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		return remoteViews;
	}

	private void updateBatteryLevel(RemoteViews remoteViews)
	{
		showBatteryLevel(remoteViews);
	}

	private void showRemainTime(RemoteViews remoteViews) 
	{
		// The label shows the charging estimate while charging and the remaining time otherwise.
		if (batteryMonitor.isStatusCharging() ){						
			remoteViews.setTextViewText(R.id.battery_life_type,getString(R.string.charging_estimate));	
		}else{
			remoteViews.setTextViewText(R.id.battery_life_type,getString(R.string.battery_remain_time));
		}		
		int[] values = RemainTimeHelper.getRemainTimeValues(this);
		// Example: a level of 15 draws hours and minutes in the low color, while 16 uses the
		// normal main_circle color.
		if(batteryMonitor.getLevel() <= 15)
		{			
			remoteViews.setTextColor(R.id.txtWidgetHour4_1, getResources().getColor(R.color.main_circle_low));
			remoteViews.setTextColor(R.id.txtWidgetMin4_1, getResources().getColor(R.color.main_circle_low));
		}else{
			remoteViews.setTextColor(R.id.txtWidgetHour4_1, getResources().getColor(R.color.main_circle));
			remoteViews.setTextColor(R.id.txtWidgetMin4_1, getResources().getColor(R.color.main_circle));
		}
		PowerLog.logDebug("WidgetUpdateService" , " 4X1 showRemainTime:"+values[0]+":"+values[1]);
		remoteViews.setTextViewText(R.id.txtWidgetHour4_1, Utility.formatHour(getApplicationContext(), values,true));
		remoteViews.setTextViewText(R.id.txtWidgetMin4_1, Utility.formatMinute(getApplicationContext(), values));

	}

	void showBatteryLevel(RemoteViews remoteViews) 
	{		
		// Only the number is written; any percent sign must come from the layout.
		remoteViews.setTextViewText(R.id.txtbattery_level, String.valueOf(batteryMonitor.getLevel()));
	}

	/**
	 * Returns null for any id other than 1, 2 or 3.
	 */
	private String getModeName(){
		String curModeName = null;
		int curModeId = modeController.getCurrentMode();
		if (curModeId == 2){
			curModeName = getResources().getString(R.string.main_guide_smart);
		}
		else if (curModeId == 3){
			curModeName = getResources().getString(R.string.main_guide_super);
		}
		else if (curModeId == 1){
			curModeName = getResources().getString(R.string.main_guide_normal);
		}
		return curModeName;		
	}
	private void showModeInfo(RemoteViews remoteViews) 
	{   		
		if (remoteViews != null)
		{
			int curModeId = modeController.getCurrentMode();
			boolean isTimerModeActivited = modeController.isTargetModeActivated();			
			// While timer mode is active, the label comes from the mode helper for the current
			// mode and all three buttons are drawn off.
			if(isTimerModeActivited){
				remoteViews.setTextViewText(R.id.txtModeType, modeController.setScreenOffTimeout(modeController.getCurrentMode()));
				remoteViews.setImageViewResource(R.id.widget_img_normal,
						R.drawable.widget_normal_off);
				remoteViews.setTextColor(R.id.widget_txt_normal,
						inactiveColor);	
				remoteViews.setImageViewResource(R.id.widget_img_smart,
						R.drawable.widget_smart_off);
				remoteViews.setTextColor(R.id.widget_txt_smart,
						inactiveColor);
				remoteViews.setImageViewResource(R.id.widget_img_super,
						R.drawable.widget_super_off);
				remoteViews.setTextColor(R.id.widget_txt_super,
						inactiveColor);
			}else{
				// With an unknown mode id the label keeps its previous text and the icons are left
				// unchanged.
				if(getModeName() != null)
				{
					remoteViews.setTextViewText(R.id.txtModeType, getModeName());
				}

				// Exactly one of the three buttons is drawn on, in activeColor, and the other two
				// off, in inactiveColor.
				if (curModeId == 1) 
				{
					PowerLog.logIfEnabled("Widget Mode Switching ", " showModeInfo:ID_MODE_NAME_NORMAL");
					remoteViews.setImageViewResource(R.id.widget_img_normal,
							R.drawable.widget_normal_on);
					remoteViews.setTextColor(R.id.widget_txt_normal,
							activeColor);
					remoteViews.setImageViewResource(R.id.widget_img_smart,
							R.drawable.widget_smart_off);
					remoteViews.setTextColor(R.id.widget_txt_smart,
							inactiveColor);
					remoteViews.setImageViewResource(R.id.widget_img_super,
							R.drawable.widget_super_off);
					remoteViews.setTextColor(R.id.widget_txt_super,
							inactiveColor);
				} else if (curModeId == 2) {
					PowerLog.logIfEnabled("Widget Mode Switching ", " showModeInfo:ID_MODE_NAME_SMART");
					remoteViews.setImageViewResource(R.id.widget_img_normal,
							R.drawable.widget_normal_off);
					remoteViews.setTextColor(R.id.widget_txt_normal,
							inactiveColor);
					remoteViews.setImageViewResource(R.id.widget_img_smart,
							R.drawable.widget_smart_on);
					remoteViews.setTextColor(R.id.widget_txt_smart,
							activeColor);
					remoteViews.setImageViewResource(R.id.widget_img_super,
							R.drawable.widget_super_off);
					remoteViews.setTextColor(R.id.widget_txt_super,
							inactiveColor);
				} else if (curModeId == 3) {
					PowerLog.logIfEnabled("Widget Mode Switching ", " showModeInfo:ID_MODE_NAME_SUPER");
					remoteViews.setImageViewResource(R.id.widget_img_normal,
							R.drawable.widget_normal_off);
					remoteViews.setTextColor(R.id.widget_txt_normal,
							inactiveColor);
					remoteViews.setImageViewResource(R.id.widget_img_smart,
							R.drawable.widget_smart_off);
					remoteViews.setTextColor(R.id.widget_txt_smart,
							inactiveColor);
					remoteViews.setImageViewResource(R.id.widget_img_super,
							R.drawable.widget_super_on);
					remoteViews.setTextColor(R.id.widget_txt_super,
							activeColor);
				}
			}
		}

	}


	private void showMainLayout(RemoteViews remoteViews)
	{
		// Hides the loading placeholder and shows the battery area; every redraw path calls this
		// first.
		remoteViews.setViewVisibility(R.id.widget1LoadingLayout, View.GONE);
		remoteViews.setViewVisibility(R.id.battery_zone_sub, View.VISIBLE);
	}


	/**
	 * Maps broadcasts to refresh codes: 100 for a full rebuild, 4 for battery, 6 for mode, and
	 * others that only refresh the main layout and remain time.
	 */
	private final class ConnectionReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			// Network changes refresh the widget only while the screen is on.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				if (screenOn) 
				{
					refresh(2);
				}
			} else {

				if (Intent.ACTION_SCREEN_OFF.equals(action))
				{
					screenOn = false;
				}

				// Turning the screen on sets the flag first and then rebuilds everything, catching
				// up on updates skipped while it was off.
				if (Intent.ACTION_SCREEN_ON.equals(action))
				{
					screenOn = true;
					refresh(100);
				}

				if (screenOn)
				{

					// Each matched action returns early, so only one refresh runs per broadcast.
					if ("com.lenovo.powercenter.UPDATE_BATTERY_STATE".equals(action))
					{
						refresh(4);
						return;
					}                  
					if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action))
					{
						refresh(2);
						return;
					}

					if ("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE".equals(action)){
						refresh(6);
						return;
					}

					// This branch does not return, but none of the checks below match these
					// actions, so nothing else runs for them.
					if(updateActions.contains(action))
					{	
						PowerLog.logDebug("WidgetUpdateService", " 4X1 ACTION_UPDATE_REMAINTIME_STATE:");
						// Asks for a remaining-time recalculation, marked with time_extra_from 1,
						// and then repaints with type 0.
						sendBroadcast(new Intent("com.lenovo.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE")
						.putExtra("time_extra_from", 1));
						refresh(0);
					}
				}

				// A SIM change re-broadcasts UPDATE_DATA_STATE even while the screen is off; this
				// receiver then gets it and runs refresh(2) if the screen is on.
				if ("com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action))
				{
					if (screenOn)
					{
						refresh(3);
					}
					Intent intent2 = new Intent("com.lenovo.powercenter.UPDATE_DATA_STATE");
					sendBroadcast(intent2);
					return;
				}

				if ("com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action))
				{
					if (screenOn)
					{
						refresh(1);
					}
					return;
				}

				// A full refresh request is honored whether the screen is on or off.
				if ("com.lenovo.powercenter.intent.action.REFRESH_ALL4X1".equals(action))
				{
					refresh(100);
					return;
				}

				if (action.equals("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_MORMAL")) {
					StatsReporter.getInstance().reportWidgetClickDailyMode();
					switchMode(1);
					return;
				}
				if (action.equals("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_SMART")) {
					StatsReporter.getInstance().reportWidgetClickSavingMode();
					switchMode(2);
					return;
				}
				if (action.equals("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_SUPER")) {
					StatsReporter.getInstance().reportWidgetClickClassicMode();
					switchMode(3);
					return;
				}
				// Reached only while the screen is off, because the screen-on case returned
				// earlier; it updates the cached views without pushing them, and the next
				// screen-on rebuild replaces them.
				if (action.equals("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE")) {
					showModeInfo(widgetViews);
					return;
				}
			}

		}
	}

	/**
	 * Handles only message 30, whose arg1 is the target mode id; other codes are ignored.
	 */
	private final class ModeMessageHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 30: 
			{
				ModeSwitchTask mLoadingTask = new ModeSwitchTask(getApplicationContext(), new OnStateChangeListener() 
				{

					@Override
					public void onStateChanged(boolean result, int id, boolean multiMode){
						// On success the mode row is redrawn; multiMode carries whether timer mode
						// was active before the switch, and if so it is turned off.
						if(result){
							showModeInfo(widgetViews);
							if(multiMode)
							{
								disableTimerMode();
							}
						}else{
							// On failure a super-mode target gets the notice toast, and every
							// failure also shows a "false" toast.
							if (id == 3){
								PowerLog.showToast(getResources().getString(R.string.mode_super_notice_content));
							}
							PowerLog.showToast("false");
						}
					}
				});

				// Ids 1 to 3 pass through unchanged and anything else becomes 0, which
				// doInBackground rejects, returning false.
				int loadingid = 0;
				if (msg.arg1 == 1){     
					loadingid = 1;
				}else if (msg.arg1 == 2){
					loadingid = 2;
				}else if (msg.arg1 == 3){
					loadingid = 3;
				}
				mLoadingTask.execute(loadingid);
				break;
			}
			default:
				break;
			}
		}
	};

	// Switches the mode in the background while a progress window is shown
	class ModeSwitchTask extends AsyncTask<Integer, Integer, Boolean>
	{
		/**
		 * Timer-mode state read before the switch, reported to the listener as multiMode.
		 */
		boolean wasTimerModeActivated;
		/**
		 * Stays 0 unless doInBackground finds an accepted id, so the failure toast check sees 0
		 * for a rejected request.
		 */
		private int targetMode;
		int status = -1;
		final OnStateChangeListener listener;

		ModeSwitchTask(Context context, OnStateChangeListener listener)
		{
			this.listener = listener;
			// Runs on the main thread inside handleMessage and shows the progress spinner only if
			// no overlay is already up.
			if (progressView == null)
			{
				if (context == null)
				{
					throw new IllegalArgumentException();
				}
				progressView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.widget_progressbar, null);
				WindowUtils.showCenteredWindow(WidgetUpdateService.this, progressView);
			}
		}

		@Override
		protected void onPreExecute()
		{
			status = 0;
		}

		@Override
		protected Boolean doInBackground(Integer... taskIds)
		{
			// The 500 ms wait keeps the progress window up at least that long before the mode is
			// read and switched.
			ComUtils.sleepQuietly(500L);
			// Read before switching so the callback knows whether timer mode had been on.
			wasTimerModeActivated = modeController.isTargetModeActivated();
			int currentId = modeController.getCurrentMode();
			for (Integer taskId : taskIds)
			{
				int id = taskId.intValue();
				// The first id of 1, 2, 3 or 120 wins. Example: execute(0) matches nothing, leaves
				// targetMode at 0 and returns false.
				if (id == 1 || id == 2 || id == 3 || id == 120)
				{
					targetMode = id;
					return modeController.switchMode(currentId, taskId);
				}
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses)
		{
			Log.v("onProgressUpdate", "Progress so far: " + progresses[0]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The overlay is removed before the listener runs, so a callback that opens a new
			// overlay finds progressView null.
			if (progressView != null)
			{
				WindowUtils.removeWindowView(WidgetUpdateService.this, progressView);
				progressView = null;
			}
			listener.onStateChanged(result, targetMode, wasTimerModeActivated);
		}
	}

	/**
	 * Handles both buttons of the confirm dialog for the mode it was created with.
	 */
	private class ModeClickListener implements View.OnClickListener
	{
		private final int modeId;

		public ModeClickListener(int which) {
			this.modeId = which;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.power_dialog_positive_btn:
			{
				// The message is queued, not handled, here, so the removal below runs first and
				// the task constructor finds progressView null and shows its spinner.
				Message ms = new Message();
				ms.what = 30;
				ms.arg1 = modeId;			
				messageHandler.sendMessage(ms);
				PowerLog.logIfEnabled("Widget Mode Switching ", "power_dialog_positive_btn remove view");
				break;
			}
			// Cancel only closes the dialog below; no mode change is queued.
			case R.id.power_dialog_negative_btn:
				PowerLog.logIfEnabled("Widget Mode Switching ", "power_dialog_negative_btn remove view");
				break;
			default:
				break;
			}
			// Any click closes the dialog and clears the shared overlay field.
			if (progressView != null) {
				PowerLog.logIfEnabled("Widget Mode Switching ", "WidgetModeAlertListener remove view");
				WindowUtils.removeWindowView(WidgetUpdateService.this, progressView);
				progressView = null;
			}
		}
	}
}
