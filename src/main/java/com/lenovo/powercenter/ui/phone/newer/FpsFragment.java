/*
 * Shows the fps layout with the checkbox of its power-engine fps preference hidden; layoutId is
 * set in onCreate, which the fragment lifecycle runs before onCreateView obtains curView from the
 * base class.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class FpsFragment extends BaseAppFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.fps;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		curView = super.onCreateView(inflater, container, savedInstanceState);
		PowerCheckBoxPreference cp = (PowerCheckBoxPreference) curView.findViewById(R.id.preference_power_engine_fps);
		cp.setCheckBoxVisiblity(false);
		return curView;
	}

}
