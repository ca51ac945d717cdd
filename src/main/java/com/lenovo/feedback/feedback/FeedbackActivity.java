/*
 * Builds and submits a feedback form made of a text box capped at 140 characters, a grid of up to
 * five picture attachments, an optional captured log file and an optional large log chosen in a
 * file browser. onCreate reads the launching intent, wires the views, seeds the picture list and
 * starts log capture, whose result comes back through CommitFragmentHandler. updateDataUsage
 * recomputes the upload-size label whenever the text, pictures, log checkbox or storage state
 * change. Submitting passes a network and empty-text check, an optional data-use warning and a
 * contact-info prompt, then setpacketTextInfo fills the shared mPacket and hands it to
 * FeedbackModel, and onCommitedFeedback finishes or resets the form.
 */
package com.lenovo.feedback.feedback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.db.DbHelper;
import com.lenovo.feedback.editimage.ImageEditActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.feedback.logger.LoggerInfoService;
import com.lenovo.feedback.network.feedback.BaseReplyPacket;
import com.lenovo.feedback.network.feedback.CommitFeedbackRequest;
import com.lenovo.feedback.setting.SettingsActivity;
import com.lenovo.feedback.setting.UserModel;
import com.lenovo.feedback.util.BitmapUtil;
import com.lenovo.feedback.util.FeedbackEntry;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.GalleryUtil;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.Logcat;
import com.lenovo.feedback.util.NetworkUtil;
import com.lenovo.feedback.util.ToastUtil;
import com.lenovo.feedback.widget.ImageDialog;
import com.lenovo.feedback.widget.ListenMenuEditText;
import com.lenovo.feedback.widget.UnscrollGridView;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.powercenter.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @brief 意见反馈功能的页面
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener,
        CommitFeedbackRequest.CommitFeedbackListener, Logcat.GetLogListener {
    private final String TAG = FeedbackActivity.class.getSimpleName();

    /**
     * Title-bar buttons; which of them are visible depends on the entry point, as set in setViews.
     */
    private ImageView backBtn, personalInfoBtn, myFeedbackBtn;
    private TextView titleTv, titleTv2;
    private View mRootView;
    private ProgressBar mProgressBar;
    private TextView mDataUsage;
    private ListenMenuEditText mFeedbackEditor;
    private Button mSubmitBtn;
    /**
     * Delete badge and add-tile bitmaps decoded once in initAddPhotoIcon and recycled in
     * onDestroy; mDelPhotoIcon is shared by every grid cell.
     */
    private Bitmap mAddPhotoIcon, mDelPhotoIcon;
    /**
     * Pixel sizes taken from the decoded add and delete icons; addPhoto scales pictures to
     * PHOTO_WIDTH x PHOTO_HEIGHT, so initAddPhotoIcon must run before any addPhoto call.
     */
    private int PHOTO_WIDTH, PHOTO_HEIGHT, DEL_ICON_WIDTH, DEL_ICON_HEIGHT;
    private UnscrollGridView mGridView;
    private PhotoGridAdapter mGridAdapter;
    private CheckBox mLogCheckBox;
    private SDStateMonitorReceiver mSdStateReceiver;
    /**
     * Category passed in the intent; when null the page is general feedback, and a type of
     * "suggest" leaves the log checkbox unchecked by default.
     */
    private BugType mBugType;
    /**
     * Filled from intent extras in initExtras, with name and version falling back to the
     * PackageManager entry for mPkgName.
     */
    private String mPkgName, mAppName, mVersionName, mVersionType, mUpdateTime,
            mEntry;
    /**
     * Path of an image carried by the launching intent, if any; initAddPhotoIcon adds it as the
     * first attachment.
     */
    String screenshotPath;
	private Bitmap mIcon;
    private int mVersionCode;
    /**
     * Log file to attach: either the path reported by LoggerInfoService or the catchlog path made
     * by generateLogPath, possibly replaced by the path delivered in handler message 1.
     */
    private String mLogPath;
    /**
     * Reported to the commit request through isCancel(); set by the progress dialog's cancel
     * button and after a reply arrives, cleared just before each commit.
     */
    private boolean isCancel;

    /**
     * Created lazily in getLog before the Logcat is started, and returned from getHandler.
     */
    private CommitFragmentHandler mHandler;
    /**
     * Corner radius passed to BitmapUtil.getRoundBitmap for grid thumbnails.
     */
    private final int RADIUS = 10;
    /**
     * Cap on photo items in mPhotoItems; when a sixth entry appears addPhoto drops the item at
     * this index, which is the trailing add tile.
     */
    private final int MAX_PHOTO_COUNT = 5;
    /**
     * Character cap used for the remaining-count label and the too-long toasts.
     */
    private final int MAX_EDITTEXT_COUNT = 140;
    
    /**
     * Running byte total for the upload-size label, rebuilt from zero on every updateDataUsage
     * call.
     */
    private long dataUsage = 0;
    /**
     * True once a log file is ready, either reused from LoggerInfoService or reported through
     * handler message 1.
     */
    private boolean mIsGetLogComplete = false;
    /**
     * True when LoggerInfoService already holds a captured log; such a log stays attachable even
     * with no mounted storage.
     */
    private boolean mHaveRealLog = false;

    /**
     * Grid model: photo items followed by at most one TYPE_ADD tile at the end. The add tile is
     * absent only when five photos fill the list.
     */
    private ArrayList<PhotoItem> mPhotoItems = new ArrayList<PhotoItem>();

    /**
     * Request code for the large-log file browser; its result is handled in onActivityResult.
     */
    private final int REQ_CODE_FILE_BROWER = 10;
    /**
     * Set when the entry extra is "about"; setViews then shows the back button, title and both
     * extra buttons.
     */
    public boolean IS_ENTRY_ABOUT = false;

    private ProgressDialog mProgressDialog;

    /**
     * Status bar color, set by customActionBar and applied in onCreate, so customActionBar must
     * run first.
     */
    private int mCustomStatusBarTintColor = Color.WHITE;
    /**
     * One packet reused across submits; onClickSubmitBtn sets its attachments and
     * setpacketTextInfo its text fields, so a contacts-saved result can submit the same packet
     * later.
     */
    private CommitFeedbackRequest.ReqCommitFeedback mPacket = new CommitFeedbackRequest.ReqCommitFeedback();

    // 从"up"入口进入时,是否已弹出过个人中心
    private final String KEY_OPEN_SETTING = "open_setting";

    /**
     * Intent extra keys read in initExtras; callers use them to describe the app being reported
     * on.
     */
    public static final String BUNDLE_PKG_NAME = "pkgname";
    public static final String BUNDLE_APP_NAME = "appName";
    public static final String BUNDLE_BUG_TYPE = "bugType";
    public static final String BUNDLE_VERSION_CODE = "version_code";
    public static final String BUNDLE_VERSION_NAME = "version_name";
    public static final String BUNDLE_UPDATE_TIME = "update_time";
    public static final String BUNDLE_VERSION_TYPE = "version_type";
    public static final String BUNDLE_ENTRY = "entry";

    /**
     * Extra sent to SettingsActivity when asking for contact info; CONTACTS_SAVED is both the
     * result extra key and the value that means the user saved details.
     */
    public static final String ADD_CONTACTS = "ADD_CONTACTS";
    public static final String CONTACTS_SAVED = "saved";
    /**
     * Request code for that settings screen; its result triggers the actual submit.
     */
    public static final int REQ_CODE_CONTACTS_SAVED = 20;

    /**
     * Order matters here: the theme must be set before inflation, views must exist before
     * listeners and text, and the add tile must be in mPhotoItems before any picture is inserted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // Initializes the database helper before anything else on this page can use it.
        DbHelper.init(this);
        // 先设置主题
        FeedbackConfig.mTheme = getIntent().getStringExtra("theme");
        // Only the exact value "dark" switches style; any other or missing value keeps the default
        // theme.
        if ("dark".equals(FeedbackConfig.mTheme)) {
            setTheme(R.style.FeedbackTheme_Dark);
        }

        LogUtil.log(getClass(), "进入意见反馈界面FeedbackActivity");
        // The root view is kept so later lookups can search it directly.
        mRootView = getLayoutInflater().inflate(R.layout.fb_activity_feedback, null);
        setContentView(mRootView);
        // Resizes the window for the soft keyboard so the editor and submit button stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        isCancel = false;

        initExtras();
        findViews();
        setListeners();
        setViews();
		
		customActionBar();
		
		// Uses the color chosen by customActionBar on the line above.
		FeedbackUtil.setStatusBarTint(this, mCustomStatusBarTintColor);
		
        // The first time the page is opened with entry "up", the settings screen is shown once and
        // a flag is saved in preferences so later visits skip it.
        if ("up".equals(mEntry) && !isOpenSetting()) {
            saveOpenSetting(true);
            startActivity(new Intent(this, SettingsActivity.class));
        }

        // Decodes the icons and seeds the add tile plus any screenshot; runs after setListeners so
        // mGridAdapter already exists.
        initAddPhotoIcon();
        // Starts log capture or reuses an existing log; runs last because it may touch
        // mLogCheckBox and mProgressBar.
        getLog();
    }

    /**
     * Reads intent extras, sets entry flags, and fills any missing app name, version code or
     * version name from the installed package.
     */
    @Override
    protected void initExtras() {
        super.initExtras();

        screenshotPath = GalleryUtil.getPhotoPath(getApplicationContext(), getIntent());
        
        mPkgName = getIntent().getStringExtra(BUNDLE_PKG_NAME);
        mBugType = (BugType) getIntent().getSerializableExtra(BUNDLE_BUG_TYPE); // 如果有值就是属于某个应用，没值是意见反馈
        mAppName = getIntent().getStringExtra(BUNDLE_APP_NAME);
        mVersionCode = getIntent().getIntExtra(BUNDLE_VERSION_CODE, -1);
        mVersionName = getIntent().getStringExtra(BUNDLE_VERSION_NAME);
        mUpdateTime = getIntent().getStringExtra(BUNDLE_UPDATE_TIME);
        mVersionType = getIntent().getStringExtra(BUNDLE_VERSION_TYPE);
        mEntry = getIntent().getStringExtra(BUNDLE_ENTRY);

        // "notificationcenter" sets static flags in FeedbackEntry that setViews reads; onDestroy
        // clears IS_ENTRY_NOTIFICATION_CENTER again.
        if ("notificationcenter".equals(mEntry)) {
            FeedbackEntry.IS_ENTRY_NOTIFICATION_CENTER = true;
            FeedbackEntry.IS_ENTRY_NOTIFICATION_CENTER_LONG = false;
        } else if ("about".equals(mEntry)) {
            IS_ENTRY_ABOUT = true;
        }

        // With no package given, the feedback is about this app itself.
        if (TextUtils.isEmpty(mPkgName)) {
            mPkgName = this.getPackageName();
        }
        // A missing package only logs the error, leaving the fields as the intent gave them; -1 is
        // the sentinel for an absent version code.
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(mPkgName, 0);
            if (TextUtils.isEmpty(mAppName)) {
                mAppName = getPackageManager().getApplicationLabel(pkg.applicationInfo).toString();            }
            if (mVersionCode == -1) {
                mVersionCode = pkg.versionCode;
            }
            if (TextUtils.isEmpty(mVersionName)) {
                mVersionName = pkg.versionName;
            }
        } catch (Exception e) {
            LogUtil.error(this.getClass(), e.toString());
        }

    }

    /**
     * Looks up the title-bar views from the activity and the form views from mRootView.
     */
    @Override
    protected void findViews() {
        super.findViews();

        backBtn = (ImageView) findViewById(R.id.back);
        personalInfoBtn = (ImageView) findViewById(R.id.personalInfoBtn);
        myFeedbackBtn = (ImageView) findViewById(R.id.myFeedbackBtn);
        titleTv = (TextView) findViewById(R.id.title);
        titleTv2 = (TextView) findViewById(R.id.title2);

        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.log_progress);
        mDataUsage = (TextView) mRootView.findViewById(R.id.data_usage);
        mTextCount = (TextView) mRootView.findViewById(R.id.text_count);
        mFeedbackEditor = (ListenMenuEditText) mRootView.findViewById(R.id.lenovo_suggest_edit);
        mGridView = (UnscrollGridView) mRootView.findViewById(R.id.photo_list);
        mSubmitBtn = (Button) mRootView.findViewById(R.id.lenovo_suggest_btn);
    }

    /**
     * Registers the storage receiver, hooks up the buttons and editor, sets the initial checkbox
     * state, and attaches the grid adapter and its size-refresh observer.
     */
    @Override
    protected void setListeners() {
        super.setListeners();

        registerBroadcast();

        backBtn.setOnClickListener(this);
        personalInfoBtn.setOnClickListener(this);
        myFeedbackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mFeedbackEditor.addTextChangedListener(mTextWatcher);
        mFeedbackEditor.setOnTextContextMenuItemListener(mTextContextMenuItemListen);
        // Caps the editor at a third of the screen height; on a 1920-pixel-tall display that is
        // 640 pixels.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mFeedbackEditor.setMaxHeight(dm.heightPixels / 3);

        mLogCheckBox = (CheckBox) mRootView.findViewById(R.id.log_check);
        // Default checkbox state: checked when a real log exists, otherwise checked only for
        // non-"suggest" feedback with storage mounted.
        if (mHaveRealLog) {
            mLogCheckBox.setChecked(true);
        } else {
            boolean sdfound = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
            if ((mBugType == null || !mBugType.type.equals("suggest")) && sdfound) {
                mLogCheckBox.setChecked(true);
                if (mIsGetLogComplete) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            } else {
                mLogCheckBox.setChecked(false);
                mProgressBar.setVisibility(View.GONE);
            }
        }
        // Checking the box reuses a real log if one exists, starts capture if no log path is set
        // yet, or unchecks itself with a toast when storage is missing; every path ends with a
        // size refresh.
        mLogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mHaveRealLog) {
                        updateDataUsage();
                        return;
                    }    
                    boolean sdfound = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                    if (sdfound) {
                        if (mLogPath == null) {
                        	mProgressBar.setVisibility(View.GONE);
                            getLog();
                        }
                    } else {
                        // Setting the box back to false re-enters this listener with isChecked
                        // false, which hides the progress bar and refreshes the size.
                        mLogCheckBox.setChecked(false);
                        Toast.makeText(FeedbackActivity.this, getString(R.string.fb_error_sdnotfound), Toast.LENGTH_SHORT).show();
                    }
                }
                if (mProgressBar.getVisibility() == View.VISIBLE && !isChecked) {
                    mProgressBar.setVisibility(View.GONE);
                }
                updateDataUsage();
            }
        });

        mGridAdapter = new PhotoGridAdapter();
        mGridView.setAdapter(mGridAdapter);
        // Clicks go to onClickPhoto with the grid position, which later becomes the imageId used
        // to replace that photo after editing; errors are only logged.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    PhotoItem item = mPhotoItems.get(position);
                    onClickPhoto(item, position);
                } catch (Exception e) {
                    LogUtil.error(TAG, "onItemClick", e);
                }
            }

        });

        // Every notifyDataSetChanged, such as after an add or delete, refreshes the upload-size
        // label.
        mGridAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateDataUsage();
            }
        });
    }

	/**
	 * Shows the too-long toast when a paste is attempted while the editor already holds 140 or
	 * more characters.
	 */
	private ListenMenuEditText.TextContextMenuItemListener mTextContextMenuItemListen = new ListenMenuEditText.TextContextMenuItemListener() {
		
		@Override
		public void onTextContextMenuItem(int id) {
			if (mFeedbackEditor.length() >= MAX_EDITTEXT_COUNT && android.R.id.paste == id) {
                Toast.makeText(FeedbackActivity.this, R.string.fb_error_fb_texttolong, Toast.LENGTH_SHORT).show();
            }
		}
	};
	private TextView mTextCount;
    
    /**
     * Fills titles and visibility by entry point, shows the category and app-info rows when known,
     * then sets the submit button and size label.
     */
    @Override
    protected void setViews() {
        super.setViews();

        titleTv.setText(getString(R.string.feedback));
        titleTv2.setText(getString(R.string.feedback));
        // Notification-center entry hides the back button and uses the second title view; about
        // entry shows back, the first title and both buttons; any other entry shows only back and
        // the first title.
        if (FeedbackEntry.IS_ENTRY_NOTIFICATION_CENTER) {
            backBtn.setVisibility(View.GONE);
            personalInfoBtn.setVisibility(View.VISIBLE);
            myFeedbackBtn.setVisibility(View.VISIBLE);
            titleTv2.setVisibility(View.VISIBLE);
        } else if (IS_ENTRY_ABOUT) {
            backBtn.setVisibility(View.VISIBLE);
            titleTv.setVisibility(View.VISIBLE);
            personalInfoBtn.setVisibility(View.VISIBLE);
            myFeedbackBtn.setVisibility(View.VISIBLE);
        } else {
            backBtn.setVisibility(View.VISIBLE);
            titleTv.setVisibility(View.VISIBLE);    
        }
        if (mBugType != null) {
            TextView typeTextView = (TextView) mRootView.findViewById(R.id.buginfo);
            typeTextView.setVisibility(View.VISIBLE);
            typeTextView.setText(getString(R.string.feedback_type) + ":" + mBugType.name);
        }

        // The app-info row needs both name and package; the icon falls back to the bundled
        // launcher drawable when the package is not installed.
        if (!TextUtils.isEmpty(mAppName) && !TextUtils.isEmpty(mPkgName)) {
            View appInfoView = mRootView.findViewById(R.id.appinfo);
            appInfoView.setVisibility(View.VISIBLE);

            ImageView iconView = (ImageView) appInfoView.findViewById(R.id.icon);
            PackageManager pm = getPackageManager();
            Drawable drawable = getResources().getDrawable(R.drawable.fb_ic_launcher);
            try {
                PackageInfo info = getPackageManager().getPackageInfo(mPkgName, 0);
                drawable = info.applicationInfo.loadIcon(pm);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            iconView.setImageDrawable(drawable);
            TextView appNameView = (TextView) appInfoView.findViewById(R.id.listitem_name);
            appNameView.setText(mAppName);
            if (!TextUtils.isEmpty(mVersionName)) {
                TextView versionNameView = (TextView) appInfoView.findViewById(R.id.listitem_version);
                versionNameView.setText(getString(R.string.version_name) + ":" + mVersionName);
            }
            if (!TextUtils.isEmpty(mUpdateTime)) {
                TextView timeView = (TextView) appInfoView.findViewById(R.id.listitem_updatetime);
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(getString(R.string.udpate_time) + ":" + mUpdateTime);
            }
        }
        refreshSubmitBtn();
        updateDataUsage();
    }

    /**
     * Reads each icon's decoded width and height from BitmapFactory.Options after decoding, then
     * seeds the grid with the add tile and the launch screenshot.
     */
    private void initAddPhotoIcon() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        mAddPhotoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fb_ic_add_pic_normal_light, options);
        PHOTO_WIDTH = options.outWidth;
        PHOTO_HEIGHT = options.outHeight;

        BitmapFactory.Options options1 = new BitmapFactory.Options();
        mDelPhotoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fb_ic_del, options1);
        DEL_ICON_WIDTH = options1.outWidth;
        DEL_ICON_HEIGHT = options1.outHeight;

        // The add tile must be present before addPhoto, which inserts at size minus one, i.e. just
        // before that tile.
        mPhotoItems.add(new PhotoItem(PhotoItem.TYPE_ADD));
        
        if(!TextUtils.isEmpty(screenshotPath)){
        	addPhoto(screenshotPath);
        }
    }

    /**
     * Stores the "already opened settings" flag in the private "feedback" preferences; commit
     * writes synchronously.
     */
    private void saveOpenSetting(boolean b) {
        SharedPreferences updateConfig = getSharedPreferences("feedback", MODE_PRIVATE);
        SharedPreferences.Editor editor = updateConfig.edit();
        editor.putBoolean(KEY_OPEN_SETTING, b);
        editor.commit();
    }

    /**
     * Reads the same flag, defaulting to false so the first "up" entry opens settings.
     */
    private boolean isOpenSetting() {
        SharedPreferences updateConfig = getSharedPreferences("feedback", MODE_PRIVATE);
        return updateConfig.getBoolean(KEY_OPEN_SETTING, false);
    }

    /**
     * Reuses a log that LoggerInfoService already captured when its path is non-empty; otherwise
     * clears that flag, makes a fresh catchlog path and starts a Logcat writing to it. When no
     * path can be made, no capture starts and mLogPath stays null.
     */
    private void getLog() {
        if (mHandler == null) {
            mHandler = new CommitFragmentHandler(this);
        }

        LoggerInfoService logInfo = LoggerInfoService.getInstance();
        mHaveRealLog = logInfo.getCatchRealLogFlag();
        if (mHaveRealLog) {
            mLogPath = logInfo.getRealLogPath();
            if (mLogPath != null && !TextUtils.isEmpty(mLogPath)) {
                mIsGetLogComplete = true;
                LogUtil.log("FeedBack", "Start to get log, log path is " + mLogPath);
                return;
            } else {
                // A flag without a usable path is reset so later calls do not trust it.
                logInfo.setCatchRealLogFlag(false);
            }
        }
        mIsGetLogComplete = false;
        mLogPath = generateLogPath();
        if (!TextUtils.isEmpty(mLogPath)) {
            Logcat logcat = new Logcat(mLogPath, this);
            logcat.get();
        }
        LogUtil.log("FeedBack", "Start to get log, log path is " + mLogPath);
    }

    /**
     * Receives log-capture results. It holds the activity weakly, so a queued message does not
     * keep a destroyed activity reachable; if the activity is gone the message is dropped.
     */
    static class CommitFragmentHandler extends Handler {
        WeakReference<FeedbackActivity> mFragment;

        public CommitFragmentHandler(FeedbackActivity fragment) {
            mFragment = new WeakReference<FeedbackActivity>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 carries an optional "filepath"; an empty or missing one keeps the
                // current mLogPath. It then hides the progress bar, marks the log complete and
                // refreshes the size label.
                case 1:
                    if (mFragment != null) {
                        FeedbackActivity self = mFragment.get();
                        if (self != null) {
                            String filepath = msg.getData().getString("filepath");
                            if (filepath != null && !filepath.isEmpty()) {
                                self.mLogPath = filepath;
                            }
                            if (self.mProgressBar != null) {
                                self.mProgressBar.setVisibility(View.GONE);
                            }
                            self.mIsGetLogComplete = true;
                            self.updateDataUsage();
                            break;
                        }
                    }
                    return;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The "file" data scheme is needed because media mount broadcasts carry a file URI; a filter
     * without it does not match them.
     */
    private void registerBroadcast() {
        // 监听SD卡反馈
        IntentFilter sdCarMonitorFilter = new IntentFilter();
        sdCarMonitorFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdCarMonitorFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdCarMonitorFilter.addDataScheme("file");
        mSdStateReceiver = new SDStateMonitorReceiver();
        registerReceiver(mSdStateReceiver, sdCarMonitorFilter);
    }

    /**
     * On unmount the log checkbox is cleared unless a real log exists, since the capture path
     * lives on that storage; any storage event refreshes the size label.
     */
    class SDStateMonitorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                if (mLogCheckBox.isChecked()) {
                    if (!mHaveRealLog) {
                        mLogCheckBox.setChecked(false);
                    }
                }
                updateDataUsage();
            } else {
                updateDataUsage();
            }
        }
    }

    /**
     * Sums the editor text's bytes in the default charset plus attached files. With storage
     * mounted it adds each photo file, the log when checked and the large log; without storage it
     * adds only a checked real log. Up to 1 KB the label shows bytes, for example 1024 gives
     * "1024.0"; above that it shows KB to two places, for example 1536 gives "1.50".
     */
    private void updateDataUsage() {
        boolean sdfound = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        dataUsage = mFeedbackEditor.getText().toString().getBytes().length;
        if (sdfound) {
            int count = mGridAdapter.getCount();
            for (int i = 0; i < count; i++) {
                PhotoItem item = (PhotoItem) mGridAdapter.getItem(i);
                // Only items with a bitmap are photos; the add tile has a null bitmap and path.
                if (item != null && item.bitmap != null) {
                    File map = new File(item.filePath);
                    if (map != null && map.exists()) {
                        dataUsage += map.length();
                    }
                }
            }
            // 1.条目自动生成的log路径
            if (mLogCheckBox.isChecked() && mLogPath != null && !TextUtils.isEmpty(mLogPath)) {
                File logFile = new File(mLogPath);
                if (logFile != null && logFile.exists()) {
                    dataUsage += logFile.length();
                }
            }
            // 2.查找到的大log
            if (mBigLogPath != null && !TextUtils.isEmpty(mBigLogPath)) {
                File bigLogFile = new File(mBigLogPath);
                if (bigLogFile != null && bigLogFile.exists()) {
                    dataUsage += bigLogFile.length();
                }
            }
        } else {
            if (mHaveRealLog && mLogCheckBox.isChecked() && mLogPath != null && !TextUtils.isEmpty(mLogPath)) {
                File logFile = new File(mLogPath);
                if (logFile != null && logFile.exists()) {
                    dataUsage += logFile.length();
                }
            }
        }

        double data = dataUsage / 1024.0;
        if (data <= 1) {
            data = dataUsage;
            mDataUsage.setText(getString(R.string.fb_commit_datausage) + data + getString(R.string.fb_commit_datausageforB));
        } else {
            mDataUsage.setText(getString(R.string.fb_commit_datausage) + String.format("%.2f", data)
                    + getString(R.string.fb_commit_datausageforKB));
        }

    }

    /**
     * Dispatches picker, editor, file-browser and contacts results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.log(TAG, "onActivityResult:" + requestCode + "--" + resultCode);

        switch (requestCode) {
            // Results under request code 6473 carry a picked image; it is sent to the editor as a
            // new picture with id -1.
            case 6473:
                if (resultCode == RESULT_OK) {
                    String path = GalleryUtil.getPhotoPath(this, data);
                    startImageEditer(path);
                }
                break;

            // Editor result OK: the edited path replaces the picture at imageId, or is appended
            // when imageId is -1. A cancel that still returns a path adds the unedited picture as
            // new.
            case 200:
                if (resultCode == RESULT_OK) {
                    final String path = data.getStringExtra("imagePath");
                    if (!TextUtils.isEmpty(path)) {
                        final int id = data.getIntExtra("imageId", -1);
                        if (addPhoto(path, id)) {
                            mGridAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                if (resultCode == RESULT_CANCELED && null != data) {
                    final String path = data.getStringExtra("imagePath");
                    if (!TextUtils.isEmpty(path) && addPhoto(path)) {
                        mGridAdapter.notifyDataSetChanged();
                    }
                }
                break;

            // A chosen large-log file is stored only while storage is mounted, then the size label
            // is refreshed.
            case REQ_CODE_FILE_BROWER:
                if (resultCode == RESULT_OK) {
                    getBigLogPath(data);
                    updateDataUsage();
                }
                break;
            // Submitting resumes here only when settings report that contacts were saved;
            // otherwise the packet is left unsent.
            case REQ_CODE_CONTACTS_SAVED:
                if (data != null) {
                    String saved = data.getStringExtra(CONTACTS_SAVED);
                    if (CONTACTS_SAVED.equals(saved)) {
                        setpacketTextInfo(mPacket);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Keeps the remaining-count, size label and submit button in step with the text, and shows the
     * too-long toast once per crossing of the 140-character cap.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
    	private boolean hasShow = false;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            updataTextCount();
            updateDataUsage();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updataTextCount();
            updateDataUsage();

			if (mFeedbackEditor.length() >= MAX_EDITTEXT_COUNT && !hasShow) {
				hasShow = true;
                Toast.makeText(FeedbackActivity.this, R.string.fb_error_fb_texttolong, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshSubmitBtn();
			
			// Dropping below the cap re-arms the toast, so typing back up to 140 shows it again.
			if (mFeedbackEditor.length() < MAX_EDITTEXT_COUNT) {
                hasShow = false;
            }
        }
    };

    /**
     * Submit is enabled only when the text has something other than whitespace.
     */
    private void refreshSubmitBtn() {
        boolean isEditEmpty = TextUtils.isEmpty(mFeedbackEditor.getText().toString().trim());
        if (isEditEmpty) {
            mSubmitBtn.setEnabled(false);
        } else {
            mSubmitBtn.setEnabled(true);
        }
    }

    /**
     * Remaining characters, floored at zero; 150 typed characters shows 0 rather than -10.
     */
    private void updataTextCount() {
        int count = MAX_EDITTEXT_COUNT - mFeedbackEditor.length();
        if (count < 0) {
            count = 0;
        }
        mTextCount.setText(String.valueOf(count));
    }

    private String mBigLogPath;

    /**
     * Resolves the chosen file path with GalleryUtil; with no mounted storage the large log is
     * cleared and a toast is shown.
     */
    private void getBigLogPath(Intent data) {
        boolean sdfound = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdfound) {
            mBigLogPath = GalleryUtil.getPhotoPath(this, data);

        } else {
            mBigLogPath = null;
            Toast.makeText(FeedbackActivity.this, getString(R.string.fb_error_sdnotfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recycles the decoded bitmaps, detaches from FeedbackModel callbacks, unregisters the storage
     * receiver, resets the notification-center flag and dismisses a showing progress dialog so it
     * is not left attached to a destroyed window.
     */
    @Override
    public void onDestroy() {
        LogUtil.log(TAG, "onDestroy");

        BitmapUtil.recycleBitmap(mAddPhotoIcon);
        BitmapUtil.recycleBitmap(mDelPhotoIcon);
		BitmapUtil.recycleBitmap(mIcon);

        this.getFeedbackModel().removeRequestCallback(this);

        if (mSdStateReceiver != null) {
            unregisterReceiver(mSdStateReceiver);
        }

        FeedbackEntry.IS_ENTRY_NOTIFICATION_CENTER = false;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * One grid cell: TYPE_ADD with null bitmap and path, or TYPE_PHOTO with a rounded thumbnail
     * and its source file path.
     */
    private class PhotoItem {
        static final int TYPE_ADD = 0;
        static final int TYPE_PHOTO = 1;

        int type;
        Bitmap bitmap;
        String filePath;

        PhotoItem(int type) {
            this(type, null, null);
        }

        PhotoItem(int type, Bitmap bitmap, String filePath) {
            this.type = type;
            this.bitmap = bitmap;
            this.filePath = filePath;
        }
    }

    /**
     * Adds a new picture before the add tile.
     */
    private boolean addPhoto(String path) {
        return addPhoto(path, -1);
    }

    /**
     * 把新添加的通过编辑插入到相应位置.
     */
    private boolean addPhoto(String path, int id) {
        // Rejects empty paths and paths already in the list; a duplicate shows a toast and returns
        // false.
        if (!TextUtils.isEmpty(path)) {
            if (mPhotoItems != null && !mPhotoItems.isEmpty()) {
                for (PhotoItem item : mPhotoItems) {
                    if (path.equals(item.filePath)) {
                        ToastUtil.show(FeedbackActivity.this, R.string.fb_same_photo);
                        return false;
                    }
                }
            }
            // Scales to the add icon's size and rounds corners; a failed decode gives null and the
            // method returns false.
            Bitmap bitmap = BitmapUtil.getRoundBitmap(BitmapUtil.bitmapScaleForWindows(path, PHOTO_WIDTH, PHOTO_HEIGHT),
                    RADIUS);
            if (bitmap != null) {
                PhotoItem item = new PhotoItem(PhotoItem.TYPE_PHOTO, bitmap, path);
                // Append case: with [P1, P2, ADD], inserting at index 2 gives [P1, P2, P3, ADD].
                // At five photos the list reaches six entries and index 5, the add tile, is
                // removed.
                if (id == -1) {
                    mPhotoItems.add(mPhotoItems.size() - 1, item);
                    if (mPhotoItems.size() == MAX_PHOTO_COUNT + 1) {
                        mPhotoItems.remove(MAX_PHOTO_COUNT);
                    }
                } else {
                    // Replace case: inserting at id pushes the old item to id+1, which is then
                    // removed, so the size is unchanged.
                    mPhotoItems.add(id, item);
                    mPhotoItems.remove(id + 1);
                    if (mPhotoItems.size() == MAX_PHOTO_COUNT + 1) {
                        mPhotoItems.remove(MAX_PHOTO_COUNT);
                    }
                }

                return true;
            }
        }
        return false;
    }

    private FeedbackModel getFeedbackModel() {
        return FeedbackModel.getInstance(getApplicationContext());
    }

    /**
     * Validates network and text, then builds the attachment part of mPacket. Without mounted
     * storage only a real log is kept, and if any log, large log or photo is present the checkbox
     * is cleared and a warning dialog asks before continuing.
     */
    private void onClickSubmitBtn() {
        LogUtil.log(TAG, "onClickSubmitBtn");
		
        boolean neterror = !NetworkUtil.isNetAvailable(this);
        if (neterror) {
            ToastUtil.showNotNet(this);
        } else if (TextUtils.isEmpty(mFeedbackEditor.getEditableText().toString())
                || TextUtils.isEmpty(mFeedbackEditor.getEditableText().toString().trim())) {
            Toast.makeText(getApplicationContext(), R.string.submit_empty, Toast.LENGTH_SHORT).show();
        } else {
            boolean sdfound = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
            if (sdfound) {
                this.mPacket.log = null;
                if (mLogCheckBox.isChecked() && !TextUtils.isEmpty(mLogPath)) {
                    this.mPacket.log = mLogPath;
                }
                mPacket.image = new ArrayList<String>();
                for (PhotoItem item : mPhotoItems) {
                    if (item.type == PhotoItem.TYPE_PHOTO) {
                        mPacket.image.add(item.filePath);
                    }
                }
                this.mPacket.bigLog = null;
                if (mBigLogPath != null && !TextUtils.isEmpty(mBigLogPath)) {
                    this.mPacket.bigLog = mBigLogPath;
                }

                isConfirmFlowSubmit(this.mPacket);
            } else {
                this.mPacket.log = null;
                if (mHaveRealLog && mLogCheckBox.isChecked() && !TextUtils.isEmpty(mLogPath)) {
                    this.mPacket.log = mLogPath;
                }
                boolean islog = (mLogCheckBox.isChecked() && !TextUtils.isEmpty(mLogPath));
                boolean hasbiglog = (islog || !TextUtils.isEmpty(mBigLogPath));
                boolean hasphoto = false;
                // More than one item means at least one photo, since only one add tile exists; a
                // single item counts only when it is a photo, as with five photos minus the tile.
                if(mPhotoItems.size()>1){
                	hasphoto = true;
                }else{
                	PhotoItem item = mPhotoItems.get(0);
                	if(item.type== PhotoItem.TYPE_PHOTO){
                	    hasphoto = true;
                    }
                }

                if (hasbiglog || hasphoto) {
                    if (mLogCheckBox.isChecked()) {
                        mLogCheckBox.setChecked(false);
                    }
                    AlertDialog.Builder build = new AlertDialog.Builder(FeedbackActivity.this);
                    build.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isConfirmFlowSubmit(mPacket);
                        }
                    });
                    build.setNegativeButton(R.string.cancel, null);
                    build.setMessage(R.string.fb_error_sdnotfound_incommit);
                    build.show();
                } else {
                    isConfirmFlowSubmit(this.mPacket);
                }
            }
        }
    }

    /**
     * Fills user, text, app and device fields, shows a cancelable progress dialog and starts the
     * commit; the reply arrives in onCommitedFeedback.
     */
    void setpacketTextInfo(CommitFeedbackRequest.ReqCommitFeedback packet) {
        UserModel userModel = UserModel.getInstance(this);
        packet.userid = userModel.getUserId();
        packet.userName = userModel.getUserName();
        packet.email = userModel.getUserEmail();
        packet.phone = userModel.getUserPhone();
        packet.feedback = mFeedbackEditor.getEditableText().toString();
        // 用户未添加反馈描述时使用分类名或者默认描述
        if (TextUtils.isEmpty(packet.feedback)) {
            if(mBugType == null){
                packet.feedback = getString(R.string.def_submit_content);
            }else{
                packet.feedback = mBugType.name;
            }
        }
        if (mBugType != null) {
            packet.type = mBugType.type;
        }
        packet.pkgName = mPkgName;
        packet.appName = mAppName;
        packet.versionCode = mVersionCode;
        packet.versionName = mVersionName;
        packet.model = Build.MODEL;
        packet.hardwareVersion = Build.DISPLAY;
        packet.time = System.currentTimeMillis();
        packet.entry = mEntry;
        // A new map each time, so a version type from an earlier submit does not linger.
        packet.ext = new HashMap<String, String>();
        if (!TextUtils.isEmpty(mVersionType)) {
            packet.ext.put("vertype", mVersionType);
        }

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.submiting));
        }
        // Reset before showing so a cancel from a previous attempt does not affect this one.
        isCancel = false;
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isCancel = true;
            }
        });
        mProgressDialog.show();
        this.getFeedbackModel().commitFeedback(packet, this);
    }

    /**
     * Unless the user has chosen not to be warned again, shows a data-use confirmation; ticking
     * its checkbox before confirming saves that choice for later submits.
     */
    private void isConfirmFlowSubmit(final CommitFeedbackRequest.ReqCommitFeedback packet) {
        if (!FeedbackModel.getInstance(this).isNoWarnFlow("isNoWarnFlow")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            View view = LayoutInflater.from(this).inflate(R.layout.fb_dialog_choice, null);
            builder.setView(view);
            final CheckBox warnCheck = (CheckBox) view.findViewById(R.id.warn_check);
            warnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        warnCheck.setChecked(true);
                    } else {
                        warnCheck.setChecked(false);
                    }
                }
            });
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (warnCheck.isChecked()) {
                        FeedbackModel.getInstance(FeedbackActivity.this).saveNoWarnFlow("isNoWarnFlow");
                    }
                    addinfoOrSubmit(packet);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            addinfoOrSubmit(packet);
        }
    }

    /**
     * When the user has no name, phone, email or QQ on file, offers to add contact info, which
     * resumes via REQ_CODE_CONTACTS_SAVED, or to submit anonymously; otherwise submits at once.
     */
    private void addinfoOrSubmit(final CommitFeedbackRequest.ReqCommitFeedback packet) {
        // 未绑定添加用户信息
        UserModel userModel = UserModel.getInstance(FeedbackActivity.this);
        String userName = userModel.getUserName();
        String userPhone = userModel.getUserPhone();
        String userEmail = userModel.getUserEmail();
        String userQQ = userModel.getUserQQ();
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(userPhone) && TextUtils.isEmpty(userEmail)
                && TextUtils.isEmpty(userQQ)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
            builder.setMessage(R.string.fb_addinfo_tip);
            builder.setPositiveButton(R.string.fb_addinfo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(FeedbackActivity.this, SettingsActivity.class);
                    intent.putExtra(FeedbackActivity.ADD_CONTACTS, "1");
                    FeedbackActivity.this.startActivityForResult(intent, FeedbackActivity.REQ_CODE_CONTACTS_SAVED);
                }

            });
            builder.setNegativeButton(R.string.fb_anonymity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setpacketTextInfo(packet);
                }
            });
            builder.show();
        } else {
            setpacketTextInfo(packet);
        }
    }

    /**
     * The add tile opens the gallery; a photo opens a preview where a long press opens the editor
     * with the grid position, so the edited result replaces that photo.
     */
    private void onClickPhoto(final PhotoItem item, final int id) {
        LogUtil.log(TAG, "onClickPhoto");
        if (item.type == PhotoItem.TYPE_ADD) {
            GalleryUtil.openGallery(FeedbackActivity.this);
        } else if (item.type == PhotoItem.TYPE_PHOTO) {
            final ImageDialog imageDialog = new ImageDialog(FeedbackActivity.this, item.filePath);
            imageDialog.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    startImageEditer(item.filePath, id);
                    imageDialog.dismiss();
                    return true;
                }
            });
            imageDialog.show();
        }
    }

    /**
     * After removal the add tile is restored at the end if it is missing, e.g. deleting from five
     * photos [P1..P5] leaves four photos plus the tile.
     */
    private void onDelPhoto(PhotoItem item) {
        LogUtil.log(TAG, "onDelPhoto");
        mPhotoItems.remove(item);
        if (mPhotoItems.size() == 0 || mPhotoItems.get(mPhotoItems.size() - 1).type != PhotoItem.TYPE_ADD) {
            mPhotoItems.add(new PhotoItem(PhotoItem.TYPE_ADD));
        }
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Grid adapter backed directly by mPhotoItems; positions double as item ids.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPhotoItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotoItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PhotoItem item = (PhotoItem) getItem(position);

            ViewHolder viewHolder;
            // Recycled cells reuse their ViewHolder to avoid repeated view lookups.
            if (convertView == null) {
                convertView = LinearLayout.inflate(FeedbackActivity.this, R.layout.fb_item_photo, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.imageViewBackground = (ImageView) convertView.findViewById(R.id.imageViewBackground);
                viewHolder.delIcon = (ImageView) convertView.findViewById(R.id.del);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Photo cells show the thumbnail and a delete badge bound to this item; the add tile
            // hides both and shows the background image instead.
            if (item.bitmap != null) {
                viewHolder.delIcon.setVisibility(View.VISIBLE);
                viewHolder.delIcon.setImageBitmap(mDelPhotoIcon);
                viewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDelPhoto(item);
                    }
                });
                viewHolder.imageViewBackground.setVisibility(View.GONE);
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setImageBitmap(item.bitmap);
                // Insets the thumbnail by a quarter of the delete icon size; a 48x48 icon gives 12
                // pixels on each side.
                int hpadding = DEL_ICON_WIDTH / 4;
                int vpadding = DEL_ICON_HEIGHT / 4;
                viewHolder.imageView.setPadding(hpadding, vpadding, hpadding, vpadding);
            } else {
                viewHolder.delIcon.setVisibility(View.GONE);
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.imageViewBackground.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
            ImageView imageViewBackground;
            ImageView delIcon;
        }
    }
     
	/**
	 * Only logs; the path and progress updates are handled by CommitFragmentHandler message 1.
	 */
	@Override
	public void onGetLogComplete(String filePath) {
		LogUtil.log(TAG, "onGetLogComplete");	
	}

	/**
	 * Supplies the handler through Logcat.GetLogListener; getLog creates it before constructing
	 * the Logcat it passes this listener to.
	 */
	@Override
	public Handler getHandler() {
		return this.mHandler;
	}
	
	/**
	 * Dismisses the progress dialog and marks the request as ended. On ret 0 it finishes the page,
	 * except for the "feedback-Apps" and "feedback-BugType" entries, which clear the form for
	 * another report; it also drops the real-log flag and schedules the log file for deletion at
	 * VM exit. Saved images are removed on every reply.
	 */
	@Override
	public void onCommitedFeedback(BaseReplyPacket packet) {
		LogUtil.log(TAG, "onCommitedFeedback");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            isCancel = true;
        }
        if (packet != null && packet.ret == 0) {
            Toast.makeText(FeedbackActivity.this, R.string.submit_ok, Toast.LENGTH_SHORT).show();
            this.getFeedbackModel().notifyUpdate();

            if (!"feedback-Apps".equals(mEntry) && !"feedback-BugType".equals(mEntry)) {
                finish();
            } else {
                mBigLogPath = null;
                mFeedbackEditor.setText("");
                mPhotoItems.clear();
                // The reset list needs the add tile, since addPhoto inserts before the last item.
                mPhotoItems.add(new PhotoItem(PhotoItem.TYPE_ADD));
                mGridAdapter.notifyDataSetChanged();
            }
            LoggerInfoService.getInstance().setCatchRealLogFlag(false);
            if (mLogPath != null && !mLogPath.isEmpty()) {
                File file = new File(mLogPath);
                if (file != null && file.exists()) {
                    file.deleteOnExit();
                }
            }
        } else {
            Toast.makeText(FeedbackActivity.this, R.string.submit_fail, Toast.LENGTH_SHORT).show();
        }

        FileUtils.removeAllImage();
	}

    /**
     * Returns a "catchlog" path in the log directory, deleting any existing file there first so
     * the new capture starts empty; without mounted storage it toasts, unchecks the log box and
     * returns null.
     */
    private String generateLogPath() {
        String logPath = null;
        boolean sdfound = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (!sdfound) {
            LogUtil.log(TAG, "SD card not found");
            Toast.makeText(FeedbackActivity.this, getString(R.string.fb_error_sdnotfound), Toast.LENGTH_SHORT).show();
            if (mLogCheckBox != null) {
                mLogCheckBox.setChecked(false);
            }
        } else {
            String dir = FileUtils.getLogDirectory();
            if (!TextUtils.isEmpty(dir)) {
                logPath = dir + "/catchlog";
                File file = new File(logPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return logPath;
    }

	/**
	 * Polled through CommitFeedbackListener to tell whether the user gave up waiting.
	 */
	@Override
	public boolean isCancel() {
		return isCancel;
	}
	
	/**
	 * Opens the editor for a new picture; id -1 tells the result handler to append it.
	 */
	private void startImageEditer(String imagePath) {
		final Intent intent = new Intent(FeedbackActivity.this, ImageEditActivity.class);
		intent.putExtra("imagePath", imagePath);
		intent.putExtra("imageId", -1);// ID为-1代表是新添加图片进行编辑.
		FeedbackActivity.this.startActivityForResult(intent, 200);

	}

	/**
	 * Opens the editor for an existing picture; its grid position comes back as imageId so the
	 * edit replaces it.
	 */
	private void startImageEditer(String imagePath, int Id) {
		final Intent intent = new Intent(FeedbackActivity.this, ImageEditActivity.class);
		intent.putExtra("imagePath", imagePath);
		intent.putExtra("imageId", Id);
		FeedbackActivity.this.startActivityForResult(intent, 200);
	}

	/**
	 * Routes title-bar and submit clicks; my-feedback passes the current theme on so that page
	 * matches.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
        if (id == R.id.back){
			finish();
		} else if (id == R.id.personalInfoBtn){
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.myFeedbackBtn){
			Intent intent = new Intent(this, MyFeedbackActivity.class);
            intent.putExtra("theme", FeedbackConfig.mTheme);
            startActivity(intent);
		} else if (id == R.id.lenovo_suggest_btn) {
			onClickSubmitBtn();
		} 
	}
	
	 // 按主题设置标题栏的颜色和按钮图标
    private void customActionBar() {
    	// The status-bar color defaults to the theme's fbActionBarBackground; a non-negative theme
    	// from AboutConfig overrides colors and icons.
    	int theme = new AboutConfig(this).getActionbarTheme();
		
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.fbActionBarBackground, tv, true);  
		mCustomStatusBarTintColor = tv.data;  
		
        if (theme >= 0) {
            // The indices read below follow this array's order, 0 for the status-bar tint through
            // 10 for the add-feedback background, so entries must not be reordered.
            TypedArray ta = obtainStyledAttributes(theme, new int[] {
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
            
            // Missing attributes fall back to the defaults resolved into tv; drawables are applied
            // only when present.
            mCustomStatusBarTintColor = ta.getColor(0, tv.data);
            
            Drawable actionbarBg = ta.getDrawable(1);
            if (actionbarBg != null) {
                findViewById(R.id.fbActionBar).setBackground(actionbarBg);
            }
            
            // tv is reused to resolve the default title text color before reading index 2.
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
            
            Drawable myFeedbackDrawable = ta.getDrawable(5);
            ImageView myFeedbackBtn = (ImageView) findViewById(R.id.myFeedbackBtn);
            if (myFeedbackDrawable != null) {
            	myFeedbackBtn.setImageDrawable(myFeedbackDrawable);
            }
            
            Drawable myFeedbackDrawableBackground = ta.getDrawable(6);
            if (myFeedbackDrawableBackground != null) {
            	myFeedbackBtn.setBackground(myFeedbackDrawableBackground);
            }
            
            Drawable personalInfoDrawable = ta.getDrawable(7);
            ImageView personalInfoBtn = (ImageView) findViewById(R.id.personalInfoBtn);
            if (personalInfoDrawable != null) {
            	personalInfoBtn.setImageDrawable(personalInfoDrawable);
            }
            
            Drawable personalInfoDrawableBackground = ta.getDrawable(8);
            if (personalInfoDrawableBackground != null) {
            	personalInfoBtn.setBackground(personalInfoDrawableBackground);
            }
            
            Drawable addFeedbackDrawable = ta.getDrawable(9);
            ImageView addFeedbackBtn = (ImageView) findViewById(R.id.addFeedbackBtn);
            if (addFeedbackDrawable != null) {
            	addFeedbackBtn.setImageDrawable(addFeedbackDrawable);
            }
            
            Drawable addFeedbackDrawableBackground = ta.getDrawable(10);
            if (addFeedbackDrawableBackground != null) {
            	addFeedbackBtn.setBackground(addFeedbackDrawableBackground);
            }
            
            // Returns the TypedArray to the framework once all eleven values are read.
            ta.recycle();
        }
    }
	
}
