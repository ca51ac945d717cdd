/*
 * Computes battery drain since the last charge from framework battery statistics and shows it in
 * one expandable list that switches between an application tab and a hardware tab. onCreate calls
 * initData on the UI thread, which fills raw per-uid and per-component BatterySipper lists and
 * running power totals. processAppUsage must run before processMiscUsage, because the hardware
 * Wi-Fi and Bluetooth rows reuse its Wi-Fi time and uid power. AppStatsTask or HardwareStatsTask,
 * started from onResume or a tab tap, filters one raw list into percentages on a background
 * thread, and this filtering happens once per activity. Each task then posts mHandler messages, so
 * the progress bar, the folded row and the adapter binding all change on the UI thread.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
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
import android.widget.Toast;

import com.android.internal.app.IBatteryStats;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.FrameworkHelper;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.utils.BatteryStatsReflector;
import com.lenovo.powercenter.utils.PackageUtils;
import com.lenovo.powercenter.utils.PowerCalculator;
import com.lenovo.powercenter.utils.PowerProfileReader;
import com.lenovo.powercenter.utils.StringFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Main activity to show all kinds consumption information
 * including hardware aspect and application part.
 *
 * @see android.os.BatteryStats
 */
@SuppressLint("NewApi")
public class ConsumptionActivity extends BaseActivity {
    /**
     * Message codes for mHandler, values 0 to 5. The background tasks send them because views may
     * only be touched on the UI thread. AppStatsTask sends MSG_ADD_OTHER_ITEM before
     * MSG_REFRESH_APP_VIEW, so the folded row already exists when the list is bound.
     */
    private static final int MSG_ADD_OTHER_ITEM = 0;

    private static final int MSG_REFRESH_HARDWARE_VIEW = 1;

    private static final int MSG_REFRESH_APP_VIEW = 2;

    /**
     * Sent before switching to a tab whose list has not been filtered yet; mHandler takes no
     * action on it.
     */
    private static final int MSG_CLEAR_LIST_VIEW = 3;

    private static final int MSG_SHOW_PROGRESS = 4;

    private static final int MSG_HIDE_PROGRESS = 5;

    private static final String TAG = "ConsumptionActivity";

    /**
     * API level, read once in onCreate. It decides whether tasks use executeOnExecutor (11 and
     * up), and which uid counts as Bluetooth in processAppUsage: 1002 from 18 up, 2000 below.
     */
    private int currentVersion;

    /**
     * Header views for screen-off time, screen-on time and total time on battery. onDestroy sets
     * them to null, so refreshAppListView checks each one before writing to it.
     */
    private TextView mBatteryScreenOffTimeView;

    private TextView mBatteryScreenOnTimeView;

    private TextView mBatteryUsedView;

    /**
     * Adapter of the application tab. It is created on the first refreshAppListView and reused
     * after that through setSippers.
     */
    private PowerUsageAdapter mAppAdapter = null;

    private TextView mAppConsumeButton = null;

    /**
     * Sum of power for uids of 10000 and up other than 1013, built in processAppUsage.
     * refreshAppStats divides each app's power by it, and raises it to 1 when it is zero or less.
     */
    private double mAppTotalPower = 0;

    // Wifi running time of the apps, in milliseconds
    private long mAppWifiRunning = 0;

    /**
     * Battery stats service handle from FrameworkHelper; initData passes it to PowerCalculator to
     * obtain mStats.
     */
    private IBatteryStats mBatteryInfo = null;

    /**
     * Time on battery in milliseconds, set in processAppUsage and again in updateBatteryUsageView.
     * The screen-off time in the header is this value minus mScreenOnTime.
     */
    private long mBatteryUsedTime = 0;

    /**
     * Screen-on time in milliseconds, over the same period as mBatteryUsedTime.
     */
    private long mScreenOnTime = 0;

    /**
     * Power of the Bluetooth uid, summed in processAppUsage. addBluetoothUsage adds it to the
     * radio's own on-time and ping cost, so the hardware row also covers the uid.
     */
    private double mBluetoothPower = 0;

    // Context of this activity
    private Context mContext = null;

    /**
     * One list view shared by both tabs. Switching tabs swaps its adapter and its group-expand
     * listener.
     */
    private ExpandableListView mExpandableListView = null;

    /**
     * Formats with one decimal place and at least one integer digit, so 12.3 prints as "12.3" and
     * 5 as "5.0"; used by formatPercent.
     */
    private final DecimalFormat mFormat = new DecimalFormat("#0.0");

    // Handler to dispaly UI (hardware/application part of consumption list).
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    if (mLoadingProgress != null) {
                        mLoadingProgress.bringToFront();
                        mLoadingProgress.setVisibility(View.VISIBLE);
                    }

                    break;

                case MSG_HIDE_PROGRESS:
                    if (mLoadingProgress != null) {
                        mLoadingProgress.setVisibility(View.GONE);
                    }

                    break;

                case MSG_REFRESH_HARDWARE_VIEW:
                    refreshHardWareListView();

                    break;

                case MSG_ADD_OTHER_ITEM:
                    addOtherAppItemIfNeeded();

                    break;

                // The running flag is cleared here, on the UI thread after the task has ended, so
                // the next onResume or tab tap may start another AppStatsTask.
                case MSG_REFRESH_APP_VIEW:
                    mIsAppTaskRuning = false;
                    refreshAppListView();
                    break;

                case MSG_CLEAR_LIST_VIEW:
                    break;
                // Posted 800 ms after a successful freeze or unfreeze, so the rows redraw and read
                // the frozen state again. It always targets the application adapter.
                case REFRESH_ADAPTER:
                    mAppAdapter.notifyDataSetChanged();
                    break;
                default:

                    if (mLoadingProgress == null) {
                        return;
                    }

                    mLoadingProgress.setVisibility(View.GONE);

                    // Update consumption list after initialization.
                    refreshAppListView();

                    break;
            }
        }
    };

    // Holder of hardware part consumption information.
    private PowerUsageAdapter mHardwareAdapter = null;

    // Radio button for hardware part.
    private TextView mHardwareConsumeButton = null;

    // Total power consumption of hardware part.
    private double mHardwareTotalPower = 0;

    /**
     * Taps on the title run the tap counter at the end of the class, and its result goes to
     * ComUtils.setSelfConsumption.
     */
    private TextView mConsumptionTitle = null;

    /**
     * A cutoff of 0.1 in percent, not in power units. Apps under it are folded into
     * mOtherAppConsumption, hardware rows under it are dropped, and the folded row is shown with
     * at least this value.
     */
    private final double MIN_POWER_THRESHOLD = 0.1D;

    //  Toggle of viewType, true is the application part (default value),
    //  false is the hardware part.
    private boolean mIsAppConsumptionShown = true;

    // Flag to indicate whether consumption list of application part is initialized.
    private volatile boolean mIsAppListInited = false;

    // Flag to indicate AppStatsTask is running
    private volatile boolean mIsAppTaskRuning = false;

    // Flag to indicate whether consumption list of hardware part is initialized.
    private volatile boolean mIsHardwareListInited = false;

    /**
     * Keeps the folded row to a single entry, since every finished AppStatsTask posts
     * MSG_ADD_OTHER_ITEM.
     */
    private boolean mIsOtherItemAdded = false;

    // Holder of application part consumption information, updated by AppStatsTask
    private final List<BatterySipper> mListAppSync = Collections.synchronizedList(new ArrayList<BatterySipper>(11));

    /**
     * Raw sippers for uids of 10000 and up except 1013, filled in processAppUsage. refreshAppStats
     * sorts this list and copies labelled rows above the cutoff into mListAppSync. loadAlarmInfo
     * then writes alarm counts into the same objects.
     */
    private final List<BatterySipper> mListAppUsageSync = Collections.synchronizedList(new ArrayList<BatterySipper>());

    /**
     * Sippers of the Bluetooth uid; aggregateSippers sums their counters into the hardware
     * Bluetooth row.
     */
    private final List<BatterySipper> mListBluetoothSync = Collections.synchronizedList(new ArrayList<BatterySipper>());

    // Holder of hardware part consumption information, updated by HardwareStatsTask
    private final List<BatterySipper> mListHardwareSync = Collections.synchronizedList(new ArrayList<BatterySipper>(5));

    /**
     * Every hardware row made by addEntry, unfiltered. refreshHardWareStates sorts it and copies
     * rows of at least 0.1 percent into mListHardwareSync.
     */
    private final List<BatterySipper> mListHardWareUsageSync = Collections.synchronizedList(new ArrayList<BatterySipper>());

    /**
     * Sippers of uid 1010, summed into the hardware Wi-Fi row in the same way.
     */
    private final List<BatterySipper> mListWifiSync = Collections.synchronizedList(new ArrayList<BatterySipper>());

    // Progress control visible when initializing consumption lists
    private ProgressBar mLoadingProgress = null;

    /**
     * Sum of the percentages, each taken of mAppTotalPower, for apps below the cutoff. It is shown
     * as the folded row's percent and also passed in as that row's power value. Example: apps at
     * 0.04 and 0.05 percent give 0.09.
     */
    private double mOtherAppConsumption = 0D;

    private PackageManager mPackageManager = null;

    /**
     * Reads per-component values by key, such as "screen.on", or "cpu.active" with a speed step.
     * Every formula here multiplies milliseconds by such a value and divides by 1000.
     */
    private PowerProfileReader mPowerProfile = null;

    /**
     * Parsed framework statistics. When this is null, initData and updateBatteryUsageView do no
     * work and both raw lists stay empty.
     */
    private BatteryStatsReflector mStats = null;

    // Statistics since the last charge
    private final int mStatsType = 0;

    /**
     * Power of uid 1010, summed in processAppUsage; addWiFiUsage adds it to the Wi-Fi row.
     */
    private double mWifiPower = 0;

    /**
     * Bin count used both for the five phone signal-strength bins in addRadioUsage and for the
     * five screen brightness bins in addScreenUsage.
     */
    private final int NUM_SIGNAL_STRENGTH_BINS = 5;

    /**
     * Message code kept apart from the 0 to 5 codes above.
     */
    private final int REFRESH_ADAPTER = 100;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Builds the views, then computes all raw statistics synchronously on the UI thread in
     * initData. That happens before the header is filled, because updateBatteryUsageView reads
     * mStats. Nothing is filtered or bound here; onResume starts the task for the current tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the legacy merge sort for Collections.sort.
        System.setProperty("java.util.Arrays.useLegacyMergeSort","true");

        final View returnButton;

        // Must come before setContentView, because the framework rejects window features requested
        // after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before any adapter is built, because PowerUsageAdapter's inflater reads mContext
        // when the adapter is constructed.
        mContext = this;
        this.setContentView(R.layout.consumption);

        returnButton = this.findViewById(R.id.return_button);
        returnButton.setOnClickListener(this);
        mHardwareConsumeButton = (TextView) this.findViewById(R.id.hardware_consume);
        mAppConsumeButton = (TextView) this.findViewById(R.id.app_consume);

        mLoadingProgress = (ProgressBar) this.findViewById(R.id.loading_progress);
        mBatteryUsedView = (TextView) this.findViewById(R.id.battery_used);
        mConsumptionTitle = (TextView) this.findViewById(R.id.consumption_title);
        mBatteryScreenOnTimeView = (TextView) this.findViewById(R.id.battery_screen_on_used);
        mBatteryScreenOffTimeView = (TextView) this.findViewById(R.id.battery_screen_off_used);
        mExpandableListView = (ExpandableListView) this
                .findViewById(R.id.power_comsume_expandableListView);
        // Removes the default expand arrow from the groups.
        mExpandableListView.setGroupIndicator(null);
        currentVersion = android.os.Build.VERSION.SDK_INT;
        this.initData();

        mConsumptionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ComUtils.setSelfConsumption(ConsumptionActivity.this, showLenovoPowerAppSelfConsumption());
            }
        });
        mHardwareConsumeButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Click event of hardware radio button.
             */
            @Override
            public void onClick(View v) {
                // Acts only when switching away from the application tab; a tap on the hardware
                // tab while it is already shown does nothing.
                if (mIsAppConsumptionShown) {

                    if (!mIsHardwareListInited) {
                        mHandler.sendEmptyMessage(MSG_CLEAR_LIST_VIEW);
                    }

                    mIsAppConsumptionShown = false;

                    changeRadioButtonStatus();

                    // On API 11 and up the task goes to the thread pool, so it does not wait
                    // behind an AppStatsTask on the serial executor. The filtering inside runs
                    // once per activity, so later runs only bind again.
                    if (currentVersion >= 11) {
                        new HardwareStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new HardwareStatsTask().execute();
                    }
                }
            }
        });

        this.mAppConsumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the hardware handler. A new AppStatsTask starts only when none is
                // flagged as running, because refreshAppStats and loadAlarmInfo write to shared
                // lists.
                if (!mIsAppConsumptionShown) {
                    if (!mIsAppListInited) {
                        mHandler.sendEmptyMessage(MSG_CLEAR_LIST_VIEW);
                    }

                    mIsAppConsumptionShown = true;
                    changeRadioButtonStatus();
                    if (!mIsAppTaskRuning) {
                        if (currentVersion >= 11) {
                            new AppStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new AppStatsTask().execute();
                        }
                    }
                }
            }
        });

        // Fills the header from mStats right away, before any task has finished.
        this.updateBatteryUsageView();
    }

    /**
     * Nulls the header views so that a late MSG_REFRESH_APP_VIEW skips them. clear() then empties
     * the lists and drops the progress bar, which turns later progress messages into no-ops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destoryView(this.mExpandableListView);

        this.mBatteryUsedView = null;
        this.mBatteryScreenOnTimeView = null;
        this.mBatteryScreenOffTimeView = null;
        clear();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Restores the tab highlight and starts the task of the visible tab on every resume, including
     * the first one after onCreate. The application task is skipped while one is flagged as
     * running; the hardware task has no such guard.
     */
    @Override
    public void onResume() {
        super.onResume();

        changeRadioButtonStatus();

        if (this.mIsAppConsumptionShown) {
            if (!mIsAppTaskRuning) {
                if (currentVersion >= 11) {
                    new AppStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new AppStatsTask().execute();
                }
            }
        } else {
            if (currentVersion >= 11) {
                new HardwareStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new HardwareStatsTask().execute();
            }
        }
    }

    /**
     * onCreate registers this activity as the return button's listener; a tap on it closes the
     * screen.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.return_button:
                this.finish();
                break;
        }
    }

    /**
     * Bluetooth row. On time is converted from microseconds to milliseconds and priced with
     * "bluetooth.on", and pings are priced with "bluetooth.at"; both are divided by 1000. The
     * Bluetooth uid's power is then added. Example: 60,000 ms at 0.5 gives 30, and 100 pings at 2
     * give 0.2, so the row is 30.2 plus mBluetoothPower. The two branches differ only in the icon
     * chosen by isBqbPass.
     */
    private void addBluetoothUsage(long uSecNow) {
        long btOnTimeMs = mStats.getBluetoothOnTime(uSecNow, mStatsType) / 1000;
        double btPower = btOnTimeMs * mPowerProfile.getAveragePower("bluetooth.on")
                / 1000;
        int btPingCount = mStats.getBluetoothPingCount();
        btPower += (btPingCount * mPowerProfile.getAveragePower("bluetooth.at")) / 1000;
        BatterySipper bs;
        if (DeviceFeatureUtils.isBqbPass()) {
            bs = addEntry(this.getString(R.string.consumption_bluetooth), DrainType.BLUETOOTH,
                    btOnTimeMs, R.drawable.new_ic_settings_bluetooth, mBluetoothPower + btPower);
            aggregateSippers(bs, mListBluetoothSync, "Bluetooth");
        } else {
            bs = addEntry(this.getString(R.string.consumption_bluetooth), DrainType.BLUETOOTH,
                    btOnTimeMs, R.drawable.new_ic_settings_bluetooth_org, mBluetoothPower + btPower);
            aggregateSippers(bs, mListBluetoothSync, "Bluetooth");
        }

    }

    /**
     * Every hardware row must go through here. This adds the row's power to mHardwareTotalPower,
     * the divisor for hardware percentages, and appends the row to mListHardWareUsageSync. The row
     * carries no uid object.
     */
    private BatterySipper addEntry(String label, DrainType drainType, long time, int iconId,
            double power) {
        this.mHardwareTotalPower += power;

        final BatterySipper bs = new BatterySipper(this, label, drainType, iconId, null, power);
        bs.usageTime = time;
        bs.iconId = iconId;
        this.mListHardWareUsageSync.add(bs);

        return bs;
    }

    /**
     * CPU idle row. Idle time is battery realtime minus screen-on time. Example: 3,600,000,000 µs
     * on battery with 600,000,000 µs of screen-on time gives 3,000,000 ms, which is priced with
     * "cpu.idle" and divided by 1000.
     */
    private void addIdleUsage(long uSecNow) {
        long idleTimeMs = (uSecNow - mStats.getScreenOnTime(uSecNow, mStatsType)) / 1000;
        double idlePower = (idleTimeMs * mPowerProfile.getAveragePower("cpu.idle"))
                / 1000;
        addEntry(this.getString(R.string.consumption_cpu), DrainType.IDLE, idleTimeMs,
                R.drawable.new_ic_settings_cpu_idle, idlePower);
    }

    /**
     * Runs on the UI thread after AppStatsTask, before the list is bound. When no app passed the
     * filter and the folded sum is under 0.1, the sum is raised to 0.1 so the list still has one
     * row. Example: an empty list with 0.03 folded becomes a single row reading less than 0.1
     * percent.
     */
    private void addOtherAppItemIfNeeded() {
        if (!mIsOtherItemAdded) {
            if (mListAppSync.size() == 0
                    && mOtherAppConsumption < MIN_POWER_THRESHOLD) {
                mOtherAppConsumption = MIN_POWER_THRESHOLD;
            }
            // When other apps are listed, a folded sum under 0.1 adds no row.
            if (mOtherAppConsumption < MIN_POWER_THRESHOLD) {
                return;
            } else {
                final BatterySipper otherApp = new BatterySipper(this, this
                        .getString(R.string.consumption_others), DrainType.OTHER,
                        R.drawable.ic_power_system, null, mOtherAppConsumption);
                mListAppSync.add(otherApp);
                mIsOtherItemAdded = true;
            }
        }
    }

    /**
     * Call row: phone-on time in milliseconds times "radio.active", divided by 1000.
     */
    private void addPhoneUsage(long uSecNow) {
        long phoneOnTimeMs = mStats.getPhoneOnTime(uSecNow, mStatsType) / 1000;
        double phoneOnPower = (mPowerProfile.getAveragePower("radio.active") * phoneOnTimeMs)
                / 1000;
        addEntry(this.getString(R.string.consumption_call), DrainType.PHONE, phoneOnTimeMs,
                R.drawable.new_ic_settings_voice_calls, phoneOnPower);
    }

    /**
     * Cell standby row. Each of the five signal-strength bins is priced with its own "radio.on"
     * value, and scanning time is priced with "radio.scanning". The row's time is the sum of the
     * bin times only, without the scanning time. processMiscUsage skips this row on wifi-only
     * devices.
     */
    private void addRadioUsage(long uSecNow) {
        double power = 0;
        long signalTimeMs = 0;

        for (int i = 0; i < NUM_SIGNAL_STRENGTH_BINS; i++) {
            long strengthTimeMs = mStats.getPhoneSignalStrengthTime(i, uSecNow, mStatsType) / 1000;
            power += (strengthTimeMs * mPowerProfile.getAveragePower("radio.on", i))
                    / 1000;
            signalTimeMs += strengthTimeMs;
        }

        long scanningTimeMs = mStats.getPhoneSignalScanningTime(uSecNow, mStatsType) / 1000;
        power += (scanningTimeMs * mPowerProfile.getAveragePower("radio.scanning"))
                / 1000;

        BatterySipper bs = addEntry(this.getString(R.string.consumption_radio), DrainType.CELL,
                signalTimeMs, R.drawable.new_ic_settings_cell_standby, power);

        // Share of time spent in bin 0, in percent. Example: 60,000 ms in bin 0 out of 600,000 ms
        // gives 10. With no bin time the field is left as it is, avoiding a 0/0 result.
        if (signalTimeMs != 0) {
            bs.noCoveragePercent = mStats.getPhoneSignalStrengthTime(0, uSecNow, mStatsType) / 1000.0
                    * 100.0 / signalTimeMs;
        }
    }

    /**
     * Screen row: on time times "screen.on", plus each brightness bin priced at a fraction of
     * "screen.full". Bin i costs full × (i + 0.5) / 5, so with a full value of 200, bin 0 costs 20
     * and bin 4 costs 180.
     */
    private void addScreenUsage(long uSecNow) {
        double power = 0;
        long screenOnTimeMs = mStats.getScreenOnTime(uSecNow, mStatsType) / 1000;
        power += screenOnTimeMs * mPowerProfile.getAveragePower("screen.on");
        final double screenFullPower = mPowerProfile
                .getAveragePower("screen.full");

        for (int i = 0; i < NUM_SIGNAL_STRENGTH_BINS; i++) {
            double screenBinPower = screenFullPower * (i + 0.5f)
                    / NUM_SIGNAL_STRENGTH_BINS;
            long brightnessTime = mStats.getScreenBrightnessTime(i, uSecNow, mStatsType) / 1000;
            power += screenBinPower * brightnessTime;
        }

        power /= 1000; // To seconds

        addEntry(this.getString(R.string.consumption_screen), DrainType.SCREEN, screenOnTimeMs,
                R.drawable.new_ic_settings_display, power);
    }

    /**
     * Wi-Fi row. Time already charged to apps in processAppUsage (mAppWifiRunning) is taken off
     * the global running time and clamped at 0, so that time is not counted twice. Example:
     * 500,000 ms global with 120,000 ms charged to apps leaves 380,000 ms, priced with "wifi.on".
     * The uid 1010 power in mWifiPower is added on top.
     */
    private void addWiFiUsage(long uSecNow) {
        long runningTimeMs = mStats.getGlobalWifiRunningTime(uSecNow, mStatsType) / 1000;
        runningTimeMs -= mAppWifiRunning;
        if (runningTimeMs < 0) {
            runningTimeMs = 0;
        }

        double wifiPower = (runningTimeMs * mPowerProfile.getAveragePower("wifi.on"))
                / 1000;

        final BatterySipper bs = addEntry(DeviceFeatureUtils.replaceWlanString(this.getString(R.string.consumption_wlan)),
                DrainType.WIFI, runningTimeMs, R.drawable.new_ic_settings_wifi, mWifiPower + wifiPower);
        aggregateSippers(bs, mListWifiSync, "WIFI");
    }

    /**
     * Adds the uid sippers' CPU, GPS, Wi-Fi, wake lock and TCP counters into the hardware row, so
     * its detail view shows them. Power is not summed here; callers pass it in through addEntry. A
     * null list adds nothing.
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
     * Change the state of two radio button, mAppConsumeButton and
     * mHardwareConsumeButton.
     */
    private void changeRadioButtonStatus() {
        // Called on every resume and every tab switch. It reads mIsAppConsumptionShown, so the
        // flag must be set first. The shown tab gets the activated background and dark text, and
        // the other tab gets gray text.
        if (this.mIsAppConsumptionShown) {
            this.mAppConsumeButton.setBackgroundResource(R.drawable.shortcut_activated);
            this.mHardwareConsumeButton.setBackgroundResource(this.getResources().getColor(R.color.transparent));

            this.mAppConsumeButton.setTextColor(this.getResources().getColor(
                    R.color.black_text_color_only_for_consumption));
            this.mHardwareConsumeButton.setTextColor(this.getResources().getColor(
                    R.color.black_gray_only_for_consumption));
        } else {
            this.mAppConsumeButton.setBackgroundResource(this.getResources().getColor(R.color.transparent));
            this.mHardwareConsumeButton.setBackgroundResource(R.drawable.shortcut_activated);

            this.mAppConsumeButton.setTextColor(this.getResources().getColor(
                    R.color.black_gray_only_for_consumption));
            this.mHardwareConsumeButton.setTextColor(this.getResources().getColor(
                    R.color.black_text_color_only_for_consumption));
        }
    }

    /**
     * Release resource hold by activity.
     */
    private void clear() {
        // Called from onDestroy. Empties the shared sipper lists and drops the references to the
        // tab buttons and the progress bar.
        this.mListAppUsageSync.clear();
        this.mListWifiSync.clear();
        this.mListBluetoothSync.clear();
        this.mListAppSync.clear();
        this.mListHardwareSync.clear();

        this.mHardwareConsumeButton = null;
        this.mAppConsumeButton = null;
        this.mLoadingProgress = null;
    }

    /**
     * Free resource hold by a specified view object.
     *
     * @param view
     *            View to free its resource.
     */
    private void destoryView(View view) {
        if (view != null) {
            view.destroyDrawingCache();
        }
    }

    /**
     * Format double value to string using a specified format.
     *
     * @param value
     * @return
     */
    private String formatPercent(double value) {
        // Values under 0.1 print as "0", and all others go through mFormat. Example: 0.05 gives
        // "0", and 12.3 gives "12.3".
        if (value < .1d) {
            return String.valueOf(0);
        }
        return this.mFormat.format(value);
    }

    /**
     * Get localized string of application name from package ApplicationInfo
     * object.
     *
     * @param ai
     *            ApplicationInfo object.
     * @return Localized name of specified application object.
     */
    private String initAppInfo(ApplicationInfo ai) {
        return ai.loadLabel(this.mPackageManager).toString();
    }

    /**
     * Initialize and parse consumption data from information readed from
     * framework, and filter out this app if its own consumption is hidden.
     * The original power consumption data save in the global value.
     *
     * @see android.os.BatteryStats
     */
    private void initData() {
        // Order matters here. processAppUsage fills mAppWifiRunning, mWifiPower and
        // mBluetoothPower, which the Wi-Fi and Bluetooth rows in processMiscUsage read. When
        // mStats is null, neither method runs.
        this.mPowerProfile = new PowerProfileReader(this);
        this.mBatteryInfo = FrameworkHelper.getBatteryStatsService();
        this.mPackageManager = this.getPackageManager();

        this.mStats = PowerCalculator.parseBatteryStats(this.mBatteryInfo);

        if ((this.mPowerProfile != null) && (this.mStats != null)) {
            this.processAppUsage();
        }

        if (this.mStats != null) {
            this.processMiscUsage(this.mStats);
        }
    }

    /**
     * Process battety usage data for apk (applications) using.
     *
     * @see android.os.BatteryStats
     * @see android.content.pm.PackageManager
     */
    @SuppressWarnings("deprecation")
    private void processAppUsage() {
        // For each uid, this prices CPU time weighted by speed-step time, partial wake lock time,
        // network bytes, Wi-Fi running, scan and batched-scan time, and sensor time, each from
        // mPowerProfile. The uid's sipper goes to the app, Wi-Fi or Bluetooth list, and its power
        // goes into the matching total. At the end, the system sipper (uid 0) is charged with
        // awake time that nothing else explains.
        int which = this.mStatsType;
        final SensorManager sensorManager = FrameworkHelper.getSensorManager(this);
        final int speedSteps = this.mPowerProfile.getNumSpeedSteps();

        // Per-step prices are read once. The step-time array is reused and overwritten for each
        // process.
        final double[] powerCpuNormal = new double[speedSteps];
        final long[] cpuSpeedStepTimes = new long[speedSteps];

        for (int p = 0; p < speedSteps; p++) {
            powerCpuNormal[p] = this.mPowerProfile.getAveragePower("cpu.active",
                    p);
        }

        final double averageCostPerByte = PowerCalculator.averageCostPerByte(this.mPowerProfile, this.mStats);

        final double mobilePowerPerByte = PowerCalculator.mobileCostPerByte(this.mPowerProfile, this.mStats, which);
        double wifiPowerPerByte = PowerCalculator.wifiCostPerByte(this.mPowerProfile);

        // Battery realtime in microseconds; it is the "now" passed to every timer query below.
        long uSecTime = this.mStats.getBatteryRealtime(SystemClock.elapsedRealtime() * 1000, which);
        this.mBatteryUsedTime = uSecTime / 1000;
        this.mScreenOnTime = this.mStats.getScreenOnTime(uSecTime, which) / 1000;
        long appWakelockTime = 0;
        BatterySipper osApp = null;
        final SparseArray<? extends BatteryStats.Uid> uidStats = this.mStats.getUidStats();
        final int NU = uidStats.size();
        for (int iu = 0; iu < NU; iu++) {
            final BatteryStats.Uid u = uidStats.valueAt(iu);

            double power = 0;
            double highestDrain = 0;
            String packageWithHighestDrain = null;

            final Map<String, ? extends BatteryStats.Uid.Proc> processStats = u.getProcessStats();
            long cpuTime = 0;
            long cpuFgTime = 0;
            long wakelockTime = 0;
            long screenWakelockTime = 0;
            long gpsTime = 0;
            int cpuWakelockCount = 0;
            int screenWakelockCount = 0;

            if (processStats.size() > 0) {
                // Process CPU time
                for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> ent : processStats.entrySet()) {
                    final BatteryStats.Uid.Proc ps = ent.getValue();
                    final long userTime = ps.getUserTime(which);
                    final long systemTime = ps.getSystemTime(which);
                    final long foregroundTime = ps.getForegroundTime(which);
                    cpuFgTime += foregroundTime * 10; // convert to millis
                    final long tmpCpuTime = (userTime + systemTime) * 10; // convert to millis
                    int totalTimeAtSpeeds = 0;
                    // Get the total first
                    for (int step = 0; step < speedSteps; step++) {
                        // Read by reflection. When the method is missing, every step time is 0, so
                        // the process's CPU power is 0 while its CPU time still counts.
                        cpuSpeedStepTimes[step] = invokeLong(ps, "getTimeAtCpuSpeedStep", new Class<?>[] {int.class, int.class}, step, which);
                        totalTimeAtSpeeds += cpuSpeedStepTimes[step];
                    }
                    // Guards the division below. With no recorded step time, every ratio comes out
                    // 0 and the step is skipped.
                    if (totalTimeAtSpeeds == 0)
                        totalTimeAtSpeeds = 1;
                    // Then compute the ratio of time spent at each speed
                    double processPower = 0;
                    for (int step = 0; step < speedSteps; step++) {
                        // Splits the process CPU time across speed steps by the share of time
                        // spent at each step. Example: 30 and 70 ticks at two steps give ratios
                        // 0.3 and 0.7, and with 500 ms of CPU time the cost is 0.3*500*p0 +
                        // 0.7*500*p1. A step with no recorded time adds nothing.
                        double ratio = (double) cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
                        if (ratio <= 0)
                            continue;
                        processPower += ratio * tmpCpuTime * powerCpuNormal[step];
                    }
                    cpuTime += tmpCpuTime;
                    power += processPower;

                    // Chooses the sipper's label. The first process is taken, and a name starting
                    // with "*" is replaced by the next process whatever its drain. After that, a
                    // non-"*" process replaces the label only if it drains more. Example:
                    // "*alarm*", then "com.a" at 5, then "com.b" at 9 ends at "com.b".
                    if (packageWithHighestDrain == null
                            || packageWithHighestDrain.startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = ent.getKey();
                    } else if ((highestDrain < processPower)
                            && !ent.getKey().startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = ent.getKey();
                    }
                }
            }

            // Foreground time can exceed the user plus system sum, so the CPU time shown is raised
            // to at least the foreground time. The power was already computed and does not change.
            if (cpuFgTime > cpuTime)
                cpuTime = cpuFgTime;
            // The CPU sum is milliseconds times the step value. Dividing by 1000 puts it on the
            // same scale as the other terms, which each divide by 1000.
            power /= 1000;
            // Add cost of holding a wake lock
            final Map<String, ? extends BatteryStats.Uid.Wakelock> wakelockStats = u.getWakelockStats();
            // Sums partial lock time and count (shown as CPU wake locks) and full lock time and
            // count (shown as screen wake locks) over all locks of the uid. Only the partial lock
            // time is priced, with "cpu.awake".
            for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> wakelockEntry : wakelockStats.entrySet()) {
                final BatteryStats.Uid.Wakelock wakelock = wakelockEntry.getValue();
                BatteryStats.Timer timer = wakelock.getWakeTime(0); // partial wake lock
                if (timer != null) {
                    wakelockTime += timer.getTotalTimeLocked(uSecTime, which);
                    cpuWakelockCount += timer.getCountLocked(which);
                }
                timer = wakelock.getWakeTime(1); // full wake lock
                if (timer != null) {
                    screenWakelockTime += timer.getTotalTimeLocked(uSecTime, which);
                    screenWakelockCount += timer.getCountLocked(which);
                }
            }
            wakelockTime /= 1000; // convert to millis
            screenWakelockTime /= 1000;

            // Total partial lock time across all uids; it is later taken off the system's
            // unexplained awake time.
            appWakelockTime += wakelockTime;

            // Add cost of holding CPU
            power += (wakelockTime * mPowerProfile.getAveragePower("cpu.awake"))
                    / 1000;

            final long tcpBytesReceived;
            final long tcpBytesSent;
            long wifiRx = 0;
            long wifiTx = 0;

            // From API 19, bytes come per network: mobile bytes are priced at mobilePowerPerByte
            // and Wi-Fi bytes at wifiPowerPerByte, and the tcp fields hold mobile bytes only.
            // Below 19, the TCP totals are read by reflection and priced at one averaged cost per
            // byte.
            if (android.os.Build.VERSION.SDK_INT>=19) {
                // 0/1: mobile rx/tx, 2/3: wifi rx/tx
                tcpBytesReceived = u.getNetworkActivityBytes(0, which);
                tcpBytesSent = u.getNetworkActivityBytes(1, which);
                power += (tcpBytesReceived + tcpBytesSent) * mobilePowerPerByte;

                wifiRx = u.getNetworkActivityBytes(2, which);
                wifiTx = u.getNetworkActivityBytes(3, which);
                power += (wifiRx + wifiTx) * wifiPowerPerByte;
            } else {
                tcpBytesReceived =  invokeLong(u, "getTcpBytesReceived", new Class<?>[] {int.class}, which);
                tcpBytesSent =  invokeLong(u, "getTcpBytesSent", new Class<?>[] {int.class}, which);
                power += (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;
            }

            // Reflective read in microseconds. If the method is missing or fails, the time stays 0
            // and adds no power.
            long wifiRunningTimeMs = 0;
            try {
                Method method = u.getClass().getMethod("getWifiRunningTime", long.class,
                        int.class);
                Object invoke = method.invoke(u, uSecTime, which);
                wifiRunningTimeMs = (Long) invoke / 1000;
            } catch (Exception ex) {
                // no handling here.
                // do nothing.
            }

            // Summed for every uid, including uids skipped further down, and subtracted from the
            // global Wi-Fi time in addWiFiUsage.
            this.mAppWifiRunning += wifiRunningTimeMs;
            power += (wifiRunningTimeMs * this.mPowerProfile.getAveragePower("wifi.on"))
                    / 1000;

            long wifiScanTimeMs = 0;
            try {
                Method method = u.getClass().getMethod("getWifiScanTime", long.class, int.class);
                Object invoke = method.invoke(u, uSecTime, which);
                wifiScanTimeMs = (Long) invoke / 1000;
            } catch (Exception ex) {
                // no handling here.
                // do nothing
            }

            power += (wifiScanTimeMs * this.mPowerProfile.getAveragePower("wifi.scan"))
                    / 1000;
            // Logs the uid's power so far, not only the scan part.
            Log.i(TAG, String.format("wifi scanning power=%.2f", power));

            // Five batched-scan bins, each priced with its own "wifi.batchedscan" value.
            // getWifiBatchedScanTime returns microseconds, or 0.
            for (int bin = 0; bin < 5; bin++) {
                long batchScanTimeMs = getWifiBatchedScanTime(u, bin, uSecTime, which) / 1000;
                power += (batchScanTimeMs * mPowerProfile.getAveragePower("wifi.batchedscan",
                        bin)) / 1000;
                if (power != 0) {
                    Log.i(TAG, String.format("wifi batched scanning lvl %d = %.2f", bin, power));
                }
            }

            long sTime = 0;
            int sCount = 0;
            final SparseArray<? extends BatteryStats.Uid.Sensor> sensorStats = u.getSensorStats();
            // Sensor handle -10000 is GPS: its time is kept as gpsTime and priced with "gps.on".
            // Any other handle is priced with the matching sensor's getPower value and adds to the
            // sensor time and count shown in the details. A handle that matches no sensor costs 0.
            for (int si = 0; si < sensorStats.size(); si++) {
                final BatteryStats.Uid.Sensor sensor = sensorStats.valueAt(si);
                final int sensorType = sensor.getHandle();
                final BatteryStats.Timer timer = sensor.getSensorTime();
                final long sensorTime = timer.getTotalTimeLocked(uSecTime, which) / 1000;
                final int count = timer.getCountLocked(which);
                double multiplier = 0;
                switch (sensorType) {
                    case -10000: // GPS
                        gpsTime = sensorTime;
                        multiplier = this.mPowerProfile.getAveragePower("gps.on");
                        break;
                    default:
                        // From API 19, the handle is compared with each sensor's handle, read by
                        // reflection. Below 19, the handle is passed to getDefaultSensor as a
                        // sensor type.
                        if (android.os.Build.VERSION.SDK_INT >= 19 ) {
                            final List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
                            for (android.hardware.Sensor s : sensorList) {
                                if (getHandle(s) == sensorType) {
                                    multiplier = s.getPower();
                                    break;
                                }
                            }
                        } else {
                            final Sensor sensorData = sensorManager.getDefaultSensor(sensorType);
                            if (sensorData != null) {
                                multiplier = sensorData.getPower();
                            }
                        }
                        sTime += sensorTime;
                        sCount += count;
                        break;
                }
                power += (sensorTime * multiplier) / 1000;
            }

            String pkgname = "";
            int uid = u.getUid();
            try {
                // Only the first package of a shared uid is used. getPackagesForUid can return
                // null; the resulting exception is caught, and the name stays empty.
                pkgname = this.mPackageManager.getPackagesForUid(uid)[0];
            } catch (Exception ex) {
                PowerLog.logException(ex.toString());
            }

            // A sipper is built only for a uid with nonzero power, and for uid 0 in every case.
            if (power != 0 || uid == 0) {
                BatterySipper app;
                PowerLog.logDebug("Power consumption ", "uid:" + uid
                        + " , power:" + power
                        + "_________________________________________");
                // When self consumption is off, this app's own uid is skipped entirely, including
                // the totals below, so its power is left out of mAppTotalPower.
                if (!ComUtils.isSelfConsumptionEnabled(mContext) && getPackageName().equals(pkgname)) {
                    PowerLog.logDebug("Power consumption ", "Don't show powerkeeper in list-----pkgname:" + pkgname);
                    continue;
                }

                // 1010: wifi, 1002/2000: bluetooth, 1013: media, from 10000: applications
                DrainType type;
                if (uid == 1010) {
                    type = DrainType.WIFI;
                } else if ((currentVersion >= 18 && uid == 1002)
                        || ((currentVersion < 18) && uid == 2000)) {
                    type = DrainType.BLUETOOTH;
                } else if (uid != 1013 && uid >= 10000
                        || uid == 0) {
                    type = DrainType.APP;
                } else {
                    type = DrainType.OTHER;
                }

                // Labelled with the chosen process name, which is null for a uid with no
                // processes. refreshAppStats later replaces the label of listed apps.
                app = new BatterySipper(this, packageWithHighestDrain, type, 0, u, power);

                app.cpuTime = cpuTime;
                app.gpsTime = gpsTime;
                app.wifiRunningTime = wifiRunningTimeMs;
                app.cpuFgTime = cpuFgTime;
                app.wakeLockTime = wakelockTime;
                app.tcpBytesReceived = tcpBytesReceived;
                app.tcpBytesSent = tcpBytesSent;
                app.sensorTotalTime = sTime;
                app.sensorUsageCount = sCount;

                if (android.os.Build.VERSION.SDK_INT>=19) {
                    app.wifiRxBytes = wifiRx;
                    app.wifiTxBytes = wifiTx;
                }
                app.defaultPackageName = pkgname;
                app.cpuWakelockCount = cpuWakelockCount;
                app.screenWakeLockTime = screenWakelockTime;
                app.screenWakelockCount = screenWakelockCount;

                // Uses the same uid rules as the type above. A sipper matching none of these
                // lists, such as uid 1013 or another system uid below 10000, is kept in no list.
                if (uid == 1010) {
                    this.mListWifiSync.add(app);
                } else if ((currentVersion >= 18 && (uid == 1002))
                        || ((currentVersion < 18) && (uid == 2000))) {
                    this.mListBluetoothSync.add(app);
                } else if (uid != 0 && uid != 1013
                        && uid >= 10000) {
                    this.mListAppUsageSync.add(app);
                }

                if (uid == 0) {
                    app.name = this.getString(R.string.consumption_system);
                    osApp = app;
                }
            }

            // The totals take the power of every uid that reaches this point, routed in the same
            // way as the lists.
            if (uid == 1010) {
                mWifiPower += power;
            } else if ((currentVersion >= 18 && (uid == 1002))
                    || ((currentVersion < 18) && (uid == 2000))) {
                mBluetoothPower += power;
            } else if (uid != 0 && uid != 1013
                    && uid >= 10000) {
                this.mAppTotalPower += power;
            }
        }

        // The system sipper is charged with awake time not explained by screen-on time or partial
        // wake locks. Example: 900,000 ms of uptime, 600,000 ms of screen-on time and 200,000 ms
        // of locks leave 100,000 ms, priced with "cpu.awake" and divided by 1000. A result of zero
        // or less adds nothing.
        if (osApp != null) {
            long wakeTimeMillis = this.mStats.getBatteryUptime(SystemClock.uptimeMillis() * 1000,
                    which) / 1000;
            wakeTimeMillis -= this.mStats.getScreenOnTime(uSecTime, which)
                    / 1000 + (appWakelockTime);
            if (wakeTimeMillis > 0) {
                double power = (wakeTimeMillis * this.mPowerProfile
                        .getAveragePower("cpu.awake")) / 1000;
                osApp.wakeLockTime += wakeTimeMillis;
                osApp.power += power;
            }
        }
    }

    /**
     * Reflective call returning microseconds, since the caller divides by 1000. Returns 0 when the
     * method is missing or fails.
     */
    private long getWifiBatchedScanTime(BatteryStats.Uid u, int bin, long uSecTime, int which) {
        long time = 0;
        try {
            Method method = u.getClass().getMethod("getWifiBatchedScanTime", int.class,
                    long.class, int.class);
            Object invoke = method.invoke(u, bin, uSecTime, which);
            time = (Long) invoke;
        } catch (Exception ex) {
            // no handling here.
            // do nothing
        }
        return time;
    }

    /**
     * Calls a long-returning BatteryStats getter by reflection (gone from newer frameworks) and
     * returns 0 on any failure.
     */
    private static long invokeLong(Object target, String name, Class<?>[] types, Object... args) {
        try {
            return (Long) target.getClass().getMethod(name, types).invoke(target, args);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Reads the sensor's handle by reflection; returns 0 when that fails.
     */
    private int getHandle(Sensor sensor) {
        int type = 0;
        try {
            Method method = sensor.getClass().getMethod("getHandle");
            Object invoke = method.invoke(sensor);
            type = (Integer) invoke;
        } catch (Exception ex) {
            //no handling here.
            // do nothing
        }
        return type;
    }

    /**
     * Process battery usage data for phone hardware.
     *
     * @param stats
     *            BatteryStats object of framework.
     * @see android.os.BatteryStats
     */
    private void processMiscUsage(final BatteryStatsReflector stats) {
        // Battery realtime in microseconds, shared by every hardware row so they all cover the
        // same period.
        final long uSecTime = SystemClock.elapsedRealtime() * 1000;
        final long uSecNow = stats.getBatteryRealtime(uSecTime, mStatsType);

        // Rows are added in this order. The Wi-Fi and Bluetooth rows read totals left by
        // processAppUsage.
        this.addPhoneUsage(uSecNow);
        this.addScreenUsage(uSecNow);
        this.addWiFiUsage(uSecNow);
        this.addBluetoothUsage(uSecNow);
        this.addIdleUsage(uSecNow); // Not including cellular idle power

        // Asks the system settings app whether the device is wifi-only, by loading its Utils class
        // through that package's context. The method signature differs by API: it takes a Context
        // above 13, takes no argument from 11 to 13, and is not called at 10 or below. Any failure
        // leaves the flag false, so the cell row is added.
        boolean wifi_only = false;
        try {
            Class<?> clazz = Class.forName("com.android.settings.Utils", true, this
                    .createPackageContext("com.android.settings",
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY)
                    .getClassLoader());
            if (android.os.Build.VERSION.SDK_INT > 13) {
                Method method = clazz.getMethod("isWifiOnly", Context.class);
                wifi_only = (Boolean) method.invoke(clazz.newInstance(), this);
            } else if (android.os.Build.VERSION.SDK_INT > 10) {
                Method method = clazz.getMethod("isWifiOnly", null);
                wifi_only = (Boolean) method.invoke(clazz.newInstance(), null);
            } else {
                /**
                 * On devices supporting older SDK, wifi_only returns false by
                 * default.
                 */
            }
        } catch (Exception ex) {
            // do nothing
        }
        if (!wifi_only) {
            this.addRadioUsage(uSecNow);
        }
    }

    /**
     * Refresh UI of expandable consumption list for application part.
     *
     * @see android.widget.ExpandableListView
     */
    private void refreshAppListView() {
        // Header views are checked for null because onDestroy clears them, and this method can
        // still run afterwards from a queued message.
        if (this.mBatteryUsedView != null) {
            String useTime = StringFormatter.formatDuration(mContext, mBatteryUsedTime);
            this.mBatteryUsedView.setText(this.getString(R.string.battery_usage_use, useTime));
        }

        String onTime = StringFormatter.formatDurationWithoutSeconds(mContext, mScreenOnTime);
        // Screen-off time is the battery time minus the screen-on time.
        String offTime = StringFormatter.formatDurationWithoutSeconds(mContext, mBatteryUsedTime
                - mScreenOnTime);
        if (this.mBatteryScreenOnTimeView != null) {
            this.mBatteryScreenOnTimeView.setText(this.getString(R.string.battery_screen_on_time,
                    onTime));
        }
        if (this.mBatteryScreenOffTimeView != null) {
            this.mBatteryScreenOffTimeView.setText(this.getString(
                    R.string.battery_screen_off_time, offTime));
        }

        // Update consumption list only when current view is application part
        if (this.mIsAppConsumptionShown && (mListAppSync != null) && (this.mExpandableListView != null)) {
            if (mAppAdapter == null) {
                mAppAdapter = new PowerUsageAdapter(mListAppSync);
            } else {
                mAppAdapter.setSippers(mListAppSync);
            }

            this.mExpandableListView.setAdapter(this.mAppAdapter);
            // Opening a group collapses every other group, so at most one detail row is open at a
            // time. The hardware tab sets the same rule.
            this.mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    for (int i = 0; i < mAppAdapter.getGroupCount(); i++) {
                        if (groupPosition != i) {
                            mExpandableListView.collapseGroup(i);
                        }
                    }
                }
            });
            mAppAdapter.notifyDataSetChanged();
        }
    }

    private void refreshAppStats() {
        if (!this.mIsAppListInited) {
            // Runs on the AppStatsTask thread. The flag is set first, so later runs from resumes
            // or tab taps skip the whole pass instead of appending the same apps to mListAppSync
            // again.
            this.mIsAppListInited = true;
            if (this.mListAppUsageSync.size() > 1) {
                // Sorting uses BatterySipper's own ordering. Lists of one entry or none are left
                // as they are.
                Collections.sort(this.mListAppUsageSync);
            }

            if (this.mAppTotalPower <= 0) {
                // Guards the division: with a total of zero or less, the total becomes 1 and each
                // percent equals power × 100.
                this.mAppTotalPower = 1;
            }
            PowerLog.logDebug("Power consumption ", "mAppTotalPower = " + this.mAppTotalPower);

            List<PackageInfo> packages = this.mPackageManager
                    .getInstalledPackages(0);
            for (int i = 0; i < this.mListAppUsageSync.size(); i++) {
                final BatterySipper sipper = this.mListAppUsageSync.get(i);
                if (sipper != null && sipper.drainType == DrainType.APP) {
                    // Percent of the app total. Example: with a total of 50, power 0.03 gives 0.06
                    // percent and is folded into mOtherAppConsumption, while power 10 gives 20
                    // percent and gets a row.
                    final double percentOfTotalApp = (sipper.getPower() / this.mAppTotalPower) * 100;
                    if (percentOfTotalApp < this.MIN_POWER_THRESHOLD) {
                        this.mOtherAppConsumption += percentOfTotalApp;
                        continue;
                    } else {
                        String pkgname = sipper.defaultPackageName;
                        PowerLog.logDebug("Power consumption ", "app---pkgname = " + pkgname
                                + ", power = " + sipper.getPower());

                        Drawable icon = null;
                        try {
                            icon = mPackageManager.getApplicationIcon(pkgname);
                        } catch (PackageManager.NameNotFoundException ex) {
                            // A package that cannot be found gets the generic battery icon.
                            icon = getResources().getDrawable(R.drawable.icon_battery);
                        }

                         // The label comes from the installed package list, fetched once above and
                         // searched in order. When nothing matches, the label stays empty.
                         String applicationLabel = "";
                         for (PackageInfo packageInfo : packages) {
                            ApplicationInfo ai = packageInfo.applicationInfo;
                            if (pkgname.equals(ai.packageName)) {
                                applicationLabel = initAppInfo(ai);
                                break;
                            }
                        }

                        if (sipper.uidObj.getUid() == 0) {
                            sipper.name = getString(R.string.consumption_system);
                            sipper.icon = getResources().getDrawable(R.drawable.ic_power_system);
                        } else if (sipper.uidObj.getUid() == 1013) { // media
                            sipper.name = getString(R.string.power_media);
                            sipper.icon = getResources().getDrawable(R.drawable.ic_power_system);
                        } else {
                            sipper.name = applicationLabel;
                            sipper.icon = icon;
                        }

                        sipper.percent = percentOfTotalApp;

                        // A sipper without a name gets no row, and its percent is not added to the
                        // folded sum either.
                        if (!TextUtils.isEmpty(sipper.name)) {
                            this.mListAppSync.add(sipper);
                        }
                    }
                }
            }
        }
    }

    private void refreshAppAlarmStats() {
        // Calls ShellUtils.dumpAlarms, then reads the alarm file. It runs after refreshAppStats on
        // the task thread, so the counts land on the sipper objects already copied into
        // mListAppSync.
        ShellUtils.dumpAlarms(mContext);
        loadAlarmInfo();
    }

    private void loadAlarmInfo() {
        // Reads the "alarms" file under the app's files directory. When the file does not exist,
        // no counts are set.
        File dumpFile = new File(getFilesDir(), "alarms");
        if (dumpFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(dumpFile));
                String line = null;

                String appName = null;
                int times = 0;
                while ((line = br.readLine()) != null) {
                    // Each line has the form appName=<package>;times=<count> and is split on the
                    // semicolon. Example: "appName=com.example;times=12" sets 12 alarms on
                    // com.example.
                    String[] infos = line.split(";");
                    appName = infos[0].replace("appName=", "");
                    try {
                        times = Integer.parseInt(infos[1].replace("times=", ""));
                    } catch (NumberFormatException ne) {
                        // keep the previous count
                    }
                    updateAppWithAlarmTimes(appName, times);
                }

            } catch (FileNotFoundException ne) {
                ne.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }

            }
        }
    }

    private void updateAppWithAlarmTimes(String appName, int times) {
        if (!TextUtils.isEmpty(appName)) {
            // Iterating a synchronized list needs a manual lock on the list. Every sipper with
            // that package name gets the count.
            synchronized (mListAppUsageSync) {
                for (BatterySipper sipper : mListAppUsageSync) {
                    if (appName.equals(sipper.defaultPackageName)) {
                        sipper.alarmTime = times;
                    }
                }
            }
        }
    }
    /**
     * Refresh UI of expandable consumption list for hardware part.
     *
     * @see android.widget.ExpandableListView
     */
    private void refreshHardWareListView() {
        // Acts only while the hardware tab is shown; a result that arrives after a switch back to
        // apps is not bound.
        if (!this.mIsAppConsumptionShown && (this.mListHardwareSync != null)) {
            if (this.mHardwareAdapter == null) {
                this.mHardwareAdapter = new PowerUsageAdapter(this.mListHardwareSync);
            } else {
                this.mHardwareAdapter.setSippers(this.mListHardwareSync);
            }

            this.mExpandableListView.setAdapter(this.mHardwareAdapter);

            this.mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    for (int i = 0; i < mHardwareAdapter.getGroupCount(); i++) {
                        if (groupPosition != i) {
                            mExpandableListView.collapseGroup(i);
                        }
                    }
                }
            });
            this.mHardwareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Compute consumption data for hardware part.
     */
    private void refreshHardWareStates() {
        if (!this.mIsHardwareListInited) {
            // Runs on the HardwareStatsTask thread, and only once, guarded the same way as
            // refreshAppStats. Rows under 0.1 percent of the hardware total are dropped, not
            // folded. Example: a total of 200 with screen power 50 gives 25 percent.
            this.mIsHardwareListInited = true;

            if (this.mListHardWareUsageSync.size() > 0) {
                Collections.sort(this.mListHardWareUsageSync);
            }

            // A total of zero or less becomes 1, which keeps the division defined.
            if (this.mHardwareTotalPower <= 0) {
                this.mHardwareTotalPower = 1;
            }
            for (BatterySipper sipper : this.mListHardWareUsageSync) {
                final double percentOfHardwareTotal = sipper.getPower() * 100.00
                        / this.mHardwareTotalPower;

                if (percentOfHardwareTotal < this.MIN_POWER_THRESHOLD) {
                    continue;
                }

                sipper.percent = percentOfHardwareTotal;
                this.mListHardwareSync.add(sipper);
            }
        }
    }

    /**
     * Calculate the total Usage time of battery, by querying the
     * BatteryInfoReflect object.
     *
     * Include usage time and time of screen on.
     */
    private void updateBatteryUsageView() {
        // Reads the times from mStats at call time, so the header is current when onCreate fills
        // it. The views are not null-checked, because this runs only from onCreate, while they are
        // set.
        if (this.mStats != null) {
            long uSecTime = this.mStats.getBatteryRealtime(SystemClock.elapsedRealtime() * 1000, mStatsType);
            this.mBatteryUsedTime = uSecTime / 1000;

            String useTime = StringFormatter.formatDuration(ConsumptionActivity.this,
                    this.mBatteryUsedTime);
            this.mBatteryUsedView.setText(this.getString(R.string.battery_usage_use, useTime));

            this.mScreenOnTime = this.mStats.getScreenOnTime(uSecTime, mStatsType) / 1000;
            String onTime = StringFormatter.formatDurationWithoutSeconds(
                    ConsumptionActivity.this, this.mScreenOnTime);
            String offTime = StringFormatter.formatDurationWithoutSeconds(
                    ConsumptionActivity.this, this.mBatteryUsedTime - this.mScreenOnTime);
            this.mBatteryScreenOnTimeView.setText(this.getString(R.string.battery_screen_on_time,
                    onTime));
            this.mBatteryScreenOffTimeView.setText(this.getString(
                    R.string.battery_screen_off_time, offTime));
        }
    }

    /**
     * Views of the detail row shown under a group.
     */
    private static final class ChildViewHolder {

        /**
         * Ten label and value pairs, each with its row layout. Index k of each group belongs
         * together, and getChildView addresses them by that index through arrays.
         */
        TextView detailType1;

        TextView detailType2;

        TextView detailType3;

        TextView detailType4;

        TextView detailType5;

        TextView detailType6;

        TextView detailType7;

        TextView detailType8;

        TextView detailType9;

        TextView detailType10;

        TextView detailValue1;

        TextView detailValue2;

        TextView detailValue3;

        TextView detailValue4;

        TextView detailValue5;

        TextView detailValue6;

        TextView detailValue7;

        TextView detailValue8;

        TextView detailValue9;

        TextView detailValue10;

        LinearLayout usageLayout1;

        LinearLayout usageLayout2;

        LinearLayout usageLayout3;

        LinearLayout usageLayout4;

        LinearLayout usageLayout5;

        LinearLayout usageLayout6;

        LinearLayout usageLayout7;

        LinearLayout usageLayout8;

        LinearLayout usageLayout9;

        LinearLayout usageLayout10;

        /**
         * The freeze/unfreeze control and its label, the app settings link, and the row that holds
         * them; this row is shown for apps only.
         */
        LinearLayout appFreezeLayout;

        LinearLayout appDetailLayout;

        LinearLayout consumeButtonLayout;

        /**
         * Opens the matching system settings screen for the Bluetooth, Wi-Fi and screen rows.
         */
        Button consumeToSettingButton;

        TextView appFreezeText;

        ImageView divider;

    }

    /**
     * Define the drain type of power usage.
     *
     */
    public enum DrainType {

        /**
         * APP marks uids of 10000 and up, plus uid 0. OTHER marks the folded row and uids that
         * match no other type. The type picks the detail rows and the percent text.
         */
        APP,

        BLUETOOTH,

        CELL,

        IDLE,

        OTHER,

        PHONE,

        SCREEN,

        WIFI
    }

    private static final class IconViewHolder {

        /**
         * Marker shown when the row's package is frozen. It is tagged with the package name, so
         * updateFreezeIcon can tell which row it belongs to.
         */
        ImageView wifiIcon;

        ImageView powerIcon;

        TextView nameText;

        TextView percentText;

        ProgressBar percentProgress;
    }

    // Each sipper is a group with a single detail child.
    private class PowerUsageAdapter extends BaseExpandableListAdapter {
        /**
         * Row label ids and values for the child being bound. They are rebuilt in each
         * getChildView and read by index in showUsageRow.
         */
        int[] TYPES;
        double[] AMOUNTS;
        /**
         * The holders bound most recently. The freeze listener and the freeze helpers read these
         * fields when they run, not the holder of a particular row.
         */
        public ChildViewHolder childHolder;
        public IconViewHolder groupHolder;

        /**
         * The list is kept by reference, so rows added to it later appear after
         * notifyDataSetChanged.
         */
        private List<BatterySipper> sippers = null;

        private final LayoutInflater inflater = LayoutInflater.from(ConsumptionActivity.this.mContext);

        public PowerUsageAdapter(List<BatterySipper> sippers) {
            this.sippers = sippers;
        }

        /**
         * Get the data of child under specified group position.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null; // 目前用不到此返回值, 所以随便返回一个
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Get number of children under a specified group. Under the simplest
         * situation, the number is 1.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return 1; // 本app里只会有一个children
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // The freeze control is shown only when this settings flag is on.
            boolean isRooted = SettingsManager.getInstance().settings.enabled;
            final BatterySipper consumeInfoItem = sippers.get(groupPosition);
            final String packageName = consumeInfoItem.defaultPackageName;

            if (convertView == null) {
                // A new view is inflated and bound once; a reused view carries its holder as its
                // tag.
                convertView = this.inflater.inflate(R.layout.power_usage_detail, null);
                childHolder = new ChildViewHolder();
                bindChildViews(childHolder, convertView);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildViewHolder) convertView.getTag();
            }

            TextView[] power_usage_detail_type = new TextView[] { childHolder.detailType1,
                    childHolder.detailType2, childHolder.detailType3, childHolder.detailType4,
                    childHolder.detailType5, childHolder.detailType6, childHolder.detailType7,
                    childHolder.detailType8, childHolder.detailType9, childHolder.detailType10 };

            TextView[] power_usage_detail_value = new TextView[] { childHolder.detailValue1,
                    childHolder.detailValue2, childHolder.detailValue3, childHolder.detailValue4,
                    childHolder.detailValue5, childHolder.detailValue6, childHolder.detailValue7,
                    childHolder.detailValue8, childHolder.detailValue9, childHolder.detailValue10 };

            LinearLayout[] usage_layout = new LinearLayout[] {childHolder.usageLayout1, childHolder.usageLayout2,
                    childHolder.usageLayout3, childHolder.usageLayout4,
                    childHolder.usageLayout5, childHolder.usageLayout6,
                    childHolder.usageLayout7, childHolder.usageLayout8,
                    childHolder.usageLayout9, childHolder.usageLayout10};

            // Freeze state is set first. For APP rows, the switch below sets the control's enabled
            // state again, so that rule takes precedence.
            updateFreezeState(packageName, isRooted);

            updateFreezeIcon(packageName);

            childHolder.appFreezeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSucess;
                    // Passes a package manager command to ShellUtils.execCommand to enable or
                    // disable the package. On success, the detail link and the label flip and the
                    // list redraws 800 ms later; on failure, nothing changes.
                    if (PackageUtils.isFrozen(mContext, packageName)) {
                        String command = "pm enable " + packageName;
                        isSucess = ShellUtils.execCommand(getApplicationContext(), null, command);
                        if (isSucess) {
                            childHolder.appDetailLayout.setEnabled(true);
                            childHolder.appFreezeText.setText(R.string.power_consume_app_freeze);
                            mHandler.sendEmptyMessageDelayed(REFRESH_ADAPTER, 800);
                        }
                    } else {
                        String command = "pm disable " + packageName;
                        isSucess = ShellUtils.execCommand(getApplicationContext(), null, command);
                        if (isSucess) {
                            childHolder.appDetailLayout.setEnabled(false);
                            childHolder.appFreezeText.setText(R.string.power_consume_app_unfreeze);
                            mHandler.sendEmptyMessageDelayed(REFRESH_ADAPTER, 800);
                        }
                    }
                }
            });
            // Go to setting screen of this application:
            childHolder.appDetailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     PackageUtils.openAppDetails(mContext, packageName);
                }
            });

            switch (consumeInfoItem.drainType) {
                case APP:
                    childHolder.consumeButtonLayout.setVisibility(View.VISIBLE);
                    // Freezing is enabled only for third-party or missing packages other than this
                    // app.
                    if (PackageUtils.isThirdPartyOrMissing(mContext,packageName) && !packageName.equals(mContext.getPackageName())) {
                        childHolder.appFreezeLayout.setEnabled(true);
                    } else {
                        childHolder.appFreezeLayout.setEnabled(false);
                    }

                    convertView.setVisibility(View.VISIBLE);
                    childHolder.consumeToSettingButton.setVisibility(View.GONE);

                    // Twelve label ids against fifteen values. Values 0 to 8 line up with rows and
                    // labels 0 to 8. Values 9 to 14 are count and time pairs for screen locks, CPU
                    // locks and sensors, shown with labels 9 to 11 in rows 7 to 9. The audio and
                    // video values are always 0.
                    TYPES = new int[] { R.string.usage_type_cpu, R.string.usage_type_cpu_foreground,
                            R.string.usage_type_alarm, R.string.usage_type_gps,
                            R.string.usage_type_wifi_running, R.string.usage_type_data_send,
                            R.string.usage_type_data_recv, R.string.usage_type_audio,
                            R.string.usage_type_video, R.string.usage_type_wakelock_screen,
                            R.string.usage_type_wakelock_cpu, R.string.usage_type_sensor,
                    };

                    AMOUNTS = new double[] { consumeInfoItem.cpuTime, consumeInfoItem.cpuFgTime, consumeInfoItem.alarmTime,
                            consumeInfoItem.gpsTime, consumeInfoItem.wifiRunningTime,
                            consumeInfoItem.tcpBytesSent, consumeInfoItem.tcpBytesReceived, 0, 0,
                            consumeInfoItem.screenWakelockCount, consumeInfoItem.screenWakeLockTime,
                            consumeInfoItem.cpuWakelockCount, consumeInfoItem.wakeLockTime,
                            consumeInfoItem.sensorUsageCount, consumeInfoItem.sensorTotalTime
                    };

                    // Covers rows 0 to 8 (length 15 minus 6). Rows 5 and 6 are byte counts, row 2
                    // is an alarm count, and the rest are durations. A value of zero or less hides
                    // its row. Rows 7 and 8 are hidden here and filled again below.
                    for (int i = 0; i < AMOUNTS.length - 6; i++) {
                        if (i != 5 && i != 6) {
                            if(i == 2) { //alarm time
                                if (AMOUNTS[i] <= 0d) {
                                    usage_layout[i].setVisibility(View.GONE);
                                } else {
                                    usage_layout[i].setVisibility(View.VISIBLE);
                                    power_usage_detail_type[i].setText(TYPES[i]);
                                    power_usage_detail_value[i].setText(StringFormatter.formatAlarmTime(ConsumptionActivity.this, (int)AMOUNTS[i]));
                                }
                            } else {
                                if (AMOUNTS[i] <= 0d) {
                                    usage_layout[i].setVisibility(View.GONE);
                                } else {
                                    showUsageRow(i, usage_layout,
                                            power_usage_detail_type, power_usage_detail_value);
                                }
                            }
                        } else {
                            if (AMOUNTS[i] <= 0d) {
                                usage_layout[i].setVisibility(View.GONE);
                            } else {
                                usage_layout[i].setVisibility(View.VISIBLE);
                                power_usage_detail_type[i].setText(TYPES[i]);
                                power_usage_detail_value[i].setText(StringFormatter.formatBytes(
                                        ConsumptionActivity.this, AMOUNTS[i]));
                            }
                        }
                    }

                    // A lock time with a zero count is passed on with a count of 1. Example: count
                    // 0 with 30,000 ms becomes count 1 with 30,000 ms.
                    if ((AMOUNTS[9] <= 0D) && (AMOUNTS[10] > 0D)) {
                        AMOUNTS[9] = 1;
                    }
                    if (AMOUNTS[9] <= 0D) {
                        usage_layout[7].setVisibility(View.GONE);
                    } else {
                        usage_layout[7].setVisibility(View.VISIBLE);
                        power_usage_detail_type[7].setText(TYPES[9]);
                        power_usage_detail_value[7].setText(StringFormatter.formatWakelock(
                                ConsumptionActivity.this, AMOUNTS[10], (int) AMOUNTS[9]));
                    }

                    if ((AMOUNTS[11] <= 0D) && (AMOUNTS[12] > 0D)) {
                        AMOUNTS[11] = 1;
                    }
                    if (AMOUNTS[11] <= 0D) {
                        usage_layout[8].setVisibility(View.GONE);
                    } else {
                        usage_layout[8].setVisibility(View.VISIBLE);
                        power_usage_detail_type[8].setText(TYPES[10]);
                        power_usage_detail_value[8].setText(StringFormatter.formatWakelock(
                                ConsumptionActivity.this, AMOUNTS[12], (int) AMOUNTS[11]));
                    }

                    // The sensor row uses its count to decide whether to show, with no such
                    // fix-up.
                    if (AMOUNTS[13] <= 0D) {
                        usage_layout[9].setVisibility(View.GONE);
                    } else {
                        usage_layout[9].setVisibility(View.VISIBLE);
                        power_usage_detail_type[9].setText(TYPES[11]);
                        power_usage_detail_value[9].setText(StringFormatter.formatSensorInfo(
                                ConsumptionActivity.this, AMOUNTS[14], (int) AMOUNTS[13]));
                    }
                    break;

                // Row 0 is always shown, even at zero. Rows 1 to 5 are shown only when positive,
                // each formatted as a duration by showUsageRow. Rows from 6 up are hidden, because
                // the view may be reused from another type.
                case BLUETOOTH:
                    TYPES = new int[] {
                            R.string.usage_type_on_time, R.string.usage_type_cpu,
                            R.string.usage_type_cpu_foreground, R.string.usage_type_wake_lock,
                            R.string.usage_type_data_send, R.string.usage_type_data_recv
                    };

                    AMOUNTS = new double[] {
                            consumeInfoItem.usageTime, consumeInfoItem.cpuTime,
                            consumeInfoItem.cpuFgTime, consumeInfoItem.wakeLockTime,
                            consumeInfoItem.tcpBytesSent, consumeInfoItem.tcpBytesReceived,
                    };

                    showUsageRow(0, usage_layout, power_usage_detail_type,
                            power_usage_detail_value);

                    for (int i = 1; i < AMOUNTS.length; i++) {
                        if (AMOUNTS[i] > 0) {
                            showUsageRow(i, usage_layout, power_usage_detail_type,
                                    power_usage_detail_value);
                        } else {
                            usage_layout[i].setVisibility(View.GONE);
                        }
                    }
                    hideUsageRows(TYPES.length, usage_layout.length, usage_layout);
                    childHolder.consumeButtonLayout.setVisibility(View.GONE);
                    childHolder.divider.setVisibility(View.GONE);
                    childHolder.consumeToSettingButton.setVisibility(View.VISIBLE);
                    childHolder.consumeToSettingButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                                }
                            });
                    break;

                // Cell row: the on time, plus the no-coverage percent from addRadioUsage formatted
                // by formatPercent.
                case CELL:
                    childHolder.consumeButtonLayout.setVisibility(View.GONE);
                    childHolder.divider.setVisibility(View.GONE);
                    childHolder.consumeToSettingButton.setVisibility(View.GONE);

                    TYPES = new int[] {
                            R.string.usage_type_on_time, R.string.usage_type_no_coverage
                    };

                    AMOUNTS = new double[] {
                            consumeInfoItem.usageTime, consumeInfoItem.noCoveragePercent
                    };

                    showUsageRow(0, usage_layout, power_usage_detail_type,
                            power_usage_detail_value);
                    if (AMOUNTS[1] > 0) {
                        usage_layout[1].setVisibility(View.VISIBLE);
                        power_usage_detail_type[1].setText(TYPES[1]);
                        power_usage_detail_value[1].setText(formatPercent(AMOUNTS[1])
                                + getString(R.string.percent_mark));
                    } else {
                        usage_layout[1].setVisibility(View.GONE);
                    }
                    hideUsageRows(TYPES.length, usage_layout.length, usage_layout);
                    break;

                // Same rows and rules as Bluetooth, with Wi-Fi running time as row 0 and a link to
                // the Wi-Fi settings.
                case WIFI:
                    TYPES = new int[] {
                            R.string.usage_type_wifi_running, R.string.usage_type_cpu,
                            R.string.usage_type_cpu_foreground, R.string.usage_type_wake_lock,
                            R.string.usage_type_data_send, R.string.usage_type_data_recv
                    };

                    AMOUNTS = new double[] {
                            consumeInfoItem.usageTime, consumeInfoItem.cpuTime,
                            consumeInfoItem.cpuFgTime, consumeInfoItem.wakeLockTime,
                            consumeInfoItem.tcpBytesSent, consumeInfoItem.tcpBytesReceived,
                    };

                    showUsageRow(0, usage_layout, power_usage_detail_type,
                            power_usage_detail_value);

                    for (int i = 1; i < AMOUNTS.length; i++) {
                        if (AMOUNTS[i] > 0) {
                            showUsageRow(i, usage_layout, power_usage_detail_type,
                                    power_usage_detail_value);
                        } else {
                            usage_layout[i].setVisibility(View.GONE);
                        }
                    }
                    hideUsageRows(TYPES.length, usage_layout.length, usage_layout);
                    childHolder.consumeButtonLayout.setVisibility(View.GONE);
                    childHolder.divider.setVisibility(View.GONE);
                    childHolder.consumeToSettingButton.setVisibility(View.VISIBLE);
                    childHolder.consumeToSettingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    });
                    break;
                // The folded row has no detail, so its child view is hidden.
                case OTHER:
                    convertView.setVisibility(View.GONE);
                    break;

                case SCREEN: // show at one row.
                    TYPES = new int[] {
                        R.string.usage_type_on_time
                    };

                    AMOUNTS = new double[] {
                        consumeInfoItem.usageTime
                    };
                    showUsageRow(0, usage_layout, power_usage_detail_type,
                            power_usage_detail_value);

                    hideUsageRows(TYPES.length, usage_layout.length, usage_layout);

                    childHolder.consumeButtonLayout.setVisibility(View.GONE);
                    childHolder.consumeToSettingButton.setVisibility(View.VISIBLE);
                    childHolder.divider.setVisibility(View.GONE);
                    childHolder.consumeToSettingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                        }
                    });
                    break;

                // Reached by IDLE and PHONE rows: on time only, with no buttons.
                default:
                    childHolder.consumeButtonLayout.setVisibility(View.GONE);
                    childHolder.divider.setVisibility(View.GONE);
                    childHolder.consumeToSettingButton.setVisibility(View.GONE);

                    TYPES = new int[] { R.string.usage_type_on_time
                    };

                    AMOUNTS = new double[] { consumeInfoItem.usageTime
                    };

                    showUsageRow(0, usage_layout,
                            power_usage_detail_type, power_usage_detail_value);

                    hideUsageRows(TYPES.length, usage_layout.length, usage_layout);
                    break;
            }
            return convertView;
        }

        /**
         * Get the power consumption information under a specified group.
         */
        @Override
        public Object getGroup(int groupPosition) {
            return sippers.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.sippers.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Get a group view object, which contains application icon, name
         * application and consumption percent information.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // Binds icon, name and progress from the sipper, and tags the frozen marker with the
            // package name before updateFreezeIcon compares it.
            final BatterySipper consumeInfoItem = sippers.get(groupPosition);
            final String pkgName = consumeInfoItem.defaultPackageName;

            if (convertView == null) {
                // A new view is inflated and its views looked up once; a reused view carries its
                // holder as its tag.
                convertView = this.inflater.inflate(R.layout.consumption_item, null);
                groupHolder = new IconViewHolder();
                groupHolder.powerIcon = (ImageView) convertView
                        .findViewById(R.id.power_usage_imageview);
                groupHolder.wifiIcon = (ImageView) convertView.findViewById(R.id.app_icon_frozen);
                groupHolder.nameText = (TextView) convertView.findViewById(R.id.power_usage_name);
                groupHolder.percentText = (TextView) convertView
                        .findViewById(R.id.power_usage_percent);
                groupHolder.percentProgress = (ProgressBar) convertView
                        .findViewById(R.id.progress_usage_percent);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (IconViewHolder) convertView.getTag();
            }
            groupHolder.wifiIcon.setTag(pkgName);
            groupHolder.powerIcon.setImageDrawable(consumeInfoItem.icon);
            groupHolder.nameText.setText(consumeInfoItem.name);
            // The cast applies to percent before the multiply: 12.7 becomes 12, then 120.
            groupHolder.percentProgress.setProgress((int) consumeInfoItem.percent * 10);

            switch (consumeInfoItem.drainType) {
                case APP:
                    updateFreezeIcon(pkgName);
                    // Floors to one decimal before formatting: 12.38 gives 12.3, and 0.09 gives
                    // 0.0, which prints as "0".
                    String percent0 = formatPercent((Math.floor(consumeInfoItem.percent * 10) / 10));
                    groupHolder.percentText.setText(percent0 + getString(R.string.percent_mark));
                    break;
                case BLUETOOTH:
                case CELL:
                case IDLE:
                case PHONE:
                case SCREEN:
                case WIFI:
                    String percent1 = formatPercent((Math.floor(consumeInfoItem.percent * 10) / 10));
                    groupHolder.percentText.setText(percent1 + getString(R.string.percent_mark));
                    break;

                // The folded row shows mOtherAppConsumption as a less-than text, not its own
                // percent field, and hides the frozen marker.
                case OTHER:
                    groupHolder.wifiIcon.setVisibility(View.GONE);
                    String percent = formatPercent((Math.floor(mOtherAppConsumption * 10) / 10));
                    groupHolder.percentText.setText(
                            getString(R.string.consumption_percent_less, (percent + getString(R.string.percent_mark))));
                    break;

                default:
                    break;
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which shift whenever the list changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable, but their buttons still take clicks.
            return false;
        }

        private void bindChildViews(ChildViewHolder childViewHolder, View convertView) {
            // Looks up every child view once per inflated view. The ids follow the numbered rows
            // of the detail layout.
            childViewHolder.appFreezeText = (TextView) convertView
                    .findViewById(R.id.app_freeze_text);
            childViewHolder.appFreezeLayout = (LinearLayout) convertView
                    .findViewById(R.id.app_freeze);
            childViewHolder.appDetailLayout = (LinearLayout) convertView
                    .findViewById(R.id.app_detail);

            childViewHolder.usageLayout1 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout1);
            childViewHolder.usageLayout2 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout2);
            childViewHolder.usageLayout3 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout3);
            childViewHolder.usageLayout4 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout4);
            childViewHolder.usageLayout5 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout5);
            childViewHolder.usageLayout6 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout6);
            childViewHolder.usageLayout7 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout7);
            childViewHolder.usageLayout8 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout8);
            childViewHolder.usageLayout9 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout9);
            childViewHolder.usageLayout10 = (LinearLayout) convertView
                    .findViewById(R.id.power_usage_layout10);
            childViewHolder.consumeButtonLayout = (LinearLayout) convertView
                    .findViewById(R.id.consume_button_layout);
            childViewHolder.divider = (ImageView) convertView.findViewById(R.id.divider);

            childViewHolder.detailType1 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type1);
            childViewHolder.detailType2 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type2);
            childViewHolder.detailType3 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type3);
            childViewHolder.detailType4 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type4);
            childViewHolder.detailType5 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type5);
            childViewHolder.detailType6 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type6);
            childViewHolder.detailType7 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type7);
            childViewHolder.detailType8 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type8);
            childViewHolder.detailType9 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type9);
            childViewHolder.detailType10 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_type10);

            childViewHolder.detailValue1 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value1);
            childViewHolder.detailValue2 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value2);
            childViewHolder.detailValue3 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value3);
            childViewHolder.detailValue4 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value4);
            childViewHolder.detailValue5 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value5);
            childViewHolder.detailValue6 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value6);
            childViewHolder.detailValue7 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value7);
            childViewHolder.detailValue8 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value8);
            childViewHolder.detailValue9 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value9);
            childViewHolder.detailValue10 = (TextView) convertView
                    .findViewById(R.id.power_usage_detail_value10);

            childViewHolder.consumeToSettingButton = (Button) convertView
                    .findViewById(R.id.consume_to_setting);
        }

        /**
         * Uses the group holder bound last, and only when that row shows the same package;
         * getChildView calls this too.
         */
        private void updateFreezeIcon(final String packageName) {
            if (!TextUtils.equals(packageName, (CharSequence) groupHolder.wifiIcon.getTag())) {
                return;
            }

            if (PackageUtils.isFrozen(mContext, packageName)) {
                groupHolder.wifiIcon.setVisibility(View.VISIBLE);
            } else {
                groupHolder.wifiIcon.setVisibility(View.GONE);
            }
        }

        private void updateFreezeState(final String packageName, boolean isRooted) {
            // When frozen, the settings link is disabled and the control offers unfreeze. When not
            // frozen, the control offers freeze and is disabled for this app's own package.
            // Without the flag, the control is hidden.
            if (isRooted) {
                childHolder.appFreezeLayout.setVisibility(View.VISIBLE);
                if (PackageUtils.isFrozen(mContext, packageName)) {
                    childHolder.appDetailLayout.setEnabled(false);
                    childHolder.appFreezeText.setText(R.string.power_consume_app_unfreeze);
                    updateFreezeIcon(packageName);
                } else {
                    if (getPackageName().equals(packageName)) {
                        childHolder.appFreezeLayout.setEnabled(false);
                    } else {
                        childHolder.appFreezeLayout.setEnabled(true);
                    }
                    childHolder.appDetailLayout.setEnabled(true);
                    childHolder.appFreezeText.setText(R.string.power_consume_app_freeze);
                    updateFreezeIcon(packageName);
                }
            } else {
                childHolder.appFreezeLayout.setVisibility(View.GONE);
            }
        }
        private void showUsageRow(int i, LinearLayout[] usage_layout,
                TextView[] power_usage_detail_type, TextView[] power_usage_detail_value) {
            // Shows row i with label TYPES[i] and value AMOUNTS[i] formatted as a duration, so
            // callers must set both arrays first. The replaced text view is stored only in the
            // local array.
            usage_layout[i].setVisibility(View.VISIBLE);
            power_usage_detail_type[i].setText(TYPES[i]);

            power_usage_detail_type[i] = DeviceFeatureUtils.replaceWlanText(power_usage_detail_type[i]);
            power_usage_detail_value[i].setText(StringFormatter.formatDuration(
                    ConsumptionActivity.this, AMOUNTS[i]));
        }

        private void hideUsageRows(int from, int to, LinearLayout[] usage_layout) {
            // Hides rows from index from up to, but not including, to.
            for (int i=from; i<to; i++) {
                usage_layout[i].setVisibility(View.GONE);
            }
        }
        void setSippers(List<BatterySipper> sippers) {
            this.sippers = sippers;
        }
    }

    /**
     * Computes the hardware part consumption in a background thread and
     * refreshes the list on the UI thread afterwards.
     */
    private final class HardwareStatsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // A background thread cannot touch views, so the progress bar is shown through
            // mHandler.
            ConsumptionActivity.this.mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

            ConsumptionActivity.this.refreshHardWareStates();

            return ConsumptionActivity.this.mListHardwareSync;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // onPostExecute already runs on the UI thread, but posting defers the rebind to a
            // later message, after the progress bar is hidden.
            ConsumptionActivity.this.mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            ConsumptionActivity.this.mHandler.sendEmptyMessage(MSG_REFRESH_HARDWARE_VIEW);
        }
    }

    /**
     * Computes the application part consumption in a background thread and
     * refreshes the list on the UI thread afterwards.
     */
    private final class AppStatsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // Set on the task thread, and cleared by the handler when MSG_REFRESH_APP_VIEW
            // arrives.
            ConsumptionActivity.this.mIsAppTaskRuning = true;
            ConsumptionActivity.this.mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

            ConsumptionActivity.this.refreshAppStats();
            // Alarm counts are loaded after filtering, into the same sipper objects.
            ConsumptionActivity.this.refreshAppAlarmStats();

            return ConsumptionActivity.this.mListAppSync;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            ConsumptionActivity.this.mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            // The order matters: the folded row must be added before the list is bound.
            ConsumptionActivity.this.mHandler.sendEmptyMessage(MSG_ADD_OTHER_ITEM);
            ConsumptionActivity.this.mHandler.sendEmptyMessage(MSG_REFRESH_APP_VIEW);
        }
    }

    // State of the taps on the consumption title
    private boolean isIn = false;
    /**
     * isIn is true from the second tap until the 2-second timer fires. secondCheck tells the
     * 5-second timer to end the sequence.
     */
    private boolean secondCheck = false;
    private int clickCount = 0;

    private boolean showLenovoPowerAppSelfConsumption() {

        // Counts taps. The second tap starts a 2-second timer, and a tap within that window jumps
        // the count to 7, ending the sequence. When the timer fires, it asks for another tap if
        // the count is still 2, and 5 seconds later it sets the count to 7. Example: tap, tap,
        // wait more than 2 s, then two taps within 5 s reach 4. From 7 the count only grows, so no
        // later tap returns true.
        if (!isIn) {
            clickCount++;
        } else {
            clickCount = 7;
        }

        if (clickCount == 2) {
            final Timer mTimer = new Timer();
            final TimerTask mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (clickCount == 2) {
                        // Timer tasks run on the Timer's own thread, so the toast is posted to the
                        // UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(ConsumptionActivity.this, "Please tap again!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    isIn = false;
                    secondCheck = true;
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (secondCheck) {
                                clickCount = 7;
                            }
                        }
                    }, 5000);
                }
            };
            mTimer.schedule(mTimerTask, 2000);
            isIn = true;
        }

        boolean status = false;
        // Only a count of exactly 4 can return true, and only when the preference is not already
        // set; otherwise only a notice is shown.
        if (clickCount == 4) {
            if ((Boolean) ComUtils.getPref(
                    this, "key_app_self_consumption", false)) {
                Toast.makeText(this, "PowerKeeper app has been shown in list! Don't need to show again.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "PowerKeeper app will be shown in list, Pls reentry this activity!", Toast.LENGTH_SHORT).show();
                status = true;
            }
        }
        return status;
    }
}
