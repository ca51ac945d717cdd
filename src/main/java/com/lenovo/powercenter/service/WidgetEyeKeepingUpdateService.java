/*
 * Foreground service that keeps the eye protection widget's switch image in step with the stored
 * eye light setting. A tap on the widget sends the refresh broadcast, which the service's own
 * receiver turns into broadcastEyeChange: the stored on/off flag is flipped, saved along with the
 * current strength, and announced as an eyes keeper change. That change broadcast reaches the same
 * receiver, which redraws the switch from the saved flag and pushes the views through WidgetHelper
 * for the eye keeper widget provider. The receiver is registered from onCreate to onDestroy, and
 * one RemoteViews object is built once and reused for every redraw.
 */
package com.lenovo.powercenter.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;

public class WidgetEyeKeepingUpdateService extends BaseService implements Constants {
    private RemoteViews widgetViews;
    private Context appContext;
    private EyeKeeperReceiver eyeKeeperReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
         return null;
    }
    

    @Override
	public void onCreate() {
		super.onCreate();
	    Log.i("WidgetEyeKeepingUpdateService", "onCreate()...");
	   
	    startForeground(2007/*WidgetEyeKeepingUpdateService*/,PowerNotificationManager.buildLaunchNotification(WidgetEyeKeepingUpdateService.this));
        // This must be set before createRemoteViews, which builds the click PendingIntent from
        // this context.
        appContext = getApplicationContext();
        widgetViews = createRemoteViews();
        eyeKeeperReceiver = new EyeKeeperReceiver();
        registerReceiver(eyeKeeperReceiver, createFilter());
    }

	private IntentFilter createFilter() {
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE");
        myFilter.addAction("com.lenovo.powercenter.intent.action.REFRESH_ALL1X1");

        return myFilter;
    }

    private RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_eye_keeper);
       
        // Request code 1 with FLAG_UPDATE_CURRENT keeps a single PendingIntent rather than
        // creating new ones; a tap on the switch broadcasts the refresh action.
        views.setOnClickPendingIntent(R.id.widget_eye_keeper_switch, PendingIntent.getBroadcast(appContext, 1, createRefreshIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
        
        return views;
    }
    
    private Intent createRefreshIntent() {
        Intent gpsIntent = new Intent("com.lenovo.powercenter.intent.action.REFRESH_ALL1X1");
        return gpsIntent;
    }
    
    private void broadcastEyeChange() {
    	Log.i("WidgetEyeKeepingUpdateService", "sendEyeChange()...");
    	
    	// Missing preferences default to strength 50 and flag 0, so the first tap turns protection
    	// on.
    	int valueRelax = (Integer) ComUtils.getPref(this, "other_eyelight_value",
    			Integer.valueOf(50));
    	int flag = (Integer) ComUtils.getPref(this, "other_eyelight", Integer.valueOf(0));
    	
    	Intent intent = new Intent("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE");
    	
        // Toggle the stored state
        int status = 0;
        // Example: a stored flag of 1 gives status 0, while 0 or any other value gives status 1.
        if(flag == 1) {
            status = 0;
        } else {
            status = 1;
        }
        
        // The new state is handed to the preferences before the broadcast is sent, because the
        // receiver's redraw reads the flag back from them.
        updateEyeKeeperState2(status, valueRelax);
        intent.putExtra("intent_eyekeeper_status", status);
        intent.putExtra("intent_eyekeeper_value", valueRelax);
        
        appContext.sendBroadcast(intent);
    }
    
    private void updateEyeKeeperState2(int status, int valueRelax) {
    	Log.i("WidgetEyeKeepingUpdateService", "updateEyeKeeperState()...");
    	SharedPreferences sharedPreferences = appContext.getSharedPreferences("lenovopower_share", 32768);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	ComUtils.putIntSyncEyelight(appContext, editor, "other_eyelight", status);
    	ComUtils.putIntSyncEyelight(appContext, editor, "other_eyelight_value", valueRelax);
    }

    @Override
    public void onDestroy() {
        // Clearing the field after unregistering keeps a second onDestroy pass from unregistering
        // twice.
        if(eyeKeeperReceiver != null) {
            unregisterReceiver(eyeKeeperReceiver);
            eyeKeeperReceiver = null;
        }
         
        widgetViews = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts this sticky service, skips the redraw; the
        // receiver registered in onCreate still handles later broadcasts.
        if (intent != null) {
            refreshWidgetImage();
            return super.onStartCommand(intent, Service.START_STICKY, startId);
        }
        return Service.START_STICKY;
    }

    private void refreshWidgetImage() {
    	int flag = (Integer) ComUtils.getPref(this, "other_eyelight", Integer.valueOf(0));
    	// A flag of 0 (protection off) shows the "off" image, and any other value the "on" image.
    	if(flag != 0) {
    	    widgetViews.setImageViewResource(R.id.widget_eye_keeper_switch, R.drawable.widget_eye_keeper_on);
    	} else {
    	    widgetViews.setImageViewResource(R.id.widget_eye_keeper_switch, R.drawable.widget_eye_keeper_off);
    	}
        // The same RemoteViews instance is sent each time, still carrying the click PendingIntent
        // set in createRemoteViews.
        WidgetHelper.updateWidget(appContext, widgetViews, EyeKeeperWidgetProvider.class);
    }

    /**
     * Registered at runtime in onCreate, so it hears both actions only while the service is alive;
     * the refresh action toggles the setting and the change action redraws.
     */
    private final class EyeKeeperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE".equals(action)) {
                Log.i("WidgetEyeKeepingUpdateService", "Receive ACTION_EYES_KEEPER_CHANGE");
                refreshWidgetImage();
            } else if ("com.lenovo.powercenter.intent.action.REFRESH_ALL1X1".equals(action)) {
                Log.i("WidgetEyeKeepingUpdateService", "Receive INTENT_ACTION_CHANGE_STATE");
                broadcastEyeChange();
            }
        }
    }
}
