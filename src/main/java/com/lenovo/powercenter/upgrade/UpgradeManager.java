/*
 * Drives the app's self-update through the SUS library. checkUpdate, under the class lock and two
 * static switches, installs an UpdateListener bound to that check's context and type, then starts
 * an asynchronous version query using the local app info. Type 1 is a manual check and the only
 * type that shows error or result toasts. The listener parses the query response, then broadcasts
 * a local download request, opens the upgrade dialog or ends the session; on a completed download
 * for a type other than 2 it installs the apk.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.util2.ShellUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager extends DataSet{
	
	/**
	 * When false, no check runs at all.
	 */
	private static boolean upgradeFeatureEnabled = true;
    /**
     * When false, only manual checks (type 1) still run.
     */
    private static boolean backgroundSwitchOn = true;

	private static final class UpdateListener implements SUSListener {

		/**
		 * Captured per check; a new listener is installed for each query, so its type decides
		 * which toasts appear.
		 */
		private Context context = null;
		private int updateType = -1;

		public UpdateListener(Context context, int type) {
			this.context = context;
			updateType = type;
		}

		@Override
		public void onUpdateNotification(EventType eventType, String param,
				Object arg2) {
				log("onUpdateNotification eventType = " + eventType.toString() + "  param = " + param);

			// Update type 1 is a manual check started by the user
			switch (eventType) {
			case SUS_QUERY_RESP:

				if (TextUtils.isEmpty(param)) {
					break;
				}

				String sus_res = null;

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(param);
					// A missing "RES" key also throws JSONException and lands in the catch, like
					// malformed JSON.
					sus_res = jsonObject.getString("RES");
				} catch (JSONException e) {
					PowerLog.logError("UpgradeManager", e.getMessage());
					SUS.finish();
					if(updateType == 1) {
						UpgradeUi.showErrorToast(context, 0);	
					}
					break;
				}

				if (! "SUCCESS".equals(sus_res)) {
					SUS.finish();
					if(updateType == 1) {
						UpgradeUi.showResultToast(context, sus_res);
					}
					break;
				}

				VersionInfo info = VersionInfo.parse(jsonObject);
				if (info == null) {
					SUS.finish();
					if(updateType == 1) {
						UpgradeUi.showErrorToast(context, 0);		
					}
					break;
				}

				// Ignored version 40 with server version 41 prompts; server version 40 does not.
				boolean isPrompt = (new ModeSettingsHelper(context)).getIgnoreVersion() < info.versionCode;
				log("SUCCESS isPrompt = " + isPrompt + "  mManual = " + updateType);
				// A type 2 check with a newer, unignored version on Wi-Fi downloads in the
				// background; a manual check always gets the dialog; other types get it only when
				// isPrompt holds, for example type 2 off Wi-Fi.
				if(isPrompt && updateType == 2 
						&& Utility.isWifiConnected(context)){
					startDownloadBroadcast(context, info);
				} else if (updateType == 1 || isPrompt) {	
					UpgradeUi.launchUpgradeDialog(context, info, updateType);	
				} else {
					SUS.finish();
				}

			    break;
			case SUS_DOWNLOADCOMPLETE:
				// A type 2 download ends the session here; any other type installs the file.
				if (updateType == 2){
					SUS.finish();
				} else {
					this.installDownloadedApk(param);
				}
				break;
			case SUS_FAIL_NETWORKUNAVAILABLE:
			case SUS_FAIL_NOWLANCONNECTED:
				if(updateType == 1) {
					UpgradeUi.showErrorToast(context, 1);
				}
				SUS.finish();
				break;
			case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
				if(updateType == 1) {
					UpgradeUi.showErrorToast(context, 2);
				}
				SUS.finish();
				break;
			case SUS_FAIL_DOWNLOAD_EXCEPTION:
			case SUS_FAIL_DOWNOLADFOLDER_FOLDER_NOTEXIST:
				if(updateType == 1) {
					UpgradeUi.showErrorToast(context, 0);
				}
				SUS.finish();
				break;
			default:
				break;
			}

		}

		private void startDownloadBroadcast (Context context, VersionInfo info) {
			Intent i = new Intent("com.lenovo.powercenter.action.DOWNLOAD_APP_FROM_SUS");
			i.putExtra("url", info.downloadUrl);
			i.putExtra("apkName", info.fileName);
			i.putExtra("fileSize", Long.valueOf(info.fileSize));
			// A local broadcast reaches only receivers registered with LocalBroadcastManager in
			// this process.
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}

		private void installDownloadedApk(String filePath) {
			
			if (TextUtils.isEmpty(filePath)) {
					throw new IllegalArgumentException();
			}

			File downloadedApk = new File(filePath);
			if (!downloadedApk.exists()) {
				if(updateType == 1) {
					UpgradeUi.showErrorToast(context, 0);
				}
				return;
			}
			// We don't check anything about the file, such as MD5
			// chmod
			Runtime runtime = Runtime.getRuntime();
			try {
				// Mode 644 makes the file readable by other users, so the installer can read it;
				// waitFor blocks until chmod ends, and a failure is only logged.
				Process process = runtime.exec(new String[] {"chmod", "644", downloadedApk.getPath()});
				process.waitFor();
				process.destroy();
			} catch (Exception e) {
				PowerLog.logErrorWithThrowable("UpgradeManager", e.getMessage(), e);				
			}
			boolean isSucess = false;
			// pm install -r replaces the installed app; the path is single-quoted, and runCommand
			// returns true only when su exits with 0.
			if (SettingsManager.getInstance().settings.silentInstall){
				Toast toast = Toast.makeText(context, context.getString(R.string.silent_install), Toast.LENGTH_SHORT);
				toast.show();

				String cmd = "pm install -r " + shellQuote(filePath); 
				isSucess = ShellUtils.runCommand(context, null, cmd);
			}
			
			// When silent install is off or fails, the file goes to the SUS installer.
			if (!isSucess) {
				SUS.installApp(context, filePath); // trigger the apk install
			}
			SUS.finish();
		}
	}

   public static void checkUpdate(Context context, int type) {
	// The lock keeps the started check and the SUS setup together across concurrent calls.
	synchronized(UpgradeManager.class) {
		if(!upgradeFeatureEnabled || (type != 1 && !backgroundSwitchOn)) {
			PowerLog.logIfEnabled("update ", "upgrading: sUpgradeFeatureEnabled = " + upgradeFeatureEnabled);
			PowerLog.logIfEnabled("update ", "upgrading: type= " + type);
			PowerLog.logIfEnabled("update ", "upgrading: sBackgroundSwitchOn = " + backgroundSwitchOn);
			PowerLog.logIfEnabled("update ", "upgrading: cancel " );
			
			return;    
		}       
		
		// The null check comes after the switches, so a disabled check returns quietly even with a
		// null context.
		if (context == null) {
			throw new IllegalArgumentException();
		}

		if (type == 1) {
			PowerLog.logIfEnabled("update ", "upgrading: type is manual,notify user started.");
			UpgradeUi.showStartedToast(context);
		}

		// Only one SUS session runs at a time; a running one is left as is, with its listener's
		// original type.
		boolean isStarted = SUS.isVersionUpdateStarted();
		if(isStarted) {
			PowerLog.logIfEnabled("update ", "upgrading: started," + "cancel");
			return;
		}
		
		setupUpdateSdk(context, type);
		startUpdateQuery(context, type);
	   }
    }

    private static void setupUpdateSdk(Context context, int type) {
    	SUS.setUpdateDescribeDisableFlag(true);
		SUS.setSDKPromptDisableFlag(true);
		// All SDK prompts are disabled for any check other than a manual one.
		SUS.setAllPromptDisableFlag(type != 1);
		// The listener is set before the query starts, so the response reaches it.
		SUS.setSUSListener(new UpdateListener(context, type));
	}

	private static void startUpdateQuery(Context context, int type) {
    	LocalAppInfo info = LocalAppInfo.create(context);
		// Without local app info no query starts; a manual check shows an error toast.
		if (info == null) {
			if (type == 1) {
				UpgradeUi.showErrorToast(context,
						0);
			}
		} else {
			SUS.setDownloadPath(info.cachePath, info.maxDownloadSize,
					info.downloadInterval);
			SUS.AsyncQueryLatestVersionByPackageName(context,
					info.packageName, info.versionCode,
					info.channelKey);
		}
	}

	public static void downloadApp(Context context, String url, String name,
			long size, String packageName, String channelkey, String packageId) {
		if (context == null || TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException();
		}
	
		log("downloadApp  url = " + url + "  name = " + name + "  size = " + size);
		SUS.downloadApp(context, url, name, size, packageName, channelkey, packageId);
	}
	
	public static void finishUpdate() {
		SUS.finish();
	}
	
	public static boolean isUpdateStarted() {
		return SUS.isVersionUpdateStarted();
	}
	
	/**
	 * A no-op, so the listener's log calls produce nothing.
	 */
	private static void log(String message) {
		// Debug logging is disabled
	}

	private static String shellQuote(String value) {
		// Each ' becomes '\'' (close, escaped quote, reopen): a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
