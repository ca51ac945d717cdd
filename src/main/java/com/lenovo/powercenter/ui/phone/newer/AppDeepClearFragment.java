/*
 * Shows a list of apps whose white-list state can be toggled one at a time or all at once,
 * together with a switch for the mode's app-clean setting. Each toggle writes the package's state
 * through AppWhiteListUtility and copies it into the alarm monitor provider's COLUMN_ENABLED
 * column. View updates go through MessageHandler: row icon refreshes and the select-all box state
 * arrive as messages from the RefreshListener or the item listener, and a select-all click is
 * applied 500 ms later behind a progress dialog. curView and layoutId are inherited, and onResume
 * rebuilds the adapter and helper on every resume.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class AppDeepClearFragment extends BaseAppFragment{
	/**
	 * Target state for the select-all box. The listener callbacks and refreshAllCheckState write
	 * it, and it is read only when UPDATE_ALL_CHECKBTN is handled.
	 */
	private boolean isAllChecked = false;
	private Context mContext = null;
	private MessageHandler mHandler = null;
	private WhilteListAdapter mListAdapter = null;
	private final int MSG_REFRESH_ICON = 1;
	private ListView mWhiteListView = null;
	private RefreshListener mRefreshListener;
	private AppCleanHelper mAppCleanHelper;
	private PowerCheckBoxPreference all_check,setttings_app;
	private LinearLayout goneview;
	private ProgressDialog dialog;
	/**
	 * Copy of the adapter's mSecondTitlePosition. The row at this index, like row 0, is left out
	 * of the select-all check.
	 */
	private int secondPos = 1;
	private AppFragmentTabActivity mActivity;
	private static final int UPDATE_LISTVIEW = 10;
	private static final int UPDATE_ALL_CHECKBTN = 20;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("appFra","AppClearFragment onCreate(Bundle savedInstanceState)");
		layoutId = R.layout.smart_whitelist;
		mActivity = (AppFragmentTabActivity) getActivity();
		mActivity.mLPSReaper = StatsReporter.getInstance();
		mActivity.mLPSReaper.reportLaunchCleanWhiteList();
		mActivity.mLPSReaper.reportLaunchAlarmWhiteList();
		mContext = getActivity();
		
		// One dialog serves every select-all click. The user cannot dismiss it; it closes only
		// after UPDATE_LISTVIEW has run, or in onDestroy.
		dialog = new ProgressDialog(mContext);
		dialog.setProgress(0);
		dialog.setMessage(getResources().getString(R.string.progress_loading));   
		dialog.setCancelable(false); 
		// Callbacks from the adapter and AppCleanHelper become handler messages, so the view work
		// is done in MessageHandler. mHandler is assigned below, before onResume hands this
		// listener out.
		mRefreshListener = new RefreshListener(){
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
		mHandler = new MessageHandler();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("appFra","AppClearFragment onResume()");
		all_check = (PowerCheckBoxPreference)curView.findViewById(R.id.all_check);
		mWhiteListView = (ListView)curView.findViewById(R.id.whitelist);
		setttings_app = (PowerCheckBoxPreference)curView.findViewById(R.id.setttings_app);
		goneview = (LinearLayout)curView.findViewById(R.id.goneview);
		// A new adapter and helper are built on each resume, so the list is loaded again whenever
		// the fragment returns to the foreground.
		mListAdapter = new WhilteListAdapter(mContext,mRefreshListener);
	
		mAppCleanHelper = new AppCleanHelper(getActivity(),mRefreshListener,mListAdapter,curView);
		mAppCleanHelper.executeTaskIfNeeded();
		
		mWhiteListView.setAdapter(mListAdapter);
		mWhiteListView.setOnItemClickListener(new ItemClickListener());
		setttings_app.setOnClickListener(this);
		all_check.setOnClickListener(this);
        // The switch shows the mode's appclean value, where 1 means on; statusChange then shows or
        // hides the dependent area to match.
        setttings_app.setChecked(mActivity.mModeInfo.configSettings.smartApp.appclean == 1);
		statusChange();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	    case R.id.setttings_app:
	    	// curstatus is the inverse of the current check, so one click flips the switch.
	    	boolean curstatus = !setttings_app.isChecked() ? true : false;
			setttings_app.setChecked(curstatus);
			// The mode's app-clean flag gets the 1/0 value. The clean and alarm white-list reports
			// and the activity's copy of mModeInfo then follow the switch.
			mActivity.mModeInfo.configSettings.smartApp.appclean = curstatus ? 1 : 0;
            statusChange();
            mActivity.mLPSReaper.reportCleanWhiteListConfig(setttings_app.isChecked());
            mActivity.mLPSReaper.reportAlarmWhiteListConfig(setttings_app.isChecked());		
            ((AppFragmentTabActivity)mAppFragmentTabActivity).updateActivityData(mActivity.mModeInfo);			
			break;
		case R.id.all_check:
			// The box flips at once, but the list is rewritten 500 ms later. UPDATE_LISTVIEW reads
			// all_check.isChecked(), so it sees the new state. Example: an unchecked box becomes
			// checked, and allChanged(true) then writes every unchecked item.
			dialog.show();
			mHandler.sendEmptyMessageDelayed(UPDATE_LISTVIEW, 500);
			all_check.setChecked(!all_check.isChecked());
			break;

		default:
			break;
		}
	}
	/**
	 * goneview is set to INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	public void statusChange(){
		if(setttings_app.isChecked()){
			goneview.setVisibility(View.VISIBLE);
		}else{
			goneview.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("appFra","AppClearFragment onDestroy()");
		// Clearing all messages keeps a pending UPDATE_LISTVIEW or icon refresh from reaching
		// views after destruction.
		if(mHandler != null){
			mHandler.removeCallbacksAndMessages(null);
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		if(mListAdapter != null){
			mListAdapter.destroy();
		}
		// With mWhiteListView null, MSG_REFRESH_ICON handling skips the row lookup.
		mWhiteListView = null;
	}
	/**
	 * change all items state, and update db.
	 */
	public void allChanged(boolean checked){
		Log.d("appFra","AppClearFragment allChanged()");
		int counts = mWhiteListView.getCount();
		// Only items whose current state differs from the target are written; each one's
		// COLUMN_ENABLED follows its whitelist state after that update succeeds.
		boolean updateSuccess = false;
		// Example: with checked true, a row that is already checked is skipped and updateSuccess
		// stays false, so neither the alarm column nor the adapter is touched for that row.
		for (int position=0; position < counts; position++){
			updateSuccess = false;
			boolean isChecked = mListAdapter.isItemChecked(position);
			if (checked ) {
				if (isChecked == false) {
					updateSuccess = updateDb(true, position);
				} // else current is checked, and it's selected. change nothing
			}else {
				if (isChecked==true) {
					updateSuccess = updateDb(false, position);
				} // else current isn't checked, and it isn't selected. do nothing.
			}
			if(updateSuccess){
				upateAppAlarmValue(mListAdapter.getPkgName(position), checked, AlarmMonitorProvider.Columns.COLUMN_ENABLED);
				mListAdapter.setItemChecked(position, checked);
			}
		}
		// A fresh ItemClickListener is created only to reach refreshAllCheckState, which works out
		// the select-all target again from the rows.
		new ItemClickListener().refreshAllCheckState();
		mListAdapter.notifyDataChanged();
		Log.d("appFra","AppClearFragment allChanged() end");
	}	
	
	/**
	 * Updates one column of the package's row, addressed by appending the package name to the
	 * provider URI. The value is stored as 1 or 0, and the update count is not checked.
	 */
	private void upateAppAlarmValue(String pkg, boolean value, String column) {
	    ContentResolver mResolver = mContext.getContentResolver();;
	    //eg. pkg="com.example.cnf"
	    Uri mUri = Uri.parse(AlarmMonitorProvider.Columns.CONTENT_URI_STRING + "/" + pkg);
	    ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
	    android.util.Log.d("appFra", "pkg = " + pkg + ", value = " + values);
	    mResolver.update(mUri, values, null, null);
	}

	/**
	 * Returns the result of one AppWhiteListUtility call: updateProviderStates when the white list
	 * is active, otherwise setPackagesState. Both get a one-element package array and 1 for
	 * checked.
	 */
	private boolean updateDb(boolean checked, int position){
		boolean result = true;
		
		// set db
		String pkgName = mListAdapter.getPkgName(position);		
		if (AppWhiteListUtility.isWhiteListActive()) {			
			int toState = checked ? 1 : 0;
			result = AppWhiteListUtility.updateProviderStates(mContext, new String[]{pkgName}, toState);
		}else {
			int toState = checked ? 1 : 0;
			result = AppWhiteListUtility.setPackagesState(mContext, new String[]{pkgName}, toState);
		}

		return result;
	}
	/**
	 * 列表项的点击事件。
	 * 主要用于修改当前选项的选中状态，并更新到数据库
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Log.d("appFra","AppClearFragment onItemClick()");
			// isCurChecked is the new state, the inverse of the row's current one.
			boolean isCurChecked = !(mListAdapter.isItemChecked(position));
			boolean isSucess = true;
			String pkgName = mListAdapter.getPkgName(position);
			if (AppWhiteListUtility.isWhiteListActive() ) {	
				Log.d("appFra","AppClearFragment  if(AppWhiteListUtility.isWhiteListActive()) ");
				isSucess = AppWhiteListUtility.updateProviderStates(mContext, new String[]{pkgName}, isCurChecked ? 1 : 0);
			}else {
				Log.d("appFra","AppClearFragment else");
				isSucess = AppWhiteListUtility.setPackagesState(mContext, new String[]{pkgName}, isCurChecked ? 1 : 0);
			}	
			// The alarm column is written before the result is known, so the failure branch must
			// write the old value back.
			upateAppAlarmValue(pkgName, isCurChecked, AlarmMonitorProvider.Columns.COLUMN_ENABLED);
			if (isSucess) {
				Log.d("appFra","AppClearFragment  if (isSucess)");
				mListAdapter.setItemChecked(position, isCurChecked);
				refreshAllCheckState();
				mListAdapter.notifyDataChanged();

			}else {
				// restore "Allow to reset when screen off" checkbox
				upateAppAlarmValue(pkgName, !isCurChecked, AlarmMonitorProvider.Columns.COLUMN_ENABLED);
				Toast.makeText(mContext, R.string.failed_switch_app_state, Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Scans every row except row 0 and the row at mSecondTitlePosition, and the first
		 * unchecked item ends the scan with false. Example: with five rows and secondPos 2, rows
		 * 1, 3 and 4 are checked; if row 3 is unchecked the result is false. The box itself is set
		 * later, through UPDATE_ALL_CHECKBTN.
		 */
		private void refreshAllCheckState() {
			secondPos = mListAdapter.mSecondTitlePosition;
			for(int i = 0;i<mListAdapter.getCount();i++){
				if( secondPos != i ){
					if( i != 0 ){
						if ( ! ( (WhiteCompareableItem) mListAdapter.getItem(i)).mWhitelistItem.mIsChecked ) {
							isAllChecked = false;
							mHandler.sendEmptyMessage(UPDATE_ALL_CHECKBTN);
							return ;
						}
					}
				}
			}
			isAllChecked = true;
			mHandler.sendEmptyMessage(UPDATE_ALL_CHECKBTN);
		}
		
	}
	
	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message is handled here, on
	 * the thread whose looper was current when onCreate built the handler.
	 */
	private class MessageHandler extends Handler{
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_ICON:
				int position = msg.arg1;
				String pkgName = (String)msg.obj;
				View view = null;
				ImageView icon = null;
				if(mWhiteListView != null){
					// The row is looked up by a view id equal to its position. If no such view is
					// found, the icon is left as it is.
					view = mWhiteListView.findViewById(position);
					if(view != null){
						icon = (ImageView)view.findViewById(R.id.item_app_icon);
						Drawable drawable = mListAdapter.getAppIcon(pkgName);
						if (drawable != null) {
							icon.setImageDrawable(drawable);
						}
					}
				}
				break;
			case UPDATE_LISTVIEW:
				// Runs the bulk update on the handler's thread, then closes the dialog that the
				// click showed.
				allChanged(all_check.isChecked());
				if(dialog.isShowing()){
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
	}
}
