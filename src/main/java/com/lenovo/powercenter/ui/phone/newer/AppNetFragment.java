/*
 * Shows the installed apps that hold the INTERNET permission, each with a checkbox whose state is
 * stored in a PackageStore. It also has a master switch that writes smartCut.net into the host
 * activity's mode settings, and a select-all box. onResume rebuilds the list from the package
 * manager and the stored package list, then posts a Handler message to sync the select-all box.
 * Row clicks and the select-all path both go through updateAppPortected, which updates the
 * in-memory list and the store together, and both then recompute the select-all state. The
 * select-all path runs on a 500 ms delayed message behind a progress dialog.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.network.PackageStore;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppNetFragment extends BaseAppFragment {
	PackageManager pm = null;
	private AppListAdapter adapter = null;
	/**
	 * Row data maps with keys icon, appName, packageName and check; refreshApplistData refills
	 * this same list in place, with protected apps first.
	 */
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	/**
	 * Checked state per row, index-aligned with items; the adapter holds this same list object.
	 */
	ArrayList<Boolean> selected = new ArrayList<Boolean>();
	private static final String TAG = "AppNetActivity";
	com.lenovo.powercenter.network.PackageStore dbController = null;
	/**
	 * In-memory copy of the stored protected packages, loaded in onResume and kept in step with
	 * the store by updateAppPortected.
	 */
	ArrayList<String> protectedPackageList = new ArrayList<String>();
	private boolean isAppNetWhite = false;
	private static final int UPDATE_LISTVIEW = 10;
	private static final int UPDATE_ALL_CHECKBTN = 20;

	private final int MSG_REFRESH_ICON = 1;

	private UpdateHandler mHandler = null;
	private PowerCheckBoxPreference all_check;
	private ListView lv;
	private LinearLayout goneview;
	private ProgressDialog dialog;
	/**
	 * Result of the last select-all scan or bulk change; the Handler reads it when it sets the
	 * select-all box.
	 */
	private boolean isAllChecked = false;
	private Context mContext = null;
	private PowerCheckBoxPreference setttings_app;
	private TimeOutCutFragmentTabActivity mActivity;
	private StatsReporter mLPSReaper;

	/**
	 * Two click targets: the master switch and the select-all box.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.setttings_app:
			// The box is toggled by hand here; its new state becomes smartCut.net as 1 or 0 before
			// the panel is shown or hidden and the change is reported.
			setttings_app.setChecked(!setttings_app.isChecked());
			boolean isChecked = setttings_app.isChecked();
			mActivity.mModeInfo.configSettings.smartCut.net = (isChecked) ? 1: 0;
			statusChange();
			mLPSReaper.reportNWShutdownWhiteListConfig(setttings_app.isChecked());
			break;
		case R.id.all_check:
			// The dialog is non-cancelable, and the bulk change is deferred by 500 ms; the Handler
			// then reads the flipped box and dismisses the dialog.
			dialog.show();
			all_check.setChecked(all_check.isChecked() ? false : true);
			mHandler.sendEmptyMessageDelayed(UPDATE_LISTVIEW, 500);
			break;
		}
	}

	/**
	 * Applies isCheck to every row, but writes only rows whose state differs: select-all over rows
	 * [true,false] writes just the second package. It then rebuilds the list, which re-sorts the
	 * rows from the updated protected list.
	 */
	public void allChanged(boolean isCheck) {
		final int counts = lv.getCount();
		for (int position = 0; position < counts; ++position) {
			final boolean isItemChecked = selected.get(position);
			Log.i(TAG, " position = " + position + "isItemChecked = "
					+ isItemChecked);
			final String packagename = (String) items.get(position).get(
					"packageName");

			if (isCheck) {
				if (!isItemChecked) {
					updateAppPortected(packagename, true);
				}
			} else {
				if (isItemChecked) {
					updateAppPortected(packagename, false);
				}
			}
			lv.setItemChecked(position, isCheck);
		}
		isAllChecked = isCheck;

		refreshApplistData();
	}

	/**
	 * The loading dialog is created once per fragment; setCancelable(false) keeps it up until the
	 * UPDATE_LISTVIEW message dismisses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.net_network_main;
		mContext = getActivity();
		mActivity = (TimeOutCutFragmentTabActivity) getActivity();
		mLPSReaper = StatsReporter.getInstance();
		mLPSReaper.reportLaunchNWShutdownWhiteList();
		dialog = new ProgressDialog(mContext);
		dialog.setProgress(0);
		dialog.setMessage(getResources().getString(R.string.progress_loading));
		dialog.setCancelable(false);

	}

	/**
	 * Order matters: pm and dbController must exist before refreshApplistData, mHandler before
	 * reflashAllCheckBox, and goneview before statusChange. Views, handler and store are fetched
	 * again on each resume, so the list reflects apps that changed while paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setttings_app = (PowerCheckBoxPreference) curView.findViewById(R.id.setttings_app);
		setttings_app.setOnClickListener(this);
		all_check = (PowerCheckBoxPreference) curView.findViewById(R.id.all_check);
		all_check.setOnClickListener(this);
		mHandler = new UpdateHandler();
		lv = (ListView) curView.findViewById(R.id.mylistview);
		pm = mContext.getPackageManager();
		dbController = new PackageStore(mContext);
		protectedPackageList = dbController.getPackages();
		Log.d(TAG, "protectedPackageList:" + protectedPackageList.toString());
		/**
		 * 根据相关参数，重建数据，然后刷新列表
		 */
		refreshApplistData();
		reflashAllCheckBox();
		goneview = (LinearLayout) curView.findViewById(R.id.goneview);
		setttings_app.setChecked(mActivity.mModeInfo.configSettings.smartCut.net == 1);
		statusChange();
	}

	/**
	 * INVISIBLE rather than GONE keeps the panel's space in the layout when the switch is off.
	 */
	public void statusChange() {
		if (setttings_app.isChecked()) {
			goneview.setVisibility(View.VISIBLE);
		} else {
			goneview.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 将受保护的项放在前面，未受保护的项放在后面。 查询应用入口：
	 * 由当前查询所得所有应用中，查询 有权限的 且未禁用 且 非系统应用的应用 查询应用的packageName 保护状态
	 * 如果是true，装入应用列表的前面，如果是false 装入应用列表的后面。
	 */
	private void refreshApplistData() {
		// The lists are cleared in place because the adapter holds references to these same
		// objects.
		items.clear();
		selected.clear();
		ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
		ArrayList<Boolean> selected_temp = new ArrayList<Boolean>();

		// Flag 0 requests no extra PackageInfo fields; only applicationInfo is read below.
		final List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (PackageInfo pi : packs) {
			/** 筛选有联网权限的加入列表 */
			if (!checkAppPermission(pi.applicationInfo.packageName)) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();

			if (((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					|| ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
					|| "com.lenovo.powercenter".equals(pi.applicationInfo.packageName)
					|| (!pi.applicationInfo.enabled)) {
				// 跳过系统应用、本应用及已禁用的应用
				continue;
			} else {
				map.put("icon", pi.applicationInfo.loadIcon(pm));
				map.put("appName", pi.applicationInfo.loadLabel(pm));
				map.put("packageName", pi.applicationInfo.packageName);
				boolean check = checkAppPortected(pi.applicationInfo.packageName);
				// Protected apps go straight into items and the rest into temp, so after the loop
				// the order is protected apps, then the others, each group in the package
				// manager's order.
				if (check) {
					map.put("check", true);
					items.add(map);
					selected.add(true);
				} else {
					map.put("check", false);
					temp.add(map);
					selected_temp.add(false);
				}

			}
		}
		if (!temp.isEmpty()) {
			items.addAll(temp);
			selected.addAll(selected_temp);
		}

		// A new adapter is set on each rebuild; listviewCountIs0 then hides the select-all box
		// when no app qualifies.
		adapter = new AppListAdapter(mContext, items, selected);
		lv.setAdapter(adapter);

		listviewCountIs0();
	}

	/**
	 * Keeps the in-memory list and the store in step. It adds only when the package is absent, so
	 * repeated checks add no duplicate, and it removes every copy before one store removal. A
	 * request that matches the current state does nothing, and a null package name throws.
	 */
	public void updateAppPortected(String packageName, boolean check) {
		Log.d(TAG, "updateAppPortected:packageName:" + packageName + " , check,:" + check);
		if (packageName == null) {
			throw new IllegalArgumentException("packageName is null");
		}
		if (check && !protectedPackageList.contains(packageName)) {
			protectedPackageList.add(packageName);
			dbController.addPackage(packageName);
		} else if (!check && protectedPackageList.contains(packageName)) {
			while (protectedPackageList.contains(packageName)) {
				protectedPackageList.remove(packageName);
			}
			dbController.removePackage(packageName);
		}
	}

	/**
	 * 检查该应用是否有联网权限
	 * 
	 * @param packageName
	 * @return
	 */
	public boolean checkAppPermission(String packageName) {
		if (packageName == null) {
			throw new IllegalArgumentException("packageName is null");
		}
		int value = pm.checkPermission(Manifest.permission.INTERNET,
				packageName);

		// Only a granted INTERNET permission counts; any other result keeps the app out of the
		// list.
		return (value == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * 查询该应用是否被保护
	 * 
	 * @param packageName
	 * @return
	 */
	public boolean checkAppPortected(String packageName) {
		if (packageName == null) {
			throw new IllegalArgumentException("packageName is null");
		}
		boolean check = false;

		// A null or empty list means no app is protected.
		if (protectedPackageList == null || protectedPackageList.size() < 1) {
			check = false;
		} else {
			if (protectedPackageList.contains(packageName)) {
				check = true;
			}
		}
		return check;
	}

	/**
	 * 每当做了一次点击动作，即onclick方法执行。就反顾性地，全量地检查一次listview状态。 如果元素全部都为true
	 * 就勾选总选框，否则取消勾选。 使用Handler,发送消息，修改勾否。
	 */
	private void reflashAllCheckBox() {
		// Example: selected [true,false,true] stops at index 1 and posts false. An empty list
		// skips the loop and posts true, while listviewCountIs0 has already hidden the box.
		for (int i = 0; i < lv.getCount(); i++) {
			if (!selected.get(i)) {
				isAllChecked = false;
				mHandler.sendEmptyMessage(UPDATE_ALL_CHECKBTN);
				return;
			}
		}
		isAllChecked = true;
		mHandler.sendEmptyMessage(UPDATE_ALL_CHECKBTN);
	}

	/**
	 * Messages are handled on the thread that created this Handler in onResume, so the view
	 * updates below run there.
	 */
	private class UpdateHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ALL_CHECKBTN:
				all_check.setChecked(isAllChecked);
				break;
			case UPDATE_LISTVIEW:
				// The box has already been flipped in onClick, so the bulk change matches the
				// state the user chose.
				allChanged(all_check.isChecked());
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			}
		}
	}

	/**
	 * Hides the select-all box when the list has no rows, and shows it otherwise.
	 */
	private void listviewCountIs0() {
		final int counts = lv.getCount();
		if (counts == 0) {
			all_check.setVisibility(View.GONE);
		} else {
			all_check.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds rows from the fragment's items and selected lists, which are passed in by reference,
	 * not copied.
	 */
	final class AppListAdapter extends BaseAdapter {
		private ArrayList<Boolean> selected = new ArrayList<Boolean>();
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, Object>> items;

		public AppListAdapter(Context context,
				ArrayList<HashMap<String, Object>> items,
				ArrayList<Boolean> selected) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			this.selected = selected;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row brings its ViewHolder in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.net_applist_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				holder.appName = (TextView) convertView
						.findViewById(R.id.app_name);
				holder.description = (TextView) convertView
						.findViewById(R.id.app_discription);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.itemcheck);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.mlayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.icon.setImageDrawable((Drawable) items.get(position).get(
					"icon"));
			holder.appName.setText((CharSequence) items.get(position).get("appName"));
			final String packageName = (String) items.get(position).get(
					"packageName");
			// The package name serves as the row's description text.
			holder.description.setText(packageName);
			final boolean check = selected.get(position);
			if (check) {
				Log.d(TAG, "getView. check == true,position():" + position);
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			// A new listener is attached on every bind, so it captures this position and package
			// name and replaces the one left from the row's earlier use.
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles from the list state rather than the checkbox, then persists the
					// change and checks again whether all rows are now checked.
					CheckBox chbox = (CheckBox) v.findViewById(R.id.itemcheck);
					boolean changeTo;
					if (selected.get(position)) {
						changeTo = false;
						chbox.setChecked(false);
						selected.set(position, false);
						Log.d(TAG, "getView.onClick ,position():"+ position + " ,checkfalse");
					} else {
						changeTo = true;
						chbox.setChecked(true);
						selected.set(position, true);
						Log.d(TAG, "getView.onClick ,position():"+ position + " ,checktrue");
					}
					updateAppPortected(packageName, changeTo);
					AppNetFragment.this.selected.set(position, changeTo);

					reflashAllCheckBox();
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in the row's tag.
	 */
	final class ViewHolder {
		public ImageView icon;
		public TextView appName;
		public TextView description;
		public CheckBox checkBox;
		public LinearLayout layout;
	}
}
