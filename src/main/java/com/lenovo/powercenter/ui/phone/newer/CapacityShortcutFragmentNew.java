/*
 * Shows a row of shortcut toggles (wifi, mobile data, brightness, screen timeout, vibration,
 * rotation, ringtone, airplane mode) for the ModeInfo owned by the host CustomSettingsActivity,
 * and lets the user cycle each value. onViewCreated sets up the context, handler, helpers and
 * views; each onResume then reads the ModeInfo, adjusts the data value to the SIM count, paints
 * every shortcut through ShortcutAssistor and registers a broadcast receiver, which onPause
 * unregisters. Clicks change the matching systemInfo field in place and repaint only that
 * shortcut. The receiver turns system and app broadcasts into UiHandler messages or direct syncs,
 * and displayPrompt shows a fading tip that PromptHideThread later resets.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.ModeInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.upgrade.SettingToggles;
import com.lenovo.powercenter.service.PowerCenterService;
import com.lenovo.powercenter.utils.ShortcutAssistor;

public class CapacityShortcutFragmentNew extends Fragment implements
		OnClickListener, Constants {

	private static final int UPDATE_CURRENT_MODE_TIP = 15;

	/**
	 * Item code for displayPrompt that selects the fixed "close airplane mode or insert SIM card"
	 * text instead of asking ShortcutAssistor for one.
	 */
	private static final int SIM_CARD_IS_UNAVAILABLE = 20;

	/**
	 * Sleeps for the length of the prompt fade on its own thread, then posts PROMPT_DEFAULT so the
	 * reset runs on the UI thread; when interrupted by a newer prompt it only logs, so just the
	 * newest thread resets the text.
	 */
	private class PromptHideThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(ALPHATIME);
				mHandler.sendEmptyMessage(PROMPT_DEFAULT);

			} catch (InterruptedException e) {
				PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
			}
		}

	}

	private static final int PROMPT_DEFAULT = 2;

	/**
	 * Handler message whose arg1 carries the WifiManager state taken from the broadcast.
	 */
	private static final int SWITCH_WIFI_STATE_CHANGED = 4;

	/**
	 * Item codes passed to displayPrompt and on to ShortcutAssistor; VIBRATOR and RINGTONE share
	 * the values 9 and 11 with ACTION_AUTOSYNC and OBSERVER_BRIGHTNESS, so the two sets must not
	 * be mixed in one switch.
	 */
	private static final int TIMEOUT = 8;

	private static final int VIBRATOR = 9;

	private static final int ROTATE = 10;

	private static final int RINGTONE = 11;

	private static final String TAG = "ShortcutFragment";

	/**
	 * Used both as the fade duration and as the hide thread's sleep, so the default text comes
	 * back just as the 1600 ms fade ends.
	 */
	private static final int ALPHATIME = 1600;

	/**
	 * Used both as a handler message and as the item code that syncUiOfOffline passes to
	 * displayPrompt.
	 */
	private static final int OBSERVER_OFFLINE = 6;

	private static final int OBSERVER_TIMEOUT = 12;

	private static final int OBSERVER_VIBRATE = 13;
	
	private static final int OBSERVER_ROTATE = 14;
	
	private static final int OBSERVER_RINGTONE = 17;
	
	private static final int ACTION_AUTOSYNC = 9;
	
	private static final int DELAYED_UPDATE_DATA_TIME = 6000;
	
	/**
	 * Acted on only while inDelayData is true, and it clears the flag, so one pending request
	 * triggers at most one data sync.
	 */
	private static final int DELAYED_UPDATE_DATA_STATE = 16;

	private static final int OBSERVER_BRIGHTNESS = 11;
	
	/**
	 * Data connect is closed.
	 */
	public static final String DATA_CONNECT_OFF = "dataconnectoff";

	private Animation mAnimationAlpha = null;

	private TextView mBrightnessView = null;

	private Context mContext = null;

	/**
	 * Last data setting seen by syncUiOfData; it starts at 100 so the first value read from
	 * settings always counts as a change.
	 */
	private int mDataSaved = 100;

	private Handler mHandler = null;

	/**
	 * Set on every registration so the first WIFI_STATE_CHANGED delivery (a sticky broadcast
	 * replayed at once on register) is swallowed instead of flashing the changing icon.
	 */
	private boolean mIsInitReceiver;

	/**
	 * Source of the live system settings read by the sync methods.
	 */
	private ModeSettingsHelper mSettingsHelper = null;

	private TextView mPowerModeTip = null;

	private RelativeLayout mPowerModeTipContainer = null;

	/**
	 * At most one hide thread is tracked; displayPrompt interrupts and replaces it.
	 */
	private PromptHideThread mPromptThread = null;

	private TextView mPromptView = null;

	private StateChangeReceiver mReceiver = null;

	private TextView mScreenLockTimeoutView = null;

	private boolean mIsCurModeChanged;

	/**
	 * Paints an icon for a state value onto a shortcut TextView and builds the prompt text for an
	 * item and value.
	 */
	private ShortcutAssistor mSupportPowerCapa = null;

	private TelephonyManager mTelephonyManager = null;

	private TextView mTextviewData = null;

	private TextView mTextviewOffline = null;

	private TextView mTextviewRingtone = null;

	private TextView mTextviewRotate = null;

	private TextView mTextviewVibrator = null;

	private TextView mTextviewWifi = null;
	
    private ModeSettingsHelper settingsHelper = null;
	
	/**
	 * Cleared on each connectivity change; DELAYED_UPDATE_DATA_STATE syncs only while it is still
	 * set.
	 */
	private boolean inDelayData = false;
	
    /**
     * True while wifi is in a transitional state.
     */
    private boolean inDelayWifi = false;
    
    private SharedPreferences mCustomPrefs = null;
    
    /**
     * The host activity's own ModeInfo object, so every click edit is visible to the activity as
     * well.
     */
    private ModeInfo mModeInfo = null;

	/**
	 * Registered on the main thread, so it may touch views directly; some actions sync at once,
	 * others are forwarded to UiHandler, and actions with no branch here, such as the Bluetooth
	 * state change in the filter, are ignored.
	 */
	private final class StateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				if (mIsInitReceiver) {
					mIsInitReceiver = false;
				} else {
					// A missing extra defaults to 0, which is WIFI_STATE_DISABLING, so it shows
					// the changing icon.
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
					Message msg = new Message();
					msg.what = SWITCH_WIFI_STATE_CHANGED;
					msg.arg1 = state;
					mHandler.sendMessage(msg);
				}

			} else if (DATA_CONNECT_OFF.equals(action)) {
				int state = intent.getIntExtra("datastate", 0);
				Log.i("tester", "DATA_CONNECT_OFF received datastate = " + state + "mDataSaved = " + mDataSaved);
				// Resync only when the broadcast differs from the last recorded value; e.g.
				// mDataSaved 1 and datastate 0 triggers a read, while 1 and 1 does nothing.
				if (mDataSaved != state) {
					syncUiOfData(false);
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// 监听网络状态改变,在改变时更新一下状态.
				inDelayData = false;
				syncUiOfDelayData();
			} else if ("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action)) {
			  	mHandler.sendEmptyMessage(ACTION_AUTOSYNC);
			} else if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)) {
				syncUiOfData(false);
			} else if ("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)) {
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
	 * Created in onViewCreated on the main thread, so it runs on the main looper; codes without a
	 * case here fall to default and are dropped.
	 */
	private final class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROMPT_DEFAULT:
				if (mPromptView != null) {
					// Removing the background takes away the tip bubble that displayPrompt set.
					mPromptView.setBackgroundDrawable(null);
					mPromptView.setText(getString(R.string.prompt_text));
				}
				break;

			case SWITCH_WIFI_STATE_CHANGED:
				switch (msg.arg1) {
				// Both transitional states show the same changing icon until a settled state
				// arrives.
				case WifiManager.WIFI_STATE_DISABLING:
					if (mTextviewWifi != null) {
						mTextviewWifi.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.shortcut_wifi_changing,0,0);
						inDelayWifi = true;
					}
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					if (mTextviewWifi != null) {
						mTextviewWifi.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.shortcut_wifi_changing,0,0);
						inDelayWifi = true;
					}
					break;
				case WifiManager.WIFI_STATE_DISABLED:
				// Settled states clear the flag and restore the mode's wifi icon.
				case WifiManager.WIFI_STATE_ENABLED:
					inDelayWifi = false;
					// The null checks cover views dropped by clearView and a ModeInfo without
					// systemInfo.
					if (mTextviewWifi != null && mModeInfo != null && mModeInfo.systemInfo != null) {
						mSupportPowerCapa.applyWifiShortcut(mModeInfo.systemInfo.wifi, mTextviewWifi);
					}
				// WIFI_STATE_ENABLED falls through into default, which only breaks.
				default:
					break;
				}
				break;
			
			case OBSERVER_OFFLINE:
				syncUiOfOffline();
				break;

			case OBSERVER_TIMEOUT:
				// Passing false means the setting is only read and no prompt is shown.
				syncUiOfTimeout(false);
				break;
			case DELAYED_UPDATE_DATA_STATE:
				if (inDelayData) {
					inDelayData = false;
					syncUiOfDelayData();
				}
				break;
			
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.textview_wifi:
			// A value of 1 becomes 0 and any other value becomes 1.
			if (mModeInfo.systemInfo.wifi == 1) {
				mModeInfo.systemInfo.wifi = 0;
			} else {
				mModeInfo.systemInfo.wifi = 1;
			}
			PowerLog.logIfEnabled("data connection ", "mModeInfo.mSystemInfo.mWifi:" + mModeInfo.systemInfo.wifi);
			mSupportPowerCapa.applyWifiShortcut(mModeInfo.systemInfo.wifi,mTextviewWifi);
			break;
		case R.id.textview_data:
			PowerLog.logIfEnabled("data connection ", "start mModeInfo.mSystemInfo.mData:" + mModeInfo.systemInfo.data);
			// A data value of -1 leaves the shortcut untouched; with one SIM it cycles 0 and 1,
			// and with several it goes 0, 2, 3, then back to 0, relying on SIMDataConn having
			// already turned 1 into 2; with no SIM the value stays as it is but is still
			// repainted.
			if (mModeInfo.systemInfo.data != -1) {
				PowerLog.logIfEnabled("data connection ", "mModeInfo.mSystemInfo.getSIMCount():" + mModeInfo.systemInfo.getSimCount());
				if (mModeInfo.systemInfo.getSimCount() == 1) {
					if (mModeInfo.systemInfo.data == 0) {
						mModeInfo.systemInfo.data = 1;
					} else if (mModeInfo.systemInfo.data == 1) {
						mModeInfo.systemInfo.data = 0;
					}
				} else if (mModeInfo.systemInfo.getSimCount() > 1) {
					if (mModeInfo.systemInfo.data == 0) {
						mModeInfo.systemInfo.data = 2;
					} else if (mModeInfo.systemInfo.data == 2) {
						mModeInfo.systemInfo.data = 3;
					} else if (mModeInfo.systemInfo.data == 3) {
						mModeInfo.systemInfo.data = 0;
					}
				}
				PowerLog.logIfEnabled("data connection ", "update end mModeInfo.mSystemInfo.mData:" + mModeInfo.systemInfo.data);
				mSupportPowerCapa.applyDataShortcut(mModeInfo.systemInfo.data, mTextviewData);
			}
			break;
		case R.id.textview_brightness:
			// Cycles 1 through 5 and back to 1; a value outside 1 to 5 is left as it is.
			if (mModeInfo.systemInfo.brightness == 5) {
				mModeInfo.systemInfo.brightness = 1;
			} else if (mModeInfo.systemInfo.brightness == 1) {
				mModeInfo.systemInfo.brightness = 2;
			} else if (mModeInfo.systemInfo.brightness == 2) {
				mModeInfo.systemInfo.brightness = 3;
			} else if (mModeInfo.systemInfo.brightness == 3) {
				mModeInfo.systemInfo.brightness = 4;
			}else if (mModeInfo.systemInfo.brightness == 4) {
				mModeInfo.systemInfo.brightness = 5;
			}
			mSupportPowerCapa.applyBrightnessShortcut(mModeInfo.systemInfo.brightness, mBrightnessView);
			break;
		case R.id.textview_timeout:
			// Cycles 1 through 6 and back to 1; other values are left unchanged.
			if (mModeInfo.systemInfo.screenTimeout == 6) {
				mModeInfo.systemInfo.screenTimeout = 1;
			} else if (mModeInfo.systemInfo.screenTimeout == 1) {
				mModeInfo.systemInfo.screenTimeout = 2;
			} else if (mModeInfo.systemInfo.screenTimeout == 2) {
				mModeInfo.systemInfo.screenTimeout = 3;
			} else if (mModeInfo.systemInfo.screenTimeout == 3) {
				mModeInfo.systemInfo.screenTimeout = 4;
			} else if (mModeInfo.systemInfo.screenTimeout == 4) {
				mModeInfo.systemInfo.screenTimeout = 5;
			} else if (mModeInfo.systemInfo.screenTimeout == 5) {
				mModeInfo.systemInfo.screenTimeout = 6;
			}
			mSupportPowerCapa.applyTimeoutShortcut(mModeInfo.systemInfo.screenTimeout, mScreenLockTimeoutView); 
			break;
		case R.id.textview_vibrator:
			PowerLog.logIfEnabled("data connection ", "mModeInfo.mSystemInfo.mVibrator:" + mModeInfo.systemInfo.hapticFeedback);
			// 0 becomes 1 and any other value becomes 0.
			if (mModeInfo.systemInfo.hapticFeedback == 0) {
				mModeInfo.systemInfo.hapticFeedback = 1;
			} else {
				mModeInfo.systemInfo.hapticFeedback = 0;
			}
			mSupportPowerCapa.applyVibratorShortcut(mModeInfo.systemInfo.hapticFeedback, mTextviewVibrator);
			break;
		case R.id.textview_rotate:
			// With smart rotation on there are three states, 0 to 1 to 2 and back to 0; otherwise
			// Utility.convertState gives the new value.
			if(PowerCenterService.smartRotationEnabled){
				if (mModeInfo.systemInfo.autoRotate == 0) {
					mModeInfo.systemInfo.autoRotate = 1;
				} else if (mModeInfo.systemInfo.autoRotate == 1) {
					mModeInfo.systemInfo.autoRotate = 2;
				} else if (mModeInfo.systemInfo.autoRotate == 2) {
					mModeInfo.systemInfo.autoRotate = 0;
				}
			} else {
				mModeInfo.systemInfo.autoRotate = Utility.convertState(mModeInfo.systemInfo.autoRotate);
			}
			mSupportPowerCapa.applyRotationShortcut(mModeInfo.systemInfo.autoRotate, mTextviewRotate);
			break;
		case R.id.textview_ringtone:
			PowerLog.logIfEnabled("data connection ", "startmModeInfo.mSystemInfo.mRingtone:" + mModeInfo.systemInfo.ringtone);
			// SettingToggles picks the next ringer state from the current one.
			int state = SettingToggles.nextRingMode(mContext, mModeInfo.systemInfo.ringtone);
			mModeInfo.systemInfo.ringtone = state;
			mSupportPowerCapa.applyRingtoneShortcut(mModeInfo.systemInfo.ringtone, mTextviewRingtone);
			break;
		case R.id.textview_offline:
			if (mModeInfo.systemInfo.airplaneMode == 1) {
				mModeInfo.systemInfo.airplaneMode = 0;
			} else {
				mModeInfo.systemInfo.airplaneMode = 1;
			}
			mSupportPowerCapa.applyAirplaneShortcut(mModeInfo.systemInfo.airplaneMode, mTextviewOffline);
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view itself.
		return inflater.inflate(R.layout.capacity_shortcut, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping view references lets late handler messages and the hide thread find null and
		// skip their view updates.
		clearView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		clearView();
	}

	@Override
	public void onPause() {
		// The null check and reset keep the receiver from being unregistered twice, which Context
		// rejects with an exception.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		mHandler.removeMessages(UPDATE_CURRENT_MODE_TIP);
		PowerLog.logIfEnabled("data connection ", "onPause()  mModeInfo.mSystemInfo.mWifi:" + mModeInfo.systemInfo.wifi);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		PowerLog.logIfEnabled("Data Set ", "Fragment,初始化数据");
		// initData runs before initReceiver so mModeInfo is ready before any broadcast reaches the
		// handler.
		initData();
		initReceiver();
		mHandler.sendEmptyMessage(UPDATE_CURRENT_MODE_TIP);
		mContext.sendBroadcast(new Intent("com.lenovo.powercenter.SMART_REFRESH_UI"));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Kept for registering receivers and creating helpers after the view exists.
		mContext = getActivity();
		settingsHelper = new ModeSettingsHelper(mContext);
		mCustomPrefs = mContext.getSharedPreferences("lenovopower_share_custom", Activity.MODE_PRIVATE);
		mHandler = new UiHandler();
		mSettingsHelper = new ModeSettingsHelper(mContext);
		mSupportPowerCapa = new ShortcutAssistor(mContext);
		mTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		mPromptView = (TextView) view.findViewById(R.id.textview_prompt);
		mPowerModeTipContainer = (RelativeLayout) view
				.findViewById(R.id.layout_setMode);
		mPowerModeTip = (TextView) view.findViewById(R.id.power_capacity_show);

		mBrightnessView = (TextView) view
				.findViewById(R.id.textview_brightness);
		mScreenLockTimeoutView = (TextView) view
				.findViewById(R.id.textview_timeout);
		mTextviewWifi = (TextView) view.findViewById(R.id.textview_wifi);
		mTextviewData = (TextView) view.findViewById(R.id.textview_data);
		mTextviewVibrator = (TextView) view
				.findViewById(R.id.textview_vibrator);
		mTextviewRotate = (TextView) view.findViewById(R.id.textview_rotate);
		mTextviewOffline = (TextView) view.findViewById(R.id.textview_offline);
		mTextviewRingtone = (TextView) view.findViewById(R.id.textview_ringtone);
		// replaceWlanText may return another view, so listeners are attached only after it.
		mTextviewWifi = DeviceFeatureUtils.replaceWlanText(mTextviewWifi);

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

	private void initData() {
		// The host must be a CustomSettingsActivity or this cast throws; the returned ModeInfo is
		// the activity's own object.
		mModeInfo = ((CustomSettingsActivity)getActivity()).getInfo();

		// Normalizing before painting makes the data icon match the current SIM count.
		SIMDataConn();

		
		// These checks only skip the painting and log which part is missing.
		if (mModeInfo == null) {
			PowerLog.logIfEnabled("data connection ", "mModeInfo==null");
		} else if (mModeInfo.systemInfo == null) {
			PowerLog.logIfEnabled("data connection ", "mModeInfo.mSystemInfo==null");
		} else {
			PowerLog.logIfEnabled("data connection ", "initData() mModeInfo.mSystemInfo.mData:" + mModeInfo.systemInfo.data);
			mSupportPowerCapa.applyWifiShortcut(mModeInfo.systemInfo.wifi,mTextviewWifi);
			mSupportPowerCapa.applyDataShortcut(mModeInfo.systemInfo.data, mTextviewData);
			mSupportPowerCapa.applyBrightnessShortcut(mModeInfo.systemInfo.brightness, mBrightnessView);
			mSupportPowerCapa.applyTimeoutShortcut(mModeInfo.systemInfo.screenTimeout, mScreenLockTimeoutView);
			mSupportPowerCapa.applyVibratorShortcut(mModeInfo.systemInfo.hapticFeedback, mTextviewVibrator);
			mSupportPowerCapa.applyRotationShortcut(mModeInfo.systemInfo.autoRotate, mTextviewRotate);
			mSupportPowerCapa.applyRingtoneShortcut(mModeInfo.systemInfo.ringtone, mTextviewRingtone);
			mSupportPowerCapa.applyAirplaneShortcut(mModeInfo.systemInfo.airplaneMode, mTextviewOffline);
		}
	}
	
	/**
	 * Adjusts the data value to the SIM count: with one SIM, 2 or 3 become 1 (e.g. 3 becomes 1);
	 * with more, 1 becomes 2; with none, nothing changes.
	 */
	private void SIMDataConn(){
		
		int simcount = mModeInfo.systemInfo.getSimCount();
		if (simcount == 1) {
			if (mModeInfo.systemInfo.data == 3
					|| mModeInfo.systemInfo.data == 2) {
				mModeInfo.systemInfo.data = 1;
			}
		} else if (simcount > 1) {
			if (mModeInfo.systemInfo.data == 1) {
				mModeInfo.systemInfo.data = 2;
			}
		}
		
	}
	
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
	 * "android.net.conn.CONNECTIVITY_CHANGE" is the value of
	 * ConnectivityManager.CONNECTIVITY_ACTION, which the receiver tests for.
	 */
	private IntentFilter createReceiverFilter() {
		final IntentFilter filter = new IntentFilter();

		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_VIRATOR_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_ROTATE_STATE");
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		filter.addAction(DATA_CONNECT_OFF);
		return filter;
	}

	/**
	 * IsOpening chooses between ShortcutAssistor's toggle-status text and its item-state text;
	 * SIM_CARD_IS_UNAVAILABLE overrides both.
	 */
	private void displayPrompt(int item, int value, boolean IsOpening) {
		if (mPromptView != null) {
			String prompt = "";
			if (item == SIM_CARD_IS_UNAVAILABLE) {
				prompt = getString(R.string.plz_close_airplane_mode_or_insert_sim_card);
			} else {
				if (IsOpening) {
					prompt = mSupportPowerCapa.describeToggleStatus(item,value);
				} else {
					prompt = mSupportPowerCapa.describeItemState(item, value);
				}
			}

			// An empty prompt shows nothing and leaves any running fade and hide thread untouched.
			if (prompt.length() >= 1) {
				// Canceling the old fade lets a quick second prompt start again from full opacity.
				if (mAnimationAlpha != null) {
					mAnimationAlpha.cancel();
					mAnimationAlpha = null;
				}
				mAnimationAlpha = new AlphaAnimation(1.0f, 0.0f);
				mAnimationAlpha.setDuration(ALPHATIME);
				mPromptView.setText(prompt);
				mPromptView
						.setBackgroundResource(R.drawable.capacity_shortcut_tip_bg);
				mPromptView.setAnimation(mAnimationAlpha);
				mAnimationAlpha.start();

				// Interrupting the old thread stops an early reset; e.g. with prompts at 0 ms and
				// 1000 ms, the first thread would otherwise restore the default at 1600 ms, only
				// 600 ms into the second fade.
				if (mPromptThread != null) {
					mPromptThread.interrupt();
					mPromptThread = null;
				}
				mPromptThread = new PromptHideThread();
				mPromptThread.start();
			}
		}
	}

	private void initReceiver() {
		// Set even when a receiver is already registered, so the next wifi broadcast is skipped
		// anyway.
		mIsInitReceiver = true;
		if (mReceiver == null) {
			mReceiver = new StateChangeReceiver();
			mContext.registerReceiver(mReceiver, createReceiverFilter());
		}
	}

	/**
	 * Only records the current "data" setting in mDataSaved; no view is changed here.
	 */
	private void syncUiOfData(boolean isFromClick) {
		int state = mSettingsHelper.getSetting("data");
		Log.i("common", "syncUiOfData data = " + state + " mDataSaved = " + mDataSaved);
		if (mDataSaved != state) {
			mDataSaved = state;
			Log.i("common", "mDataSaved = data");
		}
	}
	
	private void syncUiOfDelayData() {
		syncUiOfData(true);
	}

	/**
	 * Reads the live airplane state and shows its item-state prompt under the OBSERVER_OFFLINE
	 * item code.
	 */
	private void syncUiOfOffline() { 
		int state = mSettingsHelper.getAirplaneState();
		displayPrompt(OBSERVER_OFFLINE, state, false);
	}

	private void syncUiOfTimeout(boolean isFromClick) {
		int state = mSettingsHelper.getSetting("timeout");
		// Only a true argument shows a prompt; the handler passes false.
		if (isFromClick) {
			displayPrompt(TIMEOUT, state, false);
		}
	}

}
