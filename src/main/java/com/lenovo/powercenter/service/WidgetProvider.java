/*
 * Handles home-screen widget lifecycle callbacks. When the first widget is enabled it logs,
 * reports the add through StatsReporter and starts the widget services. Each update starts them
 * again, and onDisabled stops WidgetUpdateService.
 */
package com.lenovo.powercenter.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.util.PowerLog;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Removing the last 4x1 widget stops WidgetUpdateService.
        context.stopService(new Intent(context, WidgetUpdateService.class));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        PowerLog.logDebug("WidgetProvider", "WidgetProvider onEnabled");
        StatsReporter.getInstance().reportWidgetAddMode3();
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // onUpdate makes the same call, so the services are requested again on every update, not
        // only when the first widget appears.
        ServiceStarter.startServicesForWidget(context, 1);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        PowerLog.logDebug("WidgetProvider", "WidgetProvider onUpdate");
        if (context == null) {
            throw new IllegalArgumentException();
        }
        ServiceStarter.startServicesForWidget(context, 1);
    }
}
