/*
 * Shows the apps held in the static AbnormalAppChecker.abnormalApps map, with their alarm,
 * wakelock and sensor counts, and lets the user check some of them and either hand them to
 * ComUtils.setAbnormalAppsState or send them to AppDeepClearActivity. onCreate wires the views and
 * listeners. Each onResume starts an AppInitTask, which copies the map into sorted list items in
 * the background and then, on the UI thread, builds the adapter and calls initStatus to choose
 * which views are visible. As rows are drawn, the adapter posts icon requests through
 * mRefreshListener to MessageHandler, which loads icons into a soft-reference cache. onPause
 * stores the alert switch and resets the checker.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.alarm.AbnormalAppChecker;
import com.lenovo.powercenter.settings.AppStatus;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.FeatureFlags;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppAbnormalActivity extends SettingBaseActivity implements
		View.OnClickListener {

	private PowerCheckBoxPreference setttings_alert;
	private TextView timedate;
	private Button btn_block;
	private Button btn_allow;
	private ListView abnormal_list;
	private TextView empty_textview;
    private LinearLayout btn_layout;
	private AbnormalAppAdapter mListAdapter;
	/**
	 * Points at the checker's own map once loadCheckedApps has run; it is not a copy. The block
	 * button later replaces it with a fresh map of the checked apps only. It stays null until a
	 * load finds entries.
	 */
	private HashMap<String, AppStatus> abnormalList;
	private HashMap<String, AppStatus> notAlertList;
	private ProgressBar whitelist_loading;
	/**
	 * Assigned last in onCreate. The refresh listener reads it only when a row is bound, and rows
	 * are bound only after the task finishes in onResume.
	 */
	private MessageHandler mHandler = null;
	private final int MSG_REFRESH_ICON = 1;
	private RefreshListener mRefreshListener;
	/**
	 * Alert switch state, shared by onResume, onClick, initStatus and the value saved in onPause.
	 */
	private Boolean status ;
	private  LinearLayout goneview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.app_adbnormal);
		PowerLog.logIfEnabled("abnormal ", "activity oncreate");
		super.onCreate(savedInstanceState);
		setttings_alert = (PowerCheckBoxPreference) findViewById(R.id.setttings_alert);
		timedate = (TextView) findViewById(R.id.timedate);
		btn_block = (Button) findViewById(R.id.btn_block);
		btn_allow = (Button) findViewById(R.id.btn_allow);
		abnormal_list = (ListView) findViewById(R.id.abnormal_list);
		empty_textview = (TextView) findViewById(R.id.empty_textview);
		btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
		goneview = (LinearLayout) findViewById(R.id.goneview);
		whitelist_loading = (ProgressBar) findViewById(R.id.whitelist_loading);
		abnormal_list = (ListView) findViewById(R.id.abnormal_list);
		initListener();
		// abnormalList is still null here, so this first initStatus call shows the empty-list
		// layout until AppInitTask completes.
		status = mSettingsHelper.isOtherNotiAlertOn(this);
		initStatus(status,abnormalList);
		mHandler = new MessageHandler();
	}

	private void initListener() {
		findViewById(R.id.return_button).setOnClickListener(this);
		setttings_alert.setOnClickListener(this);
		btn_block.setOnClickListener(this);
		btn_allow.setOnClickListener(this);
		mRefreshListener = new RefreshListener() {
			// Packs the row position into arg1 and the package name into obj, which is the layout
			// MessageHandler unpacks.
			public void sendRefreshIconMsg(int position, String mPkgName) {
				Message msg = new Message();
				msg.what = MSG_REFRESH_ICON;
				msg.arg1 = position;
				msg.obj = mPkgName;
				mHandler.sendMessage(msg);
			}

			// Intentionally does nothing in this screen.
			public void sendCboxAllIconMsg(boolean ischecked) {
				return;
			}
		};

	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		// Restores the switch from status on every resume, including after the user toggled it
		// earlier.
		setttings_alert.setChecked(status);
		String textcontent = (String)ComUtils.getPref(this,
				"alert_stop_time", "") ;
		// getPref defaults to "", so a missing value falls to the else branch and shows the
		// current time. A stored time fills the alert_content_time string instead.
		if (textcontent.length()>1) {
			timedate.setText(getString(R.string.alert_content_time, textcontent));	
		}else{
			timedate.setText(ComUtils.getCurrentTimeString());
		}
		
		// A new task is built on each resume because an AsyncTask instance can be executed only
		// once.
		AppInitTask mAppInitTask = new AppInitTask();
		// From API 11, execute() runs tasks serially, so the thread pool executor is requested
		// explicitly.
		if (Build.VERSION.SDK_INT >= 11) {
			//使用线程池整体执行所有耗时操作		
			mAppInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			mAppInitTask.execute();
		}
		super.onResume();
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.return_button:
		    finish();
			break;
		case R.id.setttings_alert:     
	        // status becomes the opposite of the switch's current checked state. That value is
	        // written back to the switch, and the layout is recomputed for the current
	        // abnormalList.
	        status  = setttings_alert.isChecked()?false:true;
			setttings_alert.setChecked(status);
			initStatus(status,abnormalList) ;
			break;
		case R.id.btn_allow:
			// getCheckedApps never returns null, so only the size test matters. With nothing
			// checked, the method returns early and super.onClick is skipped.
			notAlertList = mListAdapter.getCheckedApps();
			if (notAlertList!=null&&notAlertList.size()>=1) {
				ComUtils.setAbnormalAppsState(notAlertList,AppAbnormalActivity.this);
				finish();
			}else{
				return;
			}
			break;
		case R.id.btn_block:		
			// Overwriting abnormalList with just the checked apps means
			// removeAbnormalAppFromCleanList later sends only these packages.
			abnormalList = mListAdapter.getCheckedApps();
			if (abnormalList != null && abnormalList.size() >= 1) {
				int currentId = mSettingsHelper.getCurrentMode();
				boolean currentidok = false;
				// Mode ids 102 and 2 are accepted as they are. Any other id causes a switch to
				// mode 2 below.
				if (currentId == 102 || currentId == 2) {
					currentidok = true;
					
				}
				//***********************************看是否开启了加入清理列表*******************************
				boolean deepCleanOpen = mSettingsHelper.isAppClearOn();
				// Three paths. In an accepted mode with app clear on, the list is sent and
				// abnormalList is cleared. In an accepted mode with app clear off, appclean is
				// enabled first. In any other mode, the mode switches to 2 and then appclean is
				// enabled. Each path's toast concatenates the messages of every step it took.
				if (currentidok) {
					if (deepCleanOpen) {
						if (removeAbnormalAppFromCleanList()) {
							PowerLog.showToast(getResources().getString(
									R.string.alert_content_toast_clean)
									+ "\n");
							abnormalList.clear() ;
						}

					} else {
						// 开启清理列表
						openAppCleanAndRmList();
						PowerLog.showToast(getResources().getString(
								R.string.alert_content_toast_deep)
								+ "\n"
								+ getResources().getString(
										R.string.alert_content_toast_clean)
								+ "\n");

					}
				} else {
					// 切换模式并开启清理列表
					switchModeAndOpenAppClean();
					PowerLog.showToast(getResources().getString(
							R.string.alert_content_toast_smart)
							+ "\n"
							+ getResources().getString(
									R.string.alert_content_toast_deep)
							+ "\n"
							+ getResources().getString(
									R.string.alert_content_toast_clean)
							+ "\n");
				}
				// Runs after every one of the three paths, and the time is recorded for the label
				// shown in onResume.
				ComUtils.runAppsKiller(AppAbnormalActivity.this);
				SaveCurrentTime();	
				
			}
			else{
				return;
			}			
			break;
		}
		// Reached for return, switch and successful button clicks. The early returns above bypass
		// it.
		super.onClick(v);
	}
 
	  /**
	   * 记录时间
	   */
	private void SaveCurrentTime(){
		// Writes the current time under alert_stop_time, the same key onResume reads.
		SharedPreferences sp = getSharedPreferences("lenovopower_share",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// 时间日期存入sp
		 ComUtils.putStringPref(editor, "alert_stop_time", ComUtils.getCurrentTimeString());
	}
	/**
	 * 切换智能模式 打开应用自动清理列表
	 */
	private void switchModeAndOpenAppClean() {
		// Switches from the current mode to 2. It then replaces mModeInfo with mode 2's settings,
		// so the appclean flag set next lands in mode 2's config.
		mSettingsHelper.switchMode(mSettingsHelper
				.getCurrentMode(), Integer.valueOf(2));

		mModeInfo = mSettingsHelper
				.openLocationSettings(2);
		openAppCleanAndRmList();

	}

	private void openAppCleanAndRmList() {
		// Edits whichever mModeInfo is current. In the accepted-mode branch that is the mode
		// already loaded.
		mModeInfo.configSettings.smartApp.appclean = 1;
		removeAbnormalAppFromCleanList();
	}

	/**
	 * Returns false only when abnormalList is null. An empty map still launches the activity with
	 * an empty bundle.
	 */
	private boolean removeAbnormalAppFromCleanList() {
		boolean entered = false;
		 Intent intent = new Intent(AppAbnormalActivity.this,AppDeepClearActivity.class);
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 Bundle mBundle = new Bundle();
		 if (abnormalList != null) {
				for (java.util.Map.Entry<String, AppStatus> appStatus : abnormalList
						.entrySet()) {
					String mkey = appStatus.getKey();
					 // Every package is marked false in the bundle that AppDeepClearActivity
					 // receives under bundle_refresh_whitelist.
					 mBundle.putBoolean(mkey, false);	
					
				}
				intent.putExtra("bundle_refresh_whitelist", mBundle);
		        startActivity(intent);
				// Empties the shared checker map, so the next load in onResume finds nothing and
				// returns early.
				AbnormalAppChecker.abnormalApps.clear();
				entered = true;
		}

		return entered;
	}

	@Override
	protected void onPause() {
		// Persists the switch as 1 or 0 under other_noti_alert before the checker is reset.
		saveAndResetFun(status);
		AbnormalAppChecker.reset() ;
		super.onPause();
	}

	private void saveAndResetFun(Boolean status) {

		SharedPreferences sp = getSharedPreferences("lenovopower_share",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// 提醒开关状态存入sp
		ComUtils.putIntPref(editor, "other_noti_alert", status ? 1 : 0);

	}
	/**
	 * 判断显示哪种状态
	 */
	private void initStatus(boolean status,HashMap<String, AppStatus>  abnormalList2) {
		
		// Reachable states are as follows. A non-empty list with the switch on shows the list and
		// buttons. A non-empty list with the switch off hides the container and buttons, leaving
		// the list's own visibility unchanged. A null or empty list with the switch on shows the
		// container and the empty text. A null or empty list with the switch off hides both.
		if (abnormalList2!=null&&abnormalList2.size()>=1) {    //要显示app的情况
			System.out.println("*****************************map***"+abnormalList2.size());
			
			if (status) {    //开关true
				if (abnormalList2.size()>0) {
					
					System.out.println("*****************************4***");
					goneview.setVisibility(View.VISIBLE);
					whitelist_loading.setVisibility(View.GONE);
					abnormal_list.setVisibility(View.VISIBLE);
					empty_textview.setVisibility(View.GONE);
					btn_layout.setVisibility(View.VISIBLE);
				}
				else{                          //显示无异常
					System.out.println("*****************************5***");
					goneview.setVisibility(View.INVISIBLE);
					whitelist_loading.setVisibility(View.GONE);
					abnormal_list.setVisibility(View.INVISIBLE);
					empty_textview.setVisibility(View.VISIBLE);
					btn_layout.setVisibility(View.INVISIBLE);
				}
			}
			else{                            //显示异常关闭时
				System.out.println("*****************************6***");
				goneview.setVisibility(View.INVISIBLE);
				btn_layout.setVisibility(View.INVISIBLE);
			}
		}
		
		else{    //app为空的情况
		   System.out.println("*****************************1***");
			btn_layout.setVisibility(View.INVISIBLE);
			if (status) {     //开关为true显示应用正常
				System.out.println("*****************************2***");
				goneview.setVisibility(View.VISIBLE);
				empty_textview.setVisibility(View.VISIBLE);
				
			}
			else{
				
				System.out.println("*****************************3***");
				empty_textview.setVisibility(View.GONE);
				goneview.setVisibility(View.INVISIBLE);
				
			}
		}		
		
	}

	/**
	 * Checked state lives on each item's mWhitelistItem rather than in the CheckBox, so it
	 * survives row recycling and is what getCheckedApps reads.
	 */
	private final class AbnormalAppAdapter extends BaseAdapter {

		private final class ViewHolder {
			public TextView appName = null;
			public CheckBox checkBox = null;
			public ImageView alertIcon = null;
			public TextView detailOne = null;
			public TextView detailTwo = null;
			public TextView detailThree = null;
		}

		public final RefreshListener refreshListener;

		/**
		 * Icons are held by soft references keyed by package, so the GC may drop them under memory
		 * pressure. loadIcon reloads any dropped icon.
		 */
		private HashMap<String, SoftReference<Drawable>> iconCache = null;

		private LayoutInflater inflater = null;

		private final Context context;

		private List<BaseCompareableItem> items = null;

		public AbnormalAppAdapter(Context mContext, RefreshListener mRefreshListener) {
			this.context = mContext;
			this.inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.iconCache = new HashMap<String, SoftReference<Drawable>>();
			this.items = new ArrayList<BaseCompareableItem>();
			this.refreshListener = mRefreshListener;
		}

		public void addItems(List<BaseCompareableItem> list) {
			if (this.items != null) {
				this.items.addAll(list);
			}
		}

		/**
		 * Detaches callbacks from any icons still cached so they stop referring to old views, then
		 * empties both the items and the cache.
		 */
		public void reset() {
			if (this.items != null) {
				this.items.clear();
			}
			if (this.iconCache != null) {
				Collection<SoftReference<Drawable>> list = this.iconCache
						.values();
				Drawable icon = null;
				for (SoftReference<Drawable> item : list) {
					icon = item.get();
					if (icon != null) {
						icon.setCallback(null);
					}
				}
				this.iconCache.clear();
			}
		}

		/**
		 * A cache hit returns directly. A miss, or an entry the GC has collected, is loaded
		 * through PackageManager and cached. An empty name or an unknown package yields null.
		 */
		public Drawable loadIcon(String pkgName) {
			Drawable drawable = null;
			if (!TextUtils.isEmpty(pkgName) && this.iconCache != null) {
				SoftReference<Drawable> iconCached = this.iconCache
						.get(pkgName);
				if (iconCached != null) {
					drawable = iconCached.get();
					if (drawable != null) {
						return drawable;
					}
				}
				ApplicationInfo appInfo = null;
				final PackageManager pkg = this.context
						.getApplicationContext().getPackageManager();
				if (pkg != null) {
					try {
						appInfo = pkg.getApplicationInfo(pkgName, 0);
					} catch (final PackageManager.NameNotFoundException e) {
						return drawable;
					}
				}
				if (appInfo != null) {
					SoftReference<Drawable> iconSoftReferenced = new SoftReference<Drawable>(
							appInfo.loadIcon(pkg));
					this.iconCache.put(pkgName, iconSoftReferenced);
					drawable = iconSoftReferenced.get();
				}
			}
			return drawable;
		}

		@Override
		public int getCount() {
			return (this.items == null) ? 0 : this.items.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position returns null rather than throwing.
			return (position < 0)
					|| (this.items == null)
					|| (position >= this.items.size()) ? null : this.items
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.inflater.inflate(
						R.layout.abnormal_list_item, null);
				if (convertView != null) {
					holder.appName = (TextView) convertView
							.findViewById(R.id.item_app_name);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.item_checkbox);
					holder.alertIcon = (ImageView) convertView
							.findViewById(R.id.img_alert);
					holder.detailOne = (TextView) convertView
							.findViewById(R.id.abnormal_detail1);
					holder.detailTwo = (TextView) convertView
							.findViewById(R.id.abnormal_detail2);
					holder.detailThree = (TextView) convertView
							.findViewById(R.id.abnormal_detail3);
					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (convertView != null) {
				// The row's id is set to its position so MessageHandler can find it with
				// findViewById. For example, row 3 gets id 3, and a message with arg1 3 locates
				// it.
				convertView.setId(position);
			}
			BaseListBeanItem whitelistItem = this.items.get(position).mWhitelistItem;
			if (whitelistItem != null) {
				holder.appName.setText(whitelistItem.mAppName);

				// 设置异常细节
				if (whitelistItem.mType_times.getAlarmStatus().getTimes() != 0) {
					holder.detailOne.setVisibility(View.VISIBLE);
					holder.detailOne.setText(context.getString(
							R.string.suffix_alarm,
							whitelistItem.mType_times.getAlarmStatus().getTimes()));
				} else {
					holder.detailOne.setVisibility(View.GONE);
				}
				if (whitelistItem.mType_times.getWakelockStatus().getTimes() != 0) {
					holder.detailTwo.setVisibility(View.VISIBLE);
					holder.detailTwo.setText(context
							.getString(R.string.suffix_wakelock_new));

				} else {
					holder.detailTwo.setVisibility(View.GONE);
				}
				if (whitelistItem.mType_times.getSensorStatus().getCount() != 0) {
					holder.detailThree.setVisibility(View.VISIBLE);
					holder.detailThree.setText(context
							.getString(R.string.suffix_sensor_new));

				} else {
					holder.detailThree.setVisibility(View.GONE);
				}

				// 是否需要提醒
				if (whitelistItem.mIsAlert) {
					holder.alertIcon
							.setVisibility(ImageView.VISIBLE);

				} else {
					holder.alertIcon.setVisibility(ImageView.INVISIBLE);
				}

				// 是否被checked。
				if (whitelistItem.mIsChecked) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

				// 发出刷新图标的消息
				this.refreshListener.sendRefreshIconMsg(position,
						whitelistItem.mPkgName);
			}
			return convertView;
		}

		/**
		 * Any position outside the list counts as unchecked.
		 */
		public boolean isItemChecked(int position) {
			return (position >= 0) && (this.items != null)
					&& (position < this.items.size())
					&& (this.items.get(position).mWhitelistItem.mIsChecked);
		}

		public void refresh() {
			if ((this.items != null) && (this.iconCache != null)
					&& (this.inflater != null)) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Positions outside the list are ignored silently.
		 */
		public void setItemChecked(int position, boolean isChecked) {
			if ((position >= 0) && (this.items != null)
					&& (position < this.items.size())) {
				this.items.get(position).mWhitelistItem.mIsChecked = isChecked;
			}
		}

		/**
		 * 获取所有被选中的列表项
		 */
		public HashMap<String, AppStatus> getCheckedApps() {
			// Maps package name to AppStatus for each checked row. With no checked rows, the
			// result is an empty map.
			HashMap<String, AppStatus> map = new HashMap<String, AppStatus>();
			for (BaseCompareableItem mListItem : this.items) {
				if (mListItem.mWhitelistItem.mIsChecked) {
					map.put(mListItem.mWhitelistItem.mPkgName,
							mListItem.mWhitelistItem.mType_times);
				}
			}
			return map;
		}
	}

	/**
	 * Takes the display name from AppStatus.appName and keeps the AppStatus as mType_times for the
	 * detail lines.
	 */
	private final class AbnormalBeanItem extends BaseListBeanItem {
		boolean enabled = true;

		AbnormalBeanItem(String pkgName,AppStatus type_times) {
			this.mAppName = type_times.appName;
			this.mPkgName = pkgName;
			this.mType_times = type_times;
		}
	}

	/**
	 * Wraps the bean in a BaseCompareableItem so Collections.sort can order the rows.
	 */
	private static final class AbnormalItem extends BaseCompareableItem {
		AbnormalItem(AbnormalBeanItem item) {
			super(item);
		}
	}

	/**
	 * 加载异常应用列表的数据。
	 */
	final class AppInitTask extends AsyncTask<Void, Void, Void> {

		/*** 两类item的列表。 **/
		private List<BaseCompareableItem> systemApps = null;
		/**
		 * Both lists are built in onPreExecute on the UI thread, filled and sorted in
		 * doInBackground, then drained into the adapter in onPostExecute.
		 */
		private List<BaseCompareableItem> abnormalApps = null;

		@Override
		protected void onPostExecute(Void result) {
			// A fresh adapter is created on each run, so checks from an earlier resume are not
			// carried over.
			mListAdapter = new AbnormalAppAdapter(AppAbnormalActivity.this,
					mRefreshListener);
			whitelist_loading.setVisibility(View.GONE);
			mListAdapter.reset();
			if(FeatureFlags.hibernateEnabled){
				// With the hibernate flag on and both lists empty, only the empty text is shown
				// and no adapter is attached.
				if(systemApps.size() != 0 || abnormalApps.size() != 0) {
					systemApps.clear();
					if(abnormalList!=null){
						//如果是app不为空的情况调用此方法
						initStatus(status, abnormalList);
						mListAdapter.addItems(abnormalApps);
						abnormalApps.clear();
						abnormal_list.setAdapter(mListAdapter);
						abnormal_list.setOnItemClickListener(new ItemClickListener());
					}else{
						initStatus(status, abnormalList);
					}
					
				} else {									
					empty_textview.setVisibility(View.VISIBLE);
				}
			}else{
				if(abnormalList!=null){
					initStatus(status, abnormalList);
					mListAdapter.addItems(abnormalApps);
					abnormalApps.clear();
					abnormal_list.setAdapter(mListAdapter);
					abnormal_list.setOnItemClickListener(new ItemClickListener());
				}else{
					initStatus(status, abnormalList);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// systemApps exists only when the hibernate flag is on, and every later use of it is
			// guarded by the same flag.
			abnormalApps = new ArrayList<BaseCompareableItem>();
			if(FeatureFlags.hibernateEnabled){
				systemApps = new ArrayList<BaseCompareableItem>();
			}
		}

		@Override
		protected Void doInBackground(final Void... arg0) {

           // Filling and sorting happen off the UI thread. Ordering comes from
           // BaseCompareableItem.
           loadCheckedApps();
			
			Collections.sort(abnormalApps);
			if(FeatureFlags.hibernateEnabled){
				Collections.sort(systemApps);
			}
			return null;
		}
		//加载后台录入的异常app
		private void loadCheckedApps() {
			// A null or empty checker map leaves abnormalList unchanged, which is null on a first
			// load, so onPostExecute takes its null branch.
			if ( AbnormalAppChecker.abnormalApps == null || AbnormalAppChecker.abnormalApps.size() == 0){
				return;
			}
			PowerLog.logIfEnabled( "abnormal ", "onResume() get mCheckedAbnormalApps "+AbnormalAppChecker.abnormalApps.toString());
			// Aliases the static map itself, so later changes to either are seen through both
			// references.
			abnormalList = AbnormalAppChecker.abnormalApps;
			notAlertList = new HashMap<String, AppStatus>();
			for (java.util.Map.Entry<String, AppStatus> appStatus : abnormalList.entrySet()) { 
				String mkey = appStatus.getKey(); 
		        AppStatus mValue = appStatus.getValue();
		        abnormalApps.add(new AbnormalItem(new AbnormalBeanItem(mkey, mValue)));
			}
			
			if (FeatureFlags.hibernateEnabled) {
             PowerLog.logIfEnabled("abnormal ", "CLEAR_SYS_APP all list size=" + (abnormalApps.size() + systemApps.size()));
			} else {
			PowerLog.logIfEnabled( "abnormal ", "NOT INCLUDE SYS all list size=" + abnormalApps.size());
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Hides the spinner, since onPostExecute does not run after a cancel.
			whitelist_loading.setVisibility(View.GONE) ;
		}
	}

	/**
	 * 列表项单击进行单选事件。
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long arg3) {
			// Inverts the stored checked state and redraws, so each tap toggles one row.
			boolean mCheckBox = !mListAdapter.isItemChecked(position);
			mListAdapter.setItemChecked(position, mCheckBox);
			mListAdapter.refresh();
		}
	}

	/**
	 * 交互消息处理类。
	 */
	private class MessageHandler extends Handler {
		@Override
		public void dispatchMessage(Message message) {
			// Only MSG_REFRESH_ICON is handled. If the row has scrolled away or been rebound to
			// another id, findViewById returns null and the icon is skipped.
			switch (message.what) {
			case MSG_REFRESH_ICON:
				int position = message.arg1;
				String pkgName = (String) message.obj;
				if (abnormal_list != null) {
					View view = abnormal_list.findViewById(position);
					if (view != null) {
						ImageView icon = (ImageView) view
								.findViewById(R.id.item_app_icon);
						Drawable drawable = mListAdapter.loadIcon(pkgName);
						if (drawable != null) {
							icon.setImageDrawable(drawable);
						}
					}
				}
				break;
			}
		}
	}
}
