/*
 * Wraps a SmartNetAlarmManager obtained from getInstance in operations that switch scheduled net
 * wake-up on or off and report success as a boolean. The application context given at construction
 * is passed to every scheduling call. Every method except the enabling branch of setWakeUpEnabled
 * catches any exception, prints its stack trace and returns false instead of throwing.
 */
package com.lenovo.powercenter.network;

import android.content.Context;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

public class NetWakeUpController extends DataSet {

	private Context context;
	private SmartNetAlarmManager wakeUpManager;

	public NetWakeUpController(Context applicationContext) {
		this.context = applicationContext;
		wakeUpManager = SmartNetAlarmManager.getInstance();
	}

	/**
	 * True sends the timing broadcast and returns true, with no exception handling on this path;
	 * false returns the result of disableWakeUp. A null argument throws NullPointerException when
	 * it is unboxed.
	 */
	public boolean setWakeUpEnabled(Boolean desiredValue) {
		if (desiredValue) {
			wakeUpManager.sendTimingBroadcast(context);
		} else
			return disableWakeUp();
		return true;
	}

	/**
	 * Stops and restarts the wake-up service.
	 */
	public boolean resetService() {
		boolean result=false;
		try {
			PowerLog.logIfEnabled(logPrefix,"******智能联网功能重置，重置服务");
			// The reset runs before the broadcast is re-sent; if the reset throws, no broadcast is
			// sent and false is returned.
			wakeUpManager.resetAndRestore();
			wakeUpManager.sendTimingBroadcast(context);
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}

	public boolean enableAlarmWakeUp() {
		boolean result=false;
		try {
			// If scheduling the first trigger throws, the shutdown is never scheduled and the
			// method returns false.
			wakeUpManager.scheduleFirstTrigger(context);
			wakeUpManager.scheduleShutDown(context);
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}


	public boolean scheduleNetWakeUp() {
		boolean result=false;
		try {
			wakeUpManager.scheduleRepeating(context);
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}

	public boolean cancelNetWakeUp() {
		boolean result=false;
		try {
			wakeUpManager.scheduleCloseNet(context);
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}

	public boolean stopNetWakeUp() {
		boolean result=false;
		try {
			SmartNetAlarmManager mNetWakeUpAlarmManager = SmartNetAlarmManager.getInstance();
			mNetWakeUpAlarmManager.resetAndRestore();
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}
	private boolean disableWakeUp() {
		boolean result=false;
		try {
			wakeUpManager.resetAndRestore();
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}

}
