/*
 * Shows the app's common settings screen as a column of PowerCheckBoxPreference rows. onCreate
 * inflates the layout, then intView finds the rows, hides or wires them, and shows the root-only
 * and more-settings rows; after that initBUVersionControlSession shows the app-enable row when a
 * stored flag allows it. onResume reloads each switch's checked state from ModeSettings and
 * refreshes the new-feature badges. onClick either flips a switch, stores it through ModeSettings
 * and forwards it to PowerLPSReaper, or opens a sub-screen or dialog. Rows that are never found
 * stay null, so the null checks depend on onCreate having run first.
 */
package com.lenovo.powercenter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.powercenter.FeatureNotifier;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.bubble.BubbleUtity;
import com.lenovo.powercenter.bubble.DetailsShortCutView;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.service.PowerCenterService;
import com.lenovo.powercenter.upgrade.SettingUtils;
import com.lenovo.powercenter.ui.gadget.CustomDialog;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.powercenter.upgrade.UpgradeManager;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.settings.Utility;

public class CommonSettingActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Dialog ids passed to showDialog and routed by onCreateDialog; ids 0 and 1 share
     * createAlertDialog and choose its texts.
     */
    private static final int DIALOG_ID_FAIED_ROOT_WARNING = 0;
    private static final int DIALOG_ID_NETWORK_UNAVALIBLE = 1;
    private static final int DIALOG_ID_ABOUT = 5;
    private static final String TAG = "CommonSettingActivity";

    private PowerCheckBoxPreference mAbout = null;


    private PowerCheckBoxPreference mAppEnable = null;
    private PowerCheckBoxPreference mAppManagerItem = null;
    private SharedPreferences mFeaturePrefs = null;
    /**
     * Starts true and is refreshed on each resume while true; once FeatureNotifier.hasNewFeature
     * returns false, later resumes stop updating the more-settings badge.
     */
    private boolean mIsHasMoreNewFeatureNotify = true;

    /**
     * Static, and filled from the application context in onCreate.
     */
    private static PackageManager mPackageManager;
   

    private ModeSettings mModeSetting = null;
    private PowerCheckBoxPreference mMorePowerSettings = null;
    private PowerCheckBoxPreference mNotificationItem = null;
    private PowerCheckBoxPreference mScreenSaverEnable = null;

    public DetailsShortCutView mDetaiShortcutWindow;
    private static WindowManager mWindowManager;

    private PowerCheckBoxPreference mShortcutEnable = null;
    private PowerCheckBoxPreference mSmartCtrl = null;
    private PowerCheckBoxPreference mBrightness = null;
    private PowerCheckBoxPreference mSmartEnduranceSwitcher = null;
    private PowerCheckBoxPreference mUpdateItem = null;
    private PowerCheckBoxPreference mUserGuide = null;
    /**
     * Stops repeated taps on the update row from starting overlapping checks; cleared on the
     * no-network path or by mHandler after CheckingTime.
     */
    private boolean isManualUpdateChecking = false;
    private Handler mHandler = null;
    /**
     * Delay in milliseconds before another manual update check may start; 3000 is three seconds.
     */
    private final int CheckingTime = 3000;
    private boolean firstInit = true;


    @Override
    public void onClick(View v) {
    	// Switch rows read the current checked state, flip it and store the new value; navigation
    	// rows only start an activity or show a dialog.
    	switch(v.getId()){
    	 case R.id.switch_notification_preference:
    	 {
                 // The old state is read before flipping, so !showNotification is the value that
                 // gets shown, stored and sent to the reaper.
                 boolean showNotification = mNotificationItem.isChecked();
                 mNotificationItem.setChecked(!showNotification);
                 mModeSetting.setNotificationSwitch(!showNotification);
                 PowerLPSReaper.getInstance().setNotification(!showNotification);
                 break;	 
    	 }
    	 case R.id.switch_app_enable_preference:
    	 {
    		 boolean enableApp = mAppEnable.isChecked();
    		 mAppEnable.setChecked(!enableApp);
    		 mModeSetting.setAppEnableSwitch(!enableApp);
    		 // Besides storing the switch, this runs pm enable or pm disable over every package in
    		 // Constants.blockedPackages.
    		 manageBUVersion(!enableApp);
    		 break;
    	 }
         case R.id.switch_brightness_enable_preference:
         {
        	 // Flips first and then reads back, so isCheckedmBrightness already holds the new
        	 // value.
        	 mBrightness.setChecked(!mBrightness.isChecked());
             boolean isCheckedmBrightness = mBrightness.isChecked();
             mModeSetting.setBrightnessSwitch(isCheckedmBrightness);
        	 break;
         }
         case R.id.switch_smart_endurance_preference:
         {
            mSmartEnduranceSwitcher.setChecked(!mSmartEnduranceSwitcher.isChecked()); 
            boolean isCurChecked = mSmartEnduranceSwitcher.isChecked();
            mModeSetting.setSmartEnduranceSwitch(isCurChecked);
            // Sent only after setSmartEnduranceSwitch, so the stored value is already updated when
            // the broadcast goes out.
            sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
            PowerLPSReaper.getInstance().setEnduranceLearning(isCurChecked);
        	 break;
         }
         case R.id.switch_smart_ctrl_preference:
       	 {
        	 // This row is not toggled here; its checkbox is refreshed from
        	 // getSmartSettingCtrlSwitch in onResume.
        	 startActivity(new Intent(this,SmartSettingNewActiviy.class));
        	 break;
       	}
         case R.id.switch_screen_saver_preference:
        	 boolean isShowScreenSaver = mScreenSaverEnable.isChecked();
        	 boolean z = (!isShowScreenSaver) ? true : false;
        	 mScreenSaverEnable.setChecked(z);
             mModeSetting.setScreenSaverEnableSwitch(z);
             PowerLPSReaper.getInstance().setScreenSaver(z);
        	 break;
         case R.id.switch_shortcut_enable_preference:{
             // Clears the "bubbleShortCut" feature sign, the same key that
             // showFeatureNotifyIfNeeded checks for this row's badge.
             FeatureNotifier.clearFeatureSign(mFeaturePrefs, mShortcutEnable, "bubbleShortCut");
        	 boolean isShowShortcut = (mShortcutEnable.isChecked()) ? false : true;
        	 mShortcutEnable.setChecked(isShowShortcut);
             mModeSetting.setShortcutEnableSwitch(isShowShortcut);

             // When the service holds no bubble instance, only the stored switch changes;
             // otherwise the float view is created or closed to match.
             BubbleUtity bubble = PowerCenterService.getBubbleInstance();
             if (bubble != null) {
                 if (isShowShortcut) {
                     bubble.createFloatView();
                 } else {
                     bubble.closeFloatView();
                 }
             }
             break;
         }
        	 
         case R.id.app_manager_preference:
        	 startActivity(new Intent(this,PackageManagerActivity.class));
             // Opening the app manager also calls freezeApp on the reaper.
             PowerLPSReaper.getInstance().freezeApp();
        	 break;
         case R.id.more_power_setting_preference:
        	 startActivity(new Intent(this,MorePowerSettingActivity.class));
        	 break;

         case R.id.update_preference_menu: {
            if (!isManualUpdateChecking) {
                isManualUpdateChecking = true;
                // With no connection, the flag is cleared at once so the user can retry after
                // turning a network on.
                if (!Utility.isAnyNetworkConnected(this)) {
                    showDialog(DIALOG_ID_NETWORK_UNAVALIBLE);
                    isManualUpdateChecking = false;
                } else {
                    // A new check starts only if UpgradeManager reports none in progress, but the
                    // reaper's upgrade call runs either way.
                    if (!UpgradeManager.isUpdateStarted()) {
                        UpgradeManager.checkUpdate(this, 1);
                    }
                    PowerLPSReaper.getInstance().upgrade();
                    // Allow a new manual check only after the checking time has passed
                    mHandler = new Handler() {
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            isManualUpdateChecking = false;
                        }
                    };
                    // Any delayed message clears the flag; a new Handler replaces mHandler on each
                    // accepted tap.
                    mHandler.sendEmptyMessageDelayed(0, CheckingTime);
                }
            }
            break;
         }
      	 
         case R.id.user_guide_preference_menu: {
            Intent guideIntent = new Intent(this, GuidanceActivity.class);
            // Marks this launch as coming from the settings screen for GuidanceActivity.
            guideIntent.putExtra("launchFromSettings", true);
            startActivity(guideIntent);
            break;
        }
      	 
         case R.id.about_preference_menu: {
            showDialog(DIALOG_ID_ABOUT);
            break;
        }
         default:
             break;
       
    	}
		
	}


	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_settings_activity);     
        // ModeSettings must exist before intView, because updateMorePowerSettingView reads the
        // brightness switch from it.
        mModeSetting = new ModeSettings(this);
        mPackageManager = getApplicationContext().getPackageManager();
        mFeaturePrefs = getSharedPreferences("featurePrefs", 0);
        intView();
        // Runs after intView; when the stored flag is not 1, mAppEnable stays null, which onResume
        // checks for.
        initBUVersionControlSession();
    }
    
    /**
     * The framework calls this on the first showDialog for an id and reuses the returned dialog
     * for later calls with that id.
     */
    public Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case DIALOG_ID_ABOUT:
                return createAboutDialog();
            case DIALOG_ID_FAIED_ROOT_WARNING:
            case DIALOG_ID_NETWORK_UNAVALIBLE:
                return createAlertDialog(id);
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the row references after destruction.
        mNotificationItem = null;
        mAbout = null;
        mUserGuide = null;
        mUpdateItem = null;
        mAppEnable = null;
        mScreenSaverEnable = null;
        mShortcutEnable = null;
        mSmartEnduranceSwitcher = null;
        mSmartCtrl = null;
        mBrightness = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each resume and pause is reported to the reaper as a pair.
        PowerLPSReaper.getInstance().onPause(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        firstInit = false;
        // Reloads each switch on every resume, so changes stored elsewhere show here; mAppEnable
        // and mScreenSaverEnable are null-checked because only some code paths set them.
        mNotificationItem.setChecked(mModeSetting.getNotificationSwitchOn());
        if(null != mAppEnable)
        	mAppEnable.setChecked(mModeSetting.getAppEnableSwitchOn());
        if (null != mScreenSaverEnable) {
        	mScreenSaverEnable.setChecked(mModeSetting
                    .getScreenSaverSwitchOn());
        }
        mShortcutEnable.setChecked(mModeSetting
                .getShortcutSwitchOn());
        mSmartEnduranceSwitcher.setChecked(mModeSetting
                .getSmartEnduranceSwitch()); 
        mSmartCtrl.setChecked(mModeSetting.getSmartSettingCtrlSwitch());
        
        showFeatureNotifyIfNeeded();
        PowerLPSReaper.getInstance().onResume(this);
    }
    
    private Dialog createAboutDialog() {
        final String versionName = Utility.getAppVersionName(getApplicationContext());
       
        View view = LayoutInflater.from(this).inflate(R.layout.about_dialog_view, null);
        TextView tv = (TextView) view.findViewById(R.id.version_text);
        // A null or empty version name hides the version line instead of showing the format string
        // with a blank.
        if (TextUtils.isEmpty(versionName)) {
        	tv.setVisibility(View.GONE);
        } else {
        	tv.setText(getString(R.string.about_dialog_version, versionName));
        }
        return new CustomDialog.Builder(this)
                .setTitle(R.string.about_dialog_title)
                .setNegativeButton(R.string.crash_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                      
                        }).setView(view)
                .create();
    }
    
    /**
     * Builds a custom two-button dialog; id selects the title and message, and for the network
     * case also what the positive button does.
     */
    private Dialog createAlertDialog(final int id) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_view,null);
        final Dialog dialog = new Dialog(this, R.style.custom_dialog); 
        TextView title = (TextView)layout.findViewById(R.id.dialog_title);
        TextView content = (TextView)layout.findViewById(R.id.dialog_content);
        Button bnPositive = (Button)layout.findViewById(R.id.dialog_btn_positive);
        Button bnNegative = (Button)layout.findViewById(R.id.dialog_btn_negative);
        
        String titleString = "";
        String contextString = "";
        
        switch(id){
        case DIALOG_ID_FAIED_ROOT_WARNING:
            // The root warning shows only the positive button, with padded content.
            bnNegative.setVisibility(View.GONE);
            titleString = getString(R.string.warning);
            contextString = getString(R.string.root_failed);
            content.setPadding(10, 10, 10, 10);
        	break;
        case DIALOG_ID_NETWORK_UNAVALIBLE:
        	titleString = getString(R.string.network_setting);
        	contextString = getString(R.string.open_network);
        	break;
        }
        
        title.setText(titleString);
        content.setText(contextString);
        bnPositive.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only the network dialog's positive button opens Wi-Fi settings; both buttons
                // then cancel the dialog.
                if (DIALOG_ID_NETWORK_UNAVALIBLE == id) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                dialog.cancel();
            }
        });

        bnNegative.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        
        dialog.setContentView(layout);
        // Back and a touch outside the dialog both cancel it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }
    
    /**
     * Collect the views need to controll
     */
    private void initBUVersionControlSession()
    {
    	SharedPreferences smartPrefs = getSharedPreferences("smartPrefs", 0);
    	// Integer.MIN_VALUE stands for a missing key; the row is shown and wired only when the
    	// stored value is exactly 1, and otherwise keeps its layout visibility with mAppEnable
    	// left null.
    	int oldVersionStatus = smartPrefs.getInt("buVersionChecked", Integer.MIN_VALUE);
    	PowerLog.d(TAG, "in initView isRootSuccess = " + oldVersionStatus);
    	if(oldVersionStatus == 1)
    	{
    		mAppEnable = (PowerCheckBoxPreference) findViewById(R.id.switch_app_enable_preference);
            mAppEnable.setVisibility(View.VISIBLE);
    		mAppEnable.setOnClickListener(this);
    	}
    }
    
    private void manageBUVersion(boolean enable) {
    	// For a list of two packages p1 and p2 with enable false, the result is "pm disable p1;pm
    	// disable p2;".
    	StringBuffer command = new StringBuffer();
    	   for (String packageName : Constants.blockedPackages) {
    	     command.append(enable ? "pm enable " : "pm disable ").append(
    	             packageName).append(";");
    	     }
            // The whole string is run as one shell command, so all packages are changed in a
            // single call.
            ShellUtils.executeCommand(this, null , command.toString());
    }
    
    private void intView()
    {
        {
            mNotificationItem = (PowerCheckBoxPreference) findViewById(R.id.switch_notification_preference);
            
            mAbout = ((PowerCheckBoxPreference) findViewById(R.id.about_preference_menu));
            mUserGuide = ((PowerCheckBoxPreference) findViewById(R.id.user_guide_preference_menu));
            mUpdateItem = ((PowerCheckBoxPreference) findViewById(R.id.update_preference_menu));
            //find Screen saver enable view           
            findViewById(R.id.switch_screen_saver_preference).setVisibility(View.GONE);
            mScreenSaverEnable = (PowerCheckBoxPreference) findViewById(R.id.switch_screen_saver_preference);
            mScreenSaverEnable.setVisibility(View.GONE);
            
            //find shortcut view
            findViewById(R.id.switch_shortcut_enable_preference).setVisibility(View.GONE);
            mShortcutEnable = (PowerCheckBoxPreference) findViewById(R.id.switch_shortcut_enable_preference);

            //find smart endurance enable view
            mSmartEnduranceSwitcher = (PowerCheckBoxPreference) findViewById(R.id.switch_smart_endurance_preference);

            //find smart ctrl
            mSmartCtrl = (PowerCheckBoxPreference)findViewById(R.id.switch_smart_ctrl_preference);
            
            // These rows act as menu entries, so their checkboxes are hidden.
            mAbout.setCheckBoxVisiblity(false);
            mUpdateItem.setCheckBoxVisiblity(false);
            mUserGuide.setCheckBoxVisiblity(false);
            mSmartEnduranceSwitcher.setOnClickListener(this);
            mSmartCtrl.setOnClickListener(this);
            // Must run after mUpdateItem is found; the next call shows the root-only and
            // more-settings rows.
            setUpdateVisiblity();
            updateMorePowerSettingView();
            
            mNotificationItem.setOnClickListener(this);
            
            mAbout.setOnClickListener(this);
            mUserGuide.setOnClickListener(this);
            mShortcutEnable.setOnClickListener(this);
        }
    }
    

    private void setUpdateVisiblity() {
        // Integer.MIN_VALUE is the default when the feature value is unset;
        // Preferences.Feature.isEnabled decides whether the row shows.
        int enabled = Preferences.Feature.getIntValue(this, "enable_network", Integer.MIN_VALUE);
        boolean yes = Preferences.Feature.isEnabled(enabled);
        if (!yes) {
            mUpdateItem.setVisibility(View.GONE);
        } else {
            mUpdateItem.setOnClickListener(this);
        }

    }
    
    private void showFeatureNotifyIfNeeded() {
        // mMorePowerSettings is null unless more settings are available.
        if (null != mMorePowerSettings && mIsHasMoreNewFeatureNotify) {
            mIsHasMoreNewFeatureNotify = FeatureNotifier.hasNewFeature(this);
            mMorePowerSettings.setFeatureNotifyVisiblity(mIsHasMoreNewFeatureNotify);
        }
        // The shortcut row's badge is rechecked on every resume, using the same key that onClick
        // clears.
        mShortcutEnable.setFeatureNotifyVisiblity(FeatureNotifier
                .hasNewFeature(this, new String[] {"bubbleShortCut"}));
    }
    
    private void updateMorePowerSettingView() {
        // With neither root nor more settings, the method returns early; mBrightness,
        // mAppManagerItem and mMorePowerSettings stay null, and their rows keep their layout
        // visibility.
        boolean isRooted = ShellUtils.isObtainRoot();
        boolean isVisibleMoreSetting = SettingUtils.isMoreSettingAvliable(this);
        if ((!isRooted) && (!isVisibleMoreSetting)){
            return ;
        }
        if (isRooted) {
            mBrightness = (PowerCheckBoxPreference) findViewById(R.id.switch_brightness_enable_preference);
            mBrightness.setVisibility(View.VISIBLE);
            mBrightness.setOnClickListener(this);
            // The brightness state is loaded only here, at creation, and not again in onResume.
            mBrightness.setChecked(mModeSetting.getBrightnessSwitch());
            
            mAppManagerItem = (PowerCheckBoxPreference) findViewById(R.id.app_manager_preference);
            mAppManagerItem.setVisibility(View.VISIBLE);
            mAppManagerItem.setOnClickListener(this);
        }
        if (isVisibleMoreSetting) {
            findViewById(R.id.more_power_setting_preference).setVisibility(View.VISIBLE);
            mMorePowerSettings = (PowerCheckBoxPreference) findViewById(R.id.more_power_setting_preference);
            mMorePowerSettings.setOnClickListener(this);
        }
    }
    
}
