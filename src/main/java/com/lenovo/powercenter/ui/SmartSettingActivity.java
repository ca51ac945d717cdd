/*
 * Settings screen for the smart power modes: screen-off cleanup, screen-off network shutdown,
 * low-battery mode, night mode, CPU frequency, brightness and smart backlight. Each tap on a row
 * goes through onClick, which flips the widget, stores the new state in the shared ModeSettings
 * instance, enables or disables dependent rows, and usually broadcasts a UI refresh and reports
 * the change to PowerLPSReaper. onResume reloads every stored value into the widgets, and spinner
 * listeners attached on the first resume write spinner changes back. Night mode times are edited
 * in a dialog, kept as "H:MM" strings, and in one mode are copied into the system power on/off
 * schedule.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.buonly.alarm.AlarmMonitorActivity;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.network.NetWorkActivity;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.root.WakelockTools;
import com.lenovo.powercenter.support.PowerOnOffSetting;
import com.lenovo.powercenter.ui.gadget.CheckBoxPreferenceRight;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.powercenter.ui.phone.older.SmartCpuFMActivity;
import com.lenovo.powercenter.ui.gadget.SmartSpinnerAdapter;
import com.lenovo.powercenter.utils.PowerLog;

public class SmartSettingActivity extends Activity implements View.OnClickListener {
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the night mode time dialog.
	 */
	private static final int DIALOG_ID_NIGHT_MODE_TIMING_PICKER = 2;
	
	private PowerCheckBoxPreference mBrightnessSwitcher = null;
	private PowerCheckBoxPreference mSmartBackLightSwitcher = null;
	private CheckBox mClearAppCheckbox = null;
	private RelativeLayout mClearAppLayout = null;
	private CheckBox mClearWakelockCheckbox = null;
	private CheckBox mClearAlarmCheckbox = null;
	private CheckBox mDisableNetworkCheckbox = null;
	private RelativeLayout mDisableNetworkLayout = null;
	private CheckBoxPreferenceRight mFMSettings = null;
	private PowerCheckBoxPreference mFMSwitcher = null;
	/**
	 * True until the first onResume has attached the spinner listeners, so later resumes do not
	 * attach them again.
	 */
	private boolean mIsFirstInit = true;
	private RelativeLayout mLowCapacityLayout = null;
	private RelativeLayout mLowCapacityModeLayout = null;
	private SmartSpinnerAdapter mLowePowerModeSpinAdapter = null;
	private PowerCheckBoxPreference mLowPowerModeItem = null;
	private Spinner mLowPowerModeSpin = null;
	private Spinner mLowPowerValueSpin = null;
	private ModeSettings mModeSetting = null;
	/**
	 * Last confirmed night mode end time as "H:MM" text; the cancel button restores the picker
	 * from it and updateNightModeConfig stores it.
	 */
	private String mNightModeEndTime = null;
	private PowerCheckBoxPreference mNightModeItem = null;
	private TextView mNightModeRange = null;
	private Spinner mNightModeSpin = null;
	private SmartSpinnerAdapter mNightModeSpinAdapter = null;
	/**
	 * Last confirmed night mode start time as "H:MM" text; paired with mNightModeEndTime in the
	 * same ways.
	 */
	private String mNightModeStartTime = null;
	private ImageView mReturnButton = null;
	private PowerCheckBoxPreference mScreenOffSwicher = null;
	private PowerCheckBoxPreference mScreenOffNetWorkShutDownSwicher = null;
	private RelativeLayout mScreenOffSwicherNetWorkShutDownItemLayout = null;
	private RelativeLayout mSleepModeLayout = null;	
	private RelativeLayout mSleepTimingLayout = null;
	private TimePicker mTimePickerEndtime = null;
	private TimePicker mTimePickerStarttime = null;
	/**
	 * Dialog content inflated once in intView and reused by the time dialog; it holds the two
	 * TimePickers referenced below.
	 */
	private View mTimePickerView = null;
	private RelativeLayout mWakeLockListLayout = null;
	private RelativeLayout mAlarmListLayout = null;

	@Override
	public void onClick(View v) {
		boolean isChecked = false;
		boolean isCurLowPowerChecked = false;
		boolean isCurNightModeChecked = false;
		boolean isCurClearAppOn = false;
		boolean isCurClearWakelockOn = false;
		boolean isCurClearAlarmOn = false;
		boolean isCurDisableNetOn = false;
		boolean isCurFMChecked = false;
		boolean isCurBrightnessChecked = false;
		
		switch (v.getId()) {
		case R.id.screen_off_swither:
			// The stored value is taken from the widget after the flip, so widget and settings end
			// up matching (checked → 1, unchecked → 0).
			mScreenOffSwicher.setChecked(!mScreenOffSwicher.isChecked());
			boolean isCurScreenOffChecked = mScreenOffSwicher.isChecked();
			mModeSetting.setScreenOffSwitch(isCurScreenOffChecked ? 1 : 0);
			// Enables or disables the cleanup rows that only apply while screen-off optimisation
			// is on.
			updateScreenOffCheckboxState(isCurScreenOffChecked);
			
			sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
			PowerLPSReaper.getInstance().lockScreen2Opt(isCurScreenOffChecked);
			break;
			
		case R.id.screen_off_network_monitor: //check network
			Intent intent_network = new Intent();
			intent_network.setClass(this, NetWorkActivity.class);
			startActivity(intent_network);
			// Reports to PowerLPSReaper that the network shutdown configuration screen was opened.
			PowerLPSReaper.getInstance().configNetWorkShutDown();
			break;
			
		case R.id.screen_off_auto_network_shutdown_swicher:
			mScreenOffNetWorkShutDownSwicher.setChecked(!mScreenOffNetWorkShutDownSwicher.isChecked());
			boolean isCurScreenOffShutDownChecked = mScreenOffNetWorkShutDownSwicher.isChecked();
			mModeSetting.setScreenLockNetWorkShutDownSwitch(isCurScreenOffShutDownChecked ? 1 : 0);
			// Enables the network monitor row only while auto shutdown is on.
			updateScreenOffNetWorkShutDownCheckboxState(isCurScreenOffShutDownChecked);		
			PowerLPSReaper.getInstance().networkshutdown2Opt(isCurScreenOffShutDownChecked);
			break;

		case R.id.back_button:
			finish();
			break;
		case R.id.low_power:
			mLowPowerModeItem.setChecked(!mLowPowerModeItem.isChecked());
			isCurLowPowerChecked = mLowPowerModeItem.isChecked();
			// Low power mode is stored as a boolean, unlike the screen-off switches, which are
			// stored as 1 or 0.
			mModeSetting.setSmartLowSwitch(isCurLowPowerChecked);
			// Enables or disables the threshold and mode spinners together with their rows.
			updateLowPowerChecker(isCurLowPowerChecked);
			sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
			PowerLPSReaper.getInstance().saveOnLowPower(isCurLowPowerChecked);
			break;
		case R.id.night_mode:
			mNightModeItem.setChecked(!mNightModeItem.isChecked());
			isCurNightModeChecked = mNightModeItem.isChecked();
			// The switch must be stored before updateShutdownMode runs, because that method reads
			// the switch back from settings to decide whether to set or disable the power on/off
			// schedule.
			mModeSetting.setNightModeSwitch(isCurNightModeChecked);
			updateNightModeChecker(isCurNightModeChecked);
			updateShutdownMode();
			sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
			PowerLPSReaper.getInstance().setNightMode(isCurNightModeChecked);
			break;
		case R.id.night_mode_range:
			// Opens the time dialog; the dialog is built by onCreateDialog through
			// createTimePickerDialog.
			showDialog(DIALOG_ID_NIGHT_MODE_TIMING_PICKER);
			break;
		case R.id.screen_off_clear_app_checkbox:
			// The new state is the inverse of the stored value, not the CheckBox's own state; the
			// CheckBox toggles itself when clicked.
			isCurClearAppOn = !mModeSetting.getClearAppSwitch();
			mModeSetting.setClearAppSwitch(isCurClearAppOn ? 1 : 0);
			break;
		case R.id.screen_off_clear_app:
			startActivity(new Intent(this, WhiteListActivity.class));
			PowerLPSReaper.getInstance().configWhiteListFromSmart();
			break;
		case R.id.screen_off_clear_wakelock_checkbox:
			isCurClearWakelockOn = !mModeSetting.getClearWakeLockSwitch();
			mModeSetting.setClearWakelockSwitch(isCurClearWakelockOn ? 1 : 0);
			break;
		case R.id.screen_off_clear_wakelock:
			// The system wake lock list is dumped before WakelockActivity starts so that the new
			// screen can show it.
			WakelockTools.dumpSystemWakeLockList(this);
			Intent intent = new Intent();
			// The "type" extra tells WakelockActivity which list to show.
			intent.putExtra("type", "wakelock");
			intent.setClass(this, WakelockActivity.class);
			startActivity(intent);
			PowerLPSReaper.getInstance().configWakelock();
			break;
		case R.id.screen_off_clear_alarm_checkbox:
			isCurClearAlarmOn = !mModeSetting.getClearAlarmSwitch();
			mModeSetting.setClearAlarmSwitch(isCurClearAlarmOn ? 1 : 0);
			break;
		case R.id.screen_off_clear_alarm:
			Intent intent2 = new Intent();
			intent2.setClass(this, AlarmMonitorActivity.class);
			startActivity(intent2);
			PowerLPSReaper.getInstance().configAlarm();
			break;
		case R.id.screen_off_disable_network_checkbox:
			isCurDisableNetOn = !mModeSetting.getDisableNetworkSwitch();
			mModeSetting.setDisableNetworkSwitch(isCurDisableNetOn ? 1 : 0);
            break;
		case R.id.cpu_fm_enter:
			Intent i = new Intent(this, SmartCpuFMActivity.class);
            startActivity(i);
			break;
		case R.id.cpu_fm_switch:
			mFMSwitcher.setChecked(!mFMSwitcher.isChecked());
			isCurFMChecked = mFMSwitcher.isChecked();
			// Stored as 1 or 0, then broadcast and reported to PowerLPSReaper like the other mode
			// switches.
			mModeSetting.setCpuFMSwitch(isCurFMChecked ? 1 : 0);
			sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
			PowerLPSReaper.getInstance().setCpuFM(isCurFMChecked);
			break;
		case R.id.brightness_switch:
			mBrightnessSwitcher.setChecked(!mBrightnessSwitcher.isChecked());
			isCurBrightnessChecked= mBrightnessSwitcher.isChecked();
			 // Brightness is broadcast for a UI refresh but is not reported to PowerLPSReaper.
			 mModeSetting.setBrightnessSwitch(isCurBrightnessChecked);
			 sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
			 break;
		case R.id.smart_back_light:
		    mSmartBackLightSwitcher.setChecked(!mSmartBackLightSwitcher.isChecked());
            isChecked= mSmartBackLightSwitcher.isChecked();
            // Smart backlight is only stored: no refresh broadcast and no PowerLPSReaper call.
            mModeSetting.setSmartBackLightSwitch(isChecked);
		    break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_smartsetting);
		intView();

	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case DIALOG_ID_NIGHT_MODE_TIMING_PICKER:
			return createTimePickerDialog();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mTimePickerView = null;
		mTimePickerStarttime = null;
		mTimePickerEndtime = null;
		mLowCapacityLayout = null;
		mLowCapacityModeLayout = null;
		mSleepTimingLayout = null;
		mSleepModeLayout = null;
		mScreenOffSwicher = null;
		mClearAppLayout = null;
		mWakeLockListLayout = null;
		mAlarmListLayout = null;
		mLowPowerModeItem = null;
		mNightModeItem = null;
		mReturnButton = null;
		mFMSwitcher = null;
		mFMSettings = null;
		mBrightnessSwitcher = null;
		mSmartBackLightSwitcher = null;
		mScreenOffNetWorkShutDownSwicher = null;
		mScreenOffSwicherNetWorkShutDownItemLayout = null;
		destoryView(mLowPowerValueSpin);
		destoryView(mLowPowerModeSpin);
		destoryView(mNightModeSpin);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reports the pause to PowerLPSReaper, paired with the onResume call below.
		PowerLPSReaper.getInstance().onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadConfigFromPrefs();
		loadScreenOffConfigFromPrefs();

		boolean isLowPowerModeOn = mModeSetting.getPowerLowModeSwitchOn();
		mLowPowerModeItem.setChecked(isLowPowerModeOn);
		updateLowPowerChecker(isLowPowerModeOn);

		boolean isNightModeOn = mModeSetting.getNightModeSwitchOn();
		mNightModeItem.setChecked(isNightModeOn);
		updateNightModeChecker(isNightModeOn);

		boolean isFMOn = mModeSetting.getCpuFMSwitch();
		mFMSwitcher.setChecked(isFMOn);
		
		boolean isBrightnessOn = mModeSetting.getBrightnessSwitch();
		mBrightnessSwitcher.setChecked(isBrightnessOn);
		
        boolean isSmartBackLightOn = mModeSetting.getSmartBackLightSwitch();
        mSmartBackLightSwitcher.setChecked(isSmartBackLightOn);
        
        boolean isSmartNetWorkShutDownOn = mModeSetting.getScreenLockNetWorkShutDownSwitch();
        mScreenOffNetWorkShutDownSwicher.setChecked(isSmartNetWorkShutDownOn);

		// Listeners are attached only after the first load has set the spinner selections, and
		// only once.
		if (mIsFirstInit) {
			mIsFirstInit = false;
			setOnItemSelectedListener();
		}
		PowerLPSReaper.getInstance().onResume(this);
	}

	/**
	 * Maps a stored low-battery threshold to a spinner index, the inverse of getSpinnerLowValue:
	 * 20 selects index 1. Any value other than 10, 20 or 30 leaves the current selection as it is;
	 * false means no selection animation.
	 */
	public void updateLowPowerValueSpinner(int lowValue) {
		switch (lowValue) {
		case 10:
			mLowPowerValueSpin.setSelection(0, false);
			break;
		case 20:
			mLowPowerValueSpin.setSelection(1, false);
			break;
		case 30:
			mLowPowerValueSpin.setSelection(2, false);
			break;
		}
	}

	/**
	 * Pads minutes to two digits for the "H:MM" text: 5 gives "05", 12 gives "12".
	 */
	private String convertDigits(int digit) {
		return digit < 10 ? "0" + digit : String.valueOf(digit);
	}

	/**
	 * Both buttons share one TimePickerListener, which tells them apart by the button code.
	 */
	private Dialog createTimePickerDialog() {
		DialogInterface.OnClickListener listener = new TimePickerListener();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.night_mode_alarm_setting))
				.setView(mTimePickerView).setPositiveButton(getString(R.string.btn_ok), listener)
				.setNegativeButton(getString(R.string.btn_cancel), listener);
		return builder.create();
	}
	
	/**
	 * Null-safe, because onDestroy passes spinner fields that may not have been set.
	 */
	private void destoryView(View view) {
		if(view != null) {
			view.destroyDrawingCache();
		}
	}

	/**
	 * Maps a spinner index to a threshold: 0 gives 10, 1 gives 20, 2 gives 30, and any other index
	 * gives 0.
	 */
	private int getSpinnerLowValue(int itemIndex) {
		int value = 0;
		
		switch (itemIndex) {
		case 0:
			value = 10;
			break;
		case 1:
			value = 20;
			break;
		case 2:
			value = 30;
			break;
		}
		
		return value;
	}

	private void intView() {
		// ModeSettings is created first because every later step that reads or writes state goes
		// through it.
		mModeSetting = new ModeSettings(this);
		mReturnButton = (ImageView) findViewById(R.id.back_button);

		mLowPowerValueSpin = (Spinner) findViewById(R.id.low_power_value_spinner);
		String[] lowCapacityArray = getResources().getStringArray(R.array.low_capacity_array);
		ArrayAdapter<String> lowCapacityAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_white, lowCapacityArray);
		lowCapacityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLowPowerValueSpin.setAdapter(lowCapacityAdapter);

		mLowPowerModeSpin = (Spinner) findViewById(R.id.low_power_mode_spinner);
		// Adapter type 0 is used for the low power mode list; getModeIndex and getSelectedMode on
		// this adapter convert between stored mode ids and spinner positions.
		mLowePowerModeSpinAdapter = new SmartSpinnerAdapter(this, 0);
		mLowPowerModeSpin.setAdapter(mLowePowerModeSpinAdapter);

		mNightModeSpin = (Spinner) findViewById(R.id.night_mode_spinner);

        // the adapter type 2 adds the power on/off mode where the device supports it
        if (PowerOnOffSetting.isSupportPowerOnOff(this)) {
            mNightModeSpinAdapter = new SmartSpinnerAdapter(this, 2);
        } else {
            mNightModeSpinAdapter = new SmartSpinnerAdapter(this, 1);
        }
		mNightModeSpin.setAdapter(mNightModeSpinAdapter);

		mNightModeRange = (TextView) findViewById(R.id.night_mode_range);

		// The picker view is inflated without a parent because it is attached later as the
		// dialog's content.
		mTimePickerView = getLayoutInflater().inflate(R.layout.dialog_night_mode_timepicker, null);
		mTimePickerStarttime = (TimePicker) mTimePickerView.findViewById(R.id.tp_starttime);
		mTimePickerEndtime = (TimePicker) mTimePickerView.findViewById(R.id.tp_endtime);
		// 24-hour pickers keep getCurrentHour in 0–23, which matches the unpadded hour in the
		// "H:MM" text.
		mTimePickerStarttime.setIs24HourView(true);
		mTimePickerEndtime.setIs24HourView(true);

		mScreenOffSwicher = (PowerCheckBoxPreference) findViewById(R.id.screen_off_swither);
        mClearAppLayout = (RelativeLayout) findViewById(R.id.screen_off_clear_app);
		mWakeLockListLayout = (RelativeLayout) findViewById(R.id.screen_off_clear_wakelock);
		mAlarmListLayout = (RelativeLayout) findViewById(R.id.screen_off_clear_alarm);
		
		// The alarm list row and its gap are shown only when the alarm extension is supported.
		if (CommonUtils.isAlarmExtendFunctionSupport(this)) {
			findViewById(R.id.scree_off_monitor_alarm_gap).setVisibility(View.VISIBLE);
			mAlarmListLayout.setVisibility(View.VISIBLE);		
		}

        mScreenOffNetWorkShutDownSwicher = (PowerCheckBoxPreference) findViewById(R.id.screen_off_auto_network_shutdown_swicher);
        mScreenOffSwicherNetWorkShutDownItemLayout = (RelativeLayout) findViewById(R.id.screen_off_network_monitor);
		mLowPowerModeItem = (PowerCheckBoxPreference) findViewById(R.id.low_power);
		mNightModeItem = (PowerCheckBoxPreference) findViewById(R.id.night_mode);
		mLowCapacityLayout = (RelativeLayout) findViewById(R.id.low_capacity);
		mLowCapacityModeLayout = (RelativeLayout) findViewById(R.id.low_capacity_mode);
		mSleepTimingLayout = (RelativeLayout) findViewById(R.id.night_mode_timing);
		mSleepModeLayout = (RelativeLayout) findViewById(R.id.night_mode_selection);
		mFMSwitcher = (PowerCheckBoxPreference) findViewById(R.id.cpu_fm_switch);
		mFMSettings = (CheckBoxPreferenceRight) findViewById(R.id.cpu_fm_enter);
		mBrightnessSwitcher = (PowerCheckBoxPreference) findViewById(R.id.brightness_switch);
        mSmartBackLightSwitcher = (PowerCheckBoxPreference) findViewById(R.id.smart_back_light);
		mDisableNetworkLayout = (RelativeLayout) findViewById(R.id.screen_off_disable_network);

		mClearAppCheckbox = (CheckBox) findViewById(R.id.screen_off_clear_app_checkbox);
		// The wake lock checkbox and its dividers are shown and wired only when root access is
		// available.
		if(ShellUtils.isObtainRoot()) {
			findViewById(R.id.scree_off_monitor_appwakelock_gap).setVisibility(View.VISIBLE);	
			findViewById(R.id.screen_off_clear_wakelock_divider).setVisibility(View.VISIBLE);
			findViewById(R.id.cpu_fm_background_application_divider).setVisibility(View.VISIBLE);
			mClearWakelockCheckbox = (CheckBox) findViewById(R.id.screen_off_clear_wakelock_checkbox);
			mClearWakelockCheckbox.setOnClickListener(this);
		}
		

        // The disable-network checkbox is wired only when its gap view is visible at this point.
        if(findViewById(R.id.scree_off_monitor_disable_network_gap).getVisibility() == View.VISIBLE) {
            mDisableNetworkCheckbox = (CheckBox) findViewById(R.id.screen_off_disable_network_checkbox);
            mDisableNetworkCheckbox.setOnClickListener(this);
        }
        
		mClearAlarmCheckbox = (CheckBox) findViewById(R.id.screen_off_clear_alarm_checkbox);
		mClearAlarmCheckbox.setOnClickListener(this);
		
		// The alarm row is wired even when it stays hidden; a hidden view receives no clicks.
		mAlarmListLayout.setOnClickListener(this);		
		findViewById(R.id.cpu_fm_seting).setVisibility(View.VISIBLE);

		mScreenOffSwicher.setOnClickListener(this);
        mClearAppLayout.setOnClickListener(this);
        mWakeLockListLayout.setOnClickListener(this);
        mScreenOffNetWorkShutDownSwicher.setOnClickListener(this);
        mScreenOffSwicherNetWorkShutDownItemLayout.setOnClickListener(this);
		mLowPowerModeItem.setOnClickListener(this);
		mNightModeItem.setOnClickListener(this);
		mReturnButton.setOnClickListener(this);
		mNightModeRange.setOnClickListener(this);
		mFMSwitcher.setOnClickListener(this);
		mFMSettings.setOnClickListener(this);
		mBrightnessSwitcher.setOnClickListener(this);
		mSmartBackLightSwitcher.setOnClickListener(this);
		mClearAppCheckbox.setOnClickListener(this);
	}

	/**
	 * Loads the stored low power and night mode settings into the spinners, pickers and range
	 * label.
	 */
	private void loadConfigFromPrefs() {
		// load low power config
		ModeSettings.LowPowerModeConfig lowConfig = mModeSetting.getLowPowerModeConfig();
		int value = lowConfig.getValue();
		int lowMode = lowConfig.getModeType();
		updateLowPowerValueSpinner(value);
		// The stored mode id is converted to a spinner position by the adapter, because positions
		// and ids differ.
		updateModeSpinner(mLowePowerModeSpinAdapter.getModeIndex(lowMode), mLowPowerModeSpin);

		// load night mode config
		ModeSettings.NightModeConfig nightConfig = mModeSetting.getNightModeConfig();
		int nightModeId = nightConfig.getModeType();
		int startHour = nightConfig.getStartHour();
		int startMinute = nightConfig.getStartMin();
		int endHour = nightConfig.getEndHour();
		int endMinute = nightConfig.getEndMin();
		
		// in power on/off mode the times come from the system power on/off schedule
		if(5 == nightConfig.getModeType()) {
		    int[] time = null;
		    
		    if(PowerOnOffSetting.isPowerOnOffEnable(this, 1)) {
		        time = PowerOnOffSetting.getPowerOnOffTime(this);
		        // Elements 0 and 1 of the returned array become the night mode end time, and
		        // elements 2 and 3 below become the start time; each is applied only when its
		        // enable check passes.
		        endHour = time[0];
		        endMinute = time[1];
		    }
		    
		    if(PowerOnOffSetting.isPowerOnOffEnable(this, 2)) {
               time = PowerOnOffSetting.getPowerOnOffTime(this);
               startHour = time[2];
               startMinute = time[3];
           }		    
		}
	
		updateTimePicker(startHour, startMinute, mTimePickerStarttime);
		updateTimePicker(endHour, endMinute, mTimePickerEndtime);

		// The confirmed strings are read back from the pickers, so they reflect any times taken
		// from the power on/off schedule.
		mNightModeStartTime = updateTimerPickerText(mTimePickerStarttime);
		mNightModeEndTime = updateTimerPickerText(mTimePickerEndtime);
		// For example, start 23:00 and end 7:30 give the arguments "23:00" and "7:30" for the
		// range text.
		mNightModeRange.setText(getString(R.string.night_mode_range_text, mNightModeStartTime, mNightModeEndTime));
		updateModeSpinner(mNightModeSpinAdapter.getModeIndex(nightModeId), mNightModeSpin);
	}

	/**
	 * Sets both screen-off switches from settings and enables their dependent rows to match.
	 */
	private void loadScreenOffConfigFromPrefs() {
	    final boolean isScreenSwichOn = mModeSetting.getScreenOffSwitch();
		final boolean isScreenNetWorkShutDownSwichOn = mModeSetting.getScreenLockNetWorkShutDownSwitch();
		mScreenOffSwicher.setChecked(isScreenSwichOn);
		mScreenOffNetWorkShutDownSwicher.setChecked(isScreenNetWorkShutDownSwichOn);
		updateScreenOffCheckboxState(isScreenSwichOn);
        updateScreenOffNetWorkShutDownCheckboxState(isScreenNetWorkShutDownSwichOn);
	}

	private void setOnItemSelectedListener() {
		// Each spinner change is written straight to ModeSettings; there is no save button.
		mLowPowerValueSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is converted to a threshold (10, 20 or 30) before it is stored.
				mModeSetting.setLowConfigPowerValue(getSpinnerLowValue(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mLowPowerModeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is converted to a mode id through the adapter.
				mModeSetting.setLowConfigModeValue(mLowePowerModeSpinAdapter.getSelectedMode(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mNightModeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				PowerLog.d("SmartSettingActivity", "setOnItemSelectedListener  position = " + position);
				// A night mode spinner change saves the whole config again with the confirmed
				// times and updates the power on/off schedule.
				updateNightModeConfig();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void updateLowPowerChecker(boolean value) {
		mLowCapacityLayout.setEnabled(value);
		mLowCapacityModeLayout.setEnabled(value);
		mLowPowerValueSpin.setEnabled(value);
		mLowPowerModeSpin.setEnabled(value);
	}

	private void updateModeSpinner(int position, Spinner spinner) {
		spinner.setSelection(position, false);
	}

	private void updateNightModeChecker(boolean value) {
		mSleepTimingLayout.setEnabled(value);
		mSleepModeLayout.setEnabled(value);
		mNightModeSpin.setEnabled(value);
		mNightModeRange.setEnabled(value);
	}

	/**
	 * Stores the mode selected in the spinner with the last confirmed start and end strings, not
	 * the pickers' current values, then updates the shutdown schedule.
	 */
	private void updateNightModeConfig() {
        int mode = mNightModeSpinAdapter.getSelectedMode(mNightModeSpin.getSelectedItemPosition());
		mModeSetting.setNightModeConfig(mNightModeStartTime, mNightModeEndTime, mode);
		updateShutdownMode();
	}

	private void updateScreenOffCheckboxState(boolean isEnable) {
        mWakeLockListLayout.setEnabled(isEnable);
        mAlarmListLayout.setEnabled(isEnable);
        mClearAppLayout.setEnabled(isEnable);
        mDisableNetworkLayout.setEnabled(isEnable);
	}
	
	private void updateScreenOffNetWorkShutDownCheckboxState(boolean isEnable) {
        mScreenOffSwicherNetWorkShutDownItemLayout.setEnabled(isEnable);
    }
	
	/**
	 * Reads the config back from settings. In mode 5 with night mode on, the device powers on at
	 * the end time and off at the start time: for example 23:00–7:00 gives power off at 23:00 and
	 * power on at 7:00. In every other case the power on/off schedule is disabled.
	 */
	private void updateShutdownMode() {
	    ModeSettings.NightModeConfig config = mModeSetting.getNightModeConfig();
        if(5 == config.getModeType() && 
                mModeSetting.getNightModeSwitchOn()) {
            PowerOnOffSetting.setPowerOnTime(this, config.getEndHour(), config.getEndMin());
            PowerOnOffSetting.setPowerOffTime(this, config.getStartHour(), config.getStartMin());
        } else {
            PowerOnOffSetting.disablePowerOnOff(this);
        }
	}

	/**
	 * Sets the picker's hour and minute.
	 */
	private void updateTimePicker(int hour, int mimute, TimePicker tp) {
		tp.setCurrentHour(hour);
		tp.setCurrentMinute(mimute);
	}

	/**
	 * Clears focus before reading so that a value still being typed into the picker's fields is
	 * applied. The hour is not padded but the minute is: 7 and 5 give "7:05".
	 */
	private String updateTimerPickerText(TimePicker tp) {
		tp.clearFocus();
		return tp.getCurrentHour() + ":" + convertDigits(tp.getCurrentMinute());
	}

	/**
	 * Handles both buttons of the night mode time dialog. OK commits the picker values; Cancel
	 * puts the pickers back to the last committed values.
	 */
	private final class TimePickerListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_NEGATIVE:
				// restore the pickers to the last confirmed times
				if (!TextUtils.isEmpty(mNightModeStartTime) && !TextUtils.isEmpty(mNightModeEndTime) && mNightModeStartTime.length() >= 4
						&& mNightModeEndTime.length() >= 4) {
					// Splitting "23:05" gives "23" and "05", which parse to 23 and 5.
					String[] startTime = mNightModeStartTime.split(":");
					String[] endTime = mNightModeEndTime.split(":");
					int old_starttime_hour = Integer.parseInt(startTime[0]);
					int old_starttime_minute = Integer.parseInt(startTime[1]);
					int old_endtime_hour = Integer.parseInt(endTime[0]);
					int old_endtime_minute = Integer.parseInt(endTime[1]);

					mTimePickerStarttime.setCurrentHour(old_starttime_hour);
					mTimePickerStarttime.setCurrentMinute(old_starttime_minute);
					mTimePickerEndtime.setCurrentHour(old_endtime_hour);
					mTimePickerEndtime.setCurrentMinute(old_endtime_minute);
				}
				break;
			case Dialog.BUTTON_POSITIVE:
				// The new times become the confirmed strings, the label is updated, and the config
				// and power on/off schedule are saved before the UI refresh broadcast.
				mNightModeStartTime = updateTimerPickerText(mTimePickerStarttime);
				mNightModeEndTime = updateTimerPickerText(mTimePickerEndtime);
				mNightModeRange.setText(getString(R.string.night_mode_range_text, mNightModeStartTime, mNightModeEndTime));
				updateNightModeConfig();
				sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
				break;
			}
		}
	}
}
