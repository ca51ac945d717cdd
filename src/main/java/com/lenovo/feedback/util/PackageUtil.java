package com.lenovo.feedback.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** The installed package's info, or null when it is not installed. */
public class PackageUtil {
	public static PackageInfo getInstalledApp(Context context, String pkgName) {
		try {
			return context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
