/*
 * Asks the update server through SUS whether one package has a newer version and reacts to the
 * answer. checkForUpdate proceeds only when the package's shared UpdateCheckState is idle, the
 * network is connected and the minimum interval since the last check has passed. It then marks the
 * state as checking, records the check time and starts an asynchronous SUS query with this object
 * as listener. The callback parses the reply and posts the matching handler to the main thread. It
 * always unregisters the listener and returns the state to idle. A new version is saved to
 * UpdatePreferences and may raise a notification or open the update activity, depending on the
 * flags given to checkForUpdate.
 */
package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.lenovoabout.LenovoUpdateInfoActivity;
import com.lenovo.lenovoabout.support.MainThreadDispatcher;
import com.lenovo.lenovoabout.support.NetworkChecker;
import com.lenovo.lenovoabout.support.ToastHelper;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;
import com.lenovo.powercenter.R;

public class UpdateInspectorImpl implements UpdateInspector, SUSListener
{
    Context context;
    String packageName;
    MainThreadDispatcher executor;
    NetworkChecker networkChecker;
	ToastHelper messenger;
    UpdatePreferences preferences;
	UpdateNotifier notifier;
    UpdateCheckState checkState;
	LocalAppInfo cachedAppInfo = null;
	boolean showNotification = false;
	boolean showDialog = false;

    public UpdateInspectorImpl(Context context)
        {
        this(context, context.getPackageName());
        }

    public UpdateInspectorImpl(Context context, String packageName)
        {
        // Application context; showUpdateDialog adds FLAG_ACTIVITY_NEW_TASK so it can start an
        // activity from it.
        this.context = context.getApplicationContext();
        this.packageName = packageName;
        executor = new MainThreadDispatcher();
        networkChecker = new NetworkChecker(this.context);
        messenger = new ToastHelper(this.context);
        preferences = new UpdatePreferences(this.context, packageName);
        notifier = new UpdateNotifier(this.context, packageName);
        // Shared with any UpdateDownloader for the same package, so a running download also blocks
        // new checks.
        checkState = UpdateCheckState.forPackage(packageName);
        }
 
	/**
	 * Toggles messenger.setEnabled on the ToastHelper that onLatestVersion, onNotFound and onError
	 * use for their messages.
	 */
	@Override
	public void showCheckingIndicator()
	{
		messenger.setEnabled(true);
	}

	@Override
	public void hideCheckingIndicator()
	{
	    messenger.setEnabled(false);
	}

	@Override
   	public void checkForUpdate(boolean show_notification, boolean show_dialog)
	{
        // Rejections are only logged; the caller gets no callback, and the stored flags keep their
        // old values.
        if(!checkState.isIdle())
            {
            Log.e("UpdateInspectorImpl", "checkUpdate: checking update.");
            }
        else if (!networkChecker.isConnected())
            {
            Log.e("UpdateInspectorImpl", "checkUpdate: No available network.");
            }
        else if(!isCheckDue())
            {
            Log.e("UpdateInspectorImpl", "checkUpdate: too soon to check update.");
            }
        else
            {
            startChecking();
            // Kept in fields because the answer arrives later in onUpdateNotification, and
            // handleNewVersion reads them then.
            showNotification = show_notification;
            showDialog = show_dialog;
            final LocalAppInfo localAppInfo = getLocalAppInfo();
            SUS.setAllPromptDisableFlag(true);
            // Sends the local version code and resolved channel; the reply comes back through
            // onUpdateNotification.
            SUS.AsyncQueryLatestVersionByPackageName(
                context, localAppInfo.packageName, localAppInfo.versionCode, localAppInfo.channel);
            }
	}

	/**
	 * The listener is registered before the query starts; the time stamp and onCheckStart run
	 * later on the main thread.
	 */
	void startChecking()
	{
		Log.d("UpdateInspectorImpl", "startCheckingUpdate");
        SUS.setSUSListener(this);
        this.checkState.markChecking();
        runTask(new Runnable()
        {
            public void run()
            {
                preferences.setLastCheckTime(System.currentTimeMillis());
                onCheckStart();
            }
        });
	}

	/**
	 * Unregisters the listener and frees the state at once; onCheckEnd follows on the main thread.
	 */
	void finishChecking()
	{
		Log.d("UpdateInspectorImpl", "finishCheckingUpdate");
        SUS.setSUSListener(null);
        this.checkState.markIdle();
        runTask(new Runnable()
        {
            public void run()
            {
                onCheckEnd();
            }
        });
	}

    public void onCheckStart()
        {
        }

    public void onCheckEnd()
        {
        }

	/**
	 * A check is due when none was ever recorded, when no interval is set (both default to -1), or
	 * when more than the interval has passed. With a last check at 1000 ms and an interval of 500,
	 * a check is due at 1501 ms but not at 1500.
	 */
	boolean isCheckDue()
	{
        long last_checking_time = preferences.getLastCheckTime();
        long min_checking_interval = preferences.getMinCheckInterval();
        return last_checking_time < 0 || min_checking_interval < 0
                || System.currentTimeMillis() - last_checking_time > min_checking_interval;
	}

	/**
	 * Maps the server's result string to a handler posted to the main thread; any other result,
	 * including null, is ignored.
	 */
	void handleQueryResult(final UpdateInfo update_info) throws Exception
	{
	    if ("SUCCESS".equals(update_info.result)) // 检查到新版本
	    {
	        runTask(new Runnable(){
	            public void run() {
	                handleNewVersion(update_info);
	            }});
	    }
	    else if ("LATESTVERSION".equals(update_info.result)) // 当前已是最新版本
	    {
	        runTask(new Runnable(){
	            public void run() {
	                onLatestVersion();
	            }});
	    }
	    else if ("NOTFOUND".equals(update_info.result)) // 服务器上没有该应用配置的升级信息
	    {
	        runTask(new Runnable(){
	            public void run() {
	                onNotFound();
	            }});
	    }
	    else if ("EXCEPTION".equals(update_info.result)) // 执行检查过程中发生异常
	    {
	        runTask(new Runnable(){
	            public void run() {
	                onError("resultion is EXCEPTION.");
	            }});
	    }
	}

	/**
	 * The new version code is always stored. The user is alerted only when alerts are on and the
	 * code is higher than the last prompted one; with the default prompt code of 0, any positive
	 * code alerts.
	 */
	void handleNewVersion(UpdateInfo update_info)
	{
	    int new_version_code = update_info.getVersionCode();
	    preferences.setUpdateVersionCode(new_version_code);
	                
	    int lastPromtVersionCode = preferences.getPromptVersionCode();
	    boolean isPromptNewVersion = preferences.isNewVersionPrompt();
	                
	    if ( isPromptNewVersion && new_version_code > lastPromtVersionCode )
	    {
	        // Clears the stored click flag for each version that raises an alert.
	        preferences.setUpdateClicked(false);
	        
	        if(showNotification)
	            {
	            showNewVersionNotification(update_info);
	            }
	        if(showDialog) 
	            {
	            showUpdateDialog(update_info);
	            }
	    }
	                
	    // Saved even when no alert is raised.
	    preferences.saveUpdateInfo(update_info);
	    preferences.setLastInfoFetchedTime(System.currentTimeMillis());
	    onUpdateInfo(update_info);
	}

    public void onUpdateInfo(UpdateInfo update_info)
        {
        Log.d("UpdateInspectorImpl", "onUpdate");
        }

    public void onLatestVersion()
        {
        Log.d("UpdateInspectorImpl", "onLatesVersion");
        messenger.showToast(R.string.SUS_MSG_LATESTVERSION);
        }
    
    public void onNotFound()
        {
        Log.d("UpdateInspectorImpl", "onNotFound");
        messenger.showToast(R.string.SUS_MSG_NOTFOUND);
        }
    
    public void onError(String error)
        {
        Log.d("UpdateInspectorImpl", "onError: " + error);
        messenger.showToast(R.string.SUS_MSG_UPDATE_EXCEPTION);
        }

	protected void showNewVersionNotification(UpdateInfo update_info)
	{
        Log.d("UpdateInspectorImpl", "showNotification");
        LocalAppInfo local_app = getLocalAppInfo();
        notifier.showUpdateNotification(local_app, update_info);
	}

	/**
	 * Passes the package through the "package_name" extra; any failure to launch is swallowed.
	 */
	protected void showUpdateDialog(UpdateInfo update_info)
	{
        Log.d("UpdateInspectorImpl", "showDialog");
        try
            {
            Intent intent = new Intent(context, LenovoUpdateInfoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("package_name", packageName);
            context.startActivity(intent);
            }
        catch(Exception e)
            {
            }
	}

	/**
	 * Posts to the MainThreadDispatcher, so handlers run later instead of inside the SUS callback.
	 */
	void runTask(Runnable task)
	{
        executor.post(task);
	}

	/**
	 * Built on first use and reused after that.
	 */
	@Override
	public LocalAppInfo getLocalAppInfo()
	{
	    if (cachedAppInfo == null)
	        {
        	    cachedAppInfo = new LocalAppInfo(context, packageName);
	        }
    	    return cachedAppInfo;
	}

	@Override
    public void onUpdateNotification(EventType eventType, String param, Object reserveParam)
        {
        // Only query responses are handled; parse and handler errors are printed.
        switch (eventType)
            {
            case SUS_QUERY_RESP:
                Log.d("SusUpdateInspector",
                    "onUpdateNotification: param: " + param + ", " + reserveParam);
                try
                    {
                    handleQueryResult(UpdateInfo.parse(param));
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    }
                break;
            default:
                break;
            }
        // Runs after every event type, so any SUS event ends the check, not only a query response.
        finishChecking();
        }
}
