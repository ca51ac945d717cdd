/*
 * Lets the user set an automatic cut-off for Wi-Fi, GPS and Bluetooth, and saves the choices into
 * the shared mModeInfo.configSettings.smartCut record. onCreate wires the views and the spinner,
 * and refreshTaskData then loads the stored values into them. Clicks and spinner picks write back
 * into smartCut and redraw the matching tile. onPause uses the inherited isChanged flag to decide
 * whether to hand the time to TimeoutController and to enable or cancel each radio's timeout.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.TimeoutController;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class TimeoutCutActivity extends SettingBaseActivity {

    private Spinner advancesetting;
    private LinearLayout wifi_linearlayout;
    private LinearLayout gps_linearlayout;
    private LinearLayout blue_linearlayout;
    private ImageView imgTimeOutBTIcon;
    private ImageView imgTimeOutWifiIcon;
    private ImageView imgTimeOutGpsIcon;
    private PowerCheckBoxPreference timeout_check;
    private LinearLayout isshow_layout;
    private TextView noti_wifi;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.timeout_cut);

        advancesetting = (Spinner) findViewById(R.id.spinner_sleepMode);
        timeout_check = (PowerCheckBoxPreference) findViewById(R.id.preference_brightness_modulation);
        blue_linearlayout = (LinearLayout) findViewById(R.id.blue_linearlayout);
        gps_linearlayout = (LinearLayout) findViewById(R.id.gps_linearlayout);
        wifi_linearlayout = (LinearLayout) findViewById(R.id.wifi_linearlayout);
        isshow_layout = (LinearLayout) findViewById(R.id.isshow_layout);
        noti_wifi = (TextView) findViewById(R.id.textview_noti_cut_connect_wifi);
        imgTimeOutGpsIcon = (ImageView) findViewById(R.id.imgTimeOutGpsIcon);
        imgTimeOutWifiIcon = (ImageView) findViewById(R.id.imgTimeOutWifiIcon);
        imgTimeOutBTIcon = (ImageView) findViewById(R.id.imgTimeOutBTIcon);
        // The field is reassigned from the helper's return value, so later code uses whatever view
        // it hands back.
        noti_wifi = DeviceFeatureUtils.replaceWlanText(noti_wifi);
        timeout_check.setSummaryValue(DeviceFeatureUtils.replaceWlanString(timeout_check.getSummaryString()));
        // The activity is the click listener for all of these views, and onClick tells them apart
        // by view id.
        timeout_check.setOnClickListener(this);
        blue_linearlayout.setOnClickListener(this);
        gps_linearlayout.setOnClickListener(this);
        wifi_linearlayout.setOnClickListener(this);
        findViewById(R.id.return_button).setOnClickListener(this);

        // The order of entries in wifi_timeout_entries must match the position-to-time switches
        // below, or a picked entry would save the wrong time.
        ArrayAdapter<CharSequence> adapterBT = ArrayAdapter.createFromResource(this, R.array.wifi_timeout_entries, R.layout.spinner_display_selected_item);
        advancesetting.setAdapter(adapterBT);
        adapterBT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public void refreshTaskData() {
        super.refreshTaskData();
        // The listener turns each picked position into a time and writes it straight into
        // smartCut.time.
        advancesetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mModeInfo.configSettings.smartCut.time = getDetectingTimes(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // total holds the master switch; only the value 1 counts as on.
        timeout_check.setChecked(mModeInfo.configSettings.smartCut.total == 1);
        changeStatus();
        // The stored time is mapped to a spinner index. When the listener fires for that position,
        // the time is written back in its mapped form, so an unmapped stored value such as 45 is
        // shown at index 2 and saved as 30.
        advancesetting.setSelection(getIndexOfDetectingTimes(mModeInfo.configSettings.smartCut.time));
        wifi_set();
        gps_set();
        blue_set();
    }

    /**
     * The detail tiles are shown only while the master checkbox is checked.
     */
    public void changeStatus() {

        if (timeout_check.isChecked()) {
            isshow_layout.setVisibility(View.VISIBLE);
        } else {
            isshow_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Inverse of getDetectingTimes: 6→0, 12→1, 30→2, 60→3. Any other value falls back to index 2.
     */
    private int getIndexOfDetectingTimes(int times) {

        int index = 2;
        switch (times) {
            case 6:
                index = 0;
                break;
            case 12:
                index = 1;
                break;
            case 30:
                index = 2;
                break;
            case 60:
                index = 3;
                break;
            default:
                index = 2;
                break;
        }
        return index;
    }

    /**
     * Maps a spinner position to a time: 0→6, 1→12, 2→30, 3→60. Any other position gives 30, the
     * same fallback getIndexOfDetectingTimes uses.
     */
    private int getDetectingTimes(int position) {
        int times = 30;
        switch (position) {
            case 0:
                times = 6;
                break;
            case 1:
                times = 12;
                break;
            case 2:
                times = 30;
                break;
            case 3:
                times = 60;
                break;
            default:
                times = 30;
                break;
        }
        return times;
    }

    @Override
    public void onClick(final View view) {

        // The base class handles the click first, and the ids below then add this screen's own
        // behaviour.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.return_button:
                finish();
                break;
            case R.id.preference_brightness_modulation:
                // The checkbox is flipped by hand, and its new state then drives total, the report
                // and the visibility of the tiles.
                timeout_check.setChecked(!timeout_check.isChecked());
                mModeInfo.configSettings.smartCut.total = timeout_check.isChecked() ? 1 : 0;
                mLPSReaper.reportConnectivityTimeoutConfig(mModeInfo.configSettings.smartCut.total == 1 ? true : false);
                changeStatus();

                break;
            case R.id.gps_linearlayout:
                // Any value other than 1 becomes 1 and 1 becomes 0, for example 0→1, 1→0, 2→1. The
                // same toggle is used for wifi and bluetooth.
                mModeInfo.configSettings.smartCut.gps = mModeInfo.configSettings.smartCut.gps != 1 ? 1 : 0;
                gps_set();
                break;

            case R.id.wifi_linearlayout:
                mModeInfo.configSettings.smartCut.wifi = mModeInfo.configSettings.smartCut.wifi != 1 ? 1 : 0;
                wifi_set();
                break;

            case R.id.blue_linearlayout:
                mModeInfo.configSettings.smartCut.bluetooth = mModeInfo.configSettings.smartCut.bluetooth != 1 ? 1 : 0;
                blue_set();
                break;
        }
    }

    /**
     * The off state is redrawn on every platform version, as the on state is.
     */
    private void blue_set() {
        if (mModeInfo.configSettings.smartCut.bluetooth == 1) {
            blue_linearlayout.setBackgroundResource(R.drawable.shortcut_activated);

            imgTimeOutBTIcon.setImageResource(R.drawable.shortcut_bluetooth_on);

        } else {
            blue_linearlayout.setBackgroundResource(R.drawable.shortcut_activated_false);

            imgTimeOutBTIcon.setImageResource(R.drawable.shortcut_bluetooth_off);
        }

    }

    /**
     * Redraws the GPS tile from smartCut.gps in the same way blue_set redraws the Bluetooth tile.
     */
    private void gps_set() {
        if (mModeInfo.configSettings.smartCut.gps == 1) {
            gps_linearlayout.setBackgroundResource(R.drawable.shortcut_activated);

            imgTimeOutGpsIcon.setImageResource(R.drawable.shortcut_gps_on);
        } else {
            gps_linearlayout.setBackgroundResource(R.drawable.shortcut_activated_false);

            imgTimeOutGpsIcon.setImageResource(R.drawable.shortcut_gps_off);
        }
    }

    /**
     * Redraws the Wi-Fi tile from smartCut.wifi; only the value 1 draws the on state.
     */
    private void wifi_set() {
        if (mModeInfo.configSettings.smartCut.wifi == 1) {
            wifi_linearlayout.setBackgroundResource(R.drawable.shortcut_activated);
            imgTimeOutWifiIcon.setImageResource(R.drawable.shortcut_wifi_on);

        } else {
            wifi_linearlayout.setBackgroundResource(R.drawable.shortcut_activated_false);
            imgTimeOutWifiIcon.setImageResource(R.drawable.shortcut_wifi_off);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The time setters run before applySet, so the current time has already been handed to
        // TimeoutController when the timeouts are enabled.
        if (isChanged) {
            PowerLog.logIfEnabled("Timeout Disabled ", "数据改变,onpause,功能重置");
            TimeoutController.getInstance().setBluetoothTimes(mModeInfo.configSettings.smartCut.time);
            TimeoutController.getInstance().setWifiTimes(mModeInfo.configSettings.smartCut.time);
            TimeoutController.getInstance().setGpsTimes(mModeInfo.configSettings.smartCut.time);
            applySet();
        }
    }

    /**
     * Each radio's timeout is enabled only when both the master switch and that radio's own flag
     * equal 1. In every other case it is cancelled, so turning the master switch off cancels all
     * three.
     */
    private void applySet() {
        if (mModeInfo.configSettings.smartCut.total == 1 && (mModeInfo.configSettings.smartCut.bluetooth == 1)) {
            TimeoutController.getInstance().enableBluetooth(getApplicationContext());
        } else {
            TimeoutController.getInstance().cancelBluetoothTimeout();
        }
        if (mModeInfo.configSettings.smartCut.total == 1 && (mModeInfo.configSettings.smartCut.gps == 1)) {
            TimeoutController.getInstance().enableGps(getApplicationContext());
        } else {
            TimeoutController.getInstance().cancelGpsTimeout();
        }
        if (mModeInfo.configSettings.smartCut.total == 1 && (mModeInfo.configSettings.smartCut.wifi == 1)) {
            TimeoutController.getInstance().enableWifi(getApplicationContext());
        } else {
            TimeoutController.getInstance().cancelWifiTimeout();
        }
    }
}
