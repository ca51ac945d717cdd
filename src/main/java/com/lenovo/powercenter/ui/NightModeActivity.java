package com.lenovo.powercenter.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.support.PowerOnOffSetting;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.powercenter.ui.gadget.SmartSpinnerAdapter;
import com.lenovo.powercenter.utils.PowerLog;

/**
 * Activity of the night mode <br>
 * setting a time range and the mode used in it <br>
 */
public class NightModeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * This id is passed to showDialog() and matched in onCreateDialog().
	 */
	private static final int DIALOG_ID_NIGHT_MODE_TIMING_PICKER = 2;
	/**
	 * The Activity stores its managed dialogs under this key. It is removed before
	 * super.onCreate(), so after recreation the picker dialog is not restored and opens only
	 * through onClick().
	 */
	private static final String SAVED_DIALOGS = "android:savedDialogs";
	
	private ModeSettings mModeSetting;
	
	/** 返回图标  */
	private ImageView mReturnButton;
	private String mNightModeEndTime = null;
	/** Night mode switch button */ 
	private PowerCheckBoxPreference mNightModeItem = null;
	/**   夜间模式时间选择范围的文本 */
	private TextView mNightModeRange = null;
	/** 仅用于夜间模式的mode调节 */
	private Spinner mNightModeSpin = null;
	private SmartSpinnerAdapter mNightModeSpinAdapter = null;
	private String mNightModeStartTime = null;
	/**   当用户需要修改夜间模式触发的时间段时的结束时间选择界面  */
	private TimePicker mTimePickerEndtime = null;
	/**   当用户需要修改夜间模式触发的时间段时的起始时间选择界面  */
	private TimePicker mTimePickerStarttime = null;
	/**   用户需要修改夜间模式触发的时间段时的时间选择窗口  */
	private View mTimePickerView = null;
	
	/** 
	 * The spinner's ItemSelectedListener is bound only once, in the first
	 * onResume(), after the config has been loaded, because the listener
	 * calls updateNightModeConfig() as soon as an item gets selected.
	 */
	private boolean mIsFirstInit = true;
	/**
	 * Kept so onPause() can cancel the dialog.
	 */
	private Dialog timePickerDialog = null;
	
	/**
	 * initialize, bind data, initialize widgets
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		// This must run before super.onCreate(), which is where the saved dialogs would be
		// restored.
		if (savedInstanceState != null)
			savedInstanceState.remove(SAVED_DIALOGS);
		
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2130903092);
		
		mReturnButton = (ImageView)findViewById(R.id.power_settings_back);
		
		// Spinners， 应该根据spin style定义选择项
		mNightModeSpin = (Spinner)findViewById(R.id.night_mode_spin);
		// The adapter variant depends on power on/off support. getModeIndex() and
		// getSelectedMode() map between mode ids and spinner positions.
		if (PowerOnOffSetting.isSupportPowerOnOff(this)) {
			mNightModeSpinAdapter = new SmartSpinnerAdapter(this,2);
		} else {
			mNightModeSpinAdapter = new SmartSpinnerAdapter(this,1);
		}
		mNightModeSpin.setAdapter(mNightModeSpinAdapter);
		
		mNightModeRange = (TextView)findViewById(R.id.night_mode_range);
		// Time Pickers
		mTimePickerView = getLayoutInflater().inflate(2130903133, null);
		mTimePickerStarttime = (TimePicker)mTimePickerView.findViewById(R.id.begin_time_picker);;
		mTimePickerEndtime = (TimePicker)mTimePickerView.findViewById(R.id.end_time_picker);
		mNightModeItem = (PowerCheckBoxPreference)findViewById(R.id.night_mode_cb);

    	// 24小时制
    	mTimePickerStarttime.setIs24HourView(true);
    	mTimePickerEndtime.setIs24HourView(true);
		
		mNightModeRange.setOnClickListener(this);
		mReturnButton.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		// to avoid leak of dialog window
		if (timePickerDialog != null) {
			// Cancelled here so no dialog window outlives the activity.
			timePickerDialog.cancel();
		}
		super.onPause();
	}
	
	/**
	 * DESCR:
	 *   load power save mode strategy
	 */
	@Override
	protected void onResume()
    {
        super.onResume();
        // The config is reloaded on every resume. Attaching the listener only after the first load
        // keeps the initial setSelection() from writing the config back.
        loadConfigFromPrefs();
        if (mIsFirstInit) {
        	mIsFirstInit = false;
            setOnItemSelectedListener();
        }
    }
    		
	/**
	 * Bind Smart mode spinner the an item listener
	 * NOTE: here it is called in onResume(), but not in onCreate(), so that
	 * 	   it is bound after the TimePicker-s are updated
	 */
	private void setOnItemSelectedListener() {
		mNightModeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				PowerLog.d("SmartSettingActivity", "setOnItemSelectedListener  position = " + position);
				updateNightModeConfig();
				return;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		return;
	}
	
	private void loadConfigFromPrefs() {
            // ------------- load smart mode config ------------- //
            // begin with night mode
		mModeSetting = new ModeSettings(this);
		ModeSettings.NightModeConfig nightConfig = mModeSetting.getNightModeConfig();
		int nightModeId = nightConfig.getModeType();
		int startHour = nightConfig.getStartHour();
		int startMinute = nightConfig.getStartMin();

		int endHour = nightConfig.getEndHour();
		int endMinute = nightConfig.getEndMin();

		// For mode type 5, enabled power on/off times replace the stored ones. time[0] and time[1]
		// become the end, and time[2] and time[3] the start. This matches updateShutdownMode(),
		// which writes the end as the power-on time and the start as the power-off time.
		if (5 == nightConfig.getModeType()) {
			int[] time;
			if (PowerOnOffSetting.isPowerOnOffEnable(this,
					1)) {
				time = PowerOnOffSetting.getPowerOnOffTime(this);
				endHour = time[0];
				endMinute = time[1];
			}
			if (PowerOnOffSetting.isPowerOnOffEnable(this,
					2)) {
				time = PowerOnOffSetting.getPowerOnOffTime(this);
				startHour = time[2];
				startMinute = time[3];
			}
		}
		
		// initialize TimePickers
		updateTimePicker(startHour, startMinute, mTimePickerStarttime);
		updateTimePicker(endHour, endMinute, mTimePickerEndtime);
		
		// The text form is "H:MM" with the hour unpadded. For example, 7 and 5 give "7:05", and 23
		// and 30 give "23:30".
		mNightModeStartTime = updateTimerPickerText(mTimePickerStarttime);
		mNightModeEndTime = updateTimerPickerText(mTimePickerEndtime);
		mNightModeRange.setText(getString(2131099871, mNightModeStartTime, mNightModeEndTime));
		// 根据每个mode的style，updateModeSpinnerWithModeText
		updateModeSpinner(mNightModeSpinAdapter.getModeIndex(nightModeId), mNightModeSpin);
	}
    
	/**
	 * 更新时间滑轮显示值
	 * @param hour 
	 * @param mimute
	 * @param tp
	 */
	private void updateTimePicker(int hour, int mimute, TimePicker tp)
	{
    	tp.setCurrentHour(hour);
        tp.setCurrentMinute(mimute);
	}

    /**
     * 更新时间滑轮选择值
     * @param tp
     * @return the selected time as "H:MM"
     */
    private String updateTimerPickerText(TimePicker tp)
    {
        // 更新TextView显示时间
        tp.clearFocus();
        StringBuilder tmpString = new StringBuilder();
        tmpString.append(tp.getCurrentHour()).append(":").append(convertDigits(tp.getCurrentMinute()));
        return tmpString.toString();
    }

    private String convertDigits(int digit)
    {
    	// Single digits are padded: 5 becomes "05". Values of 10 and up are unchanged.
    	if (digit < 10) {
    		return "0" + digit;
    	} else {
    		return String.valueOf(digit);
    	}
    }
    
    /**
     * 根据模式值在mode spinner上的显示
     */
    private void updateModeSpinner(int position, Spinner spinner)
    {
    	// false means the selection changes without animation.
    	spinner.setSelection(position, false);
    }
    
    /**
     * IMPORTANT: the single interface to update & to write smart mode 
     * 
     * DESCR: normal entrance to update & to write smart mode, eg. night mode
     * as long as mNightModeStartTime, mNightModeEndTime, mNightModeSpin are
     * not null.
     */
    private void updateNightModeConfig() {
    	// The times come from the saved strings, not the pickers, so only confirmed times are
    	// written.
    	int mode = mNightModeSpinAdapter.getSelectedMode(mNightModeSpin.getSelectedItemPosition());
    	
    	// write data to mode settings
    	mModeSetting.setNightModeConfig(mNightModeStartTime, mNightModeEndTime, mode);
    	
    	// 更新关机-开机设置
        updateShutdownMode();
    }
    
    /**
     * Call this method in #updateNightModeConfig to update its related 
     * shutdown mode
     */
    private void updateShutdownMode() {
    	// since only night mode can be auto-shut-down
        ModeSettings.NightModeConfig config = mModeSetting.getNightModeConfig();
        
        // The config is read back after writing. A power on/off schedule is kept only for mode 5
        // with the night mode switch on; every other case disables it.
        if (5 == config.getModeType() && mModeSetting.getNightModeSwitchOn()) {
            // 夜间模式，如果选择自动"关机-开机"，需要更新的问题
            PowerOnOffSetting.setPowerOnTime(this, config.getEndHour(), config.getEndMin());
            PowerOnOffSetting.setPowerOffTime(this, config.getStartHour(), config.getStartMin());
        } else {
            PowerOnOffSetting.disablePowerOnOff(this);
        }
    }
	
	/**
	 * 夜间模式时间调节
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.power_settings_back:
			finish();
			break;
		// "夜间模式"设置
		case R.id.night_mode_range: {
			// The dialog is created once through onCreateDialog(). Later calls reuse it, and the
			// pickers keep their values between showings.
			showDialog(DIALOG_ID_NIGHT_MODE_TIMING_PICKER);
		}
			break;

		default:
			break;
		}
	}

	/**
	 * 根据id类型创建Dialog
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {

		Dialog alertDialog = null;

		switch (id) {
		case DIALOG_ID_NIGHT_MODE_TIMING_PICKER: {
			// The reference is stored for onPause().
			timePickerDialog = createTimePickerDialog();
			alertDialog = timePickerDialog;
		}
			break;

		default:
			alertDialog = super.onCreateDialog(id, args);
		}

		return alertDialog;
	}

	/**
	 * 创建时间滑轮dialog
	 */
	private Dialog createTimePickerDialog() {
		// One listener serves both buttons and switches on the button id.
		DialogInterface.OnClickListener listener = new TimePickerListener();
		return new AlertDialog.Builder(this).setTitle(getString(2131099850))
				.setView(mTimePickerView).setPositiveButton(getString(2131099651), listener)
				.setNegativeButton(getString(2131099652), listener).create();
	}

	/** 监听提示框上的按钮事件 **/
	private final class TimePickerListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface aDialog, int aWhichButton) {
			switch (aWhichButton) {
			case DialogInterface.BUTTON_POSITIVE:
				// 确定按钮
			        
		        mNightModeStartTime = updateTimerPickerText(mTimePickerStarttime);
		        mNightModeEndTime = updateTimerPickerText(mTimePickerEndtime);
		        
		    	// updates dialog's TextView
		    	mNightModeRange.setText(getString(2131099871, mNightModeStartTime, mNightModeEndTime));
				// The config is written before the refresh broadcast goes out.
				updateNightModeConfig();
		        //refresh ui
            	sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
				
				break;
				
			case DialogInterface.BUTTON_NEGATIVE: {
				// the pickers may have been changed before the dialog was dismissed;
				// restore them from the last saved text values
				if (TextUtils.isEmpty(mNightModeStartTime)
						|| TextUtils.isEmpty(mNightModeEndTime)
						|| mNightModeStartTime.length() < 4 || mNightModeEndTime.length() < 4) {
					;
				} else {
					// restore old time values	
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
			}
				break;
			// No neutral button is set on this dialog.
			case DialogInterface.BUTTON_NEUTRAL:
                break;
			}
		}
	}
	
}
