/*
 * Resolves a uid to display data through PackageManager, falling back to the uid number, the
 * package name or a shared-user label, and looks up app icons by package name.
 */
package com.lenovo.powercenter.alarm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class PackageUtils {
	/**
	 * Get AppInfo according to uid
	 */
	public static AppInfo getAppInfoByUid(
			Context context, int uid) {
		AppInfo appInfo = new AppInfo();
		PackageManager pm = context.getPackageManager();
		String[] uPkg = pm.getPackagesForUid(uid);
		// No packages for the uid: the label is the uid as text, packageName stays null and
		// isSystem stays false.
		if (uPkg == null) {
			appInfo.label = Integer.toString(uid);

		} else {
			String[] appLabel = new String[uPkg.length];
			// Get display names
			for (int i = 0; i < uPkg.length; i++) {

				appLabel[i] = getAppLabel(pm, uPkg[i]);
			}

			// Exactly one package: its name and label are used and isSystem is set to true.
			if (appLabel.length == 1) {
				appInfo.packageName = uPkg[0];
				appInfo.label = appLabel[0];
				appInfo.isSystem = true;
			} else {

				// Have more than one app, use shareUid lable temporarily  
				String lable = "UID";
				// With several packages, or an empty array, the label starts as "UID" and is
				// replaced by the shared-user label of each package that has one, so the last such
				// package wins; a missing package ends the loop, keeping the label found so far.
				try {

					for (int i = 0; i < uPkg.length; i++) {
						PackageInfo pInfo = pm.getPackageInfo(
								uPkg[i], 0);
						if (pInfo.sharedUserLabel != 0) {
							CharSequence charLabel = pm
									.getText(uPkg[i],
											pInfo.sharedUserLabel,
											pInfo.applicationInfo);
							if (charLabel != null)
								lable = charLabel.toString();

						}
					}
				} catch (NameNotFoundException e) {
            e.printStackTrace();
				}
				// e.g. uid 10050 gives packageName "UID 10050".
				appInfo.packageName = "UID " + uid;
				appInfo.label = lable;
				appInfo.isSystem = false;
			}
		}

		return appInfo;
	}

	/**
	 * Returns null for an empty or null name, or for a package that is not installed.
	 */
	public static Drawable getAppIcon(Context context, String pkg) {
		Drawable icon = null;
		if (!TextUtils.isEmpty(pkg)) {
			PackageManager pm = context.getPackageManager();
			try {
				icon = pm.getApplicationIcon(pkg);
			} catch (NameNotFoundException e) {
			}
		}
		return icon;
	}

	/**
	 * Falls back to the package name itself when the package is not found.
	 */
	private static String getAppLabel(PackageManager pm, String pkg) {
		String label = pkg;
		try {
			ApplicationInfo info = pm.getApplicationInfo(
					pkg, 0);
			label = info.loadLabel(pm).toString();
		} catch (NameNotFoundException e) {
		}
		return label;
	}
}
