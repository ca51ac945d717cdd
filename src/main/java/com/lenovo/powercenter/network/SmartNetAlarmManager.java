/*
 * Schedules the smart-networking wakeup alarms and sends the related broadcasts. A single shared
 * instance, built from the application at class load, holds one PendingIntent per alarm action.
 * The schedule methods set RTC_WAKEUP alarms at delays read from SmartNetSettings. resetAndRestore
 * cancels every alarm and then asks SmartNetController to put the saved network state back.
 */
package com.lenovo.powercenter.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

/**
 * 智能联网的alarm设置与广播发送
 * 
 */

public class SmartNetAlarmManager extends DataSet {

	/**
	 * Created during class initialisation while sInstance is still null, so the constructor fills
	 * in the context and PendingIntents for this instance.
	 */
	private static SmartNetAlarmManager sInstance = new SmartNetAlarmManager(
			PowerCenterApplication.getInstance());

	private PendingIntent openPendingIntent = null;// alarm_B的PendingIntent，将通过此发送alarm
	private PendingIntent duringPendingIntent = null;// alarmC的PendingIntent
	private PendingIntent closeNetPendingIntent = null;// alarmD的PendingIntent
	private final AlarmManager alarmManager;// 闹钟管理
	private Context context;
	private PendingIntent shutDownPendingIntent;

	public SmartNetAlarmManager(Context mContext) {
		alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// Only an instance built while sInstance is null gets a context and PendingIntents. Any
		// later construction leaves them null and sets only alarmManager.
		if (sInstance == null) {
			context = mContext;
			Intent mIntentb = new Intent("action_net_smart_open");// 设置发送alarm的意图
			// All four PendingIntents use request code 0 but different actions, so each one is
			// separate.
			openPendingIntent = PendingIntent.getBroadcast(context, 0, mIntentb, 0);// alarm的PendingIntent
			Intent mIntentc = new Intent("action_net_smart_during");// 设置发送alarm的意图
			duringPendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntentc, 0);// alarm的PendingIntent
			Intent mIntentd = new Intent("action_net_smart_closenet");// 设置发送alarm的意图
			closeNetPendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntentd, 0);// alarm的PendingIntent
			Intent pIntent = new Intent("action_net_smart_shutdown");// 设置发送alarm的意图
			shutDownPendingIntent = PendingIntent.getBroadcast(mContext, 0, pIntent, 0);// alarm的PendingIntent
		}
	}
	public static SmartNetAlarmManager getInstance() {
		return sInstance;
	}
	
	/************************
	 * ACTION_NET_SMART_TIMING
	 *************************/
	/**
	 * 发送定时广播
	 * 
	 * @param mContext
	 * @return
	 */
	public boolean sendTimingBroadcast(Context mContext) {
		boolean result;
		try {
			Intent intent = new Intent();
			intent.setAction("action_net_smart_timing");
			// The broadcast is sent immediately, with no alarm involved; any exception while
			// sending yields false.
			mContext.sendBroadcast(intent);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;

	}
	/**************** ACTION_NET_SMART_OPEN ************************/
	/**
	 * 开启第一次联网定时requestType:AlarmManager.RTC_WAKEUP
	 * 
	 * @param mContext
	 * @return
	 */
	public boolean scheduleFirstTrigger(Context mContext) {
		boolean result = false;
		try {
			// The delay comes from getMillisUntilNext with argument 0 and is added to wall-clock
			// time; scheduleShutDown passes 1 instead.
			long time = SmartNetSettings.getInstance().getMillisUntilNext(
					mContext, 0);// 获取延时时间
			PowerLog.logIfEnabled("Timing networking ", "******Start function to trigger the first time delay："+time);

			// Setting an alarm again with the same PendingIntent replaces any one still pending.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ time, openPendingIntent);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/************************ ACTION_NET_SMART_DURING **************************/
	/**
	 * 开启后续定时联网requestType:AlarmManager.RTC_WAKEUP,
	 * 
	 * @param mContext
	 * @return
	 */
	public boolean scheduleRepeating(Context mContext) {
		boolean result;
		try {
			long delaytime = SmartNetSettings.getInstance().getDelayTime();
			long duringtime = SmartNetSettings.getInstance().getDuringTime();
			PowerLog.logIfEnabled("Timing networking ", "****** Networking capability to trigger time delay:"
								+ delaytime + "\n****** Networking functions trigger interval:" + duringtime);
			// The alarm first fires after delaytime, then every duringtime milliseconds. For
			// example, 60000 and 3600000 fire one minute from now and hourly after that.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ delaytime, duringtime, duringPendingIntent);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/************************* ACTION_NET_SMART_CLOSENET *************************/
	/**
	 * 启动闭网操作
	 * 
	 * @param mContext
	 * @return
	 */
	public boolean scheduleCloseNet(Context mContext) {
		boolean result = false;
		try {
			long time = SmartNetSettings.getInstance().getLastingTime();
			// The time is in milliseconds; 600000 is logged as 600 seconds.
			PowerLog.logIfEnabled("Timing networking ", "****** In smart networking is run, start networking"
					+ time / 1000L + "seconds after disconnection");
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ time, closeNetPendingIntent);
			// 保存前 发送storeBeforeRun
			Intent mIntent = new Intent();
			// The broadcast goes out only after the close alarm is set. If setting it throws,
			// nothing is sent and false is returned.
			mIntent.setAction("action_net_smart_storebeforerun");
			mContext.sendBroadcast(mIntent);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;
	}
	/**
	 * send Shutdown
	 * @param mContext
	 * @return
	 */
	public boolean sendShutdownBroadcast(Context mContext){
		boolean result;
		try{
			Intent pIntent = new Intent("action_net_smart_shutdown");
			mContext.sendBroadcast(pIntent);
			result = true;
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * 取消所有alarm
	 */
	private void cancelAllAlarms() {
		// Each PendingIntent is null-checked because only the shared instance has them set.
		PowerLog.logIfEnabled("Timing networking ", "Intelligent online function reset, turn off all timer");
		if (openPendingIntent != null) {
			PowerLog.logIfEnabled("Timing networking ", "******Close mSmartNetAlarmB");
			alarmManager.cancel(openPendingIntent);
		}
		if (duringPendingIntent != null) {
			PowerLog.logIfEnabled("Timing networking ", "******Close mSmartNetAlarmC");
			alarmManager.cancel(duringPendingIntent);
		}
		if (closeNetPendingIntent != null) {
			PowerLog.logIfEnabled("Timing networking ", "******Close mSmartNetAlarmD");
			alarmManager.cancel(closeNetPendingIntent);
		}
		if(shutDownPendingIntent != null){
			PowerLog.logIfEnabled("Timing networking ", "******Close mShutDownNetBroadcast");
			alarmManager.cancel(shutDownPendingIntent);
		}
	}

	/**
	 * 恢复保存的网状态，并取消所有alarm
	 */
	public void resetAndRestore() {
		cancelAllAlarms();
		// Uses the context field, which only the shared instance has set.
		SmartNetController.restoreSavedState(context);
	}
	/**
	 * shutDown 静态alarm时基
	 * @param mContext
	 */
	public boolean scheduleShutDown(Context mContext) {
		// Starts true and becomes false only when reading the delay or setting the alarm throws.
		boolean result = true;
		try {
			long  time = SmartNetSettings.getInstance().getMillisUntilNext(mContext, 1);
			alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time
					,shutDownPendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	} 
}
