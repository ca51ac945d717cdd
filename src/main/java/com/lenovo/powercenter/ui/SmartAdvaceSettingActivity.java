/*
 * Shows one spinner of detecting times for the Bluetooth, Wi-Fi or GPS saving mode. The mode comes
 * from the suffix of the launching intent's action. Each selection turns the spinner position into
 * a time, stores it in ModeSettings and pushes it to the AdvancedPowerSavingTask singleton. On
 * create, the stored time for the mode is mapped back to a spinner position, which sets the
 * initial selection.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.utils.AdvancedPowerSavingTask;

public class SmartAdvaceSettingActivity extends Activity{
	private ImageView mReturnButton;
	private ModeSettings mModeSetting;
	private Spinner advancesetting;
	
	/**
	 * Stays -1 when the action matches no suffix; the page then neither loads nor saves a value.
	 */
	private int CURRENT_PAGE = -1;
	private static final int BTSAVE = 1;
	private static final int WIFISAVE = 2;
	private static final int GPSSAVE = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		String notifistr = getIntent().getAction();
		
		// Matched by suffix, so any action string ending this way selects the Bluetooth page.
		if (notifistr.endsWith("btsave_action")) {
			CURRENT_PAGE = BTSAVE;
		}else if (notifistr.endsWith("wifisave_action")) {
			CURRENT_PAGE = WIFISAVE;
		}else if (notifistr.endsWith("gpssave_action")) {
			CURRENT_PAGE = GPSSAVE;
		}
	
		mModeSetting = new ModeSettings(SmartAdvaceSettingActivity.this);
		setContentView(R.layout.smart_advace_setting);	
		
		mReturnButton = (ImageView) findViewById(R.id.smart_advance_return);
        mReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();  
            }
        });
        
      
		// The third argument is the layout resource used for each spinner item view.
		ArrayAdapter<CharSequence> adapterBT = ArrayAdapter.createFromResource(this,
				R.array.smart_detecting_times, 2130903134);

		advancesetting = (Spinner)findViewById(R.id.smart_advance_setting);
		advancesetting.setAdapter(adapterBT);
		adapterBT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Registered before setSelection below, so the listener is in place for the initial
		// selection.
		advancesetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
	        	// For example, position 1 gives 12, which is stored and sent to the running task.
	        	int times = getDetectingTimes(position);
	        	// The saved setting and the running task are updated together, so they keep the
	        	// same time.
	        	switch (CURRENT_PAGE) {
				case BTSAVE:
					mModeSetting.setBTTimer(times);
					AdvancedPowerSavingTask.getInstance().updateBTTimer(times);
					break;
				case WIFISAVE:
					mModeSetting.setWifiTimer(times);
					AdvancedPowerSavingTask.getInstance().updateWifiTimer(times);
					break;
				case GPSSAVE:
					mModeSetting.setGPSTimer(times);
					AdvancedPowerSavingTask.getInstance().updateGPSTimer(times);
					break;
				default:
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
    	});
        
        switch (CURRENT_PAGE) {
		case BTSAVE:
			advancesetting.setSelection(getIndexOfDetectingTimes(mModeSetting.getBTTimer()));
			break;
		case WIFISAVE:
			advancesetting.setSelection(getIndexOfDetectingTimes(mModeSetting.getWifiTimer()));
			break;
		case GPSSAVE:
			advancesetting.setSelection(getIndexOfDetectingTimes(mModeSetting.getGPSTimer()));
			break;
		default:
			break;
		}
	}
	
	

	/**
	 * Inverse of getDetectingTimes: 6, 12, 30 and 60 map to positions 0 to 3. Any other value,
	 * such as 45, falls back to position 2, so it shows as 30.
	 */
	private int getIndexOfDetectingTimes(int times) {
		int index = 2;
		switch (times) {
		case 6:
			index = 0;
			break;

		case 12:
			index = 1;
			break;	

		case 30:
			index = 2;
			break;

		case 60:
			index = 3;
			break;	

		default:
			index = 2;
			break;
		}		
		return index;
	}

	/**
	 * Positions 0 to 3 give 6, 12, 30 and 60, and anything else gives 30. This table and
	 * getIndexOfDetectingTimes pair with the spinner entries by position, so each must match the
	 * others' order.
	 */
	private int getDetectingTimes(int position) {
		int times = 30;
		switch (position) {
		case 0:
			times = 6;
			break;

		case 1:
			times = 12;
			break;	

		case 2:
			times = 30;
			break;

		case 3:
			times = 60;
			break;
	
		default:
			times = 30;
			break;
		}		
		return times;
	}
}
