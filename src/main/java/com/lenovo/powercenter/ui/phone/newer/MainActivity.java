/*
 * Runs the power manager's home screen inside a sliding menu drawer. The screen shows a battery
 * circle with remaining-time figures, three mode buttons, a timer-switch summary, and a settings
 * menu built as an expandable list. The receivers registered in refreshTaskData and removed in
 * storeTaskData pass battery, mode, timer and eye-keeper changes either to MessageHandler or
 * straight to the views. MessageHandler also runs the save-power guide sequence, mode switching
 * through LoadingTask, and the manual upgrade timeout. A mode button goes through
 * changeModeIfNeeded and usually a confirmation dialog before a Handler_CHANGE_MODE message is
 * posted, and the menu's expanded groups are kept per index in the expandlist preferences.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lenovoabout.LenovoAboutActivity;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.settings.AppConfig;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.FeatureHelper.FeaturePrefs;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.PopupDialog;
import com.lenovo.powercenter.settings.PowerLogInfo;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.settings.TimerSwitcher;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.callback.OnStateChangeListener;
import com.lenovo.powercenter.ui.gadget.CircleView;
import com.lenovo.powercenter.ui.gadget.NumberScrollPreference;
import com.lenovo.powercenter.upgrade.UpgradeManager;
import com.lenovo.powercenter.utils.ShortcutAssistor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Acts as the click listener for the home-screen widgets and as the child-click listener for the
 * drawer's expandable menu, so both onClick and onChildClick switch on ids to pick the action.
 */
public class MainActivity extends BaseActivity implements OnClickListener,
		OnChildClickListener {

	private static final String TAG = "MainActivity";

	private FrameLayout mFragment;

	/**
	 * Message what value for a mode switch; arg1 carries the target mode (1, 2 or 3) and the
	 * handler passes it on to LoadingTask.
	 */
	public static final int Handler_CHANGE_MODE = 30;

	/**
	 * Static, so these lists outlive a single instance. setDataToView replaces them with fresh
	 * empty lists each time it runs, and onChildClick reads childs by group and child position.
	 */
	public static List<Map<String, Object>> groups;

	/**
	 * Each inner list holds one map per menu child; onChildClick expects an Integer
	 * string-resource id under the key child_name.
	 */
	public static List<List<Map<String, Object>>> childs;
	
	/**
	 * The drawer owns the content view and the menu view, so views in the main layout are found
	 * through the activity and the menu list through mMenuDrawer.getMenuView().
	 */
	public MenuDrawer mMenuDrawer;
	
	private ExpandableListView mainMenuExpandable;
	private static final int BATTERY_REFRESH = 1;
	
	private BatteryInfo mBatteryInfo;
	private Context mContext;

	private ModeChangeReceiver mModeReceiver = null;
	private TextView txt_switcher_tag;
	private TextView txt_switcher_target;
	private ImageView img_switch_lighter;
	private ImageView power_guide;
	private ImageView img_fast_icon;
	private ImageView img_guide;
	private ImageView img_guide_back;
	private NumberScrollPreference listPreference;

	private LinearLayout setting_bottom_sub_layout;
	private Animation show_bottseting_all_anim;
	private FrameLayout circle_framelayout;
	private LinearLayout power_linearlayout;
	private LinearLayout setting_bottom_layout;
	private Button btnBack;
	private Handler mHandler = null;
	private LinearLayout circle_linearLayout;
	private LinearLayout circle_linearLayout_bg = null;
	private BatteryStateReceiver mBatteryReceiver = null;
	private final Context context = this;
	private TextView check_in;
	/**
	 * Posted 1500 ms after the guide starts; when it is handled, the scan animation is swapped for
	 * the settings bottom layout.
	 */
	private final int REFESH_GUIDE_END = 10;
	/**
	 * Created lazily by guidevisible and then reused, so the pivot is computed from the layout
	 * params present at the first call.
	 */
	private Animation circle_anima = null;
	private LinearLayout circle_retate;
	private Animation guide_anima;
	private LinearLayout savePowerBg = null;
	private CircleView circleView;
	private ModeSettingsHelper mSettingsHelper = null;
	private MainMenuListExpandableListAdapter listAdapter = null;
	private int batteryLevel = 0;
	private static final int MSG_UPDATE_NORMAL_REMAIN_TIME = 21;

	private static final int MSG_UPDATE_CURRENT_MODE_STATE = 20;

	private static final int MSG_UPDATE_SMART_REMAIN_TIME = 22;

	private static final int MSG_UPDATE_SUPER_REMAIN_TIME = 23;

	private MainHelper mainHelper;

	/**
	 * Decides in initLayout whether the larger background ring and the savePowerBg layout are set
	 * up; it is also passed to CircleView and to every setLayoutStatus call.
	 */
	public boolean isNewGUI = true;
	private TextView hour;
	private TextView minute;

	public boolean ishalf = true;
	/**
	 * True from the guide tap until REFESH_GUIDE_END is handled. onBackPressed checks it to know
	 * that a delayed message is still pending and must be removed.
	 */
	private boolean guideRefreshing = false;
	private GuideHelper mGuideHelper;
	/**
	 * Makes showUpgradeIfNeeded run its automatic check at most once per activity instance,
	 * although onResume calls it on every resume.
	 */
	private boolean bIsAutoUpdateWorked = false;
	/**
	 * Blocks repeated manual upgrade checks; it is cleared when no network is found, or by
	 * MSG_MANUAL_UPGRADE_TIMEOUT after MANUAL_UPGRADE_TIMEOUT milliseconds.
	 */
	private boolean bIsManualUpdateChecking = false;
	private static final int MANUAL_UPGRADE_TIMEOUT = 3000;
	private static final int MSG_MANUAL_UPGRADE_TIMEOUT = 0x101;
	private EyesKeeperReceiver mReceiver = null;
	/**
	 * Holds the expandlist preferences, in which each menu group index as a string maps to whether
	 * that group was last expanded.
	 */
	private SharedPreferences sp = null;
	private ShortcutAssistor mSupportPowerCapa;

	private static final int MSG_UPDATE_TIMERSTATUS = 0x3d2;

	private TextView mEnduranceLabel;

	/**
	 * Ends the rotating-ring state. It hides and stops circle_retate, then shows the circle, its
	 * background when one was found, and the bottom buttons again.
	 */
	public void guideInvisible() {
		circle_retate.setVisibility(View.GONE);
		circle_retate.clearAnimation();
		circle_linearLayout.setVisibility(View.VISIBLE);
		if (circle_linearLayout_bg != null) {
			circle_linearLayout_bg.setVisibility(View.VISIBLE);
		}
		mainHelper.homePageBottomBtnsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the battery circle and its optional background, then shows circle_retate spinning one
	 * full turn every 1500 ms, repeating until guideInvisible clears it.
	 */
	public void guidevisible() {
		circle_linearLayout.setVisibility(View.GONE);
		if (circle_linearLayout_bg != null) {
			circle_linearLayout_bg.setVisibility(View.GONE);
		}
		circle_retate.clearAnimation();
		circle_retate.setVisibility(View.VISIBLE);
		// The pivot is half of circle_retate's layout width and height; initLayout makes them
		// guide_width square, so 540 px gives a pivot at 270, 270.
		if (circle_anima == null) {
			// rotate around the centre of the circle layout
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) circle_retate
					.getLayoutParams();
			circle_anima = new RotateAnimation(0f, 360f, flp.width / 2f,
					flp.height / 2f);
			circle_anima.setRepeatCount(Animation.INFINITE);
			circle_anima.setDuration(1500);
		}
		circle_retate.startAnimation(circle_anima);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below depend on their order. The menu list and sp must exist before initValues
		// attaches listeners that use them, and mainHelper must exist before initValues and
		// initLayout read its button and touch listener.
		super.onCreate(savedInstanceState);
		Log.d("env ", "main." + new PowerLogInfo(this).toString());
		// Attaches a drawer that slides in from the start edge behind the content; the content is
		// then set to the main layout.
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND,
				net.simonvt.menudrawer.Position.START,
				0);
		mMenuDrawer
				.setContentView(R.layout.main);
		mMenuDrawer.setTouchMode(2);
		mMenuDrawer.setSlideDrawable(R.drawable.ic_drawer);

		mMenuDrawer.setDrawerIndicatorEnabled(true);
			mMenuDrawer.setMenuView(R.layout.menu_layout);
			// The menu width is 88% of the screen width, from getMenuSize.
			mMenuDrawer.setMenuSize(getMenuSize());
		  mainMenuExpandable = (ExpandableListView)mMenuDrawer.getMenuView().findViewById(R.id.mainMenuExpandable);
		  
		  mContext = this;
		  sp = mContext.getSharedPreferences("expandlist", 0);
		mLPSReaper.reportLaunchApp();

		// The settings helper is the source of the current mode, the timer config and the
		// notification flag for the rest of the class.
		mSettingsHelper = new ModeSettingsHelper(this);
		mainHelper = new MainHelper(this);
		mGuideHelper = new GuideHelper(this, mHandler);

		mainHelper.importOlderVersionFun();

		initValues();
		initLayout();
		createshowAnim();

		mainHelper.createXmlAnim();

		// 左侧栏
		mainHelper.imgShowMenu.setOnClickListener(this);
		mainHelper.btnBattery.setOnClickListener(this);

		LinearLayout layout_switcher = (LinearLayout) findViewById(R.id.layout_switcher);
		layout_switcher.setOnClickListener(this);
		// Any classic mode still running is stopped each time the main screen is created.
		ClassicPhoneLauncherEntrance.stopClassicMode(context);
	}
	

    private int getMenuSize() {
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        int screenWidth = window.getDefaultDisplay().getWidth();
        // For a 720 px wide screen this gives (int)633.6 = 633 px of menu width.
        int menuSize = (int)(screenWidth * 0.88); // 不全屏
        return menuSize;
    }

	/**
	 * Parses the legacy string form of the SDK level; if it is not a number, it logs the error and
	 * returns 0.
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			Log.e("ver", e.toString());
		}
		return version;
	}

	/**
	 * The filter used for EyesKeeperReceiver has just the eye-keeper change action, so only that
	 * broadcast refreshes the menu through it.
	 */
	private IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(EyesKeeperReceiver.ACTION_EYES_KEEPER_CHANGE);
		return filter;
	}

	/**
	 * Colours the hour and minute fields with the low colour at 15% battery or less and with the
	 * normal colour above that, so 15 counts as low and 16 does not.
	 */
	private void displayRemainTime() {
		int level = BatteryInfo.getBatteryPercent(mContext);

        Log.i(TAG , "displayRemainTime() level " + level);
        int[] batteryLifeTime = RemainTimeHelper.getRemainTimeValues(context);

		if (level <= 15) {
			hour.setTextColor(getResources().getColor(
					R.color.main_circle_low));
			minute.setTextColor(getResources().getColor(
					R.color.main_circle_low));
		} else {
			hour.setTextColor(getResources().getColor(R.color.main_circle));
			minute.setTextColor(getResources().getColor(R.color.main_circle));
		}

		// With two or more values, the first is hours and the second is minutes: {3, 25} shows 3
		// and 25. With a single value, that value is shown as minutes and hours show 0.
		if (batteryLifeTime.length >= 2) {
			hour.setText(batteryLifeTime[0] + "");
			minute.setText(batteryLifeTime[1] + "");
		} else {
			hour.setText("0");
			minute.setText(batteryLifeTime[0] + "");
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here and set in onPause, so BATTERY_REFRESH switches to the charging view only
		// while the screen is in the foreground.
		mainHelper.isonPause = false;
		// Rebuilds the menu data, restores the saved group expansion, then tells the adapter, in
		// that order, so the list draws the new rows with the right groups open.
		MainHelper.initExpandableList(context);
		selectLeft();
		listAdapter.notifyDataSetChanged();
		mGuideHelper.onResume();


		showUpgradeIfNeeded();
		((CheckBox) findViewById(R.id.cbchargingFullRemind))
				.setText(R.string.charging_full_remind);
		PowerLog.logIfEnabled("Battery Calibration button ",
				"MainActivity onResume");
	    // While the guide is active, the menu icon stays nearly transparent (alpha 20) and takes
	    // no taps, which matches what REFESH_GUIDE_END sets.
	    if(mainHelper.isGuide){
	    	mainHelper.imgShowMenu.setAlpha(20);
	    	mainHelper.imgShowMenu.setClickable(false);
	    }else{
	    	mainHelper.imgShowMenu.setVisibility(View.VISIBLE);
	    	mainHelper.imgShowMenu.setAlpha(255);
	    	mainHelper.imgShowMenu.setClickable(true);
	    }
	}

	/**
	 * Expands every group whose saved flag is true. A missing key defaults to true, so groups
	 * start expanded until the user collapses them. It never collapses a group, so a group with a
	 * false flag keeps whatever state the list already has.
	 */
	void selectLeft(){
		
		for(int i=0;i< listAdapter.getGroupCount();i++)
		{
			boolean flag = sp.getBoolean(String.valueOf(i), true);
			if(flag)
			{
				mainMenuExpandable.expandGroup(i);
			}	
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PowerLog.logIfEnabled("Battery Calibration button ",
				"MainUpdateHandler onPause()");
		mainHelper.isonPause = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets up the state that storeTaskData later takes down: the layout for the current mode, the
	 * guide receiver, the battery, mode and eye-keeper receivers, and a fresh timer summary.
	 */
	@Override
	public void refreshTaskData() {
		mainHelper.setLayoutStatus(mSettingsHelper.getCurrentMode(), isNewGUI);
		mGuideHelper.addGuideReceiver();
		initBatteryReceiver();
		initModeReceiver();
		mReceiver = new EyesKeeperReceiver();
		registerReceiver(mReceiver, createFilter());
		// Passing false only redraws the timer summary from the saved config; nothing is switched
		// off.
		refreshTimerSwitcher(false);
		mSupportPowerCapa.setBatteryTimeLabel(mBatteryInfo.isStatusCharging(),
				mEnduranceLabel);
		// Asks other components listening for the smart refresh action to redraw their UI as well.
		mContext.sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
	}

	/**
	 * Returns early if the helper or any of the three views is still null, so it is a no-op before
	 * initLayout has run.
	 */
	private void refreshTimerSwitcher(boolean storeBefore) {
		if (mSettingsHelper == null || img_switch_lighter == null || txt_switcher_tag == null
				|| txt_switcher_target == null) {
			return;
		}

        AppConfig ts2 = mSettingsHelper.getAppConfig();
        TimerSwitcher ts = ts2.timerSwitcher;
		// With storeBefore set, the timer switch is turned off. The scheduled alarm is cancelled,
		// a close hint is shown, and the changed config is saved before the views are redrawn from
		// it.
		if (storeBefore) {
			ts.isOn = false;
			PowerLog.logIfEnabled("Timing mode switch ", String.format("CLOSE TIMER refresh timer switch status,save :%s", false));
			PowerLog.logIfEnabled("Timing mode switch ", "First timer switch status changes Off Timer:"
					+ mSettingsHelper.cancelTimingAlarm(mContext));
			ComUtils.showCloseHint(mContext);
			mSettingsHelper.saveAppConfig(ts2);
		}
		img_switch_lighter.setImageResource(ts.isOn ? R.drawable.time_on
				: R.drawable.time_off);
		txt_switcher_tag.setTextColor(ts.isOn ? getResources().getColor(
				R.color.text_blue) : getResources().getColor(
				R.color.sel_grey_text_color));
		txt_switcher_target.setTextColor(ts.isOn ? getResources().getColor(
				R.color.text_blue) : getResources().getColor(
				R.color.sel_grey_text_color));
		// Builds the start-end range with two-digit fields; start 8:05 and end 22:30 show as
		// 08:05-22:30.
		txt_switcher_target.setText(convertDigits(ts.startHour) + ':'
				+ convertDigits(ts.startMinute) + '-'
				+ convertDigits(ts.endHour) + ':'
				+ convertDigits(ts.endMinute));
	}

	/**
	 * Pads values below 10 with a leading zero, so 7 becomes 07 and 12 stays 12.
	 */
	private String convertDigits(int digit) {
		return digit < 10 ? "0" + digit : String.valueOf(digit);
	}

	@Override
	public void storeTaskData() {
		try {
			unregisterReceiver(mBatteryReceiver);
			unregisterReceiver(mModeReceiver);
			unregisterReceiver(mReceiver);
			mGuideHelper.rmGuideReceiver();
		} catch (IllegalArgumentException e) {
            PowerLog.logException(e.toString());
		}
	}

	@Override
	public void initTaskData() {
		// Creates the handler that every message in this class is posted to; the receivers and
		// click paths expect it to be non-null by the time they run.
		mHandler = new MessageHandler();
		mBatteryInfo = BatteryInfo.getInstance();
		mSupportPowerCapa = new ShortcutAssistor(this);

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// The child's map stores the string-resource id of its label, and this chain of
		// comparisons dispatches on that id, so two children with the same label id open the same
		// screen.
		int child_name = (Integer) childs.get(groupPosition).get(childPosition)
				.get("child_name");
		if (child_name == R.string.power_engine) {
			
			StatsReporter.getInstance().reportLaunchScreenSetting();
			gotoActivity(PowerEngineFragmentTabActivity.class);
		} else if (child_name == R.string.setttings_app) {
			StatsReporter.getInstance().reportLaunchCleanWhiteList();
			gotoActivity(AppDeepClearActivity.class);
		} else if (child_name == R.string.settings_timeout_disconn) {
			StatsReporter.getInstance().reportLaunchConnectivityTimeout();
			gotoActivity(TimeOutCutFragmentTabActivity.class);
		} else if (child_name == R.string.settings_consume) {
			StatsReporter.getInstance().reportLaunchConsumptionRank();
			gotoActivity(ConsumptionActivity.class);
		} else if (child_name == R.string.settings_frozen) {
			StatsReporter.getInstance().reportLaunchFrozenAppList();
			gotoActivity(AppFrozenActivity.class);
		} else if (child_name == R.string.settings_eye_keeper) {
			StatsReporter.getInstance().reportLaunchGoggles();
			gotoActivity(EyeKeeperActivity.class);
		} else if (child_name == R.string.setttings_study) {
			StatsReporter.getInstance().reportLaunchIntelligentLearn();
			gotoActivity(SmartLearnActivity.class);
		} else if (child_name == R.string.settings_noti) {
			boolean notiCon = mSettingsHelper.isNotificationOn();
			mSettingsHelper.setNotificationOn(!notiCon);
			CheckBox swMenuChild = (CheckBox) v
					.findViewById(R.id.cbox_brightness);
			swMenuChild.setChecked(!notiCon);
			StatsReporter.getInstance().reportShowBatteryNotificationConfig(!notiCon);
		} else if (child_name == R.string.settings_led) {
			UIUtils.goToSmartLed(this);
		} else if (child_name == R.string.settings_updater) {
			checkUpradeInfo();
		} else if (child_name == R.string.settings_about) {
			mContext.startActivity(new Intent(mContext, LenovoAboutActivity.class));
		} else if (child_name == R.string.settings_consume_alert) {
			gotoActivity(AppAbnormalActivity.class);
		}else if (child_name == R.string.settings_classicmode_shortcut) {
			shortcutPopUpDialog();
		}
		// Returning false leaves the click unconsumed by this listener.
		return false;
	}

	/**
	 * Runs on the thread that created it, which is the main thread when initTaskData runs there,
	 * so view updates posted from receivers and dialogs happen in order on that thread.
	 */
	private final class MessageHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case BATTERY_REFRESH:
				int batteryStatus = BatteryInfo.getInstance().getStatus();

				// Any status other than charging, including full or discharging, counts as not
				// charging. The view is only reset when the guide is not showing.
				if (batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
					
							mainHelper.isCharging = false;
							if (!mainHelper.isGuide) {
								mainHelper.setNormalView();
							}
						  

				} else {
					
						mainHelper.isCharging = true;
						if (!mainHelper.isGuide && !mainHelper.isonPause) {
							PowerLog
									.logIfEnabled(
											"Battery Calibration button ",
											"MainUpdateHandler isCharging");
							mainHelper.setChargingView();
						}
				}

				// The fast-charge icon appears only while charging from an AC charger; USB or
				// wireless charging hides it.
				if (mBatteryInfo.isStatusCharging()
						&& mBatteryInfo.getChargerState() == BatteryManager.BATTERY_PLUGGED_AC) {
					img_fast_icon.setVisibility(View.VISIBLE);
				} else {
					img_fast_icon.setVisibility(View.GONE);
				}

				// The same level feeds both the number scroller and the circle, and the endurance
				// label is chosen from the current charging state.
				batteryLevel = mBatteryInfo.getLevel();

				Log.i("tanglb", "batteryLevel===" + batteryLevel);

				listPreference.updateBatteryLevel(batteryLevel);
				boolean isIncharging = mBatteryInfo.isStatusCharging();
				circleView.updateView(batteryLevel);
				mSupportPowerCapa.setBatteryTimeLabel(isIncharging,
						mEnduranceLabel);
				break;

			case MSG_UPDATE_TIMERSTATUS:
				PowerLog.logIfEnabled("Timing mode switch ",
						"refreshTimerSwitcher");
				// The timer has been cancelled elsewhere, so the switch is stored as off and its
				// summary greyed.
				refreshTimerSwitcher(true);
				break;

			// Ends the guide scan. It hides the check-in text, the home widgets and the spinning
			// guide, re-enables the save-power button, and slides in the full settings bottom
			// layout. Its animation listener makes btnBack visible when the slide finishes.
			case REFESH_GUIDE_END:
				check_in.setVisibility(View.GONE);

				mGuideHelper.getMapValue();
				mainHelper.menuCanShow();
				mainHelper.imgShowMenu.setAlpha(20);
				mainHelper.imgShowMenu.setClickable(false);
				power_linearlayout.setVisibility(View.GONE);
				mainHelper.homePageBottomBtnsLayout.setVisibility(View.GONE);
				mainHelper.chargingProBottomLayout.setVisibility(View.GONE);
				mainHelper.backToHomeAnimLayout.setVisibility(View.GONE);
				mainHelper.txtChagringProTitle.setVisibility(View.GONE);

				mainHelper.imgShowMenuLayout.setVisibility(View.VISIBLE);

				btnBack.setVisibility(View.INVISIBLE);
				guide_anima.cancel();
				power_guide.clearAnimation();
				power_guide.setVisibility(View.GONE);
				mainHelper.btnSavePower.setClickable(true);
				if (savePowerBg != null) {
					savePowerBg.setVisibility(View.VISIBLE);
				}
				setting_bottom_layout.setVisibility(View.VISIBLE);
				setting_bottom_sub_layout.setVisibility(View.GONE);

				// The bottom layout is stretched to fill its parent and anchored to the bottom
				// before the slide-in animation starts.
				android.widget.FrameLayout.LayoutParams lpa = new android.widget.FrameLayout.LayoutParams(
						android.widget.FrameLayout.LayoutParams.FILL_PARENT,
						android.widget.FrameLayout.LayoutParams.FILL_PARENT);
				lpa.gravity = Gravity.BOTTOM;
				setting_bottom_layout.setLayoutParams(lpa);
				setting_bottom_layout.startAnimation(show_bottseting_all_anim);
				guideRefreshing = false;
				break;
			case Handler_CHANGE_MODE:
				final int mode_id = msg.arg1;
				// A new LoadingTask runs for each request. On success its callback applies the
				// layout for the requested mode. When the change happened inside the timer's
				// target mode, the timer switch is also turned off.
				mLoadingTask = new LoadingTask(MainActivity.this,
						new OnStateChangeListener() {
							@Override
							public void onStateChanged(boolean result,
									int target, boolean isChangeInTargetMode) {
								if (result) {
									mainHelper.setLayoutStatus(mode_id,
											isNewGUI);
									if (isChangeInTargetMode) {
										refreshTimerSwitcher(true);
									}
								}
							}
						});
				// Maps arg1 to the task's argument: 1, 2 and 3 pass through unchanged, and any
				// other value, such as 5, becomes 0.
				int loadingid = 0;
				if (msg.arg1 == 1) {
					loadingid = 1;
				} else if (msg.arg1 == 2) {
					loadingid = 2;
				} else if (msg.arg1 == 3) {
					loadingid = 3;
				}

				mLoadingTask.execute(loadingid);
				break;
			case MSG_MANUAL_UPGRADE_TIMEOUT:
				// Fires MANUAL_UPGRADE_TIMEOUT ms after a manual check and allows the next one.
				bIsManualUpdateChecking = false;
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer. During the guide it returns to the home view. Only
		// otherwise does it leave the activity.
		if(mMenuDrawer.isMenuVisible()){
			mMenuDrawer.toggleMenu();
		}else{
			if (mainHelper.isGuide) {
				if (guideRefreshing) {
					// The guide scan is still running, so the pending REFESH_GUIDE_END is removed;
					// otherwise it would show the settings layout after the user has already gone
					// back.
					mHandler.removeMessages(REFESH_GUIDE_END);
					check_in.setVisibility(View.GONE);
					guide_anima.cancel();
					power_guide.clearAnimation();
					power_guide.setVisibility(View.GONE);
					mainHelper.btnSavePower.setClickable(true);
					if (savePowerBg != null) {
						savePowerBg.setVisibility(View.VISIBLE);
					}
					BackBtnEvent();
					guideRefreshing = false;
				} else {
					BackBtnEvent();
				}	
			} else {
				super.onBackPressed();
			}
		}
	  }
	

	public void onClick(View view) {
		Intent it = null;
		switch (view.getId()) {
	    case R.id.imgShowMenu:
	    	  mainHelper.showMenu();
		break;
		case R.id.btnBattery:
			 it = new Intent(this, BatteryStatusActivity.class);
			startActivity(it);
			break;
		// The mode buttons map to mode ids 1 (normal), 2 (smart) and 3 (super).
		case R.id.layout_normal:
			changeModeIfNeeded(1);
			mLPSReaper.reportHomeClickDailyMode();
			break;
		case R.id.layout_smart:
			// The smart mode switch runs only when no user-guide view had to be shown in mFragment
			// first.
			if (!UIUtils.showGuideViewIfNeeded(this, mFragment)) {
				changeModeIfNeeded(2);
				mLPSReaper.reportHomeClickSavingMode();
			}
			break;
		case R.id.layout_super:
			changeModeIfNeeded(3);
			mLPSReaper.reportHomeClickClassicMode();
			break;
		case R.id.layout_switcher:
			gotoActivity(TimeSwitcherActivity.class);
			mLPSReaper.reportHomeClickScheduleSwitch();
			break;
		// Starts the guide. It marks the helper as in guide mode, fades out the bottom buttons,
		// hides the circle, starts the power_guide animation, locks the save-power button, and
		// schedules REFESH_GUIDE_END 1500 ms later.
		case R.id.btnSavePower:
		case R.id.img_guide:
			mainHelper.isGuide = true;
			if (savePowerBg != null) {
				savePowerBg.setVisibility(View.GONE);
			}
			mainHelper.chargingProBottomLayout.setVisibility(View.GONE);
			mLPSReaper.reportHomeClickSavingGuide();
			Animation anima = AnimationUtils.loadAnimation(this,
					R.anim.show_settingall_noon);
			mainHelper.homePageBottomBtnsLayout.setAnimation(anima);
			anima.start();
			check_in.setVisibility(View.VISIBLE);
			circle_framelayout.setVisibility(View.GONE);
			power_guide.setVisibility(View.VISIBLE);

			guide_anima = AnimationUtils.loadAnimation(context,
					R.anim.circle_ratate);
			power_guide.setAnimation(guide_anima);
			guide_anima.start();

			mainHelper.btnSavePower.setClickable(false);

			mainHelper.homePageBottomBtnsLayout.setVisibility(View.INVISIBLE);

			guideRefreshing = true;
			mHandler.sendEmptyMessageDelayed(REFESH_GUIDE_END, 1500);

			break;
		case R.id.btnBack:
		case R.id.img_guide_back:
			BackBtnEvent();
			break;
		}
	}

	/**
	 * Returns from the guide to the normal home view. It clears the helper's guide, bottom-button
	 * and back-to-home flags, restores the menu icon, hides both settings layouts, and resets the
	 * helper's view without animation.
	 */
	public void BackBtnEvent() {
		mainHelper.isGuide = false;
		mainHelper.menuCanShow();
		mainHelper.imgShowMenu.setVisibility(View.VISIBLE);
		mainHelper.imgShowMenu.setAlpha(255);
		mainHelper.imgShowMenu.setClickable(true);
		setting_bottom_layout.setVisibility(View.GONE);
		setting_bottom_sub_layout.setVisibility(View.GONE);
		circle_framelayout.setVisibility(View.VISIBLE);
		power_linearlayout.setVisibility(View.VISIBLE);
		mainHelper.chargingProBottomLayout.setVisibility(View.VISIBLE);
		mainHelper.bottomBtnsIsShow = false;
		mainHelper.isHandBackToHome = false;
		mainHelper.setNormalViewWithOutAnim();
	}

	private static final int DIALOG_ID_ABOUT = 5;
	/**
	 * Tap counter for the hidden log switch in the about dialog; openlog reads and changes it, and
	 * onPrepareDialog resets it along with isIn and secondCheck.
	 */
	private int clickCount = 0;
	private boolean isIn = false;
	private boolean secondCheck = false;

	/**
	 * Only DIALOG_ID_ABOUT is built here; other ids go to the default implementation.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_ID_ABOUT:
			dialog = createAboutDialog();
			break;

		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ID_ABOUT:
			// Resets the tap sequence each time the about dialog is shown, so taps from an earlier
			// showing never count toward the four needed.
			clickCount = 0;
			isIn = false;
			secondCheck = false;
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Builds the about dialog. The version line is hidden when no version name is found, the
	 * contact text is rendered from HTML as a single list row, and taps on logpswd are passed to
	 * openlog.
	 */
	private Dialog createAboutDialog() {
		String versionName = Utility.getAppVersionName(getApplicationContext());
		View view = LayoutInflater.from(this).inflate(
				R.layout.about_dialog_content, null);
		TextView tv = (TextView) view.findViewById(R.id.about_versionname_tv);

		TextView logpswd = (TextView) view.findViewById(R.id.logpswd);
		logpswd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whatever openlog returns is passed on, so every tap sets the app log flag, and
				// taps that do not complete the sequence pass false.
				ComUtils.setAppLogEnabled(MainActivity.this, openlog());
			}
		});
		ListView newabout = (ListView) view.findViewById(R.id.new_about);
		if (TextUtils.isEmpty(versionName)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(getString(R.string.about_title_version, versionName));
		}
		final Spanned[] temps = new Spanned[1];
		temps[0] = Html.fromHtml(getResources().getString(R.string.about_contact));
		newabout.setAdapter(new ArrayAdapter<Spanned>(this,
				R.layout.spanned_textview, temps));

		final PopupDialog cm = (PopupDialog) new PopupDialog.Builder(this)
				.setTitle(R.string.about)
				.setNegativeButton(R.string.button_return,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setView(view).create(false);

		// Dismissing clears secondCheck, so a pending five-second timer task no longer locks the
		// counter at 7.
		cm.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				secondCheck = false;
			}
		});
		return cm;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the options menu empty.
		return true;
	}

	/**
	 * Posts the three remaining-time refresh messages one after another to mHandler.
	 */
	private void updateRemainingTime() {
		mHandler.sendEmptyMessage(MSG_UPDATE_NORMAL_REMAIN_TIME);
		mHandler.sendEmptyMessage(MSG_UPDATE_SUPER_REMAIN_TIME);
		mHandler.sendEmptyMessage(MSG_UPDATE_SMART_REMAIN_TIME);
	}

	private void initLayout() {

		// The back-to-home drawable is a frame animation; it is started once here and keeps
		// running.
		ImageView imgBackToHome = (ImageView) findViewById(R.id.imgBackToHome);
		AnimationDrawable backToHomeAnim = (AnimationDrawable) imgBackToHome
				.getBackground();
		backToHomeAnim.start();

		circle_framelayout = (FrameLayout) findViewById(R.id.circle_framelayout);
		circle_linearLayout = (LinearLayout) findViewById(R.id.circle_linearLayout);

		img_switch_lighter = (ImageView) findViewById(R.id.img_switch_lighter);
		txt_switcher_target = (TextView) findViewById(R.id.txt_switcher_target);
		txt_switcher_tag = (TextView) findViewById(R.id.txt_switcher_tag);

		power_guide = (ImageView) findViewById(R.id.power_guide);
		img_fast_icon = (ImageView) findViewById(R.id.img_fast_icon);
		mFragment = (FrameLayout) findViewById(R.id.userguide);

		mBatteryInfo = BatteryInfo.getInstance();
		mSupportPowerCapa = new ShortcutAssistor(context);

		mEnduranceLabel = (TextView) findViewById(R.id.expecte_time);
		hour = (TextView) findViewById(R.id.hour);
		minute = (TextView) findViewById(R.id.minute);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The guide square is 75% of the screen width, or 62% of it when that first size is taller
		// than 45% of the screen height. At 800x1280, 600 exceeds 576, so the size becomes 800 -
		// 304 = 496.
		int guide_width = dm.widthPixels - (int) (dm.widthPixels * 0.25);
		if (guide_width > dm.heightPixels * 0.45) {
			guide_width = dm.widthPixels - (int) (dm.widthPixels * 0.38);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				guide_width, guide_width);
		lp.gravity = Gravity.CENTER;
		power_guide.setLayoutParams(lp);
		if (isNewGUI) {
			// The background ring is 40 px wider and taller than the guide square, so it shows
			// around the circle.
			FrameLayout.LayoutParams bg_lp = new FrameLayout.LayoutParams(
					guide_width + 40, guide_width + 40);
			bg_lp.gravity = Gravity.CENTER;
			circle_linearLayout_bg = (LinearLayout) findViewById(R.id.circle_linearLayout_bg);
			circle_linearLayout_bg.setLayoutParams(bg_lp);
			savePowerBg = (LinearLayout) findViewById(R.id.savePowerBg);
			savePowerBg.setVisibility(View.VISIBLE);
		}

		FrameLayout.LayoutParams circle_lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, guide_width);
		circle_lp.gravity = Gravity.CENTER;
		circle_linearLayout.setLayoutParams(circle_lp);

		// The circle view is created in code and added to circle_linearLayout, which is as tall as
		// the guide square and as wide as its parent.
		circleView = new CircleView(context, 85, isNewGUI);
		circle_linearLayout.addView(circleView);

		circle_retate = (LinearLayout) findViewById(R.id.circle_retate);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(guide_width, guide_width);
		flp.gravity = Gravity.CENTER;
		circle_retate.setLayoutParams(flp);
		circle_retate.setVisibility(View.GONE);

		setting_bottom_layout = (LinearLayout) findViewById(R.id.setting_bottom_layout);
		setting_bottom_layout.setVisibility(View.GONE);
		setting_bottom_sub_layout = (LinearLayout) findViewById(R.id.setting_bottom_sub_layout);
		setting_bottom_sub_layout.setVisibility(View.GONE);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		power_linearlayout = (LinearLayout) findViewById(R.id.power_linearlayout);

		View v = findViewById(R.id.layout_main);
		// Touches anywhere on the main layout go to the helper's touch listener.
		v.setOnTouchListener(mainHelper.mOnTouchListener);

		check_in = (TextView) findViewById(R.id.check_in);

		listPreference = (NumberScrollPreference) findViewById(R.id.percent);
		img_guide = (ImageView) findViewById(R.id.img_guide);
		img_guide_back = (ImageView) findViewById(R.id.img_guide_back);
		img_guide.setOnClickListener(this);
		img_guide_back.setOnClickListener(this);
	}

	private void initValues() {

		// Removes the default expand arrow from the menu groups.
		mainMenuExpandable.setGroupIndicator(null);

		setDataToView();

		mainMenuExpandable
				.setOnGroupCollapseListener(new OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int arg0) {

		
						 // A collapsed group is stored as false under its index, so selectLeft
						 // leaves it closed on the next resume.
						 SharedPreferences.Editor editor = sp.edit();
						 editor.putBoolean(String.valueOf(arg0), false);
						 editor.commit();
						}
					
				});

		mainMenuExpandable
				.setOnGroupExpandListener(new OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int arg0) {
					
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean(String.valueOf(arg0), true);
						editor.commit();
					}
				});

		mainHelper.btnSavePower.setOnClickListener(this);

		// The charge-full reminder preference holds 1 when on and -1 once turned off; the default
		// 0 also counts as off.
		final CheckBox cbchargingFullRemind = (CheckBox) findViewById(R.id.cbchargingFullRemind);
		SharedPreferences sharedPre = getSharedPreferences("batteryFullRe", 0);
		int isbatteryFullRe = sharedPre.getInt("isbatteryFullRe", 0);
		if (isbatteryFullRe == 1) {
			cbchargingFullRemind.setChecked(true);
			cbchargingFullRemind.setTextColor(getResources().getColor(
					R.color.text_blue));
		} else {
			cbchargingFullRemind.setChecked(false);
			cbchargingFullRemind.setTextColor(getResources().getColor(
					R.color.sel_grey_text_color));
		}
		cbchargingFullRemind
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences valuesInfo = getSharedPreferences(
								"batteryFullRe", 0);
						if (isChecked) {
							Log.d("batteryFull", "isChecked:true");
							buttonView.setTextColor(getResources().getColor(
									R.color.text_blue));
							valuesInfo.edit().putInt("isbatteryFullRe", 1)
									.commit();
						} else {
							Log.d("batteryFull", "isChecked:false");
							buttonView.setTextColor(getResources().getColor(
									R.color.sel_grey_text_color));
							valuesInfo.edit().putInt("isbatteryFullRe", -1)
									.commit();
						}
					}
				});

	}

	/**
	 * Starts the menu with fresh empty static lists and hands them to a new adapter; the rows
	 * appear once MainHelper.initExpandableList runs in onResume.
	 */
	@SuppressLint("NewApi")
	private void setDataToView() {

		groups = new ArrayList<Map<String, Object>>();
		childs = new ArrayList<List<Map<String, Object>>>();

		listAdapter = new MainMenuListExpandableListAdapter(
				getApplicationContext(), groups, childs);

		mainMenuExpandable.setAdapter(listAdapter);

		mainMenuExpandable.setOnChildClickListener(this);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the helper's popup window, if one is showing, and consumes the
			// key. The popup and its view references are cleared so the check fails next time.
			if (mainHelper.myimgpopupwindow != null
					&& mainHelper.myimgpopupwindow.isShowing()) {
				mainHelper.myimgpopupwindow.dismiss();
				mainHelper.myimgpopupwindow = null;
				mainHelper.myView = null;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only the full bottom-slide animation is kept in a field, for REFESH_GUIDE_END. When it ends,
	 * it shows btnBack and clears itself from the layout.
	 */
	private void createshowAnim() {
		AnimationUtils.loadAnimation(this, R.anim.show_bottom).setDuration(500);
		Animation show_bottseting_half_anim = AnimationUtils.loadAnimation(
				this, R.anim.show_settinghalf_bottom);
		show_bottseting_all_anim = AnimationUtils.loadAnimation(this,
				R.anim.show_settingall_bottom);
		Animation show_bottseting_halftoall_anim = AnimationUtils.loadAnimation(
				this, R.anim.show_settinghalftoall_bottom);

		show_bottseting_all_anim
				.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation arg0) {
					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationEnd(Animation arg0) {
						btnBack.setVisibility(View.VISIBLE);
						setting_bottom_layout.clearAnimation();
					}
				});

		// setFillAfter keeps the half-height animation's final transform on the view after it
		// ends.
		show_bottseting_half_anim.setFillAfter(true);
		show_bottseting_half_anim
				.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation arg0) {

					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationEnd(Animation arg0) {
						btnBack.setVisibility(View.VISIBLE);
						setting_bottom_layout.clearAnimation();
					}

				});

		show_bottseting_halftoall_anim.setFillAfter(true);
		show_bottseting_halftoall_anim
				.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
					}

				});
	}

	/**
	 * Returns true for the mode member broadcasts and ringer-mode changes, and false for null,
	 * empty or any other action.
	 */
	private boolean isModeMemberUpdated(String action) {
		if (TextUtils.isEmpty(action)) {
			return false;
		} else if (ModeChangeReceiver.ACTION_UPDATE_WIFI_STATE.equals(action)
				|| ModeChangeReceiver.ACTION_UPDATE_DATA_STATE.equals(action)
				|| ModeChangeReceiver.ACTION_UPDATE_BRIGHTNESS_STATE.equals(action)
				|| ModeChangeReceiver.ACTION_UPDATE_BLUETOOTH_STATE.equals(action)
				|| ModeChangeReceiver.ACTION_UPDATE_SYNC_STATE.equals(action)
				|| ModeChangeReceiver.ACTION_UPDATE_SIM_STATE.equals(action)
				|| ModeChangeReceiver.ACTION_UPDATE_TIMEOUT_STATE.equals(action)
				|| ModeChangeReceiver.ACTION_UPDATE_VIRATOR_STATE.equals(action)
				|| ModeChangeReceiver.ACTION_UPDATE_ROTATE_STATE.equals(action)
				|| AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the battery views. Each listed action posts BATTERY_REFRESH and also redraws the
	 * remaining time right away on the receiving thread.
	 */
	private final class BatteryStateReceiver extends BroadcastReceiver {
		public static final String ACTION_UPDATE_BATTERY_STATE = "com.lenovo.powercenter.UPDATE_BATTERY_STATE";
		public static final String ACTION_UPDATE_REMAINTIME_STATE = "com.lenovo.powercenter.UPDATE_REMAINTIME_STATE";
		public static final String ACTION_UPDATE_SIM_STATE = "com.lenovo.powercenter.UPDATE_SIM_STATE";
		public static final String ACTION_UPDATE_WIFI_STATE = "com.lenovo.powercenter.UPDATE_WIFI_STATE";
		public static final String ACTION_UPDATE_DATA_STATE = "com.lenovo.powercenter.UPDATE_DATA_STATE";
		public static final String ACTION_UPDATE_GPS_STATE = "com.lenovo.powercenter.UPDATE_GPS_STATE";
		public static final String ACTION_UPDATE_BLUETOOTH_STATE = "com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE";
		public static final String ACTION_UPDATE_SYNC_STATE = "com.lenovo.powercenter.UPDATE_SYNC_STATE";
		public static final String ACTION_UPDATE_BRIGHTNESS_STATE = "com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE";
		public static final String ACTION_UPDATE_TIMEOUT_STATE = "com.lenovo.powercenter.UPDATE_TIMEOUT_STATE";
		public static final String ACTION_UPDATE_VIRATOR_STATE = "com.lenovo.powercenter.UPDATE_VIRATOR_STATE";
		public static final String ACTION_UPDATE_ROTATE_STATE = "com.lenovo.powercenter.UPDATE_ROTATE_STATE";

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (BatteryStateReceiver.ACTION_UPDATE_BATTERY_STATE.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_REMAINTIME_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_SIM_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_WIFI_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_DATA_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_GPS_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_BLUETOOTH_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_SYNC_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_BRIGHTNESS_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_TIMEOUT_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_VIRATOR_STATE
							.equals(action)
					|| BatteryStateReceiver.ACTION_UPDATE_ROTATE_STATE
							.equals(action)) {
				// The refresh is posted to the handler while the remaining time is drawn at once,
				// so the two updates can land in different frames.
				mHandler.sendEmptyMessage(BATTERY_REFRESH);

				displayRemainTime();
			}
		}
	}

	/**
	 * The filter also takes several platform actions: Bluetooth, Wi-Fi, connectivity, location
	 * providers and sync. onReceive matches none of them, so those broadcasts do nothing here.
	 */
	private void initBatteryReceiver() {
		mBatteryReceiver = new BatteryStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_BATTERY_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_REMAINTIME_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_WIFI_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_DATA_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_GPS_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_BLUETOOTH_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_SYNC_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_SIM_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_BRIGHTNESS_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_TIMEOUT_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_VIRATOR_STATE);
		filter.addAction(BatteryStateReceiver.ACTION_UPDATE_ROTATE_STATE);
		registerReceiver(mBatteryReceiver, filter);
	}

	private void initModeReceiver() {
		mModeReceiver = new ModeChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ModeChangeReceiver.ACTION_MODE_CHANGE);
		filter.addAction(ModeChangeReceiver.ACTION_TIMER_CANCEL);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_REMAINTIME_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_WIFI_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_DATA_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_BLUETOOTH_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_SYNC_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_SIM_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_BRIGHTNESS_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_TIMEOUT_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_VIRATOR_STATE);
		filter.addAction(ModeChangeReceiver.ACTION_UPDATE_ROTATE_STATE);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		registerReceiver(mModeReceiver, filter);
	}

	/**
	 * Handles mode changes, timer cancellation, remaining-time requests and mode member updates;
	 * it is registered with initModeReceiver's filter.
	 */
	private final class ModeChangeReceiver extends BroadcastReceiver {
		public static final String ACTION_MODE_CHANGE = "com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE";
		public static final String ACTION_TIMER_CANCEL = "com.lenovo.powercenter.intent.action.ACTION_TIMER_CANCEL";
		public static final String ACTION_UPDATE_REMAINTIME_STATE = "com.lenovo.powercenter.UPDATE_REMAINTIME_STATE";
		public static final String ACTION_UPDATE_WIFI_STATE = "com.lenovo.powercenter.UPDATE_WIFI_STATE";
		public static final String ACTION_UPDATE_DATA_STATE = "com.lenovo.powercenter.UPDATE_DATA_STATE";
		public static final String ACTION_UPDATE_BLUETOOTH_STATE = "com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE";
		public static final String ACTION_UPDATE_SYNC_STATE = "com.lenovo.powercenter.UPDATE_SYNC_STATE";
		public static final String ACTION_UPDATE_SIM_STATE = "com.lenovo.powercenter.UPDATE_SIM_STATE";
		public static final String ACTION_UPDATE_BRIGHTNESS_STATE = "com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE";
		public static final String ACTION_UPDATE_TIMEOUT_STATE = "com.lenovo.powercenter.UPDATE_TIMEOUT_STATE";
		public static final String ACTION_UPDATE_VIRATOR_STATE = "com.lenovo.powercenter.UPDATE_VIRATOR_STATE";
		public static final String ACTION_UPDATE_ROTATE_STATE = "com.lenovo.powercenter.UPDATE_ROTATE_STATE";

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (ModeChangeReceiver.ACTION_UPDATE_REMAINTIME_STATE
					.equals(action)) {
				// A remaining-time broadcast without extras is only logged. With extras, the
				// time_extra_from id is logged and the three remaining-time messages are posted.
				Bundle frombundle = intent.getExtras();
				if (frombundle == null) {
					PowerLog
							.logIfEnabled(
									"Charging standby Estimated ",
									"Receive notification of refresh timeSHORT_PREFIX_STYLE:UNACCEPT ACTION");
				} else {
					int fromid = frombundle
							.getInt("time_extra_from", 0);
					PowerLog.logIfEnabled("Charging standby Estimated ",
							"Receive notification of refresh timeSHORT_PREFIX_STYLE:ID="
									+ fromid);
					updateRemainingTime();
				}
			} else if (ModeChangeReceiver.ACTION_MODE_CHANGE.equals(action)) {
				// Applies the settings of the new current mode, redraws the layout, asks for a
				// remaining-time update, and rebuilds the menu data.
				int cur_mode = mSettingsHelper.getCurrentMode();
				mSettingsHelper.applyCutSettings();
				PowerLog.logIfEnabled("Mode switch ",
						"Receiving notification mode changes, the pattern is:"
								+ cur_mode);
				mainHelper.setLayoutStatus(cur_mode, isNewGUI);
				ComUtils.sendRemainTimeUpdate(MainActivity.this, 2);
				MainHelper.initExpandableList(MainActivity.this);
				// For modes 1 and 2 the adapter is set again and the saved group expansion
				// reapplied; for other modes the adapter is only notified.
				if (cur_mode == 1 || cur_mode == 2) {

					mainMenuExpandable.setAdapter(listAdapter);
					selectLeft();
				} else {
					listAdapter.notifyDataSetChanged();
				}
			} else if (isModeMemberUpdated(action)) {
				// Mode member changes are passed to the handler as MSG_UPDATE_CURRENT_MODE_STATE.
				mHandler.sendEmptyMessage(MSG_UPDATE_CURRENT_MODE_STATE);
			} else if (ModeChangeReceiver.ACTION_TIMER_CANCEL.equals(action)) {
				PowerLog.logIfEnabled("Timing mode switch ", "CANCEL SWTICH");
				mHandler.sendEmptyMessage(MSG_UPDATE_TIMERSTATUS);
			}
		}
	}

	/**
	 * Rebuilds the menu when the eye keeper state changes, so its row shows the new state with the
	 * saved groups still expanded.
	 */
	private final class EyesKeeperReceiver extends BroadcastReceiver {
		public static final String ACTION_EYES_KEEPER_CHANGE = "com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_EYES_KEEPER_CHANGE.equals(action)) {

				PowerLog.logDebug(TAG, "ACTION_EYES_KEEPER_CHANGE");
				MainHelper.initExpandableList(context);
				selectLeft();
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Checks for an upgrade automatically once per instance. It only runs after the intro flag
	 * isCompletelyLearnedIntro is set and the enable_network feature is on, and only if no check
	 * is already running. The automatic check passes 0 where the manual one passes 1.
	 */
	private void showUpgradeIfNeeded() {
		if (!bIsAutoUpdateWorked) {
			bIsAutoUpdateWorked = true;
			SharedPreferences spTol = getSharedPreferences("smartPrefs", 0);
			if (spTol.getBoolean("isCompletelyLearnedIntro", false)) {
				boolean enabled = FeaturePrefs.isEnabledValue(FeaturePrefs
						.getFeatureInt(context, "enable_network"));
				if (!enabled) {
					PowerLog.logIfEnabled("update ",
							"upgrading: network feature = " + enabled);
				} else {
					if (!UpgradeManager.isUpdateStarted()) {
						UpgradeManager.checkUpdate(this, 0);
					}
				}
			}
		}
	}

	private void checkUpradeInfo() {
		PowerLog.logIfEnabled("update ", "bIsManualUpdateChecking="
				+ bIsManualUpdateChecking);
		// A second tap within MANUAL_UPGRADE_TIMEOUT ms of a started check does nothing. With no
		// network, the dialog is shown and the flag cleared at once so the next tap can retry.
		if (!bIsManualUpdateChecking) {
			bIsManualUpdateChecking = true;
			if (!Utility.isAnyNetworkConnected(this)) {
				PowerLog.logIfEnabled("update ", "NET IS OFF");
				showNetworkUnavailableDialog();
				bIsManualUpdateChecking = false;
			} else {
				// An update already running is not started again, but the timeout is still
				// scheduled so the flag is eventually released.
				if (!UpgradeManager.isUpdateStarted()) {
					PowerLog.logIfEnabled("update ", "UPDATE IS NOT RUNNING");
					UpgradeManager.checkUpdate(this, 1);
				}
				mHandler.sendEmptyMessageDelayed(MSG_MANUAL_UPGRADE_TIMEOUT,
						MANUAL_UPGRADE_TIMEOUT);
			}
		}
	}

	private void showNetworkUnavailableDialog() {
		String title = getResources()
				.getString(R.string.dialog_update_notify);
		String msg = getResources().getString(
				R.string.dialog_network_setting_content);
		// OK opens the system Wi-Fi settings and Cancel just closes the dialog.
		PopupDialog cm = (PopupDialog) new PopupDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(
								Settings.ACTION_WIFI_SETTINGS));
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create(false);
		cm.show();
	}

	/**
	 * Modes are 1 normal, 2 smart, 3 super. Super is refused with a notice unless root was obtained.
	 */
	private void changeModeIfNeeded(int idModeNameSmart) {
		// While the timer's target mode is active, the request skips the same-mode check and the
		// confirmation dialog. It posts the switch and redraws the layout at once, though super
		// mode (3) still needs the settings flag. Otherwise the request is ignored when it equals
		// the current mode, for example tapping normal while already in mode 1.
		boolean isTimerModeActivited = mSettingsHelper.isTargetModeActivated();
		if (isTimerModeActivited) {
			if (!SettingsManager.getInstance().settings.enabled && idModeNameSmart == 3) {
				mSettingsHelper.showSuperModeNotice();
			} else {
				Message ms = new Message();
				ms.what = Handler_CHANGE_MODE;
				ms.arg1 = idModeNameSmart;
				mHandler.sendMessage(ms);
				if (mainHelper != null) {
					mainHelper.setLayoutStatus(idModeNameSmart, isNewGUI);
				}
			}
		} else {
			int curid = mSettingsHelper.getCurrentMode();
			if (idModeNameSmart != curid) {
				PowerLog.logIfEnabled("Mode switch ", "模式不同可切|切换模式"
						+ idModeNameSmart + "|目前模式:" + curid);
				if (idModeNameSmart == 3) {
					if (!SettingsManager.getInstance().settings.enabled) {
						mSettingsHelper.showSuperModeNotice();
					} else {
						showCreateModePopDialog(idModeNameSmart);
					}
				} else {
					showCreateModePopDialog(idModeNameSmart);
				}
			}
		}
	}

	private void showCreateModePopDialog(int idModeNameSmart) {
		// The no_remind preference set to 1 skips the confirmation and posts the switch directly;
		// the default -1 shows the dialog.
		SharedPreferences sp = mContext.getSharedPreferences("no_remind", 0);
		int is_no_remind = sp.getInt("is_no_remind", -1);
		if (is_no_remind == 1) {
			Message ms = new Message();
			ms.what = Handler_CHANGE_MODE;
			ms.arg1 = idModeNameSmart;
			mHandler.sendMessage(ms);
		} else {
			popUpDialog(idModeNameSmart);
		}
	}

	private void popUpDialog(final int mode_id) {
		String title = null;
		String msg = null;
		// Mode ids other than 1, 2 or 3 leave the title and message null.
		if (mode_id == 2) {
			title = getResources().getString(R.string.main_guide_smart);
			msg = getResources().getString(R.string.main_switch_dialog_smart_new);
		} else if (mode_id == 3) {
			title = getResources().getString(R.string.main_guide_super);
			msg = getResources().getString(R.string.main_switch_dialog_super);
		} else if (mode_id == 1) {
			title = getResources().getString(R.string.main_guide_normal);
			msg = getResources().getString(R.string.main_switch_dialog_normal);
		}
		final PopupDialog cm = (PopupDialog) new PopupDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message ms = new Message();
						ms.what = Handler_CHANGE_MODE;
						ms.arg1 = mode_id;
						mHandler.sendMessage(ms);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create(true);
		// Super mode uses the plain show, and the other modes use the animated one.
		if (mode_id == 3) {
			cm.show();
		} else {
			cm.showWithAnimation();
		}
	}
	  /**
	   * Asks for confirmation, then lets the helper add the classic mode desktop shortcut when OK
	   * is pressed.
	   */
	  private void shortcutPopUpDialog() {
	        PopupDialog dialog = (PopupDialog)  new PopupDialog.Builder(this)
	        .setTitle(getResources().getString(R.string.create_classicmode_desktop_shortcut))
	        .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mainHelper.addDestopShortcutIfNeeded();
				}
			}).setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create(true);
	        dialog.show();
	    }

	/**
	 * Two taps start a two-second timer and set isIn, so any tap before it fires locks clickCount
	 * at 7. When the timer fires it shows a hint if the count is still 2 and clears isIn. Two more
	 * taps within five seconds then reach 4: if the log preference is already on, the method
	 * returns false with a notice, otherwise it returns true.
	 */
	private boolean openlog() {
		boolean isApplyLog = false;
		if (!isIn) {
			clickCount++;
		} else {
			clickCount = 7;
		}
		if (clickCount == 2) {
			// A one-off Timer thread runs the task, so the Toast is posted back with
			// runOnUiThread, and clickCount, isIn and secondCheck change off the main thread.
			final Timer mTimer = new Timer();
			final TimerTask mTimerTask = new TimerTask() {
				@Override
				public void run() {
					if (clickCount == 2) {
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this,
										"Please tap again!", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
					isIn = false;
					secondCheck = true;
					// Five seconds after the hint, the counter is locked at 7 unless dismissing
					// the dialog has already cleared secondCheck.
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (secondCheck) {
								clickCount = 7;
							}
						}
					}, 5000);
				}
			};
			mTimer.schedule(mTimerTask, 2000);
			isIn = true;
		}

		if (clickCount == 4) {
			// The stored key_app_log value decides whether the fourth tap turns logging on or only
			// reports that it is already on.
			isApplyLog = (Boolean) ComUtils.getPref(this, "key_app_log",
					Boolean.FALSE);
			if (isApplyLog) {
				isApplyLog = false;
				Toast.makeText(this,
						"LOG HAS BEEN OPENED! DON'T NEED OPEN AGAIN.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "LOG HAS BEEN OPENED!",
						Toast.LENGTH_SHORT).show();
				isApplyLog = true;
			}
		}
		return isApplyLog;
	}

}
