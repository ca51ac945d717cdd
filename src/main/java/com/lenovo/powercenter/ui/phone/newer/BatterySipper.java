/*
 * Holds one battery-usage entry: a drain type, power and percent, and counters for CPU, wake
 * locks, sensors, network, GPS and alarms, plus a display name and icon. The constructor loads the
 * icon from a resource id. When the label or icon id is missing, it fills the name and icon from
 * the BatteryStats uid. compareTo sorts entries by power, highest first.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.BatteryStats;

import com.lenovo.powercenter.R;

import java.util.HashMap;
import java.util.Map;

public class BatterySipper implements Comparable<BatterySipper> {
    private final Context mContext;
    public ConsumptionActivity.DrainType drainType;
    public long usageTime;
    public long cpuTime;
    public long wakeLockTime;
    public BatteryStats.Uid uidObj;
    public double power;
    public double percent;
    public String defaultPackageName = "";
    public Drawable icon = null;
    public String name;
    public int iconId;
    public long tcpBytesSent;
    public long tcpBytesReceived;
    public double noCoveragePercent;
    public int alarmTime;
    public long screenWakelockCount;
    public long screenWakeLockTime;
    public long cpuFgTime;
    public long cpuWakelockCount;
    
    /** 注册的传感器使用总数以及总次数 */
    public long sensorTotalTime;
    public long sensorUsageCount;
    public long wifiTxBytes;
    public long wifiRxBytes;
    public long gpsTime;
    public long wifiRunningTime;
    
    private final Map<String, UidCacheEntry> mUidCache = new HashMap<String, UidCacheEntry>(1);
    
    /**
     * An iconId of 0 or less leaves icon null unless the uid lookup sets it. The lookup runs only
     * when a uid is given and either the label is null or iconId is 0.
     */
    public BatterySipper(Context context, String label, ConsumptionActivity.DrainType drainType,
            int iconId, BatteryStats.Uid uid, double power) {
        mContext = context;
        name = label;
        this.drainType = drainType;
        if (iconId > 0) {
            icon = mContext.getResources().getDrawable(iconId);
        }
        this.power = power;
        if ((label == null || iconId == 0) && uid != null) {
            getQuickNameIconForUid(uid);
        }
        uidObj = uid;
    }
    
    /**
     * Example: power 5.0 against 3.0 returns -1, so the 5.0 entry sorts first. Equal power falls
     * back to name order, or to 0 when either name is null.
     */
    @Override
    public int compareTo(BatterySipper other) {
        double otherPower = other.getPower();
        if (otherPower > power) {
            return 1;
        }
        if (otherPower < power) {
            return -1;
        }
        if (name != null && other.name != null) {
            return name.compareTo(other.name);
        }
        return 0;
    }

    public double getPower() {
        return power;
    }

    public void setPower(double power) {
        this.power = power;
    }
    
    /**
     * On a cache miss the icon becomes the default activity icon. When the uid maps to no package,
     * a name of mediaserver is replaced by a string resource.
     */
    private void getQuickNameIconForUid(BatteryStats.Uid uidObj) {
        final int uid = uidObj.getUid();
        final String uidString = String.valueOf(uid);
        if (mUidCache.containsKey(uidString)) {
            UidCacheEntry entry = mUidCache.get(uidString);
            defaultPackageName = entry.packageName;
            name = entry.name;
            icon = entry.icon;
        } else {
            PackageManager pm = mContext.getPackageManager();
            icon = pm.getDefaultActivityIcon();
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null) {
                if ("mediaserver".equals(name)) {
                    name = mContext.getString(R.string.power_media);
                }
            }
        }
    }
    
    /**
     * Cached name, package and icon for one uid, keyed by the uid written as a decimal string.
     */
    static class UidCacheEntry {
        String name;
        String packageName;
        Drawable icon;
    }
}
