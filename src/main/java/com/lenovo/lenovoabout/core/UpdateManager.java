/*
 * Downloads the update stored in UpdatePreferences, reports progress through a notification and
 * toasts, and then hands the file to SUS.installAppExt. downloadUpdate() prepares a
 * Notification.Builder and an anonymous UpdateDownloader subclass. Each callback first calls the
 * matching public hook on this object, then updates the shared builder and the notification.
 * Subclasses can override the three empty hooks to follow the download.
 */
package com.lenovo.lenovoabout.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.lenovo.lenovoabout.update.LocalAppInfo;
import com.lenovo.lenovoabout.update.UpdateDownloader;
import com.lenovo.lenovoabout.update.UpdateInspector;
import com.lenovo.lenovoabout.update.UpdateInspectorImpl;
import com.lenovo.lenovoabout.update.UpdateNotifier;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.support.ToastHelper;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.lps.sus.SUS;
import com.lenovo.powercenter.R;

import java.io.File;

/**
 * Downloads the pending update with a progress notification and installs it.
 */
public class UpdateManager {

    Context context;
    UpdatePreferences updateStore;
    UpdateInspector appInfoProvider;
    UpdateNotifier notificationHelper;
    ToastHelper messageNotifier;
    AboutConfig config;
    String packageName;

    public UpdateManager(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.updateStore = new UpdatePreferences(this.context, packageName);
        this.appInfoProvider = new UpdateInspectorImpl(this.context, packageName);
        this.notificationHelper = new UpdateNotifier(this.context, packageName);
        this.messageNotifier = new ToastHelper(this.context);
        this.config = new AboutConfig(this.context);
    }

    @TargetApi(11)
    public void downloadUpdate() {
        // Returns without any notification or toast when no update info is stored.
        final UpdateInfo updateInfo = updateStore.getUpdateInfo();
        if (updateInfo == null) {
            Log.e("UpdateManager", "downloadUpdate: NON-UpdateInfo Found!");
            return;
        }

        // Shared by all callbacks so that each update rebuilds the same notification with the
        // latest progress.
        final Notification.Builder builder = new Notification.Builder(context);

        LocalAppInfo appInfo = appInfoProvider.getLocalAppInfo();
        builder.setAutoCancel(true);
        builder.setContentTitle(appInfo.label);
        builder.setTicker(context.getString(R.string.SUS_BTN_UPDATINGPROMPT));
        builder.setSmallIcon(R.drawable.ab_ic_notification_update_downoad);
        // Starts as an indeterminate bar with a maximum of 100 until the first progress callback
        // arrives.
        builder.setProgress(100, 0, true);

        UpdateDownloader downloader = new UpdateDownloader(this.context, packageName) {
            @Override
            public void onDownloadStart() {
                super.onDownloadStart();
                UpdateManager.this.onDownloadStart();

                messageNotifier.showToast(R.string.SUS_NOTIFICATION_UPDATINGPROMPT);

                // Reads the stored update info again to put its fileName in the notification text.
                UpdateInfo updateInfo = updateStore.getUpdateInfo();
                builder.setContentText(updateInfo.fileName);
                notificationHelper.showProgressNotification(builder.build());
            }

            @Override
            public void onDownloadProgress(int progress, long fileSize) {
                super.onDownloadProgress(progress, fileSize);
                UpdateManager.this.onDownloadProgress(progress, fileSize);
                // progress is measured against a maximum of 100, so a value of 42 fills 42
                // percent; passing false makes the bar determinate from now on.
                builder.setProgress(100, progress, false);
                notificationHelper.showProgressNotification(builder.build());
            }

            @Override
            public void onDownloadComplete(final File downloaded) {
                UpdateManager.this.onDownloadComplete(downloaded);
                // A null file means the download failed: the progress notification is removed and
                // an error toast is shown.
                if (downloaded == null) {
                    notificationHelper.cancelProgressNotification();
                    messageNotifier.showToast(R.string.SUS_MSG_UPDATE_EXCEPTION);
                } else {
                    Log.d("UpdateManager", "downloader.onComplete: " + downloaded.getName());
                    notificationHelper.cancelProgressNotification();
                    messageNotifier.showToast(R.string.SUS_MSG_DOWNLOADCOMPLETE);

                    // Installation runs on a new thread so the callback returns without waiting
                    // for it.
                    new Thread() {
                        @Override
                        public void run() {
                            SUS.installAppExt(UpdateManager.this.context, downloaded.getAbsolutePath(), packageName, null, 3);
                        }
                    }.start();
                }
            }
        };

        downloader.startDownload(updateStore.getUpdateInfo());
    }

    /**
     * Empty hooks called from the downloader callbacks; onDownloadComplete receives null when the
     * download fails.
     */
    public void onDownloadStart() {}
    public void onDownloadProgress(int progress, long fileSize) {}
    public void onDownloadComplete(File downloaded) {}
}
