/*
 * Binds the idle-cutoff settings screen (one master switch, three radio tiles for GPS, Wi-Fi and
 * Bluetooth, and an interval spinner) to the host activity's mModeInfo.configSettings.smartCut.
 * onCreate captures the host, onCreateView finds the views and fills the spinner, and onResume
 * draws everything from the model. onClick then flips flags in the model and redraws just the tile
 * that changed. Only the master switch is reported to mLPSReaper at once; the radio flags and
 * interval stay in mModeInfo for the host to use.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

/**
 * 无操作自动关闭界面模块
 */

public class TimeoutCutFragment extends BaseAppFragment implements View.OnClickListener, Constants {

    /**
     * Interval picker. Its position is turned into smartCut.time by getDetectingTimes, and set
     * back from smartCut.time by getIndexOfDetectingTimes.
     */
    private Spinner advancesetting;
    private LinearLayout wifi_linearlayout;
    private LinearLayout gps_linearlayout;
    private LinearLayout blue_linearlayout;
    private ImageView imgTimeOutBTIcon;
    private ImageView imgTimeOutWifiIcon;
    private ImageView imgTimeOutGpsIcon;
    /**
     * Master switch. It is not toggled by its own touch handling here; onClick flips it and writes
     * smartCut.total from the new state.
     */
    private PowerCheckBoxPreference timeout_check;
    /**
     * Holds the three radio tiles. changeStatus shows it only while the master switch is checked.
     */
    private LinearLayout isshow_layout;
    private TextView noti_wifi;
    /**
     * The GPS and Bluetooth labels are looked up only so gps_set and blue_set can recolour them.
     */
    private TextView noti_cut_connect_gps;
    private TextView noti_cut_connect_bt;
    /**
     * Holds the host activity from onCreate; onCreateView uses it to build the spinner adapter.
     */
    private Context mContext = null;
    /**
     * All settings are read and written through the host's mModeInfo and mLPSReaper. This fragment
     * never calls TimeoutController itself.
     */
    private TimeOutCutFragmentTabActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.timeout_cut;
        mContext = getActivity();
        // The host must be a TimeOutCutFragmentTabActivity. Any other host fails this cast when
        // the fragment is created.
        mActivity = (TimeOutCutFragmentTabActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId is assigned in onCreate, which runs before this method.
        curView = super.onCreateView(inflater, container, savedInstanceState);
        // Every lookup goes through curView, the view returned by the base class, so the views
        // exist only after super.onCreateView returns.
        advancesetting = (Spinner) curView.findViewById(R.id.spinner_sleepMode);
        timeout_check = (PowerCheckBoxPreference) curView.findViewById(R.id.preference_brightness_modulation);
        blue_linearlayout = (LinearLayout) curView.findViewById(R.id.blue_linearlayout);
        gps_linearlayout = (LinearLayout) curView.findViewById(R.id.gps_linearlayout);
        wifi_linearlayout = (LinearLayout) curView.findViewById(R.id.wifi_linearlayout);
        isshow_layout = (LinearLayout) curView.findViewById(R.id.isshow_layout);
        noti_wifi = (TextView) curView.findViewById(R.id.textview_noti_cut_connect_wifi);

        noti_cut_connect_gps = (TextView) curView.findViewById(R.id.textview_noti_cut_connect_gps);
        noti_cut_connect_bt = (TextView) curView.findViewById(R.id.textview_noti_cut_connect_bt);

        imgTimeOutGpsIcon = (ImageView) curView.findViewById(R.id.imgTimeOutGpsIcon);
        imgTimeOutWifiIcon = (ImageView) curView.findViewById(R.id.imgTimeOutWifiIcon);
        imgTimeOutBTIcon = (ImageView) curView.findViewById(R.id.imgTimeOutBTIcon);
        // noti_wifi takes the return value of replaceWlanText, and wifi_set later colours that
        // returned view.
        noti_wifi = DeviceFeatureUtils.replaceWlanText(noti_wifi);
        timeout_check.setSummaryValue(DeviceFeatureUtils.replaceWlanString(timeout_check.getSummaryString()));
        timeout_check.setOnClickListener(this);
        blue_linearlayout.setOnClickListener(this);
        gps_linearlayout.setOnClickListener(this);
        wifi_linearlayout.setOnClickListener(this);
        // No case in onClick handles return_button, so its click is left to super.onClick.
        curView.findViewById(R.id.return_button).setOnClickListener(this);

        // The entry order in wifi_timeout_entries must match the mapping in getDetectingTimes (6,
        // 12, 30, 60), or the stored interval will not match the label shown.
        ArrayAdapter<CharSequence> adapterBT = ArrayAdapter.createFromResource(mContext, R.array.wifi_timeout_entries,
                R.layout.spinner_display_selected_item);
        advancesetting.setAdapter(adapterBT);
        adapterBT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return curView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new listener replaces the previous one on every resume. It is set before setSelection,
        // so the restored item writes detectingTimes back. A stored 45 shows item 2 and becomes
        // 30.
        advancesetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mActivity.mModeInfo.configSettings.smartCut.time = getDetectingTimes(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // The box is set before changeStatus, because changeStatus reads the box rather than
        // smartCut.total.
        timeout_check.setChecked(mActivity.mModeInfo.configSettings.smartCut.total == 1);
        changeStatus();
        advancesetting.setSelection(getIndexOfDetectingTimes(mActivity.mModeInfo.configSettings.smartCut.time));
        // All three tiles are redrawn from the model on each resume, so values changed while the
        // fragment was paused show up.
        wifi_set();
        gps_set();
        blue_set();

    }

    @Override
    public void onClick(final View view) {

        // super.onClick runs first for every click, including ids that the switch below ignores.
        super.onClick(view);

        switch (view.getId()) {

            case R.id.preference_brightness_modulation:
                timeout_check.setChecked(!timeout_check.isChecked());
                // The flipped box decides enabled as 1 or 0, which is passed to mLPSReaper at
                // once.
                mActivity.mModeInfo.configSettings.smartCut.total = timeout_check.isChecked() ? 1 : 0;
                mActivity.mLPSReaper.reportConnectivityTimeoutConfig(mActivity.mModeInfo.configSettings.smartCut.total == 1 ? true : false);
                // Called after the flip, so unchecking hides the radio tiles. Their flags in
                // mModeInfo are left unchanged.
                changeStatus();

                break;
            case R.id.gps_linearlayout:
                // Any value other than 1 becomes 1, and 1 becomes 0.
                mActivity.mModeInfo.configSettings.smartCut.gps = mActivity.mModeInfo.configSettings.smartCut.gps != 1 ? 1 : 0;
                gps_set();
                break;

            // Same toggle rule as GPS: 1 becomes 0, and any other value becomes 1.
            case R.id.wifi_linearlayout:
                mActivity.mModeInfo.configSettings.smartCut.wifi = mActivity.mModeInfo.configSettings.smartCut.wifi != 1 ? 1 : 0;
                wifi_set();
                break;

            case R.id.blue_linearlayout:
                mActivity.mModeInfo.configSettings.smartCut.bluetooth = mActivity.mModeInfo.configSettings.smartCut.bluetooth != 1 ? 1 : 0;
                blue_set();
                break;
        }
    }

    /**
     * Positions must follow the order of wifi_timeout_entries. Unknown values fall back to index
     * 2, which is 30.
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
     * GONE, unlike INVISIBLE, also frees the space the tiles take in the layout.
     */
    public void changeStatus() {

        if (timeout_check.isChecked()) {
            isshow_layout.setVisibility(View.VISIBLE);
        } else {
            isshow_layout.setVisibility(View.GONE);
        }
    }

    /**
     * 0→6, 1→12, 2→30, 3→60. Any other position gives 30.
     */
    private int getDetectingTimes(int position) {
        // Starts at 30, so both the explicit case 2 and the default return the middle interval.
        // For example, position 5 gives 30.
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

    /**
     * Here the state is shown by icon and label colour rather than tile background: blue_text when
     * on, grey929292 when off. The off state is redrawn on every platform version.
     */
    private void blue_set() {

        if (mActivity.mModeInfo.configSettings.smartCut.bluetooth == 1) {
            imgTimeOutBTIcon.setImageResource(R.drawable.shortcut_bluetooth_on);
            noti_cut_connect_bt.setTextColor(getResources().getColor(R.color.blue_text));

        } else {
            imgTimeOutBTIcon.setImageResource(R.drawable.shortcut_bluetooth_off);
            noti_cut_connect_bt.setTextColor(getResources().getColor(R.color.grey929292));
        }

    }

    /**
     * Same scheme as blue_set: exactly 1 counts as on, and any other stored value is drawn as off.
     */
    private void gps_set() {
        if (mActivity.mModeInfo.configSettings.smartCut.gps == 1) {
            imgTimeOutGpsIcon.setImageResource(R.drawable.shortcut_gps_on);
            noti_cut_connect_gps.setTextColor(getResources().getColor(R.color.blue_text));
        } else {
            imgTimeOutGpsIcon.setImageResource(R.drawable.shortcut_gps_off);
            noti_cut_connect_gps.setTextColor(getResources().getColor(R.color.grey929292));
        }
    }

    /**
     * Colours noti_wifi, the view returned by replaceWlanText in onCreateView.
     */
    private void wifi_set() {
        if (mActivity.mModeInfo.configSettings.smartCut.wifi == 1) {
            imgTimeOutWifiIcon.setImageResource(R.drawable.shortcut_wifi_on);
            noti_wifi.setTextColor(getResources().getColor(R.color.blue_text));

        } else {
            imgTimeOutWifiIcon.setImageResource(R.drawable.shortcut_wifi_off);
            noti_wifi.setTextColor(getResources().getColor(R.color.grey929292));
        }
    }

}
