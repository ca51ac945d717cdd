/*
 * Sets up the power-management app when its process starts. onCreate stores the instance for
 * getInstance and does quick setup on the main thread: launcher state, the network feature flag,
 * the whitelist assistor and restored battery info. It then starts four background threads: one
 * for root access, one that copies two jar assets before a jar upgrade check, one that prunes
 * logs, and InitAppThread. InitAppThread seeds the mode and charge databases, records the data SIM
 * id and SIM state, recomputes battery life, resets feature badges after a version change and
 * starts services last. The legacy preference renames in downwardCompatibility run on the main
 * thread after the threads start.
 */
package com.lenovo.powercenter;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.lenovo.powercenter.buonly.action.SettingUtils;
import com.lenovo.powercenter.classicmode.tools.ClassicModeAssistor;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.root.RootTools;
import com.lenovo.powercenter.server.BatteryInfo;
import com.lenovo.powercenter.server.PowerModeDB;
import com.lenovo.powercenter.server.ServiceUtility;
import com.lenovo.powercenter.support.DeviceConsumptions;
import com.lenovo.powercenter.support.EnduranceCaculator;
import com.lenovo.powercenter.support.PowerChargeDB;
import com.lenovo.powercenter.support.ScreenOnInterceptProxy;
import com.lenovo.powercenter.utils.AppWhiteListUtility;
import com.lenovo.powercenter.utils.JarUpgradeUtility;
import com.lenovo.powercenter.utils.ModeConfigParser;
import com.lenovo.powercenter.utils.MultiSimHelper;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PowerCenterApplication extends Application {
    /**
     * Holds the object set in onCreate. getInstance casts it and returns null if called before
     * onCreate.
     */
    private static Application mApp;
    private Activity currActivity;
    /**
     * One LayoutParams object is shared by every caller of getWindowParams, so a change made by
     * one caller is seen by all.
     */
    private final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

    public static PowerCenterApplication getInstance() {
        return (PowerCenterApplication) mApp;
    }

    public void setActivity(Activity mActivity) {
        currActivity = mActivity;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return windowParams;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerLog.fi("Application", "Application started.");
        // Assigned before any other setup, so getInstance already works in the calls and threads
        // started below.
        mApp = this;
        final Context context = getApplicationContext();
        ClassicModeAssistor.updateLauncherEnableState(context, false);
        // Runs synchronously, so "enable_network" is stored before onCreate returns.
        initFeatures(this);
        AppWhiteListUtility.initWhiteListAssistor(this);
        BatteryInfo.getInstance().restoreBatteryInfo(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper, which Android requires before a Handler can
                // be created on the thread.
                Looper.prepare();
                RootTools.acquireRoot(context);
                try {
                    // Waits half a second after the first attempt, then tries once more only if
                    // root was not obtained.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!RootTools.isObtainRoot()) {
                    RootTools.acquireRoot(context);
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both copies finish, in this order, before the upgrade check, so the check sees
                // fresh copies of both jars.
                copyAssetsFiles("power.jar");
                copyAssetsFiles("rootservice.jar");
                JarUpgradeUtility.updateRootServiceJarIfNeeded(context);
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerLog.deleteLogsFromDBIfNeeded(context);
            }
        }).start();
        new InitAppThread().start();
        // Runs on the main thread after the background threads are started.
        downwardCompatibility(context);
        PowerLPSReaper.getInstance().loginApplication(context);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PowerLog.fi("Application", "onLowMemory");
    }

    /**
     * Runs the heavier start-up steps in order. The databases and whitelist are set up before
     * battery life is calculated, and services start only at the end.
     */
    private final class InitAppThread extends Thread {
        @Override
        public void run() {
            Context context = getApplicationContext();
            checkDataSimId(context);
            DeviceConsumptions.parse(context);
            initModeDBIfNeeded(context);
            initChargeDBIfNeeded(context);
            AppWhiteListUtility.initWhiteListIfNeeded(context);
            AppWhiteListUtility.downwardCompatibleIfNeeded(context);
            initScreenonIntercept(context);
            BatteryInfo.getInstance().loadBatteryLevel();
            new EnduranceCaculator(context).calcBatteryLifeTime();
            SharedPreferences prefs = context.getSharedPreferences(
                    "recordPrefs", Context.MODE_PRIVATE);
            ModeSettings setting = new ModeSettings(context);
            Preferences.saveBoolean(prefs.edit(), "sim_state",
                    setting.getSimState());
            int curVersionCode = Utility.getVersionCodeInManifest(context);
            // A stored version code that differs from the manifest's, as after an update, is saved
            // and the new-feature flags are re-initialised. A matching code skips both steps.
            if (setting.getVersionCode() != curVersionCode) {
                setting.setVersionCode(curVersionCode);
                FeatureNotifier.initIfNeeded(context);
            }
            ServiceUtility.startServicesIfNeeded(context);
        }

        private void checkDataSimId(Context context) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "smartPrefs", Context.MODE_PRIVATE);
            long dataSubId = getDataSimId(context);
            // -1 means no id was found, so an earlier saved "dataSubscriberId" is kept.
            if (dataSubId != -1) {
                Preferences.saveLong(preferences.edit(), "dataSubscriberId", dataSubId);
            }
        }

        /**
         * Maps the four known mode names to row ids 1 to 4, so each mode always keeps the same
         * _id. Any other name gives 0.
         */
        private int getModeId(String name) {
            int id = 0;
            if ("mode_alarm".equals(name)) {
                id = 1;
            } else if ("mode_radio".equals(name)) {
                id = 2;
            } else if ("mode_net".equals(name)) {
                id = 3;
            } else if ("mode_mine".equals(name)) {
                id = 4;
            }
            return id;
        }

        private void initChargeDBIfNeeded(Context context) {
            PowerChargeDB chargeDB = new PowerChargeDB(context);
            // The AC table is built from the device's AC current. The USB table uses a fixed
            // current of 500.
            initChargeTableIfNeeded(chargeDB, "ac_table",
                    DeviceConsumptions.sACCurrent);
            initChargeTableIfNeeded(chargeDB, "usb_table",
                    500);
        }

        private void initModeDBIfNeeded(Context context) {
            PowerModeDB modeDB = new PowerModeDB(context);
            int count = modeDB.getCounter();
            // Exactly four rows are expected. Any other count, such as 2 left by an earlier
            // partial insert, clears the table and inserts all four modes again. A count of 0
            // skips the clear.
            if (count != 4) {
                if (count > 0) {
                    modeDB.clear("mode_infos");
                }
                insertMode(context, "mode_alarm");
                insertMode(context, "mode_radio");
                insertMode(context, "mode_net");
                insertMode(context, "mode_mine");
            }
        }

        private void initScreenonIntercept(Context context) {
            ScreenOnInterceptProxy mSoiProxy = new ScreenOnInterceptProxy();
            List<String> pkgNameList = new ArrayList<String>(1);
            ModeSettings modeSetting = new ModeSettings(context);
            int isInterceptScreenOnSwich = 0;
            // When interception is on, the phone app is whitelisted and the flag is 1. Otherwise
            // an empty list is sent with 0.
            if (modeSetting.getInterceptScreenOnSwich()) {
                isInterceptScreenOnSwich = 1;
                pkgNameList.add("com.android.phone");
            } else {
                isInterceptScreenOnSwich = 0;
            }
            mSoiProxy.sendInterceptWhiteList(context, isInterceptScreenOnSwich, pkgNameList);
        }

        private int insertMode(Context context, String modeName) {
            Map<String, Integer> insertMap;
            int result;
            // The custom mode starts from the device's current state with airplane forced to 0.
            // The network mode comes from SettingUtils, and the other modes come from their
            // default config.
            if ("mode_mine".equals(modeName)) {
                PowerLog.d("Application", "powercenterapplication: init custom mode value");
                ModeSettings setting = new ModeSettings(context);
                insertMap = setting.getCurrentStateMap();
                insertMap.put("airplane", 0);
            } else {
                if ("mode_net".equals(modeName)) {
                    insertMap = SettingUtils.getNetModeStatusMap();
                } else {
                    insertMap = ModeConfigParser.getDefaultModeConfig(context, modeName);
                }
            }
            // No map means no row is inserted, and -1 is returned.
            if (insertMap == null) {
                result = -1;
            } else {
                ContentValues values = new ContentValues();
                values.put("mode_name", modeName);
                values.put("_id", Integer.valueOf(getModeId(modeName)));
                for (Map.Entry<String, Integer> entry : insertMap.entrySet()) {
                    PowerLog.d("Application", "powercenterapplication: init custom mode value result: key==" + entry.getKey() + "||||value= " + entry.getValue());
                    values.put(entry.getKey(), entry.getValue());
                }
                result = new PowerModeDB(context).insert("mode_infos", values);
            }
            return result;
        }

        /**
         * Returns the data SIM's id or -1. The result is -1 on a single-SIM device, when no SIM is
         * inserted, when no slot matches, or when the reflective lookup throws.
         */
        protected long getDataSimId(Context context) {
            if (context == null) {
                throw new IllegalArgumentException();
            }
            long dataSubId = -1;
            MultiSimHelper simUtils = MultiSimHelper.getInstance(context);
            if (!simUtils.isMultiSim()) {
                return dataSubId;
            }
            try {
                // Reads SIM info through reflection on a platform class. Any failure is caught
                // below and leaves the result at -1.
                Class<?> simClass = Class
                        .forName("android.provider.Telephony$SIMInfo");
                Method getSIMs = simClass.getMethod("getInsertedSIMList",
                        new Class[] {
                            Context.class
                        });
                List<?> tempList = (List<?>) getSIMs.invoke(null, context);
                if (tempList.size() == 0) {
                    return dataSubId;
                }
                // With exactly one SIM inserted, its mSimId is returned whatever slot it is in.
                if (tempList.size() == 1) {
                    for (Object simInfo : tempList) {
                        Field mId = simClass.getField("mSimId");
                        long simId = (Long) mId.get(simInfo);
                        return simId;
                    }
                    return dataSubId;
                }
                // With two or more SIMs, the slot is chosen by checking whether the data
                // subscriber id ends with slot 0's id, then slot 1's.
                String dataSub = simUtils.getDataSubscriberId();
                String subId0 = simUtils.getSubscriberId(0);
                String subId1 = simUtils.getSubscriberId(1);
                int dataSlot = -1;
                // With no data subscriber id, the first slot whose SIM is ready is used, checking
                // slot 0 before slot 1.
                if (dataSub == null) {
                    MultiSimHelper msHelper = MultiSimHelper
                            .getInstance(PowerCenterApplication.this
                                    .getApplicationContext());
                    int state1 = msHelper.getSimState(0);
                    if (state1 == TelephonyManager.SIM_STATE_READY) {
                        dataSlot = 0;
                    } else {
                        int state2 = msHelper.getSimState(1);
                        if (state2 == TelephonyManager.SIM_STATE_READY) {
                            dataSlot = 1;
                        }
                    }
                } else if (dataSub.endsWith(subId0)) {
                    dataSlot = 0;
                } else if (dataSub.endsWith(subId1)) {
                    dataSlot = 1;
                }
                // Takes the first SIM whose mSlot equals dataSlot. If dataSlot is still -1,
                // nothing matches and -1 is returned.
                for (Object simInfo : tempList) {
                    Field mSlot = simClass.getField("mSlot");
                    int slotId = (Integer) mSlot.get(simInfo);
                    if (slotId == dataSlot) {
                        Field mId = simClass.getField("mSimId");
                        long simId = (Long) mId.get(simInfo);
                        dataSubId = simId;
                        break;
                    }
                }
            } catch (Exception e) {
                PowerLog.e("Application", e.getMessage(), e);
            }
            return dataSubId;
        }
    }

    private void copyAssetsFiles(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        // For example, "power.jar" is written to power.jar directly inside the app's files
        // directory.
        String directory = getFilesDir() + "/" + fileName;
        File targetFile = new File(directory);
        if (targetFile.exists()) {
            // An old copy that cannot be deleted is left in place and no copy is made.
            if (!targetFile.delete()) {
                return;
            }
        }
        try {
            is = getResources().getAssets().open(fileName);
            // Copies in 8192-byte chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[8192];
            fos = new FileOutputStream(targetFile);
            while (true) {
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            PowerLog.e("Application", e.getMessage(), e);
            // Removes a partly written file so that a broken copy is not left behind.
            if (targetFile != null && targetFile.exists()) {
                targetFile.delete();
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                PowerLog.e("Application", e.getMessage(), e);
            }
        }
    }

    private void downwardCompatibility(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "smartPrefs", 32768);
            SharedPreferences.Editor editor = prefs.edit();
            // Converts the legacy flag to an int: true becomes buVersionChecked 1 and false
            // becomes 0.
            if (prefs.contains("BuPowerRootSuccess")) {
                PowerLog.d("Application", "Replace BuPowerRootSuccess propertity");
                boolean value = prefs.getBoolean("BuPowerRootSuccess", false);
                Preferences.saveInt(editor, "buVersionChecked", value ? 1 : 0);
                editor.remove("BuPowerRootSuccess");
            }
            if (prefs.contains("BuPkgDisabled")) {
                PowerLog.d("Application", "Replace BuPkgDisabled propertity");
                boolean value = prefs.getBoolean("BuPkgDisabled", false);
                // The meaning is inverted: a package marked disabled gives appEnableSwitch false.
                Preferences.saveBoolean(editor, "appEnableSwitch", value ? false : true);
                editor.remove("BuPkgDisabled");
            }
            // The key removals take effect only through this commit.
            editor.commit();
        }
    }

    private void initChargeTableIfNeeded(PowerChargeDB chargeDB,
            String table, int current) {
        // A complete table has 102 rows: one for each percent from 0 to 100, plus a final row with
        // percent 100 and consume 0. With 101 rows, only that final row is added.
        if (chargeDB.getCount(table) != 102) {
            if (chargeDB.getCount(table) == 101) {
                ContentValues values = new ContentValues();
                values.put("percent", Integer.valueOf(100));
                values.put("consume", Integer.valueOf(0));
                chargeDB.insert(table, values);
            } else {
                ContentValues[] contentValuesArr = new ContentValues[101];
                int mExtraPercent = 90;
                double mExtraRatio = 1.2;
                int mCapacity = DeviceConsumptions.getBatteryCapacity();
                for (int i = 0; i <= 100; i++) {
                    ContentValues value = new ContentValues();
                    if (i != 0) {
                        // Integer division of capacity times 3600 by current times 100. For
                        // example, capacity 2000 with the USB current 500 gives 7200000 / 50000 =
                        // 144 for every percent up to 90.
                        long consume = ((long) (mCapacity * 3600))
                                / ((long) (current * 100));
                        // Above 90 percent, consume grows by a compounding factor. With a base of
                        // 144, percent 91 gives 172 (×1.2), percent 92 gives 207 (×1.44), and
                        // percent 100 gives 891 (×1.2 to the power 10, about 6.19).
                        if (i > mExtraPercent) {
                            consume = (long) (((double) consume) * mExtraRatio);
                            mExtraRatio *= 1.2;
                        }
                        value.put("percent", Integer.valueOf(i));
                        value.put("consume", Long.valueOf(consume));
                    } else {
                        // The 0 percent row always has consume 0.
                        value.put("percent", Integer.valueOf(0));
                        value.put("consume", Integer.valueOf(0));
                    }
                    contentValuesArr[i] = value;
                }
                chargeDB.bulkInsert(table, contentValuesArr);
                ContentValues lastValue = new ContentValues();
                lastValue.put("percent", Integer.valueOf(100));
                lastValue.put("consume", Integer.valueOf(0));
                // Added after the bulk insert as the 102nd row, the same row the 101-row case adds
                // on its own.
                chargeDB.insert(table, lastValue);
            }
        }
    }

    private void initFeatures(Context context) {
        FeatureEnabler emabler = new FeatureEnabler(context);
        int result = emabler.getNetFeature();
        Preferences.Feature.saveIntValue(context, "enable_network", result);
    }
}
