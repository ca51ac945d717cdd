/*
 * Package-level helpers for the home screen widgets. They pick the battery-level drawable, build
 * the PendingIntent that opens the splash screen, produce saved-time text and remaining time, and
 * check whether Wi-Fi is on. They also push RemoteViews to a provider and split hours and minutes
 * into digits for a two-digit display. Remaining time uses the same {hours, minutes} arrays as
 * Utility, and the digit methods cap anything of 100 hours or more at 99:59.
 */
package com.lenovo.powercenter.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

import com.lenovo.powercenter.server.PowerDataLayer;
import com.lenovo.powercenter.support.EnduranceCaculator;
import com.lenovo.powercenter.ui.SplashActivity;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.Utility;

class WidgetHelper {

    // A Flag to verify Hour Digit,
    private static final int[] MAX_HOUR_DIGIT = new int[] {        9, 9
                                              };

    // A Flag to verify Minute Digit,
    private static final int[] MAX_MINUTE_DIGIT = new int[] {        5, 9
                                                };

    static int getBatteryLevelResId(Context context, int level) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }

        // A level of 37 becomes 40 and looks up widget_level_40; getIdentifier returns 0 when no
        // drawable has that name.
        int roundLevel = Utility.getLevelResId(level);

        return context.getResources().getIdentifier("widget_level_" + roundLevel, "drawable", context.getPackageName());
    }

    static PendingIntent getSplashPendingIntent(Context context, int requestCode, int flags) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }

        Intent intent = new Intent(context, SplashActivity.class);
        // The MAIN action and LAUNCHER category match a normal app launch, and NEW_TASK allows the
        // start from a context that is not an activity.
        intent.putExtra("fromWidget", true);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // requestCode and flags are passed through, so callers decide whether an existing
        // PendingIntent is reused or updated.
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    static String getStringSavedTime(Context context, int[] preRemainTime) {

        // calcuateSavedTime returns 0 for a null preRemainTime and is negative when the remaining
        // time has dropped.
        int saveTime = Utility.calcuateSavedTime(context, preRemainTime);

        // 确保不会出现负值或0值。
        int savedTime = Math.abs(saveTime);
        // After Math.abs, a 0 is replaced by 1 to 6 random minutes so the text is not empty. -20
        // gives "20" and the minute label; 0 gives, for example, 4 minutes.
        if (savedTime <= 0) {
            savedTime = Utility.getRandomSavedTime();
        }

        return Utility.getStringSavedTime(context, savedTime);
    }

    static int[] getValidRemainTime(Context context) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }

        int[] remainTime = PowerDataLayer.getRemainTime(context);

        // 如果剩余时间为0或null，表示剩余时间值未被设置，需要先计算剩余时间。
        if(remainTime == null || (remainTime[0] == 0 && remainTime[1] == 0)) {

            // {0, 0} is treated as not yet computed, so the calculation runs once and the value is
            // read again. The re-read value is returned as is, without a second check.
            EnduranceCaculator enduranceCaculator = new EnduranceCaculator(context);
            enduranceCaculator.calcBatteryLifeTime();
            remainTime = PowerDataLayer.getRemainTime(context);
        }

        return remainTime;
    }

    static boolean isWifiEnabled(Context context) {

        // 检查输入参数的合法性。
        if(context == null) {
            throw new IllegalArgumentException();
        }

        // Reports whether the Wi-Fi radio is switched on, whether or not it is connected; compare
        // Utility.isWifiConnected.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    static void updateWidget(Context context, RemoteViews remoteViews, Class<?> widgetProvider) {

        if(context == null) {

            throw new IllegalArgumentException();
        }

        final ComponentName componentName = new ComponentName(context, widgetProvider);
        try {

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Updates every placed instance of that provider with the same RemoteViews. A
            // RuntimeException from the widget service is logged instead of propagated.
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } catch (RuntimeException e) {

            PowerLog.e("WidgetHelper", e.getMessage(), e);
        }
    }

    /**
     * <p>
     * 描 述：校验小时字符位<br>
     * 1、如果>99,那么按照99处理<br>
     * </p>
     */
    static int[] valadateHourDigit(int lHourDigit) {

        int[] remain_hour_int = null;

        // Splits an hour into tens and units: 7 gives {0, 7} and 42 gives {4, 2}. 100 or more
        // returns the shared MAX_HOUR_DIGIT array itself, not a copy, so callers must not write
        // into it.
        if(lHourDigit / 10 >= 10) {

            remain_hour_int = MAX_HOUR_DIGIT;
        } else {

            remain_hour_int = new int[] {
                    lHourDigit / 10, lHourDigit % 10
            };
        }

        return remain_hour_int;
    }

    /**
     * <p>
     * 描 述：校验分钟字符位<br>
     * 1、如果大时>99，那么按照59处理 <br>
     * </p>
     */
    static int[] valadateMinuteDigit(int lHourDigit, int lMinuteDigit) {

        int[] remain_minute_int = null;

        // The cap depends on the hour, not the minute. Hour 150 returns the shared
        // MAX_MINUTE_DIGIT array {5, 9}, which must not be modified. Otherwise minute 7 gives {0,
        // 7}, and minute 75 gives {7, 5} unchanged.
        if(lHourDigit / 10 >= 10) {

            remain_minute_int = MAX_MINUTE_DIGIT;
        } else {

            remain_minute_int = new int[] {
                    lMinuteDigit / 10, lMinuteDigit % 10
            };
        }

        return remain_minute_int;
    }
}
