/*
 * Shows one feedback thread as a chat screen: a header with the original feedback, then a list
 * whose first rows are the feedback's attached images, followed by the replies, oldest first.
 * Older replies load one page at a time when the header is pulled, and each page is added at the
 * top. The rid of the list's first reply becomes the start id for the next query. Sending a reply
 * adds it to the list at once and posts it through the feedback model. Images are saved to a local
 * directory and decoded through a bitmap cache; this activity receives the download, query, reply
 * and bitmap-creation callbacks and unregisters from the model in onDestroy.
 */
package com.lenovo.feedback.feedback.im;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.feedback.BugType;
import com.lenovo.feedback.feedback.FeedbackModel;
import com.lenovo.feedback.feedback.FeedbackUtil;
import com.lenovo.feedback.network.feedback.BaseReplyPacket;
import com.lenovo.feedback.network.feedback.DownloadRequest;
import com.lenovo.feedback.network.feedback.FeedbackInfo;
import com.lenovo.feedback.network.feedback.FeedbackReplyInfo;
import com.lenovo.feedback.network.feedback.FeedbackShowInfo;
import com.lenovo.feedback.network.feedback.ImageInfo;
import com.lenovo.feedback.network.feedback.QueryReplyRequest;
import com.lenovo.feedback.network.feedback.ReplyFeedbackRequest;
import com.lenovo.feedback.setting.UserModel;
import com.lenovo.feedback.util.BitmapUtil;
import com.lenovo.feedback.util.DateUtil;
import com.lenovo.feedback.util.DialogUitl;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.NetworkUtil;
import com.lenovo.feedback.util.ToastUtil;
import com.lenovo.feedback.util.image.BitmapsCache;
import com.lenovo.feedback.widget.ImageDialog;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.powercenter.R;
import com.lenovo.pulltorefresh.PullToRefreshView;

import java.io.File;
import java.util.ArrayList;

/**
 * One activity acts as the listener for downloads, reply queries and reply posts, and also builds
 * bitmaps for its own cache, so every network result comes back here on the methods below.
 */
public class FeedbackIMActivity extends BaseActivity implements DownloadRequest.DownloadFileListener,
                QueryReplyRequest.QueryReplyListener, ReplyFeedbackRequest.ReplyFeedbackListener,
                BitmapsCache.CreateBitmapMethod {

    private ImageView backBtn;
    private TextView titleTv;
    /**
     * Log tag, also used by onClickSendBtn, onLoadMoreData and onClickImage.
     */
    private final String TAG = FeedbackIMActivity.class.getSimpleName();
    /**
     * Scroll modes for resetReplyList: 0 only redraws the list, 1 also scrolls to the last row.
     */
    public static final int MODE_NO_SCROLL = 0;
    public static final int MODE_SCROLL_BOTTOM = 1;
    /**
     * Intent extra key for the FeedbackInfo; onCreate throws when the extra is absent.
     */
    public static final String BUNDLE_FEEDBACK = "feedback";
    /**
     * Limit at which the text watcher shows a warning toast; the watcher only warns and does not
     * cut the text.
     */
    private static final int MAX_EDITTEXT_COUNT = 140;
    private FeedbackInfo mFeedbackInfo;
    /**
     * Master list of replies, oldest first; resetReplyList copies it into mFormReplyInfos for
     * display.
     */
    private ArrayList<FeedbackReplyInfo> mReplyInfos = new ArrayList<FeedbackReplyInfo>();
    private EditText mEditText;
    private Button mSendButton;
    private PullToRefreshView mPullToRefreshView;
    private ListView mListView;
    private TextView mContentTv, mAppnameTv, mTimeTv, mVersionTv;
    /**
     * Null until the first non-empty page arrives, then the rid of the first (oldest) reply in
     * mReplyInfos; it is sent as the start id of the next page query.
     */
    private String mStartId = null;
    /**
     * Bounding box for decoding images, set to half the screen in onQueriedReply; for example, a
     * 1080x1920 screen gives 540x960.
     */
    private int IMAGE_WIDTH, IMAGE_HEIGHT;
    private BitmapsCache mBitmapsCache = new BitmapsCache();
    /**
     * Placeholder bitmaps, decoded on first use and recycled in onDestroy.
     */
    private Bitmap mDefBitmap, mDownloadFail;
    String titleName = "";
    /**
     * Status bar tint, left at -1 until customActionBar replaces it with a theme color.
     */
    private int mCustomStatusBarTintColor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, so that inflated views
        // pick up the dark style.
        if ("dark".equals(FeedbackConfig.mTheme)) {
            setTheme(R.style.FeedbackTheme_Dark);
        }
        super.onCreate(savedInstanceState);
        LogUtil.log(TAG, "onCreate");
        LogUtil.log(getClass(), "进入我的反馈IM界面FeedbackIMActivity");
        // The screen cannot work without the feedback passed in the intent, so a missing extra
        // fails fast.
        mFeedbackInfo = (FeedbackInfo) getIntent().getSerializableExtra(BUNDLE_FEEDBACK);
        if (mFeedbackInfo == null) {
            throw new IllegalArgumentException("FeedbackInfo is null");
        }
        setContentView(R.layout.fb_activity_feedback_im);
        // Resizes the window when the keyboard opens, so the input box and send button stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Order matters: views are found before listeners and texts are set, and customActionBar
        // computes the tint color that the next line applies.
        findViews();
        setListeners();
        setViews();
        customActionBar();
        FeedbackUtil.setStatusBarTint(this, mCustomStatusBarTintColor);
    }

    @Override
    protected void onDestroy() {
        // Releases the cached bitmaps and both placeholders, then removes this activity from the
        // feedback model so later responses are not delivered here.
        mBitmapsCache.destory();
        BitmapUtil.recycleBitmap(mDownloadFail);
        BitmapUtil.recycleBitmap(mDefBitmap);
        getFeedbackModel().removeRequestCallback(this);
        super.onDestroy();
    }

    @Override
    protected    void findViews() {
        super.findViews();
        backBtn = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.title);
        mEditText = (EditText) findViewById(R.id.editor);
        mSendButton = (Button) findViewById(R.id.btn_send);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh);
        mListView = (ListView) findViewById(R.id.reply_list);
        mContentTv = (TextView) findViewById(R.id.feedback_content);
        mAppnameTv = (TextView) findViewById(R.id.feedback_appname);
        mTimeTv = (TextView) findViewById(R.id.feedback_time);
        mVersionTv = (TextView) findViewById(R.id.feedback_version);
    }

    @Override
    protected    void setListeners() {
        super.setListeners();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            // Makes the limit toast show once each time the text reaches the limit; for example,
            // typing the 140th character shows it, the 141st does not, and deleting back to 139
            // characters clears the flag.
            private boolean hasShow = false;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mEditText.length() >= MAX_EDITTEXT_COUNT) {
                    if(!hasShow) {
                        hasShow = true;
                        Toast.makeText(mContext, R.string.fb_error_rp_texttolong, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEditText.length() < MAX_EDITTEXT_COUNT) {
                        hasShow = false;
                    }
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is used only to reject blank input; the untrimmed text is what
                // gets sent.
                String editText = mEditText.getEditableText().toString().trim();
                if(!TextUtils.isEmpty(editText)) {
                    // The send runs only from onNotConfirmContinue of this dialog helper, and the
                    // box is cleared only when onClickSendBtn reports that a request was sent.
                    DialogUitl.isConfirmFlowSubmit(mContext, "isNoWarnFlowMyfeedbackIm", new DialogUitl.DialogListener() {

                        @Override
                        public void onNotConfirmContinue() {
                            if (onClickSendBtn(mEditText.getEditableText().toString())) {
                                mEditText.setText("");
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    mEditText.requestFocus();
                    // A blank reply puts focus on the field and shows an inline error instead of
                    // sending.
                    mEditText.setError(mContext.getString(R.string.input_reply));
                }
            }
        });
        // Only the pull-down header is used here, and it loads older replies.
        mPullToRefreshView.setFooterRefreshEnabled(false);
        mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                onLoadMoreData();
            }
        });
    }

    @Override
    protected    void setViews() {
        super.setViews();
        // The title is the name of the bug type whose type equals the feedback's ftype; with no
        // ftype the app name is used, and with no matching type the title stays empty.
        String ftype = mFeedbackInfo.ftype;
        ArrayList<BugType> bugTypes = (ArrayList<BugType>) FeedbackModel.getInstance(getApplicationContext()).getBugTypes();
        if (mFeedbackInfo.ftype != null && !TextUtils.isEmpty(mFeedbackInfo.ftype)) {
            for (BugType bugType : bugTypes) {
                if (ftype.equals(bugType.type)) {
                    titleName = bugType.name;
                    break;
                }
            }
        } else {
            titleName = mFeedbackInfo.appName;
        }
        titleTv.setText(titleName);
        backBtn.setVisibility(View.VISIBLE);
        titleTv.setVisibility(View.VISIBLE);
        // Display strings for the header come from FeedbackUtil rather than from the raw
        // FeedbackInfo fields.
        mFeedbackShowInfo = FeedbackUtil.generateFeedbackShowInfo(mContext, mFeedbackInfo);
        mContentTv.setText(mFeedbackShowInfo.fmsg);
        mAppnameTv.setText(mFeedbackShowInfo.appName);
        mTimeTv.setText(mFeedbackShowInfo.ftime);
        mVersionTv.setText(mFeedbackShowInfo.versionName);

        // The adapter must exist before bindData, because resetReplyList calls
        // notifyDataSetChanged on it.
        mListAdapter = new ReplyListAdapter();
        mListView.setAdapter(mListAdapter);
        // Loading is gated by the same confirmation helper. On continue the list is bound and the
        // header texts are set, and if the network is up the header is put into its refreshing
        // state; on cancel the refresh is closed.
        DialogUitl.isConfirmFlowSubmit(mContext, "isNoWarnFlowMyfeedbackIm", new DialogUitl.DialogListener() {
            @Override
            public void onNotConfirmContinue() {
                bindData(getDataAdapter());
                refreshHeaderTexts(false);
                if (NetworkUtil.isNetAvailable(mContext)) {
                    mPullToRefreshView.headerRefreshing();
                }
            }

            @Override
            public void onCancel() {
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        });
    }
    /**
     * Returns true only when the network was available and the reply request was handed to the
     * feedback model. The new reply is added locally first, and the same timestamp, user id and
     * name go into both the row and the packet.
     */
    public boolean  onClickSendBtn(String editText) {
        LogUtil.log(TAG, "onClickSendBtn");
        boolean handled = false;
        if (!NetworkUtil.isNetAvailable(FeedbackIMActivity.this)) {
            ToastUtil.showNotNet(FeedbackIMActivity.this);
        } else {
            FeedbackReplyInfo info = new FeedbackReplyInfo();
            info.rmsg = editText;
            info.rname = settingModel().getUserName();
            info.ruserid = settingModel().getUserId();
            info.rtime = System.currentTimeMillis();
            // Appended at the end because mReplyInfos is oldest first; MODE_SCROLL_BOTTOM then
            // scrolls to the new row.
            mReplyInfos.add(info);
            resetReplyList(MODE_SCROLL_BOTTOM);
            ReplyFeedbackRequest.ReplyFeedbackRequestPacket packet = new ReplyFeedbackRequest.ReplyFeedbackRequestPacket();
            packet.feedbackid = mFeedbackInfo.fid;
            packet.email = settingModel().getUserEmail();
            packet.phone = settingModel().getUserPhone();
            packet.reply = info.rmsg;
            packet.time = info.rtime;
            packet.userid = info.ruserid;
            packet.userName = info.rname;
            // The result arrives in onRepliedFeedback.
            getFeedbackModel().replyFeedback(packet, this);
            handled  = true;
            hideInputMethod();
        }
        return handled;
    }
    /**
     * Without a network the refresh is closed at once, so the header does not stay in its loading
     * state.
     */
    public void onLoadMoreData() {
        LogUtil.log(TAG, "onLoadMoreData");
        if (NetworkUtil.isNetAvailable(FeedbackIMActivity.this)) {
            queryPage(mStartId);
        } else {
            ToastUtil.showNotNet(FeedbackIMActivity.this);
            mPullToRefreshView.onHeaderRefreshComplete();
        }
    }

    /**
     * Asks for one page of replies to this feedback; startId is null on the first call and
     * afterwards the rid of the oldest loaded reply.
     */
    private void queryPage(String startId) {
        QueryReplyRequest.QueryReplyRequestPacket packet = new QueryReplyRequest.QueryReplyRequestPacket();
        packet.feedbackid = mFeedbackInfo.fid;
        packet.startId = startId;
        getFeedbackModel().queryReply(packet, this);
    }
    /**
     * Status 1 (downloading) ignores the tap, and status 2 opens the saved file in an image
     * dialog. Any other status asks for confirmation and then starts the download.
     */
    public void onClickImage(final ImageInfo info) {
        LogUtil.log(TAG, "onClickImage");
        // status 1: downloading, 2: downloaded, 3: download failed
        if (info.status != 1) {
            if (info.status == 2) {
                ImageDialog imageDialog = new ImageDialog(FeedbackIMActivity.this, info.path);
                imageDialog.show();
            } else {
                DialogUitl.isConfirmFlowSubmit(mContext, "isNoWarnFlowMyfeedback", new DialogUitl.DialogListener() {
                    @Override
                    public void onNotConfirmContinue() {
                        // Marks the image as downloading before redrawing, so the row shows the
                        // placeholder with its progress bar; onDownload later sets 2 or 3.
                        info.status = 1;
                        refreshImage(info);
                        getFeedbackModel().download(info.image, info.path, FeedbackIMActivity.this);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    @Override
    public void onRepliedFeedback(BaseReplyPacket packet) {
        LogUtil.log(TAG, "onRepliedFeedback");
        // A ret of 0 is treated as success, and only then is the feedback model told to notify its
        // update listeners.
        if (packet != null) {
            if (packet.ret == 0) {
                getFeedbackModel().notifyUpdate();
            }
        }
    }

    @Override
    public void onQueriedReply(QueryReplyRequest.QueryReplyReplyPacket packet) {
        LogUtil.log(TAG, "onQueriedReply");
        // The refresh is closed before the result is checked, so a failed or null packet still
        // ends the loading state.
        mPullToRefreshView.onHeaderRefreshComplete();
        if (packet != null && packet.ret == 0) {
            // next == 0 means there are no older pages, so pulling is disabled from then on.
            if (packet.next == 0) {
                mPullToRefreshView.setHeaderRefreshEnabled(false);
            }
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            IMAGE_WIDTH = dm.widthPixels * 1 / 2;
            IMAGE_HEIGHT = dm.heightPixels * 1 / 2;

            // Image paths are rebuilt on each successful query as directory/fid_i.jpg with i
            // counting from 1; for example, the second image of feedback f9 becomes dir/f9_2.jpg.
            // An existing file counts as downloaded, and a missing one is downloaded at once only
            // on Wi-Fi.
            if (mFeedbackInfo.images != null && mFeedbackInfo.images.size() > 0) {
                String imageDirectory = createImageDir();
                if (!TextUtils.isEmpty(imageDirectory)) {
                    // images are downloaded automatically only over Wi-Fi
                    boolean isWifi = (NetworkUtil.isNetAvailable(getApplicationContext()) && NetworkUtil.isWifi(getApplicationContext()));
                    int i = 1;
                    for (ImageInfo info : mFeedbackInfo.images) {
                        info.path = imageDirectory + "/" + mFeedbackInfo.fid + "_" + i + ".jpg";
                        if (new File(info.path).exists()) {
                            info.status = 2;
                        } else {
                            if (isWifi) {
                                info.status = 1;
                                getFeedbackModel().download(info.image, info.path, this);
                            }
                        }
                        i++;
                    }
                }
            }

            // Each reply is inserted at index 0, which reverses the page: a page [a, b, c] ends up
            // as c, b, a ahead of the existing rows, and mStartId becomes c's rid.
            if (packet.replies != null && !packet.replies.isEmpty()) {
                // On the first page the header texts switch to the load-older wording.
                if (mStartId == null) {
                    refreshHeaderTexts(false);
                }
                for (FeedbackReplyInfo info : packet.replies) {
                    mReplyInfos.add(0, info);
                }
                resetReplyList(MODE_NO_SCROLL);
                mStartId = mReplyInfos.get(0).rid;
            } else if (packet.next == 0) {
                ToastUtil.show(FeedbackIMActivity.this, R.string.fb_no_reply);
            }
        }
    }

    private void hideInputMethod() {
        // Closes the keyboard using the window token of the focused view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Read-only view of the activity's data used by the list: the feedback, the live reply list
     * and a bitmap for each image.
     */
    public static interface  FeedbackIMDataAdapter{
        FeedbackInfo getFeedbackInfo();

        ArrayList<FeedbackReplyInfo> getReplyInfos();

        Bitmap getBitmap(ImageInfo info);
    }

    /**
     * Returns the live mReplyInfos, not a copy, so later changes show up after resetReplyList.
     */
    private FeedbackIMDataAdapter getDataAdapter() {
        return new FeedbackIMDataAdapter(){

            @Override
            public FeedbackInfo getFeedbackInfo() {
                return mFeedbackInfo;
            }

            @Override
            public ArrayList<FeedbackReplyInfo> getReplyInfos() {
                return mReplyInfos;
            }

            @Override
            public Bitmap getBitmap(ImageInfo info) {
                Bitmap bitmap = null;
                // Status 2 decodes the saved file through the cache, status 3 shows the failure
                // image, and any other status shows the default placeholder; both placeholders are
                // decoded once and shared.
                if (info.status == 2) {
                    bitmap = mBitmapsCache.getBitmap(info.path, FeedbackIMActivity.this);
                } else if (info.status == 3) {
                    if (mDownloadFail == null) {
                        mDownloadFail = BitmapFactory.decodeResource(getResources(), R.drawable.fb_download_fail);
                    }
                    bitmap = mDownloadFail;
                } else {
                    if (mDefBitmap == null) {
                        mDefBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fb_def_image);
                    }
                    bitmap = mDefBitmap;
                }
                return bitmap;
            }
        };
    }
    /**
     * Both models are singletons obtained from the application context.
     */
    private UserModel settingModel() {
        return UserModel.getInstance(getApplicationContext());
    }
    private FeedbackModel getFeedbackModel() {
        return FeedbackModel.getInstance(getApplicationContext());
    }

    private String createImageDir() {
        String dir = FileUtils.getImageDirectory();
        return dir;
    }

    /**
     * Called by BitmapsCache when a path is not cached yet. It scales the file to fit IMAGE_WIDTH
     * by IMAGE_HEIGHT and treats a null result, or one that is 1 pixel or less wide or high, as a
     * failed download.
     */
    @Override
    public Bitmap createBitmap(String path) {
        Bitmap bitmap = BitmapUtil.bitmapScaleForWindows(path, IMAGE_WIDTH, IMAGE_HEIGHT);
        if (bitmap == null || bitmap.getWidth() <= 1 || bitmap.getHeight() <= 1) {
            if (mDownloadFail == null) {
                mDownloadFail = BitmapFactory.decodeResource(getResources(), R.drawable.fb_download_fail);
            }
            bitmap = mDownloadFail;
        }
        return bitmap;
    }

    @Override
    public void onDownload(boolean success, String url) {
        // Finds the first image whose URL matches, records success as 2 or failure as 3, and
        // redraws the list.
        for(ImageInfo info : mFeedbackInfo.images) {
            if (info.image.equals(url)) {
                if (success) {
                    info.status = 2;
                } else {
                    info.status = 3;
                }
                refreshImage(info);
                break ;
            }
        }
    }

    /**
     * Snapshot state read by ReplyListAdapter, filled by bindData and resetReplyList.
     */
    private String mUserId;
    private FeedbackShowInfo mFeedbackShowInfo;
    private FeedbackIMDataAdapter mDataAdapter;
    private FeedbackInfo mFormFeedbackInfo;
    private int mImageCount;
    /**
     * Display copy of the replies; the adapter reads only this list, so changes to mReplyInfos
     * appear only after resetReplyList rebuilds it.
     */
    private ArrayList<FeedbackReplyInfo> mFormReplyInfos = new ArrayList<>();

    /**
     * Stores the current user id, which decides whether a reply is outgoing or incoming, and fixes
     * the number of image rows from the feedback's image list.
     */
    public void bindData(FeedbackIMDataAdapter dataAdapter) {
        mDataAdapter = dataAdapter;
        mUserId = UserModel.getInstance(mContext).getUserId();
        mFormFeedbackInfo = mDataAdapter.getFeedbackInfo();
        mImageCount = mFormFeedbackInfo.images == null ? 0 : mFormFeedbackInfo.images.size();
        resetReplyList(MODE_NO_SCROLL);
    }

    /**
     * true restores the pull view's default header texts; false sets the pull-to-load-older texts.
     */
    public void refreshHeaderTexts(boolean firstLoad) {
        if (firstLoad) {
            mPullToRefreshView.resetHeaderTexts();
        } else {
            mPullToRefreshView.setHeaderTexts(mContext.getString(R.string.fb_pull_load),
                    mContext.getString(R.string.fb_release_load),
                    mContext.getString(R.string.fb_loading),
                    null);
        }
    }

    /**
     * Image rows take positions 0 to mImageCount-1 and replies follow; for example, with 2 images
     * and 3 replies the count is 5 and position 3 shows reply index 1.
     */
    private class ReplyListAdapter extends BaseAdapter {
        private final int TYPE_IN = 0;
        private final int TYPE_OUT = 1;
        private final int TYPE_IMAGE = 2;

        @Override
        public int getCount() {
            return mImageCount > 0 ? (mFormReplyInfos.size() + mImageCount) : mFormReplyInfos.size();
        }

        @Override
        public Object getItem(int position) {
            // For an image row the whole image list is returned, and getView picks the entry by
            // position.
            return mImageCount > 0 && position < mImageCount ? mFormFeedbackInfo.images : (mImageCount > 0 ? mFormReplyInfos.get(position - mImageCount) : mFormReplyInfos.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            if (mImageCount > 0 && position < mImageCount) {
                type = TYPE_IMAGE;
            } else {
                FeedbackReplyInfo info = (FeedbackReplyInfo) getItem(position);
                // A reply counts as outgoing when its user id equals the current user's id.
                type = info.ruserid.equals(mUserId) ? TYPE_OUT : TYPE_IN;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Three types, matching TYPE_IN, TYPE_OUT and TYPE_IMAGE, so the ListView only reuses
            // a row for a row of the same type.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            final int type = getItemViewType(position);
            final ViewHolder viewHolder;
            // A new row inflates the layout for its type and keeps its child views in a ViewHolder
            // tag; reused rows read the holder back.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                if (type == TYPE_IMAGE) {
                    convertView = getLayoutInflater().inflate(R.layout.fb_item_image, null);
                    viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
                    viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                    viewHolder.nameTimeView = (TextView) convertView.findViewById(R.id.nametime);
                } else if (type == TYPE_OUT) {
                    convertView = LinearLayout.inflate(mContext, R.layout.fb_item_outgoing, null);
                    viewHolder.nameTimeView = (TextView) convertView.findViewById(R.id.nametime);
                    viewHolder.textView = (TextView) convertView.findViewById(R.id.outgoing);
                    // Emails, phone numbers, web links and map addresses in the message text
                    // become clickable.
                    viewHolder.textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
                } else {
                    convertView = LinearLayout.inflate(mContext, R.layout.fb_item_incoming, null);
                    viewHolder.nameTimeView = (TextView) convertView.findViewById(R.id.nametime);
                    viewHolder.textView = (TextView) convertView.findViewById(R.id.incoming);
                    viewHolder.textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (type == TYPE_IMAGE) {
                ArrayList<ImageInfo> imageInfoList = (ArrayList<ImageInfo>) item;
                // Because image rows come first, the position is also the index into the image
                // list.
                final ImageInfo imageInfo = imageInfoList.get(position);
                if (imageInfo != null) {
                    viewHolder.imageView.setImageBitmap(mDataAdapter.getBitmap(imageInfo));
                    // The progress bar is shown only while the image is downloading.
                    if (1 == imageInfo.status) {
                        viewHolder.progress.setVisibility(View.VISIBLE);
                    } else {
                        if (viewHolder.progress != null) {
                            viewHolder.progress.setVisibility(View.GONE);
                        }
                    }
                    viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FeedbackIMActivity.this.onClickImage(imageInfo);
                        }
                    });
                }
                // Image rows show the time of the original feedback, not a reply time.
                viewHolder.nameTimeView.setText(DateUtil.getDateString(mFeedbackInfo.ftime));
            } else if (type == TYPE_OUT) {
                FeedbackReplyInfo replyInfo = (FeedbackReplyInfo) item;
                viewHolder.nameTimeView.setText(DateUtil.getDateString(replyInfo.rtime));
                viewHolder.textView.setText(replyInfo.rmsg);
            } else {
                FeedbackReplyInfo replyInfo = (FeedbackReplyInfo) item;
                // Incoming rows show the sender name from FeedbackUtil.getName on one line and the
                // time on the next.
                viewHolder.nameTimeView.setText( FeedbackUtil.getName(mContext,replyInfo.rname, replyInfo.ruserid, replyInfo.rusertype) + "\n" + DateUtil.getDateString(replyInfo.rtime));
                viewHolder.textView.setText(replyInfo.rmsg);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
            ProgressBar progress;
            TextView textView;
            TextView nameTimeView;
        }
    }

    /**
     * The info argument is not used; the whole list is redrawn.
     */
    public void refreshImage(ImageInfo info) {
        mListAdapter.notifyDataSetChanged();
    }

    private ReplyListAdapter mListAdapter;

    /**
     * Rebuilds mFormReplyInfos from the data adapter's list, or from mReplyInfos before bindData
     * has run, and then redraws.
     */
    private void resetReplyList(int scrollMode) {
        mFormReplyInfos.clear();
        ArrayList<FeedbackReplyInfo> infos = mDataAdapter != null ? mDataAdapter.getReplyInfos() : mReplyInfos;
        if (infos != null && !infos.isEmpty()) {
            mFormReplyInfos.addAll(infos);
        }
        if (scrollMode == MODE_SCROLL_BOTTOM) {
            mListAdapter.notifyDataSetChanged();
            // Scrolls to the last row, where a newly sent reply sits.
            mListView.smoothScrollToPosition(mListAdapter.getCount() - 1);
        } else {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The default tint comes from the fbActionBarBackground theme attribute. When AboutConfig
     * supplies a style id of 0 or more, that style can replace the tint, bar background, title
     * color and the icons and backgrounds of four buttons.
     */
    private void customActionBar() {
        AboutConfig aboutConfig = new AboutConfig(this);
        int mId = aboutConfig.getActionbarTheme();
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.fbActionBarBackground, tv, true);
        mCustomStatusBarTintColor = tv.data;

        if (mId >= 0) {
            // The getColor and getDrawable indices below follow this array's order: 0 tint, 1 bar
            // background, 2 title color, 3 and 4 back button, then pairs for the my-feedback,
            // personal-info and add-feedback buttons.
            TypedArray a = obtainStyledAttributes(mId, new int[] {R.attr.abStatusBarTintColor, R.attr.abActionBarBackground,R.attr.abActionBarTitleTextColor,R.attr.abBackButton,R.attr.abBackButtonBackground,
                    R.attr.fbMyFeedbackBtn, R.attr.fbMyFeedbackBtnBackground,
                    R.attr.fbPersonalInfoBtn, R.attr.fbPersonalInfoBtnBackground,
                    R.attr.fbAddFeedbackBtn, R.attr.fbAddFeedbackBtnBackground});
            mCustomStatusBarTintColor = a.getColor(0, tv.data);
            Drawable drawable = a.getDrawable(1);
            // A drawable the style leaves out keeps the layout's own value.
            if (null != drawable) {
                findViewById(R.id.fbActionBar).setBackground(drawable);
            }

            // Reuses tv to resolve the theme's title color as the fallback; tv.data was already
            // used for the tint above.
            getTheme().resolveAttribute(R.attr.actionBarTitleTextColor, tv, true);
            int abActionBarTitleTextColor = a.getColor(2, tv.data);
            TextView title = (TextView) findViewById(R.id.title);
            title.setTextColor(abActionBarTitleTextColor);
            TextView title2 = (TextView) findViewById(R.id.title2);
            title2.setTextColor(abActionBarTitleTextColor);

            drawable = a.getDrawable(3);
            ImageView back = (ImageView) findViewById(R.id.back);
            if (drawable != null) {
                back.setImageDrawable(drawable);
            }
            drawable = a.getDrawable(4);
            if (null != drawable) {
                back.setBackground(drawable);
            }

            drawable = a.getDrawable(5);
            ImageView myFeedbackBtn = (ImageView) findViewById(R.id.myFeedbackBtn);
            if (drawable != null) {
                myFeedbackBtn.setImageDrawable(drawable);
            }
            drawable = a.getDrawable(6);
            if (null != drawable) {
                myFeedbackBtn.setBackground(drawable);
            }

            drawable = a.getDrawable(7);
            ImageView personalInfoBtn = (ImageView) findViewById(R.id.personalInfoBtn);
            if (drawable != null) {
                personalInfoBtn.setImageDrawable(drawable);
            }
            drawable = a.getDrawable(8);
            if (null != drawable) {
                personalInfoBtn.setBackground(drawable);
            }

            drawable = a.getDrawable(9);
            ImageView addFeedbackBtn = (ImageView) findViewById(R.id.addFeedbackBtn);
            if (drawable != null) {
                addFeedbackBtn.setImageDrawable(drawable);
            }
            drawable = a.getDrawable(10);
            if (null != drawable) {
                addFeedbackBtn.setBackground(drawable);
            }
            // Recycles the TypedArray after all values are read.
            a.recycle();
        }
    }
}
