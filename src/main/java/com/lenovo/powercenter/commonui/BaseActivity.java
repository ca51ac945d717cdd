/*
 * Common base for the app's fragment activities. onCreate sets up the shared settings singletons,
 * a mode-switching helper and the launching intent's bundle and action, then calls the
 * initTaskData hook; onResume and onPause call refreshTaskData and storeTaskData, which subclasses
 * override. LoadingTask runs a mode switch off the UI thread behind a non-cancelable spinner and
 * reports the outcome to a listener. The setContentView overrides remember the root view, so
 * onDestroy can walk it and drop every view's drawables. The static context and activity
 * references are cleared only by the instance they point to.
 */
package com.lenovo.powercenter.commonui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.callback.OnStateChangeListener;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.FeatureFlags;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.PowerSettings;
import com.lenovo.powercenter.util.SettingsManager;

public class BaseActivity extends FragmentActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, FeatureFlags, Constants {
	private final static int INTERVAL = 2000;
	private String TAG = "BaseActivity";

	protected LoadingTask mLoadingTask;

	/**
	 * Only the first switchable id among the arguments is acted on, because doInBackground returns
	 * as soon as it matches one.
	 */
	public class LoadingTask extends AsyncTask<Integer, Integer, Boolean> {

		private int                progressState = -1;
		private OnStateChangeListener listener;
		private ProgressDialog     progressDialog;
		private Context            context;
		private int                taskType;
		/**
		 * Whether the target mode was active before the switch; read in the background and passed
		 * to the listener in onPostExecute.
		 */
		private boolean            taskFlag;

		public LoadingTask(Context context, OnStateChangeListener listener) {
			this.context = context;
			this.listener = listener;
			// The dialog uses the enclosing activity as its window context; the passed context
			// only supplies the message string.
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog
					.setMessage(context.getResources().getString(R.string.progress_loading));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the spinner stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressState = 0;
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Integer... tasks) {
			// Short fixed pause, then the activation flag and the current mode are each read once;
			// lastid is the source mode handed to switchMode.
			ComUtils.sleepQuietly(500);
			taskFlag = mSettingsHelper.isTargetModeActivated();
			int lastid = mSettingsHelper.getCurrentMode();
			int targetid = lastid;
			// Ids 1, 2, 3 and 120 each set taskType and return the result of switching from the
			// current mode. Ids 110, 111 and 112, like any other id, fall through to the next
			// argument; for example, execute(110, 2) skips 110 and switches to mode 2.
			for (Integer taskid : tasks) {
				if (taskid == 1) {
					targetid = 1;
					taskType = 1;
					return mSettingsHelper.switchMode(lastid, targetid);
				} else if (taskid == 2) {
					targetid = 2;
					taskType = 2;
					return mSettingsHelper.switchMode(lastid, targetid);
				} else if (taskid == 3) {
					targetid = 3;
					taskType = 3;
					return mSettingsHelper.switchMode(lastid, targetid);
				} else if (taskid == 120) {
					targetid = 120;
					taskType = 120;
					return mSettingsHelper.switchMode(lastid, targetid);
				} else if (taskid == 110) {
				} else if (taskid == 111) {
				} else if (taskid == 112) {
				}
			}
			// Reached when no argument is a switchable id, including an empty argument list;
			// taskType then keeps its default of 0.
			return false;
		}

		@SuppressWarnings("unused")
		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.v("onProgressUpdate", "Progress so far: " + progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Dismisses only if the dialog is still showing, so one that is already gone is left
			// alone.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// listener must be non-null; it receives the switch result, the matched id (0 if none)
			// and the pre-switch activation flag.
			listener.onStateChanged(success, taskType, taskFlag);
		}
	}

	private Bundle mBundle;
	protected ModeSettingsHelper mSettingsHelper;
	protected String mAction;
    private ViewGroup m_contentView = null;
    
	protected PowerSettings mAppAdapter;

	@Override
	public void onClick(View arg0) {
	}

	private static Context         mContext;
	private static Activity        mActivity;
	private static String packageName = null;
    public StatsReporter mLPSReaper;

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean ckecked) {
	}

	private SettingsManager mAppSingletonSaver;

	public void updateTime(int runMode) {
		// Only run mode 200 logs and sends a time-update broadcast; every other value is ignored.
		if (runMode == 200) {
			PowerLog.logIfEnabled("Charging standby Estimated ", "更新时间数据:" + runMode);
			ComUtils.sendTimeUpdateBroadcast(this, runMode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLPSReaper = StatsReporter.getInstance();
		packageName = getApplicationContext().getPackageName();
		mAppSingletonSaver = SettingsManager.getInstance();
		mAppAdapter = mAppSingletonSaver.settings;
		mSettingsHelper = new ModeSettingsHelper(this);
		Intent mIntent = getIntent();
		// Without a launch intent, mBundle and mAction stay null, so subclasses reading them must
		// allow for that.
		if (mIntent != null) {
			mBundle = mIntent.getBundleExtra("lenovopower_share");
			mAction = mIntent.getAction();
		}
		// Runs after the helpers and intent fields are set, so overrides can use them.
		initTaskData();
		// Static fields, so they point to whichever instance was created last, until it is destroyed.
		mContext = this;
		mActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
		// Runs on every resume, including the first one after onCreate.
		refreshTaskData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so subclass state is saved each time the activity leaves the
		// foreground.
		storeTaskData();
		System.gc();
	}

	@Override
	public void setContentView(int layoutResID) {

		// Inflating with no parent means the root's own layout attributes are not applied; the
		// root must be a ViewGroup or the cast throws.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null);		
		setContentView(mainView);
	}

	@Override
	public void
			setContentView(View view) {
		super.setContentView(view);
		// The cast throws for a view that is not a ViewGroup, since onDestroy walks this root as a
		// group.
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void
			setContentView(View view, ViewGroup.LayoutParams params) {		
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();		
		// If no content view was set, the root is null and the recursive helper does nothing.
		nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		if (mContext == this) {
			mContext = null;
		}
		if (mActivity == this) {
			mActivity = null;
		}
		System.gc();

	}

	/**
	 * Works depth-first, so children are cleared before their parent. A leaf view fails the
	 * ViewGroup cast, which is caught and logged, and then only its own drawables are cleared.
	 */
	private void nullViewDrawablesRecursive(View view) {
    	
        if (view != null) {
            try{
                ViewGroup viewGroup = (ViewGroup) view;

                int childCount = viewGroup.getChildCount();
                for (int index = 0; index < childCount; index++) {
                	
                    View v = viewGroup.getChildAt(index);
                    Log.d(TAG, "destory unbind" + index +"\nchild:"+v.getId());
                    nullViewDrawablesRecursive(v);

                }                
            } catch (Exception e) {            	
                PowerLog.logException( e.toString() );
            }
            nullViewDrawable(view);
            
        }
    }

    /**
     * Each step has its own try, so a view that is not an ImageView fails the cast in the second
     * block but still has its background cleared by the first.
     */
    private void nullViewDrawable(View view) {
    	
    	try {
    		view.setBackgroundDrawable(null);    		
    	} catch (Exception e) {
    		PowerLog.logException( e.toString() );
    	}

    	try {

            ImageView imageView = ((ImageView) view);
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);

    	} catch (Exception e) {
    		PowerLog.logException( e.toString() );
    	}
    }


	
	/**
	 * Empty hooks for subclasses, called from onResume, onPause and onCreate respectively.
	 */
	public void refreshTaskData() {

	}

	public void storeTaskData() {

	}

	public void initTaskData() {

	}

	/**
	 * Starts cls in a new task kept out of the recents list, with paramString as the intent
	 * action; gotoActivity does the same without an action.
	 */
	protected void gotoActivityWithAction(Class<?> cls, String paramString) {
		Intent localIntent = new Intent(this, cls);
		localIntent.setAction(paramString);
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(localIntent);
	}

	protected void gotoActivity(Class<?> cls) {
		Intent localIntent = new Intent(this, cls);
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(localIntent);
	}

}
