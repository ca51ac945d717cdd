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

	public boolean setWakeUpEnabled(Boolean desiredValue) {
		if (desiredValue) {
			wakeUpManager.startWakeUpService(context);
		} else
			disableWakeUp();
		return false;
	}

	/**
	 * Stops and restarts the wake-up service.
	 */
	public boolean resetService() {
		boolean result=false;
		try {
			PowerLog.logIfEnabled(logPrefix,"******智能联网功能重置，重置服务");
			wakeUpManager.stopWakeUpService(context);
			wakeUpManager.startWakeUpService(context);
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
			wakeUpManager.enableAlarmWakeUp(context);
			wakeUpManager.startAlarmWakeUp(context);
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
			wakeUpManager.scheduleNetWakeUp(context);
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
			wakeUpManager.cancelNetWakeUp(context);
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
			mNetWakeUpAlarmManager.stopNetWakeUp();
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
			wakeUpManager.stopWakeUpService(context);
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}

}
