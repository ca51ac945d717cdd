/*
 * Feeds whitelist items to a ListView with two row kinds. Group title rows sit at position 0 and
 * at mSecondTitlePosition, and app rows fill every other position. A title row shows the item's
 * package-name field as its label. An app row shows the app name, an alert icon and a checkbox.
 * getView does not set icons; each bound app row asks the RefreshListener to refresh its icon, and
 * getAppIcon serves icons from a soft-reference cache keyed by package name. After destroy() the
 * list, cache and inflater are null, and the guarded methods fall back to defaults.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.util.PowerLog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class WhilteListAdapter extends BaseAdapter {
	/**
	 * One view type for title rows and one for app rows, matching the values from getItemViewType.
	 */
	private static final int ITEM_TYPE_COUNTER = 2;

	/**
	 * Public and settable. getItemViewType and getView both compare positions against it, and the
	 * default of 1 makes the first two rows titles.
	 */
	public int mSecondTitlePosition = 1;

	private Context mContext;

	/**
	 * Soft references let the system reclaim icons under memory pressure. An entry whose icon was
	 * reclaimed is loaded again by getAppIcon.
	 */
	private HashMap<String, SoftReference<Drawable>> mCachedIcons = null;

	private LayoutInflater mInflater = null;

	private List<BaseCompareableItem> mListItems = null;

	/**
	 * Called from getView for each app row bound, with the row's position and package name.
	 */
	public RefreshListener mRefreshListener;

	public WhilteListAdapter(Context c, RefreshListener refreshListener) {
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCachedIcons = new HashMap<String, SoftReference<Drawable>>();
		mListItems = new ArrayList<BaseCompareableItem>();
		mRefreshListener = refreshListener;
	}

	public void add(final List<BaseCompareableItem> list) {
		if (mListItems != null) {
			mListItems.addAll(list);
		}
	}

	public void add(final BaseCompareableItem item) {
		if (mListItems != null) {
			mListItems.add(item);
		}
	}

	public void clear() {
		if (mListItems != null) {
			mListItems.clear();
		}
		if (mCachedIcons != null) {
			Collection<SoftReference<Drawable>> list = mCachedIcons.values();
			for (SoftReference<Drawable> cached : list) {
				Drawable drawable = cached.get();
				if (drawable != null) {
					// Detaches each still-cached drawable from its callback before the cache is
					// emptied.
					drawable.setCallback(null);
				}
			}
			mCachedIcons.clear();
		}
	}

	public void destroy() {
		clear();
		// After this, getCount returns 0, getItem returns null, getAppIcon returns null and
		// notifyDataChanged does nothing.
		mListItems = null;
		mCachedIcons = null;
		mInflater = null;
	}

	public Drawable getAppIcon(final String pkgName) {

		Drawable drawable = null;
		// Returns null for an empty name, after destroy(), or when the package is not installed.
		if (TextUtils.isEmpty(pkgName) || (mCachedIcons == null)) {
			return drawable;
		}
		SoftReference<Drawable> iconCached = mCachedIcons.get(pkgName);
		// A hit whose icon has been reclaimed falls through and is loaded again from the package
		// manager.
		if (iconCached != null) {
			drawable = iconCached.get();
			if (drawable != null) {
				return drawable;
			}
		}
		PackageManager pkg = mContext.getApplicationContext()
				.getPackageManager();
		drawable = null;
		ApplicationInfo appInfo = null;
		try {
			appInfo = pkg.getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return drawable;
		}
		SoftReference<Drawable> iconSoftReferenced = new SoftReference<Drawable>(
				appInfo.loadIcon(pkg));
		mCachedIcons.put(pkgName, iconSoftReferenced);
		drawable = iconSoftReferenced.get();
		return drawable;
	}

	@Override
	public int getCount() {
		return mListItems == null ? 0 : mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		if ((position < 0) || (mListItems == null)
				|| (position >= mListItems.size())) {
			return null;
		}
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply the row positions.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a title row and type 1 an app row. The list reuses a recycled view only for a
		// row of the same type.
		if ((position == 0) || (position == mSecondTitlePosition)) {
			return 0;
		}
		return 1;
	}

	public String getPkgName(int position) {
		if ((position < 0) || (mListItems == null)
				|| (position >= mListItems.size())) {
			// Returns an empty string, not null, for an out-of-range position or after destroy().
			return "";
		}
		return mListItems.get(position).mWhitelistItem.mPkgName;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			// The row kind chosen here must match getItemViewType, because a recycled convertView
			// is assumed to carry the matching ViewHolder.
			if ((mSecondTitlePosition == position) || (position == 0)) {
				convertView = mInflater.inflate(
						R.layout.smart_whitelist_list_group_title, null);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.item_group_name);
			} else {
				convertView = mInflater.inflate(R.layout.smart_whitelist_item,
						null);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.item_app_name);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.item_checkbox);
				holder.alertIcon = (ImageView) convertView
						.findViewById(R.id.img_alert);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row view's id is reset to its current position on every bind, including for recycled
		// views.
		convertView.setId(position);

		BaseListBeanItem beanItem = mListItems.get(position).mWhitelistItem;
		if (beanItem != null) {
			if ((mSecondTitlePosition == position) || (position == 0)) {

				holder.nameView.setText(beanItem.mPkgName);
			} else {
				holder.nameView.setText(beanItem.mAppName);

				if (beanItem.mIsAlert) {
					holder.alertIcon.setVisibility(View.VISIBLE);
				} else {
					holder.alertIcon.setVisibility(View.INVISIBLE);
				}

				if (beanItem.mIsChecked) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

				// Icons are loaded outside this method; the listener receives the position and
				// package name for each app row that is bound.
				mRefreshListener.sendRefreshIconMsg(position, beanItem.mPkgName);
			}
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNTER;
	}

	public boolean isItemChecked(final int position) {
		return (position >= 0) && (mListItems != null)
				&& ( position < mListItems.size())
				&& mListItems.get(position).mWhitelistItem.mIsChecked;
	}

	public boolean isItemAlert(final int position) {
		return (position >= 0) && (mListItems != null)
				&& ( position < mListItems.size())
				&& mListItems.get(position).mWhitelistItem.mIsAlert;
	}

	/**
	 * Skips the notification after destroy(), when any of the three fields is null.
	 */
	public void notifyDataChanged() {
		if ((mListItems != null) && (mCachedIcons != null)
				&& (mInflater != null)) {
			notifyDataSetChanged();
		}
	}

	public void setItemAlert(final int position, boolean isAlert) {
		if ((position >= 0) && (mListItems != null)
				&& ( position < mListItems.size())) {
			mListItems.get(position).mWhitelistItem.mIsAlert = isAlert;
		}
	}

	public void setItemChecked(final int position, boolean isChecked) {
		if ((position >= 0) && (mListItems != null)
				&& ( position < mListItems.size())) {
			mListItems.get(position).mWhitelistItem.mIsChecked = isChecked;
		}
	}

	/**
	 * Stops at the first invalid position, so later valid ones are left alone. With 5 items,
	 * positions {2, 9, 3} update only row 2. The alert flag is always set to the opposite of the
	 * checked flag.
	 */
	public void setItemsAlertAndChecked(Integer[] positions, boolean isChecked) {
		for (int position : positions) {
			if ((position >= 0) && (mListItems != null)
					&& (position < mListItems.size())) {
				PowerLog.logIfEnabled("abnormal ", "position " + position
						+ " refresh isChecked " + isChecked);
				mListItems.get(position).mWhitelistItem.mIsChecked = isChecked;
				mListItems.get(position).mWhitelistItem.mIsAlert = !isChecked;
			} else {
				break;
			}
		}
	}

	private static final class ViewHolder {
		public TextView nameView = null;
		public CheckBox checkBox = null;
		public ImageView alertIcon = null;
	}
}
