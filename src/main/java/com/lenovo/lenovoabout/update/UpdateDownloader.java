/*
 * Downloads an update package through the SUS library and reports start, progress and completion
 * through overridable hooks. startDownload does nothing if SUS already has a download running. If
 * a file of the expected size is already in the download folder, it reports completion at once.
 * Otherwise it marks the package's shared UpdateCheckState as downloading, registers itself as the
 * SUS listener and starts the download. SUS events are then turned into hook calls, with a null
 * file meaning failure; both completion and failure return the state to idle.
 */
package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;

import java.io.File;
import java.io.IOException;

public class UpdateDownloader implements SUSListener
{
    Context context;
    UpdateCheckState updateState;
    File downloadedFile;
    String packageName;

    public UpdateDownloader(Context context)
        {
        this(context, context.getPackageName());
        }

    public UpdateDownloader(Context context, String packageName)
        {
        // Keeps the application context so the downloader does not hold on to an activity while a
        // download runs.
        this.context = context.getApplicationContext();
        this.packageName = packageName;
        updateState = UpdateCheckState.forPackage(packageName);
        }

	public void startDownload(UpdateInfo update_info)
    {
        if(SUS.isVersionUpdateStarted())
            {
            Log.e("SUSUpdateDownloader", "start: already downloading.");
            return;
            }
        try
            {
            SUS.setSDKPromptDisableFlag(true);
            // fileSize arrives as a string; a non-numeric value throws, is caught below, and no
            // download starts.
            long updateSize = Long.parseLong(update_info.fileSize);
            File downloaded = targetFile(update_info);
            // Reuse check: with fileSize "1024" and an existing 1024-byte file, the network is
            // skipped and completion is reported at once, without changing the check state.
            if(downloaded.exists() && downloaded.length() == updateSize)
                {
                Log.e("SUSUpdateDownloader", "start: already download.");
                onDownloadComplete(downloaded);
                return;
                }
            updateState.markDownloading();
            onDownloadStart();
            downloadedFile = targetFile(update_info);
            // From here on, SUS events arrive at onUpdateNotification.
            SUS.setSUSListener(this);
            // Progress reaches subclasses through SUS_DOWNLOADPROGRESS events and
            // onDownloadProgress.
            SUS.setNotificationProgressDisableFlag(true);
            SUS.downloadApp(context, update_info.downloadUrl,
                update_info.fileName, updateSize, packageName, 
                    update_info.channelKey, update_info.packageId);
            }
        catch (Exception e)
            {
            Log.e("SUSUpdateDownloader", "start: error happens.");
            e.printStackTrace();
            }
    }

    /**
     * Resolves the file name under the download folder and rejects names that would land outside
     * it: "../x.apk" resolves outside and throws IllegalArgumentException.
     */
    public File targetFile(UpdateInfo update_info)
        {
        File base = new File("/mnt/sdcard/SUSdownload/");
        File target = new File(base, update_info.fileName);
        if (!isInsideFolder(base, target))
            {
            throw new IllegalArgumentException("Invalid file name: " + update_info.fileName);
            }
        return target;
        }

    private static boolean isInsideFolder(File base, File target)
        {
        try
            {
            // Adding the separator stops a sibling folder that shares the prefix, such as
            // "SUSdownload2", from passing the startsWith test.
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
            }
        catch (IOException e)
            {
            // If a path cannot be resolved, the target is treated as outside the folder and
            // rejected.
            return false;
            }
        }

	/**
	 * Hook methods, empty or log-only here, for subclasses to override.
	 */
	public void onDownloadStart()
	{
        Log.d("SUSUpdateDownloader", "start");
	}

    public void onDownloadProgress(int rate, long fileSize)
        {
        }

    public void onDownloadComplete(File downloaded)
        {
        Log.d("SUSUpdateDownloader", "onComplete");
        }
    
	@Override
    public final void onUpdateNotification(EventType eventType,
    		String param, Object reserveParam) 
    {
        // Declared final, so subclasses change behaviour only through the hooks.
        switch (eventType) 
        {    
            case SUS_DOWNLOADSTART: 
                onDownloadStart();
                break;

            case SUS_DOWNLOADPROGRESS: 
                // Progress values come in a Bundle under "rate" and "filesize"; a progress event
                // without one is ignored.
                if(reserveParam != null)
                    {
                    Bundle bundle = (Bundle)reserveParam;
                    int rate = bundle.getInt("rate");
                    long file_size = bundle.getLong("filesize");
                    onDownloadProgress(rate, file_size);
                    }
                break;
                
            case SUS_DOWNLOADCOMPLETE: 
                updateState.markDownloadFinished();
                // SUS reports the file it wrote, in the folder its last setDownloadPath named.
                downloadedFile = new File(param);
                onDownloadComplete(downloadedFile);
                break;

			// Each listed failure ends the download like a completion with a null file, so
			// onDownloadComplete overrides must handle null.
			case SUS_FAIL_DOWNOLADFOLDER_FOLDER_NOTEXIST:
            case SUS_FAIL_DOWNLOAD_EXCEPTION:
            case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
            case SUS_FAIL_NETWORKUNAVAILABLE:
                updateState.markDownloadFinished();
                onDownloadComplete((File)null);
                break;

			default: ;
        }
    }
}
