/*
 * Shows the clean whitelist: WhilteListAdapter supplies the rows and AppCleanHelper starts their
 * loading. The fragment also toggles the appclean setting, which it passes back to the activity. A
 * row click flips one package through AppWhiteListUtility, using the provider when the whitelist
 * is active and the package-state call otherwise. A click on all_check shows a blocking dialog
 * and, 500 ms later, writes every row through allChanged. Callbacks and UI refreshes are routed
 * through RefreshHandler messages, and isAllChecked carries the computed all-checked state to the
 * UPDATE_ALL_CHECKBTN case.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;

public class AppClearFragment extends BaseAppFragment {
	private Context mContext = null;
	private PowerCheckBoxPreference all_check;
	private PowerCheckBoxPreference setttings_app;
	/**
	 * Written by the listener and syncAllCheckState, and read only when UPDATE_ALL_CHECKBTN is
	 * handled.
	 */
	private boolean isAllChecked = false;
	private ProgressDialog dialog;
	private RefreshHandler mHandler = null;
	private final int MSG_REFRESH_ICON = 1;
	private static final int UPDATE_LISTVIEW = 10;
	private static final int UPDATE_ALL_CHECKBTN = 20;
	private RefreshListener mRefreshListener;
	private ListView mWhiteListView = null;
	private WhilteListAdapter mListAdapter = null;
	private AppFragmentTabActivity mActivity;
	private AppCleanHelper mAppCleanHelper;
	private LinearLayout goneview;
	/**
	 * Position of the second section title row, which the all-checked scan skips along with
	 * position 0.
	 */
	private int secondPos = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("appFra", "AppClearFragment onCreate(Bundle savedInstanceState)");
		layoutId = R.layout.smart_whitelist;
		mActivity = (AppFragmentTabActivity) getActivity();
		mActivity.mLPSReaper = StatsReporter.getInstance();
		mActivity.mLPSReaper.reportLaunchCleanWhiteList();
		mContext = getActivity();

		// Not cancelable, so the user cannot dismiss it before UPDATE_LISTVIEW finishes the batch.
		dialog = new ProgressDialog(mContext);
        dialog.setProgress(0);
        dialog.setMessage(getResources().getString(R.string.progress_loading));
        dialog.setCancelable(false);
		// The adapter and helper call these methods, which only post messages. mHandler is
		// assigned below, so it is looked up when a callback runs, not when the listener is built.
		mRefreshListener = new RefreshListener() {
			@Override
			public void sendRefreshIconMsg(int position, String packageName) {
				Message msg = new Message();
				msg.what = MSG_REFRESH_ICON;
				msg.arg1 = position;
				msg.obj = packageName;
				mHandler.sendMessage(msg);
			}

			@Override
			public void sendCboxAllIconMsg(boolean ischecked) {
				isAllChecked = ischecked;
				mHandler.sendEmptyMessage(UPDATE_ALL_CHECKBTN);
			}
		};
		mHandler = new RefreshHandler();
	}

	public void onResume() {
		super.onResume();
		Log.d("appFra", "AppClearFragment onResume()");
		all_check = (PowerCheckBoxPreference) curView
				.findViewById(R.id.all_check);
		mWhiteListView = (ListView) curView.findViewById(R.id.whitelist);
		setttings_app = (PowerCheckBoxPreference) curView
				.findViewById(R.id.setttings_app);
		goneview = (LinearLayout) curView.findViewById(R.id.goneview);
		// A new adapter and helper are built on every resume, and the helper starts its task
		// before the adapter is attached to the list.
		mListAdapter = new WhilteListAdapter(mContext, mRefreshListener);

		mAppCleanHelper = new AppCleanHelper(getActivity(), mRefreshListener, mListAdapter,
				curView);
		mAppCleanHelper.executeTaskIfNeeded();
		mWhiteListView.setAdapter(mListAdapter);

		mWhiteListView.setOnItemClickListener(new ItemClickListener());
		setttings_app.setOnClickListener(this);
		all_check.setOnClickListener(this);
		setttings_app.setChecked(mActivity.mModeInfo.configSettings.smartApp.appclean == 1);
		statusChange();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.setttings_app:
			boolean curstatus = setttings_app.isChecked();
			curstatus = !curstatus;
			setttings_app.setChecked(curstatus);
			// Stores the new toggle state, then hands the updated mode info back through the
			// inherited mAppFragmentTabActivity.
			mActivity.mModeInfo.configSettings.smartApp.appclean = curstatus ? 1 : 0;
			statusChange();
			mActivity.mLPSReaper.reportCleanWhiteListConfig(setttings_app.isChecked());
			((AppFragmentTabActivity) mAppFragmentTabActivity)
					.updateActivityData(mActivity.mModeInfo);
			break;

		case R.id.all_check:
			// The checkbox flips right after the delayed message is queued, so allChanged reads
			// the new state. Example: unchecked becomes checked, and 500 ms later allChanged(true)
			// runs.
			dialog.show();
			mHandler.sendEmptyMessageDelayed(UPDATE_LISTVIEW, 500);
			boolean curIsChecked = !all_check.isChecked();
			all_check.setChecked(curIsChecked);
			break;
		default:
			break;
		}
	}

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
		Log.d("appFra", "AppClearFragment onDestroy()");
		// Drops a pending UPDATE_LISTVIEW so allChanged cannot run on a destroyed fragment.
		mHandler.removeMessages(UPDATE_LISTVIEW);
		if (mListAdapter != null) {
			mListAdapter.destroy();
		}
		mWhiteListView = null;
	}

	/**
	 * Writes only the rows whose state differs from the target. isSucess is not reset per row, so
	 * a row that already matches reuses the previous result. afterwards all_check is resynced and
	 * the adapter refreshed.
	 */
	public void allChanged(boolean ischecked) {
		Log.d("appFra", "AppClearFragment allChanged()");
		boolean curIsChecked = true;
		boolean isSucess = false;
		int count = mWhiteListView.getCount();
		for (int i = 0; i < count; i++) {
			curIsChecked = mListAdapter.isItemChecked(i);
			if (ischecked) {
				if (!curIsChecked) {
					isSucess = updateDb(true, i);
				}
			} else {
				if (curIsChecked) {
					isSucess = updateDb(false, i);
				}
			}
			if (isSucess) {
				mListAdapter.setItemChecked(i, ischecked);
			}
		}
		// A throwaway listener instance is created only to call its syncAllCheckState.
		new ItemClickListener().syncAllCheckState();
		mListAdapter.notifyDataChanged();
		Log.d("appFra", "AppClearFragment allChanged() end");
	}

	/**
	 * Uses the provider when the whitelist is active and the package-state call otherwise, writing
	 * 1 for checked and 0 for unchecked.
	 */
	private boolean updateDb(boolean ischecked, int position) {
		String pkgName = mListAdapter.getPkgName(position);
		boolean isSucess;
		if (AppWhiteListUtility.isWhiteListActive()) {
			isSucess = AppWhiteListUtility.updateProviderStates(mContext, new String[] {pkgName}, ischecked ? 1 : 0);
		} else {
			isSucess = AppWhiteListUtility.setPackagesState(mContext, new String[] {pkgName}, ischecked ? 1 : 0);
		}
		return isSucess;
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long arg3) {
			Log.d("appFra", "AppClearFragment onItemClick()");
			// The new state is the inverse of the current one. The adapter only changes when the
			// write succeeds; on failure a toast is shown and the row keeps its state.
			boolean isCurChecked = !mListAdapter.isItemChecked(position);
			String pkgName = mListAdapter.getPkgName(position);
			boolean isSucess = false;
			if (AppWhiteListUtility.isWhiteListActive()) {
				Log.d("appFra",
						"AppClearFragment  if(AppWhiteListUtility.isWhiteListActive()) ");
				isSucess = AppWhiteListUtility.updateProviderStates(mContext, new String[] {pkgName}, isCurChecked ? 1: 0);
			} else {
				Log.d("appFra", "AppClearFragment else");
				isSucess = AppWhiteListUtility.setPackagesState(mContext, new String[] {pkgName}, isCurChecked ? 1: 0);
			}
			if (isSucess) {
				Log.d("appFra", "AppClearFragment  if (isSucess)");
				mListAdapter.setItemChecked(position, isCurChecked);
				syncAllCheckState();
				mListAdapter.notifyDataChanged();
			} else {
				Toast.makeText(mContext, R.string.failed_switch_app_state, Toast.LENGTH_SHORT)
						.show();
			}

		}

		/**
		 * Skips position 0 and secondPos, the title rows. Example: 5 rows with secondPos 2 checks
		 * only rows 1, 3 and 4. The first unchecked one posts false, and if none is unchecked it
		 * posts true.
		 */
		private void syncAllCheckState() {
			secondPos = mListAdapter.mSecondTitlePosition;
			for (int i = 0; i < mListAdapter.getCount(); i++) {

				if (secondPos != i && i != 0) {
					WhiteCompareableItem item = (WhiteCompareableItem) mListAdapter
							.getItem(i);
					if (!item.mWhitelistItem.mIsChecked) {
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

	/**
	 * dispatchMessage is overridden directly, so every message is handled here; the handler runs
	 * on the thread that created it in onCreate.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void dispatchMessage(Message message) {
			int what = message.what;
			switch (what) {
			case MSG_REFRESH_ICON:
				int position = message.arg1;
				String pkgName = (String) message.obj;
				if (mWhiteListView != null) {
					// Looks up a child view whose id equals the position; when none matches, or
					// the new icon is null, the row is left unchanged.
					View view = mWhiteListView.findViewById(position);
					if (view != null) {
						ImageView im = (ImageView) view
								.findViewById(R.id.item_app_icon);
						Drawable iDrawable = mListAdapter.getAppIcon(pkgName);
						if (iDrawable != null) {
							im.setImageDrawable(iDrawable);
						}
					}
				}
				break;
			case UPDATE_ALL_CHECKBTN:
				all_check.setChecked(isAllChecked);
				break;
			case UPDATE_LISTVIEW:
				// Runs the whole batch with the checkbox state set in onClick, then closes the
				// loading dialog.
				allChanged(all_check.isChecked());
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			}
		}


	}
}
