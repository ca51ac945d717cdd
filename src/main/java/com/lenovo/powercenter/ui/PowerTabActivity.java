/*
 * Hosts five activity tabs in an animated tab host and switches between them from a radio-button
 * bar, from horizontal flings and from launch intents. Only the radio group's checked-change
 * callback actually switches tabs. Flings and intents just check a radio button and rely on that
 * callback. mCurrentTabIndex is shared between the gesture listener and that callback and must
 * stay in the 0..4 order of TabItem.createTabItems. On creation the activity also may show a
 * one-time floating notice about an older package, starts a background check that disables a
 * blocked package through the shell, starts services, syncs holiday images and adds a desktop
 * shortcut.
 */
package com.lenovo.powercenter.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lenovo.powercenter.FeatureNotifier;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.server.FloatWindowManager;
import com.lenovo.powercenter.syncholidayimg.SyncHolidayImgProxy;
import com.lenovo.powercenter.ui.gadget.AnimationTabHost;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.WidgetTools;
import com.lenovo.powercenter.service.ServiceStarter;
import com.lenovo.powercenter.service.WidgetProvider;
import com.lenovo.powercenter.service.WidgetProvider42;
import com.lenovo.powercenter.ui.phone.newer.ConsumptionActivity;

import java.util.List;

/**
 * Implements the radio listener so that every path to a tab change (tap, fling, intent) ends in
 * onCheckedChanged, which keeps the tab, the gesture index and the reaper mode together.
 */
public class PowerTabActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "TabActivity";

	/**
	 * Delay in milliseconds between scheduling the restart alarm and its firing; setRestartAlarm
	 * adds it to the current wall-clock time.
	 */
	private static final int DELAY_RESTART_APP_TIME = 5000;
	/**
	 * Launch actions read by parseIntent: the first opens the mode tab (index 3), the second opens
	 * the settings tab (index 4).
	 */
	private static final String INTENT_ACTION_MODE_LIST = "com.lenovo.powercenter.intent.action.ACTION_START_MODE_LIST";
	private static final String INTENT_ACTION_COMMON_SETTING = "com.lenovo.safe.powercenter.intent.action.ACTION_START_COMMON_SETTING";

	/**
	 * Id passed to showDialog, onCreateDialog and removeDialog for the notice shown after the
	 * blocked package is disabled.
	 */
	private static final int DIALOG_ID_DISABLE_BU_APP = 10;

	private RadioButton mBatteryRadioButton = null;
	private RadioButton mChargingRadioButton = null;
	private RadioButton mConsumeRadioButton = null;
	/**
	 * Tab position used by flings, from 0 (battery) to 4 (settings); onFling never moves it past
	 * either end.
	 */
	private int mCurrentTabIndex = 0;
	private SharedPreferences mFeaturePrefs = null;
	private GestureDetector mGestureDetector = null;
	/**
	 * When true, no feature-preference listener is registered and the settings badge is never
	 * refreshed.
	 */
	private boolean mIsNewFeauresGone = false;
	/**
	 * Starts true and only turns false, after which updateSettingNewFeatureNotify stops checking
	 * for new features.
	 */
	private boolean mIsSettingHasNewFeature = true;
	private RadioButton mModeRadioButton = null;
	private ModeSettings mModeSetting = null;
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangedListener = null;
	private RadioGroup mRadioGroup = null;
	private RadioButton mSettingsRadioButton = null;
	private TabGestureListener mTabGestureListener = null;
	private AnimationTabHost mTabHost = null;
	private String[] mTabItemsArray = null;

	private SyncHolidayImgProxy mSynchip = null;

	private static final String SHORT_CUT_EXTRA_DUP = "duplicate";
	private static final String ACTION_SHORT_CUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	private final String oldPackageName = "com.lenovo.safe.powercenter";

	Context mContext = null;

	/**
	 * Floating view for the old-package notice; non-null only while it is attached, and cleared by
	 * its click listener or onDestroy.
	 */
	View oldPackageDialog = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every touch before the child views do; when it consumes a fling, the
		// event is turned into ACTION_CANCEL so the tab content drops the gesture instead of
		// treating it as its own tap or scroll.
		if ((mGestureDetector != null) && mGestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Runs when the already-open activity is relaunched; a null action matches neither
		// constant and leaves the current tab unchanged.
		parseIntent(intent.getAction());

	}

	private void parseIntent(String action) {
		// Before onCreate has created the gesture listener and bound the radio buttons these
		// fields are null, and the call then does nothing.
		if (((mTabGestureListener != null) && (mSettingsRadioButton != null)) && (mModeRadioButton != null)) {
			if (INTENT_ACTION_MODE_LIST.equals(action)) {
				// The index is set before checking the button, so onCheckedChanged and later
				// flings start from the same tab.
				mTabGestureListener.setCurrentIndex(3);
				mModeRadioButton.setChecked(true);
			} else if (INTENT_ACTION_COMMON_SETTING.equals(action)) {
				mTabGestureListener.setCurrentIndex(4);
				mSettingsRadioButton.setChecked(true);
			}
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mTabHost.setOpenAnimation(false);

		// Each case sets the fling index, shows the tab with the matching tag and tells the reaper
		// which screen is active; unknown ids change nothing.
		switch (checkedId) {
		case R.id.battery_radio:
			mTabGestureListener.setCurrentIndex(0);
			mTabHost.setCurrentTabByTag(TabItem.TAB_BATTERY);
			PowerLPSReaper.getInstance().switch2Capacity();
			break;

		case R.id.consume_radio:
			mTabGestureListener.setCurrentIndex(1);
			mTabHost.setCurrentTabByTag(TabItem.TAB_CONSUME);
			PowerLPSReaper.getInstance().switch2Ranking();
			break;

		case R.id.charge_radio:
			mTabGestureListener.setCurrentIndex(2);
			mTabHost.setCurrentTabByTag(TabItem.TAB_CHARGE);
			PowerLPSReaper.getInstance().switch2Charging();
			break;

		case R.id.mode_radio:
			mTabGestureListener.setCurrentIndex(3);
			mTabHost.setCurrentTabByTag(TabItem.TAB_MODE);
			PowerLPSReaper.getInstance().switch2Save();
			break;

		case R.id.settings_radio:
			mTabGestureListener.setCurrentIndex(4);
			mTabHost.setCurrentTabByTag(TabItem.TAB_SETTINGS);
			PowerLPSReaper.getInstance().switch2CommonSetting();
			break;
		}
	}

	private boolean needShowOldPackageDialog() {
		// The notice is needed only when all three hold: it was never shown, the old package is
		// installed, and root was obtained.
		boolean isRooted = ShellUtils.isObtainRoot();
		boolean hasShowed = getSharedPreferences("messagePrefs", Context.MODE_WORLD_READABLE)
				.getBoolean("is_old_package_dialog_show", false);
		return !hasShowed && isOldPackageExit() && isRooted;
	}

	private boolean isOldPackageExit() {
		// Starts true and turns false only on NameNotFoundException, so any installed package with
		// that name counts as present.
		boolean exists = true;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(oldPackageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			exists = false;
		}
		return exists;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, or the framework rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.main_tab);

		// Tabs must exist before initRadioButton checks a button, because that check runs
		// onCheckedChanged, which switches tabs by tag.
		initTabItems();
		if (needShowOldPackageDialog()) {
			oldPackageDialog = FloatWindowManager.creatAlertOldPackageWindow(mContext, mOnClickListener);
			FloatWindowManager.addView(mContext, oldPackageDialog);
			SharedPreferences mSharedPreferences = getSharedPreferences("messagePrefs", MODE_WORLD_READABLE);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// Recording the flag right away means the notice appears at most once, even if the
			// user never taps it.
			editor.putBoolean("is_old_package_dialog_show", true);
			editor.commit();
		}
		// Created before initRadioButton, which calls setCurrentIndex on this listener.
		mTabGestureListener = new TabGestureListener();
		mGestureDetector = new GestureDetector(mTabGestureListener);

		mModeSetting = new ModeSettings(this);

		initRadioButton();

		mIsNewFeauresGone = FeatureNotifier.isNewFeaturesGone(PowerTabActivity.this);
		if (!mIsNewFeauresGone) {
			registerFeaturePrefChangedListener();
		}

		disableBUVersionIfNeeded(this);
		ServiceStarter.restartServicesIfNeeded(this);
		getHolidayImg(this);

		// A launch action can override the starting tab that initRadioButton picked from the
		// charging state.
		Intent intent = getIntent();
		if (intent != null) {
			parseIntent(intent.getAction());
		}

		// Sets up the shell helper off the UI thread, waits 500 ms, and tries once more if root is
		// still not obtained; the looper is prepared so code needing one can run on this thread.
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();

				ShellUtils.initialize(mContext);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!ShellUtils.isObtainRoot()) {
					ShellUtils.initialize(mContext);
				}

			}
		}).start();

		/* add desktop shortcut */
		addDestopShortcutIfNeeded();
	}

	private void getHolidayImg(Context context) {
		// Integer.MIN_VALUE is the default when the key is missing, and
		// Preferences.Feature.isEnabled decides what that value means.
		int featureValue = Preferences.Feature.getIntValue(context, "enable_network", Integer.MIN_VALUE);
		boolean result = Preferences.Feature.isEnabled(featureValue);

		PowerLog.d(TAG, "getHolidayImg: network feature  enabled = " + result);
		if (result) {// 网络特征功能开启

			mSynchip = new SyncHolidayImgProxy(this);
			mSynchip.checkHolidayImgSync();
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Only the disable notice is built here; other ids go to the superclass. Tapping the image
		// calls removeDialog, so the next showDialog builds a new dialog.
		switch (id) {
		case DIALOG_ID_DISABLE_BU_APP:
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.alert_bu_dialog_content, null);
			final View.OnClickListener mOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_ID_DISABLE_BU_APP);
				}
			};
			View iv = layout.findViewById(R.id.bu_image);
			iv.setOnClickListener(mOnClickListener);
			TextView message = (TextView) layout.findViewById(R.id.message);
			message.setText(R.string.alert_bu_msg);

			// The dialog can also be closed with back or by touching outside it.
			dialog = new Dialog(this, R.style.Dialog_Ask);
			dialog.setContentView(layout);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;

	}

	/**
	 * add shortcut to desktop
	 */
	private void addDestopShortcutIfNeeded() {
		// The shortcut is added only when root is available and the mode settings say it was not
		// created before.
		boolean enabled = (ShellUtils.isObtainRoot());

		if (!mModeSetting.isDesktopShorcutCreated() && enabled) {

			Intent addShortcutIntent = new Intent(ACTION_SHORT_CUT);

			String shortCutName = getResources().getString(R.string.mode_classic);
			Intent newIntent = new Intent(Intent.ACTION_MAIN);
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(PowerTabActivity.this, R.drawable.ic_launcher);

			// The duplicate extra set to false asks the launcher not to add a second copy of the
			// shortcut.
			addShortcutIntent.putExtra(SHORT_CUT_EXTRA_DUP, false); // 禁止重复添加

			// The shortcut opens ClassicPhoneLauncherEntrance without a recents entry and without
			// keeping it in the back stack.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.setClass(PowerTabActivity.this, ClassicPhoneLauncherEntrance.class);

			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, newIntent);

			sendBroadcast(addShortcutIntent);
			// Marked as created as soon as the broadcast is sent, whether or not the launcher
			// accepted it, so it is never sent again.
			mModeSetting.setDesktopShorcutCreated();
		}

	}

	@Override
	public void onDestroy() {

		// When the notification switch is off and no widget of either provider is on the launcher,
		// the process marks itself for killing and stores a battery snapshot.
		if ((!mModeSetting.getNotificationSwitchOn()) && (!isWidgetActive())) {
			SharedPreferences smartPrefs = PowerTabActivity.this.getSharedPreferences("smartPrefs", 0);
			Preferences.saveBoolean(smartPrefs.edit(), "isKillSelfProcess", true);
			saveBatteryInfo();
		}
		if (!mIsNewFeauresGone) {
			unregisterFeaturePrefChangedListener();
		}

		// The floating view is attached outside this activity's window and would stay on screen if
		// not removed here.
		if (oldPackageDialog != null) {
			FloatWindowManager.removeView(mContext, oldPackageDialog);
			oldPackageDialog = null;
		}

		// Tab views and radio references are released so the destroyed activity's views are not
		// held by its fields.
		mTabItemsArray = null;
		mTabHost.destroyDrawingCache();
		mTabHost.removeAllViews();
		// remove the reference
		mRadioGroup = null;
		mBatteryRadioButton = null;
		mConsumeRadioButton = null;
		mChargingRadioButton = null;
		mModeRadioButton = null;
		mSettingsRadioButton = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Button labels are read from resources again on every resume.
		updateRadiobutton(); // update the radiobutton text

		if (!mIsNewFeauresGone) {
			updateNewFeatureNotify();
		}
	}

	// Disables an installed and enabled BU power saving app, unless the check
	// flag in the smart preferences says it has already been handled.
	private void disableBUVersionIfNeeded(Context context) {
		SharedPreferences mPrefs = getSharedPreferences("smartPrefs", 0);
		int buVersionCheckedFlag = mPrefs.getInt("buVersionChecked", Integer.MIN_VALUE);

		// Flag values: Integer.MIN_VALUE means never checked, 0 means one failed attempt, 1 means
		// handled, Integer.MAX_VALUE means none found; anything below 1 starts the background
		// check.
		if (buVersionCheckedFlag < 1) {
			BUVersionDetector mBUVersionDetector = new BUVersionDetector(context);
			mBUVersionDetector.execute(new Void[0]);
		}
	}

	/**
	 * Loads the smart preferences in onPreExecute on the UI thread, finds and disables a blocked
	 * package in doInBackground, and shows the notice in onPostExecute only on success.
	 */
	private final class BUVersionDetector extends AsyncTask<Void, Void, Boolean> {
		private SharedPreferences mPrefs;

		private Context mContext = null;

		public BUVersionDetector(Context context) {
			this.mContext = context;
		};

		private String getEnabledBuPackage(Context context) {
			PackageManager mPkgManager = context.getPackageManager();
			List<PackageInfo> packageInfos = mPkgManager.getInstalledPackages(0);

			// A null or empty package list returns null, which doInBackground treats as no package
			// found.
			if (packageInfos == null || packageInfos.size() < 1) {
				return null;
			}
			// Returns the first installed package that is in Constants.blockedPackages and not
			// disabled.
			for (PackageInfo packageInfo : packageInfos) {
				String pkgInList;
				for (String temp : Constants.blockedPackages) {
					pkgInList = temp;
					if (pkgInList.equals(packageInfo.packageName) && isPkgEnabled(mPkgManager, pkgInList)) {

						return pkgInList;
					}
				}
			}

			return null;
		}

		private boolean isPkgEnabled(PackageManager packageManager, String packageName) {
			boolean result = false;
			try {
				// Any state other than COMPONENT_ENABLED_STATE_DISABLED, including the default
				// state, counts as enabled; an exception is logged and gives false.
				if (packageManager.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
					result = true;
				}
			} catch (Exception e) {
				PowerLog.e(TAG, e.getMessage(), e);
			}

			return result;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The flag is read again because an earlier run may have set it to 1 or more after
			// disableBUVersionIfNeeded checked it.
			int buVersionCheckedFlag = mPrefs.getInt("buVersionChecked", Integer.MIN_VALUE);

			if (buVersionCheckedFlag >= 1) {
				return false;
			}

			String buPkgName = getEnabledBuPackage(mContext);

			boolean isBuPkgExist = !TextUtils.isEmpty(buPkgName);
			if (!isBuPkgExist) {// No BU packageName found
				// Integer.MAX_VALUE is at least 1, so once no blocked package is found the check
				// never runs again.
				Preferences.saveInt(mPrefs.edit(), "buVersionChecked", Integer.MAX_VALUE);
				return false;
			}

			String cmd = "pm disable " + buPkgName;
			// The result is true only if the shell helper reports that "pm disable <package>"
			// succeeded.
			boolean result = ShellUtils.execCommand(PowerTabActivity.this, null, cmd);
			// if not checked before, assign 1 on success and 0 on failure
			if (buVersionCheckedFlag == Integer.MIN_VALUE) {
				// A failed first attempt stores 0, so the next launch tries again; that retry
				// stores 1 whatever its result, so at most two attempts are made.
				Preferences.saveInt(mPrefs.edit(), "buVersionChecked", result ? 1 : 0);
			} else { // if checked before, assign 1 and then check no more
				Preferences.saveInt(mPrefs.edit(), "buVersionChecked", 1);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			PowerLog.d(TAG, "DetectBuPkgTask  result = " + result);
			// The notice appears only when the disable command succeeded.
			if (result) { // the BU app has been disabled
				showDialog(DIALOG_ID_DISABLE_BU_APP);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.mPrefs = getSharedPreferences("smartPrefs", 0);
		}
	};

	private SharedPreferences.OnSharedPreferenceChangeListener getPrefChangedListener() {
		return new SharedPreferences.OnSharedPreferenceChangeListener() {

			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Only keys that FeatureNotifier accepts as features refresh the settings badge;
				// other preference changes are ignored.
				if (FeatureNotifier.isValidFeature(key)) {
					updateNewFeatureNotify();
				}
			}
		};
	}

	private void initRadioButton() {
		mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
		mBatteryRadioButton = (RadioButton) findViewById(R.id.battery_radio);
		mConsumeRadioButton = (RadioButton) findViewById(R.id.consume_radio);
		mChargingRadioButton = (RadioButton) findViewById(R.id.charge_radio);
		mModeRadioButton = (RadioButton) findViewById(R.id.mode_radio);
		mSettingsRadioButton = (RadioButton) findViewById(R.id.settings_radio);

		// The listener is attached before the initial check, so checking a button below also
		// switches to its tab.
		mRadioGroup.setOnCheckedChangeListener(PowerTabActivity.this);

		// Opens on the charge tab (index 2) while charging, otherwise on the battery tab (index
		// 0).
		if (BatteryInfo.getInstance().isStatusCharging()) {
			mTabGestureListener.setCurrentIndex(2);
			mChargingRadioButton.setChecked(true);
		} else {
			mTabGestureListener.setCurrentIndex(0);
			mBatteryRadioButton.setChecked(true);
		}

	}

	private void updateRadiobutton() {
		String batteryText = getString(R.string.radiobutton_battery);
		String consumeText = getString(R.string.radiobutton_consume);
		String chargeText = getString(R.string.radiobutton_charge);
		String modeText = getString(R.string.radiobutton_mode);
		String moreText = getString(R.string.radiobutton_more);

		mBatteryRadioButton.setText(batteryText);
		mConsumeRadioButton.setText(consumeText);
		mChargingRadioButton.setText(chargeText);
		mModeRadioButton.setText(modeText);
		mSettingsRadioButton.setText(moreText);
	}

	private void initTabItems() {
		// The layout's tab host must be an AnimationTabHost, or this cast fails.
		mTabHost = (AnimationTabHost) getTabHost();
		mTabItemsArray = TabItem.createTabItems();

		// Array order fixes the index mapping 0..4 that onFling, updateTabItemState and
		// parseIntent rely on.
		String batteryTag = mTabItemsArray[0];
		String consumeTag = mTabItemsArray[1];
		String chargeTag = mTabItemsArray[2];
		String modeTag = mTabItemsArray[3];
		String settingsTag = mTabItemsArray[4];

		TabHost.TabSpec batterySpec = mTabHost.newTabSpec(batteryTag);
		TabHost.TabSpec consumeSpec = mTabHost.newTabSpec(consumeTag);
		TabHost.TabSpec chargeSpec = mTabHost.newTabSpec(chargeTag);
		TabHost.TabSpec modeSpec = mTabHost.newTabSpec(modeTag);
		TabHost.TabSpec settingsSpec = mTabHost.newTabSpec(settingsTag);

		// Each tab hosts its own activity, and the tag doubles as the indicator label.
		batterySpec.setContent(new Intent(PowerTabActivity.this, CapacityMainActivity.class)).setIndicator(batteryTag);
		consumeSpec.setContent(new Intent(PowerTabActivity.this, ConsumptionActivity.class)).setIndicator(consumeTag);
		chargeSpec.setContent(new Intent(PowerTabActivity.this, ChargingActvity.class)).setIndicator(chargeTag);
		modeSpec.setContent(new Intent(PowerTabActivity.this, ModeCenterActivity.class)).setIndicator(modeTag);
		settingsSpec.setContent(new Intent(PowerTabActivity.this, CommonSettingActivity.class)).setIndicator(settingsTag);

		mTabHost.addTab(batterySpec);
		mTabHost.addTab(consumeSpec);
		mTabHost.addTab(chargeSpec);
		mTabHost.addTab(modeSpec);
		mTabHost.addTab(settingsSpec);
	}

	private final class TabGestureListener extends GestureDetector.SimpleOnGestureListener {


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean isHandled = true;

			mTabHost.setOpenAnimation(false);

			final int SWIPE_MIN_DISTANCE_X = 60;
			final float RATIO = 0.5f;
			int swipeX = (int) (e2.getX() - e1.getX());
			int swipeY = (int) (e2.getY() - e1.getY());
			// Integer division truncates, so the check is true only when the quotient is 0,
			// meaning |swipeX| < |swipeY|; for example swipeX 50, swipeY 120 gives 0 and is
			// ignored, while swipeX 150, swipeY 100 gives 1.
			boolean isDiagonal = (swipeY != 0) && (Math.abs(swipeX / swipeY) <= RATIO);
			// When true the fling is not handled: either it moves more vertically than
			// horizontally, or its horizontal speed is at most 100.
			boolean isNearlyHorizontal = isDiagonal || (Math.abs(velocityX) <= 100);
			if (isNearlyHorizontal) {
				isHandled = false;
			} else {

				// A leftward drag of more than 60 px moves to the next tab, unless already on the
				// last one; for example x from 300 to 200 is 100 px and moves index 1 to 2.
				if (((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE_X) && (mCurrentTabIndex < 4)) {
					mCurrentTabIndex++;
					mTabHost.setGestureToLeft(true);
					// Checking the radio button fires onCheckedChanged, which switches the tab and
					// sets the same index again.
					updateTabItemState(mCurrentTabIndex);

				} else if (((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE_X) && (mCurrentTabIndex > 0)) {
					mCurrentTabIndex--;
					mTabHost.setGestureToRight(true);
					updateTabItemState(mCurrentTabIndex);

				} else {
					// Returning false leaves the event uncancelled in dispatchTouchEvent, so the
					// content views still receive it.
					isHandled = false;
				}
			}
			return isHandled;
		}

		public void setCurrentIndex(int index) {
			mCurrentTabIndex = index;
		}
	}

	/**
	 * Counts as active if a widget from either provider class is placed on the launcher.
	 */
	private boolean isWidgetActive() {
		return (WidgetTools.isWidgetInLauncher(this, WidgetProvider.class) || WidgetTools
				.isWidgetInLauncher(this, WidgetProvider42.class));
	}

	private void registerFeaturePrefChangedListener() {

		mFeaturePrefs = getSharedPreferences("featurePrefs", Context.MODE_PRIVATE);
		// The listener is kept in a field so the same instance can be unregistered in onDestroy.
		mPrefsChangedListener = getPrefChangedListener();
		mFeaturePrefs.registerOnSharedPreferenceChangeListener(mPrefsChangedListener);
	}

	private void restartApp() {
		// The battery snapshot is saved and the broadcast alarm is set before System.exit ends the
		// process; the alarm then fires DELAY_RESTART_APP_TIME later.
		saveBatteryInfo();
		setRestartAlarm();
		System.runFinalization();
		System.gc();
		System.exit(0);
	}

	private void saveBatteryInfo() {

		ModeSettings mSetting = new ModeSettings(this);
		BatteryInfo batInfo = BatteryInfo.getInstance();
		mSetting.setBatteryLevel(batInfo.getLevel());
		mSetting.setBatteryStatus(batInfo.getStatus());
	}

	private void setRestartAlarm() {
		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		Intent pIntent = new Intent("com.lenovo.powercenter.action.RESTART_APP");
		PendingIntent intent = PendingIntent.getBroadcast(this, 0, pIntent, 0);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_RESTART_APP_TIME, intent);
	}

	private void unregisterFeaturePrefChangedListener() {
		// Clearing both fields makes a second call do nothing.
		if ((mFeaturePrefs != null) && (mPrefsChangedListener != null)) {
			mFeaturePrefs.unregisterOnSharedPreferenceChangeListener(mPrefsChangedListener);
			mFeaturePrefs = null;
			mPrefsChangedListener = null;
		}
	}

	private void updateNewFeatureNotify() {
		updateSettingNewFeatureNotify();

	}

	private void updateSettingNewFeatureNotify() {
		// Once a check finds no new feature, the flag stays false and the icon is not updated
		// again while this activity lives.
		if (mIsSettingHasNewFeature) {
			boolean hasNewFeature = FeatureNotifier.hasNewFeature(PowerTabActivity.this);
			if (!hasNewFeature) {
				mIsSettingHasNewFeature = false;
			}
			// Sets only the top drawable, showing the badged icon while a new feature exists and
			// the plain one otherwise.
			mSettingsRadioButton.setCompoundDrawablesWithIntrinsicBounds(0, hasNewFeature ? R.drawable.settings_new
					: R.drawable.settings_icon, 0, 0);
		}
	}

	private void updateTabItemState(int currentTab) {
		// Each case checks exactly one button and unchecks the rest; values outside 0..4 leave the
		// buttons unchanged.
		switch (currentTab) {
		case 0:
			mConsumeRadioButton.setChecked(false);
			mChargingRadioButton.setChecked(false);
			mModeRadioButton.setChecked(false);
			mSettingsRadioButton.setChecked(false);
			mBatteryRadioButton.setChecked(true);
			break;

		case 1:
			mBatteryRadioButton.setChecked(false);
			mConsumeRadioButton.setChecked(true);
			mChargingRadioButton.setChecked(false);
			mModeRadioButton.setChecked(false);
			mSettingsRadioButton.setChecked(false);
			break;

		case 2:
			mBatteryRadioButton.setChecked(false);
			mConsumeRadioButton.setChecked(false);
			mModeRadioButton.setChecked(false);
			mSettingsRadioButton.setChecked(false);
			mChargingRadioButton.setChecked(true);
			break;

		case 3:
			mBatteryRadioButton.setChecked(false);
			mConsumeRadioButton.setChecked(false);
			mChargingRadioButton.setChecked(false);
			mSettingsRadioButton.setChecked(false);
			mModeRadioButton.setChecked(true);
			break;
		case 4:
			mBatteryRadioButton.setChecked(false);
			mConsumeRadioButton.setChecked(false);
			mChargingRadioButton.setChecked(false);
			mModeRadioButton.setChecked(false);
			mSettingsRadioButton.setChecked(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Tags for the five tabs; only the order returned by createTabItems fixes the tab indexes.
	 */
	private static final class TabItem {
		public static final String TAB_BATTERY = "battery";
		public static final String TAB_CHARGE = "charge";
		public static final String TAB_CONSUME = "consume";
		public static final String TAB_MODE = "mode";
		public static final String TAB_SETTINGS = "settings";

		/**
		 * Returns a new array on each call, in the order battery, consume, charge, mode, settings.
		 */
		public static final String[] createTabItems() {
			return new String[] { TAB_BATTERY, TAB_CONSUME, TAB_CHARGE, TAB_MODE, TAB_SETTINGS };
		}
	}

	/**
	 * Tapping the floating notice removes it and clears the field, so onDestroy then skips its own
	 * removal.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FloatWindowManager.removeView(mContext, oldPackageDialog);
			oldPackageDialog = null;
		}
	};
}
