/*
 * Bound service whose binder answers three queries, each as a JSON string: per-app battery
 * consumption percentages, battery level with remaining time, and a list of apps that may not be
 * frozen. The rank query submits an ExecCommand to a pool of five threads and blocks on its
 * result. ExecCommand reads battery statistics through reflection helpers and estimates each uid's
 * drain from CPU speed steps, wake locks, network bytes, Wi-Fi running time and sensors, summing a
 * total. The rank result is cached for 30 seconds and the whitelist until destroy, each under its
 * own lock. Failures become an object with an "error" key.
 */
package com.lenovo.powercenter.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryStats;
import android.os.BatteryStats.Uid;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.support.FrameworkHelper;
import com.lenovo.powercenter.ui.PackageManagerActivity;
import com.lenovo.powercenter.ui.phone.newer.BatterySipper;
import com.lenovo.powercenter.ui.phone.newer.ConsumptionActivity;
import com.lenovo.powercenter.utils.BatteryStatsReflector;
import com.lenovo.powercenter.utils.PowerCalculator;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.PowerProfileReader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供耗电应用查询、后台冻结应用白名单查询、电池状态查询服务。
 */
public class AppInfoService extends Service {
    private final String KEY_BATTERY_CHARGING_REMAINING_TIME = "chargingRemainingTime";
    private final String KEY_BATTERY_ENDURANCE = "batteryEndurance";
    private final String KEY_BATTERY_LEVEL = "batteryLevel";
    private final String KEY_FREEZE_WHITE_LIST = "frozeAppWhiteList";
    private final String KEY_TOTAL_POWER = "totalPower";
    private final String KEY_OTHER_POWER = "other";
    private final String KEY_ERROR = "error";

    /**
     * Last rank JSON; an empty string means nothing is cached. Read and written only under
     * mAppRankListLock.
     */
    private String mAppRankListResult = "";
    private final Object mAppRankListLock = new Object();
    private final int MAX_APP_CONSUMPTION_RANK_SIZE = 10;
    private final double MIN_POWER_THRESHOLD = 0.1;
    /**
     * Whitelist JSON built on first request; guarded by mFreezeAppListLock.
     */
    private String mFreezeAppListResult = "";
    private final Object mFreezeAppListLock = new Object();
    private final int MAX_THREAD_COUNTER = 5;
    private IBinder mBinder = null;
    private Context mContext = null;
    private ExecutorService mExecutor = null;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new IAppInfoServiceImpl();
        mContext = getApplicationContext();
        // The pool is created here and shut down in onDestroy, so queries depend on onCreate
        // having run first.
        mExecutor = Executors.newFixedThreadPool(MAX_THREAD_COUNTER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
        mBinder = null;
        mFreezeAppListResult = null;
        mAppRankListResult = null;
    }

    /**
     * Binder calls run on binder pool threads, which is why both caches are guarded by locks.
     */
    private class IAppInfoServiceImpl extends IAppInfoService.Stub {
        private long mAppRankListQueryTime = 0;
        private final int MIN_GET_APP_RANK_INTERVAL_TIME = 30 * 1000;

        @Override
        public String getAppConsumptionRankList() throws RemoteException {
            synchronized (mAppRankListLock) {
                // Serves the cache only when it is non-empty and less than 30 s old;
                // mAppRankListQueryTime is stamped whenever the percentage loop runs.
                if (!TextUtils.isEmpty(mAppRankListResult) &&
                        System.currentTimeMillis() - mAppRankListQueryTime < MIN_GET_APP_RANK_INTERVAL_TIME) {
                    return mAppRankListResult;
                } else {
                    JSONObject root = new JSONObject();
                    List<BatterySipper> powerList;
                    double totalPower;

                    try {
                        ExecCommand cmd = new ExecCommand(mContext);
                        // Blocks this binder thread while holding the lock until the pool thread
                        // finishes, so concurrent callers wait and then get the fresh cache.
                        powerList = mExecutor.submit(cmd).get();
                        // Read after get() returns, so the total summed inside call() is complete.
                        totalPower = cmd.getTotalPower();
                    } catch (Exception e) {
                        PowerLog.e("AppInfoService", e.getMessage(), e);
                        return createErrorResult(e.getMessage()).toString();
                    }

                    // A zero total would divide every share by zero, so only {"totalPower":0} is
                    // returned, and neither the cache nor its time is updated.
                    if (0 == totalPower) {
                        try {
                            root.put(KEY_TOTAL_POWER, 0);
                            return root.toString();
                        } catch (JSONException e) {
                            PowerLog.e("AppInfoService", e.getMessage(), e);
                            return createErrorResult(e.getMessage()).toString();
                        }
                    }

                    try {
                        int realSize = 0;
                        double dOther = 0.0;
                        for (BatterySipper sipper : powerList) {
                            // Share of the uid total in percent. Entries of at least 0.1 % fill up
                            // to ten keys in list order; every later or smaller entry is added to
                            // "other".
                            double power = (sipper.power / totalPower) * 100;
                            if (!(power < MIN_POWER_THRESHOLD) && (realSize < MAX_APP_CONSUMPTION_RANK_SIZE)) {
                                // Apps without a package name are dropped, not counted as "other"
                                if (!TextUtils.isEmpty(sipper.defaultPackageName)) {
                                    realSize++;
                                    // Truncates to one decimal: 12.37 becomes floor(123.7)/10 =
                                    // 12.3.
                                    root.put(sipper.defaultPackageName, Math.floor(power * 10) / 10);
                                }
                            } else {
                                dOther += power;
                            }
                        }

                        // Ensures a nonzero "other" entry when no app qualified; e.g. tiny shares
                        // summing to 0.05 are reported as 0.1.
                        if ((realSize == 0) && (dOther < MIN_POWER_THRESHOLD)) {
                            dOther = MIN_POWER_THRESHOLD;
                        }

                        if (dOther > 0.0) {
                            root.put(KEY_OTHER_POWER, Math.floor(dOther * 10) / 10);
                        }

                        mAppRankListResult = root.toString();
                    } catch (JSONException e) {
                        return createErrorResult(e.getMessage()).toString();
                    } finally {
                        mAppRankListQueryTime = System.currentTimeMillis();
                    }

                    return mAppRankListResult;
                }
            }
        }

        @Override
        public String getBatteryInfo() throws RemoteException {
            JSONObject root = new JSONObject();
            BatteryInfo info = BatteryInfo.getInstance();
            try {
                root.put(KEY_BATTERY_LEVEL, info.getLevel());
                JSONArray array = new JSONArray();
                // Expects at least two values; they go, in order, under the charging key while
                // charging and under the endurance key otherwise.
                int[] batteryTimeRemaining = RemainTimeHelper.getRemainTimeValues(mContext);
                array.put(batteryTimeRemaining[0]);
                array.put(batteryTimeRemaining[1]);
                if (info.isStatusCharging()) {
                    root.put(KEY_BATTERY_CHARGING_REMAINING_TIME, array);
                } else {
                    root.put(KEY_BATTERY_ENDURANCE, array);
                }
                return root.toString();
            } catch (JSONException e) {
                PowerLog.e("AppInfoService", e.getMessage(), e);
                return createErrorResult(e.getMessage()).toString();
            }
        }

        @Override
        public String getFreezeAppWhiteList() throws RemoteException {
            synchronized (mFreezeAppListLock) {
                // Built once and served until destroy, so later changes to the configured list are
                // not reflected.
                if (!TextUtils.isEmpty(mFreezeAppListResult)) {
                    return mFreezeAppListResult;
                } else {
                    List<String> list = PackageManagerActivity
                            .getConfigCantAppDisableList(mContext);
                    JSONObject root = new JSONObject();
                    JSONArray array = new JSONArray();
                    for (String s : list) {
                        array.put(s);
                    }

                    try {
                        root.put(KEY_FREEZE_WHITE_LIST, array);
                        mFreezeAppListResult = root.toString();
                    } catch (JSONException e) {
                        PowerLog.e("AppInfoService", e.getMessage(), e);
                        return createErrorResult(e.getMessage()).toString();
                    }

                    return mFreezeAppListResult;
                }
            }
        }
    }

    /**
     * Computes per-uid power estimates. mAppTotalPower is filled inside call and never reset, so
     * getTotalPower is meaningful only after call completes, and each query needs a fresh
     * instance.
     */
    private static final class ExecCommand implements Callable<List<BatterySipper>> {
        private double mAppTotalPower = 0.0;
        private Context mContext = null;

        public ExecCommand(Context context) {
            mContext = context;
        }

        @Override
        public List<BatterySipper> call() throws Exception {
            return processAppUsage(mContext);
        }

        public double getTotalPower() {
            return mAppTotalPower;
        }

        // Excludes the wifi (1010), shell (2000), root (0) and media (1013) uids
        private boolean isValidUid(int uid) {
            return uid != 1010
                    && uid != 2000
                    && uid != 0
                    && uid != 1013;
        }

        /**
         * Builds one BatterySipper per uid with a nonzero estimate, summing CPU, partial wake
         * lock, network, Wi-Fi and sensor costs. Uid 0 is kept even at zero power and becomes
         * osApp, which then gets the extra awake time. Last, the own-package entry is capped and
         * the list is sorted.
         */
        private List<BatterySipper> processAppUsage(Context context) {
            List<BatterySipper> usageList = new ArrayList<BatterySipper>();
            PowerProfileReader powerProfile = new PowerProfileReader(context);
            BatteryStatsReflector stats = PowerCalculator
                    .parseBatteryStats(FrameworkHelper.getBatteryStatsByReflection());
            SensorManager sensorManager = FrameworkHelper.getSensorManager(context);
            PackageManager pkgManager = context.getPackageManager();
            long appWakelockTime = 0;
            BatterySipper osApp = null;
            String packageName;

            // One CPU rate per speed step; cpuSpeedStepTimes is reused as scratch space for every
            // process.
            int SIZE = powerProfile.getNumSpeedSteps();
            double[] powerCpuNormal = new double[SIZE];
            long[] cpuSpeedStepTimes = new long[SIZE];
            for (int p = 0; p < SIZE; p++) {
                // Each speed step gets its own rate from "cpu.active".
                powerCpuNormal[p] = powerProfile.getAveragePower("cpu.active", p);
            }
            double averageCostPerByte = PowerCalculator.averageCostPerByte(
                    powerProfile, stats);
            // Time on battery in microseconds, the unit the timer APIs below take.
            long uSecTime = stats.getBatteryRealtime(
                    SystemClock.elapsedRealtime() * 1000, 0);
            final SparseArray<? extends Uid> uidStats = stats.getUidStats();
            final int NU = uidStats.size();

            for (int iu = 0; iu < NU; iu++) {
                Uid u = uidStats.valueAt(iu);
                Map<String, ? extends Uid.Proc> processStats = u.getProcessStats();
                double power = 0;// CPU power
                double dapp = 0.0;
                String dkey = null;
                if (processStats.size() > 0) {

                    for (Map.Entry<String, ? extends Uid.Proc> ent : processStats
                            .entrySet()) {
                        Uid.Proc ps = ent.getValue();
                        long userTime = ps.getUserTime(0); // (STATS_SINCE_CHARGED);
                        long systemTime = ps.getSystemTime(0); // (STATS_SINCE_CHARGED);
                        // User plus system time, scaled by 10; this figure is then split across
                        // speed steps by their time shares.
                        long tmpCpuTime = (userTime + systemTime) * 10;
                        int totalTimeAtSpeeds = 0;
                        // Get the total first.
                        int key = 0;
                        // getTimeAtCpuSpeed is read for the uid, not the process, so every process
                        // of a uid gets the same step shares.
                        for (key = 0; key < SIZE; key++) {
                            final long t = u
                                    .getTimeAtCpuSpeed(0, key, BatteryStats.STATS_SINCE_CHARGED);
                            cpuSpeedStepTimes[key] = t;
                            totalTimeAtSpeeds += t;
                        }
                        // Prevent division by 0
                        if (0 == totalTimeAtSpeeds) {
                            totalTimeAtSpeeds = 1;
                        }
                        // Then compute the ratio of time spent at each speed
                        double processPower = 0;
                        double ratio;
                        for (key = 0; key < SIZE; key++) {
                            ratio = (double) cpuSpeedStepTimes[key] / totalTimeAtSpeeds;
                            // A step with no recorded time adds nothing.
                            if (ratio <= 0.0) {
                                continue;
                            }
                            // E.g. step times 30 and 10, tmpCpuTime 1000, rates 100 and 200:
                            // 0.75*1000*100 + 0.25*1000*200 = 125000.
                            processPower += ratio * tmpCpuTime * powerCpuNormal[key];
                        }
                        power += processPower;
                        // Chooses the process name for the sipper: the first entry, replaced while
                        // the current name starts with "*"; after that, the name without "*" that
                        // has the highest processPower.
                        if ((dkey == null) || dkey.startsWith("*")) {
                            dkey = ent.getKey();
                            dapp = processPower;
                        } else if ((dapp < processPower) && !ent.getKey().startsWith("*")) {
                            dkey = ent.getKey();
                            dapp = processPower;
                        }
                    }
                }
                // Scales the summed CPU figure down, so 125000 becomes 125.
                power /= 1000.0;

                Map<String, ? extends Uid.Wakelock> wakelockStats = u.getWakelockStats();
                long wakelockTime = 0;
                for (Map.Entry<String, ? extends Uid.Wakelock> wakelockEntry : wakelockStats
                        .entrySet()) {
                    Uid.Wakelock wakelock = wakelockEntry.getValue();

                    // Only care about partial wake locks.
                    BatteryStats.Timer timer = wakelock
                            .getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
                    if (timer != null) {
                        // Timer totals are in microseconds; the division below turns the sum into
                        // milliseconds.
                        wakelockTime += timer.getTotalTimeLocked(uSecTime, 0);
                    }
                }
                wakelockTime /= 1000; // convert to millis
                appWakelockTime += wakelockTime;

                // Add cost of holding a wake lock
                power += (wakelockTime
                        * powerProfile.getAveragePower("cpu.awake"))
                        / (1000);

                // Add cost of data traffic
                long tcpBytesReceived = u.getNetworkActivityBytes(0, 0);
                long tcpBytesSent = u.getNetworkActivityBytes(1, 0);
                power += (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;

                // Add cost of keeping WIFI running.
                long wifiRunningTimeMs = 0;
                try {
                    // Looked up by reflection; if the lookup or call fails, the error is logged
                    // and the Wi-Fi cost stays zero.
                    Method method = u.getClass().getMethod("getWifiRunningTime", long.class,
                            int.class);
                    wifiRunningTimeMs = (Long) method.invoke(u, uSecTime, 0) / 1000;
                } catch (Exception e) {
                    PowerLog.e("AppInfoService", e.getMessage(), e);
                }
                power += (wifiRunningTimeMs * powerProfile
                        .getAveragePower("wifi.on")) / (1000);

                // Process Sensor usage
                SparseArray<? extends Uid.Sensor> sensorStats = u.getSensorStats();
                for (int si = 0; si < sensorStats.size(); si++) {
                    Uid.Sensor sensor = sensorStats.valueAt(si);
                    int sensorType = sensor.getHandle();
                    BatteryStats.Timer timer = sensor.getSensorTime();
                    // Microseconds to milliseconds.
                    long sensorTime = timer.getTotalTimeLocked(uSecTime, 0) / 1000;
                    double multiplier = 0;
                    switch (sensorType) {
                        // GPS uses the profile's gps.on rate. Other handles are looked up as
                        // sensor types, and a type the SensorManager does not know adds nothing.
                        case Uid.Sensor.GPS:
                            multiplier = powerProfile
                                    .getAveragePower("gps.on");
                            break;
                        default:
                            Sensor sensorData = sensorManager
                                    .getDefaultSensor(sensorType);
                            if (sensorData != null) {
                                multiplier = sensorData.getPower();
                            }
                            break;
                    }
                    power += (multiplier * sensorTime) / 1000;
                }

                packageName = "";
                String[] names;
                int uid = u.getUid();
                // If no package is found, the exception is swallowed and packageName stays empty,
                // which later keeps the uid out of the rank JSON.
                try {
                    names = pkgManager.getPackagesForUid(uid);
                    packageName = names[0];
                } catch (Exception e) {
                }
                // Skips zero-power uids except root, so that osApp exists for the extra awake time
                // added below.
                if ((0 == power) && (0 != u.getUid())) {
                    continue;
                }
                BatterySipper app = new BatterySipper(context, dkey, ConsumptionActivity.DrainType.APP,
                        0, u, power);
                app.defaultPackageName = packageName;
                // Excluded uids are neither listed nor counted in mAppTotalPower; uid 0 is among
                // them but is still kept as osApp.
                if (isValidUid(uid)) {
                    usageList.add(app);
                }

                // Root uid
                if (uid == 0) {
                    app.name = context.getString(R.string.os_drainpercent);
                    osApp = app;
                }

                if (isValidUid(uid)) {
                    mAppTotalPower += power;
                }
            }

            // Awake time on battery not explained by screen-on time or app wake locks, in ms; e.g.
            // 10000 - 6000 - 3000 = 1000 ms, charged at the cpu.awake rate.
            if (osApp != null) {
                long wakeTimeMillis = stats.getBatteryUptime(
                        SystemClock.uptimeMillis() * 1000, BatteryStats.STATS_SINCE_CHARGED) /
                        1000;
                wakeTimeMillis -= stats.getScreenOnTime(
                        SystemClock.elapsedRealtime() * 1000,
                        BatteryStats.STATS_SINCE_CHARGED) / 1000 +
                        appWakelockTime;
                if (wakeTimeMillis > 0) {
                    double power = (wakeTimeMillis *
                            powerProfile.getAveragePower("cpu.awake")) / 1000.0;
                    osApp.wakeLockTime += wakeTimeMillis;
                    osApp.power += power;
                }
            }
            reviseAppList(usageList);
            Collections.sort(usageList);
            return usageList;
        }

        /**
         * Caps the first entry whose package matches the literal name at 0.2 % of mAppTotalPower;
         * e.g. a total of 5000 caps it at 10. The total itself is not reduced, so rank percentages
         * still use the uncapped sum.
         */
        private void reviseAppList(List<BatterySipper> usageList) {
            for (BatterySipper bs : usageList) {
                if ("com.lenovo.powercenter".equals(bs.defaultPackageName)
                        && bs.getPower() > mAppTotalPower * 0.002) {
                    bs.setPower(mAppTotalPower * 0.002);
                    break;
                }
            }
        }
    }

    /**
     * If put throws, the exception is ignored and the object is returned without the error key.
     */
    private JSONObject createErrorResult(String error) {
        JSONObject root = new JSONObject();
        try {
            root.put(KEY_ERROR, error);
        } catch (JSONException e) {

        }
        return root;
    }
}
