package com.lenovo.powercenter.ui.phone.newer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.ModeInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.StatsReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The home page's save-power panel: fills setting_bottom_layout with one SetAdapter row for each
 * setting that can save power, and applies the row the user taps. Row types: 1003 Wi-Fi, 1004
 * data, 1005 GPS, 1006 sync, 1007 Bluetooth, 1008 screen timeout, 1009 brightness, 1011 smart
 * screen, 1012 network while the screen is off, 1013 app cleaning (system), 1014 habit learning.
 */
public class GuideHelper {

    private static final String ACTION_SMART_REFRESH_UI = "com.lenovo.powercenter.SMART_REFRESH_UI";

    private final MainActivity mActivity;
    private final Handler mMainHandler;
    private final ModeSettingsHelper mSettingsHelper;
    private final List<HashMap<String, Object>> mRows = new ArrayList<HashMap<String, Object>>();
    private SetAdapter mAdapter;
    private BroadcastReceiver mGuideReceiver;

    /** Receives the taps SetAdapter sends, with what set to the row's type. */
    private final Handler mRowHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            applyRow(msg.what);
        }
    };

    private final Runnable mRefresh = new Runnable() {
        public void run() {
            refreshRows();
        }
    };

    public GuideHelper(MainActivity activity, Handler handler) {
        mActivity = activity;
        mMainHandler = handler;
        mSettingsHelper = new ModeSettingsHelper(activity);
    }

    /**
     * Builds the rows and shows them in the panel's list.
     */
    public void getMapValue() {
        mRows.clear();
        addRow(1003, R.string.guide_wifi, R.string.guide_turn_off);
        addRow(1004, R.string.guide_data, R.string.guide_turn_off);
        addRow(1005, R.string.guide_gps, R.string.guide_turn_off);
        addRow(1006, R.string.guide_sync, R.string.guide_turn_off);
        addRow(1007, R.string.guide_bluetooth, R.string.guide_turn_off);
        addRow(1008, R.string.guide_timeout, R.string.guide_set);
        addRow(1009, R.string.guide_brightness, R.string.guide_set);
        ModeInfo info = mSettingsHelper.openLocationSettings(mSettingsHelper.getCurrentMode());
        // The smart screen row is offered only when the device has a screen feature to turn on.
        if (info.configSettings.smartScreen.hasAnyFeatureEnabled()) {
            addRow(1011, R.string.guide_screen, R.string.guide_turn_on);
        }
        addRow(1012, R.string.guide_network, R.string.guide_turn_on);
        addRow(1013, R.string.guide_system, R.string.guide_turn_on);
        addRow(1014, R.string.guide_habit, R.string.guide_turn_on);
        ListView list = (ListView) mActivity.findViewById(R.id.setting_list);
        mAdapter = new SetAdapter(mActivity, mRows, mRowHandler);
        list.setAdapter(mAdapter);
    }

    private void addRow(int type, int desc, int select) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("type", type);
        row.put("desc", mActivity.getString(desc));
        row.put("select", mActivity.getString(select));
        mRows.add(row);
    }

    /**
     * Applies the setting of the tapped row, then redraws the rows and the remaining time.
     */
    void applyRow(int type) {
        StatsReporter reporter = StatsReporter.getInstance();
        switch (type) {
            case 1003:
                mSettingsHelper.applySetting("wifi", 0);
                reporter.reportGuideCloseWifi();
                break;
            case 1004:
                mSettingsHelper.applySetting("data", 0);
                reporter.reportGuideCloseData();
                break;
            case 1005:
                // Opens the location settings, where the user turns GPS off.
                mSettingsHelper.applySetting("gps", 0);
                reporter.reportGuideCloseGPS();
                break;
            case 1006:
                mSettingsHelper.applySetting("autosync", 0);
                reporter.reportGuideCloseSync();
                break;
            case 1007:
                mSettingsHelper.applySetting("bluetooth", 0);
                reporter.reportGuideCloseBluetooth();
                break;
            case 1008:
                // Level 2 is a 30 second timeout.
                mSettingsHelper.applySetting("timeout", 2);
                reporter.reportGuideClickScreenTimeout();
                break;
            case 1009:
                // Level 5 is automatic brightness.
                mSettingsHelper.applySetting("brightness", 5);
                reporter.reportGuideClickAutoBrightness();
                break;
            case 1011:
            case 1012:
            case 1013: {
                ModeInfo info = mSettingsHelper.openLocationSettings(mSettingsHelper.getCurrentMode());
                if (type == 1011) {
                    info.configSettings.smartScreen.smartBrightness = 1;
                    info.configSettings.smartScreen.smartBacklight = 1;
                    info.configSettings.smartScreen.smsBlocker = 1;
                    info.configSettings.smartScreen.vmx = 1;
                } else if (type == 1012) {
                    info.configSettings.smartCut.net = 1;
                } else {
                    info.configSettings.smartApp.appclean = 1;
                }
                mSettingsHelper.saveModeInfo(info);
                mSettingsHelper.sendSmartRefreshBroadcast();
                break;
            }
            case 1014:
                mSettingsHelper.setHabitLearn(1);
                break;
            default:
                return;
        }
        refreshRows();
        ComUtils.sendRemainTimeUpdate(mActivity, 2);
    }

    private void refreshRows() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows are bound again on return, e.g. from the location settings.
     */
    public void onResume() {
        refreshRows();
    }

    /**
     * Redraws the rows whenever a setting they show changes while the page is active.
     */
    public void addGuideReceiver() {
        mGuideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mMainHandler.post(mRefresh);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ACTION_SMART_REFRESH_UI);
        filter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_SYNC_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
        mActivity.registerReceiver(mGuideReceiver, filter);
    }

    public void rmGuideReceiver() {
        if (mGuideReceiver != null) {
            mActivity.unregisterReceiver(mGuideReceiver);
            mGuideReceiver = null;
        }
    }
}
