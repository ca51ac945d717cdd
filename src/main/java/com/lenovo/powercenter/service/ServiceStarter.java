/*
 * Starts the app's background services: a core service, plus one update service for each widget
 * kind that has at least one instance placed. restartServicesIfNeeded first reads the
 * running-service list and starts only services not found in the app's own process.
 * startServicesIfNeeded starts the same set without checking what is running.
 * startServicesForWidget starts the core service and one widget service chosen by an integer code.
 * Every method rejects a null context with IllegalArgumentException, and every widget-presence
 * check goes through WidgetChecker.hasWidgetInstances.
 */
package com.lenovo.powercenter.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class ServiceStarter {

   
    /**
     * Returns without starting anything when the package name is empty. Otherwise, for each of the
     * four services, it calls startService only when the scan below did not find that service.
     */
    public static void restartServicesIfNeeded(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        Log.d("OYQX", "reStartServicesIfNeeded");
        
        String pkgName = context.getPackageName();
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);        
        // The list is capped at 100 entries. One of our services beyond the cap counts as not
        // running and gets started again. For an already running service, startService only
        // delivers another start command.
        List<RunningServiceInfo> runningServices = am.getRunningServices(100);
        
        // Each flag is set when the matching service is already running.
        boolean restartWidget     = false;
        boolean restartWidget42   = false;
        boolean restartWidget1x1   = false;
        boolean restartPowerCenter = false;
        
        for (RunningServiceInfo serviceInfo : runningServices) {
            // Entries are skipped unless their process name equals the package name, so a service
            // running under any other process name is treated as missing.
            if (!pkgName.equals(serviceInfo.process)) continue;
            
            String className = serviceInfo.service.getClassName();
            if (WidgetUpdateService.class.getName().equals(className)) {
                restartWidget = true;
            } else if (WidgetUpdateService42.class.getName().equals(className)){
                restartWidget42 = true;
            } else if (WidgetEyeKeepingUpdateService.class.getName().equals(className)) {
                restartWidget1x1 = true;
            } else if (PowerCenterService.class.getName().equals(className)) {
                restartPowerCenter = true;
            }
            
            // The scan stops early once all four services are found, since nothing more can
            // change.
            if (restartWidget && restartWidget42 && restartWidget1x1
                    && restartPowerCenter) {
                break;
            }
        }
        
        // The core service is started whenever it was not found, whether or not any widget is
        // placed.
        if (!restartPowerCenter) {
            Intent intent = new Intent(context, PowerCenterService.class);
            context.startService(intent);
        }
        
        // Both conditions must hold: for example, a service that is not running but has zero
        // placed widgets is not started.
        if(!restartWidget && WidgetChecker.hasWidgetInstances(context, WidgetProvider.class)) {
            Intent intent = new Intent(context, WidgetUpdateService.class);
            context.startService(intent);
        }
        
        if(!restartWidget42 && WidgetChecker.hasWidgetInstances(context, WidgetProvider42.class)) {
            Intent intent42 = new Intent(context, WidgetUpdateService42.class);
            context.startService(intent42);
        }
        
        if(!restartWidget1x1 && WidgetChecker.hasWidgetInstances(context, EyeKeeperWidgetProvider.class)) {
            Intent intent1x1 = new Intent(context, WidgetEyeKeepingUpdateService.class);
            context.startService(intent1x1);
        }
    }


    /**
     * Always starts the core service. Code 1 also starts WidgetUpdateService, 2 starts
     * WidgetUpdateService42 and 3 starts WidgetEyeKeepingUpdateService. Any other value starts
     * only the core service.
     */
    public static void startServicesForWidget(Context context, int whichWidget) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        Log.d("OYQX", "startServices");
        
        Intent intent = new Intent(context, PowerCenterService.class);
        context.startService(intent);

        switch (whichWidget) {
        case 1:
            Intent intent4x1 = new Intent(context, WidgetUpdateService.class);
            context.startService(intent4x1);
            break;
        case 2:
            Intent intent42 = new Intent(context, WidgetUpdateService42.class);
            context.startService(intent42);
            break;
            
        case 3:
            Intent intent1x1 = new Intent(context, WidgetEyeKeepingUpdateService.class);
            context.startService(intent1x1);
            Log.i("jdoe", "start  WidgetEyeKeepingUpdateService");
            break;
            
        default:
            break;
        }
    }

    /**
     * Does not look at running services. Calling it while the services already run just re-sends
     * start commands to them.
     */
    public static void startServicesIfNeeded(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        Log.d("OYQX", "startServicesIfNeeded");
        
        Intent intent = new Intent(context, PowerCenterService.class);
        context.startService(intent);
        
        if (WidgetChecker.hasWidgetInstances(context, WidgetProvider.class)) {
            Intent intent4x1 = new Intent(context, WidgetUpdateService.class);
            context.startService(intent4x1);
        }
        if (WidgetChecker.hasWidgetInstances(context, WidgetProvider42.class)) {
            Intent intent42 = new Intent(context, WidgetUpdateService42.class);
            context.startService(intent42);
        }
        
        if (WidgetChecker.hasWidgetInstances(context, EyeKeeperWidgetProvider.class)) {
            Intent intent1x1 = new Intent(context, WidgetEyeKeepingUpdateService.class);
            context.startService(intent1x1);
        }
    }

}
