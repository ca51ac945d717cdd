/*
 * Static helpers for the battery screens and widgets: turning remaining-time pairs into saved
 * minutes and display text, clamping hour and minute values, bucketing battery levels, reading app
 * version data from the package manager, and checking process, network and Wi-Fi state. Time
 * values travel as two-element int arrays with hours at index 0 and minutes at index 1. splitHour
 * builds such an array from text, the validate methods clamp its values, and formatTime and
 * getStringSavedTime render them through string resources. No method keeps state between calls.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.server.PowerDataLayer;
import com.lenovo.powercenter.support.EnduranceCaculator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class Utility {

    // logcat 日志的tag
    private static final String TAG = "Utility";

    /**
     * 计算当前省电时间与指定时间的差值，即当前节省的时间。
     * 
     * @param context 为访问系统环境的Context对象，不得为null。
     * @param preTime 为用以比较的前一时刻的时间，为一整型数组对象，其第一个元素为小时数，第二个元素为分钟数，允许为null。
     * @return 当前节省的时间（分钟数）。如果preTime为null，则返回0。
     */
    public static int calcuateSavedTime(Context context, int[] preTime) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }

        // 如果preTime为null，则返回0。
        if(preTime == null) {
            return 0;
        }

        // 执行EnduranceCaculator类中计算剩余时间的方法，
        EnduranceCaculator enduCalculator = new EnduranceCaculator(context);
        // The endurance calculation runs before the stored remaining time is read, the same order
        // WidgetHelper.getValidRemainTime uses when no time is stored yet. The difference is then
        // taken in minutes: current {5, 10} and preTime {4, 50} give (5 - 4) * 60 + 10 - 50 = 20.
        // A lower current time gives a negative result, which WidgetHelper.getStringSavedTime
        // turns positive.
        enduCalculator.calcBatteryLifeTime();

        // 获取当前剩余时间。
        int[] curRemainTime = PowerDataLayer.getRemainTime(context);

        // 计算当前时间与preTime的差值。
        int savedTime = ((curRemainTime[0] - preTime[0]) * 60 + curRemainTime[1] - preTime[1]);

        // 返回计算的差值。
        return savedTime;
    }

    /**
     * 将指定的时间格式化为带有时间单位的格式。
     * 
     * @param context 为访问系统环境的Context对象，不得为null。
     * @param rt_time 为要格式化的时间，为包含两个元素的整型数组。第0个元素为需要格式化的小时数，第1个元素为需要格式化的分钟数。
     * @param isDigital 为是否以数码管格式校验时间的标记。如果为真，则按数码管的格式校验；否则按普通格式校验。
     * @return 如果指定的时间中的小时数为0，则以格式化的分钟数为返回值，如果分钟数为0，则以格式化的小时数为返回值，否则以格式化的小时与分钟数之和为返回值。
     */
    public static String formatTime(Context context, int[] rt_time, boolean isDigital) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }

        // rt_time is indexed at 0 and 1 with no null or length check, so it must hold at least two
        // values.
        int hour = 0;
        int minute = 0;

        // Both branches clamp hours to 0..99. The digital branch forces minutes to 59 only when
        // the hour is 100 or more. The plain branch also caps minutes above 59 at 59 and raises
        // negative minutes to 0. For {150, 30} either branch yields 99 and 59.
        if(isDigital) {

            hour = Utility.validateDigitalHour(rt_time[0]);
            minute = Utility.validateDigitalMinute(rt_time[0], rt_time[1]);
        }
        else {

            hour = Utility.validateHour(rt_time[0]);
            minute = Utility.validateMinute(rt_time[0], rt_time[1]);
        }

        // A zero hour picks the minutes-only format even when minutes are also 0, so {0, 0} is
        // shown as zero minutes. {0, 45} gives the minutes format, {2, 0} the hours format and {2,
        // 15} the combined one.
        if(hour == 0) {

            return context.getString(R.string.format_time_minute, minute);
        }
        else if(minute == 0) {

            return context.getString(R.string.format_time_hour, hour);
        }
        else {

            return context.getString(R.string.format_time_hour_minute, hour, minute);
        }
    }

    /**
     * 获取指定的电量所对应的取整等级。
     * 
     * @param roundLevel 为指定的电池电量。
     * @return 与指定电池电量相对应的取整等级。
     */
    public static int getLevelResId(int roundLevel) {

        // Rounds a level up to the top of its band: 37 gives 40, 3 gives 5, anything below 1 gives
        // 0, 91 to 98 give 95, and 99 or more give 100. WidgetHelper.getBatteryLevelResId appends
        // the result to a drawable name, so these band values are the suffixes looked up there.
        int iRet = 0;
        if(roundLevel < 1) {

            iRet = 0;
        } else if(roundLevel <= 5) {

            iRet = 5;
        } else if(roundLevel <= 10) {

            iRet = 10;
        } else if(roundLevel <= 20) {

            iRet = 20;
        } else if(roundLevel <= 30) {

            iRet = 30;
        } else if(roundLevel <= 40) {

            iRet = 40;
        } else if(roundLevel <= 50) {

            iRet = 50;
        } else if(roundLevel <= 60) {

            iRet = 60;
        } else if(roundLevel <= 70) {

            iRet = 70;
        } else if(roundLevel <= 80) {

            iRet = 80;
        } else if(roundLevel <= 90) {

            iRet = 90;
        } else if(roundLevel <= 98) {

            iRet = 95;
        } else {

            iRet = 100;
        }

        return iRet;
    }

    /**
     * nextInt(6) returns 0 to 5, so the result is 1 to 6 minutes. WidgetHelper uses it when the
     * measured saving is 0.
     */
    public static int getRandomSavedTime() {
        Random random = new Random();
        return random.nextInt(6) + 1;
    }

    /**
     * 返回已经省电的时间（单位是分钟）的字符串。
     * 
     * @param context 为访问系统环境的Context对象，不得为null。
     * @param savedTime 当前省电时间（单位是分钟）。
     * @return 已经省电的时间（单位是分钟）。
     */
    public static String getStringSavedTime(Context context, int savedTime) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }

        // Hours and the leftover minutes are appended only when positive. 135 gives 2, the hour
        // label and a space, then 15 and the minute label. 120 leaves a trailing space after the
        // hour part. 0 or any negative value returns an empty string, because both parts then come
        // out zero or negative.
        String strSavedTime = "";

        // 省电时间以小时为单位。
        int hour = savedTime / 60;

        if(hour > 0) {

            strSavedTime += hour + context.getString(R.string.setting_low_battery_time_hour) + " ";
        }

        // 省电时间的零头以分钟为单位。
        int minute = savedTime % 60;

        if(minute > 0) {

            strSavedTime += minute + context.getString(R.string.setting_low_battery_time_min);
        }

        return strSavedTime;
    }

    /**
     * 根据当前应用的PackageName获取应用在Manifest中声明的VersionCode值。 如果获取失败，则返回0。
     * 
     * @param context 为访问系统环境的Context对象 ，不得为null。
     * @return 应用在Manifest中声明的VersionCode值。如果获取失败，则返回0。
     */
    public static int getVersionCodeInManifest(Context context) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }

        try {

            // Looks up the app's own package. If the package manager reports it as not found, the
            // exception is logged and 0 is returned.
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName,
                    32768);

            return packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            PowerLog.e(TAG, e.getMessage(), e);
        }

        return 0;
    }

    /**
     * 获取应用在Manifest中声明的VersionName值。如果获取失败，则返回空串。
     * 
     * @param context 为访问系统环境的Context对象 ，不得为null。
     * @return 应用在Manifest中声明的VersionName值。如果获取失败，则返回空串。
     */
    public static String getVersionNameInManifest(Context context) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }
        // Delegates with the app's own package name, so the same empty-string fallback applies.
        return getVersionNameInManifest(context, context.getApplicationInfo().packageName);
    }

    /**
     * 根据指定应用的PackageName获取应用在Manifest中声明的VersionName值。如果获取失败，则返回空串。
     * 
     * @param context 为访问系统环境的Context对象 ，不得为null。
     * @param pkgName 为指定应用的PackageName，不得为null或空串。
     * @return 应用在Manifest中声明的VersionName值。如果获取失败，则返回空串。
     */
    public static String getVersionNameInManifest(Context context, String pkgName) {

        // 检查输入参数的合法性。
        if(context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }

        // A package that is not installed raises NameNotFoundException, which is logged and turned
        // into an empty string rather than passed on.
        try {

            PackageInfo packInfo = context.getPackageManager().getPackageInfo(pkgName, 32768);

            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

            PowerLog.e(TAG, e.getMessage(), e);
        }

        return "";
    }

    /**
     * 如果参数等于0，返回1；如果参数等于1，返回0；否则返回-1。
     * 
     * @param data 带进行变换的参数。
     * @return 如果参数等于0，返回1；如果参数等于1，返回0；否则返回-1。
     */
    public static int inverseValue0and1(int data) {

        int ret = 0;

        switch (data) {
            case 0:
                ret = 1;
                break;
            case 1:
                ret = 0;
                break;
            default:
                ret = -1;
                break;
        }

        return ret;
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

        // Both handles start as null so the finally block can tell which of them were opened
        // before a failure.
        BufferedReader bReader = null;
        Process ps = null;

        try {

            // 使用ps命令获取系统所有的进程。
            ps = Runtime.getRuntime().exec("ps");
            // Each line of ps output is scanned in turn and matched by plain substring, so the
            // name can appear anywhere in the line. The first hit returns true; reaching the end
            // of output or an IOException gives false.
            bReader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            String temp;

            // 遍历所有进程。
            while ((temp = bReader.readLine()) != null) {

                // 如果某个进程的信息包含指定的PackageName，则说明对应的应用程序正在运行。
                if(temp.contains(appPackageName)) {

                    // Returning here still runs the finally block, so the reader is closed and the
                    // ps process destroyed on the true path too.
                    return true;
                }
            }
        } catch (IOException e) {

            PowerLog.e(TAG, e.getMessage(), e);
        } finally {

            // 对输入流进行清理工作。
            if(bReader != null) {

                try {

                    // A close failure is ignored so that the process below is still destroyed.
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

    /**
     * <p>
     * 描 述：判断网络是否可用<br>
     * </p>
     * 
     * @param aContext 上下文句柄
     * @return true 网络可用<br>
     *         false 网络不可用<br>
     */
    public static boolean isNetworkAvailable(Context aContext) {

        ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service gives false rather than an exception.
        if(cm == null) {

            return false;
        }

        NetworkInfo[] info = cm.getAllNetworkInfo();
        if(info == null) {

            return false;
        }

        // Any one network in the CONNECTED state is enough, whatever its type. CONNECTING and
        // other states do not count.
        for (NetworkInfo net : info) {

            if(net.getState() == NetworkInfo.State.CONNECTED) {

                return true;
            }
        }

        return false;
    }

    /**
     * <p>
     * 描 述：判断Wifi是否可用<br>
     * </p>
     * 
     * @param aContext 上下文句柄
     * @return true Wifi可用<br>
     *         false Wifi不可用<br>
     */
    public static boolean isWifiConnected(Context aContext) {

        ConnectivityManager connManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks only about the Wi-Fi network type and reports whether it is connected, not merely
        // switched on. WidgetHelper.isWifiEnabled checks the radio state instead.
        NetworkInfo wifiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Missing Wi-Fi network info is treated as not connected.
        if(wifiNetInfo == null) {

            return false;
        }

        return wifiNetInfo.isConnected();
    }

    /**
     * 将指定格式的时间字符串 按照':'分割，得到时间int数组。
     * 
     * @param time 指定格式的时间字符串 按照':'分割 例如12:23。
     * @return time所代表的int数组。长度为2，第一个为小时，第二个为分钟，-1表示无效时间。
     */
    public static int[] splitHour(String time) {

        // 检查输入参数的合法性。
        if(TextUtils.isEmpty(time)) {

            throw new IllegalArgumentException();
        }

        String hour = null;
        String minute = null;
        int mhour = -1;
        int mMinute = -1;
        // Fallback pair returned on any parsing failure, so callers see -1 in both slots rather
        // than a partial result.
        int[] flag = new int[] {
                -1, -1
        };
        try {

            // Fields after the second are ignored, so "12:23" and "12:23:45" both give {12, 23}.
            // "12" fails at split[1] and "ab:10" fails in parseInt; each returns {-1, -1}.
            String[] split = time.split(":");
            hour = split[0];
            mhour = Integer.parseInt(hour);
            minute = split[1];
            mMinute = Integer.parseInt(minute);

            int[] result = new int[] {
                    mhour, mMinute
            };
            return result;

        } catch (Exception e) {

            // Catching Exception covers both the out-of-range index and NumberFormatException.
            PowerLog.e(TAG, e.getMessage());
            return flag;
        }
    }

    /**
     * 规范数码管风格的小时数。
     * 
     * @param hour 要规范的小时数。
     * @return 规范后的小时数。
     */
    public static int validateDigitalHour(int hour) {

        // hour / 10 >= 10 holds exactly for hours of 100 or more, and 99 is the largest two-digit
        // value. So 123 becomes 99, and -4 (whose quotient is 0) falls to the second test and
        // becomes 0.
        if(hour / 10 >= 10) {
            hour = 99;
        } else if(hour < 0) {
            hour = 0;
        }

        return hour;
    }

    /**
     * 规范数码管风格的分钟数。
     * 
     * @param hour 与要规范的分钟数相对应的小时数。
     * @param minute 要规范的分钟数。
     * @return 规范后的分钟数。
     */
    public static int validateDigitalMinute(int hour, int minute) {

        // Minutes are forced to 59 only alongside an hour of 100 or more, giving 99:59. Otherwise
        // the minute passes through unchanged, so 75 or -3 are returned as given.
        if(hour / 10 >= 10) {
            minute = 59;
        }
        return minute;
    }

    /**
     * 校验小时，如果>99,那么按照99处理；如果<0,那么按照0处理
     */
    public static int validateHour(int value) {

        // Same clamp as validateDigitalHour, written as a direct comparison.
        if(value > 99) {
            value = 99;
        } else if(value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * 校验分钟，如果小时>99，那么按照59处理 ；如果分钟>59,则按照59处理；如果分钟<0,那么按照0处理
     */
    public static int validateMinute(int oldHour, int value) {

        // An hour above 99 forces 59 even for a valid minute, matching the 99 hour cap. (150, 10)
        // gives 59, (3, 75) gives 59 and (3, -2) gives 0.
        if(oldHour > 99 || value > 59) {
            value = 59;
        } else if(value < 0) {
            value = 0;
        }
        return value;
    }
}
