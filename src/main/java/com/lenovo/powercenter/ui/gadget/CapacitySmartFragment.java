/*
 * Fragment holding the smart-settings entrance. onViewCreated looks up the views and reads the
 * preference has_open_smart_button. Until that flag is set, each onResume runs an animation on a
 * tip pointer; the first tap stores the flag. Each onResume also sets the entrance background from
 * ModeSettingsHelper.isSmartSettingEnabled and posts a task that saves the entrance's window
 * coordinates. The fragment's activity is registered with PowerCenterApplication while the
 * fragment lives.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.Constants;

public class CapacitySmartFragment extends Fragment implements View.OnClickListener, Constants {

    private Animation mAnimation = null;
    private ModeSettingsHelper mSettingsHelper = null;
    private View mSmartEntrance = null;
    private SharedPreferences mSmartPrefs = null;
    /**
     * Read in onViewCreated and set by a tap. A tap hides the pointer only at the next onResume,
     * since showAnimationIfNeeded runs only there.
     */
    private Boolean mSmartClicked;
    private TextView mSmartTipPointer = null;

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.smart_settings:
                ComUtils.putBooleanPref(mSmartPrefs.edit(), "has_open_smart_button", true);
                mSmartClicked = true;
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.capacity_smart, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSmartEntrance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ModeSettingsHelper helper = new ModeSettingsHelper(getActivity());
        PowerCenterApplication.getInstance().setActivity(getActivity());
        // Relies on onViewCreated having run first to assign mSmartEntrance; after onDestroyView
        // it is null until the view is created again.
        mSmartEntrance.setBackgroundResource(helper.isSmartSettingEnabled() ? R.drawable.selector_smart_setting
                : R.drawable.selector_smart_setting_off);
        // Posted so the coordinates are read after layout; read earlier, getLocationInWindow can
        // return 0,0.
        mSmartEntrance.post(new UpdateLocationTask());
        showAnimationIfNeeded();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the registration made in onResume so the application does not keep the activity
        // after the fragment is gone.
        PowerCenterApplication.getInstance().setActivity(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSmartEntrance = view.findViewById(R.id.smart_settings);
        mSmartEntrance.setOnClickListener(this);
        mSettingsHelper = new ModeSettingsHelper(getActivity());
        mSmartTipPointer = (TextView) view.findViewById(R.id.smart_tip_pointer);
        mSmartPrefs = getActivity().getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
        mSmartClicked = mSmartPrefs.getBoolean("has_open_smart_button", false);
        if (!mSmartClicked) {
            // The animation is loaded only while the tip has never been tapped, so mAnimation
            // stays null otherwise.
            mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.smart_tip_anim);
        }
    }
    
    private void showAnimationIfNeeded() {
        if (mSmartClicked) {
            mSmartTipPointer.setVisibility(View.GONE);
        } else {
            if (mAnimation != null) {
                mSmartTipPointer.startAnimation(mAnimation);
            }
        }
    }

    private void updateSmartSettingLocation() {
        // Guards the posted task, which may run after onDestroyView has nulled the entrance.
        if (mSmartEntrance != null ) {
            int[] location = { 0, 0 };
            mSmartEntrance.getLocationInWindow(location);
            // Stores x under location2 and y under location3 in the same lenovopower_share
            // preferences.
            ComUtils.putIntPrefs(mSmartPrefs.edit(), new String[] { "location2", "location3" }, new int[] { location[0], location[1] });
        }
    }

    private class UpdateLocationTask implements Runnable {
        @Override
        public void run() {
            updateSmartSettingLocation();
        }
    }
}
