package com.lenovo.powercenter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.WakelockManager;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.server.FloatWindowManager;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.support.EnduranceCaculator;
import com.lenovo.powercenter.ui.WhiteListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppClearTask {

	private ModeSettings mModeSettings = null;

	private View mResultView = null;

	private BaseTask mScreenOffTask = null;

	private BaseTask mOneKeyTask = null;

	private int mType = -1;

	public AppClearTask(Context context) {

		this.mModeSettings = new ModeSettings(context);
	}

	/**
	 * <p>
	 * Cancels the clearing task.
	 * </p>
	 * 
	 * @param context The context to star clearing task
	 */
	synchronized public void cancel(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		// Type 1 (screen-on clearing) cannot be cancelled or shown here; it reports its result by
		// toast on its own.
		if (1 == mType) {
			throw new IllegalStateException("Only support for clean type BACKGROUND_CLEAN");
		}
		// The one-key task is cancelled but kept, so the next start(…, 2) sees it is no longer
		// running and creates a new one.
		if (2 == mType) {
			if (mOneKeyTask != null) {
				mOneKeyTask.cancel();
				mOneKeyTask.destroy();
			}
		} else if (-1 != mType) {
			removeResultViewIfExisted(context);
			if (null != mScreenOffTask) {
				mScreenOffTask.cancel();
				mScreenOffTask.destroy();
				mScreenOffTask = null;
			}
		}
	}

	/**
	 * <p>
	 * Stops the clearing task and shown the clearing result if necessary.
	 * </p>
	 * 
	 * @param context The context to star clearing task
	 */
	synchronized public void showResult(Context context) {
		PowerLog.d("AppClearTask", "prepare to show clean result: mtype=" + mType);
		if (context == null) {
			throw new IllegalArgumentException();
		}
		if (1 == mType) {
			throw new IllegalStateException("Only support for clean type BACKGROUND_CLEAN");
		}
		// Removes any earlier result view first, so at most one view is in mResultView and on
		// screen.
		if (-1 != mType) {
			// Removes cancellable alter view
			removeResultViewIfExisted(context);
			if (null != mScreenOffTask) {
				mScreenOffTask.showCleanResult();
				mScreenOffTask.destroy();
				mScreenOffTask = null;
			}
		}
	}

	/**
	 * <p>
	 * Starts the clearing task.
	 * </p>
	 * 
	 * @param context The context to star clearing task
	 * @param clearType The type of clearing task
	 */
	synchronized public void start(Context context, int clearType) {
		if (context == null) {
			PowerLog.d("CenterService", "IllegalArgumentException");
			throw new IllegalArgumentException();
		}
		// mType is recorded before dispatch, so a later cancel() or showResult() acts on the last
		// requested type even if no new task was started.
		mType = clearType;

		if (1 == clearType) {
			PowerLog.d("CenterService", "foreground_clean");
			ScreenOnTask task = new ScreenOnTask(context);
			task.execute();
		} else if (2 == clearType) {
			PowerLog.d("CenterService", "onekey_clean");
			// A second one-key request while one is running is ignored rather than queued.
			if (mOneKeyTask == null || !mOneKeyTask.isRunning()) {
				mOneKeyTask = new OneKeyTask(context);
				mOneKeyTask.execute();
			}
		} else {
			// Removes cancellable alter view
			removeResultViewIfExisted(context);
			PowerLog.d("CenterService", "startScreenOffTaskIfNeeded");
			startScreenOffTaskIfNeeded(context);
		}
	}

	/**
	 * <p>
	 * Creates a clean result view.
	 * </p>
	 * 
	 * @param context The context of the activity
	 * @param savedTime The saved time for the user in seconds
	 * @param pkgList The killed package list
	 * @return the cancellable alert view to show the clear result and user
	 *         operation
	 */
	private View createCleanResultView(final Context context, int savedTime,
			Set<String> pkgList) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		// Checks the killed package list
		int clearCount = 0;
		// A null list means the filter failed and still yields a view showing the error text. An
		// empty list yields no view at all, and callers must handle the null return.
		if (pkgList != null) {
			clearCount = pkgList.size();
			if (0 >= clearCount) {
				return null;
			}
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);
		final View alertView = inflater.inflate(R.layout.cancellable_alert, null);

		GridView killedIconGrid = (GridView) alertView.findViewById(R.id.killed_apps_grid);
		TextView summary = (TextView) alertView.findViewById(R.id.cancellable_context);
		if (pkgList == null) {
			// pkgList is null which means an exception of filter
			killedIconGrid.setVisibility(View.GONE);
			summary.setText(context.getString(R.string.killing_error));
		} else {
			killedIconGrid.setEnabled(false);

			// Sets number of clear and saved time for the user.
			String savedTimeStr = Utility.formatSavedTime(context, savedTime);
			summary.setText(context.getString(R.string.killing_result, clearCount,
			        savedTimeStr));

			// Shows up to 6 icons of the killed apps
			GridIconAdapter iconAdapter = new GridIconAdapter(context, getIconList(context,
			        pkgList, 6));
			killedIconGrid.setAdapter(iconAdapter);
		}

		// Sets listener for edit white list button
		Button editButton = (Button) alertView.findViewById(R.id.cancellable_edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			/*
			 * (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(View v) {
				// Enters white list screen
				Intent i = new Intent(context, WhiteListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				removeResultViewIfExisted(context);
				PowerLPSReaper.getInstance().configWhiteListFromClearNotice();
			}
		});

		// Stops notice check box
		CheckBox checkBox = (CheckBox) alertView.findViewById(R.id.cancellable_stop_notice);
		// The box means "stop notices", so it is the inverse of the notice setting; the listener
		// writes the inverse back.
		checkBox.setChecked(!mModeSettings.isNoticeCleanResult());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#
			 * onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mModeSettings.setNoticeCleanResult(!isChecked);
				if (isChecked) {
					PowerLPSReaper.getInstance().neverShowClearNotice();
				}
			}
		});

		// Confirm button
		Button confirmButton = (Button) alertView.findViewById(R.id.cancellable_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			/*
			 * (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(View v) {
				// Remove cancellable alter view
				removeResultViewIfExisted(context);
				PowerLPSReaper.getInstance().dismissClearNotice();
			}
		});

		// Touches listener
		alertView.setOnTouchListener(new View.OnTouchListener() {
			/*
			 * (non-Javadoc)
			 * @see
			 * android.view.View.OnTouchListener#onTouch(android.view.View,
			 * android.view.MotionEvent)
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// Removes cancellable alter view
					removeResultViewIfExisted(context);
					PowerLPSReaper.getInstance().dismissClearNotice();
				}
				return false;
			}
		});

		// Creates a handler to remove the view after 30 seconds
		final int DELAY = 30 * 1000;
		// The Handler binds to the calling thread's Looper, so this method must run on a thread
		// that has one (here, the UI thread via showResult). The 30 s removal is harmless if the
		// view was already removed or replaced, because only this same view is removed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			/*
			 * 
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				// Remove cancellable alter view
				synchronized (AppClearTask.this) {
					if (mResultView == alertView) {
						removeResultViewIfExisted(context);
					}
				}
			}
		}, DELAY);

		return alertView;
	}

	private List<Drawable> getIconList(Context context, Set<String> killedPkgSet,
	        final int iconNum) {

		PackageManager pm = context.getPackageManager();
		List<PackageInfo> appInfoList = pm.getInstalledPackages(0);
		List<Drawable> iconList = new ArrayList<Drawable>(4);

		int count = 0;
		// Icons follow the installed-package order, not the order of the killed set. The loop
		// stops after iconNum matches, so a limit of 6 shows at most 6 icons.
		for (PackageInfo appInfo : appInfoList) {
			String pkg = appInfo.packageName;
			if (killedPkgSet.contains(pkg)) {
				Drawable icon = pm.getApplicationIcon(appInfo.applicationInfo);
				iconList.add(icon);
				count++;
			}
			if (count == iconNum) {
				break;
			}
		}

		return iconList;
	}

	private int[] getValidRemainTime(Context context) {
		int[] time = RemainTimeHelper.getRecordTimeRemain(context);
		// Checks the valid of the pre-time
		if (time == null || (time[0] == 0 && time[1] == 0)) {
			EnduranceCaculator calculateEndurance = new EnduranceCaculator(context);
			calculateEndurance.calcBatteryLifeTime();
			time = RemainTimeHelper.getRecordTimeRemain(context);
		}
		return time;
	}

	synchronized private void removeResultViewIfExisted(Context context) {
		if (mResultView != null) {
			WindowManager wm = (WindowManager) context.getSystemService(
			        Context.WINDOW_SERVICE);
			// Removal failures, such as a view that was never attached, are only logged.
			// mResultView is cleared anyway so no later call tries the same view again.
			try {
				wm.removeView(mResultView);
			} catch (Exception e) {
				PowerLog.e("AppClearTask", e.getMessage(), e);
			}
			mResultView = null;
		}
	}

	private void showForgroundCleaningResult(Context context, int[] preRemainTime, int cleaningPkgNum) {
		// -1 means the white list could not be read; 0 means nothing was killed. preRemainTime is
		// required only for a positive count.
		if (cleaningPkgNum == -1) {
			Toast.makeText(context, context.getString(R.string.killing_error), Toast.LENGTH_SHORT)
			        .show();
		} else if (cleaningPkgNum <= 0) {
			Toast.makeText(context, context.getString(R.string.nothing_killed),
			        Toast.LENGTH_SHORT).show();
		} else {
			// Checks params
			if (preRemainTime == null) {
				throw new IllegalArgumentException();
			}

			// Computes saved time for the user
			int savedTime = Utility.getMinutesSince(context, preRemainTime);
			// CLEAR_DOWN is broadcast only when a real, positive saving was computed. Otherwise a
			// random saved time is shown and no broadcast is sent.
			if (savedTime > 0) {
				String savedTimeStr = Utility.formatSavedTime(context, savedTime);
				Toast.makeText(context, context.getString(R.string.killing_result,
				        cleaningPkgNum, savedTimeStr), Toast.LENGTH_SHORT).show();
				context.sendBroadcast(
				        new Intent("com.lenovo.powercenter.CLEAR_DOWN"));
			} else {
				if (cleaningPkgNum > 0) {
					String savedTimeStr = Utility.formatSavedTime(context,
					        Utility.randomOneToSix());
					Toast.makeText(context, context.getString(R.string.killing_result,
					        cleaningPkgNum, savedTimeStr), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, context.getString(R.string.nothing_killed),
					        Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void startScreenOffTaskIfNeeded(Context context) {
		// The silent or noticing variant is chosen when the task starts, so changing the notice
		// setting later does not affect a task already running.
		if (mScreenOffTask == null || !mScreenOffTask.isRunning()) {

			PowerLog.d("AppClearTask", "if need show clean result"
			        + mModeSettings.isNoticeCleanResult());
			if (mModeSettings.isNoticeCleanResult()) {
				mScreenOffTask = new ScreenOffTask(context);
			} else {
				mScreenOffTask = new ScreenOffSilenceTask(context);
			}
			mScreenOffTask.execute();
		}
	}

	/**
	 * Task states: PENDDING until onPreExecute, RUNNING while work is under way, then CANCELLED or
	 * FINISHED. isRunning() is true only in RUNNING, so callers start a new task only when none is
	 * in progress.
	 */
	private abstract static class BaseTask extends AsyncTask<Void, Void, Integer> {
		// Task state
		final static int PENDDING = 0;

		final static int RUNNING = 1;

		final static int CANCELLED = 2;

		final static int FINISHED = 3;

		protected int mState = PENDDING;

		protected void cancel() {
			// The state is set before cancel(true) so the CANCELLED checks inside executekilling
			// see it even while the background thread is still working.
			this.mState = CANCELLED;
			cancel(true);
		}

		/**
		 * Never returns null. An empty set means nothing was to be cleared, the filter failed, or
		 * the task was cancelled. The CANCELLED checks come before the kill, after it, and after
		 * the wait, so cancelling skips the remaining steps.
		 */
		protected Set<String> executekilling(Context context, Map<String, Integer> opsMap) {
			Set<String> killedPkgList = null;
			Set<String> cleaningPkgNameList = AppClearTools.getCleaningPkgSet(context, opsMap);
			PowerLog.d("AppClearTask", "filter everythings:clear pkglist==>:" + cleaningPkgNameList);
			// A null cleaning set is treated like an empty one, so callers see 0 killed and not
			// -1.
			if (cleaningPkgNameList == null || this.mState == CANCELLED) {
				killedPkgList = new HashSet<String>(0);
			} else {
				int killCount = cleaningPkgNameList.size();
				if (killCount <= 0) {
					killedPkgList = new HashSet<String>(0);
				} else {
					boolean hasExecuteJarSlipperly = false;
					if (ShellUtils.isObtainRoot()) {
						// Kills the apps with root rights, package names joined by commas
						StringBuilder pkgNames = new StringBuilder();
						for (String pkgStr : cleaningPkgNameList) {
							pkgNames.append(',').append(pkgStr);
						}
						// Drops the leading comma; the set is non-empty here, so there is always
						// one to drop. For example {a, b} builds ",a,b" and becomes "a,b".
						pkgNames.deleteCharAt(0);
						PowerLog.d("AppClearTask",
						        "Apps going to be killed list deeply = "
						                + pkgNames.toString());
						hasExecuteJarSlipperly = ShellUtils.runCommand(context,
						        pkgNames.toString());
					}

					if (this.mState == CANCELLED) {
						killedPkgList = new HashSet<String>(0);

					} else {

						// Without root, or if the root call did not report success, the apps are
						// stopped through the ordinary service stop and background kill calls.
						if (!hasExecuteJarSlipperly) {
							PowerLog.d("AppClearTask",
							        "Apps going to be killed list superficially = "
							                + cleaningPkgNameList);
							AppClearTools.stopServices(context, cleaningPkgNameList);
							AppClearTools.killbackgroundProcess(context,
							        cleaningPkgNameList);
						}
						try {

							// Gives the processes time to exit before checking which ones are
							// really gone. cancel(true) may interrupt this sleep; the interrupt is
							// only logged, and the next state check returns an empty set.
							Thread.sleep(2000);
						} catch (InterruptedException e) {

							PowerLog.e("AppClearTask", e.getMessage(), e);
						}

						if (this.mState == CANCELLED) {
							killedPkgList = new HashSet<String>(0);
						} else {
							// Confirms killed apps
							killedPkgList = AppClearTools.getKilledAppList(context,
							        cleaningPkgNameList);
							PowerLog.d("AppClearTask", "killed apps: "
							        + killedPkgList.size());
						}
					}
				}
			}
			return killedPkgList;
		}

		protected boolean isRunning() {
			return this.mState == RUNNING;
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
			this.mState = CANCELLED;
		}

		@Override
		protected void onPostExecute(Integer result) {

			this.mState = FINISHED;
		}

		@Override
		protected void onPreExecute() {

			this.mState = RUNNING;
		}

		/**
		 * <p>
		 * Shows the clean result.
		 * </p>
		 */
		abstract void showCleanResult();

		@Override
		protected Integer doInBackground(Void... params) {

			return null;
		}

		/**
		 * <p>
		 * Destroys the views.
		 * </p>
		 */
		abstract void destroy();
	}

	/**
	 * <p>
	 * Clears apps while the screen is on and notices the user.
	 * </p>
	 */
	private final class ScreenOnTask extends BaseTask {

		private Context mContext = null;

		private int[] mPreRemainTime = null;

		public ScreenOnTask(Context context) {

			mContext = context;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			Integer result = null;
			// Gets the white list first
			Map<String, Integer> whiteListMap = AppWhiteListUtility.getWhiteList(mContext);
			// Gets pre-clearing remaining time
			mPreRemainTime = getValidRemainTime(mContext);

			// A null white list marks a filter failure and is passed on as -1 so the toast shows
			// the error text.
			if (whiteListMap == null) {
				// Exception of filter task
				result = -1;
			} else {
				Set<String> killPkgList = executekilling(mContext, whiteListMap);
				result = killPkgList.size();
			}

			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			showForgroundCleaningResult(mContext, mPreRemainTime, result);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.lenovo.powercenter.utils.AppClearTask.BaseTask#destroy()
		 */
		@Override
		void destroy() {
		}

		@Override
		void showCleanResult() {
		}
	}

	/**
	 * <p>
	 * Clears background apps when the screen power down.
	 * </p>
	 */
	private final class ScreenOffTask extends BaseTask {

		private Context mContext = null;

		private int[] mPreRemainTime = null;

		private Set<String> mKilledPkgSet = null;

		private int mSavedTime = 0;

		public ScreenOffTask(Context context) {

			mContext = context;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			// Gets the white list first
			Map<String, Integer> whiteListMap = AppWhiteListUtility.getWhiteList(mContext);
			// Gets pre-clearing remaining time
			mPreRemainTime = getValidRemainTime(mContext);

			// Checks for exception of filter task
			if (whiteListMap != null) {
				// mKilledPkgSet is assigned on the background thread and read in showCleanResult
				// on the UI thread, which is valid only after FINISHED.
				mKilledPkgSet = executekilling(mContext, whiteListMap);
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// To set the saved time
			mSavedTime = Utility.getMinutesSince(mContext, mPreRemainTime);
			// A non-positive computed gain is replaced with a random value, so the result view
			// never reports zero saved time.
			if (mSavedTime <= 0) {
				// Generates a random one
				mSavedTime = Utility.randomOneToSix();
			}
			// Releases wake lock
			WakelockManager.release(mContext, "clearApplication");
			// Sets FINISHED. showCleanResult() shows nothing until this has run, so a showResult()
			// that comes earlier shows no view.
			super.onPostExecute(result);
		}

		/*
		 * (non-Javadoc)
		 * @see com.lenovo.powercenter.utils.AppClearTask.BaseTask#
		 * showCleanResult()
		 */
		synchronized public void showCleanResult() {
			// Checks killed package list
			if (mKilledPkgSet != null && this.mState == FINISHED) {
				mResultView = createCleanResultView(mContext, mSavedTime, mKilledPkgSet);
				// createCleanResultView returns null when nothing was killed, so no window is
				// added.
				if (mResultView != null) {
					PowerLog.d("AppClearTask", "prepare to show clean result: final in ScreenOffTask listsize" + mKilledPkgSet.size());
					// Adds cancellabel alter view
					WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					manager.addView(mResultView, FloatWindowManager.getCancellableAlertParams());
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.lenovo.powercenter.utils.AppClearTask.BaseTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {

			super.onCancelled();
			// Removes acquired wake lock.
			WakelockManager.release(mContext, "clearApplication");
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.lenovo.powercenter.utils.AppClearTask.BaseTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Acquires the wake lock to prevent the phone go to sleep
			WakelockManager.acquire(mContext, "clearApplication");
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.lenovo.powercenter.utils.AppClearTask.BaseTask#destroy()
		 */
		@Override
		void destroy() {

			// Clears and drops the killed set so a later showCleanResult on this task shows
			// nothing.
			if (mKilledPkgSet != null) {
				mKilledPkgSet.clear();
				mKilledPkgSet = null;
			}
		}
	}

	/**
	 * <p>
	 * Silently clears background apps when the screen power down wihout
	 * notifying user.
	 * </p>
	 */
	private final class ScreenOffSilenceTask extends BaseTask {

		private Context mContext = null;

		public ScreenOffSilenceTask(Context context) {

			mContext = context;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			// Gets the white list first
			Map<String, Integer> whiteListMap = AppWhiteListUtility.getWhiteList(mContext);

			// Checks for exception of filter task
			if (whiteListMap != null) {
				executekilling(mContext, whiteListMap);
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.lenovo.powercenter.utils.AppClearTask.BaseTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {

			super.onCancelled();
			// Removes acquired wake lock
			WakelockManager.release(mContext, "clearApplication");
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {

			// Releases wake lock
			WakelockManager.release(mContext, "clearApplication");
			super.onPostExecute(result);
		}

		/*
		 * (non-Javadoc)
		 * @see com.lenovo.powercenter.utils.AppClearTask.BaseTask#showCleanResult()
		 */
		synchronized protected void showCleanResult() {
			// Nothing to do
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Acquires the wake lock to prevent the phone go to sleep
			WakelockManager.acquire(mContext, "clearApplication");
		}

		/*
		 * (non-Javadoc)
		 * @see com.lenovo.powercenter.utils.AppClearTask.BaseTask#destroy()
		 */
		@Override
		void destroy() {

			// Nothing to do
		}
	}

	private final class OneKeyTask extends BaseTask {

		private Context mContext = null;

		private int[] mPreRemainTime = null;

		public OneKeyTask(Context context) {
			mContext = context;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			Integer result = null;
			PowerLog.d("ExamPanelActivity", "doInBackground in cur time = " + ((System.currentTimeMillis() / 1000)));
			// Gets the white list first
			Map<String, Integer> whiteListMap = AppWhiteListUtility.getWhiteList(mContext);
			// Gets pre-clearing remaining time
			mPreRemainTime = getValidRemainTime(mContext);

			// Checks for exception of filter task
			if (whiteListMap == null) {
				// Exception of filter task
				result = -1;
			} else {
				Set<String> killedSet = executekilling(mContext, whiteListMap);
				PowerLog.d("ExamPanelActivity", "doInBackground out cur time = " + ((System.currentTimeMillis() / 1000)));
				result = killedSet.size();
			}

			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			PowerLog.d("ExamPanelActivity", "onPostExecute cur time = " + ((System.currentTimeMillis() / 1000)));
			mContext.sendBroadcast(
			        new Intent("com.lenovo.powercenter.ONE_KEY_KILL_PROGRESS"));
			// Sets FINISHED directly because super.onPostExecute is not called. The broadcast is
			// sent whatever the result, including -1 and 0.
			this.mState = FINISHED;
		}

		/*
		 * (non-Javadoc)
		 * @see com.lenovo.powercenter.utils.AppClearTask.BaseTask#destroy()
		 */
		@Override
		void destroy() {
			// Nothing to do
		}

		@Override
		void showCleanResult() {
		}
	}

	/*
	 * Icon adapter
	 */
	private final class GridIconAdapter extends BaseAdapter {

		private List<Drawable> mIcons = new ArrayList<Drawable>(0);
		LayoutInflater inflater = null;

		public GridIconAdapter(Context context, List<Drawable> icons) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mIcons = icons;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {

			return mIcons.size();
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {

			Object item = null;
			if (position >= 0 && position < getCount()) {
				item = mIcons.get(position);
			}

			return item;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {

			return position;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			// Reuses the recycled row when one is given. Positions come from getCount(), so the
			// index is always within mIcons.
			if (convertView == null) {
				view = this.inflater.inflate(R.layout.useful_icon_view, null);
			} else {
				view = convertView;
			}

			ImageView image = (ImageView) view.findViewById(R.id.killed_app_icon);
			image.setImageDrawable(mIcons.get(position));

			return view;
		}
	}
}
