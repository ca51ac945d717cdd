/*
 * Shows the launcher apps with one checkbox each. The user can toggle apps one at a time or all at
 * once, and can switch app cleaning on or off in the current mode's settings. onCreate builds an
 * AppCleanHelper, which loads the list in the background and fills the shared WhilteListAdapter.
 * Callbacks arrive through a RefreshListener that posts messages to ActivityMessageHandler, so
 * every view update runs on the main thread. Each toggle first writes through AppWhiteListUtility
 * and changes the adapter only when that write succeeds; the select-all box is then recomputed
 * from the adapter's rows.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class AppCleanActivity extends SettingBaseActivity implements View.OnClickListener {
    /**
     * The message codes 1, 10 and 20 must stay distinct, because a single switch in
     * ActivityMessageHandler routes on msg.what.
     */
    private static final int UPDATE_LISTVIEW = 10;
    private static final int UPDATE_ALL_CHECKBTN = 20;
    private Context mContext = null;
    private ActivityMessageHandler mHandler = null;
    private WhilteListAdapter mListAdapter = null;
    private AppCleanHelper mAppCleanHelper;
    private PowerCheckBoxPreference all_check, setttings_app;
    private RefreshListener mRefreshListener;
    private ProgressDialog dialog;
    private final int MSG_REFRESH_ICON = 1;
    /**
     * Holds the last computed select-all state; UPDATE_ALL_CHECKBTN copies it onto all_check on
     * the main thread.
     */
    private boolean isAllChecked = false;
    private ListView mWhiteListView = null;
    private LinearLayout goneview;
    /**
     * Adapter index of the second section title, read again from the adapter before each
     * select-all scan.
     */
    private int secondPos = 1;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_button:
                finish();
                break;
            case R.id.setttings_app:
                // The checkbox is flipped by hand and stored as 1 or 0 in the mode settings.
                // statusChange then shows or hides the list area to match.
                boolean curstatus = setttings_app.isChecked() ? false : true;
                setttings_app.setChecked(curstatus);
                mModeInfo.configSettings.smartApp.appclean = curstatus ? 1 : 0;
                statusChange();
                mLPSReaper.reportCleanWhiteListConfig(setttings_app.isChecked());
                break;
            case R.id.all_check:
                // The dialog covers the batch write. The box is flipped right away, so when
                // UPDATE_LISTVIEW arrives 500 ms later allChanged reads the new state; for
                // example, unchecked becomes checked and every unchecked row is written as 1.
                dialog.show();
                mHandler.sendEmptyMessageDelayed(UPDATE_LISTVIEW, 500L);
                all_check.setChecked(all_check.isChecked() ? false : true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLPSReaper.reportLaunchCleanWhiteList();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smart_whitelist);
        mContext = this;
        dialog = new ProgressDialog(mContext);
        dialog.setProgress(0);
        dialog.setMessage(getResources().getString(R.string.progress_loading));
        dialog.setCancelable(false);
        setttings_app = (PowerCheckBoxPreference) findViewById(R.id.setttings_app);

        // sendCboxAllIconMsg is called from the loader's background thread, so both callbacks only
        // store state and post a message, leaving the view work to the handler.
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
        mHandler = new ActivityMessageHandler();
        mListAdapter = new WhilteListAdapter(this, mRefreshListener);
        // Created after mHandler and the adapter exist, because the load it starts on the next
        // line can call back into both.
        mAppCleanHelper = new AppCleanHelper(this, mRefreshListener, mListAdapter, getWindow().getDecorView());
        mAppCleanHelper.executeTaskIfNeeded();
        all_check = (PowerCheckBoxPreference) findViewById(R.id.all_check);
        mWhiteListView = (ListView) findViewById(R.id.whitelist);
        mWhiteListView.setAdapter(this.mListAdapter);
        mWhiteListView.setOnItemClickListener(new WhiteListItemClickListener());
        findViewById(R.id.return_button).setOnClickListener(this);
        setttings_app.setOnClickListener(this);
        all_check.setOnClickListener(this);
        goneview = (LinearLayout) findViewById(R.id.goneview);

    }

    /**
     * INVISIBLE hides the list area but keeps its layout space, unlike GONE.
     */
    public void statusChange() {
        if (setttings_app.isChecked()) {
            goneview.setVisibility(View.VISIBLE);
        } else {
            goneview.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Dropping queued messages stops a pending UPDATE_LISTVIEW from writing or touching
            // views after the activity is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (mListAdapter != null) {
            mListAdapter.destroy();
        }
        mWhiteListView = null;
    }

    private class ActivityMessageHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_ICON:
                    int firstPosition = msg.arg1;
                    String mPkgName = (String)msg.obj;
                    if (mWhiteListView != null) {
                        // The row is looked up by a view id equal to the position in arg1. If no
                        // such view is attached, the icon update is dropped; a null icon keeps the
                        // current image.
                        View mcurView = mWhiteListView.findViewById(firstPosition);
                        if (mcurView != null) {
                            ImageView mImageView = (ImageView)mcurView.findViewById(R.id.item_app_icon);
                            Drawable cur = mListAdapter.getAppIcon(mPkgName);
                            if (cur != null) {
                                mImageView.setImageDrawable(cur);
                            }
                        }
                    }
                    break;
                case UPDATE_LISTVIEW:
                    // all_check was already flipped in onClick, so this applies the new target
                    // state to every row.
                    allChanged(all_check.isChecked());
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                case UPDATE_ALL_CHECKBTN:
                    all_check.setChecked(isAllChecked);
                    break;
                default:
                    break;
            }
        }
    };

    private class WhiteListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The new state is the opposite of the row's current one, written as 1 for checked and
            // 0 for unchecked. The write goes to the safe-center provider when it is active,
            // otherwise to the package state.
            boolean isCurChecked = mListAdapter.isItemChecked(position) ? false : true;
            boolean isSucess = false;
            String pkgName = mListAdapter.getPkgName(position);
            if (AppWhiteListUtility.isWhiteListActive()) {
                isSucess = AppWhiteListUtility.updateProviderStates(mContext, new String[] {
                        pkgName
                }, isCurChecked ? 1 : 0);
            } else {
                isSucess = AppWhiteListUtility.setPackagesState(mContext, new String[] {
                        pkgName
                }, isCurChecked ? 1 : 0);
            }

            // The adapter changes only after a successful write, so on failure the row keeps its
            // old check and a toast is shown.
            if (isSucess) {
                mListAdapter.setItemChecked(position, isCurChecked);
                refreshAllCheckState();
                mListAdapter.notifyDataChanged();
            } else {
                Toast.makeText(mContext, R.string.failed_switch_app_state, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        /**
         * Rows 0 and secondPos are section titles and are skipped, and the first unchecked app row
         * ends the scan with false. Example: with two user apps the titles sit at 0 and 3, so rows
         * 1, 2 and 4 onward are tested.
         */
        private void refreshAllCheckState() {
            secondPos = mListAdapter.mSecondTitlePosition;
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                if (secondPos != i && i != 0) {
                    if (!((WhiteCompareableItem)mListAdapter.getItem(i)).mWhitelistItem.mIsChecked) {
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

    @Override
    public void onPause() {
        super.onPause();

        PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "存储到模式:" + mModeInfo.fileName + "|锁屏清理状态:"
                + ((mModeInfo.configSettings.smartApp.appclean == 1) ? "开启" : "关闭"));
    }

    @Override
    public void onResume() {
        super.onResume();

        PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "读取模式:" + mModeInfo.fileName + "|锁屏清理状态:"
                + ((mModeInfo.configSettings.smartApp.appclean == 1) ? "开启" : "关闭"));

        // The box is reloaded from the mode settings on every resume, so it shows the stored flag,
        // and statusChange then syncs the list area.
        setttings_app.setChecked(mModeInfo.configSettings.smartApp.appclean == 1);

        statusChange();
    }

    /**
     * Runs on the main thread from UPDATE_LISTVIEW. Only rows whose state differs from the target
     * are written, and the adapter is set for a row when updateSuccess is true.
     */
    public void allChanged(boolean isChecked) {
        int counts = mWhiteListView.getCount();
        boolean updateSuccess = false;
        for (int i = 0; i < counts; i++) {
            boolean ischecked = mListAdapter.isItemChecked(i);
            if (isChecked) {
                if (!ischecked) {
                    updateSuccess = updateDb(true, i);
                }
            } else {
                if (ischecked) {
                    updateSuccess = updateDb(false, i);
                }
            }

            if (updateSuccess) {
                mListAdapter.setItemChecked(i, isChecked);
            }
        }
        // A new listener is built only to reuse refreshAllCheckState, which recomputes the
        // select-all box from the rows as they now stand.
        new WhiteListItemClickListener().refreshAllCheckState();
        mListAdapter.notifyDataChanged();
    }

    /**
     * Returns the result of one write for the package at this position, through the provider or
     * the package-state call as in onItemClick.
     */
    private boolean updateDb(boolean isChecked, int position) {
        boolean isSucess = false;
        String pkgName = mListAdapter.getPkgName(position);
        if (AppWhiteListUtility.isWhiteListActive()) {
            isSucess = AppWhiteListUtility.updateProviderStates(mContext, new String[] {
                    pkgName
            }, isChecked ? 1 : 0);
            if (!isSucess) {
                return false;
            }
        } else {
            isSucess = AppWhiteListUtility.setPackagesState(mContext, new String[] {
                    pkgName
            }, isChecked ? 1 : 0);
            if (!isSucess) {
                return false;
            }
        }
        return true;
    }
}
