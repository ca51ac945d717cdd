/*
 * Holds one row of a battery-usage breakdown: a label, icon, uid, power figure and usage counters.
 * compareTo orders rows by falling power, so a sorted list starts with the heaviest consumer. When
 * the constructor gets a uid together with a null label or a zero icon id, getQuickNameIconForUid
 * fills in the name and icon.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.BatteryStats;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ui.ConsumptionActivity;

import java.util.HashMap;
import java.util.Map;

public class BatterySipper implements Comparable<BatterySipper> {

    public int iconId;
    public String name;
    public Drawable icon;
    public BatteryStats.Uid uidObj;
    public String defaultPackageName = "";
    public double power;
    public double percent;
    public ConsumptionActivity.DrainType drainType;

    public long usageTime;
    public long cpuTime;
    public long gpsTime;
    public long wifiRunningTime;
    public long cpuFgTime;
    public long wakeLockTime;
    public double noCoveragePercent;

    public long tcpBytesReceived;
    public long tcpBytesSent;

    private final Map<String, UidToDetail> mUidCache = new HashMap<String, UidToDetail>(1);
    private final Context mContext;

    public BatterySipper(Context context, String label, ConsumptionActivity.DrainType drainType, int iconId,
            BatteryStats.Uid uid, double power) {
        icon = null;
        mContext = context;
        name = label;
        this.drainType = drainType;
        if (iconId > 0) {
            icon = mContext.getResources().getDrawable(iconId);
        }
        this.power = power;
        // If the label is null but iconId is positive, the icon loaded above is replaced by the
        // default activity icon unless the uid is in the cache.
        if ((label == null || iconId == 0) && uid != null) {
            getQuickNameIconForUid(uid);
        }
        uidObj = uid;
    }

    /**
     * Returns 1 when the other row has more power, so between 5.0 and 3.0 the 5.0 row sorts first.
     * Equal power falls back to name order, or to 0 if either name is null.
     */
    @Override
    public int compareTo(BatterySipper other) {
        double otherPower = other.getPower();
        return otherPower > power ? 1 : otherPower < power ? -1 : (name != null && other.name != null) ? name
                .compareTo(other.name) : 0;
    }

    public double getPower() {
        return power;
    }

    public void setPower(double value) {
        power = value;
    }

    /**
     * A uid already in mUidCache restores package name, name and icon from it without asking the
     * package manager.
     */
    private void getQuickNameIconForUid(BatteryStats.Uid u) {
        final int uid = u.getUid();
        final String uidString = String.valueOf(uid);
        if (mUidCache.containsKey(uidString)) {
            defaultPackageName = mUidCache.get(uidString).packageName;
            name = mUidCache.get(uidString).name;
            icon = mUidCache.get(uidString).icon;
            return;
        }
        final PackageManager pm = mContext.getPackageManager();
        icon = pm.getDefaultActivityIcon();
        final String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) {
            // Only a uid with no packages whose current name is "mediaserver" gets the localized
            // label; any other name is kept.
            if ("mediaserver".equals(name)) {
                name = mContext.getString(R.string.process_mediaserver_label);
            }
        }
    }

    static class UidToDetail {
        String name;
        String packageName;
        Drawable icon;
    }

}
