/*
 * Lists installed apps in a user section and a system section, ranked by how advisable disabling
 * them is, and runs pm disable or pm enable through ShellUtils when a row is tapped. onCreate
 * starts two AsyncTasks together: AppInitTask builds the ranked rows and AppLabelTask fills
 * mAppNameMap with labels. The two tasks meet on mLockObject, so MSG_APPNAME_READY is posted only
 * after both finish, and the handler then names, prunes and sorts the rows. Icons load lazily
 * through MSG_REFRESH_ICON messages posted from getView. Disabling an enabled app first shows
 * dialog 1000 unless the is_package_dialog_show preference is set.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.upgrade.AppCleaner;
import com.lenovo.powercenter.classicmode.tools.AppsStateManager;
import com.lenovo.powercenter.utils.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageManagerActivity extends Activity implements OnClickListener {

  private static final String TAG = "PkgManager";

  /**
   * Asset file names read by getConfigProtectedAppList, one package name per line. Packages in the
   * first are left out of the list, those in the second get rank 0 or 3, and system packages in
   * the third get rank 5.
   */
  private static final String ASSETS_SYSTEM_CANT_DISABLE = "app_ignored";
  private static final String ASSETS_ADVISE_DIABLE = "app_advise_disable";
  private static final String ASSETS_SYSTEM_NOT_ADVISE_DIABLE = "app_not_disable";

  /**
   * Holds the tapped row's adapter view, view, position and id while the confirmation dialog is
   * open, so the dialog's OK button can replay the click; being static, it is shared by every
   * instance of the activity.
   */
  private static AdapterViewData adapterviewdata= new AdapterViewData();

  /**
   * Wraps an AppItem with the order used by updateList: enabled (unchecked) rows before disabled
   * ones, then lower rank first, then app name by mCollator.
   */
  private final class AppComparableItem implements Comparable<AppComparableItem> {

    private AppItem mAppItem = null;

    public AppComparableItem(AppItem item) {
      mAppItem = item;
    }

    @Override
    public int compareTo(AppComparableItem another) {
      // A null argument leaves -1, so this item sorts first.
      int ret = -1;
      if (another != null) {
        boolean otherChecked = another.mAppItem.mIsChecked;
        boolean item1Checked = this.mAppItem.mIsChecked;
        if (otherChecked && !item1Checked) {
          ret = -1;
        } else if (!otherChecked && item1Checked) {
          ret = 1;
        } else {
          // Positive when this rank is lower; e.g. this rank 0 against rank 2 gives 2 and ret
          // stays -1, so this item comes first, while rank 4 against rank 3 gives -1 and ret
          // becomes 1.
          int rankCompareTo = another.mAppItem.mAppRank - this.mAppItem.mAppRank;
          if (rankCompareTo < 0) {
            ret = 1;
          } else if (rankCompareTo == 0) {
            // Equal ranks fall back to the locale-aware collator on app names.
            ret = mCollator.compare(this.mAppItem.mAppName, another.mAppItem.mAppName);
          }
        }
      }
      return ret;
    }

  }

  /**
   * One list row: a package with its label, its rank and whether it is currently disabled.
   * initAppList sets rank 0 or 2 for user apps and 3, 4 or 5 for system apps. Section headers
   * reuse this type with package name "title" and the header text as name.
   */
  private static final class AppItem {
    String mAppName;
    String mPkgName;
    int mAppRank;
    boolean mIsChecked;

    public AppItem(String pkgName) {
      mAppName = "";
      // Rank 1 is the default; header rows built with the two-argument constructor keep it.
      mAppRank = 1;
      mIsChecked = false;
      mPkgName = pkgName;
    }

    public AppItem(String pkgName, String appName) {
      mAppName = "";
      mAppRank = 1;
      mIsChecked = false;
      mPkgName = pkgName;
      mAppName = appName;
    }

    /**
     * 获取是否为用户应用
     */
    public static boolean isUserApp(int adviseLevel) {
      // Ranks 0 to 2 count as user apps. initAppList gives non-system apps rank 0 or 2.
      return adviseLevel <= 2 ? true : false;
    }

  }

  /**
   * Caches the child views of one recycled row; header rows fill only mAppName, taken from the
   * title view.
   */
  private static final class AppItemHolder {
    /** 应用名称文本控件 */
    TextView mAppName;
    /** 应用名称文本控件上标注描述文本控件 */
    TextView mTips;
    /** 应用冻结图标控件 */
    ImageView mFrozenIcon;
    /** 标记冻结勾选控件 */
    CheckBox mCheckBox;

    public AppItemHolder() {
      mAppName = null;
      mTips = null;
      mFrozenIcon = null;
      mCheckBox = null;
    }
  }

  /**
   * Backs the ListView with one flat list: a header at index 0, a second header at
   * mSecondTitlePosition when both sections exist, and app rows everywhere else. It also owns the
   * icon cache and posts icon-load messages to mHandler.
   */
  private final class AppListAdapter extends BaseAdapter {

    /** 本对象所关联的列表 */
    private List<AppComparableItem> mAppList;

    /** 应用图标缓存区 */
    private HashMap<String, SoftReference<Drawable>> mCachedIcons;

    /** 获取布局文件填充器 */
    private LayoutInflater mInflater;

    /** 设备资源对象 */
    private Resources mRes;

    /** 第二个标题的起始位置（第一个永远是0） */
    public int mSecondTitlePosition;

    public AppListAdapter() {
      // Stays 0 until onPostExecute sets it; 0 means there is no second header, and position 0 is
      // treated as a header in any case.
      mSecondTitlePosition = 0;
      mAppList = null;
      mCachedIcons = null;
      mInflater = null;
      mRes = null;
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mCachedIcons = new HashMap<String, SoftReference<Drawable>>();
      mAppList = new ArrayList<AppComparableItem>();
      mRes = getResources();
    }

    public void add(AppComparableItem item) {
      if (mAppList != null) {
        mAppList.add(item);
      }
    }

    /**
     * Appends the given list in order; onPostExecute follows each header with its section's items
     * this way.
     */
    public void add(List<AppComparableItem> appList) {
      if (mAppList != null) {
        mAppList.addAll(appList);
      }
    }

    /**
     * Empties the rows and the icon cache; onPostExecute calls it before rebuilding, so
     * repopulating starts from an empty list.
     */
    @SuppressWarnings("deprecation")
    public void clear() {
      mAppList.clear();

      // 清空应用缓存的图标
      Collection<SoftReference<Drawable>> iconsCacheCollection = mCachedIcons.values();
      for (SoftReference<Drawable> softReference : iconsCacheCollection) {
        Drawable tempDrawable = softReference.get();
        if (tempDrawable != null) {
          // Detaches each still-cached drawable from the view it last drew into, so the cached
          // icons stop referring to list rows.
          tempDrawable.setCallback(null);
        }
      }

      mCachedIcons.clear();
    }

    /**
     * Clears everything, then nulls each field; getCount then returns 0, add does nothing and
     * notifyDataChanged skips the notify.
     */
    public void destroy() {
      clear();
      mAppList = null;
      mCachedIcons = null;
      mRes = null;
      mInflater = null;
    }

    /**
     * Returns the package icon from a soft-reference cache keyed by package name. On a miss, or
     * when the reference was cleared, it loads the icon from PackageManager. An empty name or an
     * unknown package gives null, and RefreshHandler then leaves the image as it is.
     */
    public Drawable getAppIcon(String pkgName) {
      if (TextUtils.isEmpty(pkgName)) {
        return null;
      }
      // 检查缓存区是否有数据
      SoftReference<Drawable> iconReference = mCachedIcons.get(pkgName);
      if (iconReference != null) {
        Drawable icon = iconReference.get();
        if (icon != null) {
          // 本次使用的是缓存中的数据,没用新添加数据,则直接返回
          return icon;
        }
      }
      // 缓存区没找到,需要添加新数据
      PackageManager pm = getApplicationContext().getPackageManager();
      ApplicationInfo appInfo;
      try {
        appInfo = pm.getApplicationInfo(pkgName, 0);
      } catch (NameNotFoundException e) {
        return null;
      }

      // The soft reference lets the garbage collector drop icons under memory pressure; the next
      // lookup reloads them.
      SoftReference<android.graphics.drawable.Drawable> newIconRef = new SoftReference<Drawable>(
          appInfo.loadIcon(pm));
      mCachedIcons.put(pkgName, newIconRef);
      return newIconRef.get();
    }

    /**
     * Maps a rank to the colour of the row's tip text. Ranks 0 and 3 share the advise colour, 2
     * and 5 share the disable colour, 1 has its own, and 4 or any other value use the
     * system-installed colour.
     */
    public int getColorResId(int rank) {
      int resId = R.color.btn_package_disable;
      switch (rank) {
      case 0:
        resId = R.color.btn_package_disable_advise;
        break;
      case 1:
        resId = R.color.btn_package_system_uninstallable;
        break;
      case 2:
        resId = R.color.btn_package_disable;
        break;
      case 3:
        resId = R.color.btn_package_disable_advise;
        break;
      case 4:
        resId = R.color.btn_package_system_installed;
        break;
      case 5:
        resId = R.color.btn_package_disable;
        break;
      default:
        resId = R.color.btn_package_system_installed;
        break;
      }
      return resId;
    }

    @Override
    public int getCount() {
      return mAppList == null ? 0 : mAppList.size();
    }

    @Override
    public Object getItem(int position) {
      return (position < 0) || (mAppList == null) || (position > mAppList.size()) ? null : mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Used by the click listener; header rows return "title", which the listener skips.
     */
    public String getItemPkgName(int position) {
      return (position < 0) || (mAppList == null) || (position > mAppList.size()) ? null : mAppList.get(position).mAppItem.mPkgName;
    }

    @Override
    public int getItemViewType(int position) {
      // Type 0 is a header and type 1 an app row, matching getViewTypeCount, so the ListView
      // recycles each layout only for rows of its own kind.
      return ((position == 0) || (position == mSecondTitlePosition)) ? 0 : 1;
    }

    /**
     * Maps a rank to the tip string shown with the row, using the same grouping as getColorResId
     * except that ranks 2 and 5 get different texts.
     */
    public int getTipsResId(int rank) {
      int resId = R.string.package_user_adviseable_string;
      switch (rank) {
      case 0:
        resId = R.string.package_user_adviseable_string;
        break;
      case 1:
        resId = R.string.package_system_uninstallable_string;
        break;
      case 2:
        resId = R.string.package_user_installed_string;
        break;
      case 3:
        resId = R.string.package_user_adviseable_string;
        break;
      case 4:
        resId = R.string.package_system_installed;
        break;
      case 5:
        resId = R.string.package_system_installed_can_not_disable_string;
        break;
      default:
        resId = R.string.package_system_installed;
        break;
      }
      return resId;
    }

    /**
     * Binds a header or an app row. Header detection uses the same rule as getItemViewType, so a
     * recycled view carries the holder fields its kind needs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      AppItemHolder viewHolder = null;
      boolean isTitle = false;
      if (convertView == null) {
        viewHolder = new AppItemHolder();
        if ((mSecondTitlePosition == position) || (position == 0)) {
          convertView = mInflater.inflate(R.layout.listitem_title, null);
          viewHolder.mAppName = (TextView) convertView.findViewById(R.id.title);
          isTitle = true;
        } else {
          convertView = mInflater.inflate(R.layout.listitem_package_list, null);
          viewHolder.mTips = (TextView) convertView.findViewById(R.id.tips);
          viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.activityNoticeCheckBox);
          viewHolder.mFrozenIcon = (ImageView) convertView.findViewById(R.id.frozen_icon);
          viewHolder.mAppName = (TextView) convertView.findViewById(R.id.appname);
        }
        // 设置Holder
        convertView.setTag(viewHolder);
      } else {
        // 直接获取之前存好的Holder
        viewHolder = (AppItemHolder) convertView.getTag();
        // The holder alone does not say whether a recycled view is a header, so the kind is
        // recomputed from the position.
        if ((mSecondTitlePosition == position) || (position == 0)) {
          isTitle = true;
        }
      }
      // Uses the position as the view id so RefreshHandler can find this row with
      // mListView.findViewById(position) when the icon message arrives.
      convertView.setId(position);
      final AppItem item = mAppList.get(position).mAppItem;
      if (!isTitle) {
        final int rank = item.mAppRank;
        final String pkgName = item.mPkgName;
        // 设置应用状态文本
        viewHolder.mTips.setText(getTipsResId(rank));
        viewHolder.mTips.setTextColor(mRes.getColor(getColorResId(rank)));
        // 设置应用是否冻结标记
        final boolean isChecked = item.mIsChecked;
        viewHolder.mCheckBox.setChecked(isChecked);
        viewHolder.mFrozenIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // 设置应用名称的资源对象
        sendRefreshIconMsg(position, pkgName);
        String itemName = item.mAppName;
        if (!TextUtils.isEmpty(itemName)) {
          // 本对象有保存应用的名称,直接引用
          viewHolder.mAppName.setText(itemName);
        } else {
          // 本对象没有保存应用的名称,从获取标题任务取应用名称
          itemName = mAppNameMap.get(pkgName);
          if (!TextUtils.isEmpty(itemName)) {
            viewHolder.mAppName.setText(itemName);
          }
        }
      } else {
        // 当前行是标题行,设置标题文本
        viewHolder.mAppName.setText(item.mAppName);
      }
      return convertView;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    public boolean isItemChecked(int position) {
      return (position < 0) || (mAppList == null) || (position > mAppList.size()) ? false : mAppList
          .get(position).mAppItem.mIsChecked;
    }

    /**
     * Skips the notify once destroy() has nulled the fields, so late task results or messages
     * after onDestroy do not redraw.
     */
    public void notifyDataChanged() {
      if ((mAppList != null) && (mCachedIcons != null) && (mInflater != null) && (mRes != null)) {
        notifyDataSetChanged();
      }
    }

    /**
     * Ignores out-of-range positions and changes only the stored flag, so callers follow it with
     * notifyDataChanged to redraw the checkbox and frozen icon.
     */
    public void setItemChecked(int position, boolean isChecked) {
      if ((position >= 0) && (mAppList != null) && (position < mAppList.size())) {
        mAppList.get(position).mAppItem.mIsChecked = isChecked;
      }
    }

    /**
     * Runs on the UI thread after both tasks finish. It copies each label from mAppNameMap into
     * its row and drops rows with no usable label. It then moves the second header back by the
     * number of dropped user rows and sorts each section with AppComparableItem.
     */
    public void updateList() {
      if (mAppList != null) {
        int size = mAppList.size();
        if (size > 0) {
          List<AppComparableItem> delAppList = new ArrayList<AppComparableItem>();
          int delUserAppCount = 0;
          for (AppComparableItem iter : mAppList) {
            final AppItem item = iter.mAppItem;
            final String pkgName = item.mPkgName;
            // Header rows keep their text and are not removed.
            if (!"title".equals(pkgName)) {
              String name = mAppNameMap.get(pkgName);
              if (!TextUtils.isEmpty(name)) {
                // 应用名称已获取到后,向AdpterItem对象中填写
                item.mAppName = name;
                PowerLog.d(TAG, "appItem.appName = " + name + "  appItem.mPkgName = " + pkgName);
              } else {
                delAppList.add(iter);
                // Only user-section removals shift the second header; system rows have ranks 3 to
                // 5 and all sit after it.
                if (AppItem.isUserApp(iter.mAppItem.mAppRank)) {
                  // 第二个标题栏的位置也要修改
                  delUserAppCount++;
                }
              }
            }
          }
          if (delAppList.size() > 0) {
            mAppList.removeAll(delAppList);
          }

          delAppList.clear();
          if (mSecondTitlePosition != 0) {
            // 说明还是两个栏目的
            if (delUserAppCount > 0) {
              // E.g. headers at 0 and 4 with three user apps, one of them unlabeled: the position
              // becomes 3, the user rows fill indices 1 to 2 and the system header belongs at 3.
              mSecondTitlePosition -= delUserAppCount;
            }
            // 先对用户应用进行排序
            Collections.sort(mAppList.subList(1, mSecondTitlePosition));
            Collections.sort(mAppList.subList(mSecondTitlePosition + 1, mAppList.size()));

            // 如果已有的系统程序的Title被提前,需要重排序
            Iterator<AppComparableItem> tempIterator = mAppList.iterator();
            while (tempIterator.hasNext()) {
              AppComparableItem temp = tempIterator.next();
              AppItem tempItem = temp.mAppItem;
              if ("title".equals(tempItem.mPkgName)) {
                if (getString(R.string.title_string_system_app).equals(tempItem.mAppName)) {
                  if (mAppList.indexOf(temp) != mSecondTitlePosition) {
                    // 需要重排序
                    mAppList.remove(temp);
                    mAppList.add(mSecondTitlePosition, temp);
                  }
                  break;
                }
              }
            }
          } else {
            // 只有一个栏目
            Collections.sort(mAppList.subList(1, mAppList.size()));
          }

          // 应用名称都获取到后,通知列表中信息的更新
          notifyDataChanged();
        }

      }
    }

    /**
     * Queued on the UI-thread handler rather than run inline, so the icon is loaded after getView
     * returns.
     */
    private void sendRefreshIconMsg(int position, String pkgName) {
      Message msg = new Message();
      msg.what = MSG_REFRESH_ICON;
      msg.arg1 = position;
      msg.obj = pkgName;
      mHandler.sendMessage(msg);
    }

  }

  /** 妥协的静态变量 */
  private static final class AdapterViewData {
    AdapterView<?> adapterView;
    View view;
    int position;
    long id;

    public AdapterViewData() {
      adapterView = null;
      view = null;
      position = 0;
      id = 0;
    }
  }

  /**
   * 加载已安装应用并按可禁用程度分类的任务
   */
  private class AppInitTask extends AsyncTask<Void, Void, Void> {

    /** 非系统应用列表 */
    private List<AppComparableItem> mUserAppList;
    /** 系统应用列表 */
    private List<AppComparableItem> mSystemAppList;

    /** 记录当前任务的执行任务 */
    private int mTaskState = 0;

    /** 正在载入图标的进度条 */
    private ProgressBar mLoadingImg;

    public AppInitTask() {
      mUserAppList = null;
      mSystemAppList = null;
    }

    /**
     * State 3 makes the initAppList loop stop at its next package; cancel(true) also routes
     * completion to onCancelled instead of onPostExecute.
     */
    public void cancel() {
      mTaskState = 3;
      cancel(true);
    }

    /**
     * Empties both section lists; onDestroy and onCancelled call it.
     */
    public void destrory() {
      if (mUserAppList != null) {
        mUserAppList.clear();
      }
      if (mSystemAppList != null) {
        mSystemAppList.clear();
      }
    }

    /**
     * mTaskState becomes 1 in onPreExecute, 2 when onPostExecute finds at least one app, and 3
     * after cancel(). executeTaskIfNeeded uses it to avoid starting a second load while one is
     * running.
     */
    public boolean isRunning() {
      return mTaskState == 1;
    }

    /**
     * Runs on the background thread and puts each installed package into the user or system list
     * with a rank, skipping packages in the app_ignored asset. Input method and launcher packages
     * from AppCleaner affect only system apps.
     */
    private void initAppList() {
      Context context = getApplicationContext();
      PackageManager pkgManager = getPackageManager();
      List<String> cantDisableList = getConfigProtectedAppList(getApplication(),
          ASSETS_SYSTEM_CANT_DISABLE);
      List<String> systemNotAdviseDisable = getConfigProtectedAppList(getApplication(),
          ASSETS_SYSTEM_NOT_ADVISE_DIABLE);
      List<String> adviseDisableList = getConfigProtectedAppList(getApplication(),
          ASSETS_ADVISE_DIABLE);
      List<ApplicationInfo> installedPkaList = pkgManager.getInstalledApplications(0);
      List<String> installInputMethodsList = AppCleaner.getInputMethodPackages(context);
      List<String> installLaunchersList = AppCleaner.getHomeLauncherPackages(context);
      for (ApplicationInfo appInfo : installedPkaList) {
        // Checked per package so cancel() ends the scan early.
        if (this.isStop()) {
          break;
        }
        String pkgName = appInfo.packageName;
        PowerLog.d(TAG, "appInfo packageName = " + pkgName);
        if (cantDisableList.contains(pkgName)) {
          // 在不可禁用列表中,不显示
          continue;
        }
        boolean isAdviseDisable = adviseDisableList.contains(pkgName);
        boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        AppItem item = new AppItem(pkgName);
        // Rows start checked when the package is already disabled, so a tap will enable it.
        if (AppsStateManager.isAppDisabled(context, pkgName)) {
          item.mIsChecked = true;
        }
        // System apps get 3 if advised, 5 if listed in app_not_disable or used as an input method
        // or launcher, else 4. The advise check comes first, so an advised launcher still gets 3.
        if (isSystemApp) {
          if (isAdviseDisable) {
            item.mAppRank = 3;
          } else if (systemNotAdviseDisable.contains(pkgName)
              || installInputMethodsList.contains(pkgName)
              || installLaunchersList.contains(pkgName)) {
            item.mAppRank = 5;
          } else {
            item.mAppRank = 4;
          }
          mSystemAppList.add(new AppComparableItem(item));
        } else {
          // User apps get only 0 or 2, which keeps isUserApp's rank test consistent with the
          // section split.
          if (isAdviseDisable) {
            item.mAppRank = 0;
          } else {
            // 用户程序不在推荐禁用列表中也可以禁用
            item.mAppRank = 2;
          }
          mUserAppList.add(new AppComparableItem(item));
        }
      }
    }

    private boolean isStop() {
      return mTaskState == 3;
    }

    /**
     * Marks the base list ready, under the lock, and wakes AppLabelTask only if it has already set
     * its own flag and so may be waiting. If it has not, it will see mIsBaseListReady and skip the
     * wait.
     */
    private void notifyAllThread() {
      synchronized (mLockObject) {
        mIsBaseListReady = true;
        if (mIsAppNameMapReady){
          mLockObject.notifyAll();
        }
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      initAppList();
      return null;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // Hides the spinner and drops any partial lists.
      mLoadingImg.setVisibility(View.GONE);
      destrory();
    }

    /**
     * Runs on the UI thread and rebuilds the adapter as user header, user apps, system header,
     * system apps, leaving out the header of any empty section. It also records the second
     * header's index.
     */
    @Override
    protected void onPostExecute(Void result) {
      mLoadingImg.setVisibility(View.GONE);
      mListAdapter.clear();
      // With no apps the empty view is shown, and the base-ready flag is still raised so
      // AppLabelTask is released.
      if ((mSystemAppList.size() == 0) && (mUserAppList.size() == 0)) {
        mEmptyView.setVisibility(View.VISIBLE);
        notifyAllThread();
      } else {
        mEmptyView.setVisibility(View.GONE);
        int userAppCounter = mUserAppList.size();
        if (userAppCounter != 0) {
          mListAdapter.add(new AppComparableItem(new AppItem("title", getString(R.string.title_string_user_app))));
          mListAdapter.add(mUserAppList);
        }
        final int systemAppCounter = mSystemAppList.size();
        if (systemAppCounter != 0) {
          mListAdapter.add(new AppComparableItem(new AppItem(
              "title",
              getString(R.string.title_string_system_app))));
          mListAdapter.add(mSystemAppList);
          if (userAppCounter == 0) {
            mListAdapter.mSecondTitlePosition = 0;
          } else {
            // E.g. 3 user apps take indices 1 to 3, so the system header lands at 4; with no user
            // apps the system header is row 0 and the position is 0.
            mListAdapter.mSecondTitlePosition = userAppCounter + 1;
          }
        }
        mListAdapter.notifyDataChanged();
        // 标记基础列表已准备完成
        notifyAllThread();
        // 标记任务已执行完毕
        mTaskState = 2;
        // The adapter copied the item references, so clearing these task lists leaves the rows
        // intact.
        mUserAppList.clear();
        mSystemAppList.clear();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread before doInBackground, so the lists exist before initAppList fills
      // them.
      mTaskState = 1;
      mLoadingImg = (ProgressBar) findViewById(R.id.progressBar);
      mSystemAppList = new ArrayList<AppComparableItem>();
      mUserAppList = new ArrayList<AppComparableItem>();
    }

  }

  /**
   * 用于获取App名称并保存的Task
   */
  private class AppLabelTask extends AsyncTask<Void, Void, Void> {

    private int mTaskState = 0;

    /**
     * State 3 makes doInBackground return at its next package without posting MSG_APPNAME_READY.
     */
    public void cancel() {
      mTaskState = 3;
      cancel(true);
    }

    /**
     * Raises mIsAppNameMapReady and, if the base list is not ready, blocks this background thread
     * on mLockObject until notifyAllThread wakes it. Both flags change only under the lock, so the
     * notify cannot fall between the check and the wait.
     */
    private void waitForThread() {
      synchronized (mLockObject) {
        mIsAppNameMapReady = true;
        if (!mIsBaseListReady) {
          try {
            mLockObject.wait();
          } catch (InterruptedException e) {
            PowerLog.e(TAG, e.getMessage(), e);
          }
        }
      }
    }

    /**
     * Builds the label map on a background thread while AppInitTask runs, waits for the base list,
     * then posts MSG_APPNAME_READY so updateList runs on the UI thread.
     */
    @Override
    protected Void doInBackground(Void... params) {
      PackageManager pm = getPackageManager();
      List<ApplicationInfo> listApps = pm.getInstalledApplications(0);
      for (ApplicationInfo app : listApps) {
        if (mTaskState == 3) {
          // 取消任务
          return null;
        }
        CharSequence appLabel = pm.getApplicationLabel(app);
        // Labels that are empty or equal to the package name are not stored; updateList then drops
        // those packages from the list.
        if (!TextUtils.isEmpty(appLabel) && !appLabel.equals(app.packageName)) {
          // 有应用名称,直接保存
          mAppNameMap.put(app.packageName, appLabel.toString());
        }
      }
      // 标记应用名称已获取完成
      waitForThread();
      mHandler.sendEmptyMessage(MSG_APPNAME_READY);
      return null;
    }

  }

  /** 两个加载任务之间的同步锁 */
  private final Object mLockObject = new Object();
  /**
   * Both flags are set under mLockObject; together they decide whether the label task must wait
   * and whether the init task must notify.
   */
  private volatile boolean mIsAppNameMapReady = false;
  private volatile boolean mIsBaseListReady = false;

  /** 应用名称保存缓存区 */
  private Map<String, String> mAppNameMap;

  /** 获取信息的任务 */
  private AppInitTask mAppInitTask = null;
  private AppLabelTask mAppLabelTask = null;
  /**
   * Locale-aware comparison used by AppComparableItem to order names of equal rank.
   */
  private final Collator mCollator = Collator.getInstance();
  /** 列表为空时用于显示提示的文本控件 */
  private TextView mEmptyView = null;

  /** 处理多线程对UI刷新的接口 */
  private RefreshHandler mHandler = null;
  /** 显示数据列表的适配器 */
  private AppListAdapter mListAdapter = null;
  /** 显示数据列表的控件 */
  private ListView mListView = null;

  /** 消息：应用程序名称已获取完毕 */
  private final int MSG_APPNAME_READY = 2;
  /** 消息：刷新图标 */
  private final int MSG_REFRESH_ICON = 1;
  
  // 使用Dialog要用到  
  public Context mContext = null;
  /**
   * Same object as mContext; the listeners use it to show and remove dialog 1000.
   */
  private PackageManagerActivity activity = null;

  /**
   * Created on the UI thread in onCreate; it overrides dispatchMessage, so every message goes
   * through this switch.
   */
  private class RefreshHandler extends Handler {
    @Override
    public void dispatchMessage(Message msg) {
      switch (msg.what) {
      case MSG_REFRESH_ICON:
        int position = msg.arg1;
        String pkgName = (String) msg.obj;
        if (mListView != null) {
          // Looks up the row by the id getView gave it; if no child has that id, the message is
          // dropped.
          View childView = mListView.findViewById(position);
          if (childView != null) {
            ImageView appIcon = (ImageView) childView.findViewById(R.id.activityIcon);
            Drawable icon = mListAdapter.getAppIcon(pkgName);
            if (icon != null) {
              appIcon.setImageDrawable(icon);
            }
          }
        }
        break;
      case MSG_APPNAME_READY:
        // Names and orders the rows, then empties the map, since each kept row now stores its own
        // name.
        mListAdapter.updateList();
        mAppNameMap.clear();
        break;
      }
    }

    /**
     * onDestroy calls it so that no queued message reaches the destroyed adapter.
     */
    public void clear() {
      this.removeMessages(MSG_APPNAME_READY);
      this.removeMessages(MSG_REFRESH_ICON);
    }

  }

  /**
   * Static access to the app_ignored package list without an activity instance.
   */
  public static List<String> getConfigCantAppDisableList(Context context) {
    return getConfigProtectedAppList(context, ASSETS_SYSTEM_CANT_DISABLE);
  }

  /**
   * 根据assets中的文件名获取受保护应用的包名列表
   * 
   * @param context
   * @param assetsName
   *          assets中的文件名称
   * @return 包名列表，读取失败时返回空列表
   */
  private static List<String> getConfigProtectedAppList(Context context, String assetsName) {
    // Each line becomes one trimmed entry, with blank lines kept as empty strings; an IOException
    // gives an empty list instead of a partial one.
    List<String> retAppList = new ArrayList<String>();
    BufferedReader bf = null;
    try {
      bf = new BufferedReader(new InputStreamReader(context.getAssets().open(assetsName)));
      String strPckName = "";
      while ((strPckName = bf.readLine()) != null) {
        retAppList.add(strPckName.trim());
      }
    } catch (IOException e) {
      PowerLog.e(TAG, e.getMessage(), e);
      return new ArrayList<String>(0);
    } finally {
      if (bf != null) {
        try {
          bf.close();
        } catch (IOException e) {
        }
      }
    }
    return retAppList;
  }

  /**
   * Only del_btn is handled, and it closes the activity.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.del_btn:
      finish();
      break;
    }
  }
  
  /**
   * Cancel button of the confirmation dialog: removeDialog dismisses it and discards the managed
   * instance, so the next showDialog(1000) builds a new one.
   */
  private OnClickListener myOnClickListener  = new OnClickListener() {
    public void onClick(View v) {
      activity.removeDialog(1000);
    }
  };
  
  /**
   * Saves the dialog checkbox as is_package_dialog_show; while it is true, the click listener
   * disables apps without asking.
   */
  private OnCheckedChangeListener myOnCheckedChangeListener  = new OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      SharedPreferences sharedPreferences = mContext.getSharedPreferences("messagePrefs",Context.MODE_WORLD_READABLE);
      Editor editor = sharedPreferences.edit();
      editor.putBoolean("is_package_dialog_show", isChecked);
      editor.commit();
    }
  };
  
  /**
   * Builds the confirmation dialog for any id; only 1000 is requested here. OK replays the stored
   * click through a new AppItemClickListener with id 11223344, which makes the listener skip the
   * prompt and remove the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    View textEntryView = factory.inflate(R.layout.diagle_alert_machine, null);
    
    final OnItemClickListener listener =  new AppItemClickListener(); 
    OnClickListener myOnClickListenerOK  = new OnClickListener() {
      public void onClick(View v) {
        listener.onItemClick(adapterviewdata.adapterView, adapterviewdata.view, adapterviewdata.position, 11223344);
      }
    };
    SharedPreferences sharedPreferences = this.getSharedPreferences("messagePrefs",Context.MODE_WORLD_READABLE);

    // The checkbox is restored from the saved preference before its listener is attached, so this
    // setChecked does not write the value back.
    boolean ischeckBox_check = sharedPreferences.getBoolean("is_package_dialog_show", false);
    CheckBox checkBox = (CheckBox) textEntryView.findViewById(R.id.alert_machine_checkBox);
    checkBox.setChecked(ischeckBox_check);
    checkBox.setOnCheckedChangeListener(myOnCheckedChangeListener);

    final View buttonOK = textEntryView.findViewById(R.id.alert_machine_ok);
    buttonOK.setOnClickListener(myOnClickListenerOK);
    final View buttonCancel = textEntryView.findViewById(R.id.alert_machine_cancel);
    buttonCancel.setOnClickListener(myOnClickListener);
    final Dialog dialog = new Dialog(this,R.style.alertMsgStyle);
    dialog.setContentView(textEntryView);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  /**
   * Sets up the views, adapter, handler and label map before executeTaskIfNeeded starts the tasks,
   * since both tasks and getView use them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_appmgr);
    mListAdapter = new AppListAdapter();
    mListView = (ListView) findViewById(R.id.listview_package);
    mListView.setAdapter(mListAdapter);
    mContext=this;
    activity = this;
    mHandler = new RefreshHandler();
    mAppNameMap = new HashMap<String, String>();
    mEmptyView = (TextView) findViewById(R.id.empty_view);
    findViewById(R.id.del_btn).setOnClickListener(this);
    mListView.setOnItemClickListener(new AppItemClickListener());
    executeTaskIfNeeded();
  }

  /**
   * Cancels both tasks, drops queued handler messages and tears down the adapter; once its fields
   * are null, notifyDataChanged ignores any late callback.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mAppInitTask != null) {
      mAppInitTask.cancel();
      mAppInitTask.destrory();
      mAppInitTask = null;
    }
    if (mAppLabelTask != null) {
      mAppLabelTask.cancel();
      mAppLabelTask = null;
    }
    mHandler.clear();
    if (mListAdapter != null) {
      mListAdapter.destroy();
    }
    if (mAppNameMap != null) {
      mAppNameMap.clear();
    }
    mListView = null;
    mEmptyView = null;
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

  /**
   * Starts both loaders as a pair, and only when no init task is running; the label task waits for
   * the init task's signal through mLockObject.
   */
  private void executeTaskIfNeeded() {
    if (mAppInitTask == null || !mAppInitTask.isRunning()) {
      mAppInitTask = new AppInitTask();
      mAppInitTask.execute();
      mAppLabelTask = new AppLabelTask();
      mAppLabelTask.execute();
    }
  }

  /**
   * Handles row taps and replays from the dialog's OK button. Disabling an enabled app first asks
   * for confirmation unless the preference is set. Otherwise it runs pm enable or pm disable and
   * updates the row to match.
   */
  private class AppItemClickListener implements OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Header rows have no checkbox, so isChecked throws; checked then stays true, the dialog is
    // skipped and the "title" check below ignores the row.
    CheckBox box= (CheckBox) view.findViewById(R.id.activityNoticeCheckBox);
    boolean checked = true;
    try {
     checked = box.isChecked();
    } catch(Exception e) {
      Log.i(TAG, "Boxerror:");
      e.printStackTrace();
    } 
    
    SharedPreferences sharedPreferences = mContext.getSharedPreferences("messagePrefs",Context.MODE_WORLD_READABLE);
    boolean ischeckBox_check = sharedPreferences.getBoolean("is_package_dialog_show", false);
    // The prompt appears only for a real tap (not the replay id) on an enabled app (unchecked box)
    // while the skip preference is off.
    if (id != 11223344 && !checked && !ischeckBox_check) {
      adapterviewdata.adapterView = adapterView;
      adapterviewdata.view = view;
      adapterviewdata.position = position;
      adapterviewdata.id = id;
      activity.showDialog(1000);
    } else {
      if (id == 11223344) {
        activity.removeDialog(1000);
      }
      final String pkgName = mListAdapter.getItemPkgName(position);
      if (!TextUtils.isEmpty(pkgName) && !pkgName.equals("title")) {
        // The action is the opposite of the stored state: a disabled row runs pm enable, an
        // enabled one runs pm disable.
        final boolean needDisable = !mListAdapter.isItemChecked(position);
        final String disableCommand;
        if (needDisable) {
          disableCommand = "pm disable " + pkgName;
        } else {
          disableCommand = "pm enable " + pkgName;
        }
        // The row changes only when the command succeeds; on failure the state is kept and a toast
        // is shown.
        if (ShellUtils.execCommand(getApplicationContext(), null, disableCommand)) {
          mListAdapter.setItemChecked(position, needDisable);
          mListAdapter.notifyDataChanged();
        } else {
          Toast.makeText(getApplicationContext(), R.string.appproc_uninstall_package_error_string, Toast.LENGTH_SHORT).show();
        }

      }
    }
    }

  }

}
