/*
 * Sets up the application process at start-up: the main thread logs the environment, loads
 * settings, turns the classic-mode launcher off, migrates old preference keys and configures the
 * about screen, while three background threads do the slow work. One thread copies the bundled
 * jars into private storage, upgrades the root service jar and ensures a shell; another trims
 * logs; InitTask seeds the charge-curve and mode tables, stores the data SIM id and pushes the
 * screen-on intercept list. When the app's version code has changed, InitTask posts
 * PackageListSyncTask to the handler, which rebuilds a package list file on external storage and
 * then calls reloadPackages to read it back and refresh the shell. Other code reaches the running
 * object through getInstance once onCreate has stored it.
 */
package com.lenovo.powercenter.application;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.classicmode.apps.ClassicModeAssistor;
import com.lenovo.powercenter.common.base.ILowMemorySupported;
import com.lenovo.powercenter.common.base.IThemeSupported;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.server.PowerModeDB;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.settings.DeviceConsumptions;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.BatteryLifeEstimator;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.FeatureHelper.FeaturePrefs;
import com.lenovo.powercenter.settings.PowerLogInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.JarUpgradeUtility;
import com.lenovo.powercenter.settings.ScreenOnInterceptProxy;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.upgrade.NetFeatureEnabler;
import com.lenovo.powercenter.upgrade.MultiSimHelper;
import com.lenovo.powercenter.upgrade.SettingUtils;
import com.lenovo.powercenter.utils.ModeConfigParser;
import com.lenovo.powercenter.provider.ChargeRecordDao;
import com.lenovo.powercenter.service.ServiceStarter;
import com.lenovo.powercenter.util2.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PowerCenterApplication extends Application implements ILowMemorySupported, IThemeSupported{

	/**
	 * Assigned only in onCreate, so getInstance returns null until onCreate reaches that
	 * assignment.
	 */
	private static Application instance;
	private int wType;
	private int wSince;
	private boolean showSystem;
    private int currentTheme;
    private Activity activity;
    /**
     * One shared params object; getWindowParams hands out this same instance on every call, so
     * changes made by one caller are seen by all.
     */
    private final WindowManager.LayoutParams layoutParams =
    		new WindowManager.LayoutParams();
    
	public static PowerCenterApplication getInstance() {
		return (PowerCenterApplication) instance;
	}

	public void setActivity(Activity mActivity) {
        this.activity = mActivity;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return layoutParams;
    }

	@Override
	public void onCreate() {
        super.onCreate();
        
        Log.d("env ", new PowerLogInfo(this).toString());
        ComUtils.loadAppLogSetting(this);
        PowerLog.writeInfoLog("Application", "Application started.");
        
        // Set after the logging calls above, so code reached from ComUtils.loadAppLogSetting or
        // PowerLogInfo cannot yet use getInstance.
        instance = this;
        Context context = this.getApplicationContext();
        ClassicModeAssistor.setLauncherEnabled(context, false);

        // NetFeatureEnabler initialization
        initEnabler(this);
        
        AppWhiteListUtility.refreshProviderAvailability(this);
        BatteryInfo.getInstance().loadSettings(this);
                
        // Runs on its own thread with a prepared Looper; the jars must be copied before
        // upgradeRootServiceJar and ensureShell run, because those steps come later in the same
        // thread.
        new Thread(new Runnable() {
            public void run() {
            	Looper.prepare();

            	copyAssetToFiles("power.jar");
            	copyAssetToFiles("rootservice.jar");
            	JarUpgradeUtility.upgradeRootServiceJar(context);
            	ShellUtils.ensureShell(context);
            	
            	// After a short pause, the shell is ensured a second time unless root was obtained.
            	try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
            	if (!SettingsManager.getInstance().settings.enabled)
            	ShellUtils.ensureShell(context);
            
            }
        }).start();
        // Log trimming runs on a separate thread, so its order relative to the jar copy and
        // InitTask is not fixed.
        new Thread(new Runnable() {
        	public void run() {
        		PowerLog.trimLogs(context);
        	}
        }).start();
        // setup background initialization task
        new InitTask().start();
        // Runs on the main thread before the preference values below are read, so old keys are
        // already renamed when later code reads them.
        migrateLegacyPrefs(context);
        
        // load app's prefs
        SharedPreferences prefs =
                getSharedPreferences("pref_settings", Context.MODE_PRIVATE);
        wType = prefs.getInt("pref_key_wtype", 0);
        // Defaults apply when a key is missing: type 0, since 2, system apps hidden, and theme -1,
        // which matches neither theme setTheme accepts.
        wSince = prefs.getInt("pref_key_wsince", 2);
        showSystem =  prefs.getBoolean("pref_key_show_system", false);
        currentTheme = prefs.getInt("pref_key_current_theme", -1);
        
        // Stays empty when the manifest has no metadata or the lookup throws, and the empty value
        // is then passed to setChannel.
        String channel = "";
        	 ApplicationInfo appInfo;
			try {
				appInfo = getApplicationContext().getPackageManager()
						.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
		              channel = appInfo.metaData.getString("channelkey");
		            }
			} catch (Exception e1) {
				PowerLog.logErrorWithThrowable("Application", e1.getMessage(), e1);
			}
            
           new AboutConfig(getApplicationContext()).beginEdit()
    		.setChannel(channel)
    		.setTheme("dark")
    		.setQqGroup(getResources().getString(R.string.about_contact_qq))
    		.setAppIcon(R.drawable.icon_battery)
    		.commit();
        
	}
	
	@Override
    public void setTheme(int theme) {
        // Only themes 0 and 1 are accepted; any other value, or the theme already in use, leaves
        // both the field and the stored preference unchanged.
        if ((theme == 0 || theme == 1) &&
                currentTheme != theme) {
            currentTheme = theme;
            getSharedPreferences("pref_settings",
                    Context.MODE_PRIVATE).edit()
                        .putInt("pref_key_current_theme", theme).commit();
        }
    }
	
	@Override 
        public void onLowMemory() { 
            //调用程序的onLowMemory() 
            super.onLowMemory(); 
            // Only records the event; nothing is released here.
            PowerLog.writeInfoLog("Application", "onLowMemory");
        } 

	/**
	 * Replaces files/<fileName> with the asset of the same name, copying in 8 KiB chunks; an empty
	 * name throws IllegalArgumentException.
	 */
	private void copyAssetToFiles(String fileName){
		if(TextUtils.isEmpty(fileName))
			throw new IllegalArgumentException();
		InputStream  is = null;
		FileOutputStream os = null;
		String tempDir = this.getFilesDir()+"/"+fileName;
		File file= new File(tempDir);
		// keep the old file if it cannot be replaced
		if(file.exists() && !file.delete()){
			return;
		}
		try {
			is = this.getResources().getAssets().open(fileName);
			byte[] bs = new byte[8*1024];
			os = new FileOutputStream(file);
			int readSize = -1;
			while((readSize = is.read(bs))!= -1){
				os.write(bs, 0, readSize);
			}
		}catch(Exception e){
			PowerLog.logErrorWithThrowable("Application", e.getMessage(), e);
			// A failed copy deletes the partial file, so on the next start the file is either
			// missing or complete.
			if(file.exists()){
				file.delete();
			}
		}finally{
			try {
				if(os!=null) os.close();
				if(is!=null) is.close();
			} catch (IOException e) {
				PowerLog.logErrorWithThrowable("Application", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Renames two legacy keys in the same file: BuPowerRootSuccess true/false becomes
	 * buVersionChecked 1/0, and BuPkgDisabled is inverted into appEnableSwitch, so a disabled
	 * value of true becomes false. All edits are committed once at the end, so keys that are
	 * already migrated are skipped on later runs.
	 */
	private void migrateLegacyPrefs(Context context) {
		if(null == context) {
			return;
		}
		SharedPreferences legacy = context.getSharedPreferences("lenovopower_share", 
				Context.MODE_APPEND);
		SharedPreferences.Editor editor =  legacy.edit();
		if(legacy.contains("BuPowerRootSuccess")) {
			PowerLog.logDebug("Application", "Replace BuPowerRootSuccess propertity");
			ComUtils.putIntPref(editor,
					"buVersionChecked", 
					legacy.getBoolean("BuPowerRootSuccess", false)? 1 : 0);
			editor.remove("BuPowerRootSuccess");
		}
		if(legacy.contains("BuPkgDisabled")) {
			PowerLog.logDebug("Application", "Replace BuPkgDisabled propertity");
			ComUtils.putBooleanPref(editor,
					"appEnableSwitch", 
					!legacy.getBoolean("BuPkgDisabled", false));
			editor.remove("BuPkgDisabled");
		}
		editor.commit();
	}

	/**
	 * A finished table holds 102 rows: percents 0 to 100 from the bulk insert plus a trailing
	 * percent 100 row with consume 0. At 101 rows only that trailing row is added; any other count
	 * adds a whole new curve.
	 */
	private void initChargeTable(ChargeRecordDao chargeDB, String table, int chargeFactor) {
		if(chargeDB.count(table) == 102) {
			return;
		}
		if(chargeDB.count(table) == 101) {
			ContentValues value = new ContentValues();
			value.put("percent", 100);
			value.put("consume", 0);
			chargeDB.insert(table, value);
		} else {
			// build the default charge curve, charging slows down above 90%
			ContentValues[] values = new ContentValues[101];
			double delayFactor = 1.2;
			int batteryCapacity = DeviceConsumptions.getBatteryRate();
			for(int level = 0; level <= 100; level++) {
				ContentValues value = new ContentValues();
				if(level == 0) {
					value.put("percent", 0);
					value.put("consume", 0);
				} else {
					// Seconds per percent from capacity and current. With capacity 3000 and factor
					// 500, 3000*3600/(500*100) = 216.
					long consume = batteryCapacity * 3600 / (chargeFactor * 100);
					// Each level above 90 multiplies by a factor that grows by 1.2 each time: from
					// 216, level 91 gives (long)(216*1.2) = 259, level 92 gives (long)(216*1.44) =
					// 311, and level 100 gives (long)(216*1.2^10), about 1337.
					if(level > 90) {
						consume = (long) (consume * delayFactor);
						delayFactor *= 1.2;
					}
					value.put("percent", level);
					value.put("consume", consume);
				}
				values[level] = value;
			}
			chargeDB.bulkInsert(table, values);
			ContentValues value = new ContentValues();
			value.put("percent", 100);
			value.put("consume", 0);
			chargeDB.insert(table, value);
		}
	}

	private void initEnabler(Context context) {
		NetFeatureEnabler enabler = new NetFeatureEnabler(context);
		FeaturePrefs.setNetworkEnabled(context, enabler.getNetwork());
		enabler.loadSharedConfig(context);
	}
	
	private final class InitTask extends Thread {

		public void run() {
			// Steps run in order on this thread: DeviceConsumptions.loadConfig comes before
			// initChargeTables, which reads DeviceConsumptions values for the AC and USB curves.
			Context context = getApplicationContext();
			saveSubscriberId(context);
			DeviceConsumptions.loadConfig(context);
			initChargeTables(context);
			initModeDBIfNeeded(context);
			AppWhiteListUtility.syncWhiteList(context);
			AppWhiteListUtility.migrateLegacyWhiteList(context);
             initInterceptPackages(context);
             BatteryInfo.getInstance().getCurrentLevel();
             new BatteryLifeEstimator(context).saveEstimate(13);
             //init Record Activity sim state
             SharedPreferences preferences = context.getSharedPreferences("recordPrefs",Context.MODE_PRIVATE);
             ModeSettingsHelper setting = new ModeSettingsHelper(context);
             ComUtils.putBooleanPref(preferences.edit(), "sim_state", setting.isTelephonyServiceOn());
			//check the version of app and update data
			int appVersion = Utility.getVersionCode(context);
			// The saved code is updated before the sync is posted, so the package list is rebuilt
			// at most once for each version code.
			if(ComUtils.getSavedVersionCode(context) != appVersion) {
				ComUtils.saveVersionCode(context, appVersion);
				// Posted to the handler, so PackageListSyncTask runs on the handler's looper
				// thread, not on this one.
				handler.post(new PackageListSyncTask());
			}
            
			//start service if needed
			ServiceStarter.startServicesIfNeeded(context);
			
		}
				
		/**
		 * The id is stored only when one was found; -1 leaves any earlier stored value in place.
		 */
		private void saveSubscriberId(Context context) {
			SharedPreferences preferences = context.
					getSharedPreferences("lenovopower_share", 0);
			long dataSubscriberId = findDataSimId(context);
			if(-1 != dataSubscriberId) {
				ComUtils.putLongPref(preferences.edit(), 
						"dataSubscriberId", 
						dataSubscriberId);
			}
		}
		
		private void initChargeTables(Context context) {
			//init charge table
			ChargeRecordDao chargeDB =  new ChargeRecordDao(context);
			// A config without a charging current falls back to a 1000 mA charger.
			initChargeTable(chargeDB, "ac_table", DeviceConsumptions.accuCurrent > 0 ? DeviceConsumptions.accuCurrent : 1000);
			// USB charging always uses a fixed 500 mA factor.
			initChargeTable(chargeDB, "usb_table", 500);
		}

		/** The other version's mode rows (data/ModeSettings, server/PowerModeDB): ids 1 to 4. */
		private void initModeDBIfNeeded(Context context) {
			PowerModeDB modeDB = new PowerModeDB(context);
			int count = modeDB.getCounter();
			// The table must hold exactly the four modes; any other count is rebuilt.
			if (count != 4) {
				if (count > 0) {
					modeDB.clear("mode_infos");
				}
				insertMode(context, "mode_alarm", 1);
				insertMode(context, "mode_radio", 2);
				insertMode(context, "mode_net", 3);
				insertMode(context, "mode_mine", 4);
			}
		}

		private void insertMode(Context context, String modeName, int id) {
			Map<String, Integer> insertMap;
			// The user's own mode is taken from the device's current state, with airplane always
			// stored as 0; the net mode comes from SettingUtils, and the rest come from default
			// config.
			if ("mode_mine".equals(modeName)) {
				insertMap = new ModeSettings(context).getCurrentStateMap();
				insertMap.put("airplane", 0);
			} else if ("mode_net".equals(modeName)) {
				insertMap = SettingUtils.getNetModeStatusMap();
			} else {
				insertMap = ModeConfigParser.getDefaultModeConfig(context, modeName);
			}
			// A null map skips the row, so the table stays below four rows and is rebuilt again on
			// the next start.
			if (insertMap != null) {
				ContentValues values = new ContentValues();
				values.put("mode_name", modeName);
				values.put("_id", Integer.valueOf(id));
				for (Map.Entry<String, Integer> entry : insertMap.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				new PowerModeDB(context).insert("mode_infos", values);
			}
		}

		private void initInterceptPackages(Context context) {
            ScreenOnInterceptProxy mSoiProxy = new ScreenOnInterceptProxy();
            List<String> pkgs = new ArrayList<String>(1);
            // When screen-on blocking is off, status 0 is sent with an empty list; when it is on,
            // status 1 is sent with the three packages below.
            int interceptStatus = 0;
            ModeSettingsHelper modeSetting = new ModeSettingsHelper(context);
            if (modeSetting.isBlockScreenOnEnabled()) {
                interceptStatus = 1; //start to intercept
                pkgs.add("com.android.phone");
                pkgs.add("com.android.incallui");
				pkgs.add("com.lenovo.fm");
            }
             mSoiProxy.sendInterceptWhiteList(context, interceptStatus, pkgs);
		}

		/**
		 * Returns the SIM id of the data SIM through reflection on Telephony$SIMInfo. It returns
		 * -1 when the device is not multi-SIM, no SIM is inserted, no slot matches, or any lookup
		 * throws.
		 */
		protected long findDataSimId(Context context) {
			if(null == context) {
				throw new IllegalArgumentException();
			}
			long simId = -1;
			MultiSimHelper simUtils = MultiSimHelper.getInstance(context);
			if(!simUtils.isMultiSim()) {
				return -1;
			}
			// try to get sim list
			try {
				Class<?> clazz = Class.forName("android.provider.Telephony$SIMInfo");
				Method method = clazz.getMethod("getInsertedSIMList", Context.class);
				List<?> simList = (List<?>) method.invoke(null, context);
				if(simList.size() == 0) {
					return -1;
				} else if(simList.size() == 1) {
					Iterator<?> it = simList.iterator();
					if(it.hasNext()) {
						Object sim = it.next();
						simId = Long.class.cast(clazz.getField("mSimId")
								.get(sim));
						return simId;
					}
				} else {
					// multiple sims found, choose the subscriber Id that has
					// data function
					String targetSubsciberId = simUtils.getDataSubscriberId();
					String subscriberId0 = simUtils.getSubscriberId(0);
					String subscriberId1 = simUtils.getSubscriberId(1);
					int targetSlot = -1;
					// With no data subscriber id, the first slot whose state is SIM_STATE_READY is
					// used, and slot 0 is checked before slot 1. If neither slot is ready, the
					// target stays -1.
					if(targetSubsciberId == null) {
						MultiSimHelper ss =
								MultiSimHelper.getInstance(
										PowerCenterApplication.this.getApplicationContext());
						int index = -1;
						int status = ss.getSimState(0);
						if(status == TelephonyManager.SIM_STATE_READY){
							index = 0;
						}else{
							status = ss.getSimState(1);
							if(status == TelephonyManager.SIM_STATE_READY)
								index =1;
						}
						targetSlot = index;
					} else {
						// Matched by suffix, so the data id only needs to end with a slot's
						// subscriber id; slot 0 is checked first.
						if(targetSubsciberId.endsWith(subscriberId0)) {
							targetSlot = 0;
						} else if(targetSubsciberId.endsWith(subscriberId1)) {
							targetSlot = 1;
						}
					}
					// iterate sim list, and check if the mSlot is the same with
					// targetSlot, fetch mSimId
					Iterator<?> it = simList.iterator();
					int mSlot = -1;
					while(it.hasNext()) {
						Object sim = it.next();
						mSlot = Integer.class.cast(clazz.getField("mSlot").get(sim));
						if(mSlot == targetSlot) {
							return Long.class.cast(clazz.getField("mSimId").get(sim));
						}
					}
				}
			} catch(Exception e) {
				PowerLog.logErrorWithThrowable("Application", e.getMessage(), e);
			}
			return -1;
		}
	}

	/**
	 * Logs the package list file kept on external storage and does nothing when storage is not
	 * mounted. A missing file throws out of this method.
	 */
	protected void dumpSdPackageFile() throws Exception {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return;
		}
		File sdSubDir2 = new File(Environment.getExternalStorageDirectory() + powerDir + "app_package.txt");
		StringBuilder sb = new StringBuilder();
		BufferedReader br2 = new BufferedReader(new FileReader(sdSubDir2));
		String line2;
		while ((line2 = br2.readLine()) != null) {
			sb.append(line2).append("\n");
		}
		br2.close();
		Log.d("Application", sb.toString());
	}
	
	public String powerDir = "/powercenter/";
	public String alarmsWhiteListDir = "/cache/alarmsWhiteList/";
	private static boolean sdCardMode = false;
	/**
	 * If the dump throws, refreshShell is skipped, because both calls share one try block.
	 */
	public void reloadPackages() {
		try {
			dumpSdPackageFile();
			ShellUtils.refreshShell(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected class PackageListSyncTask implements Runnable
	{
		@Override
		public void run() {
			InputStream is = null;
			BufferedReader br1 = null, br2 = null;
			FileOutputStream fos = null;
			Map<String, String> bufferMap = null;
			try {
				is = getAssets().open("app_package.txt");
				br1 = new BufferedReader(new InputStreamReader(is));
				String line1;
				// Keys and values are both the line text, so the map serves as a set that drops
				// duplicate lines.
				bufferMap = new ConcurrentHashMap<String, String>();
				File sdSubDir;
				while ((line1 = br1.readLine()) != null) {
					if(!bufferMap.containsKey(line1)){
						bufferMap.put(line1, line1);
						Log.i("Application", "Assert = " + line1);
					}
				}
				sdSubDir = new File(Environment.getExternalStorageDirectory() + powerDir);
				if(!sdSubDir.exists()){
					sdSubDir.mkdirs();
				}
				sdSubDir = new File(Environment.getExternalStorageDirectory() + powerDir + "app_package.txt");
				if(sdSubDir.exists()){
					// The existing file's lines are merged only when sdCardMode is true; either
					// way, the old file is deleted and rewritten.
					if(sdCardMode){
						br2 = new BufferedReader(new InputStreamReader(
								new FileInputStream(sdSubDir)));
						String line2;
						while ((line2 = br2.readLine()) != null) {
							if(!bufferMap.containsKey(line2)){
								bufferMap.put(line2, line2);
								Log.i("Application", "SDCard = " + line2);
							}
						}
					}
					sdSubDir.delete();
				}
				sdSubDir.createNewFile();
				Log.d("Application", "getfile: " + sdSubDir.getPath() + "create result = " + sdSubDir.exists());
				fos = new FileOutputStream(sdSubDir);
				StringBuilder sb = new StringBuilder();
				// Lines are written in the map's iteration order, which for a ConcurrentHashMap
				// need not match the asset's order.
				for (Map.Entry<String, String> m : bufferMap.entrySet()) {
					sb.append(m.getKey()).append("\n");
				}
				Log.i("Application", sb.toString());
				fos.write(sb.toString().getBytes());
				// Called right after write, so reloadPackages reads the new file while fos is
				// still open; the finally block closes it afterwards.
				reloadPackages();
			} catch (IOException e) {
				Log.w("Application", "1 error:" + e.toString());
				// Read or write failures are reported to the handler as 1001, and failures while
				// closing are reported as 1002.
				handler.sendEmptyMessage(1001);
			} finally {
				try {
					if(bufferMap != null){
						bufferMap.clear();
					}					
					if(fos != null) {
						fos.flush();
						fos.close();
					}
					if(br2 != null){
						br2.close();
					}
					if(br1 != null){
						br1.close();
					}
					if(is != null){
						is.close();
					}
				} catch(IOException e) {
					Log.w("Application", e.getMessage());
					handler.sendEmptyMessage(1002);
				}
			}
		}
	}
	
	/**
	 * Created with the no-argument constructor, so it uses the Looper of the thread that builds
	 * this object. Messages other than 1000 go straight to the base handling.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1000){
			}
			super.handleMessage(msg);
		};
		
	};
	
}
