/*
 * Downloads one URL on an AsyncTask background thread through NetConnection and optionally writes
 * the bytes to a file. The outcome and the URL go to a listener on the UI thread in onPostExecute.
 */
package com.lenovo.feedback.network.feedback;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lenovo.feedback.network.base.NetConnection;
import com.lenovo.feedback.util.FileUtils;

public class DownloadRequest extends AsyncTask<Void, Void, Boolean> {

    private String mUrl;
    private String mFilePath;
    private DownloadFileListener mListener;

    public interface DownloadFileListener {
        void onDownload(boolean suc, String url);
    }

    public DownloadRequest(String url, String filePath, DownloadFileListener l) {
        mUrl = url;
        mFilePath = filePath;
        mListener = l;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        byte[] data = NetConnection.Instance().download(mUrl);
        // A null or zero-length body counts as failure, and no file is written.
        if (data == null || data.length == 0) {
            return false;
        }
        // With an empty file path the download still reports true and the bytes are discarded;
        // true means data arrived, since saveFile's outcome is not consulted.
        if(!TextUtils.isEmpty(mFilePath)) {
            FileUtils.saveFile(data, mFilePath);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener != null) {
            mListener.onDownload(result, mUrl);
        }
    }

    /**
     * Starts the task with no parameters; like any AsyncTask it can be executed only once.
     */
    public void execute() {
        super.execute(new Void[0]);
    }
}
