/*
 * Turns Wi-Fi and mobile data off after a lock event when little traffic flows, and puts them back
 * later. saveAndCloseNetworks records byte counters and sets 30-second wakeup alarms. The alarm
 * handlers then check traffic: if at most 204800 bytes moved since the last reading they close the
 * link, otherwise they re-arm the alarm, for up to five checks. closeWifi and closeData snapshot
 * the earlier switch state into savedStatus. The restore methods write that snapshot back once,
 * guarded by the dataSaved and wifiSaved flags and the savedStatus lock.
 */
package com.lenovo.powercenter.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.lenovo.powercenter.upgrade.SettingUtils;
import com.lenovo.powercenter.data.SimInfoHolder;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkShutDownUtils extends DataSet{
	private Context context = null;
	private NetworkStateController switcher;
	private PackageStore protectedApps = null;
	private Handler handler = null;
	/**
	 * Baseline counter readings are set when closing starts. They move forward on each check that
	 * finds too much traffic, so each delta covers only the latest 30-second window.
	 */
	private long lastDataBytes = 0;
	private long currentDataBytes = 0;
	private long lastWifiBytes = 0;
	private long currentWifiBytes = 0;
	/**
	 * True between a successful close and the next restore. This stops a second close from
	 * overwriting the snapshot with the already-closed state.
	 */
	private boolean dataSaved = false;
	private boolean wifiSaved = false;
	private NetworkStatus savedStatus = new NetworkStatus();

	/**
	 * Mirrors the count put into the pending alarm; the flow checks pre-increment it to number the
	 * next check.
	 */
	private int wifiCloseCount = 0;
	private int dataCloseCount = 0;


	public NetworkShutDownUtils(Context context)
	{
		this.context = context;
		switcher = new NetworkStateController(this.context);
		protectedApps = new PackageStore(this.context.getApplicationContext());
	}

	public void onScreenLock()
	{
		Log.d("NetWorkShutDownUtils","screen lock == on");
		// Pending close alarms are cancelled first, so a check still waiting cannot turn a network
		// off right after it has been restored.
		cancelCloseAlarms();
		restoreNetworks();
	}

	public void onScreenUnlock()
	{
		Log.d("NetWorkShutDownUtils","screen unlock");
		restoreNetworks();
	}

	public void onLockScreenEvent()
	{
		saveAndCloseNetworks();
	}

	public void onWifiCloseAlarm(Intent intent)
	{
		Log.d("NetWorkShutDownUtils","action_screen_off_network_wifi");
		// The count defaults to 1 when the alarm carries none.
		int count = intent.getIntExtra("count",1);
		checkWifiFlow(count);
	}

	public void onDataCloseAlarm(Intent intent)
	{
		Log.d("NetWorkShutDownUtils","action_screen_off_network_gprs");

		int count = intent.getIntExtra("count",1);
		checkDataFlow(count);
	}

	private synchronized void scheduleWifiClose(int count)
	{
		PowerLog.logIfEnabled("Intelligent application _ network ", "Start Close WIFI timer delay30000");
		wifiCloseCount = count;

		Intent intent = new Intent();
		intent.setAction("action_screen_off_network_wifi");
		intent.putExtra("count", wifiCloseCount);
		// Request code 0 is shared with the data alarm, but the different actions keep the two
		// PendingIntents apart. FLAG_UPDATE_CURRENT replaces the count extra of an alarm already
		// set, so only the newest count is delivered.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 30000L; // 中文：延迟30s
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device,
		// so the check runs 30 seconds later even with the screen off.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, sender);
	}

	private synchronized void scheduleDataClose(int count)
	{
		PowerLog.logIfEnabled("Intelligent application _ network ", "Start close DATA timer delay30000");
		dataCloseCount = count;
		Intent intent = new Intent();
		intent.setAction("action_screen_off_network_gprs");
		intent.putExtra("count", dataCloseCount);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 30000L; // 中文：延迟30s
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, sender);
	}

	private synchronized void checkWifiFlow(int count)
	{
		currentWifiBytes = NetTraffic.getWifiTotalBytes();// 当前wlan.data
		PowerLog.logIfEnabled("Intelligent application _ network ", "WIFI data flow analysis :" + String.format(
				"W: pre:% d, curr:% d, delta:% d",
				lastWifiBytes, currentWifiBytes, (currentWifiBytes - lastWifiBytes)) + "| Node Standard 204800");

		// Counts 1 to 4 either close or re-arm, count 5 closes or gives up, and any larger count
		// does nothing. Example: baseline 1,000,000 and current 1,150,000 give a delta of 150,000,
		// which is at most 204800, so Wi-Fi is closed.
		if (count < 5)  // 中文：四次流量统计判断
		{
			if (currentWifiBytes - lastWifiBytes <= 204800L) //中文：当流量小于阈值时，关闭wifi
			{
				closeWifi();
				wifiCloseCount = 0;
			}
			else
			{
				PowerLog.logIfEnabled("Intelligent application _ network ", "WIFI data flow analysis :wlan too much traffic , not closed, delayed 30 seconds redo judge :" + count);
				lastWifiBytes = currentWifiBytes;
				// wifiCloseCount still holds the count stored by the previous scheduleWifiClose,
				// so after check 1 the next alarm carries 2.
				scheduleWifiClose(++wifiCloseCount);
				// 中文: 流量大,不关闭wlan,延迟30后再关闭
			}
		}
		else if (count == 5)
		{
			if (currentWifiBytes - lastWifiBytes <= 204800L)
			{
				closeWifi();
				wifiCloseCount = 0;
			}
			else
			{
				PowerLog.logIfEnabled("Intelligent application _ network ", "WIFI data flow analysis :wlan continuous flow judge "+ count +" times , is not satisfied , the action stops close wlan" + " + : ");
				wifiCloseCount = 0;
				// 中文：当判断四次均不满足流量阈值时,停止关闭wlan
			}
		}
	}//end checkWifiFlow

	private synchronized void checkDataFlow(int count)
	{
		// Runs only when there are several SIMs or data is on. With several SIMs the data SIM id
		// must also be non-zero, which is the value closeData writes when closing.
		if(isMultiSim() || switcher.isMobileDataEnabled()) {
			if (!isMultiSim() || switcher.getDataSimId() != 0L) {
				currentDataBytes = NetTraffic.getMobileTotalBytes();
				PowerLog.logIfEnabled("Intelligent application _ network ", "DATA data flow analysis:" + String.format(
						"G: pre:% d, curr:% d, delta:% d",
						lastDataBytes, currentDataBytes, (currentDataBytes - lastDataBytes)) + "| Node Standard204800");
				if (count < 5) {
					if (currentDataBytes - lastDataBytes <= 204800L) {
						closeData();
						dataCloseCount = 0;
					} else {
						lastDataBytes = currentDataBytes;
						// Follows the same five-check pattern as checkWifiFlow, re-arming with the
						// next count.
						scheduleDataClose(++dataCloseCount);
					}
				} else if (count == 5) {
					if (currentDataBytes - lastDataBytes <= 204800L) {
						closeData();
						dataCloseCount = 0;
					} else {
						Log.d("NetWorkShutDownUtils", "gprs.data too large always, do nothing ,return ");
						dataCloseCount = 0;
					}
				}
			}
		}
	}//end checkDataFlow


	/**
	 * Returns true as soon as any stored protected package name appears in the running list, and
	 * false when either list is empty.
	 */
	public boolean hasProtectedAppRunning()
	{
		ArrayList<String> runningPackageList;
		boolean bHasProtected = false;

		runningPackageList = SettingUtils.getRunningPackages(context);
		PowerLog.logIfEnabled("Intelligent application _ network ", "Running the package name:" + runningPackageList.toString());

		ArrayList<String> protectedPackageList = protectedApps.getPackages();

		PowerLog.logIfEnabled("Intelligent application _ network ", "Protection package name:" + protectedPackageList.toString());

		String protectname;

		if((protectedPackageList.size() < 1) || (runningPackageList.size() < 1))
		{
			return false;
		}
		for(Iterator<String> iterator = protectedPackageList.iterator();iterator.hasNext();)
		{
			protectname = iterator.next();

			if(runningPackageList.contains(protectname)) {
				bHasProtected = true;
				break;
			}
		}

		return bHasProtected;
	}


	private synchronized void saveAndCloseNetworks()
	{
		PowerLog.logIfEnabled("Intelligent application _ network ", "Receiving system lock screen information");
		// Nothing is scheduled while a protected app is running.
		boolean bHasProtected = hasProtectedAppRunning();
		if(!bHasProtected)
		{
			boolean wlan = switcher.isWifiEnabled();
			boolean gprs = switcher.isMobileDataEnabled();

			if (wlan)
			{
				// Baselines are read before each alarm is set, so the first check measures traffic
				// over the 30 seconds after this call.
				lastWifiBytes = NetTraffic.getWifiTotalBytes();
				scheduleWifiClose(1);
			}
			if (gprs)
			{
				lastDataBytes = NetTraffic.getMobileTotalBytes();
				scheduleDataClose(1);
			}
			Log.d("NetWorkShutDownUtils","NetWorkShutDownUtilsexecutedScreenLocked(), wlan :" + wlan + " ,gprs" + gprs);
		}

	}
	/**
	 * The PendingIntents are rebuilt with the same action and request code as in the schedule
	 * methods. Matching ignores extras, so these cancel the alarms set there.
	 */
	private void cancelCloseAlarms()
	{
		AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction("action_screen_off_network_wifi");
		PendingIntent wifi_sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.cancel(wifi_sender);
		Intent intent_2 = new Intent();
		intent_2.setAction("action_screen_off_network_gprs");
		PendingIntent gprs_sender = PendingIntent.getBroadcast(context, 0, intent_2, 0);
		am.cancel(gprs_sender);
	}

	private void restoreNetworks() {
		restoreDataNetwork();
		restoreWifiNetwork();
	}


	/**
	 * Writes back only a snapshot taken by closeData. The flag is cleared in finally, so a failed
	 * restore is not retried.
	 */
	public void  restoreDataNetwork()
	{
		PowerLog.logIfEnabled("Intelligent application _ network ", "Recovery DATA Networking:" + savedStatus.toString());

		// savedStatus is the shared lock for the snapshot and both saved flags; closeData,
		// closeWifi and restoreWifiNetwork take it too.
		synchronized (savedStatus)
		{
			Log.d("NetWorkShutDownUtils", "recoverNetworkStatus_GPRS(), savedNetworkStatus:" + savedStatus.toString());
			if (dataSaved)
			{
				try
				{
					// Multi-SIM devices get the saved data SIM id back; single-SIM devices get the
					// saved on/off value.
					boolean isSiminfoSupported = isMultiSim();
					if (isSiminfoSupported) {
						switcher.setDataSimId(savedStatus.dataConnectionId);
					}else {
						switcher.setMobileData(savedStatus.mobileDataEnabled);
					}
				}
				catch(Exception e)
				{
					Log.d("NetWorkShutDownUtils", "reset the wlan and gprs Exception:" + e.toString());
					e.printStackTrace();
				}
				finally
				{
					dataSaved = false;
				}
			}
		}
	}

	public void  restoreWifiNetwork()
	{
		PowerLog.logIfEnabled("Intelligent application _ network ", "Recovery WIFI network:" + savedStatus.toString());

		synchronized (savedStatus) {
			Log.d("NetWorkShutDownUtils", "recoverNetworkStatus_WIFI(), savedNetworkStatus:" + savedStatus.toString());
			if (wifiSaved) {
				try {
					switcher.setWifiEnabled(savedStatus.wifiEnabled);
				} catch (Exception e) {
					Log.d("NetWorkShutDownUtils", "reset the wlan and gprs Exception:" + e.toString());
					e.printStackTrace();
				} finally {
					wifiSaved = false;
				}
			}
		}
	}


	/**
	 * More than one SIM entry counts as multi-SIM; a null list or a single-entry list does not.
	 */
	private boolean isMultiSim(){
		List<SimInfoHolder.SimInfo> simList = SimInfoHolder.SimInfo
				.getSimList(context.getApplicationContext());
		if(simList != null && simList.size() > 1){
			return true;
		}
		return false;
	}

	public void closeData()
	{
		PowerLog.logIfEnabled("Intelligent application _ network ", "Close DATA");

		synchronized (savedStatus)
		{
			// The state is recorded before switching off, and dataSaved is set only after the
			// switch call returns. A failing switch therefore leaves the next call free to take a
			// fresh snapshot.
			if (!dataSaved)
			{
				boolean isSiminfoSupported = isMultiSim();
				if (isSiminfoSupported) {
					savedStatus.dataConnectionId = switcher.getDataSimId();
				}else {
					savedStatus.mobileDataEnabled = switcher.isMobileDataEnabled();
				}

				Log.d("NetWorkShutDownUtils", "closeNetworkStatus(),savedNetworkStatus:" + savedStatus.toString());

				try
				{
					if (isSiminfoSupported) {
						// Zero is the id that checkDataFlow's multi-SIM guard treats as nothing to
						// close.
						switcher.setDataSimId(0L);
					}else {
						switcher.setMobileData(false);
					}
					dataSaved = true;
				}
				catch(Exception e)
				{
					Log.d("NetWorkShutDownUtils","close the wlan and gprs Exception:"+e.toString());
					e.printStackTrace();
				}
			}
		}
	}


	public void closeWifi()
	{
		PowerLog.logIfEnabled("Intelligent application _ network ", "Close WIFI");
		synchronized(savedStatus)
		{
			if(!wifiSaved)
			{
				// The value is recorded before disabling, so restoreWifiNetwork can put back what
				// was seen at close time.
				savedStatus.wifiEnabled = switcher.isWifiEnabled();
				Log.d("NetWorkShutDownUtils", "closeNetworkStatus(),savedNetworkStatus:" + savedStatus.toString());
				try
				{
					switcher.setWifiEnabled(false);
					wifiSaved = true;
				}
				catch(Exception e)
				{
					Log.d("NetWorkShutDownUtils", "close the wlan Exception:" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Holds the switch states captured at close time, and also serves as the monitor for the saved
	 * flags.
	 */
	class NetworkStatus
	{
		public boolean wifiEnabled = false;
		public boolean mobileDataEnabled = false;
		public long dataConnectionId = 0;

		@Override
		public String toString()
		{
			return "NetworkStatus:,,wlan:" + this.wifiEnabled + ",mobileData:" + this.mobileDataEnabled
					+ ",dataConnectionId:" + this.dataConnectionId;
		}
	}

}
