/*
 * Widget provider that starts its background services through ServiceUtility.startServices with
 * argument 2 when the first widget is added and on every update, and stops WidgetUpdateService42
 * when the last widget is removed.
 */
package com.lenovo.powercenter.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.lenovo.powercenter.server.ServiceUtility;
import com.lenovo.powercenter.utils.PowerLog;

public class WidgetProvider42 extends AppWidgetProvider {

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		context.stopService(new Intent(context, WidgetUpdateService42.class));
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		PowerLog.d("WidgetProvider42", "WidgetProvider42 onEnabled");
		// Checked after the super call; a null context throws before any service is started.
		if (context == null) {
			throw new IllegalArgumentException();
		}
		ServiceUtility.startServices(context, 2);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		PowerLog.d("WidgetProvider42", "WidgetProvider42 onUpdate");
		if (context == null) {
			throw new IllegalArgumentException();
		}
		ServiceUtility.startServices(context, 2);
	}
}
