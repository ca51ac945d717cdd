/*
 * Collects the running app's cache directory, package name, version code and SUS_CHANNEL manifest
 * meta-data value into one object through the static create factory. Both package-manager lookups
 * use the app's own package name. If either lookup throws NameNotFoundException, the error is
 * logged and create returns null instead of a partly filled object.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.powercenter.util.PowerLog;

import java.io.File;

class LocalAppInfo {
	
	public final long maxDownloadSize = 10000000L;
	public final int downloadInterval = 1000;
	public String cachePath = null;
	public String channelKey = null;
	public int versionCode = 0;
	public String packageName = null;

	/*package*/ LocalAppInfo(){
	}

	public static LocalAppInfo create(Context context) {
		if(context == null) {
			throw new IllegalArgumentException();
		}
		
		LocalAppInfo info = new LocalAppInfo();

		// 1. Get cache path
		File cacheDir = context.getCacheDir();
		info.cachePath = cacheDir.getAbsolutePath();

		// 2. package name
		String packageInfoKey = context.getPackageName();
		info.packageName = packageInfoKey;

		// 3. version code
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageInfoKey, 0);
			
			info.versionCode = packageInfo.versionCode;
			// 4. CHANNEL key
			String channelKey = "";
			
			try {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(packageInfoKey,
								PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					channelKey = appInfo.metaData.getString("SUS_CHANNEL");
				}
				info.channelKey = channelKey;
			} catch (PackageManager.NameNotFoundException e) {
				PowerLog.logErrorWithThrowable("UpgradeManager", e.getMessage(), e);
				return null;
			}

		} catch (PackageManager.NameNotFoundException e) {
			PowerLog.logErrorWithThrowable("UpgradeManager", e.getMessage(), e);
			return null;
		}
		

		return info;
	}
}
