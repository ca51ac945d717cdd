/*
 * Acts as a short-lived entry activity that switches to the classic launcher. It enables the
 * launcher component, starts it, runs a background thread that starts the demon, and finishes at
 * once. Static helpers let other code restore classic mode after a reboot, shut it down through
 * the demon service, or restore the default launcher. The restore paths act only when
 * ModeSettingsHelper reports classic mode as activating. Every public helper throws
 * IllegalArgumentException on a null context.
 */
package com.lenovo.powercenter.classicmode;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.classicmode.apps.ClassicModeAssistor;
import com.lenovo.powercenter.classicmode.apps.LauncherComponent;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.util2.ShellUtils;

public class ClassicPhoneLauncherEntrance extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // During a monkey run the activity finishes before anything else, so such a run never
        // switches the launcher or starts the demon.
        boolean ismonkey = ActivityManager.isUserAMonkey();
        if (ismonkey) {
            Log.i("ClassicPhoneLauncherEntrance", "ismonkey");
            finish();
            return;
        }
        // Passing the activity itself means launchEntrance does not add FLAG_ACTIVITY_NEW_TASK.
        launchEntrance(this);
        // The thread uses the application context rather than this activity, since it keeps
        // running after finish() below.
        new Thread(new Runnable() {
            public void run() {
                // Gives this worker thread a Looper, so code it calls can create a Handler on it.
                Looper.prepare();
                // Start the demon, and retry once if it has not started after a short wait
                ShellUtils.startDemon(PowerCenterApplication.getInstance().getApplicationContext());

                try {
                    // Gives the first start 500 ms to set the root flag before the check. The demon
                    // is retried at most once.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The enabled flag is read once, after the wait; if it is already true, no second
                // start happens.
                if (!SettingsManager.getInstance().settings.enabled) {
                    ShellUtils.startDemon(PowerCenterApplication.getInstance().getApplicationContext());
                }
            }
        }).start();
        // Finishing right away means this activity never shows a screen of its own and does not
        // wait for the thread.
        finish();
    }

    /**
     * Enable and launch the classic launcher component.
     *
     * @param context context
     */
    private static void launchEntrance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        ClassicModeAssistor.setLauncherEnabled(context, true);
        Intent intent = new Intent();
        intent.setComponent(LauncherComponent.LAUNCHER_COMPONENT);
        // Keeps the launched launcher out of the recent-tasks list.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, because such a context has no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 如果当前是经典模式，则恢复经典模式
     *
     * @param context 应用上下文
     */
    public static void startClassicModeIfEnabled(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // When the settings do not report classic mode as activating, the call does nothing.
        if (isClassicModeEnabled(context)) {
            // 恢复经典模式
            ClassicPhoneLauncher.restoreAfterReboot(context);
        }
    }

    /**
     * 关闭经典模式
     *
     * @param context 应用上下文
     */
    public static void stopClassicMode(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // 初始化DemonService
        ClassicPhoneLauncher.initDemonService(context);
    }

    /**
     * 当前模式是否是经典模式
     *
     * @param context 应用上下文
     * @return 当前是否是经典模式
     */
    private static boolean isClassicModeEnabled(Context context) {
        ModeSettingsHelper settings = new ModeSettingsHelper(context);
        return settings.isClassicPhoneActivating();
    }

    /**
     * Restores the default launcher through ClassicPhoneLauncher, but only while classic mode is
     * activating. In every other case it returns with no effect.
     */
    public static void startClassicModeWithSettings(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (isClassicModeEnabled(context)) {
            ClassicPhoneLauncher.restoreDefaultLauncher(context, new ModeSettingsHelper(context));
        }
    }

}
