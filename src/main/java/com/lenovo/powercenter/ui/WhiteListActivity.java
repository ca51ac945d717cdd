/*
 * Shows installed launcher apps as a checkable list, split into a user group and, when
 * CLEAR_SYS_APP is set, a system group, where each check mark is that app's white-list state.
 * AppInitTask reads the effective white list and the installed packages off the main thread, sorts
 * them, and hands them to WhilteListAdapter in onPostExecute. The adapter then holds one flat list
 * in which each group is a title row followed by its apps. WhiteListItemClickListener writes
 * changes through AppWhiteListUtility and updates rows only when a write succeeds. getView posts
 * icon requests to RefreshHandler, which loads icons through the adapter's soft-reference cache.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.buonly.action.DefaultValue;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.upgrade.AppCleaner;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.classicmode.tools.AppsStateManager;
import com.lenovo.powercenter.utils.PowerLog;

import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteListActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "WhiteListActivity";
	/**
	 * Background loader; a new instance is created for each run because an AsyncTask can be
	 * executed only once.
	 */
	private AppInitTask mAppInitTask = null;
	/**
	 * Orders app labels by the default locale's rules in WhiteItem.compareTo.
	 */
	private final Collator mCollator = Collator.getInstance();
	private Context mContext = null;
	private TextView mEmptyView = null;
	private RefreshHandler mHandler = null;
	private WhilteListAdapter mListAdapter = null;
	/**
	 * The "what" code for the icon messages that sendRefreshIconMsg posts and RefreshHandler
	 * consumes.
	 */
	private final int MSG_REFRESH_ICON = 1;
	private ListView mWhiteListView = null;
	private final CheckBox mGroupCheckBox = null;

	@Override
	public void onClick(View v) {
		// Only the back button is handled; any other id falls through with no effect.
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whitelist_activity);

		this.mContext = this;
		this.mListAdapter = new WhilteListAdapter();
		this.mWhiteListView = (ListView) this.findViewById(R.id.appslist);
		// The adapter starts empty; rows appear once AppInitTask.onPostExecute fills it.
		this.mWhiteListView.setAdapter(this.mListAdapter);
		this.mWhiteListView.setOnItemClickListener(new WhiteListItemClickListener());
		this.mEmptyView = (TextView) this.findViewById(R.id.empty);

		// Created here on the main thread, so icon messages posted from getView are handled on
		// that same thread.
		this.mHandler = new RefreshHandler();

		this.findViewById(R.id.btnBack).setOnClickListener(this);

		this.executeTaskIfNeeded();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling sets the task's stop state, which the package loop in initAppList checks on
		// every pass, so the scan ends early.
		if (null != this.mAppInitTask) {
			this.mAppInitTask.cancel();
			this.mAppInitTask = null;
		}
		if (null != this.mListAdapter) {
			// destroy() nulls the adapter's lists, after which getCount returns 0 and
			// notifyDataChanged does nothing, so a late callback cannot refresh a torn-down list.
			this.mListAdapter.destroy();
		}
		// RefreshHandler checks this field and skips icon work once it is null.
		this.mWhiteListView = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		PowerLPSReaper.getInstance().onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		PowerLPSReaper.getInstance().onResume(this);
	}

	private void executeTaskIfNeeded() {
		// Starts a task only when none is in state 1 (running); a finished or cancelled task is
		// replaced rather than run again.
		if (null == this.mAppInitTask || !this.mAppInitTask.isRunning()) {
			this.mAppInitTask = new AppInitTask();
			this.mAppInitTask.execute();
		}
	}

	/**
	 * True when every type-2 (system app) row is checked, and also when there are none; drives the
	 * system group's title check box.
	 */
	private boolean isAllSysAppItemChecked() {
		for (WhiteItem whiteItem : this.mListAdapter.mListItems) {
			if ((2 == whiteItem.mWhitelistItem.appType) && !whiteItem.mWhitelistItem.mIsChecked) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same check for type-0 (user app) rows; drives the check box on row 0.
	 */
	private boolean isAllUserAppItemChecked() {
		for (WhiteItem whiteItem : this.mListAdapter.mListItems) {
			if ((0 == whiteItem.mWhitelistItem.appType) && !whiteItem.mWhitelistItem.mIsChecked) {
				return false;
			}
		}
		return true;
	}

	/**
	 * mTaskState goes from 0 to 1 in onPreExecute, to 2 after a successful onPostExecute, and to 3
	 * on cancel(); only 1 counts as running and only 3 stops the scan.
	 */
	private class AppInitTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set when the effective white list comes back null; onPostExecute then shows the failure
		 * text instead of any rows.
		 */
		private boolean isFailedGetWhiteList = false;
		private ProgressBar mLoadingImg = null;
		/**
		 * Created in onPreExecute only when CLEAR_SYS_APP is set; every use of it is guarded by
		 * the same flag.
		 */
		private List<WhiteItem> mSystemAppList = null;
		private int mTaskState = 0;
		private List<WhiteItem> mUserAppList = null;

		public void cancel() {
			this.mTaskState = 3;
			this.cancel(true);
		}

		public boolean isRunning() {
			return this.mTaskState == 1;
		}

		/**
		 * Runs on the worker thread. Builds one WhitelistItem per package that passes the filters
		 * and puts it in the user or system list; appType is 2 when FLAG_SYSTEM is set and 0
		 * otherwise.
		 */
		private void initAppList() {
			final Context context = getApplicationContext();
			PackageManager pkgManager = context.getPackageManager();
			Map<String, Integer> whiteItems = AppWhiteListUtility.getEffectiveWhiteList(context);
			if (null == whiteItems) {
				this.isFailedGetWhiteList = true;
			} else {
				boolean isUseSafeCenter = AppWhiteListUtility.isWhiteListActive();
				List<String> launcherApps = AppCleaner.getLauncherPackages(context);
				List<ApplicationInfo> applicationInfos = pkgManager.getInstalledApplications(0);
				for (ApplicationInfo applicationInfo : applicationInfos) {
					// Checked per package so that cancel() from onDestroy ends the scan part way
					// through the installed apps.
					if (this.isStop()) {
						return;
					}
					String pkgName = applicationInfo.packageName;
					// Only launcher apps are listed, and only those AppCleaner does not treat
					// as clearable system packages.
					if (!launcherApps.contains(pkgName) || AppCleaner.isInWhiteList(pkgName)) {
						continue;
					}

					// Exclude Powercenter itself
					if ("com.lenovo.powercenter".equals(pkgName)) {
						continue;
					}
					// Skip disabled apps
					if(AppsStateManager.isAppDisabled(context, pkgName)){
						continue;
					}
					// An empty label falls back to the package name as the shown name.
					CharSequence appName = pkgManager.getApplicationLabel(applicationInfo);
					WhitelistItem item = new WhitelistItem(TextUtils.isEmpty(appName) ? pkgName : appName.toString(),
							pkgName, ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? 2 : 0);
					// A package starts checked only if it is in the effective white list and
					// either the white list is active or its stored value passes
					// AppState.isWhiteListState.
					if (whiteItems.containsKey(pkgName)
							&& (isUseSafeCenter || AppWhiteListUtility.AppState.isWhiteListState(whiteItems
									.get(pkgName).intValue()))) {
						item.mIsChecked = true;
					}

					// With CLEAR_SYS_APP set, system apps get their own group. Without it, apps
					// that AppCleaner reports as system apps are left out entirely.
					if (DefaultValue.CLEAR_SYS_APP) {

						if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
							this.mSystemAppList.add(new WhiteItem(item));
						} else {
							this.mUserAppList.add(new WhiteItem(item));
						}
					} else {
						if (AppCleaner.isSystemApp(item.mPkgName, WhiteListActivity.this)) {
							PowerLog.d(TAG, item.mAppName + " is System App");
							item = null;
						}
						if (null != item) {
							this.mUserAppList.add(new WhiteItem(item));
						}
					}
				}
			}
		}

		private boolean isStop() {
			return this.mTaskState == 3;
		}

		@Override
		protected Void doInBackground(Void... params) {
			this.initAppList();
			// Sorting after the check states are set puts white-listed apps first in each group,
			// each part ordered by label.
			Collections.sort(this.mUserAppList);
			PowerLog.d(TAG, "USERAPPLIST :"+this.mUserAppList.toString()) ;
			if (DefaultValue.CLEAR_SYS_APP) {
				Collections.sort(this.mSystemAppList);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// onPostExecute does not run after a cancel, so only the spinner is hidden here.
			this.mLoadingImg.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			this.mLoadingImg.setVisibility(View.GONE);
			// Previous rows and cached icons are dropped before the new list is built.
			WhiteListActivity.this.mListAdapter.clear();
			if (this.isFailedGetWhiteList) {
				WhiteListActivity.this.mEmptyView.setVisibility(View.VISIBLE);
				WhiteListActivity.this.mEmptyView.setText(R.string.get_whitelist_failed);
			} else {
				// This empty check applies only with CLEAR_SYS_APP; without it the user title row
				// is shown even when no apps qualify.
				if (DefaultValue.CLEAR_SYS_APP
						&& (this.mSystemAppList.size() == 0 && this.mUserAppList.size() == 0)) {
					WhiteListActivity.this.mEmptyView.setVisibility(View.VISIBLE);
					return;
				}
				WhiteListActivity.this.mEmptyView.setVisibility(View.GONE);

				// Title rows reuse WhitelistItem: the heading text goes in the package-name field,
				// which getView shows for titles, and the type is 1 here and 3 for the system
				// title, so the group loops on types 0 and 2 never match them.
				WhiteItem uItem = new WhiteItem(new WhitelistItem("title", getString(R.string.user_app), 1));
				// The title starts checked and is cleared by the first unchecked app; an empty
				// group leaves it checked.
				uItem.mWhitelistItem.mIsChecked = true;
				for (WhiteItem item : this.mUserAppList) {
					if (!item.mWhitelistItem.mIsChecked) {
						uItem.mWhitelistItem.mIsChecked = false;
						break;
					}
				}
				WhiteListActivity.this.mListAdapter.add(uItem);
				WhiteListActivity.this.mListAdapter.add(this.mUserAppList);
				if (DefaultValue.CLEAR_SYS_APP) {
					WhiteItem sItem = new WhiteItem(new WhitelistItem("title", getString(R.string.sys_app), 3));
					sItem.mWhitelistItem.mIsChecked = true;

					for (WhiteItem item : this.mSystemAppList) {
						if (!item.mWhitelistItem.mIsChecked) {
							sItem.mWhitelistItem.mIsChecked = false;
							break;
						}
					}
					WhiteListActivity.this.mListAdapter.add(sItem);
					WhiteListActivity.this.mListAdapter.add(this.mSystemAppList);
				}

				// Index of the system title: row 0 is the user title, followed by the user apps.
				// With 4 user apps they fill rows 1 to 4 and the system title lands on row 5.
				// Without a system group this points one past the last row, so no row matches it.
				WhiteListActivity.this.mListAdapter.mSecondTitlePosition = this.mUserAppList.size() + 1;
				WhiteListActivity.this.mListAdapter.notifyDataChanged();

				this.mTaskState = 2;

				// 释放内存
				this.mUserAppList.clear();
				// Like the user list cleared above, this only drops the task's references; the
				// adapter's list keeps its own references from addAll, so the shown rows stay.
				if (DefaultValue.CLEAR_SYS_APP) {
					this.mSystemAppList.clear();
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.mTaskState = 1;
			this.mLoadingImg = (ProgressBar) WhiteListActivity.this.findViewById(R.id.progress);
			this.mUserAppList = new ArrayList<WhiteItem>();
			if (DefaultValue.CLEAR_SYS_APP) {
				this.mSystemAppList = new ArrayList<WhiteItem>();
			}
		}

	}

	/**
	 * Row 0 and the row at mSecondTitlePosition toggle a whole group; any other row toggles one
	 * app.
	 */
	private class WhiteListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (position == 0 || WhiteListActivity.this.mListAdapter.mSecondTitlePosition == position) {
				WhiteListActivity.this.mListAdapter.setItemChecked(position,
						!WhiteListActivity.this.mListAdapter.isItemChecked(position));
				// The title's new state becomes the target for every app in its group.
				boolean isAllChecked = (WhiteListActivity.this.mListAdapter.isItemChecked(position));

				String pkgName = "";
				int curAppType = 0;
				// Row 0 governs type-0 user apps; the other title governs type-2 system apps.
				if (position == 0) {
					curAppType = 0;
				} else {
					curAppType = 2;
				}

				for (WhiteItem item : WhiteListActivity.this.mListAdapter.mListItems) {
					// Only apps whose state differs are written, one package per call; a failed
					// write leaves that app's check unchanged.
					if (curAppType == item.mWhitelistItem.appType
							&& (item.mWhitelistItem.mIsChecked != isAllChecked)) {
						pkgName = item.mWhitelistItem.mPkgName;
						boolean isSucess = false;
						// While the white list is active the change goes through
						// updateProviderStates, otherwise through setPackagesState; 1 is sent for
						// checked and 0 for unchecked.
						if (AppWhiteListUtility.isWhiteListActive()) {
							isSucess = AppWhiteListUtility.updateProviderStates(WhiteListActivity.this.mContext,
									new String[] { pkgName }, isAllChecked ? 1 : 0);
						} else {
							isSucess = AppWhiteListUtility.setPackagesState(WhiteListActivity.this.mContext,
									new String[] { pkgName }, isAllChecked ? 1 : 0);
						}
						if (isSucess) {
							item.mWhitelistItem.mIsChecked = isAllChecked;
						}
						PowerLog.d(TAG, "pkgName = " + pkgName + " isChecked = " + isAllChecked);
					}
				}
				WhiteListActivity.this.mListAdapter.notifyDataChanged();
			} else {
				// The target is the inverse of the row's current state; the row itself changes
				// only after the write succeeds.
				boolean isCurChecked = !WhiteListActivity.this.mListAdapter.isItemChecked(position);
				String pkgName = WhiteListActivity.this.mListAdapter.getPkgName(position);

				boolean isSucess = false;
				if (AppWhiteListUtility.isWhiteListActive()) {
					isSucess = AppWhiteListUtility
							.updateProviderStates(WhiteListActivity.this.mContext, new String[] { pkgName },
									isCurChecked ? 1 : 0);
				} else {
					isSucess = AppWhiteListUtility.setPackagesState(WhiteListActivity.this.mContext,
							new String[] { pkgName }, isCurChecked ? 1 : 0);
				}
				PowerLog.d(TAG, "pkgName = " + pkgName + " isCurChecked = " + isCurChecked);
				if (isSucess) {
					WhiteListActivity.this.mListAdapter.setItemChecked(position, isCurChecked);
					// The group title is recomputed after each change: checking the last unchecked
					// user app makes isAllUserAppItemChecked true, so row 0 becomes checked.
					int curAppType = WhiteListActivity.this.mListAdapter.getAppType(position);
					if (curAppType == 0) {
						WhiteListActivity.this.mListAdapter.setItemChecked(0, isAllUserAppItemChecked());
					}
					if (2 == curAppType) {
						WhiteListActivity.this.mListAdapter.setItemChecked(
								WhiteListActivity.this.mListAdapter.mSecondTitlePosition, isAllSysAppItemChecked());
					}
					WhiteListActivity.this.mListAdapter.notifyDataChanged();
				} else {
					// On a failed write the row keeps its old state and only a toast is shown.
					Toast.makeText(WhiteListActivity.this.mContext, R.string.modify_whitelist_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

	}

	/**
	 * Holds a row's name view and check box, stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	private static final class WhiteItemHolder {
		public TextView mAppNameName = null;
		public CheckBox mCheckBox = null;
	}

	/**
	 * Wraps a WhitelistItem so the task's lists can be sorted with Collections.sort.
	 */
	private class WhiteItem implements Comparable<WhiteItem> {

		private WhitelistItem mWhitelistItem = null;

		public WhiteItem(WhitelistItem whitelistItem) {
			this.mWhitelistItem = whitelistItem;
		}

		@Override
		public int compareTo(WhiteItem another) {
			// A null argument sorts after this item.
			if (another == null) {
				return -1;
			}
			// An unchecked item sorts after any checked item. Two items with the same state are
			// ordered by label with the default-locale Collator.
			if (another.mWhitelistItem.mIsChecked && !this.mWhitelistItem.mIsChecked) {
				return 1;
			} else if (this.mWhitelistItem.mIsChecked && !another.mWhitelistItem.mIsChecked) {
				return -1;
			} else {
				return WhiteListActivity.this.mCollator.compare(this.mWhitelistItem.mAppName,
						another.mWhitelistItem.mAppName);
			}
		}

		@Override
		public String toString() {
			// Gives the label used in the debug log of the user list in doInBackground.
			return this.mWhitelistItem.mAppName;
		}
	}

	/**
	 * Owns the flat row list for both groups, the icon cache keyed by package name, and the layout
	 * inflater. After destroy() all three are null and its methods fall back to no-ops or
	 * defaults.
	 */
	private final class WhilteListAdapter extends BaseAdapter {

		/**
		 * Set by onPostExecute to the system title's index; the value 1 is used until then.
		 */
		public int mSecondTitlePosition = 1;

		/**
		 * Soft references let the collector reclaim icons under memory pressure; a cleared entry
		 * is reloaded by getAppIcon.
		 */
		private HashMap<String, SoftReference<Drawable>> mCachedIcons = null;
		private LayoutInflater mInflater = null;
		private List<WhiteItem> mListItems = null;

		public WhilteListAdapter() {
			this.mInflater = (LayoutInflater) WhiteListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mCachedIcons = new HashMap<String, SoftReference<Drawable>>();
			this.mListItems = new ArrayList<WhiteListActivity.WhiteItem>();
		}

		public void add(List<WhiteItem> data) {
			if (null != this.mListItems) {
				this.mListItems.addAll(data);
			}
		}

		public void add(WhiteItem data) {
			if (null != this.mListItems) {
				this.mListItems.add(data);
			}
		}

		public void clear() {
			if (null != this.mListItems) {
				this.mListItems.clear();
			}

			if (null != this.mCachedIcons) {
				Collection<SoftReference<Drawable>> valList = this.mCachedIcons.values();
				for (SoftReference<Drawable> softRef : valList) {
					Drawable drawable = softRef.get();
					if (null != drawable) {
						// Detaches each cached drawable's callback before the cache is emptied, so
						// dropped drawables no longer refer to a view.
						drawable.setCallback(null);
					}
				}
				this.mCachedIcons.clear();
			}
		}

		public void destroy() {
			this.clear();
			this.mListItems = null;
			this.mCachedIcons = null;
			this.mInflater = null;
		}

		/**
		 * Returns the cached icon while its reference still holds; otherwise loads it from the
		 * package manager and caches it. Returns null for an empty name, after destroy(), or when
		 * the package is not found.
		 */
		public Drawable getAppIcon(String pkgName) {
			Drawable drawable = null;

			if (!TextUtils.isEmpty(pkgName) && (null != this.mCachedIcons)) {
				SoftReference<Drawable> softRef = this.mCachedIcons.get(pkgName);
				if (null != softRef) {
					drawable = softRef.get();
					if (null != drawable) {
						return drawable;
					}
				}

				PackageManager pm = getApplicationContext().getPackageManager();
				ApplicationInfo applicationInfo = null;
				try {
					applicationInfo = pm.getApplicationInfo(pkgName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					return drawable;
				}
				softRef = new SoftReference<Drawable>(applicationInfo.loadIcon(pm));
				this.mCachedIcons.put(pkgName, softRef);
				drawable = softRef.get();
			}
			return drawable;
		}

		/**
		 * Returns -1 for a negative position or after destroy().
		 */
		public int getAppType(int itemPos) {
			if (itemPos < 0 || (null == this.mListItems) || (itemPos > this.mListItems.size())) {
				return -1;
			} else {
				return this.mListItems.get(itemPos).mWhitelistItem.appType;
			}

		}

		@Override
		public int getCount() {
			return (null == this.mListItems ? 0 : this.mListItems.size());
		}

		@Override
		public Object getItem(int itemPosition) {
			return ((itemPosition >= 0) && (null != this.mListItems) && (itemPosition <= this.mListItems.size()) ? this.mListItems
					.get(itemPosition) : null);
		}

		@Override
		public long getItemId(int itemPosition) {
			return itemPosition;
		}

		/**
		 * Two view types keep recycled title rows and app rows from being swapped into each
		 * other's positions.
		 */
		@Override
		public int getItemViewType(int position) {
			return (position == 0 || position == this.mSecondTitlePosition) ? 0 : 1;
		}

		public String getPkgName(int itemPos) {
			if (itemPos < 0 || (null == this.mListItems) || (itemPos >= this.mListItems.size())) {
				return "";
			} else {
				return this.mListItems.get(itemPos).mWhitelistItem.mPkgName;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WhiteItemHolder itemHolder = null;
			if (convertView == null) {
				itemHolder = new WhiteItemHolder();
				if (this.mSecondTitlePosition == position || position == 0) {
					convertView = this.mInflater.inflate(R.layout.app_title_item, null);
					itemHolder.mAppNameName = (TextView) convertView.findViewById(R.id.app_title_name);
					itemHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.sel_all_app);
				} else {
					convertView = this.mInflater.inflate(R.layout.white_list_item, null);
					itemHolder.mAppNameName = (TextView) convertView.findViewById(R.id.app_name);
					itemHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.cb_check);
				}
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (WhiteItemHolder) convertView.getTag();
			}
			// The row's id is its position; RefreshHandler finds the row with
			// findViewById(position) to set its icon.
			convertView.setId(position);

			WhitelistItem item = this.mListItems.get(position).mWhitelistItem;
			if (item != null) {
				if (this.mSecondTitlePosition == position || position == 0) {
					// For title rows the package-name field holds the group heading.
					itemHolder.mAppNameName.setText(item.mPkgName);
					if (item.mIsChecked) {
						itemHolder.mCheckBox.setChecked(true);
					} else {
						itemHolder.mCheckBox.setChecked(false);
					}
				} else {
					itemHolder.mAppNameName.setText(item.mAppName);
					if (item.mIsChecked) {
						itemHolder.mCheckBox.setChecked(true);
					} else {
						itemHolder.mCheckBox.setChecked(false);
					}
					// The icon is set later by RefreshHandler instead of being loaded during
					// layout.
					sendRefreshIconMsg(position, item.mPkgName);
				}
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public boolean isItemChecked(int itemPos) {
			if (itemPos < 0 || (null == this.mListItems) || (itemPos > this.mListItems.size())) {
				return false;
			} else {
				return this.mListItems.get(itemPos).mWhitelistItem.mIsChecked;
			}
		}

		/**
		 * Does nothing after destroy(), so a late task result or click does not refresh a
		 * torn-down adapter.
		 */
		public void notifyDataChanged() {
			if ((null != this.mListItems) && (null != this.mCachedIcons) && (null != this.mInflater)) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Out-of-range positions are ignored.
		 */
		public void setItemChecked(int itemPos, boolean isChecked) {
			if (itemPos >= 0 && (null != this.mListItems) && (itemPos < this.mListItems.size())) {
				this.mListItems.get(itemPos).mWhitelistItem.mIsChecked = isChecked;
			}
		}

		private void sendRefreshIconMsg(int position, String pkgName) {
			Message refreshMsg = new Message();
			refreshMsg.what = WhiteListActivity.this.MSG_REFRESH_ICON;
			refreshMsg.arg1 = position;
			refreshMsg.obj = pkgName;
			WhiteListActivity.this.mHandler.sendMessage(refreshMsg);
		}
	}

	/**
	 * appType is 0 for a user app, 1 for the user title, 2 for a system app and 3 for the system
	 * title.
	 */
	private final static class WhitelistItem {

		public String mAppName = "";
		public boolean mIsChecked = false;
		public String mPkgName = "";
		public int appType = 0;

		public WhitelistItem(String appName, String pkgName, int appType) {
			this.mAppName = appName;
			this.mPkgName = pkgName;
			this.appType = appType;
		}
	}

	/**
	 * Runs on the main thread and fills in icons for rows that are still on screen.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_ICON: {
				int position = msg.arg1;
				String pkgName = (String) msg.obj;
				if (WhiteListActivity.this.mWhiteListView != null) {
					// Finds the visible row whose id was set to this position; once that row has
					// scrolled off, this is null and the icon is skipped.
					View view = WhiteListActivity.this.mWhiteListView.findViewById(position);
					if (null != view) {
						ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
						Drawable drawable = WhiteListActivity.this.mListAdapter.getAppIcon(pkgName);
						if (null != drawable) {
							icon.setImageDrawable(drawable);
						}
					}
				}
				break;
			}
			}
		}
	}
}
