/*
 * Screen with a single checkbox for habit learning. onResume reads the current state from
 * ModeSettingsHelper into the checkbox. Each click flips the checkbox, records the new state in
 * status and reports it. onPause writes status back as 1 or 0.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.os.Bundle;
import android.view.View;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class SmartLearnActivity extends BaseActivity {

	private ModeSettingsHelper mSettingsHelper;
	private PowerCheckBoxPreference preference_setttings_study_and_cpu_study;
	/**
	 * Follows the checkbox and is the value persisted in onPause.
	 */
	private boolean status;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_learn_cpu);
		findViewById(R.id.return_button).setOnClickListener(this);
		preference_setttings_study_and_cpu_study = (PowerCheckBoxPreference) findViewById(R.id.preference_setttings_study_and_cpu_study);
		preference_setttings_study_and_cpu_study.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Created on every resume; onPause uses it, so onPause depends on onResume having run
		// first.
		mSettingsHelper = new ModeSettingsHelper(this);
		status = mSettingsHelper.isHabitLearnOn();
		preference_setttings_study_and_cpu_study.setChecked(status);
	}

	@Override
	public void onClick(View v1) {

		switch (v1.getId()) {
		case R.id.return_button:
			finish();
			break;
		case R.id.preference_setttings_study_and_cpu_study:
			// The checkbox is flipped by hand here; the click itself does not change its checked
			// state.
			preference_setttings_study_and_cpu_study
					.setChecked(!preference_setttings_study_and_cpu_study
							.isChecked());
			final boolean isCurChecked = preference_setttings_study_and_cpu_study
					.isChecked();
			status = isCurChecked;
			// Reported right away, but the setting itself is written only in onPause.
			mLPSReaper.reportConnectivityTimeoutConfig(status);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
      super.onPause();
      mSettingsHelper.setHabitLearn(status ? 1 : 0);
	}
}
