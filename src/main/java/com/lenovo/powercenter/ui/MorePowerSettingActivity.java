/*
 * Shows a screen of optional power-saving switches, binds and displays only those the device
 * supports, and passes each tap on to stored mode settings and to PowerLPSReaper. onCreate first
 * computes one support flag per feature from ModeSettings, the screen-on intercept proxy and
 * PowerOnOffSetting. initBaseSettingsView then binds only the switches whose flag is true, and
 * showFeatureNotifyIfNeeded sets their new-feature marks. onResume reloads each supported switch
 * from ModeSettings, and onClick inverts the tapped switch and saves or forwards the new state. A
 * switch field is set only when its flag is true, so each use is guarded by that flag or reached
 * through the listener registered on that switch.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.FeatureNotifier;
import com.lenovo.powercenter.upgrade.SettingUtils;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.support.PowerOnOffSetting;
import com.lenovo.powercenter.settings.ScreenOnInterceptProxy;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

import java.util.ArrayList;
import java.util.List;

	/**
	 * Activity of "更多省电设置" <br>
	 * This activity shows the switches of the power saving features supported on this device: <br>
	 * key backlight, screen sleep while charging, screen-on interception, <br>
	 * power button avoid, power control, smart LED and window animation. <br>
	 */
	public class MorePowerSettingActivity extends Activity implements View.OnClickListener
	{
	    /**
	     * Opened in onCreate under the name "featurePrefs" and passed to
	     * FeatureNotifier.clearFeatureSign when a switch with a new-feature mark is tapped;
	     * released in onDestroy.
	     */
	    private SharedPreferences mFeaturePrefs = null;

	    /**
	     * Set from ScreenOnInterceptProxy.isInterceptReady in onCreate; controls whether the
	     * screen-on intercept switch is bound, refreshed and clickable.
	     */
	    private boolean mIsCanProhibitScreenOnWhenNofity = false;
		private boolean mIsHasMoreNewFeatureNotify = true;
		/**
		 * Support flags are computed once in onCreate before initView runs. Each one controls the
		 * binding in initBaseSettingsView, the refresh in onResume and the mark in
		 * showFeatureNotifyIfNeeded for its switch.
		 */
		private boolean mIsPowerBtnAvoidSupported = false;
		private boolean mIsPowerControlSupported = false;
		private boolean mIsSmartLedSupported = false;
		private boolean mIsWindowAniSupported = false;
		
        // if current device's keyboard backlight configuration supports
        // 物理键背光灯
        private boolean mIsSupportKeyLight = false;
        // 系统是否支持充电时不亮屏
        // Whether this platform provides "screen-off while charging" option
        private boolean mIsSystemHasKeepScreenOn = false;
        
        /**
         * Bound only when mIsSystemHasKeepScreenOn is true. Its checked state is the inverse of
         * the stored keep-screen-on value.
         */
        private PowerCheckBoxPreference mKeepScreenOffInChargingSwicher = null;
        
        /** Key backlight switch */
        private PowerCheckBoxPreference mKeyBackLightSwicher = null;
        
        // power save mode configuration for saving
        private ModeSettings mModeSetting = null;
        
        // 省电按键开关
        private PowerCheckBoxPreference mPowerbtnAvoidSwicher = null;
        /**
         * Bound only when mIsPowerControlSupported is true; a tap opens power control through
         * SettingUtils instead of saving a value here.
         */
        private PowerCheckBoxPreference mPowerControlSwicher = null;
        
        // 拦截亮屏开关
        private PowerCheckBoxPreference mScreenOnInterceptSwicher = null;
        
        /**
         * Bound only when mIsSmartLedSupported is true; a tap opens smart LED settings through
         * SettingUtils.
         */
        private PowerCheckBoxPreference mSmartLedSwicher = null;
        
        // Window Ani
        private PowerCheckBoxPreference mWinAniSwicher = null;
        
        /** interceptor to screen-on */
        private ScreenOnInterceptProxy mSoiProxy = null;
		
    	/**
    	 * initialize views by setting their states
    	 */
        public void initView()
        {
        	// initialize switches of base setting 
        	initBaseSettingsView();
        	// spinner adapters
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.smart_detecting_times, 
					2130903134);
			// The layout id passed above is used for each closed spinner row, and the platform's
			// standard item layout is used for drop-down rows.
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			ArrayAdapter<CharSequence> adapterBT = ArrayAdapter.createFromResource(this, R.array.smart_detecting_times, 
					2130903134);
			adapterBT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        }
        
		/**
    	 * widget's listener
    	 */
		@Override
		public void onClick(View view) 
		{
			// Every toggling case overwrites this value before using it, so the initial true is
			// never read.
			boolean bkResult = true;
			switch(view.getId())
			{
                case R.id.power_settings_back:
                {
                    finish();
                    break;
                }
                
                case R.id.power_settings_key_backlight: 
                {
                	// The new state is the inverse of what the switch shows now. It is saved
                	// first, then shown, then reported.
                	bkResult = (!mKeyBackLightSwicher.isChecked())? true : false;
                    mModeSetting.setKeyLightState(bkResult);
                    mKeyBackLightSwicher.setChecked(bkResult);
                    
                	// monitor "key backlight"
                	PowerLPSReaper.getInstance().setLedLight(bkResult); 
                    break;
                }
				
                case R.id.power_settings_sleep_when_charging: 
                {
                    // This switch is the inverse of the stored flag. A checked switch gives
                    // bkResult true, which stores keep-screen-on as true and unchecks the switch;
                    // onResume applies the same inversion when it reads the flag back.
                    bkResult = mKeepScreenOffInChargingSwicher.isChecked();
                	mModeSetting.setSystemKeepScreenOnSwich(bkResult);
                	mKeepScreenOffInChargingSwicher.setChecked(bkResult? false : true);
                	
                	// monitor "Screen off while charging"
					PowerLPSReaper.getInstance().setScreenSleep4Charging(bkResult);
                    break;
                }
                
                case R.id.power_settings_sleep_when_no_notification: 
                {
                	// Enabling interception sends a white list holding only the phone package,
                	// with flag 1. Disabling sends an empty list with flag 0. The proxy is told
                	// before the setting is saved and the switch is updated.
                	bkResult = mScreenOnInterceptSwicher.isChecked() ? false : true;
                	if (bkResult) {
                        // the phone app stays allowed to turn the screen on
                        List<String> pkgNameList = new ArrayList<String>(1);
                        pkgNameList.add("com.android.phone");
                        mSoiProxy.sendInterceptWhiteList(this, 1, pkgNameList);
                    } else {
                        mSoiProxy.sendInterceptWhiteList(this, 0, new ArrayList<String>(0));
                    }
                    // 保存拦截配置
                	mModeSetting.setInterceptScreenOnSwich(bkResult);
                	mScreenOnInterceptSwicher.setChecked(bkResult);
                    // monitor "Screen-on blocking"
                    PowerLPSReaper.getInstance().setScreenOnBlocking(bkResult);
                    break;
                }
                
                case R.id.power_settings_button_power_avoid:
                {
                    // Clears the new-feature mark under the same key that
                    // showFeatureNotifyIfNeeded checks, then toggles. The new state goes to both
                    // SettingUtils and ModeSettings.
                    FeatureNotifier.clearFeatureSign(mFeaturePrefs, mPowerbtnAvoidSwicher, "button_power_avoid");
                	bkResult = !mPowerbtnAvoidSwicher.isChecked(); 
                	mPowerbtnAvoidSwicher.setChecked(bkResult);
                	SettingUtils.setPowerBtnAvoid(this, bkResult);
                	mModeSetting.setPowerBtnAvoidOn(bkResult);
                    // monitor "Power button avoid"
                    PowerLPSReaper.getInstance().setPowerAvoid(bkResult);
                    break;
                }
                
                case R.id.power_settings_button_power_control:
                {
                    FeatureNotifier.clearFeatureSign(mFeaturePrefs, mPowerControlSwicher, "button_power_control");
                	// The new state is shown and reported but not saved here, because
                	// goPowerControl receives only the context. onResume later sets this switch
                	// again from ModeSettings.
                	bkResult = !mPowerControlSwicher.isChecked(); 
                	mPowerControlSwicher.setChecked(bkResult);
                	SettingUtils.goPowerControl(this);
                    // monitor "Power control"
                    PowerLPSReaper.getInstance().setPowerControl(bkResult);
                    break;
                }
                case R.id.power_settings_button_smart_led:
                {
                    FeatureNotifier.clearFeatureSign(mFeaturePrefs, mSmartLedSwicher, "button_smart_led");
                	// As with power control, the toggled state is only shown and reported, and
                	// SettingUtils opens the smart LED screen.
                	bkResult = !mSmartLedSwicher.isChecked(); 
                	mSmartLedSwicher.setChecked(bkResult);
                	SettingUtils.goSmartLed(this);
                    // monitor "Smart LED"
                    PowerLPSReaper.getInstance().setSmartLedTrace(bkResult);
                    break;
                }
                case R.id.power_settings_button_window_animation:
                {
                	// 取反再写入
                	mWinAniSwicher.setChecked(!mWinAniSwicher.isChecked()?true:false);
                	// The state is read back after toggling, so the saved value is exactly what
                	// the switch now shows.
                	boolean winAniChecked = mWinAniSwicher.isChecked();
                	mModeSetting.setWindAniSwitchOnOff(winAniChecked);
                	break;
                }
			}
		}

		/**
		 * initialize, bind data, initialize widgets
		 */
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
			super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView adds content, so this order
			// is required.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(2130903089); 
			
			mFeaturePrefs = getSharedPreferences("featurePrefs", Context.MODE_PRIVATE);
			
			mModeSetting = new ModeSettings(this);
			mSoiProxy = new ScreenOnInterceptProxy();
			
			mIsSupportKeyLight = mModeSetting.isKeyLightSupported();
			mIsPowerBtnAvoidSupported = mModeSetting.isPowerBtnAvoidSupported();
			// Power control is offered only when ModeSettings supports it and PowerOnOffSetting
			// does not support power on/off on this device.
			mIsPowerControlSupported = mModeSetting.isPowerControlSupported() && !PowerOnOffSetting.isSupportPowerOnOff(this);
            mIsSmartLedSupported = mModeSetting.isSmartLedSupported();
			mIsWindowAniSupported = mModeSetting.isWindowAniSupported(this);
	    	mIsSystemHasKeepScreenOn = mModeSetting.getCanModifySystemKeepScreenOnState();
	    	mIsCanProhibitScreenOnWhenNofity = mSoiProxy.isInterceptReady(this);
	    	
	        //返回按钮
	        findViewById(R.id.power_settings_back).setOnClickListener(this);
	        
            // Must run after all support flags are set, because initBaseSettingsView decides which
            // switches to bind from them.
            initView();

			// Runs after initView, because it calls methods on the switches that initView bound.
			showFeatureNotifyIfNeeded();
	    }
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			// Drops references to the bound switches and the preferences once the activity is
			// destroyed.
			mKeyBackLightSwicher = null;
			mKeepScreenOffInChargingSwicher = null;
			mScreenOnInterceptSwicher = null;
            mFeaturePrefs = null;
			mPowerbtnAvoidSwicher = null;
			mPowerControlSwicher = null;
			mSmartLedSwicher =null;
			
		}
		
        @Override
        public void onPause() {
            super.onPause();

            // Paired with the PowerLPSReaper.onResume call at the end of onResume.
            PowerLPSReaper.getInstance().onPause(this);
        }
		
	     // 在界面对用户可见时执行
	    @Override
	    public void onResume() 
	    {
	    	super.onResume();
	    	// Each supported switch is set again from ModeSettings every time the activity returns
	    	// to the front, including after coming back from the screens opened by power control
	    	// and smart LED taps.
	    	if (mIsSupportKeyLight) {
	    		mKeyBackLightSwicher.setChecked(mModeSetting.getKeyLightOn());
	    	}
	    	if (mIsSystemHasKeepScreenOn) {
		    	// Inverted for the same reason as the click handler: checked means the stored
		    	// keep-screen-on flag is false.
		    	mKeepScreenOffInChargingSwicher.setChecked(!mModeSetting.getSystemKeepScreenOn());
			}
	    	if (mIsCanProhibitScreenOnWhenNofity) {
				mScreenOnInterceptSwicher.setChecked(mModeSetting.getInterceptScreenOnSwich());
			}
		    if (mIsPowerBtnAvoidSupported) {
                mPowerbtnAvoidSwicher.setChecked(mModeSetting.getPowerBtnAvoidOn());
            }
		    if (mIsPowerControlSupported) {
                mPowerControlSwicher.setChecked(mModeSetting.isPowerControlSupported());
            }
		    if (mIsSmartLedSupported) {
		        mSmartLedSwicher.setChecked(mModeSetting.isSmartLedSupported());
		    }
		    if (mIsWindowAniSupported) {
	    		mWinAniSwicher.setChecked(mModeSetting.getWindAniSwitchOnOff());
	    	}
		    
			PowerLPSReaper.getInstance().onResume(this);
	    }
	    
	    /**
	     * initialize switches of base setting<br>
	     * <br>
	     * Only the switches supported on this device are bound; the key backlight
	     * switch is bound but kept hidden. The base setting group is shown when
	     * at least one switch is supported.
	     */
	    private void initBaseSettingsView()
	    {
	    	// The view is found and listened to even though it is hidden, so the key backlight
	    	// field follows the same non-null rule as the other switches.
	    	if (mIsSupportKeyLight) {
	    	    mKeyBackLightSwicher = (PowerCheckBoxPreference)this.findViewById(R.id.power_settings_key_backlight);
	    		this.findViewById(R.id.power_settings_key_backlight).setVisibility(View.GONE);
	    	    mKeyBackLightSwicher.setOnClickListener(this);
			}
	    	if (mIsSystemHasKeepScreenOn) {
	    	// 充电休眠
	    	mKeepScreenOffInChargingSwicher = (PowerCheckBoxPreference)this.findViewById(R.id.power_settings_sleep_when_charging);
	    	this.findViewById(R.id.power_settings_sleep_when_charging).setVisibility(View.VISIBLE);
	        mKeepScreenOffInChargingSwicher.setOnClickListener(this);
			}
	    	if (mIsCanProhibitScreenOnWhenNofity) {
	    	// 拦截亮屏
	    	mScreenOnInterceptSwicher = (PowerCheckBoxPreference)this.findViewById(R.id.power_settings_sleep_when_no_notification);
	    	this.findViewById(R.id.power_settings_sleep_when_no_notification).setVisibility(View.VISIBLE);
	        mScreenOnInterceptSwicher.setOnClickListener(this);
			}
	    	
	    	if (mIsPowerBtnAvoidSupported) {
	    	// 省电按键
			mPowerbtnAvoidSwicher = (PowerCheckBoxPreference)this.findViewById(R.id.power_settings_button_power_avoid);
			this.findViewById(R.id.power_settings_button_power_avoid).setVisibility(View.VISIBLE);
			mPowerbtnAvoidSwicher.setVisibility(View.VISIBLE);
			mPowerbtnAvoidSwicher.setOnClickListener(this);
			}
	    	
            if (mIsPowerControlSupported) {
			mPowerControlSwicher = (PowerCheckBoxPreference)this.findViewById(R.id.power_settings_button_power_control);
			this.findViewById(R.id.power_settings_button_power_control).setVisibility(View.VISIBLE);
			mPowerControlSwicher.setVisibility(View.VISIBLE);
			mPowerControlSwicher.setOnClickListener(this);
			}
            
            if (mIsSmartLedSupported) {
	            mSmartLedSwicher = (PowerCheckBoxPreference)this.findViewById(R.id.power_settings_button_smart_led);
	            this.findViewById(R.id.power_settings_button_smart_led).setVisibility(View.VISIBLE);
	            mSmartLedSwicher.setVisibility(View.VISIBLE);
	            mSmartLedSwicher.setOnClickListener(this);
            }
			
            if (mIsWindowAniSupported) {
	            mWinAniSwicher = (PowerCheckBoxPreference)this.findViewById(R.id.power_settings_button_window_animation);
                mWinAniSwicher.setVisibility(View.VISIBLE);
                
                mWinAniSwicher.setOnClickListener(this);
            }
	    	
	        // The whole base setting group becomes visible if any one flag is true. For example, a
	        // device that supports only window animation still shows the group with that one
	        // switch.
	        if (mIsSystemHasKeepScreenOn || mIsSupportKeyLight || mIsCanProhibitScreenOnWhenNofity 
	        		|| mIsPowerBtnAvoidSupported || mIsPowerControlSupported || mIsSmartLedSupported
	        		|| mIsWindowAniSupported) {
				this.findViewById(R.id.more_power_settings_base_setting).setVisibility(View.VISIBLE);
			}
	    }

		/**
		 * For each supported feature that carries a mark, shows the mark when
		 * FeatureNotifier.hasNewFeature reports its key as new. The keys match those cleared in
		 * onClick.
		 */
		private void showFeatureNotifyIfNeeded() {

            // Reused for each feature, with a new one-key array each time, because hasNewFeature
            // takes an array.
            String[] keys = null;

            if (mIsPowerBtnAvoidSupported) {
                keys = new String[] { "button_power_avoid" };
                mPowerbtnAvoidSwicher.setFeatureNotifyVisiblity(FeatureNotifier.hasNewFeature(this, keys));
            }

            if (mIsPowerControlSupported) {
                keys = new String[] { "button_power_control" };
                mPowerControlSwicher.setFeatureNotifyVisiblity(FeatureNotifier.hasNewFeature(this, keys));
            }
            
            if (mIsSmartLedSupported) {
                keys = new String[] { "button_smart_led" };
                mSmartLedSwicher.setFeatureNotifyVisiblity(FeatureNotifier.hasNewFeature(this, keys));
            }
            
			if (mIsHasMoreNewFeatureNotify) {
			}
		}
	}
