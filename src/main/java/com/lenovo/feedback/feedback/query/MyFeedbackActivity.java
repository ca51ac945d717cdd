/*
 * Shows the user's feedback threads in a pull-to-refresh list, loading pages from the local store
 * through FeedbackModel first and from the server when needed. onCreate applies the theme from the
 * intent and records the entry point, then runs findViews, setListeners, setViews and
 * customActionBar in that order, because each later step uses views bound earlier. mFeedbackInfos
 * is the working list that paging appends to and that row clicks index into. refreshFeedbackList
 * copies it into mFormFeedbackInfos, which alone backs the adapter. Each load, the first one
 * included, waits for a data-use confirmation dialog; a tap opens a thread's conversation and a
 * long press shares it.
 */
package com.lenovo.feedback.feedback.query;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.db.DbHelper;
import com.lenovo.feedback.feedback.BugType;
import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.FeedbackModel;
import com.lenovo.feedback.feedback.FeedbackUtil;
import com.lenovo.feedback.feedback.im.FeedbackIMActivity;
import com.lenovo.feedback.network.feedback.DownloadRequest;
import com.lenovo.feedback.network.feedback.FeedbackInfo;
import com.lenovo.feedback.network.feedback.ImageInfo;
import com.lenovo.feedback.network.feedback.QueryFeedbackRequest;
import com.lenovo.feedback.setting.SettingsActivity;
import com.lenovo.feedback.setting.UserModel;
import com.lenovo.feedback.util.BitmapUtil;
import com.lenovo.feedback.util.DateUtil;
import com.lenovo.feedback.util.DialogUitl;
import com.lenovo.feedback.util.FeedbackEntry;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.KeyValueUtil;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.NetworkUtil;
import com.lenovo.feedback.util.SharedUtils;
import com.lenovo.feedback.util.ToastUtil;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.powercenter.R;
import com.lenovo.pulltorefresh.PullToRefreshView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseActivity, which supplies mContext and the findViews, setListeners and setViews hooks
 * overridden below.
 */
public class MyFeedbackActivity extends BaseActivity {

    private ImageView mBackBtn;
    private ImageView mPersonalInfoBtn;
    private ImageView mAddFeedbackBtn;
    private TextView mTitleTv;
    private TextView mTitleTv2;
    private PullToRefreshView mPullToRefreshView;

    private ListView listView;

    private int mListHeight;

    /**
     * Working list of loaded threads in display order: load-more appends to it, a header refresh
     * that returns rows replaces it, and list positions index straight into it.
     */
    private ArrayList<FeedbackInfo> mFeedbackInfos = new ArrayList<FeedbackInfo>();
    /**
     * Copy handed to the adapter; only refreshFeedbackList rewrites it, so the list on screen
     * changes only when that method runs.
     */
    private ArrayList<FeedbackInfo> mFormFeedbackInfos = new ArrayList<FeedbackInfo>();
    private FeedbackModel mFeedbackModel;
    /**
     * fid of the last entry in mFeedbackInfos, or null when that list is empty; sent to the server
     * as the cursor for the next page.
     */
    private String mStartId;

    /**
     * Optional package filter from the "pkgname" extra; added to each query only when non-empty.
     */
    String mPkgName;
    /**
     * Optional bug category from the "bugType" extra; its type is added to queries when present.
     */
    private BugType mBugType;

    /**
     * Set when the "entry" extra is "about"; setViews then shows the personal-info and add buttons
     * together with back and the first title.
     */
    public boolean IS_ENTRY_ABOUT = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialised first, ahead of FeedbackModel and the local-data reads that setViews
        // triggers.
        DbHelper.init(this);
        // The theme must be set before super.onCreate and setContentView so the dark style reaches
        // the inflated layout; it is kept in a static so the add button can pass it on to
        // FeedbackActivity.
        FeedbackConfig.mTheme = getIntent().getStringExtra("theme");
        if ("dark".equals(FeedbackConfig.mTheme)) {
            setTheme(R.style.FeedbackTheme_Dark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_activity_myfeedback);
        LogUtil.log(getClass(), "进入我的反馈界面MyFeedbackActivity");

        mPkgName = KeyValueUtil.getStringExtra(getIntent(), "pkgname");
        String mEntry = getIntent().getStringExtra("entry");
        mBugType = (BugType) KeyValueUtil.getSerializableExtra(getIntent(),
                "bugType");

        // A long-press entry from the notification centre sets global flags that setViews reads to
        // hide the back button; onDestroy clears the long flag again.
        if ("notificationcenter_long".equals(mEntry)) {
            FeedbackEntry.IS_ENTRY_NOTIFICATION_CENTER_LONG = true;
            FeedbackEntry.IS_ENTRY_NOTIFICATION_CENTER = false;
        } else if ("about".equals(mEntry)) {
            IS_ENTRY_ABOUT = true;
        }

        mFeedbackModel = FeedbackModel.getInstance(this);

        // Order matters: setListeners and setViews need the views bound by findViews, and
        // customActionBar computes mCustomStatusBarTintColor before the next line tints the status
        // bar with it.
        findViews();
        setListeners();
        setViews();
        customActionBar();
        FeedbackUtil.setStatusBarTint(this, mCustomStatusBarTintColor);
    }

    @Override
    protected void initExtras() {
        super.initExtras();
    }

    @Override
    protected void findViews() {
        super.findViews();
        mBackBtn = (ImageView) findViewById(R.id.back);
        mPersonalInfoBtn = (ImageView) findViewById(R.id.personalInfoBtn);
        mAddFeedbackBtn = (ImageView) findViewById(R.id.addFeedbackBtn);
        mTitleTv = (TextView) findViewById(R.id.title);
        mTitleTv2 = (TextView) findViewById(R.id.title2);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh);

        listView = (ListView) findViewById(R.id.myFeedbackListView);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPersonalInfoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyFeedbackActivity.this, SettingsActivity.class));
            }
        });

        mAddFeedbackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFeedbackActivity.this, FeedbackActivity.class);
                intent.putExtra("theme", FeedbackConfig.mTheme);
                startActivity(intent);
            }
        });
        // Pull-down refresh: with no network it shows a toast and ends the spinner at once;
        // otherwise it asks for data-use confirmation and reloads from the first page, since a
        // null start id means no cursor.
        mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.HeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                LogUtil.log(getClassName(), "onRefreshData");
                if (!NetworkUtil.isNetAvailable(MyFeedbackActivity.this)) {
                    ToastUtil.showNotNet(MyFeedbackActivity.this);
                    mPullToRefreshView.onHeaderRefreshComplete();
                } else {
                    DialogUitl.isConfirmFlowSubmit(
                            mContext,
                            "isNoWarnFlowMyfeedback",
                            new DialogUitl.DialogListener() {
                                @Override
                                public void onNotConfirmContinue() {
                                    queryPage(null);
                                }

                                @Override
                                public void onCancel() {
                                    // Cancelling ends whichever spinner is running, so the refresh
                                    // view does not stay in progress after the dialog is
                                    // dismissed.
                                    if (mPullToRefreshView.isHeaderInProgress()) {
                                        mPullToRefreshView.onHeaderRefreshComplete();
                                    } else {
                                        mPullToRefreshView.onFooterRefreshComplete();
                                    }
                                }
                            });
                }
            }
        });
        // Pull-up load-more: the same network and confirmation gates, then queryNextPage, which
        // tries the local store before the server.
        mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.WidgetRefresher() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                LogUtil.log(getClassName(), "onLoadMoreData");
                if (!NetworkUtil.isNetAvailable(MyFeedbackActivity.this)) {
                    ToastUtil.showNotNet(MyFeedbackActivity.this);
                    mPullToRefreshView.onFooterRefreshComplete();
                } else {
                    DialogUitl.isConfirmFlowSubmit(
                            mContext,
                            "isNoWarnFlowMyfeedback",
                            new DialogUitl.DialogListener() {
                                @Override
                                public void onNotConfirmContinue() {
                                    queryNextPage();
                                }

                                @Override
                                public void onCancel() {
                                    if (mPullToRefreshView.isHeaderInProgress()) {
                                        mPullToRefreshView.onHeaderRefreshComplete();
                                    } else {
                                        mPullToRefreshView.onFooterRefreshComplete();
                                    }
                                }
                            });
                }
            }
        });

        // Positions map directly onto mFeedbackInfos. While it is empty the adapter shows one
        // placeholder row, so tapping position 0 makes get throw, and the catch only logs it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.log(getClassName(), "onClickFeedbackItem:" + position);
                try {
                    FeedbackInfo info = mFeedbackInfos.get(position);
                    Intent intent = new Intent(MyFeedbackActivity.this, FeedbackIMActivity.class);
                    intent.putExtra("feedback", info);
                    startActivity(intent);
                    // Opening a thread clears its unread mark, and the list is redrawn so the
                    // row's "new" label is emptied.
                    if (mFeedbackModel.isTopicUpdate(info.fid)) {
                        mFeedbackModel.removeUpdateTopic(info.fid);
                        refreshFeedbackList(mFeedbackInfos);
                    }
                } catch (Exception e) {
                    LogUtil.error(getClassName(), "onClickFeedbackItem", e);
                }
            }
        });

        // Builds a share payload from the thread's text plus, if it has images, one horizontally
        // merged JPEG of the images already on disk. Returns true so the press is consumed and no
        // click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position,
                    long arg3) {
                LogUtil.log(getClassName(), "onLongClickFeedbackItem:" + position);
                DialogUitl.isConfirmFlowSubmit(mContext, "isNoWarnFlowMyfeedback",
                        new DialogUitl.DialogListener() {

                            @Override
                            public void onNotConfirmContinue() {
                                try {
                                    FeedbackInfo info = mFeedbackInfos.get(position);
                                    String allInfo = FeedbackUtil.generateFeedbackInfo(
                                            MyFeedbackActivity.this, info);

                                    String imageDir = FileUtils.getImageDirectory();
                                    Bitmap bitmap = null;
                                    Bitmap mergeBitmap = null;
                                    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                                    List<String> images = new ArrayList<String>();
                                    // Missing images are fetched only when the network is
                                    // available and on Wi-Fi; otherwise only files already on disk
                                    // are used.
                                    boolean isWifi = NetworkUtil
                                            .isNetAvailable(getApplicationContext())
                                            && NetworkUtil.isWifi(MyFeedbackActivity.this) ? true
                                            : false;
                                    if (info.images != null && info.images.size() > 0) {
                                        int i = 1;
                                        for (ImageInfo imgInfo : info.images) {
                                            // Local paths follow <imageDir>/<fid>_<n>.jpg with n
                                            // counting from 1; e.g. fid "42" with two images gives
                                            // 42_1.jpg and 42_2.jpg.
                                            imgInfo.path = imageDir + "/" + info.fid + "_" + i
                                                    + ".jpg";
                                            if (new File(imgInfo.path).exists()) {
                                                // Status 2 is set for files already present and 1
                                                // when a download is started; a missing file off
                                                // Wi-Fi keeps its previous status.
                                                imgInfo.status = 2;
                                            } else {
                                                if (isWifi) {
                                                    imgInfo.status = 1;
                                                    mFeedbackModel
                                                            .download(
                                                                    imgInfo.image,
                                                                    imgInfo.path,
                                                                    new DownloadRequest.DownloadFileListener() {
                                                                        @Override
                                                                        public void onDownload(
                                                                                boolean success,
                                                                                String url) {
                                                                        }
                                                                    });
                                                }
                                            }
                                            i++;
                                            // The decode runs right after starting the download
                                            // and does not wait for its callback, so an image not
                                            // on disk yet is left out of the merge.
                                            bitmap = BitmapFactory.decodeFile(imgInfo.path);
                                            if (bitmap != null) {
                                                bitmaps.add(bitmap);
                                            }
                                        }
                                        // bitmaps may be empty when no image is on disk yet; the
                                        // result is saved as <fid>_merge.jpg in the same directory
                                        // and attached only if the save reports success.
                                        mergeBitmap = BitmapUtil.mergeBitmap(bitmaps,
                                                BitmapUtil.MergeOrientation.MERGE_HORIZONTAL);
                                        String mergeFileName = imageDir + "/" + info.fid + "_merge.jpg";
                                        if (BitmapUtil.saveBitmapAsJpeg(mergeBitmap, mergeFileName)) {
                                            images.add(mergeFileName);
                                        }
                                    }
                                    // Shares even when images is empty, so a thread without
                                    // images, or whose merge failed to save, is shared as text
                                    // only.
                                    SharedUtils.share(MyFeedbackActivity.this, allInfo, images);
                                } catch (Exception e) {
                                    LogUtil.error(getClassName(), "onClickFeedbackItem", e);
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                return true;
            }
        });

        // Returning true lets every draw pass proceed unchanged.
        listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (mListHeight == 0) {
                }
                return true;
            }
        });

    }

    @Override
    protected void setViews() {
        super.setViews();
        mTitleTv.setText(getString(R.string.my_feedback));
        mTitleTv2.setText(getString(R.string.my_feedback));

        // Picks the toolbar layout from the entry point: the notification-centre long entry shows
        // the second title and the personal-info and add buttons but hides back; the about entry
        // shows the first title with back and both buttons; any other entry shows only back and
        // the first title.
        if (FeedbackEntry.IS_ENTRY_NOTIFICATION_CENTER_LONG) {
            mBackBtn.setVisibility(View.GONE);
            mPersonalInfoBtn.setVisibility(View.VISIBLE);
            mAddFeedbackBtn.setVisibility(View.VISIBLE);
            mTitleTv2.setVisibility(View.VISIBLE);
        } else if (IS_ENTRY_ABOUT) {
            mPersonalInfoBtn.setVisibility(View.VISIBLE);
            mAddFeedbackBtn.setVisibility(View.VISIBLE);
            mBackBtn.setVisibility(View.VISIBLE);
            mTitleTv.setVisibility(View.VISIBLE);
        } else {
            mBackBtn.setVisibility(View.VISIBLE);
            mTitleTv.setVisibility(View.VISIBLE);
        }

        // The empty-state view is inflated once and reused as the adapter's single placeholder
        // row.
        mEmptyView = View.inflate(mContext, R.layout.fb_list_emptydata_view, null);
        mListAdapter = new FeedbackListAdapter();
        listView.setAdapter(mListAdapter);

        // Even the first load, cached rows included, waits for the data-use confirmation; on
        // cancel nothing is loaded and the list keeps showing the placeholder.
        DialogUitl.isConfirmFlowSubmit(mContext, "isNoWarnFlowMyfeedback",
                new DialogUitl.DialogListener() {
                    @Override
                    public void onNotConfirmContinue() {
                        prepareComplete();
                    }

                    @Override
                    public void onCancel() {
                    }
                });

    }

    /**
     * Shows cached rows at once, then starts a server refresh when a feedback was just committed
     * in my-feedback mode or nothing is cached. In all-feedback mode it also refreshes when the
     * stored package and mPkgName differ, treating null and empty as equal: "" and null give no
     * refresh, "a" and "b" do.
     */
    private void prepareComplete() {
        getLocalData(0);
        refreshFeedbackList(mFeedbackInfos);

        boolean refresh = false;
        if ((mFeedbackModel.isCommit() && isMyFeedback()) || mFeedbackInfos.isEmpty()) {
            refresh = true;
            mPullToRefreshView.startHeaderRefresh();
        }
        if (!isMyFeedback() && !refresh) {
            String lastPkg = mFeedbackModel.getAllFeedbackPkg();
            if ((!TextUtils.isEmpty(lastPkg) || !TextUtils.isEmpty(mPkgName))
                    && (TextUtils.isEmpty(lastPkg) || TextUtils.isEmpty(mPkgName) || !lastPkg
                            .equals(mPkgName))) {
                mPullToRefreshView.startHeaderRefresh();
            }
        }

    }

    /**
     * Appends one page of cached rows starting at offset and returns whether any were found;
     * mStartId is recomputed either way so it always names the last loaded fid.
     */
    private boolean getLocalData(int offset) {
        ArrayList<FeedbackInfo> infos = mFeedbackModel.getLocalData(offset, isMyFeedback());
        boolean isEmpty = true;
        if (infos == null || infos.isEmpty()) {
            isEmpty = true;
        } else {
            isEmpty = false;
        }
        if (!isEmpty) {
            mFeedbackInfos.addAll(infos);
        }
        if (mFeedbackInfos.isEmpty()) {
            mStartId = null;
        } else {
            mStartId = mFeedbackInfos.get(mFeedbackInfos.size() - 1).fid;
        }
        return !isEmpty;
    }

    /**
     * Log tag such as "MyFeedbackActivity:my"; since isMyFeedback returns true, the suffix here is
     * always "my".
     */
    private String getClassName() {
        return this.getClass().getSimpleName() + ":" + (isMyFeedback() ? "my" : "all");
    }

    /**
     * Serves the next page from the cache when it still has rows past the current count, and asks
     * the server only when the cache is exhausted. Example: with 20 rows shown and nothing cached
     * at offset 20, the server is queried after the 20th row's fid.
     */
    private void queryNextPage() {
        LogUtil.log(getClassName(), "queryNextPage");

        if (!getLocalData(mFeedbackInfos.size())) {
            queryPage(mStartId);

        } else {
            refreshFeedbackList(mFeedbackInfos);
            mPullToRefreshView.onFooterRefreshComplete();
        }
    }

    /**
     * Builds the request from the cursor, the user id in my-feedback mode and the optional package
     * and bug-type filters; the reply is handled in the listener.
     */
    private void queryPage(String startId) {
        LogUtil.log(getClassName(), "queryPage");
        QueryFeedbackRequest.ReqQueryFeedback packet = new QueryFeedbackRequest.ReqQueryFeedback();
        packet.startId = startId;
        if (isMyFeedback()) {
            packet.userid = UserModel.getInstance(this).getUserId();
        }

        if (!TextUtils.isEmpty(mPkgName)) {
            packet.pkgName = mPkgName;
        }

        if (mBugType != null) {
            packet.type = mBugType.type;
        }

        mFeedbackModel.queryFeedback(packet, new QueryFeedbackRequest.QueryFeedbackListener() {

            @Override
            public void onQueriedFeedback(QueryFeedbackRequest.RspQueryFeedback packet) {
                LogUtil.log(getClassName(), "onQueriedFeedback");

                // A null reply or a non-zero ret skips all list updates; the spinner is still
                // stopped below.
                if (packet != null && packet.ret == 0) {
                    // next == 0 tells the footer there are no more pages; any other value turns
                    // load-more back on.
                    if (packet.next == 0)
                        mPullToRefreshView.setFooterHasMore(false);
                    else
                        mPullToRefreshView.setFooterHasMore(true);
                    if (packet.feedbacks != null && !packet.feedbacks.isEmpty()) {
                        // A header refresh replaces the list only when the server returned rows,
                        // so an empty reply keeps the old rows on screen; a footer load appends
                        // instead.
                        if (mPullToRefreshView.isHeaderInProgress()) {
                            mFeedbackInfos.clear();
                        }
                        mFeedbackInfos.addAll(packet.feedbacks);

                        refreshFeedbackList(mFeedbackInfos);
                    }

                    if (mFeedbackInfos.isEmpty()) {
                        mStartId = null;
                    } else {
                        mStartId = mFeedbackInfos.get(mFeedbackInfos.size() - 1).fid;
                    }

                    // In all-feedback mode the package of a successful full refresh is stored for
                    // prepareComplete to compare against next time.
                    if (!isMyFeedback() && mPullToRefreshView.isHeaderInProgress()) {
                        mFeedbackModel.saveAllFeedbackPkg(mPkgName);
                    }

                }
                // Runs for failed and null replies as well, so the active spinner is always ended.
                if (mPullToRefreshView.isHeaderInProgress()) {
                    mPullToRefreshView.onHeaderRefreshComplete();
                } else {
                    mPullToRefreshView.onFooterRefreshComplete();
                }
            }
        });
    }

    /**
     * Fixed to true, so every query carries the user id and the cache is read in my-feedback mode.
     */
    private boolean isMyFeedback() {
        return true;
    }

    /**
     * Clears the long-entry flag so later screens do not inherit it, and unregisters this activity
     * from the model's request callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FeedbackEntry.IS_ENTRY_NOTIFICATION_CENTER_LONG = false;
        mFeedbackModel.removeRequestCallback(this);
    }

    /* list */
    private class ViewHolder {
        /**
         * Holds a row's child views in the row's tag so recycled rows skip findViewById.
         */
        TextView timeView;
        TextView feedbackView;
        TextView newView;
    }

    /**
     * Shared placeholder returned as the only row while mFormFeedbackInfos is empty.
     */
    private View mEmptyView;
    private FeedbackListAdapter mListAdapter;

    private class FeedbackListAdapter extends BaseAdapter {

        private final int TYPE_FEEDBACK = 0;
        private final int TYPE_EMPTY_TIP = 1;

        @Override
        public int getCount() {
            // Empty data still counts as one row, the placeholder: 0 threads give 1 row, 5 threads
            // give 5 rows.
            return mFormFeedbackInfos.isEmpty() ? 1 : mFormFeedbackInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mFormFeedbackInfos.isEmpty() ? null : mFormFeedbackInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every position gets the placeholder type while the data is empty and the feedback type
         * otherwise.
         */
        @Override
        public int getItemViewType(int position) {
            int result = TYPE_FEEDBACK;
            if (mFormFeedbackInfos.isEmpty()) {
                result = TYPE_EMPTY_TIP;
            }
            return result;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the list from handing a placeholder view to a feedback row for
            // recycling, or the other way round.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int postionType = getItemViewType(position);
            if (postionType == TYPE_EMPTY_TIP) {
                // The placeholder ignores convertView and always returns the same shared instance.
                convertView = mEmptyView;
            } else {
                final FeedbackInfo item = (FeedbackInfo) getItem(position);
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = LinearLayout.inflate(mContext, R.layout.fb_myfeedback_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.timeView = (TextView) convertView
                            .findViewById(R.id.feedback_time);
                    viewHolder.feedbackView = (TextView) convertView
                            .findViewById(R.id.feedback_text);
                    viewHolder.newView = (TextView) convertView.findViewById(R.id.tv_new);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // A non-positive ftime hides the time label; visibility is set both ways because a
                // recycled row may carry the other state.
                if (item.ftime > 0) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText(DateUtil.getDateString(item.ftime));
                } else {
                    viewHolder.timeView.setVisibility(View.GONE);
                }
                viewHolder.feedbackView.setText(item.fmsg);
                // The "new" label is set to empty text when not needed, so a recycled row does not
                // keep an old mark.
                if (FeedbackModel.getInstance(mContext).isTopicUpdate(item.fid)) {
                    viewHolder.newView.setText(R.string.feedback_new);
                } else {
                    viewHolder.newView.setText("");
                }
            }
            return convertView;
        }

    }

    /**
     * Copies the entries of list into the adapter's backing list instead of sharing it, so later
     * edits to mFeedbackInfos appear only after this call. A null or empty list leaves the adapter
     * with just the placeholder and sets the last-updated text from DateUtil.formatDate(0L).
     */
    public void refreshFeedbackList(ArrayList<FeedbackInfo> list) {
        mFormFeedbackInfos.clear();
        if (list != null && list.size() > 0) {
            mFormFeedbackInfos.addAll(list);
        }
        mListAdapter.notifyDataSetChanged();
        if (mFormFeedbackInfos.isEmpty()) { // 如果为空
            mPullToRefreshView.setLastUpdatedText(DateUtil.formatDate(0L));
        }
    }

    /**
     * Status bar tint colour; -1 until customActionBar resolves it from the themes.
     */
    private int mCustomStatusBarTintColor = -1;

    /**
     * Starts the tint from the activity theme's fbActionBarBackground. When AboutConfig returns a
     * non-negative style id, it reads eleven attributes from that style and applies each non-null
     * drawable, leaving the current one where the style has none.
     */
    private void customActionBar() {
        int theme = new AboutConfig(this).getActionbarTheme();
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.fbActionBarBackground, tv, true);
        mCustomStatusBarTintColor = tv.data;
        if (theme >= 0) {
            int styleId = theme;
            TypedArray ta = obtainStyledAttributes(styleId, new int[] {
                    R.attr.abStatusBarTintColor,
                    R.attr.abActionBarBackground,
                    R.attr.abActionBarTitleTextColor,
                    R.attr.abBackButton,
                    R.attr.abBackButtonBackground,
                    R.attr.fbMyFeedbackBtn,
                    R.attr.fbMyFeedbackBtnBackground,
                    R.attr.fbPersonalInfoBtn,
                    R.attr.fbPersonalInfoBtnBackground,
                    R.attr.fbAddFeedbackBtn,
                    R.attr.fbAddFeedbackBtnBackground,
            });

            // Index 0 is the status bar tint, falling back to the colour resolved from
            // fbActionBarBackground.
            mCustomStatusBarTintColor = ta.getColor(0, tv.data);

            Drawable actionbarBg = ta.getDrawable(1);
            if (actionbarBg != null) {
                findViewById(R.id.fbActionBar).setBackground(actionbarBg);
            }

            // The title colour falls back to the activity theme's actionBarTitleTextColor; both
            // titles get it because setViews may show either one.
            getTheme().resolveAttribute(R.attr.actionBarTitleTextColor, tv, true);
            int abActionBarTitleTextColor = ta.getColor(2, tv.data);
            TextView title = (TextView) findViewById(R.id.title);
            title.setTextColor(abActionBarTitleTextColor);
            TextView title2 = (TextView) findViewById(R.id.title2);
            title2.setTextColor(abActionBarTitleTextColor);

            Drawable abBackButton = ta.getDrawable(3);
            ImageView back = (ImageView) findViewById(R.id.back);
            if (abBackButton != null) {
                back.setImageDrawable(abBackButton);
            }
            Drawable abBackButtonBackground = ta.getDrawable(4);
            if (abBackButtonBackground != null) {
                back.setBackground(abBackButtonBackground);
            }

            // Indexes 5 and 6 style a myFeedbackBtn view that is looked up here only and not bound
            // in findViews.
            Drawable fbMyFeedbackBtn = ta.getDrawable(5);
            ImageView myFeedbackBtn = (ImageView) findViewById(R.id.myFeedbackBtn);
            if (fbMyFeedbackBtn != null) {
                myFeedbackBtn.setImageDrawable(fbMyFeedbackBtn);
            }
            Drawable fbMyFeedbackBtnBackground = ta.getDrawable(6);
            if (fbMyFeedbackBtnBackground != null) {
                myFeedbackBtn.setBackground(fbMyFeedbackBtnBackground);
            }

            Drawable fbPersonalInfoBtn = ta.getDrawable(7);
            ImageView personalInfoBtn = (ImageView) findViewById(R.id.personalInfoBtn);
            if (fbPersonalInfoBtn != null) {
                personalInfoBtn.setImageDrawable(fbPersonalInfoBtn);
            }
            Drawable fbPersonalInfoBtnBackground = ta.getDrawable(8);
            if (fbPersonalInfoBtnBackground != null) {
                personalInfoBtn.setBackground(fbPersonalInfoBtnBackground);
            }

            Drawable fbAddFeedbackBtnBtn = ta.getDrawable(9);
            ImageView addFeedbackBtn = (ImageView) findViewById(R.id.addFeedbackBtn);
            if (fbAddFeedbackBtnBtn != null) {
                addFeedbackBtn.setImageDrawable(fbAddFeedbackBtnBtn);
            }
            Drawable fbAddFeedbackBtnBtnBackground = ta.getDrawable(10);
            if (fbAddFeedbackBtnBtnBackground != null) {
                addFeedbackBtn.setBackground(fbAddFeedbackBtnBtnBackground);
            }

            // Recycled after use because TypedArray instances are pooled by the framework.
            ta.recycle();
        }

    }

}
