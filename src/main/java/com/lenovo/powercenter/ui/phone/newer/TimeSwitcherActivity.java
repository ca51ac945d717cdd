/*
 * Edits the scheduled mode switch: an on/off toggle, start and end times on two 24-hour pickers,
 * and a target mode chosen among three ModeCheckBox entries with ids 3, 101 and 102.
 * refreshTaskData loads AppConfig and fills the widgets. The toggle and the picker callbacks then
 * write into mTimerSwitcher, which is the same object as mAppConfig.timerSwitcher. storeTaskData
 * saves the whole AppConfig and sets the timing switch, and onPause pushes isOn again.
 * mTimerSwitcher is assigned only in refreshTaskData, so that method must run before the toggle is
 * clicked or onPause runs.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.AppConfig;
import com.lenovo.powercenter.settings.TimerSwitcher;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.ui.gadget.ModeCheckBox;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class TimeSwitcherActivity extends BaseActivity implements TimePicker.OnTimeChangedListener {
	private LinearLayout linearlayout;
	private TimePicker timePicker_start, timePicker_end;
	
	private ModeCheckBox switcher_target_super,switcher_target_flight, switcher_target_custom;

	private TimerSwitcher mTimerSwitcher;
	private AppConfig mAppConfig;
	
	private PowerCheckBoxPreference time_switcher_ctrl = null;
	
	private RelativeLayout layout_switcher_target;
	private TextView txt_timer_target;						// timer switch target
	
	private ImageView mPopOrUpList;
	private TimePicker.OnTimeChangedListener nullListener;
	private ModeClickListener mClickLisenter = null;
	private RelativeLayout layout_smart_cut_time = null;
	
	private String start_time, endtime;
	private int targetmode;
	/**
	 * Sets the label from mSettingsHelper.setScreenOffTimeout(targetId) and checks exactly one
	 * box; for example, 101 checks the flight box and clears the other two. Any other id updates
	 * the label but leaves the boxes unchanged.
	 */
	private void updateModeCheckers(int targetId) {
		txt_timer_target.setText(mSettingsHelper.setScreenOffTimeout(targetId));		
		switch(targetId) {
			case 3:
				switcher_target_super.setChecked(true);
				switcher_target_flight.setChecked(false);
				switcher_target_custom.setChecked(false);								
				break;
			case 101:
				switcher_target_super.setChecked(false);
				switcher_target_flight.setChecked(true);
				switcher_target_custom.setChecked(false);								
				break;	
			case 102:
				switcher_target_super.setChecked(false);
				switcher_target_flight.setChecked(false);
				switcher_target_custom.setChecked(true);								
				break;	
		}		
	}
	/**
	 * The target is written both to the settings helper and to the in-memory config. The config
	 * copy reaches storage when storeTaskData saves mAppConfig.
	 */
	private void updateTimeSwitchTarget(int targetId) {
		Log.d("UI_jdoe", "TimeSwitcherActivity updateTimeSwitchTarget() target:" + targetId);
		mSettingsHelper.setModeSwitchTarget(targetId);
		mAppConfig.timerSwitcher.target = targetId;
		Log.d("UI_jdoe", "TimeSwitcherActivity updateTimeSwitchTarget() mTimerSwitcher.target:" + mAppConfig.timerSwitcher.target);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_switcher);
		mLPSReaper.reportLaunchScheduleSwitch();
		// title bar buttons
		findViewById(R.id.return_button).setOnClickListener(this);
		// ctrl button and option parts		
		time_switcher_ctrl = (PowerCheckBoxPreference) findViewById(R.id.time_switcher_ctrl);
		time_switcher_ctrl.setOnClickListener(this);
		layout_switcher_target = (RelativeLayout) (RelativeLayout) findViewById(R.id.layout_switcher_target);
		layout_switcher_target.setOnClickListener(this);		
		mPopOrUpList = (ImageView)findViewById(R.id.pop_up_list);		
		mPopOrUpList.setOnClickListener(this);
		// A tag of 1 means the list is expanded and shows the up arrow. The pop_up_list branch of
		// onClick flips the tag between 1 and 0.
		mPopOrUpList.setTag(1);
		txt_timer_target = (TextView)findViewById(R.id.txt_timer_target);
		
		layout_smart_cut_time = (RelativeLayout) findViewById(R.id.layout_smart_cut_time);
		
		linearlayout = (LinearLayout) findViewById(R.id.linearlayout);
		timePicker_start = (TimePicker) findViewById(R.id.timePicker_start);
		timePicker_end = (TimePicker) findViewById(R.id.timePicker_end);
		
		// In 24-hour mode, hourOfDay arrives as 0 to 23 and is stored unchanged.
		timePicker_start.setIs24HourView(true);
		timePicker_end.setIs24HourView(true);
		
		// These listeners are registered before refreshTaskData has loaded mTimerSwitcher, which
		// is why onTimeChanged checks it for null.
		timePicker_start.setOnTimeChangedListener(this);
		timePicker_end.setOnTimeChangedListener(this);
		
		// init popup check box
		switcher_target_super = (ModeCheckBox) findViewById(R.id.switcher_target_super1);
		switcher_target_flight = (ModeCheckBox) findViewById(R.id.switcher_target_flight1);
		switcher_target_custom = (ModeCheckBox) findViewById(R.id.switcher_target_custom1);		
		
		mClickLisenter = new ModeClickListener();		
		// The indicator is the id that each box passes to ModeClickListener and that
		// updateModeCheckers switches on.
		switcher_target_super.setIndicator(3);
		switcher_target_flight.setIndicator(101);
		switcher_target_custom.setIndicator(102);
		
		switcher_target_super.regClickListener(mClickLisenter);
		switcher_target_flight.regClickListener(mClickLisenter);
		switcher_target_custom.regClickListener(mClickLisenter);
				
		// Tapping the target label behaves the same as tapping the arrow icon.
		txt_timer_target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopOrUpList.performClick();
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.return_button:
			this.finish();
			break;
		case R.id.time_switcher_ctrl:
			// The preference is flipped by hand and then read back. The new state goes into
			// mTimerSwitcher, and statusChange shows or hides the time pickers.
			time_switcher_ctrl.setChecked(!time_switcher_ctrl.isChecked());
			boolean curstatus = time_switcher_ctrl.isChecked();
			mTimerSwitcher.isOn = curstatus;
			statusChange();
			//设置定时预强开关的时候调用
			mLPSReaper.reportScheduleSwitchConfig(mTimerSwitcher.isOn);
			break;				
		case R.id.pop_up_list:
			// toggle the target mode list
			if (Integer.parseInt(mPopOrUpList.getTag().toString()) == 1) {
				switcher_target_super.setVisibility(View.GONE);	
				switcher_target_flight.setVisibility(View.GONE);
				mPopOrUpList.setTag(0);		
				mPopOrUpList.setImageResource(R.drawable.down_arrow_icon);				
			} else {
				switcher_target_super.setVisibility(View.VISIBLE);
				switcher_target_flight.setVisibility(View.VISIBLE);
				mPopOrUpList.setTag(1);	
				mPopOrUpList.setImageResource(R.drawable.up_arrow_icon);					
			}				
			break;
		}
	}

	public void statusChange(){
		if (time_switcher_ctrl.isChecked()){
			linearlayout.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the pickers' space in the layout, unlike GONE.
			linearlayout.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void refreshTaskData() {
		super.refreshTaskData();
		mAppConfig = mSettingsHelper.getAppConfig();
		this.mTimerSwitcher = mAppConfig.timerSwitcher;
		// The widgets are filled from a copy because each setCurrentHour or setCurrentMinute fires
		// onTimeChanged, which writes into mTimerSwitcher. For example, setting the start hour
		// sends the picker's old minute into startMinute before it would be read. The later minute
		// calls overwrite those interim values.
		TimerSwitcher mTimerSwitcherCopy = this.mTimerSwitcher.copy();
		
		timePicker_start.setCurrentHour(mTimerSwitcherCopy.startHour);
		timePicker_start.setCurrentMinute(mTimerSwitcherCopy.startMinute);
		timePicker_end.setCurrentHour(mTimerSwitcherCopy.endHour);
		timePicker_end.setCurrentMinute(mTimerSwitcherCopy.endMinute);
		time_switcher_ctrl.setChecked(mTimerSwitcherCopy.isOn);
		txt_timer_target.setText(mSettingsHelper.setScreenOffTimeout(mTimerSwitcherCopy.target));
		statusChange();
		
		Log.d("UI_jdoe", "TimeSwitcherActivity refreshTaskData() mSettingsHelper.getModeSwitchTarget():" + mSettingsHelper.getModeSwitchTarget());
		// The checkboxes follow getModeSwitchTarget, while the label above follows the stored
		// timerSwitcher.target.
		updateModeCheckers(mSettingsHelper.getModeSwitchTarget());	
	}

	@Override
	public void storeTaskData() {
		Log.d("UI_jdoe", "TimeSwitcherActivity storeTaskData()");
		// The edited object is put back into the config, the whole config is saved, and only then
		// is the timing switch set from isOn.
		mAppConfig.timerSwitcher = mTimerSwitcher;
		mSettingsHelper.saveAppConfig(mAppConfig);
		PowerLog.logIfEnabled("Timing mode switch ", "start timing in TimeSwitcherActivity");
		mSettingsHelper.setTimingSwitch(mTimerSwitcher.isOn);
		super.storeTaskData();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		switch (view.getId()) {
		case R.id.timePicker_start:
			if (mTimerSwitcher != null) {
				mTimerSwitcher.startHour = hourOfDay;
				mTimerSwitcher.startMinute = minute;
			}
			break;
		case R.id.timePicker_end:
			if (mTimerSwitcher != null) {
				mTimerSwitcher.endHour = hourOfDay;
				mTimerSwitcher.endMinute = minute;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PowerLog.logIfEnabled("Timing mode switch ", "start timing in TimeSwitcherAdvanceActivity");
		// isOn is pushed on every pause, not only when stored, using the mTimerSwitcher loaded in
		// refreshTaskData.
		mSettingsHelper.setTimingSwitch(mTimerSwitcher.isOn);
	}
	
	private class ModeClickListener implements ModeCheckBox.OnClickObserver {
		@Override
		public void clickCheckBox(int targetId) {
			Log.d("UI_jdoe", "TimeSwitcherActivity clickCheckBox modeId:" + targetId);

			switch(targetId) {
				case 3:
					// Choosing target 3 while mAppAdapter.enabled is false clears that box, shows
					// a notice and keeps the previous target. Otherwise the case falls into
					// default and the target is applied.
					if (!mAppAdapter.enabled) {
						switcher_target_super.setChecked(false); 
						mSettingsHelper.showSuperModeNotice();
						break;
					}
					// falls through when super mode is supported
				default:
					updateModeCheckers(targetId);
					updateTimeSwitchTarget(targetId);
					break;
			}	
		}

		@Override
		public void clickSummary(int targetId) {
			// Only ids 3, 101 and 102 are forwarded as if the checkbox itself was tapped; any
			// other id is ignored.
			switch(targetId) {
				case 3:
					clickCheckBox(targetId);
					break;					
				case 101:
					clickCheckBox(targetId);
					break;
				case 102:
					clickCheckBox(targetId);
					break;
			}
		}
		
		@Override
		public void clickTagIcon(int targetId) {
			switch(targetId) {
				// Only the custom target's tag icon does anything: it opens CustomSettingsActivity
				// with the action "fromcustom".
				case 102:
					gotoActivityWithAction(CustomSettingsActivity.class, "fromcustom");
					break;
			}
		}
    }	
}
