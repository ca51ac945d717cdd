/*
 * Reacts to package install, removal and change broadcasts. A change schedules two delayed
 * refreshes of the power notification. When the whitelist is not active, a newly added whitelisted
 * package has its state set to 1, and a removed restricted package has its state set to 0.
 * buildIntentFilter supplies the matching filter for dynamic registration.
 */
package com.lenovo.powercenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;

public class PackageAddRemovedReceiver extends BroadcastReceiver {

	public static IntentFilter buildIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry package: data URIs, so the filter must declare that scheme or
		// none of these actions will match.
		filter.addDataScheme("package");
		return filter;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
				scheduleRefresh(context);
			} else {
				if (!AppWhiteListUtility.isWhiteListActive()) {
					if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
						String pkgName = getPackageName(intent);


						if (!TextUtils.isEmpty(pkgName)) {
							if (AppWhiteListUtility.isPackageWhiteListed(
									context, pkgName)) {
								AppWhiteListUtility.setPackagesState(context,
										new String[] { pkgName },
										1);
							}
						}
					} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
						String pkgName = getPackageName(intent);

						if (!TextUtils.isEmpty(pkgName)) {
							if (AppWhiteListUtility.isPackageRestricted(context,
									pkgName)) {
								AppWhiteListUtility
										.setPackagesState(
												context,
												new String[] { pkgName },
												0);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Returns "" when the whitelist is active, when the broadcast is part of a replace (update)
	 * install, or when the intent has no data. Otherwise it strips the scheme prefix, so
	 * "package:com.example.app" becomes "com.example.app".
	 */
	private String getPackageName(Intent intent) {
		if (AppWhiteListUtility.isWhiteListActive()) {
			return "";
		}
		// check if replacing
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			return "";
		}
		// get package name
		String packageName = intent.getDataString();
		if (TextUtils.isEmpty(packageName)) {
			return "";
		}
		return packageName.substring("package:".length());
	}
	
	
	/**
	 * The Handler is bound to the calling thread's looper. updateIfNeeded(1) runs after 300 ms and
	 * again after 5000 ms.
	 */
	private void scheduleRefresh(final Context context) {
		final PowerNotificationManager manager = PowerNotificationManager.getInstance();
		Handler handler = new Handler();
		//try to sync the state for 2 times
		handler.postDelayed(new Runnable(){
			public void run(){
				manager.updateIfNeeded(1);
			}
		}, 300);
		
		handler.postDelayed(new Runnable(){
			public void run(){
				manager.updateIfNeeded(1);
			}
		}, 5000);
	}
}
