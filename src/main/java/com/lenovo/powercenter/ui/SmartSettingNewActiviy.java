/*
 * Builds the smart power-saving settings screen. onCreate inflates the layout, finds each
 * preference row, hides rows the device cannot use, and wires one shared click listener and one
 * shared check listener to them. onResume reads the stored switch states from a fresh ModeSettings
 * and pushes them into the rows; the firstInit flag stops that first programmatic load from being
 * written back. Row clicks either toggle and save the backlight and wake-lock rows or open a
 * detail activity. Check changes save the new value through ModeSettings, and for the Wi-Fi, BT
 * and GPS switches also start or stop the matching AdvancedPowerSavingTask job, while the master
 * checkbox enables or disables all rows together.
 */
package com.lenovo.powercenter.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.buonly.alarm.AlarmMonitorActivity;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.network.NetWorkActivity;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreferenceAll;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreferenceDiv;
import com.lenovo.powercenter.utils.AdvancedPowerSavingTask;
import com.lenovo.powercenter.ui.phone.older.SmartCpuFMActivity;

public class SmartSettingNewActiviy extends BaseActivity {

	/**
	 * These are set as the action of the Intent that opens SmartAdvaceSettingActivity from the
	 * Wi-Fi, BT and GPS rows; the action is the only thing that differs between those three
	 * launches.
	 */
	public static final String WLANSAVE_ACTION = "wifisave_action";
	public static final String BTSAVE_ACTION = "btsave_action";
	public static final String GPSSAVE_ACTION = "gpssave_action";

	/**
	 * This is replaced with a new instance on every onResume, and both listeners write through it.
	 * Clicks and check changes only arrive once the activity is resumed, so it is set by the time
	 * they run.
	 */
	private ModeSettings mModeSetting;
	/**
	 * These hold the values last read in initCheckBoxStatus and are overwritten on each resume.
	 */
	private Boolean isSmartCtrl;
	private Boolean ismBrightness;
	private Boolean ismBackLight;
	private Boolean ismWlanSave;
	private Boolean ismBT;
	private Boolean ismGPS;
	private Boolean ismWakeLock;
	private Boolean ismCleanApp;
	private Boolean ismNetShutDown;
	private Boolean ismAlarmStop;
	private Boolean ismLowPower;
	private Boolean ismNightMode;
	private Boolean ismCpuSmart;

	private CheckBox mSmartCtrl;
	private PowerCheckBoxPreferenceAll mBackLight;
	private PowerCheckBoxPreferenceDiv mWlanSave;
	private PowerCheckBoxPreferenceDiv mBT;
	private PowerCheckBoxPreferenceDiv mGPS;
	private PowerCheckBoxPreferenceAll mWakeLock;
	private PowerCheckBoxPreferenceDiv mCleanApp;
	private PowerCheckBoxPreferenceDiv mNetShutDown;
	private PowerCheckBoxPreferenceDiv mAlarmStop;
	private PowerCheckBoxPreferenceDiv mLowPower;
	private PowerCheckBoxPreferenceDiv mNightMode;
	private PowerCheckBoxPreferenceDiv mCpuSmart;
	private RelativeLayout icon_lowpower;
	private RelativeLayout icon_nightmode;
	private RelativeLayout icon_cpu;
	private RelativeLayout icon_wifisave;
	private RelativeLayout icon_BTsave;
	private RelativeLayout icon_GPSsave;
	private RelativeLayout icon_cleanapp;
	private RelativeLayout icon_networkshutdown;
	private RelativeLayout icon_alarmstop;
	private ImageView mReturnButton = null;
	/**
	 * This stays true until the first initCheckBoxStatus has pushed every row state, so the check
	 * listener ignores those programmatic changes instead of saving them again.
	 */
	private boolean firstInit = true;
	private SharedPreferences mFeaturePrefs = null;

	private View.OnClickListener mClickListener;
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is added, so this must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smart_new_activity);
		// initView fills every view field, so it must run before any listener is attached below,
		// or those calls would hit null fields.
		initView();
		mClickListener = initClickListener();
		onCheckedChangeListener = initCheckListener();
		mSmartCtrl.setOnCheckedChangeListener(onCheckedChangeListener);

		mReturnButton.setOnClickListener(mClickListener);
		mBackLight.setOnClickListener(mClickListener);
		// For the Div rows, only the advanced-setting sub-view gets the click listener. The
		// handler dispatches on v.getId(), so a click is acted on only if that view's id matches
		// one of the rl_ cases.
		mWlanSave.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mBT.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mGPS.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mWakeLock.setOnClickListener(mClickListener);
		mCleanApp.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mNetShutDown.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mAlarmStop.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mLowPower.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mNightMode.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mCpuSmart.getmAdanvcedSetting().setOnClickListener(mClickListener);
		// Each Div row's inner CheckBox shares one listener, which tells rows apart by the
		// checkbox id. The backlight and wake-lock rows are not here because they are toggled in
		// the click handler.
		mCleanApp.getCheckBox().setOnCheckedChangeListener(
				onCheckedChangeListener);
		mNetShutDown.getCheckBox().setOnCheckedChangeListener(
				onCheckedChangeListener);
		mAlarmStop.getCheckBox().setOnCheckedChangeListener(
				onCheckedChangeListener);
		mLowPower.getCheckBox().setOnCheckedChangeListener(
				onCheckedChangeListener);
		mNightMode.getCheckBox().setOnCheckedChangeListener(
				onCheckedChangeListener);
		mCpuSmart.getCheckBox().setOnCheckedChangeListener(
				onCheckedChangeListener);
		mWlanSave.getCheckBox().setOnCheckedChangeListener(
				onCheckedChangeListener);
		mBT.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mGPS.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
	}

	private void initView() {
		mReturnButton = (ImageView) findViewById(R.id.buttonGoBack);
		mBackLight = (PowerCheckBoxPreferenceAll) findViewById(R.id.cb_pref_automatic_backlight);
		mWlanSave = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_automatic_wlan);
		final String mWIFIEnable = getString(R.string.enable_in_wifi_pein);
		// The Wi-Fi row's summary and title both pass through CommonUtils.getWIFIEnable before
		// they are shown.
		String enableWlanSummary = CommonUtils.getWIFIEnable(mWIFIEnable);
		mWlanSave.setSummary(enableWlanSummary);
		final String mWIFITitle = getString(R.string.wifi_save_pein);
		String enableWlanTitle = CommonUtils.getWIFIEnable(mWIFITitle);
		mWlanSave.setTitle(enableWlanTitle);
		mBT = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_automatic_bt);
		mGPS = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_automatic_gps);
		mWakeLock = (PowerCheckBoxPreferenceAll) findViewById(R.id.cb_pref_clear_wake_lock);
		mCleanApp = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_clear_applications);
		mNetShutDown = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_watch_dock);
		mAlarmStop = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_alarm_clear);
		mLowPower = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_saverpower_state);
		mNightMode = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_night_mode_state);
		mCpuSmart = (PowerCheckBoxPreferenceDiv) findViewById(R.id.cb_pref_automatic_hotplug);
		icon_cleanapp = (RelativeLayout) findViewById(R.id.rl_clcak_applications);
		icon_networkshutdown = (RelativeLayout) findViewById(R.id.rl_automatic_network_shutdown);
		icon_alarmstop = (RelativeLayout) findViewById(R.id.rl_alarmclock_stop);
		icon_lowpower = (RelativeLayout) findViewById(R.id.rl_lowerpower_mode);
		icon_nightmode = (RelativeLayout) findViewById(R.id.rl_nightmode);
		icon_cpu = (RelativeLayout) findViewById(R.id.rl_cpu_smart_policy);
		icon_wifisave = (RelativeLayout) findViewById(R.id.rl_wlan_save);
		icon_BTsave = (RelativeLayout) findViewById(R.id.rl_bt_save);
		icon_GPSsave = (RelativeLayout) findViewById(R.id.rl_gps_save);
		mSmartCtrl = (CheckBox) findViewById(R.id.cb_activiy_smart_ctrl);
		setViewVisiable();
	}

	private void setViewVisiable() {
		// Rows start from fixed defaults, and device checks then adjust them. Root shows the
		// wake-lock and CPU rows, and the alarm and backlight rows each need their own CommonUtils
		// support check. On a non-root device with neither feature, seven rows remain (Wi-Fi, BT,
		// GPS, clean app, network shutdown, low power, night mode) and both separators are hidden.
		Boolean isroot = ShellUtils.isObtainRoot();
		Boolean isVisiableBackLight = Boolean.valueOf(false);
		Boolean isVisiableWlanSave = Boolean.valueOf(true);
		Boolean isVisiableBT = Boolean.valueOf(true);
		Boolean isVisiableGPS = Boolean.valueOf(true);
		Boolean isVisiableWakeLock = Boolean.valueOf(false);
		Boolean isVisiableCleanApp = Boolean.valueOf(true);
		Boolean isVisiableNetShutDown = Boolean.valueOf(true);
		Boolean isVisiableAlarmStop = Boolean.valueOf(false);
		Boolean isVisiableLowPower = Boolean.valueOf(true);
		Boolean isVisiableNightMode = Boolean.valueOf(true);
		Boolean isVisiableCpuSmart = Boolean.valueOf(false);
		if (isroot) {
			isVisiableWakeLock = Boolean.valueOf(true);
			isVisiableCpuSmart = Boolean.valueOf(true);
		} else {
			isVisiableWakeLock = Boolean.valueOf(false);
			isVisiableCpuSmart = Boolean.valueOf(false);
		}
		if (CommonUtils.isAlarmExtendFunctionSupport(this))
			isVisiableAlarmStop = Boolean.valueOf(true);
		if (CommonUtils.isAutomaticBacklightCurveSupport(this)) {
			isVisiableBackLight = Boolean.valueOf(true);
		}
		// 0 and 8 are View.VISIBLE and View.GONE, so a hidden row also takes no layout space.
		findViewById(R.id.cb_pref_automatic_backlight).setVisibility(
				isVisiableBackLight.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_automatic_wlan).setVisibility(
				isVisiableWlanSave.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_automatic_bt).setVisibility(
				isVisiableBT.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_automatic_gps).setVisibility(
				isVisiableGPS.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_clear_wake_lock).setVisibility(
				isVisiableWakeLock.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_clear_applications).setVisibility(
				isVisiableCleanApp.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_watch_dock).setVisibility(
				isVisiableNetShutDown.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_alarm_clear).setVisibility(
				isVisiableAlarmStop.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_saverpower_state).setVisibility(
				isVisiableLowPower.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_night_mode_state).setVisibility(
				isVisiableNightMode.booleanValue() ? 0 : 8);
		findViewById(R.id.cb_pref_automatic_hotplug).setVisibility(
				isVisiableCpuSmart.booleanValue() ? 0 : 8);
		// Each separator follows the flag of the row it sits with: backlight for the light
		// separator, CPU for the network one.
		findViewById(R.id.separator_light).setVisibility(
				isVisiableBackLight.booleanValue() ? 0 : 8);
		findViewById(R.id.separator_network).setVisibility(
				isVisiableCpuSmart.booleanValue() ? 0 : 8);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the screen, including from the detail activities started by
		// the click handler, so the rows are reloaded from storage each time.
		initCheckBoxStatus();
	}

	private void initCheckBoxStatus() {
		// A new ModeSettings is made here, and the listeners use this latest instance for all
		// later writes.
		mModeSetting = new ModeSettings(this);

		isSmartCtrl = mModeSetting.getSmartSettingCtrlSwitch();
		ismBrightness = mModeSetting.getBrightnessSwitchSingleStatus();
		ismBackLight = mModeSetting.getSmartBackLightSwitchSingleStatus();
		ismWlanSave = mModeSetting.getWifiSaveSwitchSingleStatus();
		ismBT = mModeSetting.getBTSaveSwitchSingleStatus();
		ismGPS = mModeSetting.getGPSSaveSwitchSingleStatus();
		ismWakeLock = mModeSetting.getClearWakeLockSwitchSingleStatus();
		ismCleanApp = mModeSetting.getClearAppSwitchSingleStatus();
		ismNetShutDown = mModeSetting
				.getScreenLockNetWorkShutDownSwitchSingleStatus();
		ismAlarmStop = mModeSetting.getClearAlarmSwitchSingleStatus();
		ismLowPower = mModeSetting.getPowerLowModeSwitchOnSingleStatus();
		ismNightMode = mModeSetting.getNightModeSwitchOnSingleStatus();
		ismCpuSmart = mModeSetting.getCpuFMSwitchSingleStatus();

		// CompoundButton fires its listener only when the state actually changes. On the first
		// load firstInit blocks that, so the row enable state is applied directly on the next line
		// instead.
		mSmartCtrl.setChecked(isSmartCtrl.booleanValue());
		updateCheckBoxChildStatus(isSmartCtrl);
		mBackLight.setChecked(ismBackLight.booleanValue());
		mWakeLock.setChecked(ismWakeLock.booleanValue());
		// The Div rows take their state through setClicked, while the All rows above use
		// setChecked.
		mCleanApp.setClicked(ismCleanApp.booleanValue());
		mNetShutDown.setClicked(ismNetShutDown.booleanValue());
		mAlarmStop.setClicked(ismAlarmStop.booleanValue());
		mLowPower.setClicked(ismLowPower.booleanValue());
		mNightMode.setClicked(ismNightMode.booleanValue());
		mCpuSmart.setClicked(ismCpuSmart.booleanValue());
		mWlanSave.setClicked(ismWlanSave.booleanValue());
		mBT.setClicked(ismBT.booleanValue());
		mGPS.setClicked(ismGPS.booleanValue());
		// The low-power and night-mode areas are enabled only while their switch is on; the check
		// listener keeps the same rule.
		icon_lowpower.setEnabled(ismLowPower);
		icon_nightmode.setEnabled(ismNightMode);
		// From this point every check change, user or programmatic, is saved by the check
		// listener.
		firstInit = false;
	}

	/**
	 * This is a thin wrapper that unboxes the stored master value and applies it to all rows.
	 */
	private void updateCheckBoxChildStatus(Boolean isSmartCtrl) {
		enableLayoutIfNeeded(isSmartCtrl.booleanValue());
	}

	private View.OnClickListener initClickListener() {
		// The listener is stored in the field and also returned; onCreate assigns the same object
		// to the field again.
		mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.buttonGoBack:
					finish();
					break;
				case R.id.cb_pref_automatic_backlight:
					// The row is flipped first and then read back, so the saved value is the new
					// state. For example, unchecked becomes checked and
					// setSmartBackLightSwitch(true) is called.
					mBackLight
							.setChecked(mBackLight.isChecked() ? false : true);
					boolean isCheckedmBackLight = mBackLight.isChecked();
					mModeSetting.setSmartBackLightSwitch(isCheckedmBackLight);
					break;
				case R.id.cb_pref_clear_wake_lock:
					mWakeLock.setChecked(!mWakeLock.isChecked());
					boolean isCheckedmWakeLock = mWakeLock.isChecked();
					// The wake-lock switch is saved as 1 or 0, unlike the boolean backlight switch
					// above.
					mModeSetting.setClearWakelockSwitch(isCheckedmWakeLock ? 1 : 0);
					break;
				case R.id.rl_bt_save:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							SmartAdvaceSettingActivity.class)
							.setAction(BTSAVE_ACTION));
					break;
				case R.id.rl_gps_save:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							SmartAdvaceSettingActivity.class)
							.setAction(GPSSAVE_ACTION));
					break;
				case R.id.rl_wlan_save:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							SmartAdvaceSettingActivity.class)
							.setAction(WLANSAVE_ACTION));
					break;
				case R.id.rl_alarmclock_stop:
					Intent intent2 = new Intent();
					intent2.setClass(SmartSettingNewActiviy.this,
							AlarmMonitorActivity.class);
					startActivity(intent2);
					// startActivity returns right away, so configAlarm runs before the alarm
					// monitor screen appears. The same order is used for the white-list and
					// network-shutdown rows.
					PowerLPSReaper.getInstance().configAlarm();
					break;
				case R.id.rl_clcak_applications:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							WhiteListActivity.class));
					PowerLPSReaper.getInstance().configWhiteListFromSmart();
					break;
				case R.id.rl_lowerpower_mode:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							LowerPowerActivity.class));
					break;
				case R.id.rl_nightmode:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							NightModeActivity.class));
					break;
				case R.id.rl_cpu_smart_policy:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							SmartCpuFMActivity.class));
					break;
				case R.id.rl_automatic_network_shutdown:
					Intent intent_network = new Intent();
					intent_network.setClass(SmartSettingNewActiviy.this,
							NetWorkActivity.class);
					startActivity(intent_network);
					PowerLPSReaper.getInstance().configNetWorkShutDown();
				}
			}
		};
		return mClickListener;
	}

	private CompoundButton.OnCheckedChangeListener initCheckListener() {
		CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Changes made while firstInit is true come from the first programmatic load and
				// are not saved.
				if (!firstInit) {
					// Ids of the check boxes inside the preference rows
					switch (buttonView.getId()) {
					case R.id.cb_activiy_smart_ctrl:
						// The master switch is saved, and all rows are enabled or disabled to
						// match it.
						mModeSetting.setSmartSettingCtrlwitch(isChecked);
						enableLayoutIfNeeded(isChecked);
						break;
					case 2131427748:
						// Each numeric case is matched against an inner checkbox id, and its body
						// decides what it does. This one saves the BT-save switch, then starts the
						// BT task or destroys it.
						mModeSetting.setBTSaveSwitch(isChecked);
						if (isChecked)
							AdvancedPowerSavingTask
									.getInstance()
									.executBTTask(
											getApplicationContext());
						else
							AdvancedPowerSavingTask.getInstance()
									.destroyBTTask();
						break;
					case 2131427751:
						// Same pattern as the BT case, for the GPS-save switch and GPS task.
						mModeSetting.setGPSSaveSwitch(isChecked);
						if (isChecked)
							AdvancedPowerSavingTask
									.getInstance()
									.executGpsTask(
											getApplicationContext());
						else
							AdvancedPowerSavingTask.getInstance()
									.destroyGPSTask();
						break;
					case 2131427745:
						// Same pattern again, for the Wi-Fi-save switch and Wi-Fi task.
						mModeSetting.setWifiSaveSwitch(isChecked);
						if (isChecked)
							AdvancedPowerSavingTask
									.getInstance()
									.executWifiTask(
											getApplicationContext());
						else {
							AdvancedPowerSavingTask.getInstance()
									.destroyWifiTask();
						}
						break;
					case 2131427757:
						// The alarm, clear-app, CPU and network-shutdown switches are saved as 1
						// or 0 ints. Low power and night mode are saved as booleans.
						mModeSetting.setClearAlarmSwitch(isChecked ? 1 : 0);
						break;
					case 2131427760:
						mModeSetting.setClearAppSwitch(isChecked ? 1 : 0);
						break;
					case 2131427766:
						mModeSetting.setSmartLowSwitch(isChecked);
						// The low-power area's enabled state follows the switch, matching the rule
						// applied in initCheckBoxStatus.
						icon_lowpower.setEnabled(isChecked);
						break;
					case 2131427773:
						mModeSetting.setCpuFMSwitch(isChecked ? 1 : 0);
						break;
					case 2131427770:
						mModeSetting.setNightModeSwitch(isChecked);
						// The night-mode area follows its switch in the same way.
						icon_nightmode.setEnabled(isChecked);
						break;
					case 2131427762:
						mModeSetting.setScreenLockNetWorkShutDownSwitch(isChecked ? 1 : 0);
						break;
					}
				}
			}
		};
		return mCheckedChangedListener;
	}

	/**
	 * Every one of the eleven rows gets the same enabled state, including rows that
	 * setViewVisiable has hidden. The activity is passed as the context for each row.
	 */
	private void enableLayoutIfNeeded(boolean ison) {
		mBackLight.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mWlanSave.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mBT.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mGPS.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mWakeLock.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mCleanApp.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mNetShutDown.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mAlarmStop.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mLowPower.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mNightMode.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
		mCpuSmart.setPreLayoutEnable(SmartSettingNewActiviy.this, ison);
	}
}
