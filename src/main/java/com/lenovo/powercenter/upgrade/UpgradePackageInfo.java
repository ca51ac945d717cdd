/*
 * Builds a description of the running app for an upgrade check: its cache directory as the
 * download path, its package name, its installed version code from the package manager, and a
 * channel key from manifest meta-data. Callers get a filled instance only through create, which
 * returns null if either package-manager lookup fails.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.powercenter.utils.PowerLog;

import java.io.File;

class UpgradePackageInfo {
	public String mChannelKey = null;
	public int mVerionCode = 0;
	public String mPkgName = null;
	public final long mAvailableSize = 10000000L;
	public final int mReservedSize = 1000;
	public String mDownloadPath = null;
	
	UpgradePackageInfo() {
		
	}
	
	public static UpgradePackageInfo create(Context context) {
		if (context == null) {
			// A null context is rejected at once, because every later step reads from it.
			throw new IllegalArgumentException();
		}
		
		UpgradePackageInfo usPkgInfo = new UpgradePackageInfo();
		File dir = context
				.getCacheDir();
		usPkgInfo.mDownloadPath = dir.getAbsolutePath();
		usPkgInfo.mPkgName = context.getPackageName();
		
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
					usPkgInfo.mPkgName, 0);
			usPkgInfo.mVerionCode = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			PowerLog.e("UpgradeManager", e.getMessage(), e);
			// Returning null means callers must check the result before using any field.
			return null;
		}
		
		try {
			ApplicationInfo appInfo = context
					.getPackageManager().getApplicationInfo(usPkgInfo.mPkgName,
							PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, and the key then becomes
			// an empty string. If meta-data exists but lacks "SUS_CHANNEL", getString yields null
			// instead.
			if (appInfo.metaData != null) {
				usPkgInfo.mChannelKey = appInfo.metaData.getString("SUS_CHANNEL");
			} else {
				usPkgInfo.mChannelKey = "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			PowerLog.e("UpgradeManager", e.getMessage(), e);
			return null;
		}
		return usPkgInfo;
	}
}
