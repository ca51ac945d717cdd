/*
 * Loads the app rows for the whitelist screens in a background AsyncTask and hands them to the
 * shared WhilteListAdapter. AppInitTask scans installed apps that have a launcher entry, marks
 * each as checked from the effective whitelist, puts system apps in a second section when
 * hibernation is enabled, and sorts both lists. Then, on the main thread, it fills the adapter
 * with a title row before each section. mTaskState is shared by the helper and its tasks, and
 * executeTaskIfNeeded reads it to avoid starting a second load while one is running. When the host
 * is an AppDeepClearActivity, the task then clears the alert and check marks of the packages that
 * screen reports as removed.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.FeatureFlags;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.upgrade.AppCleaner;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.powercenter.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppCleanHelper extends DataSet {
    private static final String TAG = "AppCleanHelper";
    private Context mContext;
    private FragmentActivity mActivity;
    private RefreshListener mRefreshListener;
    public WhilteListAdapter mListAdapter;
    private TextView mEmptyView;
    /**
     * 0 before any load, 1 while loading, 2 once finished; the scan loop treats 3 as a stop
     * request.
     */
    private int mTaskState = 0;
    private View mFragmentView;
    public AppInitTask mAppInitTask;

    private PowerCheckBoxPreference all_check;

    public AppCleanHelper(FragmentActivity activity, RefreshListener refreshListener,
            WhilteListAdapter whilteListAdapter, View fragmentView) {
        mActivity = activity;
        mContext = activity;
        mRefreshListener = refreshListener;
        // These views are looked up once on the activity; the loading indicator is instead found
        // on fragmentView in onPreExecute.
        mEmptyView = (TextView)activity.findViewById(R.id.empty_textview);
        all_check = (PowerCheckBoxPreference) activity.findViewById(R.id.all_check);
        mListAdapter = whilteListAdapter;
        mFragmentView = fragmentView;
    }

    /**
     * Both lists empty gives true. The system list is read only when hibernateEnabled is set, so
     * it may be null when the flag is off.
     */
    private boolean isAllChecked(List<BaseCompareableItem> mUserAppList,
            List<BaseCompareableItem> mSystemAppList) {
        for (BaseCompareableItem userAppItem : mUserAppList) {
            if (!userAppItem.mWhitelistItem.mIsChecked) {
                return false;
            }
        }

        if (hibernateEnabled) {
            for (BaseCompareableItem systemAppItem : mSystemAppList) {
                if (!systemAppItem.mWhitelistItem.mIsChecked) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public void executeTaskIfNeeded() {
        // A new task starts when none exists or the last one is not in state 1, so a finished load
        // (state 2) can be rerun.
        if (mAppInitTask == null || !mAppInitTask.isTaskLoading()) {
            mAppInitTask = new AppInitTask();
            // On Honeycomb and later, the thread pool keeps this load from waiting behind other
            // AsyncTasks on the default serial executor. Older releases have no executeOnExecutor
            // and fall back to execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAppInitTask
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { });
            } else {
                mAppInitTask.execute();
            }
        }
    }

    final class AppInitTask extends AsyncTask<Void, Void, Void> {
        private boolean whiteListLoadFailed = false;
        private ProgressBar loadingIndicator = null;
        private List<BaseCompareableItem> systemAppList = null;
        private List<BaseCompareableItem> userAppList = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before doInBackground starts, so a second executeTaskIfNeeded
            // call already sees the load in progress.
            mTaskState = 1;
            loadingIndicator = (ProgressBar)mFragmentView.findViewById(R.id.whitelist_loading);
            userAppList = new ArrayList<BaseCompareableItem>();

            // The system list exists only with hibernation on, and later uses inside this task
            // check the same flag first.
            if (FeatureFlags.hibernateEnabled) {
                systemAppList = new ArrayList<BaseCompareableItem>();
            }
        }

        private void loadWhiteList() {
            Context context = mContext.getApplicationContext();
            PackageManager pkgManager = context.getPackageManager();

            // A null map means the whitelist could not be read. The task then flags the failure
            // and skips both the scan and the select-all callback.
            Map<String, Integer> whiteList = AppWhiteListUtility.getEffectiveWhiteList(context);
            if (whiteList != null) {
                boolean isUseSafeCenter = AppWhiteListUtility.isWhiteListActive();

                List<String> appsInLauncher = AppCleaner.getLauncherPackages(context);
                List<ApplicationInfo> installedApps =
                        pkgManager.getInstalledApplications(0);
                for (ApplicationInfo appInfo : installedApps) {
                    // Checked once per app, so a stop request ends the scan with the apps found so
                    // far left in the lists.
                    if (isStopRequested()) {
                        break;
                    }
                    String pkgName = appInfo.packageName;
                    // Only apps with a launcher entry are listed, leaving out those AppCleaner
                    // already whitelists, this package itself and packages PackageUtils excludes.
                    if (appsInLauncher.contains(pkgName)
                            && !AppCleaner.isInWhiteList(pkgName)
                            && !"com.lenovo.powercenter".equals(pkgName)
                            && !PackageUtils.isExcludedPackage(context, pkgName)) {
                        CharSequence label = pkgManager.getApplicationLabel(appInfo);
                        WhiteListBeanItem item = new WhiteListBeanItem(
                                TextUtils.isEmpty(label) ? pkgName : label.toString(), pkgName);
                        if (whiteList.containsKey(pkgName)) {
                            // With safe center active, being in the map is enough to check the
                            // row; otherwise the stored state must be a whitelist state.
                            if (isUseSafeCenter ||
                                    AppWhiteListUtility.AppState.isWhiteListState(whiteList.get(pkgName).intValue())) {
                                item.mIsChecked = true;
                            }
                        }
                        // With hibernation on, system apps go to their own list and skip the user
                        // list through continue. With it off they are dropped by nulling the item.
                        if (FeatureFlags.hibernateEnabled) {
                            boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            if (isSystemApp) {
                                systemAppList.add(new WhiteCompareableItem(item));
                                continue;
                            }
                        } else {
                            if (AppCleaner.isSystemApp(item.mPkgName, mContext)) {
                                PowerLog.logDebug(TAG, item.mAppName + " is System App");
                                item = null;
                            }
                        }
                        if (item != null) {
                            userAppList.add(new WhiteCompareableItem(item));
                        }
                    }
                }
                if (FeatureFlags.hibernateEnabled) {
                    PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "全部包长度是:" + (userAppList.size() + systemAppList.size()));
                } else {
                    PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "全部包长度是:" + userAppList.size());
                }
                // Computed on the background thread; the listener posts the result so the box is
                // set on the UI thread.
                boolean res = isAllChecked(userAppList, systemAppList);
                mRefreshListener.sendCboxAllIconMsg(res);
            } else {
                whiteListLoadFailed = true;
            }
        }

        private boolean isStopRequested() {
            return mTaskState == 3;
        }

        public boolean isTaskLoading() {
            return mTaskState == 1;
        }

        @Override
        protected Void doInBackground(Void... temp) {
            loadWhiteList();
            // Sorting happens here, off the main thread, before onPostExecute shows the lists.
            Collections.sort(userAppList);
            if (FeatureFlags.hibernateEnabled) {
                Collections.sort(systemAppList);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingIndicator.setVisibility(View.GONE);
            mTaskState = 2;

            // Clearing first makes a rerun replace the old rows instead of appending to them.
            mListAdapter.clear();
            if (whiteListLoadFailed) {
                // On failure the select-all box is hidden and the empty view says the whitelist
                // could not be read.
                mEmptyView.setVisibility(View.VISIBLE);
                all_check.setVisibility(View.GONE);
                mEmptyView.setText(R.string.failed_get_safecenter_whitelist);
            } else {
                if (FeatureFlags.hibernateEnabled) {
                    if (systemAppList.size() != 0 || userAppList.size() != 0) {
                        mEmptyView.setVisibility(View.GONE);
                        all_check.setVisibility(View.VISIBLE);
                        fillAppsToListAdapter(result);
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                        all_check.setVisibility(View.GONE);
                    }
                } else {
                    // Without hibernation the list is filled even when no user apps were found,
                    // which leaves only the first title row.
                    mEmptyView.setVisibility(View.GONE);
                    all_check.setVisibility(View.VISIBLE);
                    fillAppsToListAdapter(result);
                }
            }
        }

        private void fillAppsToListAdapter(Void result) {
            // Rows are laid out as a title, the user apps, then with hibernation a second title
            // and the system apps. With 3 user apps, the titles sit at 0 and 4.
            mListAdapter.add(
                new WhiteCompareableItem(new WhiteListBeanItem("title", mContext.getString(R.string.package_manger_list_type_third))));
            mListAdapter.add(userAppList);
            if (FeatureFlags.hibernateEnabled) {
                mListAdapter.add(new WhiteCompareableItem(
                        new WhiteListBeanItem("title", mContext.getString(R.string.package_manger_list_type_system))));
                mListAdapter.add(systemAppList);
            }
            // One title row plus the user apps: 3 user apps give 4. Without hibernation no row
            // sits there, and the index is one past the last row.
            mListAdapter.mSecondTitlePosition = userAppList.size() + 1;
            mListAdapter.notifyDataChanged();
            mTaskState = 2;
            userAppList.clear();
            if (FeatureFlags.hibernateEnabled) {
                systemAppList.clear();
            }

            // Passing true unchecks the removed packages; a true result means rows changed, so the
            // list is redrawn again.
            if (updateRemovedPkgs(true)) {
                PowerLog.logIfEnabled("abnormal ", "AppClearFragment PERSONALTAG_ABNORMAL list changed");
                mListAdapter.notifyDataChanged();
            }
        }

        public boolean updateRemovedPkgs(boolean isRemoved) {
            // Only the deep-clear screen carries removed packages; other hosts enter normally.
            Set<String> mSeting = mActivity instanceof AppDeepClearActivity
                    ? ((AppDeepClearActivity) mActivity).getRemovedPkg() : null;
            if (mSeting == null) {
                PowerLog.logIfEnabled("abnormal ", "normal enter");
                return false;
            }
            PowerLog.logIfEnabled("abnormal ",
                    "update Alert AppDeepClearFragment list" + mSeting);
            int counts = mListAdapter.getCount();
            // bl is the state to apply, the inverse of isRemoved, so removed packages are written
            // as 0 and lose their alert and check marks.
            boolean bl = !isRemoved ? true : false;
            PowerLog.logIfEnabled("abnormal ", "mListAdapter size =" + counts);

            // 更新一下alarm 表中的对应字段
            updateAlarmProvider(bl ? 1 : 0);
            // 更新listview
            Set<Integer> mPositionSet = new HashSet<Integer>();
            // Collects every row index whose package name matches a reported package; the set
            // keeps each index once.
            for (int j = 0; j < counts; j++) {
                for (String mSet : mSeting) {
                    String pkgName = mListAdapter.getPkgName(j);
                    if (pkgName.equals(mSet)) {
                        PowerLog.logIfEnabled("abnormal ",
                                "REFRESH PROTECTED WHITELIST updateFromAlertChanged : " + mSet);
                        mPositionSet.add(j);
                    }
                }
            }

            PowerLog.logIfEnabled("abnormal ", "updateAlarmListDb4");

            String[] pkgs = mSeting.toArray(new String[mSeting.size()]);
            PowerLog.logIfEnabled("abnormal ",
                    String.format("updateAlarmListDb5%s", Arrays.toString(pkgs)));
            // Only reported packages that are in the stored whitelist with a nonzero state get
            // written. For example, reported {a, b} with map {a: 1, b: 0} writes a only.
            Map<String, Integer> map = AppWhiteListUtility.getWhiteList(mContext);
            for (String s : filterPkgsFromMapNotInclude(pkgs, map)) {
                PowerLog.logIfEnabled("abnormal ", "updateAlarmListDb6 " + s);

                try {
                    boolean isSucess = false;
                    if (AppWhiteListUtility.isWhiteListActive()) {
                        isSucess = AppWhiteListUtility.updateProviderStates(mContext, new String[] {s},
                                bl ? 1 : 0);
                        if (!isSucess) {
                            // A failed write returns false before the adapter is updated. A thrown
                            // exception is logged and also returns false.
                            return false;
                        }
                    } else {
                        isSucess = AppWhiteListUtility.setPackagesState(mContext, new String[] {s},
                                bl ? 1 : 0);
                        if (!isSucess) {
                            return false;
                        }
                    }

                } catch (Exception e) {
                    PowerLog.logIfEnabled("abnormal ", "updateAlarmListDb ERROR " + e.toString());
                    e.printStackTrace();
                    return false;
                }
            }

            // Reached only when every write succeeded; all matched rows then take bl for both
            // alert and checked.
            mListAdapter.setItemsAlertAndChecked(mPositionSet.toArray(new Integer[mPositionSet.size()]), bl);
            return true;
        }

        /**
         * The null selection updates the RTC wakeup column on every row of the alarm table.
         */
        private void updateAlarmProvider(int Alert) {
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.parse(AlarmMonitorProvider.AlarmColumns.contentUriString);
            ContentValues contentValues = new ContentValues();
            contentValues.put(AlarmMonitorProvider.AlarmColumns.rtcWakeupEnableColumn, Alert);
            resolver.update(uri, contentValues, null, null);
        }
    }

    /**
     * Returns the keys present in both pkgs and map whose value is nonzero, each once and in no
     * set order. Example: pkgs {a, b} with map {a: 1, b: 0, c: 2} gives {a}.
     */
    private String[] filterPkgsFromMapNotInclude(String[] pkgs, Map<String, Integer> map) {
        Iterator<Map.Entry<String, Integer>> iter = map.entrySet().iterator();
        Set<String> mySet = new HashSet<String>(Arrays.asList(pkgs));
        HashSet<String> myArray = new HashSet<String>();
        while (iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            String key = entry.getKey();
            Integer val = entry.getValue();
            PowerLog.logIfEnabled("abnormal ", "filterPkgsFromMapNotInclude WhiteListAppState " + val);
            if (mySet.contains(key) && val.intValue() != 0) {
                myArray.add(key);
                PowerLog.logIfEnabled("abnormal ", "filterPkgsFromMapNotInclude " + key);
            }
            PowerLog.logIfEnabled("abnormal ", "filterPkgsFromMapNotInclude rm " + key);
        }
        return myArray.toArray(new String[] {});
    }
}
