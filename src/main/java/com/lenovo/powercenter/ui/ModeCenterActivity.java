/*
 * Shows four power modes as checkbox rows with ids 1 to 4 (alarm, call, net and customized) and
 * lets the user make one of them current. It also shows each mode's estimated remaining battery
 * time and offers a settings summary dialog. onCreate wires every row to one shared click
 * observer. onResume registers a broadcast receiver and refreshes the rows, and onPause
 * unregisters that receiver. The current mode comes from the "currentMode" key in the "smartPrefs"
 * preferences, which defaults to 4. Remaining-time and notice updates are posted to a Handler, so
 * they run later on the main thread.
 */
package com.lenovo.powercenter.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.bean.ModeInfo;
import com.lenovo.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.server.PowerDataLayer;
import com.lenovo.powercenter.server.PowerModeDB;
import com.lenovo.powercenter.ui.gadget.ModeCheckBox;
import com.lenovo.powercenter.settings.Utility;

public class ModeCenterActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * One instance serves all four rows; each row reports its indicator id, which is why
	 * setIndicator values in initView must match the cases 1 to 4 used here.
	 */
	private class CheckBoxClickLisenter implements
			ModeCheckBox.OnClickObserver {

		@Override
		public void clickCheckBox(int modeId) {
			// An id outside 1 to 4 calls no reaper method and changes no checkbox, yet it is still
			// passed on to updateModeConfig.
			switch (modeId) {
			case 1:
				PowerLPSReaper.getInstance().setAlarmMode();
				break;
			case 2:
				PowerLPSReaper.getInstance().setPhoneMode();
				break;
			case 3:
				PowerLPSReaper.getInstance().setSurfMode();
				break;
			case 4:
				PowerLPSReaper.getInstance().setCustomizeMode();
				break;
			}
			// The checkboxes are updated before the config, so only the clicked row is checked;
			// for example, clicking row 3 unchecks rows 1, 2 and 4 and checks row 3.
			updateModeCheckers(modeId);
			updateModeConfig(modeId);
		}

		@Override
		public void clickSummary(int modeId) {
			Bundle argsSummary;
			// Preset modes 1 to 3 get a read-only summary dialog, while mode 4 opens the editor.
			// The id travels in a Bundle because showDialog hands those args to onCreateDialog.
			switch (modeId) {
			case 1:
			case 2:
			case 3:
				argsSummary = new Bundle();
				argsSummary.putInt("modeId", modeId);
				showDialog(DIALOG_ID_MODE_BROWSE, argsSummary);
				break;
			case 4:
				startModeEditActivity(modeId);
				break;
			}
		}

		@Override
		public void clickTagIcon(int modeId) {
			// The mode rows here show no setting tag.
		}
	}

	private ModeCheckBox mAlarmMode;
	private ModeCheckBox mCallMode;
	private ModeCheckBox mNetMode;
	private ModeCheckBox mCustomizedMode;
	private ModeSettings mModeSettings;

	private ModeChangedReceiver mReceiver;

	/**
	 * This is the only id that onCreateDialog builds itself; other ids fall through to the
	 * superclass.
	 */
	private static final int DIALOG_ID_MODE_BROWSE = 3;
	private SharedPreferences mPreferences;
	private CheckBoxClickLisenter mClickLisenter = null;

	/**
	 * These message codes select a case in ModeHandler and only need to be distinct from one
	 * another.
	 */
	private static final int MSG_UPDATE_ALARM_REMAIN_TIME = 1;
	private static final int MSG_UPDATE_RADIO_REMAIN_TIME = 2;
	private static final int MSG_UPDATE_NET_REMAIN_TIME = 3;
	private static final int MSG_UPDATE_CURRENT_MODE_STATE = 5;
	private static final int MSG_UPDATE_CUSTOMIZED_REMAIN_TIME = 6;

	/**
	 * The handler is created in onCreate on the main thread, so queued messages run there and may
	 * touch the views.
	 */
	private Handler mHandler = null;
	private Context mContext = null;
	private final String TAG = "ModeCenterActivity";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.classic_mode:

			// Ignore clicks while running under a monkey test.
			boolean ismonkey = ActivityManager.isUserAMonkey();
			// Under a monkey test, the click neither calls launchClassicMode nor starts the
			// classic launcher.
			if (ismonkey) {
				Log.i(TAG, "ismonkey return!");
				break;
			}

			PowerLPSReaper.getInstance().launchClassicMode();

			Intent intent = new Intent();
			intent.setClass(this, ClassicPhoneLauncherEntrance.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mode_setting_activity);

		this.mContext = this;

		mModeSettings = new ModeSettings(this);
		// The "currentMode" key in these preferences is read by updateModeList, the handler and
		// the receiver, each with the same default of 4.
		mPreferences = this.getSharedPreferences("smartPrefs",
				Context.MODE_PRIVATE);

		mHandler = new ModeHandler();

		initView();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		int modeId;
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_MODE_BROWSE:
			// The mode id comes from the args Bundle. If PowerModeDB finds no mode for that id,
			// getModeContentView throws IllegalArgumentException.
			modeId = args.getInt("modeId");
			dialog = new Dialog(this, R.style.ModeSummaryDialog);
			PowerModeDB db = new PowerModeDB(this);
			ModeInfo modeinfo = db.findById(modeId);
			dialog.setContentView(getModeContentView(modeinfo));
			dialog.setCanceledOnTouchOutside(true);
			// removeDialog discards the cached dialog, so the next showDialog calls onCreateDialog
			// again with the new mode id instead of reusing the old mode's content.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_ID_MODE_BROWSE);
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		// Observers are released before the fields are nulled. Handler and updateCurModeState
		// paths check these fields, so messages that arrive after destroy skip their updates.
		this.mAlarmMode.unregClickListener();
		this.mCallMode.unregClickListener();
		this.mNetMode.unregClickListener();
		this.mCustomizedMode.unregClickListener();

		this.mAlarmMode = null;
		this.mCallMode = null;
		this.mNetMode = null;
		this.mCustomizedMode = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver lives only between onResume and onPause; the null check and reset keep it
		// from being unregistered twice.
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		PowerLPSReaper.getInstance().onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering only when null keeps one receiver at a time.
		if (mReceiver == null) {
			mReceiver = new ModeChangedReceiver();
			registerReceiver(mReceiver, createFileter());
		}
		// Refreshing on every resume picks up mode or setting changes made while another screen
		// was in front.
		updateModeList();

		PowerLPSReaper.getInstance().onResume(this);
	}

	/**
	 * These actions cover three groups: remaining-time refresh, mode change, and the per-setting
	 * changes that isModeMemberUpdated recognises, plus ringer mode changes.
	 */
	private IntentFilter createFileter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
		filter.addAction("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_WIFI_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_SYNC_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_SIM_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_VIRATOR_STATE");
		filter.addAction("com.lenovo.powercenter.UPDATE_ROTATE_STATE");

		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);

		return filter;
	}

	/**
	 * Builds the summary view for one stored mode. Brightness and timeout are 1-based indexes into
	 * the resource arrays, so a stored brightness of 1 shows brightnessArray[0]. A value of 0 or
	 * above the array length throws ArrayIndexOutOfBoundsException.
	 */
	private View getModeContentView(ModeInfo modeinfo) {
		if (modeinfo == null) {
			throw new IllegalArgumentException();
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.mode_summary, null);

		TextView wlanText = (TextView) view
				.findViewById(R.id.shutoff_service_wlan_label);
		// The WLAN label view is handed to CommonUtils before the other fields are filled in.
		CommonUtils.getWIFIEnable(wlanText);

		TextView title = (TextView) view.findViewById(R.id.mode_summary_title);
		title.setText(ModeSettings.ModeBaseConfig.getModeName(this,
				modeinfo.getId()));

		Button returnBn = (Button) view
				.findViewById(R.id.mode_summary_windows_close_bn);
		returnBn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button also removes, rather than dismisses, the dialog so it is
				// rebuilt for the next mode.
				removeDialog(DIALOG_ID_MODE_BROWSE);
			}
		});

		String[] timeOutArray = getResources().getStringArray(
				R.array.timeout_names);

		String[] brightnessArray = getResources().getStringArray(
				R.array.brightness_levels);
		TextView brightness = (TextView) view
				.findViewById(R.id.shutoff_service_brightness);
		TextView screenTimeout = (TextView) view
				.findViewById(R.id.shutoff_service_screen_timeout);
		TextView vibrator = (TextView) view.findViewById(R.id.shutoff_service_vibrator);
		TextView wifi = (TextView) view.findViewById(R.id.shutoff_service_wifi);
		TextView mobileData = (TextView) view
				.findViewById(R.id.shutoff_service_mobiledata);
		TextView rotation = (TextView) view
				.findViewById(R.id.shutoff_service_rotation);
		TextView bluetooth = (TextView) view
				.findViewById(R.id.shutoff_service_bluetooth);
		TextView autosync = (TextView) view
				.findViewById(R.id.shutoff_service_autosync);

		String on = getString(R.string.on);
		String off = getString(R.string.off);

		brightness.setText(brightnessArray[modeinfo.getBrightness() - 1]);
		screenTimeout.setText(String.valueOf(timeOutArray[modeinfo.getTimeout() - 1]));
		vibrator.setText((modeinfo.getVibrator() == 1 ? on : off));
		wifi.setText(modeinfo.getWifi() == 1 ? on : off);
		// Mobile data counts as on for any value of 1 or more, whereas the other switches need
		// exactly 1; a stored 2 shows "on" for data but "off" for wifi.
		mobileData.setText(modeinfo.getData() >= 1 ? on : off);
		rotation.setText(modeinfo.getAutorotate() == 1 ? on : off);
		bluetooth.setText(modeinfo.getBluetooth() == 1 ? on : off);
		autosync.setText(modeinfo.getAutosync() == 1 ? on : off);

		return view;
	}

	private void initView() {
		mAlarmMode = (ModeCheckBox) findViewById(R.id.alarmmode);
		mCallMode = (ModeCheckBox) findViewById(R.id.callmode);
		mNetMode = (ModeCheckBox) findViewById(R.id.skimode);
		mCustomizedMode = (ModeCheckBox) findViewById(R.id.customizedmode);

		// The classic mode entry becomes visible and clickable only when isObtainRoot returns
		// true; otherwise it keeps its layout visibility and gets no listener.
		if (ShellUtils.isObtainRoot()) {
			View classicphone = findViewById(R.id.classic_mode);
			classicphone.setVisibility(View.VISIBLE);
			classicphone.setOnClickListener(this);
		}

		// Hide the flight (alarm) mode when flight mode settings are not supported.
		if (!CommonUtils.isFlightModeSettingSupport(mContext)) {
			// A hidden alarm row still receives its indicator and listener below, so code that
			// reaches it keeps working.
			mAlarmMode.setVisibility(View.GONE);
		}
		mAlarmMode.setIndicator(1);
		mCallMode.setIndicator(2);
		mNetMode.setIndicator(3);
		mCustomizedMode.setIndicator(4);

		mClickLisenter = new CheckBoxClickLisenter();
		mAlarmMode.regClickListener(mClickLisenter);
		mCallMode.regClickListener(mClickLisenter);
		mNetMode.regClickListener(mClickLisenter);
		mCustomizedMode.regClickListener(mClickLisenter);
	}

	/**
	 * Null or empty actions return false. Remaining-time and mode-change actions are not in this
	 * list, because the receiver tests them first.
	 */
	private boolean isModeMemberUpdated(String action) {

		if (TextUtils.isEmpty(action)) {
			return false;
		}

		return "com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)
				|| "com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)
				|| "com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)
				|| "com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE".equals(action)
				|| "com.lenovo.powercenter.UPDATE_SYNC_STATE".equals(action)
				|| "com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action)
				|| "com.lenovo.powercenter.UPDATE_TIMEOUT_STATE".equals(action)
				|| "com.lenovo.powercenter.UPDATE_VIRATOR_STATE".equals(action)
				|| "com.lenovo.powercenter.UPDATE_ROTATE_STATE".equals(action)
				|| AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action);
	}

	private void startModeEditActivity(int modeId) {
		Intent intent = new Intent();
		intent.setClass(this, ModeEditActivity.class);
		intent.putExtra("isEditNewMode", false);
		intent.putExtra("modeId", modeId);
		startActivity(intent);
	}

	/**
	 * Shows or hides the notice on the row for curMode. The null checks let it run after onDestroy
	 * has cleared the fields, and ids outside 1 to 4 do nothing.
	 */
	private void updateCurModeState(int curMode, boolean isAttensionVisible) {
		switch (curMode) {
		case 1:
			if (mAlarmMode != null) {
				mAlarmMode.setNoticeVisible(isAttensionVisible);
			}
			break;
		case 2:
			if (mCallMode != null) {
				mCallMode.setNoticeVisible(isAttensionVisible);
			}
			break;
		case 3:
			if (mNetMode != null) {
				mNetMode.setNoticeVisible(isAttensionVisible);
			}
			break;
		case 4:
			if (mCustomizedMode != null) {
				mCustomizedMode.setNoticeVisible(isAttensionVisible);
			}
			break;
		}
	}

	/**
	 * For ids 1 to 4, exactly one row ends up checked; any other id leaves every row as it was.
	 * The fields are not null-checked here, so this must not run after onDestroy.
	 */
	private void updateModeCheckers(int id) {
		switch (id) {
		case 1:
			mCallMode.setChecked(false);
			mNetMode.setChecked(false);
			mCustomizedMode.setChecked(false);
			mAlarmMode.setChecked(true);
			break;
		case 2:
			mAlarmMode.setChecked(false);
			mNetMode.setChecked(false);
			mCustomizedMode.setChecked(false);
			mCallMode.setChecked(true);
			break;
		case 3:
			mAlarmMode.setChecked(false);
			mCallMode.setChecked(false);
			mCustomizedMode.setChecked(false);
			mNetMode.setChecked(true);
			break;
		case 4:
			mAlarmMode.setChecked(false);
			mCallMode.setChecked(false);
			mNetMode.setChecked(false);
			mCustomizedMode.setChecked(true);
			break;
		}
	}

	private void updateModeConfig(int cur_mode) {
		// A fresh ModeSettings is built for each call instead of using mModeSettings.
		ModeSettings modeSetting = new ModeSettings(this);
		modeSetting.updateModeConfig(cur_mode);
	}

	private void updateModeList() {
		// This only queues messages, so the estimates are computed after updateModeList returns.
		updateRemainingTime();

		// With no stored value, mode 4 (customized) is treated as current.
		int cur_mode = mPreferences.getInt("currentMode", 4);

		updateModeCheckers(cur_mode);

		// The result of isCurModeChanged(true) decides whether the current row shows its notice.
		boolean isMemberUpdated = mModeSettings.isCurModeChanged(true);
		updateCurModeState(cur_mode, isMemberUpdated);

	}

	private void updateRemainingTime() {
		// Each message makes ModeHandler compute one row's endurance with calculateModeEndurance
		// for that mode id and format it into the remaining-time string.
		mHandler.sendEmptyMessage(MSG_UPDATE_ALARM_REMAIN_TIME);
		mHandler.sendEmptyMessage(MSG_UPDATE_RADIO_REMAIN_TIME);
		mHandler.sendEmptyMessage(MSG_UPDATE_NET_REMAIN_TIME);
		mHandler.sendEmptyMessage(MSG_UPDATE_CUSTOMIZED_REMAIN_TIME);
	}

	/**
	 * Every case re-checks its row for null, because messages queued before onDestroy can run
	 * after the fields are cleared.
	 */
	private final class ModeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_ALARM_REMAIN_TIME:
				if (mAlarmMode != null) {
					int[] alarmTime = PowerDataLayer.calculateModeEndurance(
							ModeCenterActivity.this, 1);
					mAlarmMode
							.setTime(getString(
									R.string.mode_center_msg_remaintime_mode,
									Utility.formatDuration(ModeCenterActivity.this,
											alarmTime)));
				}
				break;
			case MSG_UPDATE_RADIO_REMAIN_TIME:
				if (mCallMode != null) {
					int[] radioTime = PowerDataLayer.calculateModeEndurance(
							ModeCenterActivity.this, 2);
					mCallMode.setTime(getString(
							R.string.mode_center_msg_remaintime_mode,
							Utility.formatDuration(ModeCenterActivity.this,
									radioTime)));
				}
				break;
			case MSG_UPDATE_NET_REMAIN_TIME:
				if (mNetMode != null) {
					int[] netTime = PowerDataLayer.calculateModeEndurance(
							ModeCenterActivity.this, 3);
					mNetMode.setTime(getString(
							R.string.mode_center_msg_remaintime_mode,
							Utility.formatDuration(ModeCenterActivity.this,
									netTime)));
				}
				break;
			// Triggered by setting broadcasts, this re-reads the current mode and recomputes its
			// notice state on the main thread.
			case MSG_UPDATE_CURRENT_MODE_STATE:
				boolean isMemberUpdated = mModeSettings.isCurModeChanged(true);
				int curMode = mPreferences.getInt("currentMode", 4);
				updateCurModeState(curMode, isMemberUpdated);
				break;
			case MSG_UPDATE_CUSTOMIZED_REMAIN_TIME:
				if (mCustomizedMode != null) {
					int[] mineTime = PowerDataLayer.calculateModeEndurance(
							ModeCenterActivity.this, 4);
					mCustomizedMode.setTime(getString(
							R.string.mode_center_msg_remaintime_mode,
							Utility.formatDuration(ModeCenterActivity.this,
									mineTime)));
				}
				break;
			}
		}
	}

	private final class ModeChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The branches are tested in order: remaining-time refresh, then mode change, then
			// setting changes. Actions matching none of them are ignored.
			String action = intent.getAction();
			if ("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE".equals(action)) {
				updateRemainingTime();
			} else if ("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE".equals(action)) {
				// A mode change re-syncs only the checkboxes; it does not refresh the notice or
				// the remaining times.
				int cur_mode = mPreferences.getInt("currentMode", 4);
				updateModeCheckers(cur_mode);
			} else if (isModeMemberUpdated(action)) {
				mHandler.sendEmptyMessage(MSG_UPDATE_CURRENT_MODE_STATE);
			}
		}
	}
}
