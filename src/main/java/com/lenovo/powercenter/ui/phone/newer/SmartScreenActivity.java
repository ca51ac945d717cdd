/*
 * Smart-screen settings screen built on SettingBaseActivity. Three checkboxes map to the
 * smartBrightness, smartBacklight and smsBlocker fields of mModeInfo, stored as 1 or 0. Each flag
 * on mAppAdapter decides whether its row is visible. Saving happens in the base class's onPause
 * when mModeInfo differs from its copy, and the fireFun override then applies block-screen-on
 * after every pause.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class SmartScreenActivity extends SettingBaseActivity {

    private PowerCheckBoxPreference preference_setttings_screen_smart_brightness;
    private PowerCheckBoxPreference preference_setttings_screen_auto_parameters;
    private PowerCheckBoxPreference preference_setttings_sms_blocker_parameters;
    private ImageView mReturnButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_screen);
        // Reported once each time the activity is created, not on every resume.
        mLPSReaper.reportLaunchScreenSetting();
        findViewById(R.id.return_button).setOnClickListener(this);
        preference_setttings_screen_smart_brightness = (PowerCheckBoxPreference) findViewById(R.id.preference_setttings_screen_smart_brightness);
        preference_setttings_screen_auto_parameters = (PowerCheckBoxPreference) findViewById(R.id.preference_setttings_screen_auto_parameters);
        preference_setttings_sms_blocker_parameters = (PowerCheckBoxPreference) findViewById(R.id.preference_setttings_sms_blocker_parameters);
        // When all three feature flags are off, every row is hidden in onResume, so a toast is
        // shown instead.
        if (!mAppAdapter.cleanupControl && !mAppAdapter.lowPowerMode && !mAppAdapter.soiSupported) {
            PowerLog.showToast("未能获取root,此功能无法支持");
        }
        preference_setttings_screen_smart_brightness.setOnClickListener(this);
        preference_setttings_screen_auto_parameters.setOnClickListener(this);
        preference_setttings_sms_blocker_parameters.setOnClickListener(this);

    }

    /**
     * Replaces the base behaviour: the listener is ignored, and block-screen-on is applied after
     * every pause, even when nothing was saved.
     */
    @Override
    protected void fireFun(FragmentChangeListener fragmentChangeListener) {
        PowerLog.logIfEnabled("BlockScreenOn ", "fire fun onpause");
        mSettingsHelper.applyBlockScreenOn(SmartScreenActivity.this);
    }

    @Override
    public void onClick(View v1) {
        // Lets the base class handle the click first, then handles this screen's own views.
        super.onClick(v1);
        switch (v1.getId()) {
            case R.id.return_button:
                finish();
                break;
            case R.id.preference_setttings_screen_smart_brightness:
                preference_setttings_screen_smart_brightness
                        .setChecked(!preference_setttings_screen_smart_brightness.isChecked());

                final boolean isCheckedmBrightness = preference_setttings_screen_smart_brightness.isChecked();

                // Only mModeInfo changes here; the base onPause persists it if it now differs from
                // the copy.
                mModeInfo.configSettings.smartScreen.smartBrightness = ((isCheckedmBrightness) ? 1 : 0);
                mLPSReaper.reportAutoBrightnessConfig(mModeInfo.configSettings.smartScreen.smartBrightness == 1);
                if (isCheckedmBrightness) {
                	// Turning smart brightness on also writes 1 under "brightness_in" in the
                	// "lenovopower_share" preferences. Turning it off leaves the stored value as
                	// it is.
                	ComUtils.putIntPref(getSharedPreferences("lenovopower_share", Context.MODE_APPEND).edit(),
                        "brightness_in", 1);
                }
                break;
            case R.id.preference_setttings_screen_auto_parameters:
                preference_setttings_screen_auto_parameters
                        .setChecked(!preference_setttings_screen_auto_parameters
                                .isChecked());

                final boolean isSmartBackLightChecked = preference_setttings_screen_auto_parameters
                        .isChecked();

                mModeInfo.configSettings.smartScreen.smartBacklight = ((isSmartBackLightChecked) ? 1 : 0);
                mLPSReaper.reportScreenTimeoutConfig(mModeInfo.configSettings.smartScreen.smartBacklight == 1);
                break;
            case R.id.preference_setttings_sms_blocker_parameters:
                preference_setttings_sms_blocker_parameters
                        .setChecked(!preference_setttings_sms_blocker_parameters
                                .isChecked());

                final boolean isSmsBlockerChecked = preference_setttings_sms_blocker_parameters
                        .isChecked();

                mModeInfo.configSettings.smartScreen.smsBlocker = ((isSmsBlockerChecked) ? 1 : 0);
                mLPSReaper.reportSmsBlockerConfig(mModeInfo.configSettings.smartScreen.smsBlocker == 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // super.onResume must run first, because it loads mModeInfo, which refreshBtnStatus then
        // reads.
        super.onResume();
        preference_setttings_screen_smart_brightness
                .setVisibility(mAppAdapter.cleanupControl ? View.VISIBLE : View.GONE);
        preference_setttings_screen_auto_parameters
                .setVisibility(mAppAdapter.lowPowerMode ? View.VISIBLE : View.GONE);
        preference_setttings_sms_blocker_parameters.setVisibility(!mAppAdapter.soiSupported ? View.GONE : View.VISIBLE);
        refreshBtnStatus();
    }

    /**
     * A box is checked only when its field is exactly 1; any other stored value shows as
     * unchecked.
     */
    private void refreshBtnStatus() {
        preference_setttings_screen_smart_brightness
                .setChecked(mModeInfo.configSettings.smartScreen.smartBrightness == 1);

        preference_setttings_screen_auto_parameters
                .setChecked(mModeInfo.configSettings.smartScreen.smartBacklight == 1);
       
        preference_setttings_sms_blocker_parameters
                .setChecked(mModeInfo.configSettings.smartScreen.smsBlocker == 1);
    }
}
