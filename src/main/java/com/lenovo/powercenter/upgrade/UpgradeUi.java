/*
 * Static helpers that turn upgrade outcomes into feedback for the user. They show short toasts for
 * errors, for an upgrade start and for check results, and launch UpgradeDialog with a
 * VersionInfo's fields packed as Intent extras.
 */
package com.lenovo.powercenter.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.UpgradeDialog;
import com.lenovo.powercenter.util.DataSet;

public class UpgradeUi extends DataSet{

	// Error 0 is a general failure, 1 a network failure, 2 a storage failure
	static void showErrorToast(Context context, int error) {
		switch (error) {
		case 1:
			Toast.makeText(context, R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE,
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(context, R.string.SUS_MSG_INSUFFICIENTSTORAGESPACE,
					Toast.LENGTH_SHORT).show();
			break;
		case 0:
			Toast.makeText(context, R.string.upgrade_failed_msg,
					Toast.LENGTH_SHORT).show();
			break;
		// Any error code other than 0, 1 or 2 shows no toast.
		default:
			break;
		}
	}

	static void launchUpgradeDialog (Context context, VersionInfo info, int manualUpgrade) {
		if(info == null) {
			throw new IllegalArgumentException();
		}
		Intent intent = new Intent(context, UpgradeDialog.class);
		intent.putExtra("isManualUpgrade", manualUpgrade);
		intent.putExtra("versionName", info.versionName);
		intent.putExtra("versionCode", info.versionCode);
		intent.putExtra("appInfo", info.updateDesc);
		intent.putExtra("url", info.downloadUrl);
		intent.putExtra("apkName", info.fileName);
		// fileSize is a String in VersionInfo, and Long.valueOf parses it here. A non-numeric size
		// throws NumberFormatException before the dialog is started.
		intent.putExtra("fileSize", Long.valueOf(info.fileSize));
		
		// Clear any activities above an existing UpgradeDialog in the task
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A non-Activity context, such as a service or the application context, has no task to
		// launch into, so FLAG_ACTIVITY_NEW_TASK is needed for startActivity to work.
		if(!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		context.startActivity(intent);

	}

	static void showStartedToast(Context context) {
		Toast.makeText(context, R.string.upgrade_started_msg,
				Toast.LENGTH_SHORT).show();
	}
	
	static void showResultToast(Context contxt, String sus_res) {
		if (contxt == null || TextUtils.isEmpty(sus_res)) {
			throw new IllegalArgumentException();
		}
		
		// Only these three result strings produce a toast; any other non-empty value returns
		// silently.
		if ("LATESTVERSION".equals(sus_res)) {
			Toast.makeText(contxt, contxt.getString(R.string.SUS_MSG_LATESTVERSION), Toast.LENGTH_SHORT).show();
		} else if ("NOTFOUND".equals(sus_res)) {
			Toast.makeText(contxt, contxt.getString(R.string.SUS_MSG_NOTFOUND), Toast.LENGTH_SHORT).show();
		} else if ("EXCEPTION".equals(sus_res)) {
			Toast.makeText(contxt, contxt.getString(R.string.SUS_MSG_UPDATE_EXCEPTION), Toast.LENGTH_SHORT).show();
		}
	}
	
}
