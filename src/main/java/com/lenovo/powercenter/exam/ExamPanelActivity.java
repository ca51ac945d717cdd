/*
 * Shows a power check screen that reports and toggles background apps, brightness, screen timeout,
 * Bluetooth, GPS, Wi-Fi and mobile data, and offers a one-key optimization. onCreate binds the
 * views, registers BatteryChangeReceiver and starts CheckSaveTask, whose background scan posts
 * PROCESS_SAVE_REFRESH to CapacityUpdateHandler so every row is refreshed on the UI thread.
 * onClick writes each toggle through ModeSettings and then calls a refresh helper, or leaves the
 * view to be updated by the matching broadcast. The one-key path stores the remaining time, starts
 * AppClearTask, and on the ONE_KEY_KILL_PROGRESS broadcast applies brightness and timeout changes
 * and shows the time saved. Once mIsCompleteOptimize is set, the next press of that button closes
 * the screen.
 */
package com.lenovo.powercenter.exam;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.jarsupport.data.DataConnStatesWrapper;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.support.EnduranceCaculator;
import com.lenovo.powercenter.ui.SmartSettingNewActiviy;
import com.lenovo.powercenter.ui.gadget.BatteryVerticalMini;
import com.lenovo.powercenter.utils.AdvancedPowerSavingTask;
import com.lenovo.powercenter.utils.AppClearTask;
import com.lenovo.powercenter.utils.AppClearTools;
import com.lenovo.powercenter.utils.PowerLog;

import java.util.Map;
import java.util.Set;

/**
 * Every clickable view in onCreate registers this activity as its listener, so onClick dispatches
 * on the view id.
 */
public class ExamPanelActivity extends Activity implements OnClickListener {
    @SuppressWarnings("unused")
    private final boolean isOpen = false;
    private ImageView mReturnButton = null;
    private Button mProcessCheckBtn;
    private Button mBrightnessCheckBtn;
    private Button mScreenTimeoutCheckBtn;
    private Button mBluetoothCheckBtn;
    private Button mGpsCheckBtn;
    private Button mWifiCheckBtn;
    private Button mDataconnectCheckBtn;
    private Button mOnekeyexamBtn;
    private Button mSmartSettingsBtn; 
    
    private ModeSettings mModeSetting = null;
    /**
     * Written from the CheckSaveTask worker thread and read in onCreate on the UI thread, hence
     * volatile.
     */
    private volatile boolean mIsAppTaskRuning = false;   
    private BatteryVerticalMini mBatteryView;
    /**
     * Serves both as the handler message code for the full refresh and as the argument passed to
     * AppClearTask.start; it must stay distinct from the handler's own codes 1 and 3.
     */
    private final int PROCESS_SAVE_REFRESH = 2;
    private Handler mHandler = null;
    private BatteryInfo mBatteryInfo = null;
    private TextView mBatteryLevelView;
    private ProgressBar mCheckProgressBar;
    /**
     * Starts at 100, so the first animation in onCreate runs from 100 down to the current level;
     * only the battery case in the handler moves it forward, so the first battery message also
     * animates from 100.
     */
    private int oldBatteryLevel = 100;
    /**
     * Return codes of getWifiState and getBluetoothState; OFF equals the 0 those methods start
     * with and return when the radio is not on.
     */
    private final int FREE = 1;
    private final int OFF = 0;
    private final int INUSE = 2;
    private TextView mBluetoothView;
    private TextView mWifiView;
    private TextView mDataView;
    private TextView mGpsView;
    private TextView mEnduranceView;
    private BatteryChangeReceiver mReceiver = null;
    private TextView mProcesstextView;
    private TextView mBrightnesstextView;
    private TextView mTimeouttextView;    
    private AppClearTask  mAppsKillerTask = null;
    /**
     * Remaining time as {hours, minutes}, captured just before one-key clearing and compared
     * afterwards in the receiver to compute the minutes saved.
     */
    private int[] mDataChangedPreTime = null;
    /**
     * Timeout state read once in onCreate; the timeout toggle and the one-key path switch between
     * this value and 2.
     */
    private int mBackupSreenTimeout = 0;
    private boolean mIsCompleteOptimize = false;
    
    private final String TAG = "ExamPanelActivity";
    /**
     * Throws on a null context. If no record exists or it reads 0 hours and 0 minutes, it forces
     * EnduranceCaculator to recompute and store the value, then returns the second query's result
     * without checking it again.
     */
    static int[] getValidRemainTime(Context context) {
        if (context == null) {            
            throw new IllegalArgumentException();
        }       
        int[] time = RemainTimeHelper.getRecordTimeRemain(context);
        if (time == null || (time[0] == 0 && time[1] == 0)) {
            // Enforce change the values that saved in database
            new EnduranceCaculator(context).calcBatteryLifeTime();
            // Query again
            time = RemainTimeHelper.getRecordTimeRemain(context);
        }
        return time;       
    }  
    
    /**
     * True while a clean started from findProcessBtn is pending; the receiver resets it and
     * returns early, so a standalone clean does not apply the one-key brightness and timeout
     * changes.
     */
    private boolean mIsClickCleanBtn = false;
    
    @Override
    public void onClick(View v) {
        // Some toggles refresh their row here, while Bluetooth and Wi-Fi rely on the system
        // broadcasts handled in BatteryChangeReceiver.
        switch (v.getId()) {
            case R.id.exam_return:
                finish();
                break;
            case R.id.XXXBtn:
                // Presses are ignored while a standalone clean is still pending.
                if (!mIsClickCleanBtn) {                    
                    if (!mIsCompleteOptimize) {
                        // Remaining time must be captured before the clear starts so the receiver
                        // can later report the difference.
                        mDataChangedPreTime = getValidRemainTime(this);
                        PowerLog.d(TAG, "start cur time = " + (System.currentTimeMillis() / 1000));
                        mProcesstextView.setText(getString(R.string.app_clear_start));
                        // Completion is reported through the ONE_KEY_KILL_PROGRESS broadcast, not
                        // through a return value.
                        mAppsKillerTask.start(this, PROCESS_SAVE_REFRESH);
                    } else {
                        // Optimization already done, the button now exits
                        finish();
                    }
                }              
                break;
            case R.id.findProcessBtn:
                // Marks this clean as standalone so the receiver only updates the process text
                // when it ends.
                mIsClickCleanBtn = true;
                mProcesstextView.setText(getString(R.string.app_clear_start));                
                mAppsKillerTask.start(this, PROCESS_SAVE_REFRESH);
                break;
            case R.id.LightBtn:
                // Flips the automatic brightness switch and redraws the brightness row from the
                // new setting.
                mModeSetting
                        .setBrightnessSwitch(!mModeSetting.getBrightnessSwitch());                
                refreshBrightness();
                break;
            case R.id.SreenBtn:
                // Alternates between the backed-up timeout and state 2. Example: backup 4 and
                // current 4 sets 2; the next press sees 2 differs from 4 and restores 4. When the
                // backup is 2 or less, onCreate has disabled this button.
                if (mBackupSreenTimeout != mModeSetting
                        .getState("timeout")) {
                    mModeSetting.setState("timeout",
                            mBackupSreenTimeout);
                } else {
                    mModeSetting.setState("timeout", 2);
                }
                refreshScreenTimeout();
                break;
            case R.id.BluetoothBtn:
                // Bluetooth row text is not refreshed here; it changes when ACTION_STATE_CHANGED
                // arrives and responseBlueToothChanged runs.
                final int curBTState = mModeSetting
                        .getState("bluetooth");
                final int newBTState = Utility.convertState(curBTState);
                mModeSetting.setState("bluetooth", newBTState);
                PowerLPSReaper.getInstance().setWLAN(newBTState);
                break;
            case R.id.GpsBtn:
                final int curGPSState = mModeSetting
                        .getState("gps");
                final int newGPSState = Utility.convertState(curGPSState);
                mModeSetting.setState("gps", newGPSState);
                PowerLPSReaper.getInstance().setWLAN(newGPSState);
                refreshGPS();
                break;
            case R.id.WifiBtn:
                // Wi-Fi row text is not refreshed here; WIFI_STATE_CHANGED_ACTION triggers
                // refreshWifi in the receiver.
                final int curWiFiState = mModeSetting.getState("wifi");
                final int newWiFiState = Utility.convertState(curWiFiState);
                mModeSetting.setState("wifi", newWiFiState);
                PowerLPSReaper.getInstance().setWLAN(newWiFiState);
                break;
            case R.id.DateBtn:
                // Airplane state 1 blocks the data toggle; toast duration 0 is Toast.LENGTH_SHORT.
                if (1 == mModeSetting.getState("airplane")) {
                    Toast.makeText(this, getString(R.string.dataoff_of_toast),
                            0).show();
                    break;
                }
                                
                DataConnStatesWrapper dcw = new DataConnStatesWrapper(this);
                int size = dcw.getDataSize();
                // With no data entries reported by the wrapper there is nothing to switch, so the
                // same toast is shown.
                if (size < 1) {
                    Toast.makeText(this, getString(R.string.dataoff_of_toast),
                            0).show();
                    break;
                }
                
                int curState = dcw.getDataState();
                // The wrapper picks the next state from the current one; the result is written
                // through ModeSettings.
                int nextState = dcw.getNextDataState(curState);
                mModeSetting.setState("data", nextState);
                // Wait the state change completly
                mHandler.sendEmptyMessageDelayed(CapacityUpdateHandler.UPDATE_DATASTATE_STATE, 3000);
                break;
            case R.id.optimization_settiing:
                Intent intentToAdvanced = new Intent(this,
                        SmartSettingNewActiviy.class);
                startActivity(intentToAdvanced);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_panel);

        mReturnButton = (ImageView) findViewById(R.id.exam_return);
        mProcessCheckBtn = (Button) findViewById(R.id.findProcessBtn);
        mBrightnessCheckBtn = (Button) findViewById(R.id.LightBtn);
        mScreenTimeoutCheckBtn = (Button) findViewById(R.id.SreenBtn);
        mBluetoothCheckBtn = (Button) findViewById(R.id.BluetoothBtn);
        mGpsCheckBtn = (Button) findViewById(R.id.GpsBtn);
        mWifiCheckBtn = (Button) findViewById(R.id.WifiBtn);
        mDataconnectCheckBtn = (Button) findViewById(R.id.DateBtn);
        mOnekeyexamBtn = (Button) findViewById(R.id.XXXBtn);
        mSmartSettingsBtn = (Button) findViewById(R.id.optimization_settiing);
        mProcesstextView = (TextView) findViewById(R.id.process);
        mBrightnesstextView = (TextView) findViewById(R.id.light_state);
        mTimeouttextView = (TextView) findViewById(R.id.screen_state);
        mBluetoothView = (TextView) findViewById(R.id.bluetooth);
        mGpsView = (TextView) findViewById(R.id.gps);
        mWifiView = (TextView) findViewById(R.id.wifi);
        mDataView = (TextView) findViewById(R.id.data);
        mReturnButton.setOnClickListener(this);
        mProcessCheckBtn.setOnClickListener(this);
        mBrightnessCheckBtn.setOnClickListener(this);
        mScreenTimeoutCheckBtn.setOnClickListener(this);
        mBluetoothCheckBtn.setOnClickListener(this);
        mGpsCheckBtn.setOnClickListener(this);
        mWifiCheckBtn.setOnClickListener(this);
        mDataconnectCheckBtn.setOnClickListener(this);
        mOnekeyexamBtn.setOnClickListener(this);
        mSmartSettingsBtn.setOnClickListener(this);

        mModeSetting = new ModeSettings(this);
        mBatteryView = (BatteryVerticalMini) findViewById(R.id.power_view);

        mHandler = new CapacityUpdateHandler();
        mBatteryInfo = BatteryInfo.getInstance();

        mBatteryLevelView = (TextView) findViewById(R.id.power_percent);

        mEnduranceView = (TextView) findViewById(R.id.endurance);

        mCheckProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Initial battery display; the receiver repeats the same steps through
        // UPDATE_BATTERY_STATE.
        int batteryLevel = mBatteryInfo.getLevel();
        boolean isIncharging = mBatteryInfo.isStatusCharging();

        updateBatteryLevel(batteryLevel, mBatteryLevelView);
        mBatteryView.setCapacityDelimit(batteryLevel);
        mBatteryView.setCharging(isIncharging);
        mBatteryView.setCapacityAni(oldBatteryLevel, batteryLevel);
        mReceiver = new BatteryChangeReceiver();
        // Must follow creation of mHandler, since the receiver posts battery updates to it.
        registerReceiver(mReceiver, createReceiverFilter());
        // Timeouts at state 2 or below leave nothing to restore, so the timeout button is
        // disabled.
        mBackupSreenTimeout = mModeSetting.getState("timeout");
        if (mModeSetting.getState("timeout") <= 2) {
            mScreenTimeoutCheckBtn.setEnabled(false);
        }
        updateDataStateView(mModeSetting.getState("data"));
        mEnduranceView.setText(getString(R.string.characterisation_text));
        // Created before the scan starts so onClick always finds a task to start.
        mAppsKillerTask = new AppClearTask(this);

        // Guards against starting a second scan once a CheckSaveTask has set the flag.
        if (!mIsAppTaskRuning) {
            new CheckSaveTask().execute();
        }
    }

    /**
     * Unregisters the receiver and cancels a running clear; nulling the fields keeps a repeated
     * call from acting twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mAppsKillerTask != null) {
            mAppsKillerTask.cancel(this);
            mAppsKillerTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mModeSetting.getState("gps") == 1) {
            mGpsView.setText(getString(R.string.gps_state_3));
            mGpsCheckBtn.setText(getString(R.string.turn_off));
        } else {
            mGpsView.setText(getString(R.string.gps_state_2));
            mGpsCheckBtn.setText(getString(R.string.turn_on));
        }
        updateDataStateView(mModeSetting.getState("data"));
    }

    /**
     * Created in onCreate on the main thread, so the no-argument Handler constructor binds it to
     * the main looper and messages from the worker thread and receiver are handled on the UI
     * thread.
     */
    private final class CapacityUpdateHandler extends Handler {
        // update for BatteryInfo
        private static final int UPDATE_BATTERY_STATE = 1;
        /**
         * Codes 1 and 3 sit either side of PROCESS_SAVE_REFRESH (2), so the three cases in
         * handleMessage do not collide.
         */
        private static final int UPDATE_DATASTATE_STATE = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Full refresh after the scan: rows are updated in a fixed order with the bar
                // advanced by 10 between steps, then the bar is hidden and the button shown again
                // with the optimization label.
                case PROCESS_SAVE_REFRESH:
                    mOnekeyexamBtn.setVisibility(View.GONE);
                    mCheckProgressBar.setVisibility(View.VISIBLE);
                    mCheckProgressBar.setProgress(30);
                    
                    // arg1 is the number of packages to clear; example arg1 = 5 gives
                    // running_process + " 5 " + backstage_process, while 0 uses the
                    // backstage_process_of suffix.
                    if(msg.arg1 > 0) {
                    	mProcesstextView.setText(getString(R.string.running_process)
                    			+" "+String.valueOf(msg.arg1)+" "+getString(R.string.backstage_process));
                    }else {
                    	mProcesstextView.setText(getString(R.string.running_process)+
                    			" "+String.valueOf(msg.arg1)+" "+getString(R.string.backstage_process_of));
                    }
                    refreshGPS();
                    mCheckProgressBar.setProgress(40);
                    refreshWifi();
                    mCheckProgressBar.setProgress(50);
                    refreshData();
                    mCheckProgressBar.setProgress(60);
                    refreshBluetooth();
                    mCheckProgressBar.setProgress(70);
                    // Same text rule as refreshScreenTimeout: the rank value is divided by 1000,
                    // so a value of 30000 shows as 30 followed by the seconds label, and modes
                    // above 2 add the timeout_off suffix.
                    int mode = mModeSetting.getState(
                            "timeout");
                    String second = String.valueOf(ModeSettings.ScreenTimeoutRank
                            .getValue(mode)/1000)
                            + getString(R.string.second);
                    if (mode > 2) {
                    	mScreenTimeoutCheckBtn.setText(getString(2131100031));
                    	mTimeouttextView.setText(getString(R.string.current_screen_state)
                                +" " + second + getString(R.string.timeout_off));
                    }else {
                        mScreenTimeoutCheckBtn.setText(getString(2131100034));
                        mTimeouttextView.setText(getString(R.string.current_screen_state)
                                + " " + second);
                    }
                    mCheckProgressBar.setProgress(80);
                    refreshBrightness();
                    mCheckProgressBar.setProgress(100);
                    mOnekeyexamBtn.setVisibility(View.VISIBLE);
                    mCheckProgressBar.setVisibility(View.GONE);
                    mOnekeyexamBtn.setText(getString(R.string.one_key_optimization));   
                    mEnduranceView.setText(getString(R.string.characterisation));                        
                    break;
                case UPDATE_DATASTATE_STATE:
                    updateDataStateView(mModeSetting.getState("data"));
                    break;
                case UPDATE_BATTERY_STATE:
                    // Reads the level and charging flag again from BatteryInfo and animates from
                    // the last stored level before storing the new one.
                    int batteryLevel = mBatteryInfo.getLevel();
                    boolean isIncharging = mBatteryInfo.isStatusCharging();
                    
                    updateBatteryLevel(batteryLevel,mBatteryLevelView);
                    mBatteryView.setCapacityDelimit(batteryLevel);
                    mBatteryView.setCharging(isIncharging);
                    mBatteryView.setCapacityAni(oldBatteryLevel,
                            batteryLevel);
                    oldBatteryLevel = batteryLevel;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the package scan off the UI thread; its result reaches the UI through the handler
     * message, not through onPostExecute.
     */
    private final class CheckSaveTask extends
            AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            mIsAppTaskRuning = true;
            refreshBackgroundProgressInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }
    
         
    /**
     * Levels of 20 or less use the temp_level_hi color and anything higher uses white, so 20 is
     * colored and 21 is white. A null view does nothing.
     */
    public void updateBatteryLevel(int battery_level, TextView textView) {
        if (textView != null) {
            textView.setText(String.valueOf(battery_level));
            if (battery_level <= 20) {
                textView.setTextColor(this.getResources().getColor(R.color.temp_level_hi));
            } else {
                textView.setTextColor(this.getResources().getColor(android.R.color.white));
            }
        }
    }
    
    /**
     * States -1 and 0 show as off and 1 as on; states 2 and 3 build the text from three strings
     * each. Any other value leaves both views unchanged.
     */
    public void updateDataStateView(int data) {
        switch (data) 
        {
        case -1:
        case 0:
            mDataView.setText(getString(R.string.dataconnect_off));
            mDataconnectCheckBtn.setText(getString(R.string.turn_on));
            break;
        case 1:
            mDataView.setText(getString(R.string.dataconnect_on));
            mDataconnectCheckBtn.setText(getString(R.string.turn_off));
            break;	
        case 2:
            mDataView.setText(getString(2131100066) + getString(2131100069) + getString(2131100068));
            mDataconnectCheckBtn.setText(getString(R.string.open));
            break;
        case 3:
            mDataView.setText(getString(2131100066) + getString(2131100070) + getString(2131100068));
            mDataconnectCheckBtn.setText(getString(R.string.turn_off));
            break;
        default:
            break;
        }
    }

    /**
     * Only some of these actions are matched in onReceive; the others fall through every check and
     * leave the views unchanged.
     */
    private IntentFilter createReceiverFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");

        // Add the Lenovo action string
        filter.addAction("com.lenovo.powercenter.UPDATE_BATTERY_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_WIFI_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_GPS_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_SYNC_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_SIM_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_VIRATOR_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_ROTATE_STATE");
        filter.addAction("com.lenovo.powercenter.ONE_KEY_KILL_PROGRESS");
        filter.addAction("dataconnectoff");
        return filter;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly; battery changes still go through mHandler.
     */
    private final class BatteryChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                mHandler.sendEmptyMessage(CapacityUpdateHandler.UPDATE_BATTERY_STATE);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default of 0 matches neither STATE_ON nor STATE_OFF, so an intent without
                // the extra changes nothing.
                responseBlueToothChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));
            } else if ("com.lenovo.powercenter.ONE_KEY_KILL_PROGRESS".equals(action)) {
                PowerLog.d(TAG, "Update UI cur time = " + (System.currentTimeMillis() / 1000));
                // Reached at the end of both clean paths; a standalone clean stops here after
                // resetting its flag.
                mProcesstextView.setText(getString(R.string.app_clear_end));
                if (mIsClickCleanBtn) {
                    mIsClickCleanBtn = false;
                    return;
                }
                mOnekeyexamBtn.setText(getString(R.string.one_key_exit));
                // Update brightness to auto mode
                mModeSetting.setBrightnessSwitch(true);
                refreshBrightness();
                // Update screen to first timeout value
                if (mBackupSreenTimeout != mModeSetting
                        .getState("timeout")) {
                    mModeSetting.setState("timeout",
                            mBackupSreenTimeout);
                } else {
                    mModeSetting.setState("timeout", 2);
                }
                refreshScreenTimeout();
                // Minutes between the stored pre-clear remaining time and now, formatted by
                // Utility.
                String saveTime = getStringSavedTime(context, mDataChangedPreTime);
                // Indexed directly as {hours, minutes} when building the result text.
                int[] curRemainTime = RemainTimeHelper.getRecordTimeRemain(context);
                mEnduranceView.setText(getString(R.string.one_key_optimization_result)
                        + " " + saveTime + getString(R.string.my_optimization_results)
                        + " " + curRemainTime[0]
                        + getString(R.string.time_hour)
                        + curRemainTime[1]
                        + getString(R.string.time_minute));
                // From now on the one-key button finishes the activity instead of starting another
                // clear.
                mIsCompleteOptimize = true;
            } else if ("dataconnectoff".equals(action)) {
                // A missing "datastate" extra defaults to 0, which shows the data row as off.
                int datastate = intent.getIntExtra("datastate", 0);
                updateDataStateView(datastate);
            } else if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(action))) {
                // Connectivity changes and the app's own data update action both redraw the data
                // row from the stored setting.
                updateDataStateView(mModeSetting.getState("data"));
            } else {
                if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)) {
                    updateDataStateView(mModeSetting.getState("data"));
                }
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    refreshWifi();
                }
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    refreshGPS();
                }
            }
        }
    }

    /**
     * Returns OFF when Wi-Fi is not enabled. When it is enabled, missing network info or a
     * connected or connecting state gives INUSE and any other state gives FREE.
     */
    private int getWifiState() {
        int state = 0;

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni == null || ni.getState() == NetworkInfo.State.CONNECTED
                    || ni.getState() == NetworkInfo.State.CONNECTING) {
                state = INUSE;
            } else {
                state = FREE;
            }
        }

        return state;
    }

    /**
     * Same rule as getWifiState, applied to the default Bluetooth adapter and the Bluetooth
     * network type.
     */
    private int getBluetoothState() {
        int state = 0;

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {
            NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
            if (ni == null || ni.getState() == NetworkInfo.State.CONNECTED
                    || ni.getState() == NetworkInfo.State.CONNECTING) {
                state = INUSE;
            } else {
                state = FREE;
            }
        }

        return state;
    }

    /**
     * Maps brightness states 1 to 4 to 25% steps and 5 to "auto"; any other state returns null.
     */
    private String getBrightness() {
        int brightness = mModeSetting.getState("brightness");
        String per = null;
        switch (brightness) {
            case 1:
                per = "25%";
                break;
            case 2:
                per = "50%";
                break;
            case 3:
                per = "75%";
                break;
            case 4:
                per = "100%";
                break;
            case 5:
                per = "auto";
                break;
            default:
                break;
                              
        }
        return per;
    }

    /**
     * Takes the absolute minute difference, so -7 becomes 7. A zero result is replaced by
     * Utility.randomOneToSix() before formatting.
     */
    private String getStringSavedTime(Context context, int[] preTime) {
        int saveTime = Utility.getMinutesSince(context, preTime);
        int savedTime = Math.abs(saveTime);
        if (savedTime <= 0) {
            savedTime = Utility.randomOneToSix();
        }
        return  Utility.formatSavedTime(context, savedTime);
    }
    
    /**
     * Runs on the CheckSaveTask worker thread: white-listed apps are excluded from the cleaning
     * set, and the set's size goes into arg1 of the refresh message.
     */
    private void refreshBackgroundProgressInBackground() {
        Map<String, Integer> whiteApps = AppWhiteListUtility.getWhiteList(this);
        Set<String> clearingPkgNameList;       
        // Cleaning list.
        clearingPkgNameList = AppClearTools.getCleaningPkgSet(this, whiteApps);
        Message msg = new Message();
        msg.what = PROCESS_SAVE_REFRESH;
        msg.arg1 = clearingPkgNameList.size();
        msg.arg2 = 20;
        mHandler.sendMessage(msg);
    }
    
    /**
     * With Bluetooth state 1 the row text depends on getBluetoothState, which may be queried
     * twice; an OFF result there leaves the previous text in place.
     */
    private void refreshBluetooth() {
    	if (mModeSetting.getState("bluetooth") == 1) {   			
            if (FREE == getBluetoothState()) {
                mBluetoothView.setText(getString(2131100046));
            } else if (INUSE == getBluetoothState()) {
                mBluetoothView.setText(getString(2131100049));
            }
            mBluetoothCheckBtn.setText(getString(R.string.turn_off));
        } else {
            mBluetoothCheckBtn.setText(getString(R.string.turn_on));
            mBluetoothView.setText(getString(2131100047));
        }
    }
    
    /**
     * The row text combines the brightness level with an automatic or manual suffix, and the
     * button offers the opposite action.
     */
    private void refreshBrightness() {
    	String per = getBrightness();        
        if (mModeSetting.getBrightnessSwitch()) {
            mBrightnesstextView.setText(getString(R.string.previous_brightness) + " " + per + getString(R.string.automatic));
            mBrightnessCheckBtn.setText(getString(R.string.turn_off));
        } else {
        	mBrightnesstextView.setText(getString(R.string.previous_brightness)+" "+per+getString(R.string.manual));
        	mBrightnessCheckBtn.setText(getString(R.string.turn_on));
        }     
    }
    
    /**
     * Kept as a separate step so the full refresh can call each row helper in order.
     */
    private void refreshData() {
    	updateDataStateView(mModeSetting.getState("data"));
    }
    
    /**
     * Same texts as onResume: state 1 shows GPS on with a turn-off button, any other state shows
     * it off.
     */
    private void refreshGPS() {
        if (mModeSetting.getState("gps") == 1) {
            mGpsView.setText(getString(R.string.gps_state_3));
            mGpsCheckBtn.setText(getString(R.string.turn_off));
        } else {
            mGpsView.setText(getString(R.string.gps_state_2));
            mGpsCheckBtn.setText(getString(R.string.turn_on));
        }
    }
    
    /**
     * Mode values above 2 use one button label and the timeout_off suffix; 2 or below use the
     * other label and no suffix.
     */
    private void refreshScreenTimeout() {
    	int mode = mModeSetting.getState("timeout");
        String second = String.valueOf(ModeSettings.ScreenTimeoutRank
                .getValue(mode)/1000)
                + getString(R.string.second);
        if (mode > 2) {
            mScreenTimeoutCheckBtn.setText(getString(2131100031));
            mTimeouttextView.setText(getString(R.string.current_screen_state)
                    +" " + second + getString(R.string.timeout_off));
        }else {
            mScreenTimeoutCheckBtn.setText(getString(2131100034));
            mTimeouttextView.setText(getString(R.string.current_screen_state)
                    + " " + second);
        }
    }
    
    /**
     * Both connection results use the same "on" text; an OFF result while the setting is 1 leaves
     * the previous text in place.
     */
    private void refreshWifi() {
        if (mModeSetting.getState("wifi") == 1) {
            if (FREE == getWifiState()) {
                mWifiView.setText(getString(R.string.wifi_state_on));
            } else if (INUSE == getWifiState()) {
                mWifiView.setText(getString(R.string.wifi_state_on));
            }
            mWifiCheckBtn.setText(getString(R.string.turn_off));
        } else {
            mWifiView.setText(getString(R.string.wifi_state_off));
            mWifiCheckBtn.setText(getString(R.string.turn_on));
        }
    }
    
    /**
     * Only the final ON and OFF states are handled, so transitional states leave the row
     * unchanged. The BT save switch is read once, and the Bluetooth power-saving task is started
     * when the radio turns on and destroyed when it turns off, only while that switch is set.
     */
    private void responseBlueToothChanged(int btState) {
        if (btState == BluetoothAdapter.STATE_ON
                || btState == BluetoothAdapter.STATE_OFF) {
            final boolean isCurBTSaveChecked = mModeSetting.getBTSaveSwitch();
            if (FREE == getBluetoothState()) {
                mBluetoothView
                        .setText(getString(2131100048));
            } else if (INUSE == getBluetoothState()) {
                mBluetoothView
                        .setText(getString(2131100049));
            } else if (getBluetoothState() == OFF) {
                mBluetoothView
                        .setText(getString(2131100047));
            }
            if (btState == BluetoothAdapter.STATE_ON) {
                mBluetoothCheckBtn.setText(getString(R.string.turn_off));
                if (isCurBTSaveChecked) {
                    // Start BT save task when BT turns on
                    AdvancedPowerSavingTask.getInstance().executBTTask(this);
                }
            } else if (btState == BluetoothAdapter.STATE_OFF) {
                mBluetoothCheckBtn.setText(getString(R.string.turn_on));
                if (isCurBTSaveChecked) {
                    // Must start when BT on and stop when BT off
                    AdvancedPowerSavingTask.getInstance().destroyBTTask();
                }
            }
        }
    }
}
