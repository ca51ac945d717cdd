/*
 * Shows upgrade results to the user. startUpdateActivity packs a parsed package description into
 * intent extras and opens the upgrade dialog. The notify methods show short toasts: one when a
 * check starts, one for each of three known server response strings, and one for each local
 * failure type chosen by the NOTIFY_TYPE constants. A response or type that is not recognised
 * shows nothing.
 */
package com.lenovo.powercenter.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.UpgradeDialog;

public class UserInterface {
	public static final int NOTIFY_TYPE_UNKNOWN = 0;
	public static final int NOTIFY_TYPE_NET_FAILED = 1;
	public static final int NOTIFY_TYPE_LACK_SPACE = 2;

	static void startUpdateActivity(Context contxt,
			UpgradeRespPkgInfo pkgInfo, final int upgradeType) {
		if (pkgInfo == null) {
			throw new IllegalArgumentException();
		}
		
		Intent intent = new Intent(contxt, UpgradeDialog.class);
		// Each extra is stored under a string key. Renaming a key here without changing the code
		// that reads it breaks the hand-off.
		intent.putExtra("isManualUpgrade", upgradeType);
		intent.putExtra("versionName", pkgInfo.mVersionName);
		intent.putExtra("versionCode", pkgInfo.mVerionCode);
		intent.putExtra("appInfo", pkgInfo.mUpdateDesc);
		intent.putExtra("url", pkgInfo.mDownloadURL);
		intent.putExtra("apkName", pkgInfo.mFileName);
		// mSize arrives as a string and is stored as a long, so "2048" becomes 2048L. A size that
		// is not a number throws NumberFormatException before the activity starts.
		intent.putExtra("fileSize", Long.valueOf(pkgInfo.mSize));
		// CLEAR_TOP closes any activities above an existing dialog instance in the task instead of
		// stacking a second dialog.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Starting an activity from a context that is not an Activity, such as a service, requires
		// NEW_TASK, or Android throws.
		if (!(contxt instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		contxt.startActivity(intent);
	}

	static void notifyUserFailed(Context context, int type) {
		// -1 means "no message". The default case leaves it unchanged, so an unknown type shows no
		// toast.
		int resId = -1;
		switch (type) {
		case NOTIFY_TYPE_UNKNOWN:
			resId = R.string.upgrade_network_unavailable;
			break;
		case NOTIFY_TYPE_NET_FAILED:
			resId = R.string.not_connected_wlan;
			break;
		case NOTIFY_TYPE_LACK_SPACE:
			resId = R.string.lack_memory_space;
			break;
		default:
			break;
		}
		if (resId != -1) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}

	// 通知用户检测失败的消息
	static void notifyUserResp(Context contxt, final String resp) {
		// resp is compared against three fixed codes. Any other non-empty string shows nothing.
		if (contxt == null
				|| TextUtils.isEmpty(resp)) {
			throw new IllegalArgumentException();
		}
		
		if ("LATESTVERSION".equals(resp)) {
			Toast.makeText(contxt,
					contxt.getString(R.string.local_version_isnewest),
					Toast.LENGTH_SHORT).show();
		} else if ("NOTFOUND".equals(resp)) {
			Toast.makeText(contxt, contxt.getString(R.string.imei_notfound),
					Toast.LENGTH_SHORT).show();
		} else if ("EXCEPTION".equals(resp)) {
			Toast.makeText(contxt,
					contxt.getString(R.string.upgrade_network_exception),
					Toast.LENGTH_SHORT).show();
		}
	}

	// show a hint to user that upgrade started
	static void notifyUserStarted(Context context) {
		// Unlike notifyUserResp, this method does not check the context, so the caller must pass
		// one that is not null.
		Toast.makeText(context, R.string.upgrade_check_start,
				Toast.LENGTH_SHORT).show();
	}
}
