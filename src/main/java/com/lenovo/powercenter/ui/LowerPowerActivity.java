/*
 * Shows two spinners, one for the low-battery threshold and one for the mode to use at that
 * threshold. onCreate binds the views and adapters. Each onResume reads the stored config through
 * a new ModeSettings and sets both selections without animation. Only the first resume attaches
 * the listeners, which pass each later change to that ModeSettings' setters. The back image
 * finishes the activity.
 */
package com.lenovo.powercenter.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.ModeSettings.LowPowerModeConfig;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.powercenter.ui.gadget.SmartSpinnerAdapter;

/**
 * Lets the user pick the low-battery threshold and the mode to use.
 */
public class LowerPowerActivity extends BaseActivity implements OnClickListener {
	private Spinner mLowPowerModeSpin = null;
	private Spinner mLowPowerValueSpin = null;
	private PowerCheckBoxPreference mLowPowerModeItem = null;
	/**
	 * True until the first onResume has attached the selection listeners.
	 */
	private boolean mIsFirstInit = true;
	private RelativeLayout mLowCapacityLayout = null;
	private RelativeLayout mLowCapacityModeLayout = null;
	private ModeSettings mModeSetting;
	/**
	 * Maps mode types to spinner positions when loading, and positions to modes when the user
	 * picks one.
	 */
	private SmartSpinnerAdapter mLowePowerModeSpinAdapter;
	private ImageView mReturnButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after content has
		// been added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lower_power);

		mReturnButton=(ImageView)findViewById(R.id.bottom_back);
		mLowCapacityLayout = (RelativeLayout)findViewById(R.id.low_battery_display);
		mLowCapacityModeLayout = (RelativeLayout)findViewById(R.id.low_battery_mode);
		mLowPowerValueSpin = (Spinner) findViewById(R.id.spin_low_power);
		String[] Values = getResources().getStringArray(R.array.low_power_values);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(LowerPowerActivity.this,
				R.layout.spinner_item, Values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLowPowerModeSpin = (Spinner) findViewById(R.id.spin_save_power_low);
		mLowPowerValueSpin.setAdapter(adapter);
		mLowePowerModeSpinAdapter = new SmartSpinnerAdapter(LowerPowerActivity.this, 0);
		mLowPowerModeSpin.setAdapter(mLowePowerModeSpinAdapter);
		
		mReturnButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the spinners always reflect the stored settings and
		// mModeSetting is a fresh instance.
		loadConfigFromPrefs();
		
		// Listeners are attached only once, after the first load has already set the spinners from
		// the stored values.
		if (mIsFirstInit) {
			// Cleared before the listeners are attached, so later resumes skip this block.
			mIsFirstInit = false;			
			setOnItemSelectedListener();
		}
	}

	private void setOnItemSelectedListener() {
		mLowPowerValueSpin.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
				// Writes through the current mModeSetting, which loadConfigFromPrefs replaces on
				// each resume.
				mModeSetting.setLowConfigPowerValue(getSpinnerLowValue(pos));
	
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		mLowPowerModeSpin.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
				// getSelectedMode turns the chosen position into the mode value given to the
				// setter.
				mModeSetting.setLowConfigModeValue(mLowePowerModeSpinAdapter.getSelectedMode(pos));
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Maps index 0, 1, 2 to 10, 20, 30 and any other index to 0. This order must match
	 * R.array.low_power_values and updateLowPowerValueSpinner.
	 */
	private int getSpinnerLowValue(int itemIndex) {
		// For example, itemIndex 1 gives 20. An index of 3 or more, or a negative one, reaches the
		// default and returns 0.
		int pos = itemIndex;
		int LowParamValue = 0;
		switch (pos) {
		case 0:
			LowParamValue = 10;
			break;
		case 1:
			LowParamValue = 20;
			break;
		case 2:
			LowParamValue = 30;
			break;
		default:
			break;
		}
		return LowParamValue;
	}
	
	private void loadConfigFromPrefs() {
		// Each load builds a new instance, so the listeners always write through the most recent
		// one.
		mModeSetting = new ModeSettings(this);
		LowPowerModeConfig lowConfig = mModeSetting.getLowPowerModeConfig();
		
		final int value = lowConfig.getValue();
		final int lowMode = lowConfig.getModeType();
		
		updateLowPowerValueSpinner(value);
		// The stored mode type is first turned into a position by the adapter, then selected.
		updateModeSpinner(mLowePowerModeSpinAdapter.getModeIndex(lowMode), mLowPowerModeSpin);
	}

	/**
	 * A stored value other than 10, 20 or 30 leaves the current selection unchanged.
	 */
	public void updateLowPowerValueSpinner(int lowValue) {
		// For example, a stored 20 selects position 1, which getSpinnerLowValue maps back to 20.
		switch (lowValue) {
		case 10:
			mLowPowerValueSpin.setSelection(0,false);
			break;
		case 20:
			mLowPowerValueSpin.setSelection(1,false);
			break;
		case 30:
			mLowPowerValueSpin.setSelection(2,false);
			break;
		}
	}

	private void updateModeSpinner(int position, Spinner spinner) {
		// Passing false selects the item without animating.
		spinner.setSelection(position,false);
	}

	@Override
	public void onClick(View arg0) {
		// Only the back image is registered with this listener, so any other id does nothing.
		switch (arg0.getId()) {
		case R.id.bottom_back:
			finish();
			break;
		}
	}
}
