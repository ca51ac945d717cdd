/*
 * Shows a panel of quick toggles (wifi, mobile data, brightness, screen timeout, vibration,
 * rotation, ringer, airplane) and a line naming the current power mode. A click changes one
 * setting through ModeSettings or a utility class, redraws that toggle from the stored state, and
 * shows a short fading prompt. Changes made elsewhere arrive through ShortcutUpdateReceiver, which
 * is registered in onResume and removed in onPause; most are passed to ShortcutUpdateHandler as
 * message codes. For wifi and data, the flags inDelayWifi and inDelayData block further clicks
 * until the final state is reported or a 6 second fallback fires. onViewCreated must run before
 * onResume, because it creates the handler, ModeSettings and assistor that every other path uses.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.jarsupport.data.DataConnStatesWrapper;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.bean.ModeInfo;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.service.PowerCenterService;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.ShorcutUtility;
import com.lenovo.powercenter.utils.SystemSettingUtility;
import com.lenovo.powercenter.settings.Utility;

/**
 * One listener serves all nine clickable views; onClick tells them apart by view id.
 */
public class CapacityShortcutFragment extends Fragment implements
        View.OnClickListener {
    private static final String TAG = "ShortcutFragment";

    /**
     * Fade-out applied to the prompt text; each new prompt cancels the old one and replaces it.
     */
    private Animation mAnimationAlpha = null;

    /**
     * Milliseconds. It is both the fade duration and PromptThread's sleep, so the default text
     * comes back just as the fade ends.
     */
    private static final int ALPHATIME = 1600;

    private TextView mBrightnessView = null;

    private Context mContext = null;

    /**
     * The data state last drawn on the data toggle. It starts at 100, so the first syncUiOfData
     * call redraws for any stored state other than 100.
     */
    private int mDataSaved = 100;

    /**
     * Milliseconds to wait after a data click before the data toggle is resynced anyway.
     */
    private static final int DELAYED_UPDATE_DATA_TIME = 6000;

    private static final int DELAYED_UPDATE_DATA_STATE = 16;

    private Handler mHandler = null;

    /**
     * True from a data click until CONNECTIVITY_ACTION arrives or the delayed message runs;
     * further data clicks are ignored meanwhile.
     */
    private boolean inDelayData = false;
    /**
     * Set when wifi reports ENABLING or DISABLING and cleared on ENABLED, DISABLED or resume; wifi
     * clicks are ignored while it is true.
     */
    private boolean inDelayWifi = false;

    private ModeSettings mModeSetting = null;

    private TextView mPowerModeTip = null;

    private RelativeLayout mPowerModeTipContainer = null;

    /**
     * Set by initReceiver so that the first WIFI_STATE_CHANGED delivered after registering is
     * dropped.
     */
    private boolean mIsInitReceiver;

    /**
     * Cached by updateCurrentModeTip. A click on the mode container then either saves the edited
     * settings or switches to the mode tab.
     */
    private boolean mIsCurModeChanged;

    private TextView mPromptView = null;

    /**
     * At most one is kept; each new prompt interrupts and replaces it.
     */
    private PromptThread mPromptThread = null;

    private ShortcutUpdateReceiver mReceiver = null;

    private TextView mScreenLockTimeoutView = null;

    private CapacityShorcutAssistor mSupportPowerCapa = null;

    /**
     * WIFI, DATA and BRIGHTNESS through RINGTONE are item codes for displayPrompt that select the
     * tip text. They are used apart from the handler message codes, so equal values such as
     * RINGTONE and OBSERVER_BRIGHTNESS do not meet.
     */
    private static final int WIFI = 1;

    private static final int DATA = 2;

    /**
     * Handler message code; arg1 carries the WifiManager state extra.
     */
    private static final int SWITCH_WIFI_STATE_CHANGED = 4;

    private static final int OBSERVER_BRIGHTNESS = 11;

    private static final int OBSERVER_TIMEOUT = 12;

    private static final int OBSERVER_VIBRATE = 13;

    private static final int OBSERVER_ROTATE = 14;

    private static final int UPDATE_CURRENT_MODE_TIP = 15;

    /**
     * Handler message that puts the default prompt text back; PromptThread sends it.
     */
    private static final int PROMPT_DEFAULT = 2;

    /**
     * Used both as a handler message code and as the item code that syncUiOfOffline passes to
     * displayPrompt.
     */
    private static final int OBSERVER_OFFLINE = 6;

    private static final int OBSERVER_RINGTONE = 17;

    /**
     * Item code for which displayPrompt shows a fixed string instead of asking the assistor.
     */
    private static final int SIM_CARD_IS_UNAVAILABLE = 20;

    private static final int BRIGHTNESS = 7;

    private static final int TIMEOUT = 8;

    private static final int VIBRATOR = 9;

    private static final int ROTATE = 10;

    private static final int RINGTONE = 11;

    /**
     * Broadcast action that carries an int extra "datastate"; the receiver compares it with
     * mDataSaved.
     */
    public static final String DATA_CONNECT_OFF = "dataconnectoff";

    private static final int ACTION_AUTOSYNC = 9;

    private TelephonyManager mTelephonyManager = null;

    private TextView mTextviewData = null;

    private TextView mTextviewOffline = null;

    private TextView mTextviewRingtone = null;

    private TextView mTextviewRotate = null;

    private TextView mTextviewVibrator = null;

    private TextView mTextviewWifi = null;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.aj_capacity_control_power_mode_container:
            // Reported before the branch, so it is reported whether the click saves settings or
            // switches tabs.
            PowerLPSReaper.getInstance().clickSwitchMode();
            // If the settings differ from the saved mode, the click stores them into the current
            // mode in both the database and preferences. Otherwise it opens the mode tab.
            if (mIsCurModeChanged) {
                ModeInfo modeInfo = ModeEditActivity.getCurrentModeInfo(mContext);
                PowerLog.d("ModeInfo", modeInfo.toString());
                ModeEditActivity.saveSettings2DB(mContext, modeInfo);
                ModeEditActivity.saveSettings2Preference(mContext);
            } else {
                showPowerModeTab();
            }
            break;

        case R.id.aj_capacity_control_wlan:
            // Only the stored state and the reaper change here; the icon and prompt follow later
            // from the WIFI_STATE_CHANGED messages.
            if (!inDelayWifi) {
                int wifiCur = mModeSetting.getState("wifi");
                int wifi = Utility.convertState(wifiCur);
                mModeSetting.setState("wifi", wifi);
                PowerLPSReaper.getInstance().setWLAN(wifi);
            }

            break;

        case R.id.aj_capacity_control_data_service:
            // Airplane state 1 blocks data toggling and shows the unavailable prompt instead.
            if (1 == mModeSetting.getState("airplane")) {
                displayPrompt(SIM_CARD_IS_UNAVAILABLE, 0, false);
                break;
            }
          DataConnStatesWrapper dataWrapper = new DataConnStatesWrapper(mContext);
          // No data entries to toggle gives the same unavailable prompt.
          if (dataWrapper.getDataSize() < 1) {
              displayPrompt(SIM_CARD_IS_UNAVAILABLE, 0, false);
              break;
          }
          if (!inDelayData) {
                int dataCur = dataWrapper.getDataState();
                int data = dataWrapper.getNextDataState(dataCur);
                mModeSetting.setState("data", data);

                // Pick the icon for the transition being started
                if (dataCur == 0 && data == 2) {
                    // The three icons match the transition being started: 0 to 2, 2 to 3, or any
                    // other pair.
                    mTextviewData.setCompoundDrawablesWithIntrinsicBounds(0, 2130837923, 0, 0);

                } else if ((dataCur == 2) && (data == 3)) {
                    mTextviewData.setCompoundDrawablesWithIntrinsicBounds(0, 2130837924, 0, 0);
                } else {
                    mTextviewData.setCompoundDrawablesWithIntrinsicBounds(0, 2130837922, 0, 0);
                }
                // For the "changing" prompt, any positive target collapses to 1: target 2 or 3
                // gives 1, and target 0 gives 0. Removing the pending message first leaves one
                // fallback, timed from the latest click.
                inDelayData = true;
                displayPrompt(DATA, data > 0 ? 1 : 0, true);
                mHandler.removeMessages(DELAYED_UPDATE_DATA_STATE);
                mHandler.sendEmptyMessageDelayed(DELAYED_UPDATE_DATA_STATE,
                        DELAYED_UPDATE_DATA_TIME);
            }

            break;

        case R.id.aj_capacity_control_brightness:
            // The utility writes the new setting. The sync reads it back with a prompt, and the
            // mode tip is refreshed because the setting may now differ from the saved mode.
            ShorcutUtility.updateBrightnessSetting(mContext);
            syncUiOfBrightness(true);
            updateCurrentModeTip();
            break;

        case R.id.aj_capacity_control_screenlocktime:
            ShorcutUtility.updateTimeoutSetting(mContext);
            syncUiOfTimeout(true);
            updateCurrentModeTip();
            break;

        case R.id.aj_capacity_control_vibrator: {
            int vibratorCur = mModeSetting.getState("vibrator");
            // convertState turns the current value into the next one; the same value goes to
            // ModeSettings and the reaper.
            int vibrator = Utility.convertState(vibratorCur);
            mModeSetting.setState("vibrator", vibrator);
            syncUiOfVibrator(true);
            updateCurrentModeTip();
            PowerLPSReaper.getInstance().setTouch(vibrator);
            break;
        }

        case R.id.aj_capacity_control_rotate: {
            // Starting at 0 makes any value outside 0..2 in the smart branch reset to 0; for
            // example, a current 5 becomes 0.
            int rotate = 0;
            int rotateCur = mModeSetting.getState("autorotate");
            if (PowerCenterService.smartRotationEnabled) {
                // Cycle 0 -> 1 -> 2 -> 0 when smart rotation is available
                if (rotateCur == 0) {
                    rotate = 1;
                } else if (rotateCur == 1) {
                    rotate = 2;
                } else if (rotateCur == 2) {
                    rotate = 0;
                }
            } else {
                // Without smart rotation the value toggles through convertState, just as wifi and
                // vibration do.
                rotate = Utility.convertState(rotateCur);
            }
            mModeSetting.setState("autorotate", rotate);
            syncUiOfRotate(true);
            updateCurrentModeTip();
            PowerLPSReaper.getInstance().setRotation(rotate);
            break;
        }

        case R.id.aj_capacity_control_ringtone:
            // The ringer toggle is redrawn from getAudioRingerMode rather than from a ModeSettings
            // state key.
            ShorcutUtility.updateRingToneSetting(mContext);
            syncUiOfRingtone(true);
            break;

        case R.id.aj_capacity_control_offline:
            // When flight mode can be set directly, the state toggles in ModeSettings. Otherwise
            // the system airplane settings screen opens. Either way the icon is redrawn when
            // ACTION_AIRPLANE_MODE_CHANGED arrives as OBSERVER_OFFLINE.
            if (CommonUtils.isFlightModeSettingSupport(mContext)) {
                int state = Utility.convertState(mModeSetting
                        .getState("airplane"));
                mModeSetting.setState("airplane", state);
            } else {
                SystemSettingUtility.startAeroplaneSettingActivity(mContext);
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false, because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.aj_capacity_control_fragment_shortcut, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs from both onDestroyView and onDetach; later handler messages find the views null
        // and skip them.
        clearView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        clearView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the receiver makes the next initReceiver register a fresh one, and removing the
        // message drops a tip update that onResume queued but that has not yet run.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mHandler.removeMessages(UPDATE_CURRENT_MODE_TIP);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: views are drawn from current settings before the receiver goes live, and
        // the tip update is queued after registration.
        syncUiOfSettingSwitch();
        initReceiver();
        mHandler.sendEmptyMessage(UPDATE_CURRENT_MODE_TIP);
        mContext.sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
        TextView wlan = (TextView)getActivity().findViewById(R.id.aj_capacity_control_wlan);
        CommonUtils.getWIFIEnable(wlan);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler is created here on the thread that calls onViewCreated, and every message in
        // this class goes through it.
        mContext = getActivity();
        mHandler = new ShortcutUpdateHandler();
        mModeSetting = new ModeSettings(mContext);
        mSupportPowerCapa = new CapacityShorcutAssistor(mContext);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPromptView = (TextView) view.findViewById(R.id.aj_capacity_control_prompt);
        mPowerModeTipContainer = (RelativeLayout) view
                .findViewById(R.id.aj_capacity_control_power_mode_container);
        mPowerModeTip = (TextView) view.findViewById(R.id.aj_capacity_control_power_mode_content);
        mBrightnessView = (TextView) view.findViewById(R.id.aj_capacity_control_brightness);
        mScreenLockTimeoutView = (TextView) view.findViewById(R.id.aj_capacity_control_screenlocktime);
        mTextviewWifi = (TextView) view.findViewById(R.id.aj_capacity_control_wlan);
        mTextviewData = (TextView) view.findViewById(R.id.aj_capacity_control_data_service);
        mTextviewVibrator = (TextView) view.findViewById(R.id.aj_capacity_control_vibrator);
        mTextviewRotate = (TextView) view.findViewById(R.id.aj_capacity_control_rotate);

        mTextviewOffline = (TextView) view.findViewById(R.id.aj_capacity_control_offline);
        mTextviewRingtone = (TextView) view.findViewById(R.id.aj_capacity_control_ringtone);

        // All nine views share this fragment as click listener.
        mTextviewRingtone.setOnClickListener(this);
        mTextviewOffline.setOnClickListener(this);
        mTextviewWifi.setOnClickListener(this);
        mTextviewData.setOnClickListener(this);
        mTextviewRotate.setOnClickListener(this);
        mBrightnessView.setOnClickListener(this);
        mScreenLockTimeoutView.setOnClickListener(this);
        mTextviewVibrator.setOnClickListener(this);
        mPowerModeTipContainer.setOnClickListener(this);
    }

    /**
     * Drops the fragment's references to the listed views. displayPrompt, updateCurrentModeTip and
     * the wifi handler branches check their view for null before use.
     */
    private void clearView() {
        mPromptView = null;
        mPowerModeTip = null;
        mTextviewWifi = null;
        mTextviewData = null;
        mBrightnessView = null;
        mScreenLockTimeoutView = null;
        mTextviewVibrator = null;
        mTextviewRotate = null;
        mPowerModeTipContainer = null;
    }

    /**
     * Each action added here has a branch in ShortcutUpdateReceiver.onReceive.
     */
    private IntentFilter createReceiverFilter() {
        IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
            intentFilter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
            intentFilter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
            intentFilter.addAction("com.lenovo.powercenter.UPDATE_VIRATOR_STATE");
            intentFilter.addAction("com.lenovo.powercenter.UPDATE_ROTATE_STATE");
            intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intentFilter.addAction(DATA_CONNECT_OFF);
        return intentFilter;
    }

    /**
     * The text is the unavailable string for SIM_CARD_IS_UNAVAILABLE. Otherwise the assistor
     * supplies a "changing" tip when IsOpening is true or a "changed" tip when it is false, and an
     * empty tip shows nothing. Interrupting the old PromptThread ends its sleep with
     * InterruptedException, so it never sends PROMPT_DEFAULT and cannot clear the new prompt
     * early.
     */
    private void displayPrompt(int item, int value, boolean IsOpening) {
        if (mPromptView != null){
            String prompt;
            if (item == SIM_CARD_IS_UNAVAILABLE) {
                prompt = getString(R.string.aj_dual_sim_unavailable);
            } else if(IsOpening) {
                prompt = mSupportPowerCapa.getStateChangingTips(item, value);
            } else {
                prompt = mSupportPowerCapa.getStateChangedTips(item, value);
            }
            if (prompt.length() >= 1) {
                if (mAnimationAlpha != null) {
                    mAnimationAlpha.cancel();
                    mAnimationAlpha = null;
                }
                mAnimationAlpha = new AlphaAnimation(1.0f, 0.0f);
                mAnimationAlpha.setDuration(ALPHATIME);
                mPromptView.setText(prompt);
                mPromptView.setBackgroundResource(R.drawable.aj_capacity_switching_tip);
                mPromptView.setAnimation(mAnimationAlpha);
                mAnimationAlpha.start();

                if (mPromptThread != null) {
                    mPromptThread.interrupt();
                    mPromptThread = null;
                }
                mPromptThread = new PromptThread();
                mPromptThread.start();
            }
        }
    }

    /**
     * The flag is set on every call, even when the receiver is already registered.
     */
    private void initReceiver() {
        mIsInitReceiver = true;
        if (mReceiver == null) {
            mReceiver = new ShortcutUpdateReceiver();
            mContext.registerReceiver(mReceiver, createReceiverFilter());
        }
    }

    /**
     * The mode radio button lives in the parent activity; with no parent, or no RadioButton under
     * that id, nothing happens.
     */
    private void showPowerModeTab() {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            Activity mainTabActivity = activity.getParent();
            if (mainTabActivity == null) {
                return;
            }
            View view = mainTabActivity.findViewById(R.id.mode_radio);
            if (view != null && view instanceof RadioButton) {
                ((RadioButton) view).setChecked(true);
            }
        }
    }

    /**
     * isFromClick decides only whether a "changed" prompt is shown; the view is always redrawn.
     */
    private void syncUiOfBrightness(boolean isFromClick) {
        int brightness = mModeSetting.getState("brightness");
        mSupportPowerCapa.updateBrightnessStateView(brightness, mBrightnessView);
        if (isFromClick) {
            displayPrompt(BRIGHTNESS, brightness, false);
        }
    }

    /**
     * Redraws and prompts only when the state differs from mDataSaved. For example, with
     * mDataSaved 2, state 2 does nothing, while state 0 redraws, stores 0 and, if from a click,
     * prompts.
     */
    private void syncUiOfData(boolean isFromClick) {
        int data = mModeSetting.getState("data");
        Log.i("common", "syncUiOfData data = " + data + " mDataSaved = " + mDataSaved);
        if (mDataSaved != data) {
            mDataSaved = data;
            Log.i("common", "mDataSaved = data");
            mSupportPowerCapa.updateDataStateView(data, mTextviewData);
            if (isFromClick) {
                displayPrompt(DATA, data, false);
            }
        }

    }

    /**
     * Runs on CONNECTIVITY_ACTION; the prompt appears only if the data state actually changed.
     */
    private void syncUiOfDelayData() {
        syncUiOfData(true);
        updateCurrentModeTip();
    }

    private void syncUiOfDelayWifi() {
        syncUiOfWifi(true);
    }

    /**
     * The icon follows the "airplane" state, but the prompt value comes from getOfflineMode.
     */
    private void syncUiOfOffline(boolean isFromClick) {
        int offline = mModeSetting.getOfflineMode();
        mSupportPowerCapa.updateOfflineStateView(mModeSetting
                .getState("airplane"), mTextviewOffline);
        if (isFromClick) {
            displayPrompt(OBSERVER_OFFLINE, offline, false);
        }
    }

    private void syncUiOfRingtone(boolean isFromClick) {
        int ringtone = mModeSetting.getAudioRingerMode();
        mSupportPowerCapa.updateRingToneStateView(mModeSetting.getAudioRingerMode(),
                mTextviewRingtone);
        if (isFromClick) {
            displayPrompt(RINGTONE, ringtone, false);
        }
    }

    private void syncUiOfRotate(boolean isFromClick) {
        int rotate = mModeSetting.getState("autorotate");
        mSupportPowerCapa.updateRotateStateView(rotate, mTextviewRotate);
        if (isFromClick) {
            displayPrompt(ROTATE, rotate, false);
        }
    }

    /**
     * The receiver is unregistered while paused, so a final wifi state can be missed; clearing the
     * flag here keeps wifi clicks from staying blocked.
     */
    private void syncUiOfSettingSwitch() {
        inDelayWifi = false;
        syncUiOfWifi(false);
        syncUiOfData(false);
        syncUiOfBrightness(false);
        syncUiOfRingtone(false);
        syncUiOfOffline(false);
        syncUiOfTimeout(false);
        syncUiOfVibrator(false);
        syncUiOfRotate(false);
    }

    private void syncUiOfTimeout(boolean isFromClick) {
        int timeout = mModeSetting.getState("timeout");
        mSupportPowerCapa.updateTimeoutView(timeout, mScreenLockTimeoutView);
        if (isFromClick) {
            displayPrompt(TIMEOUT, timeout, false);
        }
    }

    private void syncUiOfVibrator(boolean isFromClick) {
        int vibrator = mModeSetting.getState("vibrator");
        mSupportPowerCapa.updateVibratorStateView(vibrator, mTextviewVibrator);
        if (isFromClick) {
            displayPrompt(VIBRATOR, vibrator, false);
        }
    }

    private void syncUiOfWifi(boolean isFromClick) {
        int wifi = mModeSetting.getState("wifi");
        mSupportPowerCapa.updateWifiStateView(wifi, mTextviewWifi);
        if (isFromClick) {
            displayPrompt(WIFI, wifi, false);
        }
    }

    /**
     * Any exception from isCurModeChanged counts as unchanged. The unchanged tip names the mode
     * stored under "currentMode" in "smartPrefs", which defaults to 4; values 1 to 4 pick a name,
     * and any other value formats an empty name.
     */
    private void updateCurrentModeTip() {
        if (mPowerModeTip != null) {
            try {
                mIsCurModeChanged = mModeSetting.isCurModeChanged(false);
            } catch (Exception e) {
                mIsCurModeChanged = false;
            }
            String tip;
            if (mIsCurModeChanged) {
                tip = getString(R.string.aj_power_mode_tip_changed);
                mPowerModeTip.setText(tip);
            } else {
                int curMode = mContext.getSharedPreferences("smartPrefs",
                        Context.MODE_PRIVATE).getInt("currentMode", 4);
                String mode_name = "";
                switch (curMode) {
                    case 1:
                        mode_name = getString(2131099731);
                        break;
                    case 2:
                        mode_name = getString(2131099734);
                        break;
                    case 3:
                        mode_name = getString(2131099732);
                        break;
                    case 4:
                        mode_name = getString(2131099735);
                        break;
                    default:
                        break;
                }
                tip = String.format(getString(R.string.aj_power_mode_tip_unchanged), mode_name);
                mPowerModeTip.setText(tip);
            }
        }
    }

    /**
     * Sleeps for the fade duration, then asks the handler to put the default prompt back; an
     * interrupt cancels that.
     */
    private final class PromptThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(ALPHATIME);
                mHandler.sendEmptyMessage(PROMPT_DEFAULT);
            } catch (InterruptedException e) {
                PowerLog.e(TAG,e.getMessage(),e);
            }
        }
    }

    /**
     * Handles data and connectivity actions directly; the rest become handler message codes.
     */
    private final class ShortcutUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // The sticky broadcast delivered on registration is skipped
                    if (mIsInitReceiver) {
                        mIsInitReceiver = false;
                        return;
                    }
                    // A missing extra reads as 0, which the handler's switch then compares against
                    // the WifiManager state constants.
                    int wifiState = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE, 0);
                    Message message = new Message();
                    message.what = SWITCH_WIFI_STATE_CHANGED;
                    message.arg1 = wifiState;
                    mHandler.sendMessage(message);
                } else  if (DATA_CONNECT_OFF.equals(action)) {
                    // The data connection may have been turned off elsewhere in the system
                    int datastate = intent.getIntExtra("datastate", 0);
                    Log.i("jdoe", "DATA_CONNECT_OFF received datastate = " +
                            datastate + "mDataSaved = " + mDataSaved);

                    // Resyncs only when the reported state differs from what is drawn;
                    // syncUiOfData checks again against the stored state.
                    if (mDataSaved != datastate) {
                        CapacityShortcutFragment.this.syncUiOfData(false);
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // A connectivity change ends the data wait early, and the later fallback
                    // message then finds the flag false and does nothing.
                    inDelayData = false;
                    syncUiOfDelayData();
                } else if ("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action)){
                    mHandler.sendEmptyMessage(ACTION_AUTOSYNC);
                } else if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)) {
                    CapacityShortcutFragment.this.syncUiOfData(false);
                } else if("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)) {
                    mHandler.sendEmptyMessage(OBSERVER_BRIGHTNESS);
                } else if ("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE".equals(action)) {
                    mHandler.sendEmptyMessage(OBSERVER_TIMEOUT);
                } else if ("com.lenovo.powercenter.UPDATE_VIRATOR_STATE".equals(action)) {
                    mHandler.sendEmptyMessage(OBSERVER_VIBRATE);
                } else if ("com.lenovo.powercenter.UPDATE_ROTATE_STATE".equals(action)) {
                    mHandler.sendEmptyMessage(OBSERVER_ROTATE);
                } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                    mHandler.sendEmptyMessage(OBSERVER_RINGTONE);
                } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    mHandler.sendEmptyMessage(OBSERVER_OFFLINE);
                }
        }
    }

    /**
     * Runs the UI updates queued by the receiver, PromptThread and onClick on the thread that
     * created it.
     */
    private final class ShortcutUpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int wifiState;
            switch (msg.what) {
                case OBSERVER_RINGTONE:
                    syncUiOfRingtone(false);
                    updateCurrentModeTip();
                    break;

                case UPDATE_CURRENT_MODE_TIP:
                    updateCurrentModeTip();
                    break;

                case PROMPT_DEFAULT:
                    if (mPromptView != null) {
                        mPromptView.setBackgroundDrawable(null);
                        mPromptView.setText(getString(R.string.aj_capacity_control_tip_default));
                    }
                    break;

                case SWITCH_WIFI_STATE_CHANGED:
                    wifiState = msg.arg1;
                        // ENABLING and DISABLING show a transitional icon, show a "changing"
                        // prompt and block wifi clicks. ENABLED and DISABLED redraw from the
                        // stored state with a "changed" prompt and unblock.
                        switch (wifiState) {
                            case WifiManager.WIFI_STATE_ENABLED:
                                syncUiOfDelayWifi();
                                updateCurrentModeTip();
                                inDelayWifi = false;
                                break;
                            case WifiManager.WIFI_STATE_ENABLING:
                                // The view may already be cleared by clearView when this message
                                // arrives.
                                if (mTextviewWifi != null) {
                                    mTextviewWifi.setCompoundDrawablesWithIntrinsicBounds(0, 2130837950, 0, 0);
                                    displayPrompt(WIFI, 1, true);
                                    inDelayWifi = true;
                                }
                                break;

                            case WifiManager.WIFI_STATE_DISABLING:
                                if (mTextviewWifi != null) {
                                    mTextviewWifi.setCompoundDrawablesWithIntrinsicBounds(0, 2130837950, 0, 0);
                                    displayPrompt(WIFI, 0, true);
                                    inDelayWifi = true;
                                }
                                break;

                            case WifiManager.WIFI_STATE_DISABLED:
                                syncUiOfDelayWifi();
                                updateCurrentModeTip();
                                inDelayWifi = false;
                                break;
                            default:
                                break;
                        }

                    break;

                case DELAYED_UPDATE_DATA_STATE:
                    // If CONNECTIVITY_ACTION already cleared the flag, the resync has happened and
                    // nothing more is done.
                    if (inDelayData) {
                        inDelayData = false;
                        syncUiOfData(true);
                        updateCurrentModeTip();
                    }
                    break;

                case OBSERVER_BRIGHTNESS:
                    syncUiOfBrightness(false);
                    break;

                case OBSERVER_TIMEOUT:
                    syncUiOfTimeout(false);
                    break;

                case OBSERVER_VIBRATE:
                    syncUiOfVibrator(false);
                    break;

                case OBSERVER_ROTATE:
                    syncUiOfRotate(false);
                    break;

                case OBSERVER_OFFLINE:
                    // Prompts as if clicked, so a change of airplane mode made elsewhere also
                    // shows a "changed" tip.
                    syncUiOfOffline(true);
                    break;
            }
        }
    }
}
