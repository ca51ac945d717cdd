/*
 * Reports whether the home screen holds any widget instance of a given provider class, by asking
 * AppWidgetManager for the ids bound to that component.
 */
package com.lenovo.powercenter.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * This class is widget view helper for some methods
 */
public class WidgetTools {
    
    public static boolean isWidgetInLauncher(Context context, Class<?> clsType) {
        
        //check parameter
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        ComponentName cn = new ComponentName(context, clsType);
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(cn);
        
        // A null or empty id array both mean no placed widget; one or more ids gives true.
        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            return false;
        }
        return true;
        
    }

}
