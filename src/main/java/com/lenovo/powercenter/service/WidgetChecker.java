/*
 * Reports whether the launcher holds at least one widget instance bound to the given provider
 * class, by asking AppWidgetManager for the instance ids registered under that component.
 */
package com.lenovo.powercenter.service;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class WidgetChecker {

    /**
     * @return false if there is not any instance in launcher, otherwise true.
     */
    public static boolean hasWidgetInstances(Context context, Class<?> cls) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        ComponentName thisWidget = new ComponentName(context, cls);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        
        int[] grantedWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // A null or zero-length id array both mean no instance.
        return grantedWidgetIds != null && grantedWidgetIds.length > 0;
    }

   
}
