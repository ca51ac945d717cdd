/*
 * Estimates how much battery each app and each hardware component has used, from the framework
 * battery statistics, and shows the results in an expandable list with an app tab and a hardware
 * tab. onCreate calls initData, which loads the statistics once and fills the raw lists:
 * processAppUsage runs first because processMiscUsage reuses what it leaves behind (the Wi-Fi and
 * Bluetooth uid power, their sipper lists and the summed per-app Wi-Fi time). Each tab's AsyncTask
 * filters and sorts its raw list into a display list only the first time, guarded by a volatile
 * flag. The task then posts Handler messages so that adapters are bound on the main thread. The
 * synchronized lists, the running totals and the flags are shared between the main thread and the
 * task threads.
 */
package com.lenovo.powercenter.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.BatteryStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.app.IBatteryStats;
import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.battery.status.BatteryActivity;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.root.RootTools;
import com.lenovo.powercenter.support.FrameworkHelper;
import com.lenovo.powercenter.ui.gadget.BatterySipper;
import com.lenovo.powercenter.utils.AppConsumptionTools;
import com.lenovo.powercenter.utils.BatteryStatsImpl;
import com.lenovo.powercenter.utils.FormatUtils;
import com.lenovo.powercenter.utils.PackageDetector;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.PowerProfile;
import com.lenovo.powercenter.utils.SystemSettingUtility;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity holding both tabs; each BatterySipper built here becomes one group row and one detail
 * child in ExpandableAdapter.
 */
public class ConsumptionActivity extends BatteryActivity {

	/**
	 * Kind of drain source; the adapter picks the group percent text and the child detail layout
	 * by this value.
	 */
	public enum DrainType {
        APP, BLUETOOTH, CELL, IDLE, OTHER, PHONE, SCREEN, WIFI
    }

    /**
     * Handler message codes; each is handled on the main thread by mHandler, so background tasks
     * never touch views themselves.
     */
    private final static int MSG_ADD_OTHER_ITEM = 0;

    private final static int MSG_REFRESH_HARDWARE_VIEW = 1;

    private final static int MSG_REFRESH_APP_VIEW = 2;

    private final static int MSG_CLEAR_LIST_VIEW = 3;

    private final static int MSG_SHOW_PROGRESS = 4;

    private final static int MSG_HIDE_PROGRESS = 5;
    
    private final static String TAG = "ConsumptionActivity";
    
    /**
     * Created on the first app-tab refresh and then reused with setData, so each refresh rebinds
     * the same adapter instance.
     */
    private ExpandableAdapter mAppAdapter = null;

    private Button mAppConsumeButton = null;

    /**
     * Sum of per-uid power for every uid not routed to the Wi-Fi, Bluetooth or uid 0/1013 buckets;
     * it is the denominator for app percentages and is raised to 1 when it is zero or less.
     */
    private double mAppTotalPower = 0.0d;
    
    /**
     * Sum of per-uid Wi-Fi running time in ms; addWiFiUsage subtracts it from the global Wi-Fi
     * time so the time already charged to apps is not charged twice.
     */
    private long mAppWifiRunning = 0;
    
    /**
     * Battery stats service obtained by reflection
     */
    private IBatteryStats mBatteryInfo = null;

    /**
     * Shows the battery used time
     */
    private TextView mBatteryUsedView;

    /**
     * Battery realtime in ms, set by processAppUsage and again by every updateBatteryUsageView,
     * shown as the "battery used" text.
     */
    private long mBatteryUsedTime = 0;
    
    /**
     * Power computed for uid 2000 in processAppUsage; addBluetoothUsage adds it to the Bluetooth
     * hardware entry.
     */
    private double mBluetoothPower = 0.0d;

    private Context mContext = null;
    
    private ExpandableListView mExpandableListView = null;
    
    /**
     * One decimal digit, used by formatPercent for every percent label.
     */
    private final DecimalFormat mFormat = new DecimalFormat("#0.0");

    /**
     * Runs on the main thread, so background code only sends message codes here and view changes
     * happen in this switch.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ADD_OTHER_ITEM:
            	addOtherAppItemIfNeeded();
                break;

            case MSG_REFRESH_APP_VIEW:
            	// The running flag is cleared here on the main thread, just before the list is
            	// bound; onResume and the app tab click only start a new ConsumeAppTask while it
            	// is false.
            	mIsAppTaskRuning = false;
                refreshAppListView();
                break;
            case MSG_REFRESH_HARDWARE_VIEW:
                refreshHardWareListView();
                break;
            case MSG_CLEAR_LIST_VIEW:
                clearListView();
                break;

            case MSG_SHOW_PROGRESS:
                if (mLoadingProgress != null) {
                    mLoadingProgress.setVisibility(View.VISIBLE);
                }
                break;
            case MSG_HIDE_PROGRESS:
                if (mLoadingProgress != null) {
                    mLoadingProgress.setVisibility(View.GONE);
                }
                break;
            // Sent 800 ms after a freeze or unfreeze succeeds, so the rows redraw with the new
            // package state.
            case REFRESH_ADAPTER:
            	mAppAdapter.notifyDataSetChanged();
            	break;
            // Any other code hides the spinner and rebinds the app list.
            default:
                if (mLoadingProgress != null) {
                    mLoadingProgress.setVisibility(View.GONE);
                    refreshAppListView();     
                }
                break;
            }
        }
    };
    
    /**
     * Lazily created on the first hardware-tab refresh, like mAppAdapter.
     */
    private ExpandableAdapter mHardwareAdapter = null;

    private Button mHardwareConsumeButton = null;

    /**
     * Sum of the power of every entry passed to addEntry; the denominator for hardware
     * percentages, raised to 1 when zero or less.
     */
    private double mHardwareTotalPower = 0.0d;

    /**
     * Cut-off in percent: app rows below it are folded into the "other" row and the "other" row
     * itself needs at least this value.
     */
    private final double MIN_POWER_THRESHOLD = 0.1d;

    /**
     * Which tab is selected; the refresh methods return early when the other tab is showing.
     */
    private boolean mIsAppConsumptionShown = true;

    /**
     * Set once refreshAppStats has built mListAppSync; nothing here resets it, so the app list is
     * built once per activity instance.
     */
    private volatile boolean mIsAppListInited = false;
    
    /**
     * True while a ConsumeAppTask is between doInBackground and its MSG_REFRESH_APP_VIEW message.
     */
    private volatile boolean mIsAppTaskRuning = false;

    /**
     * Set once refreshHardWareStates has filled mListHardwareSync; later hardware tasks only
     * rebind the adapter.
     */
    private volatile boolean mIsHardwareListInited = false;
    
    /**
     * Ensures the "other" row is appended to mListAppSync at most once.
     */
    private boolean mIsOtherItemAdded = false;

    /**
     * App entries shown in the list
     */
    private final List<BatterySipper> mListAppSync = Collections.synchronizedList(new ArrayList<BatterySipper>(11));

    /**
     * Raw per-app usage, filtered before display
     */
    private final List<BatterySipper> mListAppUsageSync = Collections.synchronizedList(new ArrayList<BatterySipper>());

    /**
     * Sippers for uid 2000; their detail counters are summed into the Bluetooth entry by
     * aggregateSippers.
     */
    private final List<BatterySipper> mListBluetoothSync = Collections.synchronizedList(new ArrayList<BatterySipper>());

    /**
     * Hardware entries at or above 0.1 percent, filled once by refreshHardWareStates and shown by
     * the hardware adapter.
     */
    private final List<BatterySipper> mListHardwareSync = Collections.synchronizedList(new ArrayList<BatterySipper>(5));

    /**
     * Every entry created by addEntry, before sorting and filtering.
     */
    private final List<BatterySipper> mListHardWareUsageSync = Collections.synchronizedList(new ArrayList<BatterySipper>());

    /**
     * Sippers for uid 1010; their detail counters are summed into the Wi-Fi entry.
     */
    private final List<BatterySipper> mListWifiSync = Collections.synchronizedList(new ArrayList<BatterySipper>());

    private ProgressBar mLoadingProgress = null;

    /**
     * Holds a percent of mAppTotalPower rather than power: the share of every app row left out by
     * refreshAppStats, shown in the "other" row.
     */
    private double mOtherAppConsumption = 0;

    private PackageManager mPackageManager = null;

    private PowerProfile mPowerProfile = null;

    private BatteryStatsImpl mStats = null;

    /**
     * Passed as the statistics type to every query made on mStats and its timers.
     */
    private final int mStatsType = 0;

    private double mWifiPower = 0.0d;

    /**
     * Bin count walked by addRadioUsage; each index is also passed to the power profile as the
     * "radio.on" level.
     */
    private final int NUM_SIGNAL_STRENGTH_BINS = 5;

    /**
     * Compile-time constant because it is final and set from a literal, so the Handler switch can
     * use it as a case label.
     */
    private final int REFRESH_ADAPTER = 100;
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the legacy merge sort used behind Collections.sort; it is set here, before
        // either tab task sorts a sipper list.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		// Window features must be requested before setContentView, so this line has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
        setContentView(R.layout.activity_consumption);
        mHardwareConsumeButton = (Button) findViewById(R.id.hardware_consume_button);
        mAppConsumeButton = (Button) findViewById(R.id.app_consume_button);
        mLoadingProgress = (ProgressBar) findViewById(R.id.hardware_loading_progress);
        mBatteryUsedView = (TextView) findViewById(R.id.battery_used_tag);
        mExpandableListView = (ExpandableListView) findViewById(R.id.power_usage_detail_expandablelist);
        // Passing null removes the default expand arrow from the group rows.
        mExpandableListView.setGroupIndicator(null);
    	// Loads the statistics and fills the raw lists on the main thread, before the tab buttons
    	// can start a task that reads them.
    	initData();
        mHardwareConsumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when switching away from the app tab; clicking the tab already shown
                // does nothing.
                if (mIsAppConsumptionShown) {
                    if (!mIsHardwareListInited) {
                        mHandler.sendEmptyMessage(MSG_CLEAR_LIST_VIEW);
                    }
                    mIsAppConsumptionShown = false;
					changeRadioButtonStatus();
                    // Runs every time the tab is switched; after the first run
                    // refreshHardWareStates returns at once and the task only rebinds the list.
                    new ConsumeHardwareTask().execute();
                    PowerLPSReaper.getInstance().trackHardwareRanking();
                }
            }
        });

        mAppConsumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsAppConsumptionShown) {
                    if (!mIsAppListInited) {
                        mHandler.sendEmptyMessage(MSG_CLEAR_LIST_VIEW);
                    }
                    mIsAppConsumptionShown = true;
					changeRadioButtonStatus();
					// Skipped while a previous app task has not yet finished binding, so two tasks
					// never build mListAppSync at once.
					if(!mIsAppTaskRuning){
                        new ConsumeAppTask().execute();
                    }
					PowerLPSReaper.getInstance().trackSoftwareRanking();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destoryView(mExpandableListView);
        mBatteryUsedView = null;
        clear();
    }

    @Override
    public void onPause(){
        super.onPause();
        PowerLPSReaper.getInstance().onPause(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
		// onResume also runs right after onCreate, so the first list is loaded from here, for
		// whichever tab is selected.
		changeRadioButtonStatus();
        if (mIsAppConsumptionShown) {
            if(!mIsAppTaskRuning){
                new ConsumeAppTask().execute();
            }        
        } else {
            // Not guarded by a running flag; refreshHardWareStates' own flag keeps a repeated run
            // from adding entries again.
            new ConsumeHardwareTask().execute();
        }
        // Reloads the statistics only to update the used-time text; the lists keep the numbers
        // computed in onCreate.
        updateBatteryUsageView();
        PowerLPSReaper.getInstance().onResume(this);
    }

    /**
     * Bluetooth entry power is on-time in ms times the profile's "bluetooth.on" value over 1000,
     * plus ping count times "bluetooth.at" over 1000, plus the uid 2000 power; for example 600,000
     * ms at 0.5 gives 300 and 20 pings at 1.0 add 0.02.
     */
    private void addBluetoothUsage(long uSecNow) {
        long btOnTimeMs = mStats.getBluetoothOnTime(uSecNow, mStatsType) / 1000;
        double btPower = btOnTimeMs *
                mPowerProfile.getAveragePower("bluetooth.on") / 1000;
        int btPingCount = mStats.getBluetoothPingCount();
        btPower += (btPingCount *
                mPowerProfile.getAveragePower("bluetooth.at")) / 1000;
        
        BatterySipper bs ;
        // Only the icon depends on this flag; label, time and power are the same in both branches.
        if(CommonUtils.getblueToothBQBEnable()){
        	bs = addEntry(getString(R.string.bluetooth), DrainType.BLUETOOTH, btOnTimeMs,
                    R.drawable.ic_bluetooth, mBluetoothPower + btPower);
        }else{
        	bs = addEntry(getString(R.string.bluetooth), DrainType.BLUETOOTH, btOnTimeMs,
                    R.drawable.hardware_bluetooth, mBluetoothPower + btPower);
        }
        // Adds the detail counters of the uid 2000 sippers so the child view can show CPU, wake
        // lock and traffic figures for Bluetooth.
        aggregateSippers(bs, mListBluetoothSync, "Bluetooth");
    }

    /**
     * Every hardware entry goes through here, so mHardwareTotalPower is exactly the sum of the
     * powers in mListHardWareUsageSync; percentages are later taken against that sum.
     */
    private BatterySipper addEntry(String label, DrainType drainType, long time, int iconId,
            double power) {
        mHardwareTotalPower += power;
        BatterySipper bs = new BatterySipper(this,label, drainType,
        		iconId, null, power);
        bs.usageTime = time;
        bs.iconId = iconId;
        mListHardWareUsageSync.add(bs);
        return bs;
    }

    /**
     * Idle time is battery realtime minus screen-on time, in ms; for example 10,000 s on battery
     * with 2,000 s of screen gives 8,000,000 ms charged at "cpu.idle".
     */
    private void addIdleUsage(long uSecNow) {
        long idleTimeMs = (uSecNow - mStats.getScreenOnTime(uSecNow, mStatsType)) / 1000;
        double idlePower = (idleTimeMs * mPowerProfile.getAveragePower("cpu.idle"))
                / 1000;
        addEntry(getString(R.string.screen_off), DrainType.IDLE, idleTimeMs,
        		R.drawable.ic_sleep, idlePower);
    }

    /**
     * Runs on the main thread after refreshAppStats; if no app row survived and the folded share
     * is under 0.1, it is forced to 0.1 so the list still shows one row.
     */
    private void addOtherAppItemIfNeeded() {
        if (!mIsOtherItemAdded) {
            if (mListAppSync.size() == 0
                    && mOtherAppConsumption < MIN_POWER_THRESHOLD) {
                mOtherAppConsumption = MIN_POWER_THRESHOLD;
            }
            // With app rows present, a folded share under 0.1 adds no row; for example 0.05
            // percent left over from three shown apps is dropped.
            if (!(mOtherAppConsumption < MIN_POWER_THRESHOLD)) {
                BatterySipper otherApp = new BatterySipper(
                		this,getString(R.string.idle_power), DrainType.OTHER,
                		R.drawable.power_unknown, null, mOtherAppConsumption);
                mListAppSync.add(otherApp);
                mIsOtherItemAdded = true;
            }
        }
    }

    /**
     * Phone entry power is "radio.active" times call time in ms over 1000.
     */
    private void addPhoneUsage(long uSecNow) {
        long phoneOnTimeMs = mStats.getPhoneOnTime(uSecNow, mStatsType) / 1000;
        double phoneOnPower = mPowerProfile.getAveragePower("radio.active")
                * phoneOnTimeMs / 1000;
        addEntry(getString(R.string.phone), DrainType.PHONE, phoneOnTimeMs,
        		R.drawable.ic_phone, phoneOnPower);
    }

    /**
     * Cell standby power sums, over the five signal bins, time in each bin times that bin's
     * "radio.on" value, then adds scanning time at "radio.scanning", all divided by 1000.
     */
    private void addRadioUsage(long uSecNow) {
        double power = 0;
        long signalTimeMs = 0;
        for (int i = 0; i < NUM_SIGNAL_STRENGTH_BINS; i++) {
            long strengthTimeMs = mStats.getPhoneSignalStrengthTime(i, uSecNow, mStatsType) / 1000;
            power += strengthTimeMs
                    * mPowerProfile.getAveragePower("radio.on", i)
                    / 1000;
            signalTimeMs += strengthTimeMs;
        }
        long scanningTimeMs = mStats.getPhoneSignalScanningTime(uSecNow, mStatsType) / 1000;
        power += scanningTimeMs
                * mPowerProfile.getAveragePower("radio.scanning") / 1000;
        // The entry's time is the signal time only; scanning time adds power but not time.
        BatterySipper bs = addEntry(getString(R.string.cell_standby), DrainType.CELL,
        		signalTimeMs, R.drawable.ic_power_cellular_standby, power);
        // No-coverage share is bin 0 time over all signal time; 30,000 ms in bin 0 out of 600,000
        // ms gives 5 percent. The check avoids dividing by zero when no signal time was recorded.
        if (signalTimeMs != 0) {
            bs.noCoveragePercent = mStats.getPhoneSignalStrengthTime(0, uSecNow, mStatsType) / 1000d * 100 / signalTimeMs;
        }
    }

    /**
     * Screen power is on-time times "screen.on" plus, for each brightness bin, the time in that
     * bin times a fraction of "screen.full".
     */
    private void addScreenUsage(long uSecNow) {
        double power = 0;
        long screenOnTimeMs = mStats.getScreenOnTime(uSecNow, mStatsType) / 1000;
        power += screenOnTimeMs * mPowerProfile.getAveragePower("screen.on");
        double screenFullPower =
                mPowerProfile.getAveragePower("screen.full");
        // 5 screen brightness bins
        for (int i = 0; i < 5; i++) {
            // Bin i is charged at (i + 0.5) / 5 of full power, so bin 0 costs 10 percent and bin 4
            // costs 90 percent of "screen.full".
            double screenBinPower = screenFullPower * (i + 0.5f)
                    / 5.0;
            long brightnessTime = mStats.getScreenBrightnessTime(i, uSecNow, mStatsType) / 1000;
            power += screenBinPower * brightnessTime;
        }
        power /= 1000; // To seconds
        addEntry(getString(R.string.screen), DrainType.SCREEN, screenOnTimeMs,
        		R.drawable.ic_power_display, power);
    }

    /**
     * Wi-Fi entry power uses only the running time not already charged to apps, plus the power
     * computed for uid 1010.
     */
    private void addWiFiUsage(long uSecNow) {
        long runningTimeMs = mStats.getGlobalWifiRunningTime(uSecNow, mStatsType) / 1000;
        runningTimeMs -= mAppWifiRunning;
        // Clamped because per-app time can exceed the global figure; 1,000,000 ms global against
        // 1,200,000 ms of app time gives 0 rather than a negative power.
        if (runningTimeMs < 0) runningTimeMs = 0;
        double wifiPower = (runningTimeMs
                * mPowerProfile.getAveragePower("wifi.on"))
                / 1000;
        String wlanString = getString(R.string.wifi);
        // The label passes through CommonUtils before use; the same call is applied to the Wi-Fi
        // row label in the detail view.
        wlanString = CommonUtils.getWIFIEnable(wlanString);
        BatterySipper bs = addEntry(wlanString, DrainType.WIFI, runningTimeMs,
        		R.drawable.ic_wifi, mWifiPower + wifiPower);
        aggregateSippers(bs, mListWifiSync, "WIFI");
    }

    /**
     * Sums only the detail counters into the target; power is not added here because callers
     * already included it when creating the entry. A null list leaves the target unchanged.
     */
    private void aggregateSippers(BatterySipper bs, List<BatterySipper> from, String tag) {
        if (from != null) {
            for (BatterySipper wbs : from) {
                bs.cpuTime += wbs.cpuTime;
                bs.gpsTime += wbs.gpsTime;
                bs.wifiRunningTime += wbs.wifiRunningTime;
                bs.cpuFgTime += wbs.cpuFgTime;
                bs.wakeLockTime += wbs.wakeLockTime;
                bs.tcpBytesReceived += wbs.tcpBytesReceived;
                bs.tcpBytesSent += wbs.tcpBytesSent;
            }
        }
    }

    /**
     * Swaps backgrounds and text colours so the selected tab is drawn with white text and the
     * other with blue.
     */
    private void changeRadioButtonStatus() {
        if (mIsAppConsumptionShown) {
            mAppConsumeButton.setBackgroundResource(R.drawable.hardware_button);
            mHardwareConsumeButton
                    .setBackgroundResource(R.drawable.detailed_button);
            mAppConsumeButton.setTextColor(getResources().getColor(R.color.white));
            mHardwareConsumeButton.setTextColor(getResources().getColor(R.color.blue));
        } else {
            mAppConsumeButton
                    .setBackgroundResource(R.drawable.application_button);
            mHardwareConsumeButton
                    .setBackgroundResource(R.drawable.detailed_button_select);
            mAppConsumeButton.setTextColor(getResources().getColor(R.color.blue));
            mHardwareConsumeButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    
    /**
     * Called from onDestroy; empties the shared lists and drops the view references held by this
     * activity.
     */
    private void clear() {
        mListAppUsageSync.clear();
        mListWifiSync.clear();
        mListBluetoothSync.clear();
        mListAppSync.clear();
        mListHardwareSync.clear();
        mHardwareConsumeButton = null;
        mAppConsumeButton = null;
        mLoadingProgress = null;
    }

    /**
     * Returns at once when the list view is absent.
     */
    private void clearListView() {
        if (mExpandableListView == null) return;
    }

    private void destoryView(View view) {
        if (view != null) {
            view.destroyDrawingCache();
        }
    }

    /**
     * Values under 0.1 print as "0", others with one decimal; 0.05 gives "0" and 12.34 gives
     * "12.3".
     */
    private String formatPercent(double percentOfTotal) {
        return (percentOfTotal < 0.1d) ? String.valueOf(0) : mFormat
                .format(percentOfTotal);
    }

    /**
     * Returns the given name, or the package manager label when the name is null.
     */
    private String initAppInfo(ApplicationInfo ai, String name) {
        if (name == null) {
            name = ai.loadLabel(mPackageManager).toString();
        }
        return name;
    }

    /**
     * If the statistics cannot be loaded, neither raw list is filled; the app tab then shows only
     * the "other" row forced to 0.1 and the hardware tab is empty.
     */
    private void initData() {
    	
        mPowerProfile = new PowerProfile(this);
        mBatteryInfo = FrameworkHelper.getBatteryStatsByReflection();
        mPackageManager = getPackageManager();
        mStats = AppConsumptionTools.loadBatteryStats(mBatteryInfo);

        if ((mPowerProfile != null) && (mStats != null)) {
            // Must run before processMiscUsage, which adds the uid 1010 and 2000 power and
            // subtracts the per-app Wi-Fi time that this call accumulates.
            processAppUsage();
        }
        if (mStats != null) {
            processMiscUsage(mStats);
        }
    }

    /**
     * Builds one BatterySipper per uid with non-zero estimated power, or for uid 0 even at zero,
     * and routes it to the Wi-Fi, Bluetooth or app list while adding its power to the matching
     * total.
     */
    @SuppressWarnings("deprecation")
    private void processAppUsage() {
        SensorManager sensorManager = FrameworkHelper
                .getSensorManager(this);
        // The per-step arrays are sized once and reused for every process, so every process must
        // fill cpuSpeedStepTimes completely before reading it.
        final int speedSteps = mPowerProfile.getNumSpeedSteps();
        final double[] powerCpuNormal = new double[speedSteps];
        final long[] cpuSpeedStepTimes = new long[speedSteps];
        for (int p = 0; p < speedSteps; p++) {
            powerCpuNormal[p] = mPowerProfile.getAveragePower("cpu.active", p);
        }
        final double averageCostPerByte = AppConsumptionTools
                .getAverageDataCost(mPowerProfile, mStats);
        // Battery realtime in microseconds; it is the "now" passed to every timer below.
        long uSecTime = mStats.computeBatteryRealtime(
                SystemClock.elapsedRealtime() * 1000, mStatsType);
        mBatteryUsedTime = uSecTime / 1000;
        long appWakelockTime = 0;
        BatterySipper osApp = null;
        SparseArray<? extends BatteryStats.Uid> uidStats = mStats.getUidStats();
        // Each uid's power accumulates CPU, wake lock, data, Wi-Fi and sensor costs in that order.
        final int NU = uidStats.size();
        for (int iu = 0; iu < NU; iu++) {
            BatteryStats.Uid u = uidStats.valueAt(iu);
            double power = 0;
            double highestDrain = 0;
            String packageWithHighestDrain = null;
            Map<String, ? extends BatteryStats.Uid.Proc> processStats = u
                    .getProcessStats();
            long cpuTime = 0;
            long cpuFgTime = 0;
            long wakelockTime = 0;
            long gpsTime = 0;
            if (processStats.size() > 0) {
                for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> ent : processStats
                        .entrySet()) {
                    BatteryStats.Uid.Proc ps = ent.getValue();
                    final long userTime = ps.getUserTime(mStatsType);
                    final long systemTime = ps.getSystemTime(mStatsType);
                    final long foregroundTime = ps.getForegroundTime(mStatsType);
                    // Foreground and user/system times are multiplied by 10 to get ms, as the
                    // trailing comments state.
                    cpuFgTime += foregroundTime * 10; // convert to millis
                    final long tmpCpuTime = (userTime + systemTime) * 10; // convert to millis
                    int totalTimeAtSpeeds = 0;
                    // Get the total first
                    for (int step = 0; step < speedSteps; step++) {
                        cpuSpeedStepTimes[step] = ps.getTimeAtCpuSpeedStep(step, mStatsType);
                        totalTimeAtSpeeds += cpuSpeedStepTimes[step];
                    }
                    // With no recorded speed-step time the divisor becomes 1, every ratio is then
                    // 0 and the process gets no CPU power, instead of a division by zero.
                    if (totalTimeAtSpeeds == 0) totalTimeAtSpeeds = 1;
                    // Then compute the ratio of time spent at each speed
                    double processPower = 0;
                    for (int step = 0; step < speedSteps; step++) {
                        // CPU time is split across steps by the share of time spent at each; with
                        // times 30 and 10, 4,000 ms of CPU and step powers 100 and 200, power is
                        // 0.75 x 4000 x 100 + 0.25 x 4000 x 200 = 500,000, which becomes 500 after
                        // the division by 1000 below.
                        double ratio = (double) cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
                        if (ratio <= 0.0d) {
                            ratio = 0.0d;
                        }
                        processPower += ratio * tmpCpuTime * powerCpuNormal[step];
                    }
                    cpuTime += tmpCpuTime;
                    power += processPower;
                    // The label is the process with the most CPU power, but a name starting with
                    // "*" is kept only until the next process replaces it, and a starred name
                    // never replaces another.
                    if ((packageWithHighestDrain == null)
                            || packageWithHighestDrain.startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = ent.getKey();
                    } else {
                        if ((highestDrain < processPower)
                                && !ent.getKey().startsWith("*")) {
                            highestDrain = processPower;
                            packageWithHighestDrain = ent.getKey();
                        }
                    }
                }
            }
            // Foreground time can exceed user plus system time, so the larger of the two is
            // reported as CPU time.
            if (cpuFgTime > cpuTime) {
                cpuTime = cpuFgTime;
            }
            // Only the CPU part is divided here; each later cost is divided by 1000 on its own
            // line.
            power /= 1000;

            Map<String, ? extends BatteryStats.Uid.Wakelock> wakelockStats = u
                    .getWakelockStats();
            Iterator iterator = wakelockStats.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> wakelockEntry = (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock>) iterator
                        .next();
                BatteryStats.Uid.Wakelock wakelock = wakelockEntry.getValue();
                // Partial wake locks
                BatteryStats.Timer timer = wakelock.getWakeTime(0);
                if (timer != null) {
                    wakelockTime += timer.getTotalTimeLocked(uSecTime, mStatsType);
                }
            }
            // Wake lock timers report microseconds; the per-uid total is also summed into
            // appWakelockTime for the kernel wake-time calculation after the loop.
            wakelockTime /= 1000; // Convert to millis
            appWakelockTime += wakelockTime;

            // Add cost of holding a wake lock
            power += (wakelockTime
                    * mPowerProfile.getAveragePower("cpu.awake"))
                    / 1000;

            // Add cost of data traffic
            long tcpBytesReceived = u.getTcpBytesReceived(mStatsType);
            // Traffic cost is total bytes times the average per-byte cost from
            // AppConsumptionTools.
            long tcpBytesSent = u.getTcpBytesSent(mStatsType);
            power += (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;

            // Add cost of keeping WIFI running.
            long wifiRunningTimeMs = 0;
            try {
                // Looked up by reflection with a (long, int) signature; any failure is logged and
                // the uid gets 0 ms of Wi-Fi time.
                Method method = u.getClass().getMethod("getWifiRunningTime", long.class, int.class); 
                Object invoke = method.invoke(u, uSecTime,
                                mStatsType);
                wifiRunningTimeMs = (Long)invoke / 1000;
            } catch (Exception e) {
            	PowerLog.e(TAG, e.getMessage(), e);
            }
            // Summed for addWiFiUsage to subtract from the global Wi-Fi time.
            mAppWifiRunning += wifiRunningTimeMs;
            power += (wifiRunningTimeMs * mPowerProfile
                    .getAveragePower("wifi.on")) / 1000;

            // Process Sensor usage
            Map<Integer, ? extends BatteryStats.Uid.Sensor> sensorStats = u
                    .getSensorStats();
            iterator = sensorStats.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, ? extends BatteryStats.Uid.Sensor> sensorEntry = (Map.Entry<Integer, ? extends BatteryStats.Uid.Sensor>) iterator
                        .next();
                BatteryStats.Uid.Sensor sensor = sensorEntry.getValue();
                // The sensor handle is used as the switch key and as the type passed to
                // getDefaultSensor.
                int sensorType = sensor.getHandle();
                BatteryStats.Timer timer = sensor.getSensorTime();
                long sensorTime = timer.getTotalTimeLocked(uSecTime,
                        mStatsType) / 1000;
                double multiplier = 0;
                switch (sensorType) {
                case -10000: // GPS
                    multiplier = mPowerProfile.getAveragePower("gps.on");
                    // gpsTime holds the time of the GPS sensor entry seen, not a sum over several
                    // entries.
                    gpsTime = sensorTime;
                    break;
                default:
                    Sensor sensorData = sensorManager
                            .getDefaultSensor(sensorType);
                    // A handle with no matching default sensor gets multiplier 0 and adds no
                    // power.
                    if (sensorData != null) {
                        multiplier = sensorData.getPower();
                    }
                    break;
                }
                power += (multiplier * sensorTime) / 1000;
            }
            // Stays empty when the uid has no packages, because the null array makes the index
            // throw and the exception is ignored.
            String pkgname = "";
            int uid = u.getUid();
            try {
            	pkgname = mPackageManager.getPackagesForUid(uid)[0];
            } catch(Exception e) {
            }
            // uid 0 always gets a sipper so kernel wake time can be charged to it below.
            if ((power != 0) || (uid == 0)) {
            	Log.d("ConsumptionDebug","uid:"+ uid +" , power:"+ power + "_________________________________________");
                BatterySipper app = new BatterySipper(this,
                        packageWithHighestDrain,
                		DrainType.APP, 0, u, power);
                app.cpuTime = cpuTime;
                app.gpsTime = gpsTime;
                app.wifiRunningTime = wifiRunningTimeMs;
                app.cpuFgTime = cpuFgTime;
                app.wakeLockTime = wakelockTime;
                app.tcpBytesReceived = tcpBytesReceived;
                app.tcpBytesSent = tcpBytesSent;
                app.defaultPackageName = pkgname;
                // uid 1010 and 2000 sippers feed the hardware entries, uid 0 and 1013 sippers go
                // to no list, and all others are app candidates.
                if (uid == 1010) {
                    mListWifiSync.add(app);
                } else if (uid == 2000) {
                	mListBluetoothSync.add(app);
                } else if ((uid == 0) || (uid == 1013)){
                    //don't display
                } else {
                	mListAppUsageSync.add(app);
                }
                if (uid == 0){
                    app.name = getString(R.string.process_kernel_label);
                    osApp = app;
                }
            }

            // The same routing decides which total receives the power; uid 0 and 1013 power is
            // added to no total.
            if (uid == 1010) {
                mWifiPower += power;
            } else if (uid == 2000) {
            	mBluetoothPower += power;
            } else if ((uid == 0) || (uid == 1013)){
                // not counted
            } else {
            	mAppTotalPower += power;
            }
        }

        // Kernel wake time is battery uptime minus screen-on time minus all app wake lock time;
        // 5,000,000 ms up, 1,000,000 ms screen and 500,000 ms of wake locks leave 3,500,000 ms
        // charged at "cpu.awake".
        if (osApp != null) {
            long wakeTimeMillis = mStats.computeBatteryUptime(
                    SystemClock.uptimeMillis() * 1000, mStatsType) / 1000;
            wakeTimeMillis -= (mStats.getScreenOnTime(SystemClock.elapsedRealtime(),
                    mStatsType)) / 1000 + appWakelockTime;
            if (wakeTimeMillis > 0) {
                double power = (wakeTimeMillis
                        * mPowerProfile.getAveragePower("cpu.awake")) / 1000;
                osApp.wakeLockTime += wakeTimeMillis;
                osApp.power += power;
            }
        }

    }

    /**
     * Add telephone, screen, wifi, bluetooth, idle and radio items.
     */
    private void processMiscUsage(final BatteryStatsImpl stats) {
        // One "now" is computed and shared, so every hardware entry measures up to the same
        // instant.
        long uSecTime = SystemClock.elapsedRealtime() * 1000;
        final long uSecNow = stats.computeBatteryRealtime(uSecTime, mStatsType);
        addPhoneUsage(uSecNow);
        addScreenUsage(uSecNow);
        addWiFiUsage(uSecNow);
        addBluetoothUsage(uSecNow);
        // Addition order is the unsorted order of mListHardWareUsageSync; refreshHardWareStates
        // sorts it later.
        addIdleUsage(uSecNow); // Not including cellular idle power
        // Don't compute radio usage if it's a wifi-only device
        boolean wifi_only = false;
        
        // Wi-Fi-only detection loads a Utils class from the settings package and calls isWifiOnly,
        // with a Context argument above HONEYCOMB_MR2 and none above GINGERBREAD_MR1. On older
        // versions or any failure the flag stays false and the cell entry is added.
        try {
    	    Class<?> clazz = Class.forName("com.android.settings.Utils", true,
    	            createPackageContext("com.android.settings",
    	                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY).getClassLoader());
    	    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){    	   
    	   	    Method method = clazz.getMethod("isWifiOnly", new Class[]{Context.class});
    	   	    Object object = clazz.newInstance();
    	   	    wifi_only = (Boolean) method.invoke(object,this);
    	    }else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
    	    	Method method = clazz.getMethod("isWifiOnly", new Class[]{});
    	   	    Object object = clazz.newInstance();
    	   	    wifi_only = (Boolean) method.invoke(object);
    	    }
        } catch (Exception e) {
        	PowerLog.e(TAG, e.getMessage(), e);
        }
        
        if (!wifi_only) {
			addRadioUsage(uSecNow);
		}
        
    }

    /**
     * The used-time text is updated on either tab; the list is rebound only while the app tab is
     * showing.
     */
    private void refreshAppListView() {
        if (mBatteryUsedView != null) {
            String useTime = FormatUtils.formatElapsedTime(mContext,
                    mBatteryUsedTime);
            mBatteryUsedView.setText(getString(R.string.powerusagedetail_batteryused_tag, useTime));
        }
        if (!mIsAppConsumptionShown) {
            return;
        }
        if (mListAppSync != null && mExpandableListView != null) {
            if(mAppAdapter == null){
            	mAppAdapter = new ExpandableAdapter(mListAppSync);
            }else{
            	mAppAdapter.setData(mListAppSync);
            }
            
            // Setting the adapter again each time also switches the list back from the hardware
            // adapter.
            mExpandableListView.setAdapter(mAppAdapter);
            // Collapses every other group when one expands, so at most one detail child is open.
            mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				
				@Override
				public void onGroupExpand(int groupPosition) {
					for(int i = 0;i <  mAppAdapter.getGroupCount(); i++){
                        if(groupPosition != i){
                        	mExpandableListView.collapseGroup(i);
                        }
                	}
				}
			});
            
            mAppAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the AsyncTask thread and only once; it turns mListAppUsageSync into at most ten
     * display rows and folds the rest into mOtherAppConsumption.
     */
    private void refreshAppStats() {
        if (!mIsAppListInited) {
            mIsAppListInited = true;
            // Cap the power attributed to this app itself
            for (BatterySipper sipper : mListAppUsageSync) {
                if (getPackageName().equals(sipper.defaultPackageName) ) {
                    if (sipper.getPower() > mAppTotalPower * 0.002) {
                        sipper.setPower(mAppTotalPower * 0.002);
                        break;
                    }
                }
            }
            if (mListAppUsageSync.size() > 1) {
                // Order comes from BatterySipper's compareTo; the ten-row limit below keeps
                // whichever rows come first in that order.
                Collections.sort(mListAppUsageSync);
            }
            if (mAppTotalPower <= 0.0d) {
                mAppTotalPower = 1.0d;
            }
            ApplicationInfo ai = null;
            List<PackageInfo> packages = mPackageManager.getInstalledPackages(0); 
            for (BatterySipper sipper : mListAppUsageSync) {
                if (sipper.drainType == DrainType.APP) {
                    double percentOfTotalApp = (sipper.getPower() / mAppTotalPower) * 100.0d;
                    // An app below 0.1 percent, or any app once ten rows exist, adds its percent
                    // to the "other" share; with a total of 2,000, an app using 1 is 0.05 percent
                    // and is folded.
                    if (percentOfTotalApp < MIN_POWER_THRESHOLD || mListAppSync.size() >= 10) {
                        mOtherAppConsumption += percentOfTotalApp;
                        continue;
                    }
                    Drawable icon = null;
                    String pkgname = sipper.defaultPackageName;
                    // An unknown or empty package name throws NameNotFoundException and gets the
                    // default icon.
                    try {
                        icon = mPackageManager.getApplicationIcon(pkgname);
                    } catch (PackageManager.NameNotFoundException e) {
                        icon = getResources().getDrawable(R.drawable.ic_defaultapp);
                    }
                    String applicationLabel = "";
                    // The label is found by scanning every installed package for the sipper's
                    // package name; with no match it stays empty.
                    for(PackageInfo packageInfo : packages) { 
                        ai = packageInfo.applicationInfo;                        
                        if (pkgname.equals(ai.packageName)) {
                        	applicationLabel = initAppInfo(ai, null);
                        	break;
                        }
                    }
                    
                    if (sipper.uidObj.getUid() == 0) {
                        sipper.name = getString(R.string.process_kernel_label);
                        sipper.icon = getResources().getDrawable(R.drawable.power_unknown);
                    } else if (sipper.uidObj.getUid() == 1013) {
                        sipper.name = getString(R.string.process_mediaserver_label);
                        sipper.icon = getResources().getDrawable(R.drawable.power_unknown);
                    } else {
                        sipper.name = applicationLabel;
                        sipper.icon = icon;
                    }
                    sipper.percent = percentOfTotalApp;
                    // A row with an empty name is dropped, and its percent is not added to the
                    // "other" share.
                    if (!TextUtils.isEmpty(sipper.name)) {
                        mListAppSync.add(sipper);
                    }
                }
            }
        }
    }

    /**
     * Hardware counterpart of refreshAppListView; returns at once while the app tab is showing.
     */
    private void refreshHardWareListView() {
        if (mIsAppConsumptionShown) {
            return;
        }
        if (mListHardwareSync != null) {
            if(mHardwareAdapter == null){
            	mHardwareAdapter = new ExpandableAdapter(mListHardwareSync);
            }else{
            	mHardwareAdapter.setData(mListHardwareSync);
            }
            mExpandableListView.setAdapter(mHardwareAdapter);
            mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				
				@Override
				public void onGroupExpand(int groupPosition) {
					for(int i = 0;i <  mHardwareAdapter.getGroupCount(); i++){
                        if(groupPosition != i){
                        	mExpandableListView.collapseGroup(i);
                        }
                	}
				}
			});
            mHardwareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the AsyncTask thread and only once; it sorts the hardware entries and keeps those at
     * or above 0.1 percent of the hardware total.
     */
    private void refreshHardWareStates() {
        if (mIsHardwareListInited) {
            return;
        }
        mIsHardwareListInited = true;
        if (mListHardWareUsageSync.size() > 0) {
            Collections.sort(mListHardWareUsageSync);
        }
        if (mHardwareTotalPower <= 0.0d) {
            mHardwareTotalPower = 1.0;
        }
        for (BatterySipper sipper : mListHardWareUsageSync) {
            // Percent of the hardware total; with a total of 1,000, an entry of 0.5 gives 0.05 and
            // is skipped.
            double percentOfHardwareTotal = (sipper.getPower() * 100)
                    / mHardwareTotalPower;
            if (percentOfHardwareTotal < 0.1d) {
                continue;
            }
            sipper.percent = percentOfHardwareTotal;
            mListHardwareSync.add(sipper);
        }
    }

    /**
     * Reloads the statistics and recomputes only the used time; mStats is replaced by the new
     * object, or by null when loading fails.
     */
    private void updateBatteryUsageView() {
    	mStats =AppConsumptionTools.loadBatteryStats(mBatteryInfo);
        if (mStats != null) {
            long uSecTime = mStats.computeBatteryRealtime(
                    SystemClock.elapsedRealtime() * 1000, mStatsType);
            mBatteryUsedTime = uSecTime / 1000;
            String useTime = FormatUtils.formatElapsedTime(mContext,
                    mBatteryUsedTime);
            mBatteryUsedView.setText(getString(R.string.powerusagedetail_batteryused_tag, useTime));
        }
    }

    /**
     * Views of one group row, kept in the row's tag so recycled rows skip findViewById.
     */
    private static final class ProgressHolder {
        ImageView imageView;

        TextView name;

        TextView percent;

        ProgressBar progressBar;
        
        ImageView appfrozen;
    }
    
    /**
     * Views of the single detail child; the seven numbered layout, type and value views are
     * indexed 0 to 6 by getChildView.
     */
    private static final class ChildrenViewHolder{
    	LinearLayout freeze_layout ;
    	LinearLayout details_layout ;
    	TextView freeze_text;
    	
    	LinearLayout power_usage_layout1;
    	LinearLayout power_usage_layout2;
    	LinearLayout power_usage_layout3;
    	LinearLayout power_usage_layout4;
    	LinearLayout power_usage_layout5;
    	LinearLayout power_usage_layout6;
    	LinearLayout power_usage_layout7;

    	LinearLayout consume_button_layout;
    	ImageView divider;
    	Button consume_to_setting;
    	
        TextView power_usage_detail_type1;

        TextView power_usage_detail_type2;

        TextView power_usage_detail_type3;

        TextView power_usage_detail_type4;

        TextView power_usage_detail_type5;

        TextView power_usage_detail_type6;
        
        TextView power_usage_detail_type7;
        
        TextView power_usage_detail_value1;

        TextView power_usage_detail_value2;

        TextView power_usage_detail_value3;

        TextView power_usage_detail_value4;

        TextView power_usage_detail_value5;

        TextView power_usage_detail_value6;
        
        TextView power_usage_detail_value7;
        
    }

    /**
     * Shows each sipper as a group with exactly one child; group rows show icon, name, bar and
     * percent, and the child shows details chosen by drain type. setData swaps the backing list in
     * place of creating a new adapter.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter {
    	private List<BatterySipper> mSippers = null;
    	private final LayoutInflater mInflater;
    	
    	public ExpandableAdapter(List<BatterySipper> list){
    		mSippers = list;
    		mInflater = LayoutInflater.from(mContext);
    	}
    	
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// No child object is kept; getChildView reads the group's sipper directly.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		/**
		 * Holder of the child view bound most recently; the click listeners and helper methods
		 * read this field rather than a local.
		 */
		public ChildrenViewHolder childViewHolder;
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
        	// Root availability is checked on every bind and decides whether the freeze control is
        	// shown.
        	boolean isRooted = RootTools.isObtainRoot(); 
        	BatterySipper consumeInfoItem = mSippers.get(groupPosition);
        	final String packageName = consumeInfoItem.defaultPackageName;
        	if(convertView == null){        		
        		convertView = mInflater.inflate(R.layout.power_usage_detail_item, null);
        		childViewHolder = new ChildrenViewHolder();
        		initChildView(childViewHolder,convertView);        		
        		convertView.setTag(childViewHolder);
        	}else{
        		childViewHolder = (ChildrenViewHolder) convertView.getTag();
        	}
        	// Arrays give index access to the seven detail rows, so each case below can address a
        	// row by number.
        	TextView [] power_usage_detail_type = {
        			childViewHolder.power_usage_detail_type1,childViewHolder.power_usage_detail_type2,
        			childViewHolder.power_usage_detail_type3,childViewHolder.power_usage_detail_type4,
        			childViewHolder.power_usage_detail_type5,childViewHolder.power_usage_detail_type6,
        			childViewHolder.power_usage_detail_type7
        	};
        	TextView [] power_usage_detail_value = {
        			childViewHolder.power_usage_detail_value1,childViewHolder.power_usage_detail_value2,
        			childViewHolder.power_usage_detail_value3,childViewHolder.power_usage_detail_value4,
        			childViewHolder.power_usage_detail_value5,childViewHolder.power_usage_detail_value6,
        			childViewHolder.power_usage_detail_value7
        	};
        	LinearLayout[] usage_layout = {
        			childViewHolder.power_usage_layout1,childViewHolder.power_usage_layout2,
        			childViewHolder.power_usage_layout3,childViewHolder.power_usage_layout4,
        			childViewHolder.power_usage_layout5,childViewHolder.power_usage_layout6,
        			childViewHolder.power_usage_layout7
        	};
        	
            setButtonStatus(packageName, isRooted);
            
            //set frozen status
            setAppFrozeStatus(packageName);
            
            // Toggles the package: a disabled one gets "pm enable" and others "pm disable", run
            // through RootTools. Only a reported success updates the text and details state and
            // schedules the adapter refresh 800 ms later.
            childViewHolder.freeze_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String command; 
                    if(PackageDetector.isPkgDisabled(mContext, packageName)){
                        command = "pm enable " + packageName;
                        if (RootTools.executeCommandSyncResult(getApplicationContext(), null, command)) {
                            childViewHolder.details_layout.setEnabled(true);
                            childViewHolder.freeze_text.setText(R.string.froze);
                            mHandler.sendEmptyMessageDelayed(REFRESH_ADAPTER, 800);
                        }
                    }else{
                        command = "pm disable " + packageName;
                        if (RootTools.executeCommandSyncResult(getApplicationContext(), null, command)) {
                            childViewHolder.details_layout.setEnabled(false);
                            childViewHolder.freeze_text.setText(R.string.unfroze);
                            mHandler.sendEmptyMessageDelayed(REFRESH_ADAPTER, 800);
                        }
                    }
				}
        	});
            // Opens the system app details screen for the row's package.
            childViewHolder.details_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SystemSettingUtility.startAppDetailsActivity(mContext, packageName);
                }
               
            });
        	//init list type and value
        	switch(consumeInfoItem.drainType){
        	// App rows show the freeze/details controls, and freezing is enabled only for packages
        	// that may be frozen and are not this app.
        	case APP :
        		childViewHolder.consume_button_layout.setVisibility(View.VISIBLE);
        		if (SystemSettingUtility.isAppCanUninstallAndFroze(mContext, packageName)
						&& !packageName.equals(mContext.getPackageName())) {
					childViewHolder.freeze_layout.setEnabled(true);
				} else {
					childViewHolder.freeze_layout.setEnabled(false);
				}
        		convertView.setVisibility(View.VISIBLE);
        		childViewHolder.consume_to_setting.setVisibility(View.GONE);
        		// The loop below reads only the first seven entries of types and values.
        		types = new int[]{
        				R.string.power_usage_cpu,R.string.power_usage_cf, //type
        				R.string.power_usage_wakelock,R.string.power_usage_gps,
        				R.string.power_usage_wifiRunningTime,R.string.power_usage_send,
        				R.string.power_usage_recev,2131099691,2131099692
        		};
        		values = new double[]{
        				consumeInfoItem.cpuTime, consumeInfoItem.cpuFgTime, //value
        				consumeInfoItem.wakeLockTime, consumeInfoItem.gpsTime,
        				consumeInfoItem.wifiRunningTime, consumeInfoItem.tcpBytesSent,
        				consumeInfoItem.tcpBytesReceived,0.0,0.0
        		};
        		// Rows 0 to 4 hold times and use setLayoutVisible; rows 5 and 6 hold byte counts
        		// and are formatted with formatBytes. A value of zero or less hides its row.
        		for(int i = 0;i < values.length-2;i++){
        			if(i < values.length-4){
        				if(values[i] <= 0.0){
        					usage_layout[i].setVisibility(View.GONE);
        				}else{
        					setLayoutVisible(i,usage_layout,power_usage_detail_type,power_usage_detail_value);
        				}
        			} else if(values.length-4 <= i && i < values.length-2){
        				if(values[i] <= 0.0){
        					usage_layout[i].setVisibility(View.GONE);
        				}else{
        					usage_layout[i].setVisibility(View.VISIBLE);
        					if(types[i] == R.string.power_usage_wifiRunningTime){
        						String wlanString = mContext.getString(R.string.power_usage_wifiRunningTime);
        						wlanString = CommonUtils.getWIFIEnable(wlanString);
        						power_usage_detail_type[i].setText(wlanString);
        					}else{
        						power_usage_detail_type[i].setText(types[i]);
        					}
        					power_usage_detail_value[i].setText(FormatUtils.formatBytes(mContext, values[i]));
        				}
        			}
        		}
        		break;
        	// The "other" row has no details, so its child view is hidden.
        	case OTHER :
        		convertView.setVisibility(View.GONE);
        		break;
        	// Cell rows show the standby time and, when above zero, the no-coverage percent with
        	// the percent sign.
        	case CELL :
        		childViewHolder.consume_button_layout.setVisibility(View.GONE);
        		childViewHolder.divider.setVisibility(View.GONE);
        		childViewHolder.consume_to_setting.setVisibility(View.GONE);
        		types = new int[]{
        				R.string.power_usage_perent,R.string.power_usage_nosignalper
        		};
        		values = new double[]{
        				consumeInfoItem.usageTime,consumeInfoItem.noCoveragePercent
        		};
        		setLayoutVisible(0, usage_layout, power_usage_detail_type, power_usage_detail_value);
        		if(values[1] > 0){
        			usage_layout[1].setVisibility(View.VISIBLE);
        			power_usage_detail_type[1].setText(types[1]);
        			power_usage_detail_value[1].setText(ConsumptionActivity.this.formatPercent(values[1])
        					+ ConsumptionActivity.this.getString(R.string.battery_percent_char));
        		}else{
        			usage_layout[1].setVisibility(View.GONE);
        		}
        		break;
        	// Wi-Fi rows always show row 0, show the other rows only when above zero, and offer a
        	// button to the system Wi-Fi settings.
        	case WIFI :
        		types = new int[]{
        				R.string.power_usage_wifiRunningTime,R.string.power_usage_cpu,
        				R.string.power_usage_cf, R.string.power_usage_wakelock,
        				R.string.power_usage_send,R.string.power_usage_recev
        		};
        		values = new double[]{
        				consumeInfoItem.usageTime ,consumeInfoItem.cpuTime,
        				consumeInfoItem.cpuFgTime,consumeInfoItem.wakeLockTime,
        				consumeInfoItem.tcpBytesSent,consumeInfoItem.tcpBytesReceived
        		};
        		setLayoutVisible(0, usage_layout, power_usage_detail_type, power_usage_detail_value);
        		for(int i = 1;i < values.length;i++){
        			if(values[i] > 0){
        				setLayoutVisible(i, usage_layout, power_usage_detail_type, power_usage_detail_value);
        			}else{
        				usage_layout[i].setVisibility(View.GONE);
        			}
        		}
        		childViewHolder.consume_button_layout.setVisibility(View.GONE);
        		childViewHolder.divider.setVisibility(View.GONE);
        		childViewHolder.consume_to_setting.setVisibility(View.VISIBLE);
        		childViewHolder.consume_to_setting.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
        			
        		});
        		break;
        	// Same layout as the Wi-Fi case, with the button opening Bluetooth settings and row 0
        	// labelled as usage time.
        	case BLUETOOTH :
        		types = new int[]{
        				R.string.power_usage_perent,R.string.power_usage_cpu,
        				R.string.power_usage_cf, R.string.power_usage_wakelock,
        				R.string.power_usage_send,R.string.power_usage_recev
        		};
        		values = new double[]{
        				consumeInfoItem.usageTime ,consumeInfoItem.cpuTime,
        				consumeInfoItem.cpuFgTime,consumeInfoItem.wakeLockTime,
        				consumeInfoItem.tcpBytesSent,consumeInfoItem.tcpBytesReceived
        		};
        		setLayoutVisible(0, usage_layout, power_usage_detail_type, power_usage_detail_value);
        		for(int i = 1;i < values.length;i++){
        			if(values[i] > 0){
        				setLayoutVisible(i, usage_layout, power_usage_detail_type, power_usage_detail_value);
        			}else{
        				usage_layout[i].setVisibility(View.GONE);
        			}
        		}
        		childViewHolder.consume_button_layout.setVisibility(View.GONE);
        		childViewHolder.divider.setVisibility(View.GONE);
        		childViewHolder.consume_to_setting.setVisibility(View.VISIBLE);
        		childViewHolder.consume_to_setting.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
					}
        			
        		});
        		break;
        	// Screen rows show one time row and a button to the display settings.
        	case SCREEN :
        		types = new int[]{
        				R.string.power_usage_perent
        		};
        		values = new double[]{
        				consumeInfoItem.usageTime 
        		};
        		setLayoutVisible(0, usage_layout, power_usage_detail_type, power_usage_detail_value);
            	childViewHolder.consume_button_layout.setVisibility(View.GONE);
            	childViewHolder.consume_to_setting.setVisibility(View.VISIBLE);
            	childViewHolder.divider.setVisibility(View.GONE);
        		childViewHolder.consume_to_setting.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS));
					}
        			
        		});
        		break;
        	// Idle, phone and any other type show only the usage time.
        	default :
        		childViewHolder.consume_button_layout.setVisibility(View.GONE);
        		childViewHolder.divider.setVisibility(View.GONE);
        		childViewHolder.consume_to_setting.setVisibility(View.GONE);
        		types = new int[]{
        				R.string.power_usage_perent
        		};
        		values = new double[]{
        				consumeInfoItem.usageTime 
        		};
        		setLayoutVisible(0, usage_layout, power_usage_detail_type, power_usage_detail_value);
        		break;
        	}
			return convertView;
		}

        /**
         * Looks up every child view once per inflated layout; the holder is then stored in the
         * view's tag.
         */
        private void initChildView(ChildrenViewHolder childViewHolder,View convertView){
        	childViewHolder.freeze_text = (TextView) convertView.findViewById(R.id.freeze_text);
        	
        	childViewHolder.freeze_layout = (LinearLayout) convertView.findViewById(R.id.freeze_layout);
        	childViewHolder.details_layout = (LinearLayout) convertView.findViewById(R.id.details_layout);
        	
        	childViewHolder.power_usage_layout1 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout1);
        	childViewHolder.power_usage_layout2 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout2);
        	childViewHolder.power_usage_layout3 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout3);
        	childViewHolder.power_usage_layout4 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout4);
        	childViewHolder.power_usage_layout5 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout5);
        	childViewHolder.power_usage_layout6 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout6);
        	childViewHolder.power_usage_layout7 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout7);
        	
        	
    		childViewHolder.consume_button_layout = (LinearLayout) convertView.findViewById(R.id.consume_button_layout);
    		childViewHolder.divider = (ImageView) convertView.findViewById(R.id.divider);
        	
        	childViewHolder.power_usage_detail_type1 = (TextView) convertView.findViewById(R.id.power_usage_detail_type1);
        	childViewHolder.power_usage_detail_type2 = (TextView) convertView.findViewById(R.id.power_usage_detail_type2);
        	childViewHolder.power_usage_detail_type3 = (TextView) convertView.findViewById(R.id.power_usage_detail_type3);
        	childViewHolder.power_usage_detail_type4 = (TextView) convertView.findViewById(R.id.power_usage_detail_type4);
        	childViewHolder.power_usage_detail_type5 = (TextView) convertView.findViewById(R.id.power_usage_detail_type5);
        	childViewHolder.power_usage_detail_type6 = (TextView) convertView.findViewById(R.id.power_usage_detail_type6);
        	childViewHolder.power_usage_detail_type7 = (TextView) convertView.findViewById(R.id.power_usage_detail_type7);
        	
        	childViewHolder.power_usage_detail_value1 = (TextView) convertView.findViewById(R.id.power_usage_detail_value1);
        	childViewHolder.power_usage_detail_value2 = (TextView) convertView.findViewById(R.id.power_usage_detail_value2);
        	childViewHolder.power_usage_detail_value3 = (TextView) convertView.findViewById(R.id.power_usage_detail_value3);
        	childViewHolder.power_usage_detail_value4 = (TextView) convertView.findViewById(R.id.power_usage_detail_value4);
        	childViewHolder.power_usage_detail_value5 = (TextView) convertView.findViewById(R.id.power_usage_detail_value5);
        	childViewHolder.power_usage_detail_value6 = (TextView) convertView.findViewById(R.id.power_usage_detail_value6);
        	childViewHolder.power_usage_detail_value7 = (TextView) convertView.findViewById(R.id.power_usage_detail_value7);
        	
            childViewHolder.consume_to_setting = (Button) convertView.findViewById(R.id.consume_to_setting);

        }
        
        /**
         * Shows the frozen badge when the package is disabled, using the group holder field.
         */
        private void setAppFrozeStatus(final String packageName){
            if(PackageDetector.isPkgDisabled(mContext, packageName)){
                holder.appfrozen.setVisibility(View.VISIBLE);
            }else{
                holder.appfrozen.setVisibility(View.GONE);
            }
        }
        
        /**
         * Without root the freeze control is hidden; with root a disabled package shows "unfroze"
         * and disabled details, and an enabled one shows "froze". Freezing is turned off for this
         * app's own package.
         */
        private void setButtonStatus(final String packageName, boolean isRooted){
        	if(isRooted){
        		childViewHolder.freeze_layout.setVisibility(View.VISIBLE);
                if(PackageDetector.isPkgDisabled(mContext, packageName)){
                    childViewHolder.details_layout.setEnabled(false);
                    childViewHolder.freeze_text.setText(R.string.unfroze);
                    holder.appfrozen.setVisibility(View.VISIBLE);
                }else{
                    if(ConsumptionActivity.this.getPackageName().equals(packageName)){
                    	childViewHolder.freeze_layout.setEnabled(false);
                    }else{
                    	childViewHolder.freeze_layout.setEnabled(true);
                    }
                    	
                    childViewHolder.details_layout.setEnabled(true);
                    childViewHolder.freeze_text.setText(R.string.froze);
                    holder.appfrozen.setVisibility(View.GONE);
                }
        	}else{
        		childViewHolder.freeze_layout.setVisibility(View.GONE);
        	}
        }
        
        /**
         * Reads types and values from the adapter fields set by getChildView just before the call;
         * the values parameter shadows the field, so this.values is needed for the number. The
         * value is always formatted as elapsed time.
         */
        private void setLayoutVisible(int i,LinearLayout[] usage_layout,TextView[] type,TextView[] values){
			usage_layout[i].setVisibility(View.VISIBLE);
			type[i].setText(types[i]);
			values[i].setText(FormatUtils.formatElapsedTime(mContext, this.values[i]));
        }
        
        
        /**
         * Scratch arrays filled per getChildView call and shared with setLayoutVisible; they hold
         * meaningful data only while that call is running.
         */
        int[] types ;
    	double[] values;
		@Override
		public Object getGroup(int groupPosition) {
			return mSippers.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mSippers.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		/**
		 * Holder of the group view bound most recently; setAppFrozeStatus and setButtonStatus
		 * write to its frozen badge.
		 */
		public ProgressHolder holder;
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			BatterySipper consumeInfoItem = mSippers.get(groupPosition);
			final String pkgName = consumeInfoItem.defaultPackageName;
			if (null == convertView) {   
				convertView = mInflater.inflate(R.layout.power_usage_summary_item, null); 
				holder = new ProgressHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.hardware_item_image);
				holder.appfrozen = (ImageView) convertView.findViewById(R.id.app_frozen);
				holder.name = (TextView) convertView.findViewById(R.id.hardware_item_text);
				holder.percent = (TextView) convertView.findViewById(R.id.hardware_detailed_percentage_textview);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.hardware_description_progressbar);
				convertView.setTag(holder);
			} else {
				holder = (ProgressHolder) convertView.getTag();
			}
			holder.imageView.setImageDrawable(consumeInfoItem.icon);
			holder.name.setText(consumeInfoItem.name);
			// The cast applies to percent before the multiplication, so 12.7 percent sets progress
			// 120.
			holder.progressBar.setProgress((int) consumeInfoItem.percent * 10);

			String percentValue;
			switch (consumeInfoItem.drainType) {
			case APP:
                setAppFrozeStatus(pkgName);
				// Percent is floored to one decimal before formatting, so 12.79 shows as 12.7.
				percentValue = ConsumptionActivity.this
						.formatPercent(Math.floor(consumeInfoItem.percent * 10) / 10);
				holder.percent.setText(percentValue + ConsumptionActivity.this.getString(R.string.battery_percent_char));
				break;
			case OTHER:
                holder.appfrozen.setVisibility(View.GONE);
				// The "other" row shows mOtherAppConsumption, which already holds a percent,
				// inside the system-use string.
				percentValue = ConsumptionActivity.this
						.formatPercent(Math.floor(mOtherAppConsumption * 10) / 10);
				holder.percent.setText(ConsumptionActivity.this.getString(R.string.powerusagedetail_systemuse, percentValue
								+ ConsumptionActivity.this.getString(R.string.battery_percent_char)));
				break;
			case CELL:
			case WIFI:
			case BLUETOOTH:
			case SCREEN:
			case IDLE:
			case PHONE:
				percentValue = ConsumptionActivity.this
						.formatPercent(Math.floor(consumeInfoItem.percent * 10) / 10);
				holder.percent.setText(percentValue
						+ ConsumptionActivity.this.getString(R.string.battery_percent_char));
				break;
			default:
				break;
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, and the backing list can be swapped by setData, so they are
			// reported as unstable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows are not selectable; interaction happens only through their own buttons.
			return false;
		}
		
		/**
		 * Swaps the backing list; callers follow with setAdapter and notifyDataSetChanged.
		 */
		void setData(List<BatterySipper> list){
			mSippers = list;
		}

    }

    /**
     * Builds the app list off the main thread; the running flag set here is cleared only when the
     * refresh message is handled.
     */
    private final class ConsumeAppTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... arg0) {
        	mIsAppTaskRuning = true;
            // Sent from the background thread; mHandler shows the spinner on the main thread.
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            refreshAppStats();           
            return mListAppSync;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The three messages are handled in the order sent, so the "other" row is appended
            // before the list is bound.
            mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            mHandler.sendEmptyMessage(MSG_ADD_OTHER_ITEM);
            mHandler.sendEmptyMessage(MSG_REFRESH_APP_VIEW);
        }
    }

    /**
     * Builds the hardware list off the main thread, then asks the main thread to hide the spinner
     * and bind the list.
     */
    private final class ConsumeHardwareTask extends
            AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... arg0) {
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            refreshHardWareStates();

            return mListHardwareSync;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            // Handled after the hide message, and it does nothing if the user has switched back to
            // the app tab in the meantime.
            mHandler.sendEmptyMessage(MSG_REFRESH_HARDWARE_VIEW);
        }
    }
}
