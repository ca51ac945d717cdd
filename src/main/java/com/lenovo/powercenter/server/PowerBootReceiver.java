/*
 * Reacts to shutdown, boot completion and a private restart action. On shutdown it logs the event,
 * calls updateLauncherEnableState with false and lets ClassicPhoneLauncherEntrance restore the
 * saved home preference. On boot it does the same launcher reset, starts the app's services,
 * restores the classic-mode environment and starts the recalibration service when that is
 * supported. The restart action only starts services.
 */
package com.lenovo.powercenter.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.battery.status.BatteryRecalibrateService;
import com.lenovo.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.powercenter.classicmode.tools.ClassicModeAssistor;
import com.lenovo.powercenter.utils.PowerLog;

public class PowerBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null)
            return;

        String action = intent.getAction();
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            String text = context.getString(R.string.power_log_shut_down);
            PowerLog.di(context, "PowerBootReceiver", text);
            PowerLog.d("PowerBootReceiver", "receive ACTION_SHUTDOWN");
            ClassicModeAssistor.updateLauncherEnableState(context, false);
            ClassicPhoneLauncherEntrance.restorePreferredHomeInfoIfNeeded(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            PowerLog.d("PowerBootReceiver", "receive ACTION_BOOT_COMPLETED");
            ClassicModeAssistor.updateLauncherEnableState(context, false);

            ServiceUtility.startServicesIfNeeded(context);
            ClassicPhoneLauncherEntrance.restoreEnvirementForSysReboot(context);

            String bootText = context.getString(R.string.power_log_boot);
            PowerLog.di(context, "PowerBootReceiver", bootText);

            // This step comes last, so a failure in the support check or in startService is only
            // logged after all other boot work has run.
            try {
                if (CommonUtils.isBatteryRecalibrateSupport(context)) {
                    Intent realcalibrateservice = new Intent(context, BatteryRecalibrateService.class);
                    context.startService(realcalibrateservice);
                }
            } catch (Exception ee) {
                PowerLog.e("PowerBootReceiver", "Can't start load average service", ee);
            }
        } else if ("com.lenovo.powercenter.action.RESTART_APP".equals(action)) {
            ServiceUtility.startServicesIfNeeded(context);
        }
    }
}
