/*
 * Cleans background apps on AsyncTasks and reports the outcome as a toast, a floating window, a
 * broadcast or nothing. startClean records the type and picks a task: type 1 starts a
 * ForegroundCleanTask (toast), type 2 a OneKeyCleanTask (broadcast), and any other type an
 * ExplicitCleanTask or SilentCleanTask depending on a screen-off notice setting. Every task
 * fetches a whitelist and calls filterPackages, which releases wake locks, runs a shell deep clean
 * or falls back to stopping services and killing processes, waits two seconds and returns a set
 * whose size becomes the reported count. The window built by buildResultView is added to the
 * WindowManager and tracked in resultView under resultLock. stopClean and cleanInBackground act on
 * whichever task the last startClean type selected.
 */
package com.lenovo.powercenter.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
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
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.settings.BatteryLifeEstimator;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.settings.WindowUtils;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.upgrade.AppCleaner;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.ui.phone.newer.AppDeepClearActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the app clean tasks of the different clean types and shows their results.
 * Clean types: -1 default, 0 background clean, 1 light (shallow) clean, 2 one key clean.
 */
public class AppCleanManager extends DataSet {

	/**
	 * Static, so every instance shares it; it serialises reads and writes of resultView among
	 * showDialog, dismissResultView and the delayed auto-close runnable.
	 */
	private final static Object resultLock = new Object();

	/**
	 * The result window currently added to the WindowManager, or null; only
	 * ExplicitCleanTask.showDialog sets it and only dismissResultView clears it.
	 */
	private View resultView = null;
	/**
	 * The explicit or silent task for types other than 1 and 2; it is kept after finishing so
	 * cleanInBackground can show its result, then dropped.
	 */
	private CleanTask cleanTask = null;
	/**
	 * The last one-key task; it is never cleared, and startClean replaces it only once it is no
	 * longer running.
	 */
	private CleanTask onekeyTask = null;

	/**
	 * Type passed to the last startClean; stopClean and cleanInBackground reject 1, treat 2 as
	 * one-key and skip -1.
	 */
	private int cleanType = 0;

	/**
	 * Base class of the asynchronous clean tasks.
	 */
	private static abstract class CleanTask extends AsyncTask<Void, Void, Integer> {
		
		// 0 idle, 1 running, 2 cancelled, 3 finished
		protected int state = 0;

		@Override
		protected void onPreExecute() {
			// State goes 1 here, 2 on cancelClean or onCancelled, and 3 in markFinished;
			// filterPackages polls for 2 to stop early.
			state = 1;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Subclasses override countCleanable instead of doInBackground; the base version
			// returns null.
			return countCleanable(params);
		}

		protected Integer countCleanable(Void... params) {
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			state = 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread and only when the task was not cancelled, so subclasses put
			// their toast or broadcast in markFinished.
			markFinished(result);
		}

		protected void cancelClean() {
			// State is set before cancel(true) so the background checks in filterPackages see 2 at
			// once; the interrupt also breaks the two-second sleep, whose InterruptedException is
			// only logged before the state check returns an empty set.
			state = 2;
			cancel(true);
		}

		protected boolean isRunning() {
			return (state == 1);
		}

		protected void markFinished(Integer result) {
			state = 3;
		}

		/**
		 * Shows the result of the clean, if the task shows one.
		 */
		abstract void showDialog();
		
		/**
		 * Called once the task is cancelled or its result was handled.
		 */
		abstract void showResult();

		/**
		 * Returns an empty set when AppCleaner gives no list, the list is empty, or the task was
		 * cancelled at any of the three checkpoints; otherwise it returns filterRunningPackages'
		 * result for the clear list.
		 */
		protected Set<String> filterPackages(Context context, Map<String, Integer> whiteList) {
			Set<String> clearPkgNameList = AppCleaner.getClearablePackages(context, whiteList);
			PowerLog.logDebug("AppClearTask", "filter everythings:clear pkglist==>:" + String.valueOf(clearPkgNameList));
			if (clearPkgNameList == null || (state == 2)) {
				return new HashSet<String>(0);
			}

			int clearNum = clearPkgNameList.size();
			if (clearNum <= 0) {
				return new HashSet<String>(0);
			}

			boolean isDeepClean = false;
			AppCleaner.releaseWakeLocks(context, clearPkgNameList);

			// Joins the packages with commas: for {a, b} the builder holds ",a,b" and
			// deleteCharAt(0) leaves "a,b"; the list is known to be non-empty here, so index 0
			// exists.
			if (SettingsManager.getInstance().settings.isDeepClean) {
				StringBuilder sb = new StringBuilder();
				for (String item : clearPkgNameList) {
					sb.append(',');
					sb.append(item);
				}
				sb.deleteCharAt(0);
				PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "deep clean list:" + sb.toString());
				isDeepClean = ShellUtils.runCommand(context, sb.toString());
			}
			
			if (state == 2) {
				return new HashSet<String>(0);
			}
			// Shallow clean runs when deep clean is switched off or the shell command reported
			// failure.
			if (!isDeepClean) {
				PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "deep clean fail,Shallow cleanup:" + clearPkgNameList.toString());
				AppCleaner.stopRunningServices(context, clearPkgNameList);
				AppCleaner.killBackgroundProcesses(context, clearPkgNameList);
			}

			try {
				// Gives stopped processes two seconds before the list is filtered again.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				PowerLog.logErrorWithThrowable("AppClearTask", e.getMessage(), e);
			}

			if (state == 2) {
				return new HashSet<String>(0);
			}

			Set<String> runningAppList = AppCleaner.filterRunningPackages(context, clearPkgNameList);
			return runningAppList;
		}

	}

	/**
	 * The context is not kept; each public method takes its own.
	 */
	public AppCleanManager(Context ctx) {
		super();
	}

	/**
	 * Cancels the running clean task.
	 */
	public synchronized void stopClean(Context ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException();
		}

		// Type 1 tasks are never stored, so there is nothing to stop.
		if (1 == cleanType) {
			throw new IllegalStateException("Only support for clean type " + "BACKGROUND_CLEAN");
		}

		if (2 == cleanType) {
			// The one-key reference is kept after cancelling, so the next type 2 start sees it is
			// not running and replaces it.
			if ((null != onekeyTask)) {
				onekeyTask.cancelClean();
				onekeyTask.showResult();
			}
		} else if (cleanType != -1) {
			// For type 0 or any other type except -1, the result window is removed before the
			// explicit or silent task is cancelled and forgotten.
			dismissResultView(ctx);
			if ((null != cleanTask)) {
				cleanTask.cancelClean();
				cleanTask.showResult();
				cleanTask = null;
			}
		}
	}

	/**
	 * Shows the result of the last background clean, if there is one.
	 */
	public synchronized void cleanInBackground(Context ctx) {
		PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "clean result:"
			+ cleanType + "<-1 (Default), 1 (light clean-up) does not show results, | 0 (background cleanup), "
			+ "2 (one key clean) will display the results>");

		if (ctx == null) {
			throw new IllegalArgumentException();
		}

		if (1 == cleanType) {
			throw new IllegalStateException("Only support for clean type " + "BACKGROUND_CLEAN");
		}
		
		// A task that is still running is left alone, so a later call can show its result; a
		// finished one shows its dialog, releases its package set and is dropped.
		if (cleanType != -1) {
			dismissResultView(ctx);//Remove before cleaning background pop-up window
			if ((null != cleanTask) && !cleanTask.isRunning()) {
				cleanTask.showDialog();
				cleanTask.showResult();
				cleanTask = null;
			}
		} 
	}

	/**
	 * Starts a clean task of the given type.
	 */
	@SuppressLint("NewApi")
	public synchronized void startClean(Context ctx, int type) {
		if (ctx == null) {
			PowerLog.logDebug("CenterService", "IllegalArgumentException");
			throw new IllegalArgumentException();
		}

		int currentSdkVersion = Build.VERSION.SDK_INT;

		// Stored before the type is examined, so stopClean and cleanInBackground follow this
		// call's type.
		cleanType = type;

		AppCleanManager.CleanTask task = null;
		// Type 1 starts a new task on every call, even while another runs, and keeps no reference.
		if (1 == type) {
			PowerLog.logDebug("CenterService", "foreground_clean");
			PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "shallow clean");
			task = new ForegroundCleanTask(ctx);
			// From API 11 the thread pool executor lets the clean run alongside other AsyncTasks
			// instead of on the default executor.
			if (currentSdkVersion >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} else if (2 == type) {
			PowerLog.logDebug("CenterService", "onekey_clean");
			// A one-key clean already running absorbs repeated requests.
			if (onekeyTask == null || !onekeyTask.isRunning()) {
				onekeyTask = new OneKeyCleanTask(ctx);
				if (currentSdkVersion >= 11) {
					onekeyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					onekeyTask.execute();
				}
			}
		} else {
			// Covers type 0, -1 and any unlisted value.
			dismissResultView(ctx);
			startExplicitClean(ctx);
		}

	}

	/**
	 * 
	 * Build the view when show cleaning results 
	 * 
	 * @return the view, or null if no app was cleared
	 */
	private View buildResultView(final Context ctx, int savedTime, Set<String> clearedPkgList) {
		if (ctx == null) {
			throw new IllegalArgumentException();
		}
		// A null set still builds a window with the grid hidden and a whitelist-failure message;
		// an empty set returns null so no window is added.
		int clearNum = 0;
		if (clearedPkgList != null) {
			clearNum = clearedPkgList.size();
			if (clearNum <= 0) {
				return null;
			}
		}

		final View retView = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.deep_clear_result_tips, null);
		GridView gridView = (GridView) retView.findViewById(R.id.gridIcons);
		TextView clears = (TextView) retView.findViewById(R.id.clear_result_content);
		if (clearedPkgList == null) {
			gridView.setVisibility(View.GONE);
			clears.setText(ctx.getString(R.string.failed_get_safecenter_whitelist));
		} else {
			gridView.setEnabled(false);
			clears.setText(ctx.getString(R.string.widget_deep_clear, clearNum,
				Utility.formatSavedTime(ctx, savedTime)));
			// At most six icons are loaded for the grid.
			IconAdapter iconadater = new IconAdapter(ctx, loadAppIcons(ctx, clearedPkgList, 6));
			gridView.setAdapter(iconadater);
		}

		Button details = (Button) retView.findViewById(R.id.deep_clear_details);
		details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, AppDeepClearActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
				dismissResultView(ctx);
			}
		});
		Button closeButton = (Button) retView.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissResultView(ctx);
			}
		});
		CheckBox remind1 = (CheckBox) retView.findViewById(R.id.deep_clear_result_remind);
		remind1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked stores 1 and unchecked -1; showDialog adds no window while the stored
				// value is 1.
				final SharedPreferences remindvaluesInfo = ctx.getSharedPreferences("no_remind_for_deepclear", Context.MODE_PRIVATE);
				if (isChecked) {
					remindvaluesInfo.edit().putInt("is_no_remind_for_deepclear", 1).commit();
				} else {
					remindvaluesInfo.edit().putInt("is_no_remind_for_deepclear", -1).commit();
				}
			}
		});
		// close the window after 3 seconds, unless a newer one has replaced it
		Handler handler = new Handler();
		// Handler() binds to the calling thread's Looper, so the thread that calls
		// cleanInBackground needs one; the identity check below keeps a newer window open when
		// this one was already replaced.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (resultLock) {
					if (resultView == retView) {
						dismissResultView(ctx);
					}
				}
			}
		}, 3000);
		return retView;
	}

	/**
	 * 
	 * Loads the icons of at most {@code keep} installed apps whose packages are in {@code pkgs}.
	 * 
	 */
	private List<Drawable> loadAppIcons(Context ctx, Set<String> pkgs, int keep) {
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		// Icons follow the order of the installed-package list, not of pkgs, and names in pkgs
		// that are not installed are skipped.
		List<Drawable> icons = new ArrayList<Drawable>(4);

		Drawable icon = null;
		int count = 0;
		for (PackageInfo pi : packages) {
			String pkgName = pi.packageName;
			if (pkgs.contains(pkgName)) {
				ApplicationInfo appInfo = pi.applicationInfo;
				icon = pm.getApplicationIcon(appInfo);
				icons.add(icon);
				count++;
			}

			// Checked after each package, so the loop stops as soon as keep icons are collected.
			if (count == keep) {
				break;
			}
		}
		return icons;
	}

	/**
	 * Get the remaining time before cleaning
	 */
	private int[] getCleanTime(Context context) {
		// Both entries being zero counts as nothing recorded; if the second read still finds
		// nothing, it is returned as is.
		int[] ret = RemainTimeHelper.getRecordTimeRemain(context);
		// nothing recorded yet: estimate it, then read it again
		if (ret == null || (0 == ret[0] && 0 == ret[1])) {
			BatteryLifeEstimator estimator = new BatteryLifeEstimator(context);
			estimator.saveEstimate(12);
			ret = RemainTimeHelper.getRecordTimeRemain(context);
		}
		return ret;
	}

	/**
	 * 
	 * Removed before cleaning window
	 * 
	 */
	private void dismissResultView(Context context) {
		synchronized (resultLock) {
			if (resultView != null) {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// A failed removal is only logged, and the reference is still cleared so later
				// calls do not retry it.
				try {
					PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "清理前清除之前的弹窗");
					wm.removeView(resultView);
				} catch (Exception e) {
					PowerLog.logErrorWithThrowable("AppClearTask", e.getMessage(), e);
				}

				resultView = null;
			}
		}
	}

	private void showCleanToast(Context ctx, int[] preTime, int clearNum) {
		// -1 means the whitelist could not be read; 0 means nothing was cleaned.
		if (clearNum == -1) {
			Toast.makeText(ctx, ctx.getString(R.string.failed_get_safecenter_whitelist), Toast.LENGTH_SHORT).show();
		} else if (clearNum <= 0) {
			Toast.makeText(ctx, ctx.getString(R.string.widget_status_optimum), Toast.LENGTH_SHORT).show();
		} else {
			// preTime is only required when something was cleaned.
			if (preTime == null) {
				throw new IllegalArgumentException();
			}

			// If the remaining time rose, e.g. by 5 minutes, that figure is shown and a
			// time-update broadcast is sent; otherwise a value from Utility.randomOneToSix is
			// shown without the broadcast.
			int savedTime = Utility.getMinutesSince(ctx, preTime);
			if (savedTime > 0) {
				String formatedSaveTime = Utility.formatSavedTime(ctx, savedTime);
				Toast.makeText(ctx, ctx.getString(R.string.widget_clear, clearNum, formatedSaveTime),
					Toast.LENGTH_SHORT).show();
				ComUtils.sendTimeUpdateBroadcast(ctx, 200);
			} else {
				if (clearNum > 0) {
					int generateTime = Utility.randomOneToSix();
					String formatGenerateTime = Utility
						.formatSavedTime(ctx, generateTime);
					Toast.makeText(ctx, ctx.getString(R.string.widget_clear, clearNum, formatGenerateTime),
						Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ctx, ctx.getString(R.string.widget_status_optimum), Toast.LENGTH_SHORT)
						.show();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void startExplicitClean(Context ctx) {
		// Only one explicit or silent task runs at a time; a finished task whose result was not
		// yet shown is replaced here.
		if (cleanTask == null || !cleanTask.isRunning()) {
			// The screen-off notice setting decides whether the result will be shown in a window
			// or not at all.
			if (ComUtils.isScreenOffCleanNoticeEnabled(ctx)) {
				PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "create task to clean app in Explicit type");
				cleanTask = new ExplicitCleanTask(ctx);
			} else {
				PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "create silenc task to clean app in Implicit type");
				cleanTask = new SilentCleanTask(ctx);
			}
			if (Build.VERSION.SDK_INT >= 11) {
				cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				cleanTask.execute();
			}
		}
	}

	/**
	 * 
	 * Clean task that shows its result in a window.
	 *
	 */
	private final class ExplicitCleanTask extends CleanTask {

		private int savedTime = 0;
		/**
		 * Stays null when the whitelist could not be read, so showDialog then shows nothing.
		 */
		private Set<String> pkgSet = null;
		private Context context = null;
		/**
		 * Remaining-time snapshot taken before cleaning, compared after it in markFinished.
		 */
		private int[] preTime = null;

		public ExplicitCleanTask(Context ctx) {
			super();
			this.context = ctx;
		}

		@Override
		protected Integer countCleanable(Void... params) {
			Map<String, Integer> whiteList = AppWhiteListUtility.getWhiteList(context);
			preTime = getCleanTime(context);
			if (whiteList != null) {
				pkgSet = filterPackages(context, whiteList);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void markFinished(Integer result) {
			// When getMinutesSince gives 0 or less, savedTime becomes Utility.randomOneToSix
			// instead.
			if ((savedTime = Utility.getMinutesSince(context, preTime)) <= 0) {
				savedTime = Utility.randomOneToSix();
			}
			super.markFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void showDialog() {
			synchronized (resultLock) {
				// The window needs a package set, a finished task (so not a cancelled one) and a
				// "no remind" value other than 1.
				if (pkgSet != null
					&& state == 3
					&& context.getSharedPreferences(
						"no_remind_for_deepclear",
						Context.MODE_PRIVATE).getInt("is_no_remind_for_deepclear",
					-1) != 1) {
					resultView = buildResultView(context, savedTime, pkgSet);
					if (resultView != null) {
						PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "Explicit task Display cleanup result:" + pkgSet.size());
						WindowManager wm = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
						wm.addView(resultView, WindowUtils.createDefaultLayoutParams());
					}
				}
			}
		}
		
		/**
		 * Emptying and dropping the set makes a second showDialog call do nothing.
		 */
		@Override
		void showResult() {
			if (pkgSet != null) {
				pkgSet.clear();
				pkgSet = null;
			} 
		}
	}

	/**
	 * Shallow clean task that shows its result as a toast.
	 * 
	 */
	private final class ForegroundCleanTask extends CleanTask {

		private Context context = null;
		private int[] preTime = null;

		public ForegroundCleanTask(Context ctx) {
			super();
			this.context = ctx;
		}

		@Override
		protected Integer countCleanable(Void... params) {
			int clearNum = 0;
			Map<String, Integer> whiteList = AppWhiteListUtility.getWhiteList(context);
			// Snapshot taken before cleaning so showCleanToast can measure the change.
			preTime = getCleanTime(context);
			if (whiteList == null) {
				// -1 is passed on to showCleanToast as the whitelist-failure signal.
				clearNum = -1;
			} else {
				Set<String> pkgSet = filterPackages(context, whiteList);
				clearNum = pkgSet.size();
			}
			return clearNum;
		}

		@Override
		protected void markFinished(Integer result) {
			// The toast is shown without calling the base markFinished.
			showCleanToast(context, preTime, result);
		}

		@Override
		void showResult() {
		}

		@Override
		void showDialog() {
		}

	}

	/**
	 * Clean task that shows no result.
	 */
	private final class SilentCleanTask extends CleanTask {

		private Context context = null;

		public SilentCleanTask(Context ctx) {
			super();
			this.context = ctx;
		}

		@Override
		protected Integer countCleanable(Void... params) {
			Map<String, Integer> whiteList = AppWhiteListUtility.getWhiteList(context);
			if (whiteList != null) {
				// The returned set is ignored; this task reports nothing.
				filterPackages(context, whiteList);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void markFinished(Integer result) {
			super.markFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected synchronized void showDialog() {
			PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "Silent Task: do not show the results of clean up");
		}

		@Override
		void showResult() {
		}
	}

	/**
	 * One key clean task; sends a broadcast when it is done.
	 */
	private final class OneKeyCleanTask extends CleanTask {

		private Context context = null;

		public OneKeyCleanTask(Context ctx) {
			super();
			this.context = ctx;
		}

		@Override
		protected Integer countCleanable(Void... params) {
			int clearNum = 0;
			PowerLog.logDebug("ExamPanelActivity", "doInBackground in cur time = " + System.currentTimeMillis() / 1000);
			Map<String, Integer> whiteList = AppWhiteListUtility
				.getWhiteList(context);
			if (whiteList == null) {
				// The count is computed but only the broadcast below leaves the task.
				clearNum = -1;
			} else {
				Set<String> pkgSet = filterPackages(context, whiteList);
				PowerLog.logDebug("ExamPanelActivity", "doInBackground out cur time = " + System.currentTimeMillis() / 1000);
				clearNum = pkgSet.size();
			}
			return clearNum;
		}

		@Override
		protected void markFinished(Integer result) {
			PowerLog.logDebug("ExamPanelActivity", "onPostExecute cur time = " + System.currentTimeMillis() / 1000);
			// Sent on every normal finish, whatever the count, and state is set to finished
			// without calling the base method.
			context.sendBroadcast(new Intent("com.lenovo.powercenter.ONE_KEY_KILL_PROGRESS"));
			state = 3;
		}

		@Override
		void showResult() {
		}
		
		@Override
		void showDialog() {

		}
	}

	/**
	 * Adapter for the icons of the cleared apps.
	 * 
	 */
	private final class IconAdapter extends BaseAdapter {

		private List<Drawable> icons = new ArrayList<Drawable>(0);
		LayoutInflater inflater = null;

		public IconAdapter(Context cxt, List<Drawable> icons) {
			inflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.icons = icons;
		}

		@Override
		public int getCount() {
			return icons.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null instead of throwing.
			if (position >= 0 && position < getCount()) {
				return icons.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			// Reuses a recycled row when the grid offers one.
			if (convertView == null) {
				ret = inflater.inflate(R.layout.app_clear_result_icon_item, null);
			} else {
				ret = convertView;
			}
			ImageView img = (ImageView) ret.findViewById(R.id.icon);
			img.setImageDrawable(icons.get(position));
			return ret;
		}

	}

}
