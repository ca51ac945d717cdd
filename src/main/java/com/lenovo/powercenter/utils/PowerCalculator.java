/*
 * Estimates the energy cost of one byte of network traffic from power profile averages and battery
 * statistics, and builds a BatteryStatsReflector by reflectively pulling serialized statistics out
 * of an IBatteryStats binder. The cost methods are pure arithmetic on the two readers;
 * parseBatteryStats is the way to obtain the statistics reader.
 */
package com.lenovo.powercenter.utils;

import android.os.Build;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.app.IBatteryStats;

public class PowerCalculator {

	/**
	 * @return The average cost per byte over mobile and wifi data, or 0 if
	 *         there was no data.
	 */
	public static double averageCostPerByte(PowerProfileReader powerProfile, BatteryStatsReflector stats) {
		// Dividing by 3600 turns the profile averages into per-second figures, so dividing by a
		// bytes-per-second rate below gives a cost per byte.
		final double WIFI_POWER = powerProfile.getAveragePower("wifi.active") / 3600;
		final double MOBILE_POWER = powerProfile.getAveragePower("radio.active") / 3600;

		long wifiBytes = 0;
		long mobileBytes = 0;

		final long mobileData = stats.getMobileTcpBytesReceived(0)
			+ stats.getMobileTcpBytesSent(0);
		final long allWifiBytes = stats.getTotalTcpBytesReceived(0)
			+ stats.getTotalTcpBytesSent(0);
		// Wifi bytes are the total minus the mobile share.
		final long wifiData = allWifiBytes - mobileData;

		long radioDataUptimeMs = stats.getRadioDataUptime() / 1000;
		// The uptime divided by 1000 is used as milliseconds; e.g. 1,000,000 bytes over 10,000 ms
		// gives 8*1,000,000*1000/10,000 = 800,000 bits per second, or 100,000 bytes per second;
		// with zero uptime 200,000 bits per second is assumed.
		final long mobileBps = radioDataUptimeMs != 0
			? 8 * mobileData * 1000 / radioDataUptimeMs
			: 200000;

		final double mobileCostPerByte = mobileBps != 0 ? MOBILE_POWER / (mobileBps / 8.0) : 0;
		// Wifi throughput is taken as a fixed 125,000 bytes per second.
		final double wifiCostPerByte = WIFI_POWER / (125000);

		mobileBytes += mobileData;
		wifiBytes += wifiData;

		// Byte-weighted average of the two costs, e.g. 3 mobile bytes at cost m and 1 wifi byte at
		// cost w give (3m + w) / 4.
		return (mobileBytes + wifiBytes) != 0 ? (mobileBytes * mobileCostPerByte + wifiBytes * wifiCostPerByte)
			/ (mobileBytes + wifiBytes)
			: 0.0;
	}

	public static double mobileCostPerByte(PowerProfileReader powerProfile, BatteryStatsReflector stats,
		int statsType) {
		final double MOBILE_POWER = powerProfile.getAveragePower("radio.active") / 3600;
		// Index 0 is read as received and 1 as sent, for the given stats type.
		final long mobileRx = stats.getNetworkActivityCount(0, statsType);
		final long mobileTx = stats.getNetworkActivityCount(1, statsType);
		final long mobileData = mobileRx + mobileTx;

		final long radioDataUptimeMs = stats.getRadioDataUptime() / 1000;
		final long mobileBps = radioDataUptimeMs != 0 ? mobileData * 8 * 1000 / radioDataUptimeMs
			: 200000;

		return mobileBps != 0 ? MOBILE_POWER / ((mobileBps) / 8.0) : 0;
	}

	public static double wifiCostPerByte(PowerProfileReader powerProfile) {
		return powerProfile.getAveragePower("wifi.active") / 3600 / 125000;
	}

	public static BatteryStatsReflector parseBatteryStats(IBatteryStats batteryStats) {
		Parcel parcel = null;
		if (batteryStats == null) {
			// A null binder throws below SDK 19; from 19 on it is only logged and null is
			// returned.
			if (getSdkVersion() < 19) {
				throw new IllegalArgumentException();
			} else {
				Log.e("", "", new IllegalArgumentException());
			}
			return null;
		} else {
			try {
				byte[] data = (byte[]) batteryStats.getClass().getMethod("getStatistics").invoke(batteryStats);
				parcel = Parcel.obtain();
				// The bytes are copied into a fresh Parcel and rewound to position 0 so the reader
				// starts at their beginning.
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);

				BatteryStatsReflector result = new BatteryStatsReflector(parcel);

				result.distributeWork(0);

				return result;
			} catch (ReflectiveOperationException e) {
				Log.e("PowerCalculator", "parseBatteryStats", e);
			} catch (SecurityException e) {
				Log.e("PowerCalculator", "parseBatteryStats", e);
			} catch (RuntimeException e) {
				Log.e("PowerCalculator", "parseBatteryStats", e);
			}

			// Remote (or missing getStatistics), security and runtime failures all end here with null.
			return null;
		}
	}

	public static int getSdkVersion() {
		int ver = 0;
		try {
			// Parses the SDK string, giving 0 when it is not a number.
			ver = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			Log.e("ver", e.toString());
		}
		return ver;
	}
}
