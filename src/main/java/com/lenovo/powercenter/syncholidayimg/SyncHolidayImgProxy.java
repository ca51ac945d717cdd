/*
 * Keeps the stored holiday image current by chaining two requests. checkHolidayImgSync sends a
 * sync request carrying the stored id and version, and onSuccess routes the reply by action index.
 * A reply map of new fields is stored through HolidayImgComm and starts a download if a URL is
 * known. A 304 starts a download only when the stored record is still in date and the image file
 * is missing. The download reply stream is written to holiday_img.jpg in the app's files directory
 * on a separate thread, and errors from either request are ignored.
 */
package com.lenovo.powercenter.syncholidayimg;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.feedback.util.FileUtils;
import com.lenovo.powercenter.syncholidayimg.HttpApiAsyncTask.ApiRequestListener;
import com.lenovo.powercenter.utils.PowerLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SyncHolidayImgProxy implements ApiRequestListener{

    private Context mContext = null;
    private HolidayImgComm mHliComm = null;
    private final String TAG = "SyncHolidayImgProxy";
    
    public SyncHolidayImgProxy(Context context) {
        mContext = context;
        mHliComm = new HolidayImgComm(mContext);
    } 
    
    public void checkHolidayImgSync() {
        // Passing this proxy as the listener brings the reply back into onSuccess below.
        getHolidayImgSync(this);
    }

    public void downloadHolidayImg(ApiRequestListener listener) {
        HttpApiAsyncTask task = new HttpApiAsyncTask(mContext,
                1, listener, null);
        task.execute();
    }

    public void getHolidayImgSync(ApiRequestListener listener) {
        // Empty strings are sent for id and version when nothing is stored yet.
        Map<String, Object> parameter = new HashMap<String, Object>(2);
        parameter.put("id", mHliComm.getHolidayImgId());
        parameter.put("version", mHliComm.getHolidayImgVersion());
        HttpApiAsyncTask task = new HttpApiAsyncTask(mContext,
                0, listener, parameter);
        task.execute();
    }

    @Override
    public void onError(int method, int errcode) {

    }

    @Override
    public void onSuccess(int method, Object data) {
        switch (method) {
            case 0:
                handleHolidayImgSync(data);
                break;
            case 1:
                handleHolidayImgDownload(data);
                break;
        }
    }
    
    private void handleHolidayImgDownload(final Object data) {
        // onSuccess runs on the main thread, so reading the stream and writing the file are moved
        // to a worker thread. The whole image is buffered in memory in 1024-byte reads and then
        // written in one call. The file is opened only after reading ends, so a failed read leaves
        // any existing file untouched.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (data != null) {
                    InputStream result = (InputStream)data;
                    byte[] b = new byte[1024];
                    int len = 0;
                    ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
                    FileOutputStream fout = null;
                    try {
                        while ((len = result.read(b)) != -1) {
                            arrayOutput.write(b,0,len);
                        }
                        fout = mContext.openFileOutput("holiday_img.jpg", Context.MODE_PRIVATE);
                        fout.write(arrayOutput.toByteArray());
                        fout.close();
                        result.close();
                        arrayOutput.close();
                    } catch (IOException e) {
                        PowerLog.e(TAG, "exception = " + e.getMessage(), e);
                    } finally {
                        // These run even after the explicit closes above, so the streams are also
                        // closed on the exception path.
                        FileUtils.close(fout);
                        FileUtils.close(result);
                    } 
                }
            }
        }).start();

    }
    
    @SuppressWarnings("unchecked")
    private void handleHolidayImgSync(Object data) {
        if (data != null) {
            // Only a 304 is acted on, and any other Integer reaching here is ignored.
            if (data instanceof Integer) { 
                if ((Integer) data == 304) {
                    if (isCanDownloadHolidayImg()) {
                        downloadHolidayImg(SyncHolidayImgProxy.this);
                    }
                    PowerLog.d(TAG, "handleHolidayImgSync onSuccess = 304...");
                }
            } else {
                // The expiredId check runs before the new fields are stored, so it is compared
                // with the old id. On a match the record and image file are cleared, and any
                // fields that follow build the new record.
                HashMap<String, String> result = (HashMap<String,String>)data;
                if (result.containsKey("expiredId")) {
                    if ( result.get("expiredId").equals(mHliComm.getHolidayImgId())){
                        mHliComm.removeAll();
                        PowerLog.d(TAG, "handleHolidayImgSync onSuccess =remove data...");
                        File file = new File(mContext.getFilesDir(), "holiday_img.jpg");
                        if (file.exists())
                            file.delete();
                    }
                }
                if (result.containsKey("id")) {
                    mHliComm.setHolidayImgId(result.get("id"));
                }
                if (result.containsKey("imageurl")) {
                    mHliComm.setHolidayImgUrl(result.get("imageurl"));
                }
                if (result.containsKey("starttime")) {
                    mHliComm.setHolidayImgStartTime(result.get("starttime"));
                }
                if (result.containsKey("endtime")) {
                    mHliComm.setHolidayImgEndTime(result.get("endtime"));
                }
                if (result.containsKey("version")) {
                    mHliComm.setHolidayImgVersion(result.get("version"));
                }
                // Reads the stored URL, so a reply without imageurl still downloads when an
                // earlier URL remains.
                if (!TextUtils.isEmpty(mHliComm.getHolidayImgUrl())) {
                    downloadHolidayImg(SyncHolidayImgProxy.this);
                }
            }
        }
    }
    
    /**
     * Returns true only when the record has an id and a URL, the end time is later than now, and
     * the image file is absent. The end time is parsed as a number and compared with
     * System.currentTimeMillis(). An empty or non-numeric value, for example after removeAll,
     * leaves lEndTime at 0 and so yields false.
     */
    private boolean isCanDownloadHolidayImg() {
        boolean flag = true;
        String id = mHliComm.getHolidayImgId();
        String url = mHliComm.getHolidayImgUrl();
        String endtime = mHliComm.getHolidayImgEndTime();
        long lEndTime = 0;
        try{
            lEndTime = Long.valueOf(endtime);
        } catch (Exception e) {
            //do nothing
        }
        File file = new File(mContext.getFilesDir(), "holiday_img.jpg");
        boolean isFileExists = file.exists();
        boolean isShow = System.currentTimeMillis() < lEndTime;
        flag = id == null || url == null || !isShow ? false
                : !isFileExists;
        return flag;
    }

}
