/*
 * Tracks, per package name, whether an update check or a download is in progress. One shared
 * instance per package lives in a static map. As a result, the inspector and the downloader built
 * for the same package see each other's state changes.
 */
package com.lenovo.lenovoabout.update;

import java.util.HashMap;

public class UpdateCheckState
{
    public static final int IDLE = 1;
    public static final int CHECKING = 2;
    public static final int DOWNLOADING = 3;

    /**
     * Entries are never removed, so state lasts for the life of the process.
     */
    static HashMap<String, UpdateCheckState> instances = new HashMap<String, UpdateCheckState>();
    /**
     * New instances start idle.
     */
    int state = IDLE;

    private UpdateCheckState()
        {}

    public static UpdateCheckState forPackage(String package_name)
        {
        UpdateCheckState status = instances.get(package_name);
        if (status == null)
            {
            status = new UpdateCheckState();
            instances.put(package_name, status);
            }
        return status;
        }

    public boolean isIdle()
        {
        return state == IDLE;
        }

    public void markChecking()
        {
        state = CHECKING;
        }

    public void markIdle()
        {
        state = IDLE;
        }

    public void markDownloading()
        {
        state = DOWNLOADING;
        }

    /**
     * Same effect as markIdle; the downloader calls it on both success and failure.
     */
    public void markDownloadFinished()
        {
        state = IDLE;
        }
    
    public int getState()
        {
        return state;
        }
}
