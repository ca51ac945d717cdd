/*
 * Starts the app's background services: the main PowerCenterService, a battery recalibration
 * service and two widget update services, each widget service only when its widget is placed on
 * the launcher. One entry point checks the running-service list and starts just the missing
 * services. One starts services by a numeric selector. One starts everything unconditionally,
 * relying on Android passing a repeated start request to a service that is already running.
 */
package com.lenovo.powercenter.server;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lenovo.powercenter.battery.status.BatteryRecalibrateService;
import com.lenovo.powercenter.utils.WidgetTools;
import com.lenovo.powercenter.widget.WidgetProvider;
import com.lenovo.powercenter.widget.WidgetProvider42;
import com.lenovo.powercenter.widget.WidgetUpdateService;
import com.lenovo.powercenter.widget.WidgetUpdateService42;

import java.util.List;

/** 
 * 服务管理类
 */

public class ServiceUtility {

	/** 检查后台服务是否正常运行，如果不正常则启动.
	 * @param context
	 */
	public static void reStartServicesIfNeeded(Context context) {
	    if (context == null) throw new IllegalArgumentException();
		String selfPkgName = context.getPackageName();
		if (TextUtils.isEmpty(selfPkgName)) return;
		
		boolean foundSvr = false;
		boolean foundA = false;
		boolean foundB = false;
		// 检查相关服务上否正常运行
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 100 running services are returned, so a service outside that limit counts as not
		// running and is started again.
		List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(100);
		for (ActivityManager.RunningServiceInfo appProcessInfo : runningServices) {
			// Only entries whose process name equals the package name count, that is, services
			// running in the app's default process.
			if (!selfPkgName.equals(appProcessInfo.process)) continue;
			String svrName = appProcessInfo.service.getClassName();
			if (WidgetUpdateService.class.getName().equals(svrName)) {
				foundA = true;
			}
			else if (WidgetUpdateService42.class.getName().equals(svrName)) {
				foundB = true;
			}
			else if (PowerCenterService.class.getName().equals(svrName)) {
				foundSvr = true;
			}
			// Stops scanning early once all three services have been seen.
			if (foundA && foundB && foundSvr) {
				break;
			}
		}
		// 启动没有正常运行的服务
		if (!foundSvr) {
			Intent it = new Intent(context, PowerCenterService.class);
			context.startService(it);
		}
		// A widget update service is only needed while its widget is placed, so it is left stopped
		// otherwise.
		if (!foundA && WidgetTools.isWidgetInLauncher(context, WidgetProvider.class)) {
    		Intent ix = new Intent(context, WidgetUpdateService.class);
    		context.startService(ix);
		}
		if (!foundB && WidgetTools.isWidgetInLauncher(context, WidgetProvider42.class)) {
        	Intent ix = new Intent(context, WidgetUpdateService42.class);
    		context.startService(ix);
		}
	}
	
	public static void startServices(Context ctxt, int servicesId){
		if (ctxt == null) throw new IllegalArgumentException();
		Intent itStartService = new Intent(ctxt, PowerCenterService.class);
		ctxt.startService(itStartService);
		// Selector 1 adds WidgetUpdateService and selector 2 adds WidgetUpdateService42; any other
		// value starts only PowerCenterService.
		switch (servicesId) {
		case 1: {
				Intent ix = new Intent(ctxt, WidgetUpdateService.class);
				ctxt.startService(ix);
			}
			break;
		case 2:{
				Intent ix = new Intent(ctxt, WidgetUpdateService42.class);
				ctxt.startService(ix);
			}
			break;
		default:
			break;
		}
	}
	
	/** 
	 * 当后台服务没启动时开启它们。
	 * @param ctxt
	 */
	public static void startServicesIfNeeded(Context ctxt) {
	    if (ctxt == null) throw new IllegalArgumentException();

		Intent itStartService = new Intent(ctxt, PowerCenterService.class);
		ctxt.startService(itStartService);
		Intent itBatteryRecalibrateService = new Intent(ctxt,BatteryRecalibrateService.class);
		ctxt.startService(itBatteryRecalibrateService);
		if (WidgetTools.isWidgetInLauncher(ctxt, WidgetProvider.class)) {
    		Intent ix = new Intent(ctxt, WidgetUpdateService.class);
    		ctxt.startService(ix);
		}

		if (WidgetTools.isWidgetInLauncher(ctxt, WidgetProvider42.class)) {
        	Intent ix = new Intent(ctxt, WidgetUpdateService42.class);
    		ctxt.startService(ix);
		}
	}
}
