// Stand-in for the OEM update SDK (SUS): asks an update server for the latest version of a package
// and downloads it, reporting to the SUSListener on the main thread. The server's base address is
// the system property "powercenter.sus.server" (for example http://<host>:<port>/sus/). Query:
// GET <base>query?packagename=<pkg>&vercode=<code>&channelkey=<channel>, answered with the SUS
// reply JSON ({"RES":"SUCCESS"|"LATESTVERSION"|"NOTFOUND"|"EXCEPTION", ...}). Download: GET of the
// reply's DownloadURL into the download folder. No address set or no server answering gives
// SUS_FAIL_NETWORKUNAVAILABLE. The SDK's own prompts are not part of the stand-in.
package com.lenovo.lps.sus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class SUS {
    public static final String SERVER_PROPERTY = "powercenter.sus.server";

    private static volatile SUSListener listener;
    /** True while a query or a download runs, until its last event is delivered or finish(). */
    private static volatile boolean started;
    private static volatile String downloadDir = "/mnt/sdcard/SUSdownload";
    private static volatile int progressInterval = 1000;

    private SUS() {
    }

    public static boolean isVersionUpdateStarted() {
        return started;
    }

    public static void setSDKPromptDisableFlag(boolean disabled) {
    }

    public static void setAllPromptDisableFlag(boolean disabled) {
    }

    public static void setUpdateDescribeDisableFlag(boolean disabled) {
    }

    public static void setNotificationProgressDisableFlag(boolean disabled) {
    }

    public static void setSUSListener(SUSListener susListener) {
        listener = susListener;
    }

    /** maxSize is not checked here; interval is the least time in ms between progress events. */
    public static void setDownloadPath(String dir, long maxSize, int interval) {
        downloadDir = dir;
        progressInterval = interval;
    }

    public static void AsyncQueryLatestVersionByPackageName(Context context, final String packageName,
            final int versionCode, final String channelKey) {
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String base = System.getProperty(SERVER_PROPERTY, "");
                try {
                    if (base.isEmpty()) {
                        throw new IOException("no update server set in " + SERVER_PROPERTY);
                    }
                    HttpURLConnection connection = open(base + "query?packagename=" + encode(packageName)
                            + "&vercode=" + versionCode + "&channelkey=" + encode(channelKey));
                    int code = connection.getResponseCode();
                    String reply = code == 200 ? readAll(connection.getInputStream()) : "{\"RES\":\"EXCEPTION\"}";
                    deliver(EventType.SUS_QUERY_RESP, reply, null, true);
                } catch (IOException e) {
                    deliver(EventType.SUS_FAIL_NETWORKUNAVAILABLE, null, null, true);
                }
            }
        }, "SUS-query").start();
    }

    public static void downloadApp(Context context, final String url, final String fileName, final long size,
            String packageName, String channelKey, String packageId) {
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, fileName, size);
            }
        }, "SUS-download").start();
    }

    private static void download(String url, String fileName, long size) {
        File dir = new File(downloadDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            deliver(EventType.SUS_FAIL_DOWNOLADFOLDER_FOLDER_NOTEXIST, null, null, true);
            return;
        }
        if (dir.getUsableSpace() < size) {
            deliver(EventType.SUS_FAIL_INSUFFICIENTSTORAGESPACE, null, null, true);
            return;
        }
        HttpURLConnection connection;
        try {
            connection = open(url);
            if (connection.getResponseCode() != 200) {
                deliver(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, null, null, true);
                return;
            }
        } catch (IOException e) {
            deliver(EventType.SUS_FAIL_NETWORKUNAVAILABLE, null, null, true);
            return;
        }
        deliver(EventType.SUS_DOWNLOADSTART, null, null, false);
        long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : size;
        File target = new File(dir, fileName);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            long lastReport = System.currentTimeMillis();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (System.currentTimeMillis() - lastReport >= progressInterval) {
                    lastReport = System.currentTimeMillis();
                    deliver(EventType.SUS_DOWNLOADPROGRESS, null, progress(done, total), false);
                }
            }
            deliver(EventType.SUS_DOWNLOADPROGRESS, null, progress(done, done), false);
        } catch (IOException e) {
            deliver(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, null, null, true);
            return;
        }
        deliver(EventType.SUS_DOWNLOADCOMPLETE, target.getAbsolutePath(), null, true);
    }

    /** Hands the APK to the package installer. */
    public static void installApp(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void installAppExt(Context context, String apkPath, String packageName, Object extra, int mode) {
        installApp(context, apkPath);
    }

    public static void finish() {
        started = false;
    }

    private static Bundle progress(long done, long total) {
        Bundle bundle = new Bundle();
        bundle.putInt("rate", total > 0 ? (int) Math.min(100, done * 100 / total) : 0);
        bundle.putLong("filesize", total);
        return bundle;
    }

    private static void deliver(final EventType type, final String param, final Object reserveParam,
            final boolean last) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (last) {
                    started = false;
                }
                SUSListener current = listener;
                if (current != null) {
                    current.onUpdateNotification(type, param, reserveParam);
                }
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
