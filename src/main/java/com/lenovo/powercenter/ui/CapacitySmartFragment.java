/*
 * Shows the smart-settings entrance and opens the smart settings screen when it is tapped. A
 * pulsing tip pointer is animated until the user first taps the entrance; after that a saved
 * preference hides it for good. onViewCreated looks up the views and reads that preference before
 * onResume uses them. Each resume redraws the entrance to match the smart switch and saves the
 * entrance's on-screen position to the same preferences.
 */
package com.lenovo.powercenter.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.reaper.PowerLPSReaper;

public class CapacitySmartFragment extends Fragment implements OnClickListener {
  
	/**
	 * Loaded only while the entrance has never been tapped, so it stays null once the tip is no
	 * longer needed.
	 */
	private Animation mAnimation=null;
	private ModeSettings mModeSetting = null;
	private View mSmartEntrance=null;
	private SharedPreferences mSmartPrefs = null;
	private TextView mSmartTipPointer = null;
	/**
	 * Mirrors the saved has_open_smart_button flag; onClick sets it so the next resume hides the
	 * tip without re-reading preferences.
	 */
	private Boolean mSmartClicked;

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.capacity_smart_settings: {
		
			PowerLPSReaper.getInstance().clickSmartSettings();
			// Saved before the settings screen opens, so the tip stays hidden across restarts.
			Preferences.saveBoolean(mSmartPrefs.edit(), "has_open_smart_button", true);
			mSmartClicked=true;
			Intent intentToAdvanced = new Intent(getActivity(), SmartSettingNewActiviy.class);
			startActivity(intentToAdvanced);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_smart, container, false);
	 

		return root;
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();	
		
		// Cleared here, so a location update posted earlier that runs after the view is gone finds
		// it null and does nothing.
		mSmartEntrance = null;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		ModeSettings modSettings = new ModeSettings(getActivity());
		 // Registered again on every resume and cleared in onDestroy, so the application holds the
		 // activity only while this fragment lives.
		 PowerCenterApplication.getInstance().setActivity(getActivity());
		 boolean smartValue = modSettings.getSmartSettingCtrlSwitch();
		 mSmartEntrance.setBackgroundResource(smartValue ? R.drawable.ic_switch_side_on : R.drawable.ic_switch_side_off);
		 // Posted instead of called directly, so the position is read after pending layout passes
		 // and is not still zero.
		 mSmartEntrance.post(new UpdateRemainRunner());
		 showAnimationIfNeeded();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	
		PowerCenterApplication.getInstance().setActivity(null);
	}
	

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		mSmartEntrance = view.findViewById(R.id.capacity_smart_settings);		
		mSmartEntrance.setOnClickListener(this);
		mModeSetting = new ModeSettings(getActivity());
		mSmartTipPointer = (TextView) view.findViewById(R.id.smart_switch_tip_pointer);
		mSmartPrefs = getActivity().getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);	
		mSmartClicked = mSmartPrefs.getBoolean("has_open_smart_button", false) ;
		if (!mSmartClicked) {
			mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.smart_tip_anim);
		}	
		
	}

	/**
	 * Relies on onViewCreated having set mSmartClicked and mSmartTipPointer, which the fragment
	 * lifecycle does before onResume.
	 */
	private void showAnimationIfNeeded() {
		if (mSmartClicked) {
			mSmartTipPointer.setVisibility(View.GONE);
		} else if (mAnimation!=null){
			mSmartTipPointer.startAnimation(mAnimation);
		}
	}


    /**
     * Stores the x and y window coordinates under location2 and location3, in that order.
     */
    private void updateSmartSettingLocation() {
        if (mSmartEntrance != null) {
            int[] location = new int[] { 0, 0 };
            mSmartEntrance.getLocationInWindow(location);
            Preferences.saveInts(mSmartPrefs.edit(), new String[] {"location2", "location3"},
                    location);
        }
    }


	private class UpdateRemainRunner implements Runnable {

		@Override
		public void run() {
			updateSmartSettingLocation();
		}		
	}

	
}
