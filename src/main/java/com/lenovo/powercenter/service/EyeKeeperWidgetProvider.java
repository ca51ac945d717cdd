/*
 * Ties eye-keeper widget lifecycle events to services. When the first widget is enabled and on
 * each update, ServiceStarter.startServicesForWidget is called with 3. When the last widget is
 * disabled, WidgetEyeKeepingUpdateService is stopped.
 */
package com.lenovo.powercenter.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class EyeKeeperWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		context.stopService(new Intent(context, WidgetEyeKeepingUpdateService.class));
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		ServiceStarter.startServicesForWidget(context, 3);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		ServiceStarter.startServicesForWidget(context, 3);
	}
}
