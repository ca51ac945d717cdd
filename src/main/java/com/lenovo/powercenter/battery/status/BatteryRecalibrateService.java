/*
 * Mirrors the system setting "BatteryCalistatus" into a private preference file and reacts when
 * its value moves between states. onCreate registers a content observer on the setting's URI and
 * stores the current value, so the first change has something to compare against. Each change
 * reaches updateBatteryCalistatus, which reads the previous stored value and the app check flag,
 * shows an error toast or a success notification, saves the new value and broadcasts it. The
 * stored value and the check flag live in the "system_battery_calistatus" preference file, which
 * BatteryStatusActivity also reads and writes, so the two components coordinate through it.
 */
package com.lenovo.powercenter.battery.status;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

public class BatteryRecalibrateService extends Service {

    private final static String TAG = "BatteryRecalibrateService";

    private Context mContext = null;
    private BatteryInfoReceiver mBatteryInfoReceiver = new BatteryInfoReceiver();

    /**
     * Built during field initialisation, before onCreate sets mContext. Its onChange reads through
     * the outer mContext, so changes are handled correctly only after onCreate has run. The
     * Handler it creates binds to the constructing thread's looper, so onChange runs on that
     * thread.
     */
    private BatteryValueContentObserver BatteryCO = new BatteryValueContentObserver(mContext);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BatteryRecalibrateService.onCreate:");
        mContext = this.getApplication().getApplicationContext();
        // Passing true for notifyForDescendants also reports changes to URIs below this setting's
        // URI.
        Uri batteryresetUri = Settings.System.getUriFor("BatteryCalistatus");
        mContext.getContentResolver().registerContentObserver(batteryresetUri, true, BatteryCO);
        
        // Stores -1 when the setting is absent; a later change then finds a stored value other
        // than 1, so neither the toast nor the notification appears.
        saveCurrentBatteryStatus();
    }
    
    public void saveCurrentBatteryStatus() {
        int BatteryCalistatus = Settings.System.getInt(mContext.getContentResolver(),
                "BatteryCalistatus", -1);
        saveBatteryCalistatus(BatteryCalistatus);
    }


    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Runs after super.onDestroy and relies on mContext, which onCreate set.
        mContext.getContentResolver().unregisterContentObserver(BatteryCO);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the activity starts the service with
        // startService.
        return null;
    }

    /**
     * Synchronized so the observer and the receiver cannot interleave the read-compare-save
     * sequence. Values outside 0..2, such as the -1 returned when the setting is missing, return
     * early with nothing saved or broadcast. The preference still holds the previous value until
     * the save at the end, which is what the comparisons below rely on.
     */
    private synchronized void updateBatteryCalistatus(int value) {
        if (value > 2 || value < 0) {
            return;
        }
        
        Log.d(TAG, "BatteryValueContentObserver.updateBatteryCalistatus,value:" + value);
        // A change to 0 shows the error toast only if the stored previous value was 1 and the
        // check flag is set; the flag is cleared in every case, so a later 2 gives no
        // notification.
        if (value == 0) {
            boolean bPreviousValue = loadBatteryCalistatus() == 1 ? true : false;
            boolean bcheck = loadBatteryCheck();
            
            Log.i(TAG, "ValueBatterycalistatus_init bPreviousValue = " + bPreviousValue + " bcheck = " + bcheck);
            
            if (bPreviousValue && bcheck) {
            	Log.d(TAG, "updateBatteryCalistatus,value == 0(1-->0) ,toast for error :::::");
				Toast.makeText(mContext, mContext.getString(R.string.recalibrate_error),
                        Toast.LENGTH_LONG).show();
			}else {
				Log.d(TAG, "updateBatteryCalistatus,value == 0(??-->0) ,not interrupt normal to zero :::::");
			}
            saveBatteryCheck(false);
        }else if (value == 1) {
            // nothing extra; the value is only saved and broadcast below
        }else if (value == 2) {
            // A change to 2 notifies only when the previous value was 1 and the flag is set, and
            // clears the flag only then; for example, 0 to 2 leaves the flag unchanged.
            boolean bPreviousValue = loadBatteryCalistatus() == 1 ? true : false;
            boolean bcheck = loadBatteryCheck();
            
            Log.i(TAG, "ValueBatterycalistatus_success bPreviousValue = " + bPreviousValue + " bcheck = " + bcheck);
            if (bPreviousValue && bcheck) {
                Log.d(TAG, "updateBatteryCalistatus,value == 2(1-->2) ,toast for success :::::");
                showNotificationForRecailStatus();
                saveBatteryCheck(false);
            }
        }
        
        // Saving must come after the comparisons; saving first would make the "previous" value
        // always equal the new one, so neither message would appear.
        saveBatteryCalistatus(value);

        // Runs after the save, so the broadcast carries the new value, which sendStatusChanged
        // reads back from preferences.
        sendStatusChanged();
    }


    /**
     * BatteryStatusActivity registers for this action and turns key.battery.cali into a handler
     * message.
     */
    private final void  sendStatusChanged() {
        Intent sendIntent = new Intent("action.battery.recalibrate.status.changed");
        sendIntent.putExtra("key.battery.cali", loadBatteryCalistatus());
        sendIntent.putExtra("key.battery.check", loadBatteryCheck());
        mContext.sendBroadcast(sendIntent);
    }


    /**
     * Returns 0 when nothing has been saved yet.
     */
    private int loadBatteryCalistatus() {
        return new SharedPreferenceManager(this, "system_battery_calistatus").loadIntValue("key_battery_calistatus", 0);
    }
    
    private void saveBatteryCalistatus(int value) { 
        Log.i(TAG, "saveBatteryCalistatus value = " + value);
        new SharedPreferenceManager(this, "system_battery_calistatus").saveIntValue("key_battery_calistatus", value);
    }

    private boolean loadBatteryCheck() {
        return new SharedPreferenceManager(this, "system_battery_calistatus").loadBooleanValue("key_battery_app_check", false);
    }

    private void saveBatteryCheck(boolean value) {      
        new SharedPreferenceManager(this, "system_battery_calistatus").saveBooleanValue("key_battery_app_check", value);
    
    }
    
    /**
     * Uses the old Notification constructor with setLatestEventInfo; tapping the notification
     * starts an activity for the action set below. The fixed id 10000111 means a repeat success
     * replaces the earlier notification instead of adding another.
     */
    private void showNotificationForRecailStatus() {
        NotificationManager nm =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification n =
                new Notification(R.drawable.impwin_tips_background, null,
                        System.currentTimeMillis());
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.defaults = Notification.DEFAULT_LIGHTS;
        n.ledARGB = 0xff0000ff;
        n.ledOnMS = 5000;

        Intent backIntent = new Intent();
        
        backIntent.setAction("com.lenovo.intent.action.battery.recalibrate");
        
        final CharSequence contentTitle = mContext.getString(R.string.app_name);
        final CharSequence contentText = mContext.getString(R.string.recalibrate_success);
        final PendingIntent contentItent =
                PendingIntent.getActivity(mContext, 0, backIntent, 0);

        n.setLatestEventInfo(mContext, contentTitle, contentText, contentItent);
        nm.notify(10000111, n);

    }

    
    
    public class BatteryValueContentObserver extends ContentObserver {

        public BatteryValueContentObserver(Context context) {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Re-reads the setting instead of using selfChange; -1 for a missing setting is
            // discarded by the range check.
            int BatteryCalistatus = Settings.System.getInt(mContext.getContentResolver(),
                    "BatteryCalistatus", -1);
			
            Log.d(TAG, "BatteryValueContentObserver.onChange,BatteryCalistatus" + BatteryCalistatus);

            updateBatteryCalistatus(BatteryCalistatus);
        }

    }

    /**
     * On a battery-changed broadcast, brings the stored status back in line with the system
     * setting.
     */
    public class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BatteryInfoReceiver", "onReceive action:" + action);
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int BatteryCalistatus = Settings.System.getInt(mContext.getContentResolver(),
                        "BatteryCalistatus", -1);

                Log.d("BatteryInfoReceiver", "BatteryInfoReceiver.onReceive,BatteryCalistatus:"
                        + BatteryCalistatus);
                
                
                // Only a differing value is processed, so frequent battery updates with an
                // unchanged setting cause no repeated toasts, notifications or broadcasts.
                if (loadBatteryCalistatus() != BatteryCalistatus) {
                    updateBatteryCalistatus(BatteryCalistatus); // will persistent the status
                }
                
            }
        }
    }
    
    

}
