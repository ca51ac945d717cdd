/*
 * Fragment form of the smart-screen settings that edits the ModeInfo held by the host
 * PowerEngineFragmentTabActivity instead of its own copy. onCreate loads the current mode's info
 * into the host. onCreateView wires three checkboxes. Each click writes 1 or 0 into a smartScreen
 * field, reports it and passes the updated info to the host through updateActivityData. This
 * fragment saves nothing itself. onResume sets each row's visibility from the mAppAdapter flags
 * and syncs the checkboxes from the host's data.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.util.PowerSettings;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class SmartScreenFragment extends BaseAppFragment {

    private PowerCheckBoxPreference preference_setttings_screen_smart_brightness;
    private PowerCheckBoxPreference preference_setttings_screen_auto_parameters;
    private PowerCheckBoxPreference preference_setttings_sms_blocker_parameters;
    private ImageView mReturnButton = null;
    private Context mContext = null;
    /**
     * The host must be a PowerEngineFragmentTabActivity, or the cast in onCreate throws
     * ClassCastException.
     */
    private PowerEngineFragmentTabActivity mActivity;
    private StatsReporter mLPSReaper;
    protected PowerSettings mAppAdapter;
    protected ModeSettingsHelper mSettingsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (PowerEngineFragmentTabActivity ) getActivity();
        // Set in onCreate, which runs before onCreateView hands off to the base class.
        layoutId = R.layout.smart_screen_new;
        mContext = getActivity();
        mAppAdapter = SettingsManager.getInstance().settings;
        mSettingsHelper = new ModeSettingsHelper(mContext);
        int modeId = mSettingsHelper.getCurrentMode();
        // Replaces the host's ModeInfo with the freshly loaded current mode every time this
        // fragment is created.
        mActivity.mModeInfo = mSettingsHelper.openLocationSettings(modeId);

    }
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        curView = super.onCreateView(inflater, container, savedInstanceState);
        // Taken from the singleton here so it is ready before any click can use it.
        mLPSReaper = StatsReporter.getInstance();
        mLPSReaper.reportLaunchScreenSetting();
        preference_setttings_screen_smart_brightness = (PowerCheckBoxPreference) curView.findViewById(R.id.preference_setttings_screen_smart_brightness);
        preference_setttings_screen_auto_parameters = (PowerCheckBoxPreference) curView.findViewById(R.id.preference_setttings_screen_auto_parameters);
        preference_setttings_sms_blocker_parameters = (PowerCheckBoxPreference) curView.findViewById(R.id.preference_setttings_sms_blocker_parameters);
        // When all three flags are off, onResume hides every row, so a toast is shown instead.
        if (!mAppAdapter.cleanupControl && !mAppAdapter.lowPowerMode && !mAppAdapter.soiSupported) {
            PowerLog.showToast("未能获取root,此功能无法支持");
        }
        preference_setttings_screen_smart_brightness.setOnClickListener(this);
        preference_setttings_screen_auto_parameters.setOnClickListener(this);
        preference_setttings_sms_blocker_parameters.setOnClickListener(this);
        return curView;
    }
  
    @Override
    public void onClick(View v1) {
        super.onClick(v1);
        switch (v1.getId()) {
            case R.id.preference_setttings_screen_smart_brightness:
                preference_setttings_screen_smart_brightness
                        .setChecked(!preference_setttings_screen_smart_brightness.isChecked());

                final boolean isCheckedmBrightness = preference_setttings_screen_smart_brightness.isChecked();

                // Updates the field, reports it, then pushes the same ModeInfo to the host through
                // the base field cast to the host type.
                mActivity.mModeInfo.configSettings.smartScreen.smartBrightness = ((isCheckedmBrightness) ? 1 : 0);
                mLPSReaper.reportAutoBrightnessConfig(mActivity.mModeInfo.configSettings.smartScreen.smartBrightness == 1);
                ((PowerEngineFragmentTabActivity)mPowerEngineFragmentTabActivity).updateActivityData(mActivity.mModeInfo);
                break;
            case R.id.preference_setttings_screen_auto_parameters:
                preference_setttings_screen_auto_parameters
                        .setChecked(!preference_setttings_screen_auto_parameters.isChecked());

                final boolean isSmartBackLightChecked = preference_setttings_screen_auto_parameters.isChecked();

                mActivity.mModeInfo.configSettings.smartScreen.smartBacklight = ((isSmartBackLightChecked) ? 1 : 0);
                mLPSReaper.reportScreenTimeoutConfig(mActivity.mModeInfo.configSettings.smartScreen.smartBacklight == 1);
                ((PowerEngineFragmentTabActivity)mPowerEngineFragmentTabActivity).updateActivityData(mActivity.mModeInfo);
                break;
            case R.id.preference_setttings_sms_blocker_parameters:
                preference_setttings_sms_blocker_parameters
                        .setChecked(!preference_setttings_sms_blocker_parameters.isChecked());

                final boolean isSmsBlockerChecked = preference_setttings_sms_blocker_parameters
                        .isChecked();

                // Here the host is updated before the report; both read the same field, so the
                // order does not change the reported value.
                mActivity.mModeInfo.configSettings.smartScreen.smsBlocker = ((isSmsBlockerChecked) ? 1 : 0);
                ((PowerEngineFragmentTabActivity)mPowerEngineFragmentTabActivity).updateActivityData(mActivity.mModeInfo);
                mLPSReaper.reportSmsBlockerConfig(mActivity.mModeInfo.configSettings.smartScreen.smsBlocker == 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Visibility follows the global flags; the checked states follow the host's ModeInfo,
        // which may have changed while the fragment was paused.
        super.onResume();
        preference_setttings_screen_smart_brightness
                .setVisibility(mAppAdapter.cleanupControl ? View.VISIBLE : View.GONE);
        preference_setttings_screen_auto_parameters
                .setVisibility(mAppAdapter.lowPowerMode ? View.VISIBLE : View.GONE);
        preference_setttings_sms_blocker_parameters.setVisibility(!mAppAdapter.soiSupported ? View.GONE : View.VISIBLE);
        refreshBtnStatus();
    }

    /**
     * A box is checked only when its field is exactly 1.
     */
    private void refreshBtnStatus() {
        preference_setttings_screen_smart_brightness
                .setChecked(mActivity.mModeInfo.configSettings.smartScreen.smartBrightness == 1);

        preference_setttings_screen_auto_parameters
                .setChecked(mActivity.mModeInfo.configSettings.smartScreen.smartBacklight == 1);
       
        preference_setttings_sms_blocker_parameters
                .setChecked(mActivity.mModeInfo.configSettings.smartScreen.smsBlocker == 1);
    }
}
