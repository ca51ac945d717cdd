/*
 * Shows one row per package stored by AlarmMonitorProvider, with an advice label and a checkbox
 * for its STATUS column, and a toggle for the appclean setting in the activity's mode info.
 * onResume binds the views, reads the three advice lists from assets and starts the first query
 * through ListLoadAsync. Rows write their own STATUS through the provider. Provider changes reach
 * the fragment through AlarmObserver, which posts a message to mHandler. The list-wide buttons and
 * all_check rewrite STATUS for all rows and then rebuild the cursor and adapter from scratch.
 * mCursor, mAlarmCursorAdapter and mObserver are shared by the loader callbacks, the refresh
 * methods and onDestroy.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

import java.util.List;

public class AppAlarmFragment extends BaseAppFragment {
	private static final String ASSETS_ALARM_DONT_STOP = "app_alarm_dont_stop";
	private static final String ASSETS_ALARM_ADVISE_NOTSTOP = "app_alarm_advise_notstop";
	private static final String ASSETS_ALARM_ADVISE_STOP = "app_alarm_advise_stop";
	private static final int HANDLER_MSG_REFRESH = 1000;
	private static final int HANDLER_MSG_REFRESH_ALL = 1001;
	/**
	 * Singleton reporter, used once on create for the launch report and again on each change of
	 * the settings toggle.
	 */
	private StatsReporter mLPSReaper;
	/**
	 * Each list holds package names, one per line of its asset file, and is only read by bindView
	 * to pick a row's advice label.
	 */
	private List<String> adviseDisabledList;
	private List<String> systemCantDisabledList;
	private List<String> systemNotAdviseDisabledList;
	private ListView mAppAlarmListView = null;
	private AppFragmentTabActivity mActivity;
	private AlarmCursorAdapter mAlarmCursorAdapter = null;
	private Cursor mCursor = null;
	private AlarmObserver mObserver = null;
	private PowerCheckBoxPreference setttings_app;
	private Button mEnableALl = null;
	private Button mDisableAll = null;
	private ProgressBar alarm_loading;
	private TextView alarm_empty_textview;
	private LinearLayout goneview;
	/**
	 * Row count of the latest query; while it is 0 a click on all_check does nothing.
	 */
	private int Count = 0;
	private PowerCheckBoxPreference all_check;
	/**
	 * HANDLER_MSG_REFRESH requeries the current cursor in place. HANDLER_MSG_REFRESH_ALL closes it
	 * and builds a new cursor, observer and adapter.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_MSG_REFRESH:
				refreshData();
				break;
			case HANDLER_MSG_REFRESH_ALL:
				refreshDataAll();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Mirrors appclean == 1 from the activity's mode info, and keeps its last value while
	 * mModeInfo is null.
	 */
	private boolean isAppAlarmWhite = false;
	private Context mContext = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Chooses the layout through the inherited layoutId field.
		layoutId = R.layout.alarm_monitor_main_2;
		this.mContext = getActivity();
		mActivity = (AppFragmentTabActivity) getActivity();
		mLPSReaper = StatsReporter.getInstance();
		 mLPSReaper.reportLaunchAlarmWhiteList();
	}

	/**
	 * Reads the asset files again on every call, and onResume calls it on each resume.
	 */
	private void initAppAdviseList() {
		systemCantDisabledList = ComUtils.readLinesFromAsset(mContext,
				ASSETS_ALARM_DONT_STOP);
		systemNotAdviseDisabledList = ComUtils.readLinesFromAsset(mContext,
				ASSETS_ALARM_ADVISE_NOTSTOP);
		adviseDisabledList = ComUtils.readLinesFromAsset(mContext,
				ASSETS_ALARM_ADVISE_STOP);
	}

	public void onResume() {
		super.onResume();
		// Views are looked up from the inherited curView on every resume, so the fields always
		// point at the current view tree.
		mEnableALl = (Button) curView.findViewById(R.id.selectall);
		mDisableAll = (Button) curView.findViewById(R.id.offall);
		alarm_empty_textview = (TextView) curView
				.findViewById(R.id.alarm_empty_textview);
		alarm_loading = (ProgressBar) curView
				.findViewById(R.id.whitelist_loading);
		mAppAlarmListView = (ListView) curView.findViewById(R.id.appalalrlist);
		goneview = (LinearLayout) curView.findViewById(R.id.goneview);
		all_check = (PowerCheckBoxPreference) curView
				.findViewById(R.id.all_check);
		all_check.setOnClickListener(this);
		setttings_app = (PowerCheckBoxPreference) curView
				.findViewById(R.id.setttings_app);
		setttings_app.setOnClickListener(this);
		setttings_app.setChecked(isAppAlarmWhite);
		initAppAdviseList();
		mEnableALl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Writes STATUS 1, which bindView shows as an unchecked box, and then rebuilds the
				// list.
				updateAll(1);
				mHandler.sendEmptyMessage(HANDLER_MSG_REFRESH_ALL);

			}
		});
		mDisableAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Writes STATUS 0, which bindView shows as a checked box.
				updateAll(0);
				mHandler.sendEmptyMessage(HANDLER_MSG_REFRESH_ALL);

			}
		});
		// Without mode info the toggle keeps the value from the previous resume, which is false on
		// the first one.
		if (mActivity.mModeInfo != null){
			isAppAlarmWhite = (mActivity.mModeInfo.configSettings.smartApp.appclean == 1);
		}
		setttings_app.setChecked(isAppAlarmWhite);
		statusChange();
		// Closes the previous resume's cursor before loadingData replaces the field.
		if (mCursor != null) mCursor.close();
		// View changes inside mDoingBackground go through runOnUiThread. It returns true only when
		// the query found at least one row; onFail shows the empty text and hides all_check.
		AsyncTaskDoing mDoingBackground = new AsyncTaskDoing() {

			@Override
			public Boolean mDoingBackground() {

				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						alarm_loading.setVisibility(View.VISIBLE);
						alarm_empty_textview.setVisibility(View.GONE);
						all_check.setVisibility(View.VISIBLE);
					}
				});
				loadingData();
				return mCursor.getCount() > 0;
			}

			@Override
			public void onSucc() {
				// The observer is registered on both outcomes, so a provider change can still
				// refresh a list that started empty.
				mObserver = new AlarmObserver();
				mCursor.registerContentObserver(mObserver);
				mAlarmCursorAdapter = new AlarmCursorAdapter(mContext,mCursor);
				mAppAlarmListView.setAdapter(mAlarmCursorAdapter);
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						alarm_loading.setVisibility(View.GONE);
						alarm_empty_textview.setVisibility(View.GONE);
						all_check.setVisibility(View.VISIBLE);
					}
				});

			}

			@Override
			public void onFail() {
				// No adapter is set here; refreshData tolerates a null adapter.
				mObserver = new AlarmObserver();
				mCursor.registerContentObserver(mObserver);
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						alarm_loading.setVisibility(View.GONE);
						alarm_empty_textview.setVisibility(View.VISIBLE);
						all_check.setVisibility(View.GONE);
					}
				});

			}
		};
		ListLoadAsync mAsyncLoader = new ListLoadAsync();
		mAsyncLoader.execute(mDoingBackground);


	}
	/**
	 * Queries the ID, package name and STATUS columns with no selection or sort order, and records
	 * the row count in Count.
	 */
	private void loadingData(){
		mCursor = mContext.getContentResolver().query(AlarmMonitorProvider.Columns.CONTENT_URI,
				new String[] { AlarmMonitorProvider.Columns.ID,
						AlarmMonitorProvider.Columns.PACKAGE_NAME,
						AlarmMonitorProvider.Columns.STATUS }, null, null,
				null);
		Count = mCursor.getCount();
		Log.v("_fuck","count = " + mCursor.getCount());
	}
	/**
	 * One update on the base URI with no selection, carrying only STATUS = flag. Both list-wide
	 * buttons and all_check use it.
	 */
	private void updateAll(int flag) {
		ContentResolver contentResolver = mContext.getContentResolver();
		Uri uri = Uri.parse(AlarmMonitorProvider.Columns.CONTENT_URI_STRING);
		ContentValues values = new ContentValues();
		values.put(AlarmMonitorProvider.Columns.STATUS, flag);
		contentResolver.update(uri, values, null, null);


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only runs when an observer was registered. The unregister is wrapped so the cursor is
		// closed even if it throws IllegalStateException.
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
	 * Rebuilds everything because updateAll may change every row, whereas refreshData only
	 * requeries the cursor that is already open.
	 */
	private void refreshDataAll() {
		if (mCursor != null) mCursor.close();
		mCursor = mContext.getContentResolver().query(AlarmMonitorProvider.Columns.CONTENT_URI,
				new String[] { AlarmMonitorProvider.Columns.ID,
						AlarmMonitorProvider.Columns.PACKAGE_NAME,
						AlarmMonitorProvider.Columns.STATUS }, null, null,
				null);
		Count = mCursor.getCount();
		mObserver = new AlarmObserver();
		mCursor.registerContentObserver(mObserver);
		mAlarmCursorAdapter = new AlarmCursorAdapter(mContext, mCursor);
		mAppAlarmListView.setAdapter(mAlarmCursorAdapter);
	}

	private void refreshData() {
		// Skips the work once onDestroy or refreshDataAll has closed the cursor; requery reloads
		// the same cursor object.
		if (!mCursor.isClosed()) {
			mCursor.requery();
			if (mAlarmCursorAdapter != null)
				mAlarmCursorAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends the package name to the content URI path, so the update targets that package's row;
	 * true is stored as 1 and false as 0.
	 */
	private void upateAppAlarmValue(String pkgname, boolean isChecked,
			String column) {
		ContentResolver contentResolver = mContext.getContentResolver();
		Uri uri = Uri.parse(AlarmMonitorProvider.Columns.CONTENT_URI_STRING + "/" + pkgname);
		ContentValues values = new ContentValues();
		values.put(column, isChecked ? 1 : 0);
		contentResolver.update(uri, values, null, null);

	}

	/**
	 * Each row shows the app's icon, its label and an advice text colored by getStatusColor.
	 */
	private final class AlarmCursorAdapter extends CursorAdapter {
		public AlarmCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ImageView pkgImage = (ImageView) view
					.findViewById(R.id.app_icon);
			final TextView pkgLable = (TextView) view
					.findViewById(R.id.app_name);
			final TextView pkgLableAdvise = (TextView) view
					.findViewById(R.id.item_app_tips);
			CheckBox checkView = (CheckBox) view.findViewById(R.id.itemcheck);
			ApplicationInfo appInfo = null;
			PackageManager pm = context.getPackageManager();
			// getApplicationInfo throws NameNotFoundException for a package that is not installed;
			// appInfo then stays null and the row is shown as deleted.
			final String pkg = cursor.getString(cursor
					.getColumnIndex(AlarmMonitorProvider.Columns.PACKAGE_NAME));
			try {

				appInfo = pm.getApplicationInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}
			Log.v("ALARM_MONITOR", "2 pkg:" + pkg + ",pm=" + pm + ",pkgImage="
					+ pkgImage + ",appInfo=" + appInfo);
			if (appInfo != null) {
				pkgImage.setImageDrawable(appInfo.loadIcon(pm));
				pkgLable.setText(appInfo.loadLabel(pm));

				// The lists are checked in a fixed order (red "don't stop", then yellow "don't
				// advise", then green "advise"), so a package found in several lists gets the
				// first match.
				if (systemCantDisabledList.contains(appInfo.packageName)) {
					pkgLableAdvise.setText(R.string.alarm_dont_stop);
					pkgLableAdvise.setTextColor(mContext.getResources()
							.getColor(getStatusColor(R.string.alarm_dont_stop)));
				} else if (systemNotAdviseDisabledList
						.contains(appInfo.packageName)) {
					pkgLableAdvise.setText(R.string.alarm_dont_advise);
					pkgLableAdvise
							.setTextColor(mContext
									.getResources()
									.getColor(
											getStatusColor(R.string.alarm_dont_advise)));

				} else if (adviseDisabledList.contains(appInfo.packageName)) {
					pkgLableAdvise.setText(R.string.alarm_advise);
					pkgLableAdvise.setTextColor(mContext.getResources()
							.getColor(getStatusColor(R.string.alarm_advise)));
				} else {
					pkgLableAdvise.setText("");
				}
			} else {
				pkgImage.setImageResource(android.R.drawable.ic_delete);
				pkgLable.setText("deleted pkg:" + pkg);
				pkgLableAdvise.setText("");
			}

			// a stored status of 1 is shown as an unchecked box
			int isChecked = cursor.getInt(cursor
					.getColumnIndex(AlarmMonitorProvider.Columns.STATUS));
			if (isChecked == 1) {
				checkView.setChecked(false);
			} else {
				checkView.setChecked(true);
			}
			// The tag holds the row's current STATUS, so the click listener can toggle without
			// reading the cursor. The listener is replaced on each bind because row views are
			// recycled.
			view.setTag(isChecked);
			checkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox imageView = (CheckBox) v
							.findViewById(R.id.itemcheck);
					boolean flag;
					// Example: the tag is 1 and the box is unchecked; a click checks the box, sets
					// the tag to 0 and writes 0 through upateAppAlarmValue(pkg, false, …).
					if ((Integer) view.getTag() == 1) {
						flag = false;
						imageView.setChecked(true);
						view.setTag(0);
					} else {
						flag = true;
						imageView.setChecked(false);
						view.setTag(1);
					}
					upateAppAlarmValue(pkg, flag,
							AlarmMonitorProvider.Columns.STATUS);

				}

			});
		}
		/**
		 * Maps the two warning strings to red and yellow; any other id, including alarm_advise,
		 * falls through to green.
		 */
		private int getStatusColor(int stringid) {
			int result = R.color.green;
			switch (stringid) {
			case R.string.alarm_dont_stop:
				result = R.color.red;
				break;
			case R.string.alarm_dont_advise:
				result = R.color.yellow;
				break;
			default:
				result = R.color.green;
				break;
			}
			return result;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates a bare row without attaching it; bindView fills it and sets its listener.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.alarm_monitor_main_item,
					parent, false);
			return row;
		}
	}

	/**
	 * The Handler passed to super is created on the thread that constructs the observer, and
	 * onChange only posts a refresh message.
	 */
	private class AlarmObserver extends ContentObserver {
		public AlarmObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mHandler.sendEmptyMessage(HANDLER_MSG_REFRESH);

		}
	}


	@Override
	public void onClick(View v) {

		switch(v.getId()) {
		case R.id.setttings_app : {
			// Flips the toggle, stores it into appclean, shows or hides goneview, and reports the
			// new state.
			boolean curstatus = setttings_app.isChecked();
			curstatus = !curstatus;
			setttings_app.setChecked(curstatus);
			boolean flagWhite = setttings_app.isChecked();
			mActivity.mModeInfo.configSettings.smartApp.appclean = flagWhite ? 1 : 0;
			statusChange();
			mLPSReaper.reportAlarmWhiteListConfig(setttings_app.isChecked());
		}
		break;
		case R.id.all_check :
			// A checked all_check writes STATUS 0 to all rows, matching the checked boxes bindView
			// shows for 0, and an unchecked one writes 1.
			if (Count > 0) {
				all_check.setChecked(!all_check.isChecked());
				if (all_check.isChecked()){
					updateAll(0);
				}else{
					updateAll(1);
				}
				mHandler.sendEmptyMessage(HANDLER_MSG_REFRESH_ALL);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * goneview is made INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	public void statusChange() {
		if (setttings_app.isChecked()) {
			goneview.setVisibility(View.VISIBLE);
		} else {
			goneview.setVisibility(View.INVISIBLE);
		}
	}
}
