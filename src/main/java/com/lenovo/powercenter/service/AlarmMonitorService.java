/*
 * Exposes an ILenovoAlarmManagerService binder through onBind. The system can call it to ask
 * whether a package may set an alarm, to log alarm triggers, and to ask whether a package should
 * be hidden. Permission checks read and seed per-package rows in AlarmMonitorProvider, and trigger
 * notices append rows to its history table. The hide check uses the ps.alarm.sysapp.show system
 * property, the package flags and a fixed set of protected package names. Each start also
 * broadcasts a start action.
 */
package com.lenovo.powercenter.service;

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
import android.util.Log;

import com.lenovo.powercenter.core.system.wrapper.SystemPropertiesReflect;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.upgrade.SettingUtils;

import java.util.HashMap;
import java.util.Map;

public class AlarmMonitorService extends Service {

	private String TAG = "AlarmMonitorService";
	/**
	 * Used as a set of package names: only whether a key maps to a non-null value is checked,
	 * never the value itself.
	 */
	private Map<String,String> systemPackages = new HashMap<String,String>();
	
	/**
	 * Seeds the set with "android" and every entry of SettingUtils.protectedPackages, before any
	 * binder call can read it.
	 */
	public AlarmMonitorService() {
		systemPackages.put("android", "1");
		for(int i = 0; i < SettingUtils.protectedPackages.length; i++){
			systemPackages.put(SettingUtils.protectedPackages[i], "1");
		}
	}

	android.service.batterymanage.ILenovoAlarmManagerService.Stub binder = new android.service.batterymanage.ILenovoAlarmManagerService.Stub(){
		private String currentTime(){
			return ComUtils.getCurrentTimeString();
		}
		@Override
		public void notifyAlarmDestory(String packageName, int type, int hashcode)
				throws RemoteException {
		}

		@Override
		public boolean checkAlarmPermissin(String packageName, int type) throws RemoteException {
			// If deep clean is off, every alarm is allowed. Otherwise the package's provider row
			// decides. With no row, a row holding only the package name is inserted and the alarm
			// is allowed. With a row, the alarm is allowed only when the RTC-wakeup enable column
			// equals 1.
			boolean retb = false;
			ModeSettingsHelper mSettingHelper = new ModeSettingsHelper(AlarmMonitorService.this);
			if (!mSettingHelper.isAppClearOn())
			{
				PowerLog.logIfEnabled("Intelligent application _ Cleanup ","SYSTEM.checkAlarmPermissin for AlarmManager:" + "Deep Clean is close" + ", return.");
				retb = true;
			}
			else {
				ContentResolver resolver = AlarmMonitorService.this.getContentResolver();
				// The package name is appended as the last path segment, giving the provider's
				// per-package URI.
				Uri uri = Uri.parse(AlarmMonitorProvider.AlarmColumns.contentUriString+"/"+packageName);
				Cursor cursor = resolver.query(uri, new String[]{AlarmMonitorProvider.AlarmColumns.packageColumn,
																	AlarmMonitorProvider.AlarmColumns.flagRtcEnableColumn,
																	AlarmMonitorProvider.AlarmColumns.rtcWakeupEnableColumn,
																	AlarmMonitorProvider.AlarmColumns.elapsedEnableColumn,
																	AlarmMonitorProvider.AlarmColumns.elapsedWakeupEnableColumn}, null, null, null);
				if (cursor == null || cursor.getCount() == 0) {
					ContentValues cv = new ContentValues();
					cv.put(AlarmMonitorProvider.AlarmColumns.packageColumn, packageName);
					resolver.insert(uri, cv);
					if (cursor != null) {
						cursor.close();
					}
					retb = true;
					Log.v(TAG, String.format(" check 1  :%s type:%d",packageName,type));
				}
				else {
					retb = false;
					if (cursor.moveToFirst()){
						// Only the RTC-wakeup enable column is read, whatever the alarm type. For
						// example, type 3 with a stored value of 0 is denied. If moveToFirst
						// fails, retb stays false.
						int isEnable = cursor.getInt(cursor.getColumnIndex(AlarmMonitorProvider.AlarmColumns.rtcWakeupEnableColumn));
						cursor.close();
						retb = (isEnable == 1);
						Log.v(TAG,String.format(" check 1  :%s type:%d isEnable:%d",packageName,type,isEnable) );
					}
				}
			}
			return retb;
		}

		@Override
		public void notifyAlarmTriger(String packageName, int type, int result, int hashcode,
				long extra) throws RemoteException {
			// write
			ContentResolver resolver = AlarmMonitorService.this.getContentResolver();
			// Every call appends one history row with action 2, with the long extra in full.
			Uri uri = Uri.parse(AlarmMonitorProvider.AlarmHistoryColumns.historyContentUriString+ "/pkg/" +packageName);
			ContentValues insCV = new ContentValues();
			insCV.put(AlarmMonitorProvider.AlarmHistoryColumns.packageColumn, packageName);
			insCV.put(AlarmMonitorProvider.AlarmHistoryColumns.flagColumn, type);
			insCV.put(AlarmMonitorProvider.AlarmHistoryColumns.actionColumn, 1+1);
			insCV.put(AlarmMonitorProvider.AlarmHistoryColumns.hashcodeColumn, hashcode);
			insCV.put(AlarmMonitorProvider.AlarmHistoryColumns.intervalColumn, extra);
			insCV.put(AlarmMonitorProvider.AlarmHistoryColumns.resultColumn, result);
			insCV.put(AlarmMonitorProvider.AlarmHistoryColumns.triggerTimeColumn, currentTime());
			
			resolver.insert(uri, insCV);
			
		}

		@Override
		public void notifyAlarmCreate(String packageName, int type, long oldTime, int hashcode)
				throws RemoteException {
		}

		@Override
		public int isPkgInWhiteList(String packageName) throws RemoteException {
			// Returns 1 to hide the package and 0 to show it. When the property equals "1", every
			// package returns 0.
			int retint = 0;

			String enableFlag = SystemPropertiesReflect.getProperty(
					"ps.alarm.sysapp.show");
			Log.v("__POWER__", "enableFlag=" + enableFlag);
			Log.v("__POWER__", packageName+" is system app="+isSystemApp(packageName));
			// if enableFlag is not equal to 1,then hide system apps
			if (!"1".equals(enableFlag)) {

				if (isSystemApp(packageName)) {
					retint = 1;
				} else {
					// if  package belong to white list or neccessary process,we hide it .
					if (systemPackages.get(packageName) != null) {
						retint = 1;
					}
				}
			}

			return retint;
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * A package counts as a system app when it has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP. A
	 * package that is not installed throws NameNotFoundException, which is caught, so the method
	 * returns false.
	 */
	private boolean isSystemApp(String pkg){
		PackageManager pm = getPackageManager();
		ApplicationInfo appInfo = null;
		try{
			appInfo = pm.getApplicationInfo(pkg, 0);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		boolean retb = false;
		if(appInfo != null){
			if ((appInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=0 || (appInfo.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0)
			{
				retb = true;
			}
			else {
				retb = false;
			}
		}
		return retb;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The broadcast goes out on every start request, not only the first.
		Intent startIntent = new Intent("com.lenovo.alarm.alarm_monitor_service.start");
		sendBroadcast(startIntent);
		Log.v(TAG, "service started");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
