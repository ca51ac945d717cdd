/*
 * Handles device shutdown, boot completion and an app restart action, each with its own sequence
 * of calls. On shutdown it records a log entry, disables the launcher, applies the classic mode
 * settings and leaves mode 3 if it is active. On boot it disables the launcher again, starts the
 * app's services, starts classic mode if it is enabled, logs the boot, then may start battery
 * recalibration and rebuilds the alarm list off the main thread. The restart action only starts
 * the services.
 */
package com.lenovo.powercenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.powercenter.classicmode.apps.ClassicModeAssistor;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;

public class PowerBootReceiver extends BroadcastReceiver implements Constants{
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Null inputs are dropped silently rather than thrown, since none of the branches below
        // can run without both.
        if (intent == null || context == null) return;

        String action = intent.getAction();
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            PowerLog.saveInfo(context,"PowerBootReceiver", context.getString(R.string.log_shut_down));
            PowerLog.logDebug("PowerBootReceiver", "receive ACTION_SHUTDOWN");
            ClassicModeAssistor.setLauncherEnabled(context, false);
            ClassicPhoneLauncherEntrance.startClassicModeWithSettings(context);
            ModeSettingsHelper mSettingsHelper = new ModeSettingsHelper(context);
            // Mode 3 has to be left before the device powers off
            if(mSettingsHelper.getCurrentMode() == 3){
                mSettingsHelper.exitSuperMode();
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            PowerLog.logDebug("PowerBootReceiver", "receive ACTION_BOOT_COMPLETED");
            ClassicModeAssistor.setLauncherEnabled(context, false);
            ServiceStarter.startServicesIfNeeded(context);
            ClassicPhoneLauncherEntrance.startClassicModeIfEnabled(context);
            PowerLog.saveInfo(context,"PowerBootReceiver", context.getString(R.string.log_boot_complete));
            
            // A failure in either the feature check or the service start is only logged, so the
            // alarm list setup below still runs.
            try{
            	if(DeviceFeatureUtils.isBatteryCalibrationSupported(context)){
            		Intent mIntent = new Intent(context,BatteryRecalibrateService.class);
            		context.startService(mIntent);
            	}
            }catch (Exception e) {
            	PowerLog.logErrorWithThrowable("PowerBootReceiver","Can't start load average service",e);
			}
            
            // onReceive runs on the main thread, so the alarm list setup goes to a separate
            // thread; the context parameter is final so this anonymous Runnable can use it.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    ComUtils.initAlarmListPowerOn(context);
                }
            }).start();
        } else if("com.lenovo.powercenter.action.RESTART_APP".equals(action)) {
            ServiceStarter.startServicesIfNeeded(context);
        }
    }
}
