/*
 * Estimates the average energy cost per byte of network traffic from a power profile and battery
 * statistics. It also rebuilds a BatteryStatsImpl from the parcel bytes returned by the battery
 * stats service. The two methods share no state.
 */
package com.lenovo.powercenter.utils;

import android.os.Parcel;
import android.os.RemoteException;

import com.android.internal.app.IBatteryStats;

/**
 * App power consumption Calculator Tools.<br>
 * App 耗电计算工具类
 */
public class AppConsumptionTools {

    public static double getAverageDataCost(PowerProfile mPowerProfile, BatteryStatsImpl mStats) {
        // Dividing the profile's average power by 3600 turns it into a per-second figure.
        final double WIFI_POWER = mPowerProfile.getAveragePower("wifi.active") / 3600;
        final double MOBILE_POWER = mPowerProfile.getAveragePower("radio.active") / 3600;
        final long mobileData = mStats.getMobileTcpBytesReceived(0) + mStats.getMobileTcpBytesSent(0);
        final long wifiData = mStats.getTotalTcpBytesReceived(0) + mStats.getTotalTcpBytesSent(0)
                - mobileData;
        final long radioDataUptimeMs = mStats.getRadioDataUptime() / 1000L;
        // With 1,000,000 mobile bytes and 100,000 as radioDataUptimeMs, mobileBps = 1,000,000 × 8
        // × 1000 / 100,000 = 80,000; zero uptime falls back to 200,000.
        final long mobileBps = radioDataUptimeMs != 0 ? mobileData * 8 * 1000 / radioDataUptimeMs :
            200000;

// Minimum bps for wifi is 1Mbit/sec.
        final double mobileCostPerByte = mobileBps != 0 ? MOBILE_POWER / (mobileBps / 8.0) : 0;
        // 1000000 / 8 is integer arithmetic giving 125,000 bytes per second, so the Wi-Fi cost is
        // WIFI_POWER / 125,000.
        final double wifiCostPerByte = WIFI_POWER / (1000000 / 8);
        // The result is the per-byte cost weighted by how many bytes went over each network; with
        // no traffic it returns 0 and avoids dividing by zero.
        if ((wifiData + mobileData) != 0) {
            return (mobileData * mobileCostPerByte + wifiData * wifiCostPerByte)
                    / (mobileData + wifiData);
        } else {
            return 0;
        }
    }

    public static BatteryStatsImpl loadBatteryStats(IBatteryStats backend) {
        if (backend == null) {
            throw new IllegalArgumentException();
        }
        BatteryStatsImpl stats = null;
        try {
            byte[] data = backend.getStatistics();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // Unmarshalling leaves the read position at the end, so it is rewound before the
            // constructor reads the parcel.
            parcel.setDataPosition(0);
            stats = new BatteryStatsImpl(parcel);
            parcel.recycle();
            stats.distributeWorkLocked(0);
        } catch (RemoteException e) {
            // A failed remote call yields null, so callers must check for it.
            stats = null;
        }
        return stats;
    }

}
