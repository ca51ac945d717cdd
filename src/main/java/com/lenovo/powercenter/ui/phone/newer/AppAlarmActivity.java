/*
 * Lists apps from the alarm monitor content provider, each with a check box, and offers buttons
 * that set every row's enabled flag at once. onResume closes any earlier cursor and runs
 * loadingData through an AsyncTaskDoing handed to ListLoadAsync, then attaches a content observer
 * and a CursorAdapter. Writes go through the content resolver. The observer's onChange posts
 * HANDLER_MSG_REFRESH so refreshData requeries in place, while the bulk actions post
 * HANDLER_MSG_REFRESH_ALL to rebuild the cursor and adapter. The whitelist toggle is read from
 * mModeInfo in onResume and written back in onPause.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.buonly.alarm.AsyncTaskDoing;
import com.lenovo.powercenter.buonly.alarm.ListLoadAsync;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

import java.util.List;

public class AppAlarmActivity extends SettingBaseActivity implements
		OnClickListener {
	private ListView mAppAlarmListView = null;
	private static final String ASSETS_ALARM_DONT_STOP = "app_alarm_dont_stop";
	private static final String ASSETS_ALARM_ADVISE_NOTSTOP = "app_alarm_advise_notstop";
	private static final String ASSETS_ALARM_ADVISE_STOP = "app_alarm_advise_stop";
	private AlarmCursorAdapter mAlarmCursorAdapter = null;
	private Cursor mCursor = null;
	private AlarmContentObserver mObserver = null;
	private Button mEnableALl = null;
	private Button mDisableAll = null;
	private PowerCheckBoxPreference setttings_app;
	private LinearLayout goneview;
	private PowerCheckBoxPreference all_check;
	private TextView alarm_empty_textview;
	private ProgressBar alarm_loading;
	private static final int HANDLER_MSG_REFRESH = 1000;
	private static final int HANDLER_MSG_REFRESH_ALL = 1001;
	private boolean isAppAlarmWhite = false;

	/**
	 * Built by the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the activity, and both refresh paths run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_MSG_REFRESH:
				refreshData();
				break;
			case HANDLER_MSG_REFRESH_ALL:
				refreshDataAll();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mLPSReaper.reportLaunchAlarmWhiteList();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_monitor_main_2);
		mEnableALl = (Button) findViewById(R.id.selectall);
		mDisableAll = (Button) findViewById(R.id.offall);
		alarm_empty_textview = (TextView) findViewById(R.id.alarm_empty_textview);
		alarm_loading = (ProgressBar) findViewById(R.id.whitelist_loading);
		mAppAlarmListView = (ListView) findViewById(R.id.appalalrlist);
		ImageView mImageView = (ImageView) findViewById(R.id.return_button);
		goneview = (LinearLayout) findViewById(R.id.goneview);
		all_check = (PowerCheckBoxPreference) findViewById(R.id.all_check);
		all_check.setOnClickListener(this);
		setttings_app = (PowerCheckBoxPreference) findViewById(R.id.setttings_app);
		setttings_app.setOnClickListener(this);
		// isAppAlarmWhite is still false at this point; the stored value is applied in onResume.
		setttings_app.setChecked(isAppAlarmWhite);
		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The three lists must exist before any row is bound, since bindView calls contains on
		// each of them; onCreate runs before the adapter is created in onResume.
		initAppAdviseList();
		mEnableALl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes ENABLED 1 to every row. bindView draws rows with ENABLED 1 unchecked.
				updateAll(1);
				mHandler.sendEmptyMessage(HANDLER_MSG_REFRESH_ALL);
			}

		});
		mDisableAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAll(0);
				mHandler.sendEmptyMessage(HANDLER_MSG_REFRESH_ALL);
			}

		});
	}

	private List<String> systemCantDisabledList;
	private List<String> systemNotAdviseDisabledList;
	private List<String> adviseDisabledList;

	/**
	 * Each list holds package names read from one asset file; bindView matches each row's package
	 * against them to choose its tip.
	 */
	private void initAppAdviseList() {
		systemCantDisabledList = ComUtils.readLinesFromAsset(getApplication(),
				ASSETS_ALARM_DONT_STOP);
		systemNotAdviseDisabledList = ComUtils.readLinesFromAsset(getApplication(),
				ASSETS_ALARM_ADVISE_NOTSTOP);
		adviseDisabledList = ComUtils.readLinesFromAsset(getApplication(),
				ASSETS_ALARM_ADVISE_STOP);
	}

	@Override
	protected void onPause() {
		boolean shouldWhiteList = setttings_app.isChecked();
		// Stores the toggle as 1 or 0 in the shared mode settings before the base class pauses.
		mModeInfo.configSettings.smartApp.appclean = (shouldWhiteList) ? 1 : 0;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mModeInfo != null) {
			// Only the value 1 counts as checked. If mModeInfo is null, the last value is kept.
			isAppAlarmWhite = mModeInfo.configSettings.smartApp.appclean == 1;
		}
		setttings_app.setChecked(isAppAlarmWhite);
		// Brings goneview's visibility in line with the toggle that was just restored.
		statusChange();
		// Each resume makes a new query, so the previous cursor's observer is removed and the
		// cursor closed first. An observer that is not registered makes unregisterContentObserver
		// throw IllegalStateException, which is caught here.
		if (mCursor != null) {
			if (mObserver != null) {
				try {
					mCursor.unregisterContentObserver(mObserver);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mObserver = null;
			}
			mCursor.close();
		}
		// mDoingBackground() posts its view changes through runOnUiThread and returns true only when the query
		// found at least one row.
		AsyncTaskDoing mDoingBackground = new AsyncTaskDoing() {
			@Override
			public Boolean mDoingBackground() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alarm_loading.setVisibility(View.VISIBLE);
						alarm_empty_textview.setVisibility(View.GONE);

					}
				});
				loadingData();
				return mCursor.getCount() > 0;
			}

			@Override
			public void onSucc() {
				// The observer is created before the adapter takes the cursor, so provider changes
				// from then on trigger refreshData.
				mObserver = new AlarmContentObserver();
				mCursor.registerContentObserver(mObserver);
				mAlarmCursorAdapter = new AlarmCursorAdapter(
						AppAlarmActivity.this, mCursor);
				mAppAlarmListView.setAdapter(mAlarmCursorAdapter);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alarm_loading.setVisibility(View.GONE);
						alarm_empty_textview.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onFail() {
				// Registers the observer even with no rows, so later inserts trigger a requery. The
				// adapter is set on this path too, so requeried rows are shown.
				mObserver = new AlarmContentObserver();
				mCursor.registerContentObserver(mObserver);
				mAlarmCursorAdapter = new AlarmCursorAdapter(
						AppAlarmActivity.this, mCursor);
				mAppAlarmListView.setAdapter(mAlarmCursorAdapter);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alarm_loading.setVisibility(View.GONE);
						alarm_empty_textview.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		ListLoadAsync asyncLoader = new ListLoadAsync();
		asyncLoader.execute(mDoingBackground);
	}

	/**
	 * newView inflates an empty row, and bindView fills its icon, label, advice tip and check box
	 * from the current cursor row.
	 */
	private final class AlarmCursorAdapter extends CursorAdapter {

		public AlarmCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView pkgImage = (ImageView) view.findViewById(R.id.app_icon);
			TextView pkgLable = (TextView) view
					.findViewById(R.id.app_name);
					TextView pkgLableAdvise=(TextView) view.findViewById(R.id.item_app_tips);
			CheckBox checkView = (CheckBox) view.findViewById(R.id.itemcheck);
			final PackageManager pm = context.getPackageManager();
			final String pkg = cursor.getString(cursor
					.getColumnIndex(AlarmMonitorProvider.Columns.PACKAGE_NAME));
			ApplicationInfo appInfo = null;
			try {
				appInfo = pm.getApplicationInfo(pkg, 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			Log.v("ALARM_MONITOR", "2 pkg:" + pkg + ",pm=" + pm + ",pkgImage="
					+ pkgImage + ",appInfo=" + appInfo);
			// A package that is no longer installed throws NameNotFoundException above, which
			// leaves appInfo null; such rows get the delete icon and a "deleted pkg:" label.
			if (appInfo != null) {
				pkgImage.setImageDrawable(appInfo.loadIcon(pm));
				pkgLable.setText(appInfo.loadLabel(pm));
				// The lists are checked in priority order: don't stop, then not advised, then
				// advised. An app in none of them gets an empty tip.
				if(systemCantDisabledList.contains(appInfo.packageName)){
					pkgLableAdvise.setText(R.string.alarm_dont_stop);
					pkgLableAdvise.setTextColor( getResources().getColor(alarmColorRes(R.string.alarm_dont_stop)));
				}else if(systemNotAdviseDisabledList.contains(appInfo.packageName)){
					pkgLableAdvise.setText(R.string.alarm_dont_advise);
					pkgLableAdvise.setTextColor( getResources().getColor(alarmColorRes(R.string.alarm_dont_advise)));
				}else if(adviseDisabledList.contains(appInfo.packageName)){
					pkgLableAdvise.setText(R.string.alarm_advise);
					pkgLableAdvise.setTextColor( getResources().getColor(alarmColorRes(R.string.alarm_advise)));
				}else{
					pkgLableAdvise.setText("");
				}
			} else {
				pkgImage.setImageResource(android.R.drawable.ic_delete);
				pkgLable.setText("deleted pkg:" + pkg);
				pkgLableAdvise.setText("");
			}

			// ENABLED 1 is drawn unchecked and any other value checked. The raw value goes into
			// the row's tag so the click handler can flip it without reading the cursor again.
			int isChecked = cursor.getInt(cursor
					.getColumnIndex(AlarmMonitorProvider.Columns.ENABLED));
			if (isChecked == 1)
				checkView.setChecked(false);
			else
				checkView.setChecked(true);
			view.setTag(isChecked);

			checkView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox imageView = (CheckBox) v
							.findViewById(R.id.itemcheck);
					boolean isChecked;
					// Flips the tagged value and writes it back. For example, a row with tag 1
					// gets a checked box and tag 0, and writes ENABLED 0 for its package; the
					// provider change then reaches the observer, which requeries.
					if ((Integer) view.getTag() == 1) {
						isChecked = false;
						imageView.setChecked(true);
						view.setTag(0);// 勾选状态
					} else {
						isChecked = true;
						imageView.setChecked(false);
						view.setTag(1);
					}
					upateAppAlarmValue(pkg, isChecked,
							AlarmMonitorProvider.Columns.ENABLED);
				}

			});
		}
		/**
		 * Maps a tip string to its text color: red for dont_stop, yellow for dont_advise, green
		 * for advise, and green for any other id.
		 */
		private int alarmColorRes(int stringid){
			int resId =  R.color.green;
			switch(stringid){
			case R.string.alarm_dont_stop:
				resId =  R.color.red;
				break;
			case R.string.alarm_dont_advise:
				resId =  R.color.yellow;
				break;
			case R.string.alarm_advise:
				resId =  R.color.green;
				break;
			}
			return resId;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attachToRoot false gives the row its layout params without
			// adding it; the list adds the row itself.
			View mView = inflater.inflate(R.layout.alarm_monitor_main_item,
					parent, false);
			return mView;
		}
	}

	/**
	 * Its Handler is created on whatever thread constructs the observer. onChange only posts a
	 * message, so the requery runs on mHandler's thread.
	 */
	private class AlarmContentObserver extends ContentObserver {

		public AlarmContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mHandler.sendEmptyMessage(HANDLER_MSG_REFRESH);
		}
	}

	private void loadingData() {
		// The projection includes _ID, which CursorAdapter requires. There is no selection or sort
		// order, so every row comes back in the provider's default order.
		mCursor = getContentResolver().query(AlarmMonitorProvider.Columns.CONTENT_URI,
				new String[] { AlarmMonitorProvider.Columns._ID,
						AlarmMonitorProvider.Columns.PACKAGE_NAME,
						AlarmMonitorProvider.Columns.ENABLED }, null, null, null);
		Log.v("_fuck", "count = " + mCursor.getCount());
	}

	/**
	 * A null selection on the base URI asks the provider to update every row with the same status.
	 */
	private void updateAll(int status) {
		ContentResolver contentResolver = getContentResolver();
		Uri u = Uri.parse(AlarmMonitorProvider.Columns.CONTENT_URI_STRING);
		ContentValues values = new ContentValues();
		values.put(AlarmMonitorProvider.Columns.ENABLED, status);
		contentResolver.update(u, values, null, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The cursor is closed only when an observer was also set; the finally block closes it
		// even if unregistering throws.
		if (mCursor != null && mObserver != null) {
			try {
				mCursor.unregisterContentObserver(mObserver);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				mCursor.close();
			}
		}
	}

	/**
	 * Replaces the cursor, observer and adapter together, so the list shows the rows written by
	 * the bulk update.
	 */
	private void refreshDataAll() {
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = getContentResolver().query(AlarmMonitorProvider.Columns.CONTENT_URI,
				new String[] { AlarmMonitorProvider.Columns._ID,
						AlarmMonitorProvider.Columns.PACKAGE_NAME,
						AlarmMonitorProvider.Columns.ENABLED }, null, null, null);
		mObserver = new AlarmContentObserver();
		mCursor.registerContentObserver(mObserver);
		mAlarmCursorAdapter = new AlarmCursorAdapter(AppAlarmActivity.this,
				mCursor);
		mAppAlarmListView.setAdapter(mAlarmCursorAdapter);
	}

	/**
	 * requery reruns the query on the same cursor, so the existing adapter only needs to be told
	 * the data changed. A count of 0 leaves the empty text as it was.
	 */
	private void refreshData() {
		if (!mCursor.isClosed()) {
			mCursor.requery();
			if (mAlarmCursorAdapter != null) {
				mAlarmCursorAdapter.notifyDataSetChanged();
			}
			if (mCursor.getCount() > 0) {
				alarm_empty_textview.setVisibility(View.GONE);
			}
		}
	}

	private void upateAppAlarmValue(String pkg, boolean value, String flag) {
		ContentResolver contentResolver = getContentResolver();
		// Adds the package name as a path segment after the base URI, for example
		// CONTENT_URI_STRING + "/com.example.app".
		Uri u = Uri.parse(AlarmMonitorProvider.Columns.CONTENT_URI_STRING + "/" + pkg);
		ContentValues values = new ContentValues();
		values.put(flag, value ? 1 : 0);
		contentResolver.update(u, values, null, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// An unchecked box becomes checked and every row is written 0, and a checked one becomes
		// unchecked and every row is written 1. This matches bindView, which draws 0 as checked.
		case R.id.all_check:
			if (!all_check.isChecked()) {
				all_check.setChecked(true);
				updateAll(0);
			} else {
				all_check.setChecked(false);
				updateAll(1);
			}
			mHandler.sendEmptyMessage(HANDLER_MSG_REFRESH_ALL);
			break;

		case R.id.setttings_app:
			// Flips the toggle here, then updates goneview and reports the new state.
			boolean isWhite = setttings_app.isChecked();
			setttings_app.setChecked(!isWhite);
			statusChange();
			mLPSReaper.reportAlarmWhiteListConfig(setttings_app.isChecked());
			break;
		}

	}

	/**
	 * INVISIBLE keeps goneview's space in the layout, so the list does not shift when the toggle
	 * changes.
	 */
	public void statusChange() {
		if (setttings_app.isChecked()) {
			goneview.setVisibility(View.VISIBLE);
		} else {
			goneview.setVisibility(View.INVISIBLE);
		}
	}
}
