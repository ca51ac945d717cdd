/*
 * Binder service that answers alarm-policy queries and records alarm triggers through a content
 * provider. The constructor builds the package allow map and the stub once, and onBind hands that
 * same stub to every client. checkAlarmPermissin reads one package's row from the app-alarms
 * table, inserting a row and allowing the alarm when none exists. notifyAlarmTriger appends a row
 * to the alarm-history table. isPkgInWhiteList combines a system property, the package manager's
 * system flags and the allow map.
 */
package com.lenovo.powercenter.buonly.alarm;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.batterymanage.ILenovoAlarmManagerService;
import android.util.Log;

import com.lenovo.jarsupport.adapter.clazz.ex.SystemPropertiesEx;
import com.lenovo.powercenter.buonly.action.SettingUtils;
import com.lenovo.powercenter.buonly.alarm.AlarmMonitorProvider.TBAlarmHistory;
import com.lenovo.powercenter.buonly.alarm.AlarmMonitorProvider.TBAppAlarms;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmMonitorService extends Service{

	private String TAG;

    public AlarmMonitorService() {
        TAG = "AlarmMonitorService";
        // Only key presence matters, since isPkgInWhiteList tests get(pkg) == null, so every value
        // is the same "1". "android" is added before the SettingUtils.ALARM_WHITE_LIST entries,
        // and a duplicate simply overwrites.
        mWhiteLst = new HashMap<String, String>();
        mWhiteLst.put("android", "1");
        for (int i = 0; i < SettingUtils.ALARM_WHITE_LIST.length; i++) {
        	mWhiteLst.put(SettingUtils.ALARM_WHITE_LIST[i], "1");
		}
        
        // The stub is built here but uses the Service's context (getContentResolver,
        // getPackageManager) only inside its methods. Those run on binder calls after the service
        // is attached; calling them from the constructor itself would fail because the base
        // context is not set yet.
        mBinder = new ILenovoAlarmManagerService.Stub() {
            @Override
            public boolean checkAlarmPermissin(String pkg, int type)
                    throws RemoteException {
                ContentResolver resolver = getContentResolver();
                // The package name becomes the last path segment so the provider can address one
                // package's row; a null pkg becomes the text "null".
                Uri uri = Uri.parse(TBAppAlarms.CONTENT_URI_STRING + "/" + pkg);
                String[] columns = new String[] { TBAppAlarms.KEY_PKG_NAME,
                        TBAppAlarms.KEY_FLAG_RTC_ENABLE,
                        TBAppAlarms.KEY_FLAG_RTC_WAKUP_ENABLE,
                        TBAppAlarms.KEY_FLAG_ELAPSED_ENABLE,
                        TBAppAlarms.KEY_FLAG_ELAPSED_WAKUP_ENABLE };
                boolean ret = false;

                // A null cursor and an empty one take the same branch below.
                Cursor cursor = resolver.query(uri, columns, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    // Unknown package: register it with default flags and allow the alarm
                    ContentValues cv = new ContentValues();
                    cv.put(TBAppAlarms.KEY_PKG_NAME, pkg);

                    resolver.insert(uri, cv);
				if (cursor != null) {
                    	cursor.close();
                    }
                    Log.v(TAG, String.format(" check 1  :%s type:%d", pkg, type));
                    ret = true;
                } else {
                    if (cursor.moveToFirst()) {
                        // Only the RTC wakeup column decides the answer, whatever the alarm type;
                        // the other three requested columns are not read here.
                        int keyFlagRTCEnable = cursor.getInt(cursor
                                .getColumnIndex(TBAppAlarms.KEY_FLAG_RTC_WAKUP_ENABLE));
                        cursor.close();
                        cursor = null;
                        Log.v(TAG, String.format(" check 1  :%s type:%d isEnable:%d", pkg, type, keyFlagRTCEnable));
                        // A stored 1 allows the alarm and any other value denies it. If
                        // moveToFirst fails, ret stays false.
                        ret = (keyFlagRTCEnable == 1);
                    }
                }

                return ret;
            }

            // A new SimpleDateFormat on each call, so concurrent binder threads never share one
            // formatter. The result is local time as text, to the second.
            private String getNow(){

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return df.format(new Date());

            }

            @Override
            public void notifyAlarmCreate(String pkg, int type,
                    long triggerAtTime, int hashcode) throws RemoteException {

            }

            @Override
            public void notifyAlarmDestory(String pkg, int type, int hashcode)
                    throws RemoteException {

            }

            @Override
            public void notifyAlarmTriger(String pkg, int type, int result,
                    int hashcode, long triggerAtTime) throws RemoteException {
            	            	
                ContentResolver resolver = getContentResolver();
                // Every trigger adds a new history row; the package goes both into the URI path
                // and into KEY_PKG_NAME.
                Uri uri = Uri.parse(TBAlarmHistory.CONTENT_URI_STRING + "/" + pkg);
                ContentValues insCV = new ContentValues();
                insCV.put(TBAlarmHistory.KEY_PKG_NAME, pkg);
                insCV.put(TBAlarmHistory.KEY_ALARM_FLAG, type);
                insCV.put(TBAlarmHistory.KEY_ALARM_ACTION, 2);	// 2 = triger
                insCV.put(TBAlarmHistory.KEY_ALARM_HASHCODE, hashcode);
                // triggerAtTime is stored in the interval column as passed, while the moment this
                // notification arrived goes to KEY_TRIGGER_TIME.
                insCV.put(TBAlarmHistory.KEY_ALARM_INTERVAL, triggerAtTime);	
                insCV.put(TBAlarmHistory.KEY_ALARM_ACTION_RESULT, result);
                insCV.put(TBAlarmHistory.KEY_TRIGGER_TIME, getNow());
                
                resolver.insert(uri, insCV);
            }
            
            @Override
            public int isPkgInWhiteList(String pkg)
                    throws RemoteException {
            	// A property value of "1" overrides every check below and makes the answer 0 for
            	// every package.
            	String enableFlag = SystemPropertiesEx.get("ps.alarm.sysapp.show");
                Log.v("__POWER__", "enableFlag=" + enableFlag);
                // isSystemApp runs here for the log and again at the check below, so the package
                // manager is queried twice per call.
                Log.v("__POWER__", pkg + " is system app=" + isSystemApp(pkg));
            	if ("1".equals(enableFlag) ) {
					return 0 ;
				}
            	
                // Checks run in the order property, then system flags, then the allow map; a
                // system app never reaches the map lookup.
                if (isSystemApp(pkg)) {
                	return 1;  // 1=系统应用
				}                
				// For example, "android", if not reported as a system app, still gets 1 through
				// the entry added in the constructor.
				if (mWhiteLst.get(pkg) == null) {
					return 0;
				} 
				return 1;	// 1=非系统应用 
            }
        };
    }

    /**
     * Created once in the constructor and returned by every onBind, so all clients share one stub.
     */
    ILenovoAlarmManagerService.Stub mBinder ;
    private Map<String, String> mWhiteLst;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * True when the package has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP. A package the package
     * manager cannot find yields false after its stack trace is printed.
     */
    private boolean isSystemApp(String pkg) {
		PackageManager pm = getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (appInfo != null) {
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || 
					 (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 )
                return true;
            else    
            	return false;			
		}		
		return false;
	}
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Sent on every start request, not just the first. onStart is the callback that the
        // default onStartCommand calls.
        Intent i = new Intent("com.lenovo.alarm.alarm_monitor_service.start");
        sendBroadcast(i);
        Log.v(TAG, "service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
