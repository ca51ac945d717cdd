/*
 * Static helpers for widget code: building the PendingIntent that opens SplashActivity with the
 * extra fromWidget=true, turning a stored remaining-time pair into saved-time text, reading Wi-Fi
 * state and pushing RemoteViews to every instance of a provider. getSavedTime and formatSavedTime
 * work as a pair: the first yields the pair that the second passes to Utility.getMinutesSince.
 */
package com.lenovo.powercenter.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

import com.lenovo.powercenter.settings.BatteryLifeEstimator;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.ui.SplashActivity;

class WidgetHelper extends DataSet {
    
    private static final int[] defaultStartTime = { 9, 9 };
    private static final int[] defaultEndTime = { 5, 9 };

    static PendingIntent createLauncherPendingIntent(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("fromWidget",true);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
        int flags = 0;
        // Request code 0 with flags 0 means repeated calls match the same PendingIntent. Intent
        // matching ignores extras, and with no update flag an existing one is returned unchanged.
        return PendingIntent.getActivity(context, 0, intent, flags);
    }


    static String formatSavedTime(Context context, int[] preTime) {
        int saveTime = Utility.getMinutesSince(context,preTime);
        // The sign is dropped, so -15 and 15 both give 15 minutes. When the difference is 0, the
        // value from Utility.randomOneToSix is used instead, so the text never shows zero.
        int min = Math.abs(saveTime);
        if(min <= 0){
            min = Utility.randomOneToSix();
        }
        return Utility.formatSavedTime(context, min);
    }

    static int[] getSavedTime(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        int[] pre = RemainTimeHelper.getRecordTimeRemain(context);
        // A null pair, or one with both entries 0, triggers saveEstimate(2) and a second read. The
        // second result is returned as is, even if it is still null or zero.
        if (pre == null || (pre[0]==0&&pre[1]==0)) {
            new BatteryLifeEstimator(context).saveEstimate(2);
            pre = RemainTimeHelper.getRecordTimeRemain(context);
        }
        
        return pre;
    }



    static boolean isWifiEnabled(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    static void updateWidget(Context context, RemoteViews remoteViews,  Class<?> cls) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        ComponentName componentName = new ComponentName(context, cls);
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Runtime exceptions from the update are logged and swallowed, so one failed refresh
            // never propagates to the caller.
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } catch (RuntimeException e) {
            PowerLog.logErrorWithThrowable("WidgetHelper", e.getMessage(), e);
        }
    }
}
