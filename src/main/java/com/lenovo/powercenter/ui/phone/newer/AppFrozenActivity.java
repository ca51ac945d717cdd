/*
 * Lists installed apps that may be frozen and lets the user disable or re-enable each one from a
 * checkbox list. AppLoadTask reads three package lists from assets, scans installed apps off the
 * UI thread, drops hidden and protected packages, and gives the rest a rank. It then splits them
 * into user and system groups. Its UI-thread step fills AppListAdapter with a title row before
 * each group and posts MSG_APPNAME_READY, so that MessageHandler sorts both groups. Tapping a row
 * runs a shell "pm disable" or "pm enable" command and flips the row only if that succeeds. Row
 * icons load later through MSG_REFRESH_ICON messages and are kept in a soft-reference cache.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.util.FeatureFlags;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.upgrade.AppCleaner;
import com.lenovo.powercenter.utils.PackageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppFrozenActivity extends Activity implements View.OnClickListener {
	private static final String ASSETS_SYSTEM_CANT_DISABLE = "app_ignored";
	private static final String ASSETS_SYSTEM_NOT_ADVISE_DIABLE = "app_not_disable";
	private static final String ASSETS_ADVISE_DIABLE = "app_advise_disable";

	private static final int MSG_REFRESH_ICON = 0x1;//refresh the icon of one list item
	private static final int MSG_APPNAME_READY = 0x2;//app name and app other info is ready

	private AppLoadTask mAppInitTask = null;//get all app info
	/**
	 * Locale-aware ordering of labels, used by ListEntry once the checked state and the rank are
	 * equal.
	 */
	private final Collator mCollator = Collator.getInstance();

	private TextView mEmptyView = null;
	private ListView mListView = null;
	private AppListAdapter mListAdapter = null;
	private MessageHandler mHandler = null;
	private volatile boolean mIsAppNameMapReady = false;
	private volatile boolean mIsBaseListReady = false;
	private final Object mLockObject = new Object();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_button:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * A row's checked flag means the package is disabled. Title rows carry ALIAS_TITLE as their
	 * package and are ignored, and an out-of-range position yields null, which is ignored too.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
			String targetPackageName = mListAdapter.getPackageName(location);
			if (TextUtils.isEmpty(targetPackageName) || targetPackageName.equals(AppItem.ALIAS_TITLE)) { return; }
			String pkgName = targetPackageName;

			boolean isChecked = !(mListAdapter.isItemChecked(location));

			// The new state is the opposite of the row's flag: an unchecked row builds "pm disable
			// <pkg>" and a checked row builds "pm enable <pkg>".
			String disableOption = (isChecked ? "pm disable " : "pm enable ") + pkgName;
			boolean suResult = ShellUtils.execCommand(
					getApplicationContext(), null, disableOption);

			// The model changes only when the command reports success, so a failed switch leaves
			// the row as it was and only shows a toast.
			if (suResult) {
				mListAdapter.setItemChecked(location, isChecked);
				// notifyIfReady skips the refresh once release() has cleared the adapter's fields.
				mListAdapter.notifyIfReady();

			} else {
				Toast.makeText(getApplicationContext(), R.string.failed_switch_app_state, Toast.LENGTH_SHORT).show();

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.package_manager_list);

		mListAdapter = new AppListAdapter();
		mListView = (ListView) findViewById(R.id.app_list);
		mListView.setAdapter(mListAdapter);
		mHandler = new MessageHandler();

		mEmptyView = (TextView) findViewById(R.id.empty_textview);
		findViewById(R.id.return_button).setOnClickListener(this);
		mListView.setOnItemClickListener(new ItemClickListener());
		// The list stays empty until applyResult runs on the UI thread after the background scan.
		executeTaskIfNeeded();
	}

	@Override
	public void onDestroy() {
		// Cancelling first sets the CANCELING state that loadApps polls, so the scan stops between
		// packages before the lists are cleared.
		if (mAppInitTask != null) {
			mAppInitTask.cancelTask();
			mAppInitTask.clearLists();
			mAppInitTask = null;
		}
		// Queued icon and sort messages read the adapter's item list and icon cache, which
		// release() sets to null just below, so they are removed first.
		mHandler.removePendingMessages();

		if (mListAdapter != null) {
			mListAdapter.release();
		}
		mListView = null;
		mEmptyView = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("NewApi")
	private void executeTaskIfNeeded() {
		// A new task starts only when none exists or the last one is not RUNNING. That state is
		// set in onPreExecute, not when the task is created.
		if (mAppInitTask == null || !mAppInitTask.isRunning()) {
			mAppInitTask = new AppLoadTask();
			// From API 11 onward, executeOnExecutor with the thread pool keeps this task from
			// waiting behind other AsyncTasks on the default serial executor.
			if (Build.VERSION.SDK_INT >= 11) {
				mAppInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				mAppInitTask.execute(new Void[0]);
			}
		}
	}

	private class AppLoadTask extends AsyncTask<Void, Void, Void> {
		private final static int STATE_RUNNING = 1;
		private final static int STATE_DONE = 2;
		private final static int STATE_CANCELING = 3;

		/**
		 * Volatile because cancelTask writes it on the UI thread while the loop in loadApps reads
		 * it on the worker thread.
		 */
		private volatile int state = 0;
		private ProgressBar progressBar;
		private List<ListEntry> systemItems = null;//系统列表
		private List<ListEntry> userItems = null;//用户列表

		@Override
		protected Void doInBackground(Void... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			applyResult(result);
		}

		/**
		 * Called on the UI thread instead of onPostExecute once cancel() was called, so the
		 * spinner is hidden here too.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			progressBar.setVisibility(View.GONE);
			clearLists();
		}

		public void cancelTask() {
			state = STATE_CANCELING;
			// The state is set before cancel(true), so the loop stops at its next package even if
			// the worker ignores the interrupt.
			cancel(true);//interrupt the loading thread if it is running
		}

		public void clearLists() {
			if (userItems != null) {
				userItems.clear();
			}
			if (systemItems != null) {
				systemItems.clear();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			state = STATE_RUNNING;

			progressBar = (ProgressBar) findViewById(R.id.loading);

			// New lists for each run. They are filled only on the worker thread and read in
			// applyResult after doInBackground returns.
			systemItems = new ArrayList<ListEntry>();
			userItems = new ArrayList<ListEntry>();
		}

		public boolean isRunning() {
			return (state == STATE_RUNNING);
		}

		private void loadApps() {
			List<ApplicationInfo> appList = null;
			List<String> systemCantDisabledList = null;
			List<String> systemNotAdviseDisabledList = null;
			List<String> adviseDisabledList = null;
			List<String> installInputMethodsList = null;
			List<String> installLaunchersList = null;
			PackageManager pkgManager = getPackageManager();

			final Context context = getApplicationContext();

			//read configuration files from assets
			systemCantDisabledList = getConfigProtectedAppList(
					getApplication(), ASSETS_SYSTEM_CANT_DISABLE);
			// Each list holds one trimmed package name per asset line. A missing or unreadable
			// asset gives an empty list, so its checks below never match.
			systemNotAdviseDisabledList = getConfigProtectedAppList(
					getApplication(), ASSETS_SYSTEM_NOT_ADVISE_DIABLE);
			adviseDisabledList = getConfigProtectedAppList(getApplication(),
					ASSETS_ADVISE_DIABLE);

			//read installed apps, input methods and launchers
			appList = pkgManager.getInstalledApplications(0);
			// Input method and launcher packages are used further down only to mark system apps as
			// not advised for freezing.
			installInputMethodsList = AppCleaner.getInputMethodPackages(context);
			installLaunchersList = AppCleaner.getHomeLauncherPackages(context);
			for (ApplicationInfo pinfo : appList) {

				// Checked once per package: a cancel leaves whatever was gathered so far in the
				// lists.
				if (isCancelRequested()) {
					break;
				}

				final String pkgName = pinfo.packageName;
				CharSequence appName = pkgManager.getApplicationLabel(pinfo);
				// Apps with no label, or whose label equals the package name, never appear in the
				// list.
				if (TextUtils.isEmpty(appName) || appName.equals(pinfo.packageName)) { continue; }

				// Packages in the ignored asset are skipped first. Packages PackageUtils reports
				// as protected are also skipped, unless the advise-disable asset lists them.
				boolean systemCant = systemCantDisabledList.contains(pkgName);
				if (systemCant) { continue; }
				final boolean definitelyCant = adviseDisabledList.contains(pkgName);
				final boolean mixedCondition = !definitelyCant
						&& PackageUtils.isProtectedPackage(context, pkgName);
				if (mixedCondition) { continue; }
				AppItem appItem = new AppItem(pkgName);
				appItem.label = String.valueOf(appName);//name

				// The row starts checked when PackageUtils reports the package as disabled.
				final boolean enabledState = PackageUtils.isPackageDisabled(
						context, pkgName);
				if (enabledState) {
					appItem.checked = true;
				}

				// A system app on the advise list gets SYSTEM_ADVISE_FRONZEN. One on the
				// not-advise list, or that is an input method or a launcher, gets
				// SYSTEM_DONT_ADVISE_FRONZEN. Any other gets NO_ADVISE.
				final boolean sysApp = (pinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				if (sysApp) {
					if (definitelyCant) {
						appItem.rank = AppItem.SYSTEM_ADVISE_FRONZEN;
					} else {
						final boolean notIn = systemNotAdviseDisabledList.contains(pkgName);
						if (notIn || installInputMethodsList.contains(pkgName) || installLaunchersList.contains(pkgName)) {
							appItem.rank = AppItem.SYSTEM_DONT_ADVISE_FRONZEN;
						} else {
							appItem.rank = AppItem.NO_ADVISE;
						}
					}

					systemItems.add(new ListEntry(appItem));
				} else {
					// A user app can only get USER_ADVISE, if it is on the advise list, or
					// NO_ADVISE.
					if (definitelyCant) {
						appItem.rank = AppItem.USER_ADVISE;
					} else {
						appItem.rank = AppItem.NO_ADVISE;
					}
					userItems.add(new ListEntry(appItem));
				}

			}//for
		}

		private boolean isCancelRequested() {
			return (state == STATE_CANCELING);
		}

		protected Void runInBackground(Void... params) {
			loadApps();
			return null;
		}

		/**
		 * Runs on the UI thread and builds one flat list. With 3 user apps and 5 system apps
		 * shown, the layout is: position 0 user title, 1–3 users, 4 system title (3 + 1), and 5–9
		 * system apps.
		 */
		protected void applyResult(Void result) {
			progressBar.setVisibility(View.GONE);
			// clearData also empties the icon cache, so a rerun does not mix old entries with new
			// ones.
			mListAdapter.clearData();

			if (systemItems.size() == 0 && userItems.size() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
				mListAdapter.notifyDataSetChanged();//only clear data
			} else {
				mEmptyView.setVisibility(View.GONE);

				int userAppCounter = userItems.size();
				if (userAppCounter != 0) {
					mListAdapter
					.addItem(new ListEntry(new AppItem(
							AppItem.ALIAS_TITLE,
							getString(R.string.package_manger_list_type_third))));
					mListAdapter.addItems(userItems);
				}

				// System apps are loaded in every case but are only added when
				// FeatureFlags.autoRotateLock is set.
				if (FeatureFlags.autoRotateLock && systemItems.size() != 0) {
					mListAdapter
					.addItem(new ListEntry(new AppItem(
							AppItem.ALIAS_TITLE,
							getString(R.string.package_manger_list_type_system))));
					mListAdapter.addItems(systemItems);
					// With no user apps the system title is the first row. getView and
					// getItemViewType treat both position 0 and systemTitlePosition as title rows.
					if (userAppCounter == 0) {
						mListAdapter.systemTitlePosition = 0;
					} else {
						mListAdapter.systemTitlePosition = userAppCounter + 1;
					}
				}

				mListAdapter.notifyIfReady();
				// Sorting happens in a later handler pass on the main looper, after this method
				// has returned.
				mHandler.sendEmptyMessage(MSG_APPNAME_READY);
				state = STATE_DONE;

				// addAll copied the entry references into the adapter's own list, so clearing
				// these task lists leaves the displayed rows intact.
				userItems.clear();
				systemItems.clear();
			}

		}//postExecute
	}///appinfo loading

	/**
	 * Created in onCreate on the UI thread, so it is bound to the main looper, and its messages
	 * touch views on that thread.
	 */
	private class MessageHandler extends Handler {
		public void removePendingMessages() {
			removeMessages(MSG_APPNAME_READY);
			removeMessages(MSG_REFRESH_ICON);
		}

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_ICON:
				int position = msg.arg1;
				String packageName = (String) msg.obj;
				if (mListView != null) {
					// getView sets each row's id to its adapter position. A row scrolled out of
					// view or reused for another position is not found here, and the icon request
					// is dropped.
					View view = mListView.findViewById(position);
					if (view != null) {
						ImageView iconView = (ImageView) view.findViewById(R.id.app_icon);
						// Comes from the soft cache or is loaded now. A null icon, such as for an
						// uninstalled package, leaves the current image in place.
						Drawable drawable = mListAdapter.getAppIcon(packageName);
						if (drawable != null) {
							iconView.setImageDrawable(drawable);
						}
					}
				}
				break;
			case MSG_APPNAME_READY:
				mListAdapter.sortItems();
				break;
			default:
				break;
			}
		}//dispatch
	};//handler

	/**
	 * Title rows fill only nameView, and app rows fill all four fields.
	 */
	private static final class ViewHolder {
		TextView nameView = null;
		CheckBox checkBox = null;
		ImageView frozenIcon = null;
		TextView tipsView = null;
	}

	/**
	 * Backs a single flat list in which title rows sit at position 0 and at systemTitlePosition.
	 */
	private final class AppListAdapter extends BaseAdapter {
		/**
		 * Stays 0 when only one group is shown, and then position 0 is the only title row.
		 */
		public int systemTitlePosition = 0;

		private List<ListEntry> items = null;
		/**
		 * Soft references let the garbage collector reclaim icons under memory pressure, and
		 * getAppIcon loads them again on the next request.
		 */
		private HashMap<String, SoftReference<Drawable>> iconCache = null;
		private LayoutInflater inflater = null;
		private Resources resources = null;

		/**
		 * The icon is set after getView returns, when the handler processes this message on the
		 * same UI thread.
		 */
		private void sendIconRequest(int position, String packageName) {
			Message message = new Message();
			message.what = MSG_REFRESH_ICON;
			message.arg1 = position;
			message.obj = packageName;
			mHandler.sendMessage(message);
		}

		public AppListAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			iconCache = new HashMap<String, SoftReference<Drawable>>();
			items = new ArrayList<ListEntry>();
			resources = getResources();
		}

		public void addItem(ListEntry entry) {
			if (items != null) {
				items.add(entry);
			}
		}

		public void addItems(List<ListEntry> objects) {
			if (items != null) {
				items.addAll(objects);
			}
		}

		/**
		 * Drawable callbacks are cleared before the cache is dropped, so cached icons no longer
		 * point back at list views.
		 */
		public void clearData() {
			items.clear();
			Collection<SoftReference<Drawable>> values = iconCache.values();
			for (SoftReference<Drawable> value : values) {
				Drawable icon = value.get();
				if (icon != null) {
					icon.setCallback(null);
				}
			}

			iconCache.clear();
		}

		/**
		 * After this, notifyIfReady returns early, and the position-checked accessors return null
		 * or false.
		 */
		public void release() {
			clearData();

			items = null;
			iconCache = null;
			resources = null;
			inflater = null;
		}

		/**
		 * A live cache hit is returned directly. A miss or a cleared reference reloads the icon
		 * through PackageManager and caches it. An unknown package returns null and caches
		 * nothing.
		 */
		public Drawable getAppIcon(String packageName) {
			Drawable icon = null;
			if (TextUtils.isEmpty(packageName)) { return icon; }

			SoftReference<Drawable> softReference = null;
			softReference = iconCache.get(packageName);

			if (softReference != null) {
				icon = softReference.get();
				if (icon != null) { return icon; }
			}

			PackageManager pm = getApplicationContext().getPackageManager();
			ApplicationInfo info = null;
			try {
				info = pm.getApplicationInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException ex) {
				return icon;
			}

			softReference = new SoftReference<Drawable>(
					info.loadIcon(pm));
			iconCache.put(packageName, softReference);
			icon = softReference.get();
			return icon;
		}

		/**
		 * matching app rank with color
		 * 
		 * @param rank
		 */
		public int getRankColor(int rank) {
			// Returns a color resource id, not a color. USER_ADVISE and SYSTEM_ADVISE_FRONZEN give
			// yellow, DEFAULT gives green, both DONT_ADVISE ranks keep red, and NO_ADVISE or any
			// unknown rank gives black.
			int color = R.color.red;
			switch (rank) {
			case AppItem.USER_ADVISE:
				color = R.color.yellow;
				break;
			case AppItem.DEFAULT:
				color = R.color.green;
				break;
			case AppItem.USER_DONT_ADVISE_FRONZEN:
			case AppItem.SYSTEM_DONT_ADVISE_FRONZEN:
				break;
			case AppItem.SYSTEM_ADVISE_FRONZEN:
				color = R.color.yellow;
				break;
			case AppItem.NO_ADVISE:
				color = R.color.black;
				break;
			default:
				color = R.color.black;
				break;
			}
			return color;
		}

		@Override
		public int getCount() {
			int counter = 0;
			if (items == null) {
				counter = 0;
			} else {
				counter = items.size();
			}
			return counter;
		}

		@Override
		public Object getItem(int position) {
			Object object = null;

			if (position < 0 || items == null || position >= items.size()) {
				object = null;
			} else {
				object = items.get(position);
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getPackageName(int position) {
			String packageName = null;
			if (position < 0 || items == null || position >= items.size()) {
				packageName = null;
			} else {
				packageName = items.get(position).item.pkgName;
			}
			return packageName;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a title and type 1 is an app row, matching getViewTypeCount. ListView then
			// recycles a view only into a row of the same type, so the holder's fields fit.
			return (position != 0 && position != systemTitlePosition) ? 1 : 0;
		}

		public int getRankTips(int rank) {
			// Both advise ranks keep this default tip.
			int tipsId = R.string.package_manager_tips_advise_freeze;
			switch (rank) {
			case AppItem.USER_ADVISE:
			case AppItem.SYSTEM_ADVISE_FRONZEN:
				break;
			case AppItem.DEFAULT:
				tipsId = R.string.package_manager_tips_default;
				break;
			case AppItem.USER_DONT_ADVISE_FRONZEN:
				tipsId = R.string.package_manager_tips_user_dont_advise_freeze;
				break;
			case AppItem.NO_ADVISE:
				tipsId = R.string.package_manager_tips_no_advise;
				break;
			case AppItem.SYSTEM_DONT_ADVISE_FRONZEN:
				tipsId = R.string.package_manager_tips_system_dont_advise_freeze;
				break;
			default:
				tipsId = R.string.package_manager_tips_no_advise;
				break;
			}

			return tipsId;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View convertView = null;
			ViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new ViewHolder();
				boolean isTitle = (systemTitlePosition == position || position == 0);
				if (isTitle) {
					convertView = inflater.inflate(R.layout.package_manager_list_group_title, null);
					viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_group_name);
				} else {
					convertView = inflater.inflate(R.layout.package_manager_list_item, null);

					viewHolder.tipsView = (TextView) convertView.findViewById(R.id.item_app_tips);
					viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
					viewHolder.frozenIcon = (ImageView) convertView.findViewById(R.id.app_icon_frozen);
					viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_app_name);

				}
				convertView.setTag(viewHolder);
			} else {
				convertView = view;
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The MSG_REFRESH_ICON handler uses this id to find the row showing a given position.
			convertView.setId(position);

			AppItem appItem = items.get(position).item;

			boolean isTitle = (systemTitlePosition == position || position == 0);
			if (isTitle) {
				viewHolder.nameView.setText(appItem.label);
			} else {
				int rank = appItem.rank;
				String pkgName = appItem.pkgName;

				viewHolder.tipsView.setText(getRankTips(rank));
				viewHolder.tipsView.setTextColor(resources.getColor(getRankColor(rank)));
				boolean checked = appItem.checked;
				viewHolder.checkBox.setChecked(checked);
				viewHolder.frozenIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
				// Every bind of an app row posts a request, even when the icon is already cached.
				sendIconRequest(position, pkgName);
				String appName = appItem.label;
				if (!TextUtils.isEmpty(appName)) {
					viewHolder.nameView.setText(appName);
				}
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;// group title view and app view
		}

		public boolean isItemChecked(int position) {
			boolean result = false;

			if (position < 0 || items == null || position >= items.size()) {
				result = false;
			} else {
				result = items.get(position).item.checked;
			}
			return result;
		}

		public void notifyIfReady() {
			if (items == null || iconCache == null || inflater == null || resources == null) { return; }

			notifyDataSetChanged();
		}

		public void setItemChecked(int position, boolean isChecked) {
			if (position >= 0 && items != null && position < items.size()) {
				items.get(position).item.checked = isChecked;
			}
		}

		/**
		 * Sorts the entries of the first group and keeps the system title in place.
		 */
		public void sortItems() {
			// Titles are excluded from the sorted ranges. With systemTitlePosition 4 and 10 items,
			// subList views sort positions 1–3 and 5–9 in place, so the titles stay at 0 and 4.
			if (items == null) { return; }
			int size = items.size();
			if (size <= 0) { return; }
			if (systemTitlePosition != 0) {
				Collections.sort(items.subList(1, systemTitlePosition));
				Collections.sort(items.subList(systemTitlePosition + 1, items.size()));
				for (ListEntry entry : items) {
					AppItem appItem = entry.item;
					if (AppItem.ALIAS_TITLE.equals(appItem.pkgName)) {
						if (getString(R.string.package_manger_list_type_system)
								.equals(appItem.label)) {
							// Looks up the system title entry by its label and leaves it in place
							// when it already sits at systemTitlePosition.
							int pos = items.indexOf(entry);

							if (pos != systemTitlePosition) {
								items.remove(entry);
								items.set(systemTitlePosition, entry);

							}
							break;
						}
					}
				}//find system title
			} else {
				// With only one group, every entry after the title at position 0 is sorted.
				Collections.sort(items.subList(1, items.size()));
			}
			notifyIfReady();
		}
	}//adapter

	/**
	 * Rank values also set the sort order: among rows with the same checked state, lower numbers
	 * come first, so USER_ADVISE (0) sorts before SYSTEM_DONT_ADVISE_FRONZEN (5).
	 */
	private static final class AppItem {
		static final int USER_ADVISE = 0;
		static final int DEFAULT = 1;
		static final int USER_DONT_ADVISE_FRONZEN = 2;
		static final int SYSTEM_ADVISE_FRONZEN = 3;
		static final int NO_ADVISE = 4;
		static final int SYSTEM_DONT_ADVISE_FRONZEN = 5;

		static final String ALIAS_TITLE = "title";
		String label = "";
		int rank = DEFAULT;
		boolean checked = false;
		String pkgName = "";

		public AppItem(String packageName) {
			this.pkgName = packageName;
		}

		/**
		 * Setting the package to ALIAS_TITLE is what marks an entry as a header row, and label
		 * holds the text the header shows.
		 */
		public AppItem(String titleName, String appName) {
			this.pkgName = ALIAS_TITLE;
			this.label = appName;
		}
	}

	/**
	 * Orders checked (disabled) rows before unchecked ones, then by ascending rank, then by label
	 * through the collator. For example, two unchecked rows with ranks 3 and 0 put the rank-0 row
	 * first.
	 */
	private class ListEntry implements Comparable<ListEntry> {
		private AppItem item = null;

		public ListEntry(AppItem appItem) {
			this.item = appItem;
		}

		public int compareWith(ListEntry another) {
			int ret = -1;

			// A null argument also gives -1, placing this entry before it.
			if (another != null) {
				boolean isOtherChecked = another.item.checked;
				boolean isChecked = item.checked;
				if (isOtherChecked && !isChecked) {
					ret = 1;
				} else if (!isOtherChecked && isChecked) {
					ret = -1;
				} else {
					int rank = item.rank;
					int othersRank = another.item.rank;
					if (othersRank < rank) {
						ret = 1;
					} else if (othersRank > rank) {
						ret = -1;
					} else {
						ret = mCollator.compare(item.label,
								another.item.label);
					}
				}
			} else {
				ret = -1;
			}
			return ret;
		}

		@Override
		public int compareTo(ListEntry another) {
			return compareWith(another);
		}
	}

	/**
	 * Reads the named asset as one trimmed entry per line, so a blank line becomes an empty-string
	 * entry. Any IOException, including a missing asset, discards a partial read and returns an
	 * empty list.
	 */
	private static List<String> getConfigProtectedAppList(Context context,
			String file) {
		BufferedReader reader = null;
		List<String> list = new ArrayList<String>();
		try {
			reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(file)));
			String line = null;
			while ((line = reader.readLine()) != null) {
				list.add(line.trim());
			}
		} catch (IOException e) {

			list = new ArrayList<String>(0);
		} finally {
			if (reader != null) {
				try {
					// A failure to close is only logged, and the list already read is still
					// returned.
					reader.close();
				} catch (IOException ex) {
					PowerLog.logException(ex.toString());
				}
			}
		}
		return list;
	}

}
