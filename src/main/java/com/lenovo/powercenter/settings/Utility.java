/*
 * Static helpers for settings screens: arithmetic and formatting for time values held as {hour,
 * minute} arrays, version lookups through PackageManager, connectivity checks and a process scan
 * over ps output. Time arrays come from parseTime or RemainTimeHelper and go through clampHour and
 * clampMinute before display, so an hour of 100 or more shows as 99 with 59 minutes. Localized
 * text is built from string resources, which is why most helpers take a Context and reject a null
 * one with IllegalArgumentException.
 */
package com.lenovo.powercenter.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.util.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class Utility {

    /**
     * Returns the hour difference times 60 plus the minute difference between the current recorded
     * time and timePre; e.g. current {3,10} against previous {2,50} gives 60 + 10 - 50 = 20. A
     * null timePre returns 0 before any estimator is built.
     */
    public static int getMinutesSince(Context c, int[] timePre) {
        if (c == null) {
            throw new IllegalArgumentException();
        }

        if (timePre == null) {
            return 0;
        }

        BatteryLifeEstimator estimator = new BatteryLifeEstimator(c);

        // The estimate is saved on each call with a non-null timePre, before the recorded
        // remaining time is read.
        estimator.saveEstimate(15);

        int[] timeCur = RemainTimeHelper.getRecordTimeRemain(c);
        int ret = (timeCur[0] - timePre[0]) * 60 + timeCur[1] - timePre[1];
        return ret;
    }

    /**
     * Picks one of three templates: minutes only when the clamped hour is 0, hours only when the
     * minute is 0, otherwise both; e.g. {0,45} gives the minute template with 45, {2,0} the hour
     * template with 2, and {120,5} gives 99 and 59.
     */
    public static String formatDuration(Context c, int[] time) {
        if (c == null) {
            throw new IllegalArgumentException();
        }

        int hour = time[0];
        hour = clampHour(hour);

        int min = time[1];
        // The raw hour is passed here, not the clamped one, so any hour of 100 or more forces the
        // minute to 59.
        min = clampMinute(time[0], min);

        if (0 == hour) {
            return c.getString(R.string.battery_minute, min);
        } else if (0 == min) {
            return c.getString(R.string.battery_hour, hour);
        }

        return c.getString(R.string.battery_hour_minute, hour, min);
    }

    /**
     * Returns the clamped hour as plain digits, e.g. {150,30} gives "99" and {-3,10} gives "0".
     */
    public static String formatHour(Context c, int[] time, boolean isDigital) {
        if (c == null) {
            throw new IllegalArgumentException();
        }

        int hour = time[0];
        hour = clampHour(hour);

        return String.valueOf(hour);
    }

    public static String formatMinute(Context c, int[] time) {
        if (c == null) {
            throw new IllegalArgumentException();
        }

        int minute = time[1];
        // Clamped against the raw hour, so {100,7} gives "59", while a minute below 100 hours
        // passes through as given.
        minute = clampMinute(time[0], minute);

        return String.valueOf(minute);
    }

    public static int randomOneToSix() {
        Random rand = new Random();
        // nextInt(6) yields 0..5, so the result lies in 1..6 inclusive.
        int r = rand.nextInt(6) + 1;
        return r;
    }

    /**
     * Each part is appended only when positive; e.g. 125 gives 2 plus the hour resource then 5
     * plus the minute resource, 60 gives only the hour part, and 0 or any negative count gives an
     * empty string.
     */
    public static String formatSavedTime(Context c, int minutes) {
        if (c == null) {
            throw new IllegalArgumentException();
        }

        String ret = "";
        int hour = minutes / 60;
        if (hour > 0) {
            ret += hour;
            ret += c.getString(R.string.hour);
        }
        int min = minutes % 60;
        if (min > 0) {
            ret += min;
            ret += c.getString(R.string.minute);
        }
        return ret;
    }

    public static int getVersionCode(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // Stays 0 when the lookup throws NameNotFoundException, which is logged.
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getApplicationInfo().packageName,
                    32768);

            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PowerLog.logErrorWithThrowable("Utility", e.getMessage(), e);
        }
        return versionCode;
    }

    public static String getAppVersionName(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        String strVersionName = getPackageVersionName(context, context.getApplicationInfo().packageName);
        return strVersionName;
    }
    
    public static String getPackageVersionName(Context context, String packageName) {
        // An empty package name is rejected like a null context.
        if (context == null || TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException();
        }

        // An unknown package is logged and leaves this empty string as the result.
        String strVersionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    32768);

            strVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PowerLog.logErrorWithThrowable("Utility", e.getMessage(), e );
        }
        return strVersionName;
    }

    // Maps 0 to 1 and 1 to 0; any other value gives -1.
    public static int convertState(int state) {
        int result = -1;
        switch (state) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 0;
                break;
            default:
                break;
        }
        return result;
    }

    public static boolean isAnyNetworkConnected(Context c) {
        boolean ret = false;

        ConnectivityManager connManager = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or network array leaves the result false.
        if (null != connManager) {
            NetworkInfo[] netInfos = connManager.getAllNetworkInfo();
            if (null != netInfos) {
                for (NetworkInfo netInfo : netInfos) {
                    // Stops at the first network in CONNECTED state.
                    if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only the Wi-Fi type is checked; a null NetworkInfo counts as not connected.
        final NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network != null && network.isConnected()) {
            return true;
        }
        return false;
    }

    public static int[] parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            throw new IllegalArgumentException();
        }

        int[] ret = null;

        try {
            // "7:05" gives {7, 5}; text with no colon or a non-numeric part throws inside this
            // block and yields {-1, -1}, while a third part such as "1:2:3" is ignored.
            String[] vals = time.split(":");
            int hour = Integer.parseInt(vals[0]);
            int min = Integer.parseInt(vals[1]);

            ret = new int[] {hour, min};
        } catch (Exception e) {
            PowerLog.logError("Utility", e.getMessage());
            ret = new int[] {-1, -1};
        }

        return ret;
    }

    // Keeps the hour within 0..99.
    public static int clampHour(int hour) {
        // Integer division makes this true only from 100 upward: 100 / 10 = 10 becomes 99, while
        // 99 / 10 = 9 is kept.
        if (hour / 10 >= 10) {
            hour = 99;
        } else if (hour < 0) {
            hour = 0;
        }
        return hour;
    }

    // Shows 59 minutes once the hour no longer fits in two digits.
    public static int clampMinute(int hour, int min) {
        // Same threshold as clampHour; below it the minute is returned unchanged, even if negative
        // or above 59.
        if (hour / 10 >= 10) {
            min = 59;
        }
        return min;
    }

    /**
     * 根据指定应用的PackageName判断指定的应用程序在系统中是否正在运行。
     * 
     * @param appPackageName 为要判断的应用程序的PackageName。
     * @return 如果该应用正在运行，返回true；否则，返回false。
     */
    public static boolean isAppRunning(String appPackageName) {

        // 检查输入参数的合法性。
        if(TextUtils.isEmpty(appPackageName)) {
            throw new IllegalArgumentException();
        }

        // Both start null so the finally block touches only what was opened, including when exec
        // itself throws.
        BufferedReader bReader = null;
        Process ps = null;

        try {

            // 使用ps命令获取系统所有的进程。
            ps = Runtime.getRuntime().exec("ps");
            bReader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            String temp;

            // 遍历所有进程。
            while ((temp = bReader.readLine()) != null) {

                // 如果某个进程的信息包含指定的PackageName，则说明对应的应用程序正在运行。
                if(temp.contains(appPackageName)) {

                    // The finally block still runs after this return, closing the reader and
                    // destroying the process.
                    return true;
                }
            }
        } catch (IOException e) {

            // An I/O failure is logged and falls through to return false.
            PowerLog.logException(e.toString());
        } finally {

            // 对输入流进行清理工作。
            if(bReader != null) {

                try {

                    bReader.close();
                } catch (IOException e) {
                }
            }

            // 结束ps进程并释放其输入、输出和错误流。
            if(ps != null) {

                ps.destroy();
            }
        }

        return false;
    }
}
