/*
 * Shows three entries that open the smart screen, app clearing and timed disconnect screens, each
 * labeled with a count or score taken from the inherited mModeInfo. refreshTaskData runs the base
 * refresh first, then recomputes those numbers and caches the timer switcher from the app config,
 * which onPause writes back through mSettingsHelper. getInfo hands the same ModeInfo to the
 * shortcut fragment, which edits it in place.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.os.Bundle;
import android.view.View;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.AppConfig;
import com.lenovo.powercenter.settings.ModeInfo;
import com.lenovo.powercenter.settings.TimerSwitcher;
import com.lenovo.powercenter.util.PowerLog;

public class CustomSettingsActivity extends SettingBaseActivity {
	private TimerSwitcher mTimerSwitcher ;
	private AppConfig mAppConfig;
	private PreferenceText setttings_cut_connect;
	private PreferenceText setttings_screen;
	private PreferenceText setttings_app;
	private int smartScreen = 0;
	private int smartApp = 0;
	private int smartCut = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_mode_setting);
		findViewById(R.id.return_button).setOnClickListener(this);
		setttings_screen = (PreferenceText) findViewById(R.id.setttings_screen);
		setttings_app = (PreferenceText) findViewById(R.id.setttings_app);
		setttings_cut_connect = (PreferenceText) findViewById(R.id.setttings_cut_connect);
		setttings_screen.setOnClickListener(this);
		setttings_app.setOnClickListener(this);
		setttings_cut_connect.setOnClickListener(this);
	}

	/**
	 * Must run after the base refresh so that the counts come from the current mModeInfo.
	 */
	private void getData() {
		smartScreen = mModeInfo.configSettings.smartScreen.countEnabledFeatures();
		smartApp = mModeInfo.configSettings.smartApp.computeScore();
		smartCut = mModeInfo.configSettings.smartCut.computeScore();
		
	}


	@Override
	public void refreshTaskData() {
		super.refreshTaskData();
		getData();
		// The screen entry is hidden when no smart screen feature is enabled.
		if (mModeInfo.configSettings.smartScreen.hasAnyFeatureEnabled()) {
			setttings_screen.setVisibility(View.VISIBLE);
			setttings_screen.setStatus(smartScreen);
		} else {
			setttings_screen.setVisibility(View.GONE);
		}
		setttings_app.setStatus(smartApp);
		setttings_cut_connect.setStatus(smartCut);

		mAppConfig = mSettingsHelper.getAppConfig();
		// onPause reads this field, so it relies on refreshTaskData having run before the pause.
		mTimerSwitcher = mAppConfig.timerSwitcher;


	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_button:
			finish();
			break;
		case R.id.setttings_app:
			gotoActivityWithAction(AppDeepClearActivity.class,"fromcustom");
			break;
		case R.id.setttings_screen:
			gotoActivityWithAction(SmartScreenActivity.class,"fromcustom");
			break;
		case R.id.setttings_cut_connect:
            gotoActivityWithAction(TimeOutCutFragmentTabActivity.class,"fromcustom");
			break;

		default:
			break;
		}


	}

	/**
	 * Returns the live object, so the fragment's changes land directly in this activity's
	 * ModeInfo.
	 */
	public ModeInfo getInfo() {
		return mModeInfo;
	}
	@Override
	protected void onPause() {
		super.onPause();
		PowerLog.logIfEnabled("Timing mode switch ", "start timing in CustomSettingsActivity");
		mSettingsHelper.setTimingSwitch(mTimerSwitcher.isOn);
	}
}
