/*
 * Switches Wi-Fi and mobile data on or off for smart networking and keeps the user's earlier state
 * in the smart_net preferences. initFirstRun marks a pending snapshot on the first run. The next
 * restoreWifiAndData saves the current Wi-Fi state, data state and data SIM id before turning both
 * on. disableWifiAndData turns them off, and restoreSavedState later reapplies the saved values.
 * Multi-SIM devices switch data by broadcasting a default-SIM id, while single-SIM devices call
 * ConnectivityManager's data setter by reflection.
 */
package com.lenovo.powercenter.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.data.SimInfoHolder;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 智能联网控制器,负责恢复和禁用网络
 *
 */
public class SmartNetController extends DataSet{	
	/**
	 * Fetched once from the application at class load and used by both reflective helpers.
	 */
	private static ConnectivityManager connectivityManager = (ConnectivityManager)
			PowerCenterApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	private static final String PREFS_NAME = "smart_net";
	private static final String PREF_WIFI = "smart_net_wifi";
	private static final String PREF_DATA = "smart_net_data";
	private static final String PREF_DATA_ID = "smart_net_data_id";
	private static final String PREF_FIRST_RUN = "firstrun";
	/**
	 * Set only by markPendingRestore and held in memory alone, so the flags do not survive a
	 * process restart.
	 */
	private static Boolean pendingWifiRestore = false;
	private static Boolean pendingDataRestore = false;

	/**
	 * 恢复网络
	 * @param mContext
	 */
	public static void restoreWifiAndData(Context mContext) {
		restoreWifi(mContext);
		restoreData(mContext);	
	}
	private static void restoreWifi(Context mContext){
		try{
			if(pendingWifiRestore){
				// The pending snapshot is written before enabling, so the saved value is the state
				// Wi-Fi had beforehand.
				saveWifiState(mContext);
				pendingWifiRestore = false;
			}
			WifiManager wifiManager =(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			boolean isWifiEnabled = wifiManager.isWifiEnabled();
			if(!isWifiEnabled){
				wifiManager.setWifiEnabled(true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private static void restoreData(Context mContext){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
		try {
			boolean isSiminfoSupported = isMultiSim(mContext);
			// Read before any change, so the saved snapshot reflects the state before the restore.
			boolean isConnected = isMobileDataEnabled(mContext);
			if(pendingDataRestore){
				saveDataState(isConnected,mContext);
			}
			if (isSiminfoSupported) {
				Intent intent = new Intent("android.intent.action.DATA_DEFAULT_SIM");
				Long DEFAULT_DISCONNECT_DATA = -5L;
				// An unset key returns the default. A value equal to the default falls back to the
				// system's gprs_connection_sim_setting.
				Long data_id = prefs.getLong(PREF_DATA_ID, DEFAULT_DISCONNECT_DATA);
					if (data_id.equals(DEFAULT_DISCONNECT_DATA)){
						data_id = Settings.System.getLong(mContext.getContentResolver(),
								"gprs_connection_sim_setting", DEFAULT_DISCONNECT_DATA.longValue());
					}
				if(pendingDataRestore){
					saveDataId(data_id,mContext);
					pendingDataRestore = false;
				}
					// Data already on: no broadcast. Data off: broadcast the saved SIM id. The
					// pending flag is cleared once the snapshot is saved.
					if(isConnected){
						pendingDataRestore = false;
					}else{
						intent.putExtra("simid", data_id);
						mContext.sendBroadcast(intent);
					}
			} else {
				// The single-SIM path clears the flag without saving an id; the data state was
				// already saved above.
				pendingDataRestore=false;
				if (!isConnected) {
					setMobileData(true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 禁用网络
	 * @param mContext
	 * @return
	 */
	public static boolean disableWifiAndData(Context mContext){
	// Short-circuits: if disableWifi returns false, disableData is not called.
	return disableWifi(mContext) && disableData(mContext);
	}
	
	private static boolean disableWifi(Context mContext) {//这里最好抛个异常，以便外部感知wifi禁用异常
		boolean result = false;
		try {
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiManager.setWifiEnabled(false);
			}
			// The result is true even when no WifiManager is available; it is false only if a call
			// throws.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static boolean disableData(Context mContext) {//这里最好抛个异常，以便外部感知数据禁用异常
		boolean result = true;
		try {
			boolean isSiminfoSupported = isMultiSim(mContext);
			boolean isConnected = isMobileDataEnabled(mContext);
			// Nothing changes when data is already off. That includes the case where
			// isMobileDataEnabled could not read the state and reported false.
			if (isConnected ) {
				if (isSiminfoSupported) {
					Intent intent = new Intent("android.intent.action.DATA_DEFAULT_SIM");
					Long DISCONNECT_ID = 0L;
					// Multi-SIM data is disconnected by broadcasting simid 0.
					intent.putExtra("simid", DISCONNECT_ID);
					mContext.sendBroadcast(intent);
				} else {
					setMobileData(false);
				}
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 恢复保存的网络状态
	 * @param mContext
	 */
	public static void restoreFromPrefs(Context mContext) {
		restoreWifiFromPrefs(mContext);
		restoreDataFromPrefs(mContext);
		
	}
	private static void restoreWifiFromPrefs(Context mContext){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,0);
		// A missing key gives false, so Wi-Fi is turned off when nothing was saved.
		Boolean wifi = prefs.getBoolean(PREF_WIFI, false);
		try{
			WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			if(wifiManager!=null){
				wifiManager.setWifiEnabled(wifi);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private static void restoreDataFromPrefs(Context mContext){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,0);
		boolean isConnectedData = prefs.getBoolean(PREF_DATA, false);
		// A saved true turns data back on through restoreData, which snapshots first if a restore
		// is still pending. A saved false or a missing key disables data.
		if(isConnectedData){
			restoreData(mContext);
		}else{
			disableData(mContext);
		}
	}
	private static void markPendingRestore(){
		pendingWifiRestore = true;
		pendingDataRestore = true;
	}

	/***********************
	 * Preference Utils
	 **************************/
	private static boolean saveWifiState(Context mContext) {
		boolean result = false;
		try {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,0);
			SharedPreferences.Editor mEditor = prefs.edit();
			mEditor.putBoolean(PREF_WIFI, ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE))
							.isWifiEnabled());
			mEditor.commit(); 
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	private static void saveDataId(long DataId,Context mContext){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,0);
		SharedPreferences.Editor mEditor = prefs.edit();
		mEditor.putLong(PREF_DATA_ID, DataId);
		mEditor.commit();
	}
	private static void saveDataState(Boolean isConnected, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,0);
		SharedPreferences.Editor mEditor = prefs.edit();
		mEditor.putBoolean(PREF_DATA, isConnected);
		mEditor.commit();
	}
	
	/**
	 * 首次启动修改状态
	 * @param mContext
	 */
	public static void initFirstRun(Context mContext){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,0);
		// An absent key counts as a first run. After marking the snapshot pending, the key is
		// written as false so later calls do nothing.
		Boolean isfirst = prefs.getBoolean(PREF_FIRST_RUN, true);
		if(isfirst){
			PowerLog.logIfEnabled("Timing networking ", "******第一次启动联网操作,保存网络设置");
			markPendingRestore();
			mContext.getSharedPreferences(PREFS_NAME, 0).edit()
			.putBoolean(PREF_FIRST_RUN, false).commit();
		}
	}
	
	/**
	 * 恢复保存的网络状态
	 * @param mContext
	 */
	public static void restoreSavedState(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,0);
		Boolean isfirst = prefs.getBoolean(PREF_FIRST_RUN, true);
		// Runs only after initFirstRun has written the first-run key as false; until then nothing
		// is restored.
		if(!isfirst){
			PowerLog.logIfEnabled("Timing networking ", "******智能联网功能关闭，恢复之前状态");
			restoreFromPrefs(mContext);
		}
	}

	private static boolean isMultiSim(Context mContext){
		List<SimInfoHolder.SimInfo> simList = SimInfoHolder.SimInfo
				.getSimList(mContext.getApplicationContext());
		if(simList != null && simList.size() > 1){
			return true;
		}
		return false;
	}
	
	private static Object setMobileData(boolean pBoolean)
            throws Exception {
        // Looks up a public setMobileDataEnabled(boolean) on the runtime class. A missing method
        // throws NoSuchMethodException to the caller.
        Class ownerClass = connectivityManager.getClass();
        Class[] argsClass = new Class[1];
        argsClass[0] = boolean.class; 
        Method method = ownerClass.getMethod("setMobileDataEnabled",argsClass);        
        return method.invoke(connectivityManager, pBoolean);
    }
	private static Object getMobileData(Context mContext) throws Exception {
        Class ownerClass = connectivityManager.getClass();
        Method method = ownerClass.getMethod("getMobileDataEnabled");
        return method.invoke(connectivityManager);
    }
	private static boolean isMobileDataEnabled(Context mContext) {
		boolean isMobileDataEnable = false;
		try {
			// Any reflection failure, null result or non-Boolean result is caught and reported as
			// false.
			isMobileDataEnable = (Boolean) getMobileData(mContext);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isMobileDataEnable;
	}
}
