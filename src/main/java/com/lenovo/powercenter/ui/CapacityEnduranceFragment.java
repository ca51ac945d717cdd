/*
 * Shows the battery level, a charging-aware battery graphic and an animated remaining-time figure,
 * and keeps them current while the fragment is resumed. onViewCreated binds the views and helpers,
 * onResume registers a receiver and refreshes the endurance label, and onPause unregisters the
 * receiver. A battery change posts BATTERY_REFRESH to a handler, which updates the level text, the
 * label and the graphic. The app's own state-change broadcasts instead recompute the remaining
 * time through PowerDataLayer and restart its animation. The last shown level is kept between
 * refreshes so each graphic animation starts from it.
 */
package com.lenovo.powercenter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.server.PowerDataLayer;
import com.lenovo.powercenter.ui.gadget.BatteryVertical;
import com.lenovo.powercenter.ui.gadget.EnduranceAnimation;

public class CapacityEnduranceFragment extends Fragment{

    /**
     * The only message code EnduranceUpdateHandler acts on.
     */
    private static final int BATTERY_REFRESH = 1;
    private BatteryVertical mBatteryView;
    private TextView mBatteryLevelView;
    private TextView mEnduranceLabel;
    private BatteryInfo mBatteryInfo = null;
    private Handler mHandler = null;
    private BatteryChangeReceiver mReceiver = null;
    private CapacityShorcutAssistor mSupportPowerCapa;
    private EnduranceAnimation mRemainTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // View lookups wait for onViewCreated, which runs after this returns.
        View view = inflater.inflate(R.layout.capacity_endurance_layout, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver from the latest resume is the
        // one removed.
        if (mReceiver != null){
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is made on every resume. ACTION_BATTERY_CHANGED is sticky, so
        // registering delivers the current battery intent at once and the first BATTERY_REFRESH
        // follows right after resume.
        mReceiver = new BatteryChangeReceiver();
        getActivity().registerReceiver(mReceiver, createReceiverFilter());
        // Relies on mSupportPowerCapa and mBatteryInfo having been set in onViewCreated, which the
        // fragment lifecycle runs before onResume.
        mSupportPowerCapa.updateRemainTime(mBatteryInfo.isStatusCharging(),mEnduranceLabel );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBatteryInfo = BatteryInfo.getInstance();
        mBatteryView = (BatteryVertical)view.findViewById(R.id.vbattery_view); 
        mBatteryLevelView = (TextView)view.findViewById(R.id.battery_level);
        mEnduranceLabel = (TextView)view.findViewById(R.id.endurance_label);
        mRemainTime = (EnduranceAnimation)view.findViewById(R.id.endurance_remaintime);
        // The handler is created on the main thread here, so messages from the receiver are
        // handled on that thread.
        mHandler = new EnduranceUpdateHandler();
        mSupportPowerCapa = new CapacityShorcutAssistor(getActivity());
    }

    private final class EnduranceUpdateHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
            case BATTERY_REFRESH :
                // The level and charging state come from BatteryInfo, not from the broadcast
                // intent.
                int batteryLevel = mBatteryInfo.getLevel();
                boolean isIncharging = mBatteryInfo.isStatusCharging();
                mSupportPowerCapa.updateBatteryLevel(batteryLevel, mBatteryLevelView);
                mSupportPowerCapa.updateRemainTime(isIncharging,mEnduranceLabel );
                mBatteryView.setCapacityDelimit(batteryLevel);
                mBatteryView.setCharging(isIncharging);
                // Animates from the previously shown level. On the first refresh that is the
                // initial 100: a 42% battery animates from 100 to 42, and 42 becomes the next
                // start.
                mBatteryView.setCapacityAni(oldBatteryLevel, batteryLevel);
                oldBatteryLevel = batteryLevel;
                break;
                }
            }

        }

    private final class BatteryChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Only the battery action and the listed app actions lead to an update. The other
            // system actions in the filter reach here and cause no change.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                mHandler.sendEmptyMessage(BATTERY_REFRESH);
            } else if ("com.lenovo.powercenter.UPDATE_BATTERY_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_REMAINTIME_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_GPS_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_SYNC_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_TIMEOUT_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_VIRATOR_STATE".equals(action)
                    || "com.lenovo.powercenter.UPDATE_ROTATE_STATE".equals(action)) {
                // Runs directly in onReceive, which for this registration is on the main thread,
                // and leaves the battery graphic untouched.
                displayRemainTime();
            }
        }
    }

    /**
     * Covers the battery change, several system state changes and the app's own update broadcasts.
     * An action has an effect only if onReceive also checks for it.
     */
    private IntentFilter createReceiverFilter() {
        final IntentFilter filter = new IntentFilter();
        // Battery Monitor
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Bluetooth Monitor
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Wifi Monitor
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        // Mobile Data Monitor
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Location Provider Monitor
        filter.addAction("android.location.PROVIDERS_CHANGED");
        // Account Sync Monitor
        filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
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
        return filter;
    }
    
    public void refreshEndurance(){
        // Public entry for callers outside the fragment. It performs the same remaining-time
        // update as displayRemainTime.
        int[] batteryLifeTime = PowerDataLayer.getBatteryLifeTime(getActivity());
        int[] time = mRemainTime.convert2fourDigits(batteryLifeTime);
        mRemainTime.startRemainTimeAni(time);
    }
    
    private void displayRemainTime(){
        int[] batteryLifeTime = PowerDataLayer.getBatteryLifeTime(getActivity());
        int[] time = mRemainTime.convert2fourDigits(batteryLifeTime);
        mRemainTime.startRemainTimeAni(time);
    }
    /**
     * Starts at 100, so the first graphic animation runs down from full to the real level.
     */
    private int oldBatteryLevel = 100;
}
