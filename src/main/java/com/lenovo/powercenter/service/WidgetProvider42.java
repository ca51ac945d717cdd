/*
 * App widget provider that ties the widget's lifecycle to background services. Adding the first
 * instance reports a statistic and starts the services, each update repeats the start call, and
 * removing the last instance stops WidgetUpdateService42.
 */
package com.lenovo.powercenter.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.util.PowerLog;

public class WidgetProvider42 extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        context.stopService(new Intent(context, WidgetUpdateService42.class));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        PowerLog.logDebug("WidgetProvider42","WidgetProvider42 onEnabled");
        StatsReporter.getInstance().reportWidgetAddMode5();
        // The check comes after super, logging and the report, so those still run before a null
        // context is rejected with IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        ServiceStarter.startServicesForWidget(context, 2);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        PowerLog.logDebug("WidgetProvider42","WidgetProvider42 onUpdate");
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // This repeats the start call from onEnabled, so every widget update, periodic or forced,
        // asks ServiceStarter again.
        ServiceStarter.startServicesForWidget(context, 2);
    }
}
