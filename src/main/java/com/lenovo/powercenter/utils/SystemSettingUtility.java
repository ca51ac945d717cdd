/*
 * Helpers around system settings. One decides whether a package is neither a system app nor an
 * updated system app. The others open the airplane-mode or app-details settings screens, falling
 * back to another screen or a short toast when the preferred one cannot be started.
 */
package com.lenovo.powercenter.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.powercenter.R;

public class SystemSettingUtility {

	/**
	 * A package that cannot be found is logged and reported as true. Otherwise the result is true
	 * only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is set.
	 */
	public static boolean isAppCanUninstallAndFroze(Context context, String pkName) {

		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(pkName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (pInfo == null)
			return true;

		return !isSystemApp(pInfo) && !isSystemUpdateApp(pInfo);
	}

	public static void startAeroplaneSettingActivity(Context context) {

		String action=android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS;
		// On one device model, matched exactly by Build.MODEL, the general settings screen opens
		// instead of the airplane-mode screen.
		if("Lenovo K900".equals(Build.MODEL)){
			action="android.settings.SETTINGS";
		}

		Intent intent = new Intent(action);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.message_fail_open_setting_page, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Throws on a null context or an empty package name. Any exception from the standard details
	 * intent triggers an explicit launch of the settings app's InstalledAppDetails, with the
	 * package under two extra keys. Only an ActivityNotFoundException from that second attempt is
	 * caught and shown as a toast.
	 */
	public static void startAppDetailsActivity(Context context, String packageName) {
		if (context == null || TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException();
		}

		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + packageName));
			context.startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
			intent.putExtra("pkg", packageName);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, R.string.message_fail_open_setting_page, Toast.LENGTH_SHORT).show();
			}
		}

	}

	private static boolean isSystemApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	private static boolean isSystemUpdateApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}
}
