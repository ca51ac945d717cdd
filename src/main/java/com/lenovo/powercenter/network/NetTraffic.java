/*
 * Reads cumulative mobile and Wi-Fi byte counters from the kernel's per-interface sysfs statistics
 * files. Each counter has a fixed list of candidate interface files, built once at class load.
 * readCounter walks that list and reads the first file that exists. The public getters add the
 * receive and transmit readings together to give totals.
 */
package com.lenovo.powercenter.network;

import android.util.Log;

import com.lenovo.powercenter.util.PowerLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class NetTraffic{
	/**
	 * Candidates are in priority order: readCounter stops at the first file that exists, so an
	 * earlier interface always wins over a later one.
	 */
	private static final File MOBILE_TX_FILES[] = mobileStatFiles("tx_bytes");
	private static final File MOBILE_RX_FILES[] = mobileStatFiles("rx_bytes");
	private static final File WIFI_TX_FILES[] = wifiStatFiles("tx_bytes");
	private static final File WIFI_RX_FILES[] = wifiStatFiles("rx_bytes");

	private static File[] mobileStatFiles(String fileName){
		return (new File[] {
				new File((new StringBuilder("/sys/class/net/")).append("ccmni0").append("/statistics/")
						.append(fileName).toString()), new File((new StringBuilder("/sys/class/net/"))
						.append("rmnet0").append("/statistics/").append(fileName).toString())
		});
	}

	private static File[] wifiStatFiles(String fileName){
		return (new File[] {
				new File((new StringBuilder("/sys/class/net/")).append("wlan0").append("/statistics/")
						.append(fileName).toString()), new File((new StringBuilder("/sys/class/net/"))
						.append("tiwlan0").append("/statistics/").append(fileName).toString())
				, new File((new StringBuilder("/sys/class/net/"))
				.append("eth0").append("/statistics/").append(fileName).toString())
		});
	}

	/**
	 * Returns the value from the first existing file that opens. If reading that file fails, -1
	 * comes back and the later files are not tried. Returns -1 when no file exists or every
	 * existing one fails to open.
	 */
	private static long readCounter(File keyFiles[]){
		RandomAccessFile raf;
		String filePath;
		long retValue;
		retValue = -1L;
		int n = keyFiles.length;
		if (n > 0) {
			for (File localFile : keyFiles) {
				if (localFile.exists()) {
					try {
						raf = new RandomAccessFile(localFile, "r");
						filePath = localFile.getAbsolutePath();
						return readCounterFile(raf, filePath);
					} catch (IOException localIOException) {
						Log.w("NetTraffic", "Exception opening TCP statistics file "
								+ localFile.getAbsolutePath(), localIOException);
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * Parses the first line as a long. A missing line or non-numeric text makes Long.valueOf
	 * throw, which is swallowed and leaves -1. The file is closed in every case.
	 */
	private static long readCounterFile(RandomAccessFile raf, String path){
		long retValue = -1L;
		try {
			String str = raf.readLine();
			retValue = Long.valueOf(str);
		}catch (Exception ignored) {
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					PowerLog.logException(e.toString());
				}
			}
		}
		return retValue;
	}

	public static long getMobileRxBytes(){
		return readCounter(MOBILE_RX_FILES);
	}

	public static long getMobileTxBytes(){
		return readCounter(MOBILE_TX_FILES);
	}

	/**
	 * Either side may be -1 when its file is unreadable; the two values are summed exactly as
	 * returned.
	 */
	public static long getMobileTotalBytes(){
		return getMobileRxBytes() + getMobileTxBytes();
	}

	public static long getWifiRxBytes(){
		return readCounter(WIFI_RX_FILES);
	}

	public static long getWifiTxBytes(){
		return readCounter(WIFI_TX_FILES);
	}

	public static long getWifiTotalBytes(){
		return getWifiRxBytes() + getWifiTxBytes();
	}
}
