package com.lenovo.powercenter.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.classicmode.apps.PackageFilter;

/**
 * Package filters of the app lists: a frozen (disabled) app is left out of the clean and alarm
 * lists, and protected packages are never offered for freezing.
 */
public class PackageUtils {

    /**
     * True only for DISABLED or DISABLED_USER (PackageFilter's check). An unknown or empty package
     * counts as not disabled.
     */
    public static boolean isPackageDisabled(Context context, String pkgName) {
        return !TextUtils.isEmpty(pkgName) && PackageFilter.isAppDisabled(context, pkgName);
    }

    public static boolean isFrozen(Context context, String pkgName) {
        return isPackageDisabled(context, pkgName);
    }

    public static boolean isExcludedPackage(Context context, String pkgName) {
        return isPackageDisabled(context, pkgName);
    }

    public static boolean isExcluded(Context context, String pkgName) {
        return isExcludedPackage(context, pkgName);
    }

    /**
     * The packages that must never be disabled or killed: the browser, the security center and
     * this app.
     */
    public static boolean isProtectedPackage(Context context, String pkgName) {
        return "com.android.browser".equals(pkgName) || "com.lenovo.safecenter".equals(pkgName)
                || context.getPackageName().equals(pkgName);
    }

	/**
	 * 根据包名来判断应用是不是三方应用，如果是三方应用或者未安装，则返回true，如果是系统应用或已更新的系统应用，则返回false
	 */
	public static boolean isThirdPartyOrMissing(Context context, String pkName) {
		// A package that is not installed throws NameNotFoundException and leaves pInfo null,
		// which counts as third-party.
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(pkName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pInfo == null)
			return true;
		if (isSystemApp(pInfo) || isUpdatedSystemApp(pInfo))
			return false;
		else
			return true;
	}

    /**
     * 跳转到系统的应用详情界面
     */
	public static void openAppDetails(Context context, String packageName) {
		// Fails fast instead of firing an intent with an empty "package:" URI.
		if (context == null || TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException();
		}

		// Tries the standard details screen first. Any exception, including a missing activity,
		// falls back to the explicit Settings component.
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + packageName));
			context.startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName",
					packageName);
			intent.putExtra("pkg", packageName);

			// If neither screen exists, the user gets a toast instead of a crash.
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException exception) {
				Toast.makeText(context, R.string.application_not_found,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 根据flag，判断一个包是否是系统包
	 */
	private static boolean isSystemApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * 判断是不是更新过的系统应用
	 */
	private static boolean isUpdatedSystemApp(PackageInfo pInfo) {

		// Set for a system app whose preinstalled version has been replaced by an update.
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}
}
