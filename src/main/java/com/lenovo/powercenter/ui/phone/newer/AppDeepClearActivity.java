/*
 * Shows the deep-clean app whitelist and lets the user switch the feature on or off and toggle
 * each app's whitelist state. Each app's alarm wakeup setting is kept in step with that whitelist
 * state. Row taps go through ItemClickListener, and the select-all box goes through a delayed
 * UPDATE_LISTVIEW message to allChanged; both write the whitelist store and then the alarm
 * setting. MessageHandler runs on the main thread and applies icon refreshes and the select-all
 * box state, which other code hands over through the shared isAllChecked field.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.alarm.AlarmManagerAdapter;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

import java.util.HashMap;
import java.util.Set;

public class AppDeepClearActivity extends SettingBaseActivity implements
		OnClickListener {
	private PowerCheckBoxPreference setttings_app, all_check;
	/**
	 * Pending state for all_check: it is written before UPDATE_ALL_CHECKBTN is posted and read
	 * when that message runs.
	 */
	private boolean isAllChecked = false;
	private static final int UPDATE_LISTVIEW = 10;
	private static final int UPDATE_ALL_CHECKBTN = 20;
	private AppCleanHelper mAppCleanHelper;
	private MessageHandler mHandler = null;
	private WhilteListAdapter mListAdapter = null;
	private RefreshListener mRefreshListener;
	/**
	 * Value 1 differs from UPDATE_LISTVIEW and UPDATE_ALL_CHECKBTN, so all three message kinds can
	 * share one handler.
	 */
	private final int MSG_REFRESH_ICON = 0x1;
	private LinearLayout goneview;
	/**
	 * Keys of the bundle_refresh_whitelist extra; this stays null when the intent carries no such
	 * bundle.
	 */
	private Set<String> mSet;
	private ProgressDialog dialog;
	private ListView mWhiteListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("deepClear","AppDeepClearActivity onCreate(Bundle savedInstanceState)");
		setContentView(R.layout.deep_clear_whitelist);
		mLPSReaper = StatsReporter.getInstance();
		mLPSReaper.reportLaunchCleanWhiteList();
		mLPSReaper.reportLaunchAlarmWhiteList();
		dialog = new ProgressDialog(this);
		dialog.setProgress(0);
		dialog.setMessage(getResources().getString(R.string.progress_loading));
		dialog.setCancelable(false);
		findViewById(R.id.title_bar_title).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						PowerLog.showToast("test init");
						ComUtils.initAlarmListPowerOn(AppDeepClearActivity.this);
					}
				});
		mRefreshListener = new RefreshListener() {
			@Override
			public void sendRefreshIconMsg(int position, String mPkgName) {
				Message msg = new Message();
				msg.what = MSG_REFRESH_ICON;
				msg.arg1 = position;
				msg.obj = mPkgName;
				mHandler.sendMessage(msg);
			}

			@Override
			public void sendCboxAllIconMsg(boolean ischecked) {
				isAllChecked = ischecked;
				mHandler.sendEmptyMessage(UPDATE_ALL_CHECKBTN);
			}
		};

		// Created before the adapter and AppCleanHelper below, because their refresh callbacks
		// post to it.
		mHandler = new MessageHandler();
		Bundle mBundle = getIntent().getBundleExtra("bundle_refresh_whitelist");
		if (mBundle != null) {
			mSet = mBundle.keySet();
			PowerLog.logIfEnabled("abnormal ", "REFRESH PROTECTED WHITELIST:"
					+ mSet);
		}
		all_check = (PowerCheckBoxPreference) findViewById(R.id.all_check);
		mWhiteListView = (ListView) findViewById(R.id.whitelist);
		goneview = (LinearLayout)findViewById(R.id.goneview);
		mListAdapter = new WhilteListAdapter(this, mRefreshListener);
		mAppCleanHelper = new AppCleanHelper(this, mRefreshListener,
				mListAdapter, getWindow().getDecorView());
		mAppCleanHelper.executeTaskIfNeeded();
		mWhiteListView.setAdapter(mListAdapter);
		mWhiteListView.setOnItemClickListener(new ItemClickListener());
		all_check.setOnClickListener(this);
		findViewById(R.id.return_button).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Alarms are stopped on leaving only when intelligent mode is off and app clean is off
		// (appclean 0).
		if (!mAppAdapter.intelligentMode && mModeInfo.configSettings.smartApp.appclean == 0) {
			ComUtils.stopK7Alarms(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("deepClear","AppDeepClearActivity onResume()");
		// Looked up and re-synced from appclean on every resume, so the box matches the stored
		// value each time the screen returns.
		setttings_app = ((PowerCheckBoxPreference) findViewById(R.id.setttings_app));
		setttings_app.setChecked(mModeInfo.configSettings.smartApp.appclean == 1);
		setttings_app.setOnClickListener(this);
		statusChange();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.return_button:
			finish();
			break;
		case R.id.setttings_app:
			boolean curstatus = !setttings_app.isChecked();
			setttings_app.setChecked(curstatus);
			// Stores the toggled state as 1 or 0, then statusChange shows or hides the list area
			// to match.
			mModeInfo.configSettings.smartApp.appclean = curstatus ? 1 : 0;
			statusChange();
			mLPSReaper.reportCleanWhiteListConfig(setttings_app.isChecked());
			mLPSReaper.reportAlarmWhiteListConfig(setttings_app.isChecked());
			break;
		case R.id.all_check:
			// all_check is toggled right away, but allChanged runs only when UPDATE_LISTVIEW
			// arrives 500 ms later and reads the already toggled state; the dialog covers that
			// wait and the handler dismisses it.
			dialog.show();
			mHandler.sendEmptyMessageDelayed(UPDATE_LISTVIEW, 500);
			all_check.setChecked(all_check.isChecked() ? false : true);
			break;
		default:
			break;
		}
	}
	public void statusChange() {
		if (setttings_app.isChecked()) {
			goneview.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the area's layout space, unlike GONE.
			goneview.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("deepClear", "AppDeepClearActivity onDestroy()");
		if (mListAdapter != null) {
			mListAdapter.destroy();
		}
		mWhiteListView = null;
		// Clears any pending delayed UPDATE_LISTVIEW, so allChanged cannot run after destroy.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void allChanged(boolean isChecked) {
		Log.d("deepClear","AppDeepClearActivity allChanged()");
		int counts = mWhiteListView.getCount();
		boolean updateSuccess = false;
		// The wakeup setting of each row follows its whitelist state, written only after that
		// row's whitelist update succeeds.
		for (int i = 0; i < counts; i++) {
			// Reset for each row so an earlier row's success is not reused. Example: target true
			// and row 3 unchecked, so updateDb(true, 3) runs; if it fails, row 3 keeps its old
			// state and its alarm is left alone. Rows that already match are skipped.
			updateSuccess = false;
			boolean isCurChecked = mListAdapter.isItemChecked(i);
			if (isChecked) {
				if (!isCurChecked) {
					updateSuccess = updateDb(true, i);
				}
			} else if (isCurChecked) {
				updateSuccess = updateDb(false, i);
			}
			if (updateSuccess) {
				upateAppAlarmValue(mListAdapter.getPkgName(i), isChecked,
						AlarmMonitorProvider.AlarmColumns.rtcWakeupEnableColumn);
				mListAdapter.setItemChecked(i, isChecked);
			}
		}
		// A fresh ItemClickListener is used only to reach syncAllCheckState; any row whose update
		// failed leaves all_check unchecked.
		new ItemClickListener().syncAllCheckState();
		mListAdapter.notifyDataChanged();
		Log.d("deepClear","AppDeepClearActivity allChanged() end");
	}

	private void upateAppAlarmValue(String pkg, boolean isChecked,
			String rtcWakeupEnableColumn) {
		// In intelligent mode, updates the row for pkg in the alarm monitor provider with 1 for
		// whitelisted and 0 for not. Otherwise it passes a one-entry policy map to
		// AlarmManagerAdapter, with 0 for whitelisted and 2 otherwise.
		if (mAppAdapter.intelligentMode) {
			ContentResolver resolver = getContentResolver();
			Uri uri = Uri.parse(AlarmMonitorProvider.AlarmColumns.contentUriString + "/"
					+ pkg);
			ContentValues value = new ContentValues();
			value.put(rtcWakeupEnableColumn, isChecked ? 1 : 0);
			Log.d("deepClear", "pkg = " + pkg + ", value = " + value);
			resolver.update(uri, value, null, null);
		} else {
			AlarmManagerAdapter mAlarmAdapter = new AlarmManagerAdapter(
					(AlarmManager) getSystemService(ALARM_SERVICE), this);
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put(pkg, isChecked ? 0 : 2);
			System.out.println("***update alarm pkg = " + pkg + ", do or not = "
					+ (isChecked ? 0 : 2));
			mAlarmAdapter.updatePolicies(map);
		}
	}

	private boolean updateDb(boolean isChecked, int i) {
		String pkg = mListAdapter.getPkgName(i);
		boolean isSucess = false;
		// Both branches write 1 for whitelisted and 0 for not. isWhiteListActive picks which store
		// is written, and the result is that call's success flag.
		if (AppWhiteListUtility.isWhiteListActive()) {// 安全中心的白名单库
			isSucess = AppWhiteListUtility.updateProviderStates(
					AppDeepClearActivity.this, new String[] { pkg },
					isChecked ? 1 : 0);
			if (!isSucess)
				return false;
		} else {
			isSucess = AppWhiteListUtility.setPackagesState(
					AppDeepClearActivity.this, new String[] { pkg },
					isChecked ? 1 : 0);
			if (!isSucess)
				return false;
		}
		return true;
	}

	private class ItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int pos, long id) {
			Log.d("deepClear","AppDeepClearActivity onItemClick()");
			// The target state is the inverse of the row's current state.
			boolean mIsCurChecked = !mListAdapter.isItemChecked(pos);
			boolean isSucess = false;
			String mPkgName = mListAdapter.getPkgName(pos);
			if (AppWhiteListUtility.isWhiteListActive()) {// 采用安全中心的白名单库
				Log.d("deepClear", "AppDeepClearActivity  if(AppWhiteListUtility.isUseSafeCenterWhiteList()) ");
				isSucess = AppWhiteListUtility.updateProviderStates(
						AppDeepClearActivity.this, new String[] { mPkgName },
						mIsCurChecked ? 1 : 0);
			} else {
				Log.d("deepClear", "AppDeepClearActivity else");
				isSucess = AppWhiteListUtility.setPackagesState(
						AppDeepClearActivity.this, new String[] { mPkgName },
						mIsCurChecked ? 1 : 0);
			}
			// The alarm is written before the whitelist result is checked, so the failure branch
			// below writes it back to the previous state and keeps the two in step.
			upateAppAlarmValue(mPkgName, mIsCurChecked, AlarmMonitorProvider.AlarmColumns.rtcWakeupEnableColumn);// 将闹钟设置跟随白名单设置
			if (isSucess) {
				Log.d("deepClear", "AppDeepClearActivity  if (isSucess)");
				mListAdapter.setItemChecked(pos, mIsCurChecked);
				syncAllCheckState();
				mListAdapter.notifyDataChanged();
			} else {
				upateAppAlarmValue(mPkgName, !mIsCurChecked, AlarmMonitorProvider.AlarmColumns.rtcWakeupEnableColumn);// 将闹钟设置跟随白名单设置
				Toast.makeText(AppDeepClearActivity.this,
						R.string.failed_switch_app_state, Toast.LENGTH_SHORT)
						.show();
			}
		}

		private int secondPos = 1;

		// Skips the two title rows; all_check is set only if every app row is checked.
		private void syncAllCheckState() {
			// Example: with 6 rows and the second title at 3, rows 1, 2, 4 and 5 are checked,
			// stopping at the first unchecked one. Every non-title row is cast to
			// WhiteCompareableItem.
			secondPos = mListAdapter.mSecondTitlePosition;
			for (int i = 0; i < mListAdapter.getCount(); i++) {
				if (secondPos != i && i != 0) {
					if (!((WhiteCompareableItem) mListAdapter.getItem(i)).mWhitelistItem.mIsChecked) {
						isAllChecked = false;
						mHandler.sendEmptyMessage(UPDATE_ALL_CHECKBTN);
						return;
					}

				}
			}
			isAllChecked = true;
			mHandler.sendEmptyMessage(UPDATE_ALL_CHECKBTN);
		}
	}

	private class MessageHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			Drawable appIcon;
			switch (msg.what) {
			case MSG_REFRESH_ICON:
				int pos = msg.arg1;
				String mPkgName = (String) msg.obj;
				if (mWhiteListView != null) {
					// Finds the row whose view id equals its position; if no such view is found,
					// nothing happens.
					View view = mWhiteListView.findViewById(pos);
					if (view != null) {
						ImageView mImgView = (ImageView) view
								.findViewById(R.id.item_app_icon);
						appIcon = mListAdapter.getAppIcon(mPkgName);
						if (appIcon != null)
							mImgView.setImageDrawable(appIcon);
					}
				}
				break;
			case UPDATE_LISTVIEW:
				// Reads all_check after onClick has already toggled it, so the new state is
				// applied to every row.
				allChanged(all_check.isChecked());
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case UPDATE_ALL_CHECKBTN:
				all_check.setChecked(isAllChecked);
				break;
			}

		}
	}

	/**
	 * Returns null when the activity was started without the bundle.
	 */
	public Set<String> getRemovedPkg() {
		return mSet;
	}

}
