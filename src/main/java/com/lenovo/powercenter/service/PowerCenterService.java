/*
 * Runs as a foreground service that reacts to device events and applies power-saving behaviour.
 * One SystemEventReceiver, six settings observers, a phone call listener and a reflected app-state
 * proxy feed events in. Follow-up work goes either to ServiceHandler message codes on the main
 * thread or to a single-thread executor, so screen-off and user-present work runs in arrival
 * order. Fields shared across these paths include the cached wifi and SIM flags, the pending
 * intents (null means no alarm is armed), the eye filter holder and the static full-charge flag.
 * onCreate must build every helper before the receivers can deliver, and onDestroy releases each
 * registration and alarm that onCreate or later events created.
 */
package com.lenovo.powercenter.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.bubble.BubbleUtity;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.util.PowerConfig;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.BatteryLifeEstimator;
import com.lenovo.powercenter.settings.ChargeTimeEstimator;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.EnduranceSmartCalculator;
import com.lenovo.powercenter.settings.EyeKeeperPopupView;
import com.lenovo.powercenter.settings.FeatureHelper;
import com.lenovo.powercenter.settings.FrameworkHelper;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.SettingsHelper;
import com.lenovo.powercenter.settings.SmartBrightness;
import com.lenovo.powercenter.settings.TimeoutController;
import com.lenovo.powercenter.settings.TimerSwitcher;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.settings.WindowUtils;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.alarm.AbnormalAlarmChecker;
import com.lenovo.powercenter.alarm.ScreenModeController;
import com.lenovo.powercenter.network.SmartNetSettings;
import com.lenovo.powercenter.network.NetWakeUpController;
import com.lenovo.powercenter.network.NetworkShutDownUtils;
import com.lenovo.powercenter.network.SmartNetController;
import com.lenovo.powercenter.upgrade.CpuFreqStrategy;
import com.lenovo.powercenter.upgrade.CpuFreqUtils;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;
import com.lenovo.powercenter.upgrade.SettingObserver;
import com.lenovo.powercenter.upgrade.SettingUtils;
import com.lenovo.powercenter.upgrade.UpgradeManager;
import com.lenovo.powercenter.utils.AppCleanManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PowerCenterService extends BaseService {
    /**
     * Only isEyeExcludedAppForeground reads this list. When the top task belongs to one of these
     * packages, the message-50 loop turns the eye keeper off for the time being.
     */
    private final static String[] installerPackages = {
            "com.android.packageinstaller"
    };
    /**
     * Its screen-event hooks run only while settingsManager reports the network switch on. Every
     * call to it is guarded by that check.
     */
    private NetworkShutDownUtils networkController = null;
    private NetWakeUpController smartNetManager;
    private ExecutorService executor;

    /**
     * Last wifi and telephony-service states seen. handleWifiState and handleServiceState compare
     * against them so that update broadcasts go out only on a real change. updateWifiState sets
     * both on each non-null start command; until then both are false.
     */
    private boolean wifiEnabled;
    private boolean simOn;
    private WindowManager windowManager = null;

    private Context context = null;
    private SettingObserver autoBrightnessObserver = null;

    private SystemEventReceiver eyeReceiver = null;

    private ModeSettingsHelper settingsManager;
    private SettingsHelper airplaneManager;

    /**
     * A null pending intent means no alarm of that kind is armed. The cancel helpers null them
     * after cancelling, so cancelling twice does nothing.
     */
    private PendingIntent modeStopIntent = null;
    private PendingIntent clearAppIntent = null;
    private PendingIntent abnormalCheckIntent = null;
    /**
     * Holds the start intent of the alarm monitor service while it runs after screen-off.
     * stopAlarmMonitor stops it and clears the field.
     */
    private Intent alarmMonitorIntent = null;
    private ServiceHandler serviceHandler = null;

    private SettingObserver dataObserver = null;
    private SettingObserver rotateObserver;
    private SettingObserver vibrateObserver = null;

    private SharedPreferences settingsPrefs = null;
    private SharedPreferences recordPrefs = null;
    private SharedPreferences sharedPrefs = null;

    private TelephonyManager telephonyManager = null;
    private PhoneStateListener callStateListener = null;

    /**
     * Together with modeStopIntent, onStartCommand checks this. If either is null, the timing
     * switch is started again.
     */
    private PendingIntent startModeIntent = null;

    private ChargeTimeEstimator chargeHelper = null;
    private EnduranceSmartCalculator batteryStateHelper = null;
    private BatteryLifeEstimator broadcastSender = null;
    private SettingObserver timeoutObserver = null;
    private SettingObserver brightnessObserver = null;
    /**
     * CPU core count, read once. Zero means not yet read, so shouldRunExtraCheck queries
     * CpuFreqUtils until it gets a non-zero count.
     */
    private int cachedValue = 0;
    private SmartBrightness smartPowerHelper = null;
    private DownloadReceiver downloadReceiver = null;
    /**
     * Backs the dynamic proxy for the framework listener interface built in
     * registerAppStateListener. Every method of that interface lands here whatever its name. The
     * first argument is taken as a package name and passed to onPackageChanged only when it is
     * non-empty and eyeKeeperEnabled is true. Every method returns null.
     */
    private InvocationHandler appStateHandler = new InvocationHandler() {

        @Override
        public Object invoke(Object arg0, Method mtd, Object[] arg2)
                throws Throwable {
            if (arg0 != null && arg2 != null) {
                Log.d("CenterService", "InvocationHandler.Object:"
                        + arg0.getClass().getName() + " started");
                Log.d("CenterService", "InvocationHandler.Method:"
                        + mtd.getName() + " started");
                Log.d("CenterService", "InvocationHandler.arg2[0]:"
                        + arg2[0] + " started");

                if (arg2[0] != null && !arg2[0].equals("") && eyeKeeperEnabled) {
                    /* eye keeper start */
                    final String packageName = arg2[0].toString();
                    Log.i("eyeHandler", "packagename=" + packageName);
                    onPackageChanged(packageName);
                }
            }
            return null;
        }
    };

    private View dialogView = null;
    private PowerNotificationManager notificationHelper = null;
    private EyeKeeperPopupView popupManager;
    /**
     * True until the eye popup has been shown once. After that, showEyePopup also checks the
     * stored "other_eyelight_pop" value in the private preferences and stays silent when it is 0.
     */
    private boolean popupFirstShow = true;
    /**
     * Set in onCreate: false when "eye_no_remind" is 1, otherwise true. It gates both routes into
     * onPackageChanged: the proxy callback and the resume-activity broadcast.
     */
    private boolean eyeKeeperEnabled = true;

    /**
     * Wraps the same ServiceHandler instance. Message 50 posted or removed through it uses the
     * same queue as serviceHandler.
     */
    private HandlerHolder eyeHandlerHolder;

    private PackageAddRemovedReceiver packageReceiver;

    private AlarmManager alarmManager = null;
    private AppCleanManager cacheCleaner = null;
    private AbnormalAlarmChecker abnormalChecker = null;
    private PowerManager powerManager = null;
    private ScreenState screenState = null;

    // 滤屏
    private FilterViewHolder filterViewHolder;
    private View screenFilterView = null;
    /**
     * Static, so it survives a re-created service in the same process. Set when the full-charge
     * notification is shown and cleared on ACTION_POWER_DISCONNECTED, so that notification appears
     * at most once per plug-in.
     */
    private static boolean batteryFullHandled = false;
    /**
     * clearFilterFlag sets this to false just before registerSettingsObservers reads it in
     * onCreate. The rotation observer then watches the standard accelerometer-rotation setting
     * unless the flag is true at that moment.
     */
    public  static boolean smartRotationEnabled = false;
    /**
     * Set in onCreate and nulled in onDestroy. getBubbleInstance returns null outside the
     * service's lifetime.
     */
    private static BubbleUtity bubble = null;

    public static BubbleUtity getBubbleInstance() {
        return bubble;
    }

    /**
     * Records the package as "current_pkg_name" before any check. Only a non-empty name for which
     * ComUtils.handlePopupForPackage returns true goes on. The ambient-darkness check then runs on
     * an AsyncTask worker, and showEyeAlert runs in onPostExecute on the main thread with that
     * result. The "" passed to execute is ignored by doInBackground.
     */
    private void onPackageChanged(final String packageName) {

        SharedPreferences sp = getSharedPreferences(
                "lenovopower_share", Context.MODE_APPEND);
        ComUtils.putStringPref(sp.edit(), "current_pkg_name", packageName);

        if (packageName != null
                && !"".equals(packageName)) {

            if (ComUtils.handlePopupForPackage(context, packageName)) {

                new AsyncTask<String, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(String... params) {

                        return ComUtils
                                .isEnvironmentDark(context);
                    }

                    @Override
                    protected void onPostExecute(final Boolean result) {

                        ComUtils.showEyeAlert(context,
                                packageName, result);
                    }
                }.execute("");
            }

        }
    }

    private void resetScreenOnState() {
    }

    /**
     * Called on every screen-on, but acts only from hour 6 through hour 17, since hours below 6 or
     * above 17 return at once. The day key joins year, zero-based month and day of month with no
     * separators. The first daytime screen-on for a new key sends the NOTICLICK broadcast when the
     * eye keeper is stored as on (1). The key is written on every daytime call, so each key causes
     * at most one broadcast.
     */
    private void scheduleEyeReminder() {
        // Turns the eye keeper off once a day during daytime hours
        Time t = new Time();
        t.setToNow();

        int hour = t.hour;
        if(hour < 6 || hour > 17) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("lenovopower_share", Context.MODE_APPEND);
        String date = String.valueOf(t.year) + String.valueOf(t.month)
                + String.valueOf(t.monthDay);
        if (!sp.getString("close_eye", "").equals(date)) {
            int openOrClose = (Integer) ComUtils.getPref(context,
                    "other_eyelight", 0);

            if (1 == openOrClose) {
                Intent intent = new Intent(
                        "com.lenovo.powercenter.action.ACTION_EYES_KEEPER_NOTICLICK");
                // The service's own SystemEventReceiver handles this action. There the stored
                // value 1 leads to the popup being dismissed and the eye setting saved as 0.
                sendBroadcast(intent);

                Log.i("eyeTrace", "hour=" + hour + "===close eye");
            }
        }

        sp.edit().putString("close_eye", date).commit();

    }

    /**
     * status true shows the popup, false dismisses it. Nothing happens at all unless
     * "other_eyelight_pop" from ComUtils.getPref is 1 (its default). When shown, the status bar is
     * collapsed, a notification is posted, and message 81 is scheduled to dismiss the popup after
     * 10 seconds. Any earlier 81 is removed first, so a second show restarts the 10-second timer.
     */
    private void showEyePopup(boolean status) {
        boolean popValuestatus = false;
        int popValue = (Integer) ComUtils.getPref(this,
                "other_eyelight_pop", 1);
        if (popValue == 1) {
            popValuestatus = true;
        } else {
            popValuestatus = false;
        }

        if (popValuestatus) {
            if (!popupFirstShow) {// 只弹一次
                int popvalue = context.getSharedPreferences(
                        "lenovopower_share", Context.MODE_PRIVATE).getInt(
                        "other_eyelight_pop", 1);
                if (popvalue == 0) {// "不再提示开启护眼模式"选中
                    return;
                }
            }

            if (status) {
                PowerLog.logIfEnabled("smart_tip ",
                        "OpenEye.IF show EYEKEEPER pop window in notification"
                                + " < popValuestatus=" + popValuestatus + " |> ");

                ComUtils.collapseStatusBar(context);
                notificationHelper.showNotification(getResources().getString(
                        R.string.eye_notification_content));

                popupManager.show();
                popupFirstShow = false;
                serviceHandler.removeMessages(81);
                serviceHandler.sendEmptyMessageDelayed(81, 10 * 1000);

            } else {

                PowerLog.logIfEnabled("smart_tip ",
                        "CloseEye.rm window");
                popupManager.dismiss();
            }
        }
    }

    /**
     * Runs on screen-on. The network controller call goes to a separate thread, while the wifi,
     * Bluetooth and GPS timeout re-arming runs on the receiver thread. Each radio is re-armed and
     * checked only when its cut feature is enabled.
     */
    private void restoreSavedRadios() {
        screenState.setState(ScreenState.STATE_UNLOCK);

        new Thread(new Runnable() {

            @Override
            public void run() {
                if (settingsManager.isNetworkSwitchOn()) {
                    networkController.onScreenLock();
                }
            }
        }).start();

        boolean isCurWifiSaveChecked = settingsManager.isWifiCutEnabled();
        if (isCurWifiSaveChecked) {
            TimeoutController.getInstance().enableWifi(context);
            TimeoutController.getInstance().checkWifi();
        }

        boolean isCurBTchecked = settingsManager.isBluetoothCutEnabled();
        if (isCurBTchecked) {
            TimeoutController.getInstance().enableBluetooth(context);
            TimeoutController.getInstance().checkBluetooth();

        }

        boolean isCurGPSchecked = settingsManager.isGpsCutEnabled();
        if (isCurGPSchecked) {
            TimeoutController.getInstance().enableGps(context);
            TimeoutController.getInstance().checkGps();

        }

    }

    /**
     * Runs on the single-thread executor, so it never overlaps a user-present task and runs in the
     * order the broadcasts arrived.
     */
    private void handleScreenOffAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleScreenOff();
                if (settingsManager.isNetworkSwitchOn()) {
                    networkController.onLockScreenEvent();
                }

            }
        });
    }

    /**
     * Undoes what operateScreenOff set up, on the executor. It restarts smart brightness when
     * enabled, re-enables auto backlight, restores the network, stops the alarm monitor service
     * and cancels the abnormal-check and clear-app alarms. The remaining steps run on the receiver
     * thread.
     */
    private void handleUserPresent() {
        screenState.setState(ScreenState.STATE_LOCK);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PowerLog.logDebug("CenterService", "executeScreenUnlockMethodInThread");
                if (SettingsManager.getInstance().settings.enabled) {
                    smartPowerHelper.startSmartBrightness(PowerCenterService.this);
                }
                SettingUtils.enableAutoBacklight(PowerCenterService.this);
                restoreNetworkOnUnlock();
                switchAlarmMonitor(false);
                scheduleAbnormalOrClear(false);
                toggleClearApp(false);
                if (settingsManager.isNetworkSwitchOn()) {
                    networkController.onScreenUnlock();
                }
            }
        });

        if (settingsManager.isAppClearOn()) {
            cacheCleaner.cleanInBackground(context);
        }
        // The same two conditions, mode 3 and app clear on, make scheduleAbnormalCheck skip arming
        // its alarm. finishCheck is therefore called only on the path where a check could have
        // been armed.
        if (settingsManager.getCurrentMode() != 3
                && !settingsManager.isAppClearOn()
                && settingsManager.isOtherNotiAlertOn(PowerCenterService.this)) {
            abnormalChecker.finishCheck();
        }
        startExtraCheckThread();
    }

    /**
     * The loop is started (message 50 in 2 seconds) when the temporary-change flag is set or the
     * keeper is on (1). Otherwise pending checks are removed. The flag check comes first, so the
     * loop keeps running after message 50 itself turned the keeper off. That lets it switch the
     * keeper back on once the excluded app leaves the foreground.
     */
    private void updateEyeKeeperState(int eyekeeper) {
        PowerLog.logIfEnabled("Eye protection ", "Function switch status-----" + eyekeeper);
        boolean tempClosed = settingsManager.isEyeKeeperTempChanged();
        PowerLog.logIfEnabled("Eye protection ", "Did daemon executed shutting down operation?-----" + tempClosed);
        if (tempClosed) {
            eyeHandlerHolder.handler.sendEmptyMessageDelayed(50, 2 * 1000);
            PowerLog.logIfEnabled("Eye protection ", "ReSend eye listener Message");
        } else if (eyekeeper == 1) {
            eyeHandlerHolder.handler.sendEmptyMessageDelayed(50, 2 * 1000);
            PowerLog.logIfEnabled("Eye protection ", "StartSend eye listener Message");
        } else {
            eyeHandlerHolder.handler.removeMessages(50);
            PowerLog.logIfEnabled("Eye protection ", "StopSend eye listener Message");
        }
    }

    private void refreshModeUi() {
        refreshUi(6);
        notificationHelper.updateIfNeeded(5);
    }

    /**
     * Looks only at the top task. Any exception, such as an empty task list or a denied call, is
     * caught and gives false, so the eye keeper is left alone.
     */
    private boolean isEyeExcludedAppForeground() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo topRunningTask = manager.getRunningTasks(1).get(0);
            ComponentName cn = topRunningTask.topActivity;
            String packageName = cn.getPackageName();
            if (packageName != null) {
                for (String anEyekeeperlist : installerPackages) {
                    if (packageName.equals(anEyekeeperlist)) {
                        PowerLog.logIfEnabled("Eye protection ", "Detect application exception---------------------" + anEyekeeperlist);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns no binder, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private void clearFilterFlag() {
        smartRotationEnabled = false;
    }

    /**
     * Order matters. serviceHandler must exist before the settings observers and eyeHandlerHolder
     * use it. eyeHandlerHolder must exist before restoreEyeKeeper posts message 50. The receiver
     * registered here delivers on the main thread, so nothing reaches it until onCreate returns
     * and executor is set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PowerLog.logDebug("CenterService", "onCreate ");
        // Promotes the service to the foreground with notification id 2007 before any other setup.
        startForeground(2007, PowerNotificationManager.buildLaunchNotification(this));
        this.context = this;
        // Takes the context just assigned above and does its shell work on its own thread, so
        // onCreate does not wait for it.
        initDataCache(context);
        networkController = new NetworkShutDownUtils(context);
        screenState = new ScreenState();
        settingsManager = new ModeSettingsHelper(this);
        airplaneManager = new SettingsHelper(this);
        smartNetManager = new NetWakeUpController(this);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        settingsPrefs = getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
        recordPrefs = getSharedPreferences("recordPrefs", Context.MODE_PRIVATE);
        sharedPrefs = getSharedPreferences("lenovopower_share", Context.MODE_APPEND);
        powerManager = FrameworkHelper.getPowerManager(this);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        filterViewHolder = new FilterViewHolder(new View(this));
        notificationHelper = PowerNotificationManager.getInstance();
        serviceHandler = new ServiceHandler();
        chargeHelper = new ChargeTimeEstimator(this);
        broadcastSender = new BatteryLifeEstimator(this);
        batteryStateHelper = new EnduranceSmartCalculator(this);
        eyeReceiver = new SystemEventReceiver();

        // Must come before registerSettingsObservers, which reads smartRotationEnabled to choose
        // the rotation setting to watch.
        clearFilterFlag();
        registerReceiver(eyeReceiver, buildActionFilter());
        registerClearAppReceiver();
        registerSettingsObservers();

        // 注册App状态监听广播，只关心屏蔽软件
        registerAppStateListener();
        // 注册包卸载广播，检测护眼模式应用卸载操作
        packageReceiver = new PackageAddRemovedReceiver();
        registerReceiver(packageReceiver, PackageAddRemovedReceiver.buildIntentFilter());

        callStateListener = new CallStateListener();
        // Only onCallStateChanged is overridden, so service-state callbacks reach the default
        // handler.
        telephonyManager.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE
                        | PhoneStateListener.LISTEN_SERVICE_STATE);
        smartPowerHelper = SmartBrightness.getInstance();
        if (SettingsManager.getInstance().settings.enabled) {
            smartPowerHelper.startSmartBrightness(this);
        }
        SettingUtils.enableAutoBacklight(this);
        cacheCleaner = new AppCleanManager(context);
        abnormalChecker = new AbnormalAlarmChecker(context);

        // A separate controller from smartNetManager. It only applies the stored wakeup setting
        // once, enabling network wakeup or stopping it.
        final NetWakeUpController mResponseManager = new NetWakeUpController(
                context);
        boolean netwakeupCon = settingsManager.isWakeupSmartOn();
        if (netwakeupCon) {
            mResponseManager.setWakeUpEnabled(true);

        } else {
            mResponseManager.stopNetWakeUp();
        }
        // Built after serviceHandler and before restoreEyeKeeper, which may post message 50
        // through it.
        eyeHandlerHolder = new HandlerHolder(serviceHandler);
        restoreEyeKeeper();
        executor = Executors.newSingleThreadExecutor();
        popupManager = new EyeKeeperPopupView(this, serviceHandler);
        SharedPreferences sp = getSharedPreferences(
                "lenovopower_share", Context.MODE_APPEND);
        // Each write takes its own editor. The entry and screen-on timing values start from 0 at
        // each creation of the service.
        ComUtils.putBooleanPref(sp.edit(),
                "smart_brightness_no_remind", true);
        ComUtils.putLongPref(sp.edit(), "entry_time", 0l);
        ComUtils.putLongPref(sp.edit(), "screen_on_time", 0l);
        ComUtils.putLongPref(sp.edit(), "screen_on_duration", 0l);
        eyeKeeperEnabled = sp.getInt("eye_no_remind", 0) == 1 ? false : true;

        // The floating bubble shows while its shortcut switch is on.
        bubble = new BubbleUtity(getApplicationContext());
        // The floating view is created only when no bubble is shown yet and the shortcut switch is
        // on. onDestroy checks the same two conditions before closing it.
        if (!BubbleUtity.isBubbleShown() && new ModeSettings(this).getShortcutSwitchOn()) {
            bubble.createFloatView();
        }
    }

    // Registers a proxy with the hidden framework AppStateListener via reflection
    public void registerAppStateListener() {
        Log.d("CenterService", "PowerCenterService.registerAppStateListerner");
        ActivityManager activity_intance = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        Class<?> actitvity_class = activity_intance.getClass();
        List<String> list = ComUtils.getWhiteList("eye_keep_popup_show");
        try {
            Class<?> clazz = Class.forName("android.app.AppStateListener");

            Object proxy = Proxy.newProxyInstance(actitvity_class.getClassLoader(),
                    new Class[]{clazz}, appStateHandler);
            Class<?>[] partypes = {ArrayList.class, clazz};

            Method registerAppStateListerner = actitvity_class.getDeclaredMethod("registerAppStateListerner",
                    partypes);
            registerAppStateListerner.setAccessible(true);

            registerAppStateListerner.invoke(activity_intance, list,
                    proxy);
        } catch (ClassNotFoundException e) {
            Log.d("CenterService",
                    "setAlarmStatus.IllegalArgumentException", e);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.d("CenterService",
                    "setAlarmStatus.IllegalArgumentException", e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.d("CenterService", "setAlarmStatus.IllegalAccessException", e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.d("CenterService",
                    "setAlarmStatus.InvocationTargetException", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("CenterService",
                    "setAlarmStatus.InvocationTargetException", e);
            e.printStackTrace();
        }
    }

    /**
     * Reverses onCreate: receivers, observers, alarms, the call listener, the overlay, the eye
     * loop, the executor, cleaners and brightness. Each step checks its field, so the null fields
     * from a partial creation are skipped. executor.shutdown lets any queued screen task finish.
     * Smart brightness is stopped only while its setting is enabled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eyeReceiver != null) {
            unregisterReceiver(eyeReceiver);
            eyeReceiver = null;
        }
        unregisterSettingsObservers();

        unregisterDownloadReceiver();
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        cancelModeAlarms();
        cancelClearAppAlarm();
        // Resets the shared battery state and drops the singleton, so a new service instance
        // begins with fresh level, status and plug values.
        BatteryInfo.getInstance().reset();
        BatteryInfo.resetInstance();
        removeScreenViews();
        if (telephonyManager != null && callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
        }
        if (filterViewHolder != null && filterViewHolder.added) {
            windowManager.removeView(filterViewHolder.view);
            filterViewHolder.added = false;
        }
        if (eyeHandlerHolder != null) {
            eyeHandlerHolder.handler.removeMessages(50);
        }
        if (executor != null) {
            executor.shutdown();
        }
        if (cacheCleaner != null) {
            cacheCleaner.stopClean(context);
        }
        if (abnormalChecker != null) {
            abnormalChecker.stop();
        }
        if (SettingsManager.getInstance().settings.enabled && smartPowerHelper != null) {
            smartPowerHelper.stopSmartBrightness(this);
            smartPowerHelper = null;
        }
        if (BubbleUtity.isBubbleShown() && new ModeSettings(this).getShortcutSwitchOn()) {
            bubble.closeFloatView();
        }
        // Nulled whether or not the view was closed, so getBubbleInstance returns null after
        // destruction.
        bubble = null;
        PowerLog.logDebug("CenterService", "onDestroy");
    }

    /**
     * Looper.prepare gives the thread a looper, so code run there can create Handlers. The shell
     * work runs a second time after a 500 ms pause when the SettingsManager flag is still off.
     */
    private void initDataCache(final Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                ShellUtils.execute(context);
                try {
                    Thread.sleep(500l);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (!SettingsManager.getInstance().settings.enabled) {
                    ShellUtils.execute(context);
                }
            }
        }).start();
    }

    /**
     * Re-applies the stored eye filter on creation: on only when "other_eyelight" is exactly 1, at
     * the stored level (default 50). The check loop is touched only when notifications are on.
     */
    private void restoreEyeKeeper() {
        int openOrClose = (Integer) ComUtils.getPref(this,
                "other_eyelight", 0);
        int eyekeepervalue = (Integer) ComUtils.getPref(this,
                "other_eyelight_value", 50);
        PowerLog.logIfEnabled("Eye protection ", "PowerCenterService EyeKeeper Status=" + openOrClose + "|Value="
                + eyekeepervalue);
        setEyeFilter(openOrClose == 1 ? 1 : 0, eyekeepervalue);

        boolean notiCon = settingsManager.isNotificationOn();
        if (notiCon) {
            settingsManager.setNotificationOn(true);
            updateEyeKeeperState(openOrClose);

        }

    }

    /**
     * A null intent, as in a sticky restart, skips all refreshing. Otherwise the cached radio
     * states are refreshed, timing alarms are rebuilt if either pending intent is missing, and cut
     * settings are applied again. The literal 1 is START_STICKY, both as the flags passed to super
     * and as the return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            updateWifiState();
            if (startModeIntent == null || modeStopIntent == null) {
                settingsManager.startTimingSwitch();
            }
            final ModeSettingsHelper mManager = new ModeSettingsHelper(context);
            mManager.applyCutSettings();

            return super.onStartCommand(intent, 1, startId);
        }
        return 1;
    }

    /**
     * ctrlStatus 0 means off and any other value means on. Four cases: not added and on adds the
     * overlay; not added and off does nothing; added and off removes it; added and on changes the
     * level through message 40. When removing while the stored setting is 0, today's date key is
     * saved as "eye_close_time".
     */
    public void setEyeFilter(int ctrlStatus, int progress) {
        if (filterViewHolder == null) {
            // Guards against calls before onCreate has built the holder. The holder is created
            // early in onCreate, before restoreEyeKeeper calls this.
            throw new IllegalArgumentException("eyeKeeperView is null");
        }
        if (!this.filterViewHolder.added) {
            PowerLog.logIfEnabled("Eye protection ", "screen filter has not been added;status is=" + ctrlStatus
                    + "|0 will be return,1 will add filter");

            if (ctrlStatus != 0) {
                showFilterView(progress);
            }
        } else {
            PowerLog.logIfEnabled("Eye protection ", "screen filter has been added;status is=" + ctrlStatus
                    + "|0 will be remove,1 will update alpha");
            if (ctrlStatus == 0) {

                windowManager.removeView(filterViewHolder.view);
                filterViewHolder.added = false;
                SharedPreferences sp = context
                        .getSharedPreferences("lenovopower_share",
                                Context.MODE_APPEND);

                int openOrClose = sp.getInt("other_eyelight", 0);

                if (openOrClose == 0) {
                    ComUtils.putStringPref(sp.edit(),
                            "eye_close_time", ComUtils.getTodayDateKey());
                }
            } else {
                sendFilterProgress(progress);
            }
        }
    }

    /**
     * Sends the level to message 40 so the background drawable changes on the handler's thread.
     * That handler case throws if the overlay was removed before the message ran.
     */
    private void sendFilterProgress(int progress) {
        Message ms = new Message();
        ms.what = 40;
        ms.arg1 = progress;
        serviceHandler.sendMessage(ms);
    }

    /**
     * The height from dp25ToPixels is replaced by -1 (MATCH_PARENT) and the type by
     * TYPE_SYSTEM_OVERLAY, so the full-screen tint covers the status bar. The view is made
     * non-interactive before it is added.
     */
    @SuppressWarnings("deprecation")
    private void showFilterView(int progressValue) {
        PowerLog.logIfEnabled("Eye protection ", "showFilterView |" + progressValue);
        int statusBarHeight = ComUtils.dp25ToPixels(context);
        WindowManager.LayoutParams showParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, statusBarHeight,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        showParams.height = -1;
        showParams.windowAnimations = android.R.style.Animation_Toast;
        showParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        showParams.gravity = 56;
        ComUtils.setViewInteractive(filterViewHolder.view, false);
        filterViewHolder.view.setBackgroundDrawable(
                ComUtils.createEyeProtectDrawable(progressValue));
        windowManager.addView(filterViewHolder.view, showParams);
        // Set only after addView returns. If addView throws, the flag stays false and a later call
        // tries again.
        filterViewHolder.added = true;
    }

    /**
     * The same cancel-then-null pattern as the other alarm helpers, so onDestroy and unlock can
     * call it whether or not an alarm is armed.
     */
    private void cancelClearAppAlarm() {
        if (clearAppIntent != null) {
            alarmManager.cancel(clearAppIntent);
            clearAppIntent = null;
        }
    }

    private void cancelAbnormalCheckAlarm() {
        if (abnormalCheckIntent != null) {
            alarmManager.cancel(abnormalCheckIntent);
            abnormalCheckIntent = null;
        }
    }

    /**
     * Stops the monitor service only if this instance started it since the last stop.
     */
    private void stopAlarmMonitor() {
        if (alarmMonitorIntent != null) {
            stopService(alarmMonitorIntent);
            alarmMonitorIntent = null;
        }
    }

    /**
     * Cancels both the start and stop timing alarms and always removes notification 2001.
     */
    private void cancelModeAlarms() {
        if (startModeIntent != null) {
            alarmManager.cancel(startModeIntent);
            startModeIntent = null;
        }
        if (modeStopIntent != null) {
            alarmManager.cancel(modeStopIntent);
            modeStopIntent = null;
        }
        notificationHelper.cancelNotification(2001);
    }

    /**
     * Every action the SystemEventReceiver may see is registered on this one filter, and the
     * receiver tells them apart by comparing the action string. Adding a handler there needs a
     * matching addAction here, or the broadcast never arrives.
     */
    private IntentFilter buildActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction("com.lenovo.powercenter.MODE_ALARM_BEGIN_TIMING");
        filter.addAction("com.lenovo.powercenter.MODE_ALARM_END_TIMING");
        filter.addAction("com.lenovo.powercenter.MODE_ALARM_TIMING_START");
        filter.addAction("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP");
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("com.lenovo.powercenter.powertime_refresh");
        filter.addAction("com.lenovo.powercenter.SILENT_DOWNLOAD");
        filter.addAction("com.lenovo.powercenter.SMART_REFRESH_UI");
        filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction("android.intent.action.DATA_DEFAULT_SIM");
        filter.addAction("android.intent.action.SERVICE_STATE");
        filter.addAction("com.lenovo.powercenter.DISABLE_NETWORK");
        filter.addAction("com.lenovo.powercenter.CLEAR_APP");
        filter.addAction("com.lenovo.powercenter.ABNORMAL_CHECK");
        filter.addAction("com.lenovo.powercenter.CLEAR_WAKELOCK");
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction("com.lenovo.powercenter.SCREEN_SAVER_CLOSED");

        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        filter.addAction("action_screen_off_network_wifi");
        filter.addAction("action_screen_off_network_gprs");
        filter.addAction("com.lenovo.action.BACKGROUND_DATA");
        filter.addAction("action_net_smart_open");
        filter.addAction("action_net_smart_storebeforerun");
        filter.addAction("ACTION_RESET_POWERSERVICE");
        filter.addAction("action_net_smart_during");
        filter.addAction("action_net_smart_closenet");
        filter.addAction("action_net_smart_shutdown");
        filter.addAction("action_net_smart_timing");

        filter.addAction("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE");
        filter.addAction("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
        filter.addAction("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_NOTICLICK");
        filter.addAction("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_REVERT");
        filter.addAction("action_themecenter_themechange_launcher");
        filter.addAction("action.boardcast.resume.activity.info");
        filter.addAction("com.lenovo.powercenter.action.EYE_ALERT_CHECK");
        filter.addAction("com.lenovo.powercenter.intent.action.CLASSIC_SERVICE_STATUS_CHANGE");
        filter.addAction("com.lenovo.powercenter.action.simulatepower");

        return filter;
    }

    /**
     * Posted as message 9. The CPU strategy runs on a fresh thread so the handler thread is not
     * blocked.
     */
    private void runBackgroundTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CpuFreqStrategy.modulateCpu(PowerCenterService.this);
            }
        }).start();
    }

    /**
     * Refreshes both cached flags from the live system state before change detection compares
     * against them.
     */
    private void updateWifiState() {
        final WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiEnabled = manager.isWifiEnabled();
        simOn = settingsManager.isTelephonyServiceOn();
    }

    /**
     * True only when smart CPU modulation is on, the SettingsManager flag is on and the device has
     * more than one core. On one core it stays false, even though the core count is not cached as
     * zero.
     */
    private boolean shouldRunExtraCheck() {
        boolean mCpuModulationSmartCon = settingsManager.isCpuModulationSmartOn();
        boolean mIsScreenOn = SettingsManager.getInstance().settings.enabled;
        boolean mCpuThreadCountMoreThanOne = false;
        if (mCpuModulationSmartCon && mIsScreenOn)
        {
            if (cachedValue == 0) {
                cachedValue = CpuFreqUtils.getCoreCount();
            }
            mCpuThreadCountMoreThanOne = cachedValue > 1 ? true : false;
        }
        return mCpuThreadCountMoreThanOne;
    }

    /**
     * Runs on screen-on and after each real battery change. It marks the app factor enabled,
     * refreshes the notification and tells the UI the battery state changed.
     */
    private void resetAppFactor() {
        SharedPreferences.Editor editor = recordPrefs.edit();
        ComUtils.putIntPref(editor, "app_factor_enable", 1);
        notificationHelper.updateIfNeeded(7);
        sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_BATTERY_STATE"));
    }

    /**
     * The estimate is saved on every call. The charge-stop work, which clears the plug type,
     * removes charging notification 2003 and notifies chargeHelper, runs only while BatteryInfo
     * still reports charging. Clearing the plug type to 0 also makes the next plug-in count as a
     * change in handleBatteryChanged.
     */
    private void handleChargingState(int status) {
        broadcastSender
                .saveEstimate(7);

        if (BatteryInfo.getInstance().isChargingNow()) {
            BatteryInfo.getInstance().setPlugged(0);

            notificationHelper.cancelNotification(2003);

            chargeHelper.onChargeStop(status);
        }
    }

    /**
     * Called only for non-charging statuses, because handleBatteryChanged sends status 2
     * elsewhere. Discharging and not-charging end any charge session and start consumption
     * tracking. Full also updates the charge level, stops consumption tracking and may post the
     * full notification.
     */
    private void handleBatteryStatus(int status) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                handleChargingState(status);
                batteryStateHelper.startConsume();
                batteryStateHelper.recordConsumeChange();
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                chargeHelper.onLevelChanged();
                handleChargingState(status);
                if (BatteryInfo.getInstance().isFullyCharged() && !batteryFullHandled) {

                    SharedPreferences preferenceScreenOff = getSharedPreferences("batteryFullRe", MODE_PRIVATE);
                    int mIsbatteryFullRe = preferenceScreenOff.getInt(
                            "isbatteryFullRe", 0);
                    Log.d("batteryFull", "isbatteryFullRe:" + mIsbatteryFullRe);
                    // Four conditions must all hold for the full notification: fully charged, not
                    // yet handled, the "isbatteryFullRe" preference is 1, and it is night time.
                    // Message 2 then removes notification 2002 two seconds later.
                    if (mIsbatteryFullRe == 1 && ComUtils.isInNightTime()) {
                        Log.d("batteryFull", "isbatteryFullRe==1");
                        batteryFullHandled = true;
                        notificationHelper.showChargingCompletedNotification(context);
                        serviceHandler.sendEmptyMessageDelayed(2, 2 * 1000);
                        chargeHelper.onChargeFull();

                    }
                }
                batteryStateHelper.stopConsume();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the executor thread after screen-off. The wifi and data state is backed up first.
     * ScreenModeController is deactivated when its mode is 2 and activated otherwise. The alarm
     * monitor service is started, then app cleanup and the abnormal check are armed. Brightness
     * and backlight automation stop last.
     */
    private void operateScreenOff() {
        PowerLog.logDebug("CenterService", "operateScreenOff");

        settingsManager.backupWifiDataState();

        final ScreenModeController pm = ScreenModeController.getInstance(context);
        if (2 == pm.getMode()) {
            pm.deactivate();
        } else {
            pm.activate();
        }

        switchAlarmMonitor(true);

        clearBackgroundApps();

        scheduleBluetoothAlarm();

        PowerLog.logIfEnabled("Intelligent application _ Alarm ", "响应锁屏");
        if (SettingsManager.getInstance().settings.enabled) {
            smartPowerHelper.stopSmartBrightness(this);
        }
        SettingUtils.disableAutoBacklight(this);

        settingsManager.applyBlockScreenOn(this);

        settingsManager.cleanupIfNotRequired(this);

    }

    /**
     * Arms the abnormal check only while the other-notification alert is on. scheduleAbnormalCheck
     * can still decline.
     */
    private void scheduleBluetoothAlarm() {
        if (settingsManager.isOtherNotiAlertOn(PowerCenterService.this)) {
            scheduleAbnormalOrClear(true);
        }
    }

    private void restoreNetworkOnUnlock() {
        if (settingsManager.isNetworkSwitchOn()) {
            networkController.onScreenUnlock();
        }
    }

    /**
     * Called only while charging. A new plug type, or a charge that has just begun, starts the
     * charge session and shows the charging notification. Message 1 removes notification 2003 two
     * seconds later.
     */
    private void handleBatteryIntent(int chargeType,
                                     boolean isChargeTypeChanged) {
        if (isChargeTypeChanged || BatteryInfo.getInstance().isJustStartedCharging()) {
            chargeHelper.onChargeStart(chargeType);
            notificationHelper.showChargingNotification(this);

            serviceHandler.sendEmptyMessageDelayed(1, 2 * 1000);

        }
    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
     * reach DownloadReceiver.
     */
    private void registerClearAppReceiver() {
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lenovo.powercenter.action.DOWNLOAD_APP_FROM_SUS");
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver,
                                            filter);
    }

    /**
     * Each observer is built with serviceHandler and a code that has a case in ServiceHandler: 36
     * mobile data, 31 brightness, 34 haptic feedback, 35 rotation, 37 screen timeout, 32
     * brightness mode. Every registration passes false for descendants, so only the exact setting
     * URI is watched.
     */
    private void registerSettingsObservers() {
        final Uri dataUri = Settings.Secure
                .getUriFor("mobile_data");
        final Uri brightnessUri = Settings.System
                .getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        final Uri vibratorUri = Settings.System
                .getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
        Uri rotateUri = Settings.System
                .getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        final Uri timeoutUri = Settings.System
                .getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
        final Uri autoBrightnessUri = Settings.System
                .getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
        Uri smartrotateUri=null;
        if(smartRotationEnabled) {
            final String SCREEN_SMART_ROTATION = "screen_smart_rotation";
            smartrotateUri = Settings.System
                    .getUriFor(SCREEN_SMART_ROTATION);
        }

        dataObserver = new SettingObserver(serviceHandler, 36);
        brightnessObserver = new SettingObserver(serviceHandler, 31);
        vibrateObserver = new SettingObserver(serviceHandler,
                34);
        rotateObserver = new SettingObserver(serviceHandler, 35);
        timeoutObserver = new SettingObserver(serviceHandler, 37);
        autoBrightnessObserver = new SettingObserver(serviceHandler, 32);

        getContentResolver().registerContentObserver(dataUri, false, dataObserver);
        getContentResolver().registerContentObserver(brightnessUri, false, brightnessObserver);
        getContentResolver().registerContentObserver(vibratorUri, false, vibrateObserver);

        // Only one of the two rotation URIs is watched, chosen by the static flag as it stands at
        // this moment.
        if(smartRotationEnabled){
            getContentResolver().registerContentObserver(smartrotateUri, false, rotateObserver);
        }else{
            getContentResolver().registerContentObserver(rotateUri, false, rotateObserver);
        }
        getContentResolver().registerContentObserver(timeoutUri, false, timeoutObserver);
        getContentResolver().registerContentObserver(autoBrightnessUri, false, autoBrightnessObserver);

    }

    /**
     * Removes the screen filter view and the timing dialog if present, and nulls each so a later
     * call does nothing.
     */
    private void removeScreenViews() {
        if (screenFilterView != null) {
            WindowUtils.removeWindowView(this, screenFilterView);
            screenFilterView = null;
        }
        if (dialogView != null) {
            WindowUtils.removeWindowView(this, dialogView);
            dialogView = null;
        }
    }

    /**
     * The UPDATE_SIM_STATE broadcast carries whether airplane mode is on. Leaving airplane mode
     * while the current mode is 101 restores the timer backup without resetting the timer.
     */
    private void handleAirplaneMode() {
        broadcastSender.saveEstimate(11);
        Boolean isInAirplane = airplaneManager.getAirplaneState() == 1;
        Intent airpModeIntent = new Intent("com.lenovo.powercenter.UPDATE_SIM_STATE");
        airpModeIntent.putExtra("sim_state", isInAirplane);
        sendBroadcast(airpModeIntent);
        if (!isInAirplane && settingsManager.getCurrentMode() == 101) {
            settingsManager.restoreTimerBackup(false);
        }
        notificationHelper.updateIfNeeded(9);
    }

    /**
     * The level comes first from the charge counter when available, then from the intent's "level"
     * extra, then from the stored value. Work runs only when the plug type changed, or the level,
     * status or charger state differs from what is stored. Example: stored level 50 and status 3,
     * then an intent with level 51 and status 3 counts as a change; the same 50 and 3 again does
     * nothing.
     */
    private void handleBatteryChanged(Intent intent) {
        if (intent != null) {
            Log.i("CenterService", "Raw level data " + intent.getIntExtra("level", -101));
        }
        BatteryInfo info = BatteryInfo.getInstance();
        int currentLevel = info.getLevel();
        if (info.isChargeCounterAvailable()) {
            currentLevel = info.readChargeCounter();
        } else if (intent != null) {
            currentLevel = intent.getIntExtra("level", currentLevel);
        }
        int status = 0;
        if (intent != null) {
            // With no intent the status stays 0. An intent without the extra yields 1. Neither
            // equals 2 (charging), so both go to handleBatteryStatus.
            status = intent.getIntExtra("status", 1);
        }
        int chargeType = 0;
        boolean isChargeTypeChanged = false;
        boolean isChargingState = status == 2;
        int isCurrentFastCharging = 0;
        if (intent != null) {
            isCurrentFastCharging = intent.getIntExtra("charger_state", 0);
        }
        int lastIsFastCharging = info.getChargerState();
        // The charger state and plug type are stored only while charging. Example: plugged 1 while
        // the stored plug is 0 sets isChargeTypeChanged and stores 1, so the charging notification
        // appears once. A later intent with plug 1 is not a change.
        if (isChargingState) {
            if (lastIsFastCharging != isCurrentFastCharging) {
                info.setChargerState(isCurrentFastCharging);
            }
            chargeType = intent.getIntExtra("plugged", 0);
            if (chargeType != 0 && chargeType != info.getPlugged()) {
                isChargeTypeChanged = true;
                info.setPlugged(chargeType);
            }
        }
        boolean isSameLevelStatus = info.getLevel() == currentLevel && info.getStatus() == status;
        boolean isSameChargeType = lastIsFastCharging == isCurrentFastCharging;
        if (isChargeTypeChanged || !isSameLevelStatus || !isSameChargeType) {
            // When isAlmostFullConnected returns true, the stored level is kept while the status
            // is still updated. validLevel then reads the kept value.
            if (!info.isAlmostFullConnected(currentLevel)) {
                info.setLevel(currentLevel);
            }
            info.setStatus(status);
            int validLevel = info.getLevel();
            batteryStateHelper.setLevel(validLevel);
            chargeHelper.updateBattery(validLevel, intent.getIntExtra("voltage", 0));
            if (isChargingState) {
                handleBatteryIntent(chargeType, isChargeTypeChanged);
                chargeHelper.onLevelChanged();
                batteryStateHelper.stopConsume();
            } else {
                handleBatteryStatus(status);
            }
            resetAppFactor();
        }
    }

    /**
     * Holds a final reference to the handler so the eye loop code always uses the handler passed
     * at construction.
     */
    private static final class HandlerHolder {
        final Handler handler;

        private HandlerHolder(Handler mHandler) {
            this.handler = mHandler;
        }
    }

    /**
     * The view is final and reused for every show. added starts false and is set only by
     * showFilterView and cleared wherever the view is removed.
     */
    private static final class FilterViewHolder {
        boolean added = false;
        final View view;

        private FilterViewHolder(View mView) {
            added = false;
            this.view = mView;
        }
    }

    /**
     * Built with the no-argument Handler constructor in onCreate, which runs on the main thread,
     * so every case below runs on the main thread. Codes come from the settings observers, the
     * charging paths, the eye features, the timing dialog and the network-change broadcast.
     */
    @SuppressLint("CommitPrefEdits")
    private final class ServiceHandler extends Handler {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Cases 1 to 3 remove notifications 2003, 2002 and 2005. The charging paths
                // schedule 1 and 2 two seconds after posting.
                case 1:
                    notificationHelper.cancelNotification(2003);
                    break;
                case 2:
                    notificationHelper.cancelNotification(2002);
                    break;
                case 3:
                    notificationHelper.cancelNotification(2005);
                    break;
                case 9:
                    runBackgroundTask();
                    break;
                // Sent by CallStateListener when a call ends after a timing switch was put off
                // during the call.
                case 14:
                    startTargetMode2();
                    break;
                // Sent by CallStateListener when a call ends with a low-power switch pending. The
                // mode starts only if the conditions still hold.
                case 15: {
                    ModeSettings lowPower = new ModeSettings(context);
                    if (lowPower.isMeetPowerLowMode()) {
                        lowPower.startPowerLowMode(true);
                    }
                    break;
                }
                case 31:
                    sendBroadcast(
                            new Intent("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE"));

                    broadcastSender
                            .saveEstimate(16);
                    break;
                case 32:
                    sendBroadcast(new Intent(
                            "com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE"));
                    broadcastSender
                            .saveEstimate(16);
                    break;
                // Fires 20 seconds after onTimingStart shows the dialog. If the dialog is still
                // up, the target mode is applied as if accepted. A button click nulls dialogView
                // first, so a late message does nothing.
                case 33:
                    if (dialogView != null) {
                        startTargetMode2();
                        WindowUtils.removeWindowView(PowerCenterService.this, dialogView);
                        dialogView = null;
                    }
                    break;
                case 34:
                    sendBroadcast(
                            new Intent("com.lenovo.powercenter.UPDATE_VIRATOR_STATE"));
                    break;
                case 35:
                    sendBroadcast(
                            new Intent("com.lenovo.powercenter.UPDATE_ROTATE_STATE"));
                    break;
                case 36:
                    sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_DATA_STATE"));
                    broadcastSender
                            .saveEstimate(5);
                    break;
                case 37:
                    sendBroadcast(new Intent(
                            "com.lenovo.powercenter.UPDATE_TIMEOUT_STATE"));
                    break;
                // Both checks throw rather than skip. The overlay must still be added when the
                // message is handled, not only when it was sent.
                case 40:
                    if (!filterViewHolder.added) {
                        throw new IllegalArgumentException("mFilterView has not been touched,can't be changed");
                    }
                    if (filterViewHolder.view == null) {
                        throw new IllegalArgumentException("mFilterView's view is null,can't be changed");
                    }
                    filterViewHolder.view.setBackgroundDrawable(
                            ComUtils.createEyeProtectDrawable(msg.arg1));
                    break;
                // The eye check loop. It first removes any other pending 50, so only one chain
                // exists, then reposts itself every 2 seconds. An excluded app in front turns the
                // keeper off and sets the temporary flag. Once that app is gone and the stored
                // value is still 0, the keeper is switched back on and the flag cleared. Each
                // switch is sent as an EYES_KEEPER_CHANGE broadcast that this service's receiver
                // applies.
                case 50:// 程序运行前台与否

                {
                    eyeHandlerHolder.handler.removeMessages(50);
                    PowerLog.logIfEnabled("Eye protection ", "****************************Application testing****************************");

                    if (isEyeExcludedAppForeground()) {
                        SharedPreferences sp = getSharedPreferences(
                                "lenovopower_share",
                                Context.MODE_APPEND);
                        ComUtils.putIntPref(sp.edit(),
                                "other_eyelight", 0);
                        settingsManager.setEyeKeeperTempChanged(true);
                        Intent sendIntent = new Intent(
                                "com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE");
                        sendIntent.putExtra("intent_eyekeeper_status",
                                0);
                        sendBroadcast(sendIntent);
                        PowerLog.logIfEnabled("Eye protection ", "EyeKeeper find app,reset mInstallerChecker.isClosedEye to true ");
                    } else {
                        int status = (Integer) ComUtils.getPref(context,
                                "other_eyelight", 0);
                        PowerLog.logIfEnabled("Eye protection ", "Eye Keeper ctrl =" + status);
                        boolean tempClosed = settingsManager
                                .isEyeKeeperTempChanged();
                        PowerLog.logIfEnabled("Eye protection ", "has been closed? =" + tempClosed);
                        if (status == 0 && tempClosed) {
                            PowerLog.logIfEnabled("Eye protection ", "****************restore****************************");
                            SharedPreferences sp = getSharedPreferences(
                                    "lenovopower_share",
                                    Context.MODE_APPEND);
                            ComUtils.putIntPref(sp.edit(),
                                    "other_eyelight", 1);
                            Intent sendIntent = new Intent(
                                    "com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE");
                            sendIntent
                                    .putExtra("intent_eyekeeper_status", 1);
                            sendBroadcast(sendIntent);
                            settingsManager.setEyeKeeperTempChanged(false);
                            PowerLog.logIfEnabled("Eye protection ", "EyeKeeper Revert in checking,setEyeKeeperTempClosed to false ");
                        }
                    }
                    PowerLog.logIfEnabled("Eye protection ", "****************************CHECK AGAIN****************************");
                    eyeHandlerHolder.handler.sendEmptyMessageDelayed(50, 2 * 1000);

                    break;
                }
                // arg1 is the level. The on or off value comes from the stored setting, so the
                // level changes without toggling the filter.
                case 80: {
                    int eyekeepervalue = msg.arg1;
                    Log.i("eyeTrace", "value=" + eyekeepervalue);
                    int openOrClose = (Integer) ComUtils.getPref(
                            PowerCenterService.this,
                            "other_eyelight", 0);
                    setEyeFilter(openOrClose, eyekeepervalue);
                    break;
                }
                // Ends the 10-second display started in showEyePopup.
                case 81: {
                    popupManager.dismiss();
                    break;
                }
                case 1212:
                    notificationHelper.cancelNotification(2001);
                    break;
                // Upgrade check, queued 20 seconds after a network-state broadcast while wifi is
                // connected. It is dropped when the network feature is disabled, when wifi is no
                // longer connected, or when an update is already running. Each qualifying
                // broadcast queues another message, and the running-update check keeps them from
                // starting twice.
                case 2000: {

                    boolean enabled = FeatureHelper.FeaturePrefs
                            .isEnabledValue(FeatureHelper.FeaturePrefs
                                    .getFeatureInt(context, "enable_network"));
                    if (!enabled) {
                        PowerLog.logIfEnabled("update ", "upgrading: network feature = "
                                + enabled);
                        break;
                    }

                    if (Utility.isWifiConnected(context)
                            && !UpgradeManager.isUpdateStarted()) {
                        UpgradeManager.checkUpdate(context,
                                2);
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * STATE_LOCK is 1 and STATE_UNLOCK is 0, and the state starts as STATE_LOCK. isLocked compares
     * against STATE_UNLOCK, so it returns true after restoreSavedRadios (screen-on) and false
     * after handleUserPresent.
     */
    private final class ScreenState {

        public final static int STATE_LOCK = 1;
        public final static int STATE_UNLOCK = 0;

        private int state = STATE_LOCK;

        public boolean isLocked() {
            return state == STATE_UNLOCK;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * The eye, mode, battery and screen actions are tested first and each returns at once.
     * Everything else falls through to one else-if chain. An exception thrown here propagates,
     * except in the battery branch, which catches everything.
     */
    private final class SystemEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Replaces the popup with a new instance and returns before any other branch is tried,
            // so this action never reaches the later locale branch.
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                popupManager = new EyeKeeperPopupView(
                        PowerCenterService.this, serviceHandler);
                return;
            }
            if ("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_REVERT".equals(action)) {
                boolean tempclosed = settingsManager.isEyeKeeperTempChanged();
                PowerLog.logIfEnabled("Eye protection ", "-------package intalled service restart getEyeKeeperTempClosed()-----------" + tempclosed);
                if (tempclosed) {
                    eyeHandlerHolder.handler.sendEmptyMessage(50);
                }
                return;
            }
            // The stored value is the state before the toggle. Stored 1 dismisses the popup and
            // saves 0 with the level; any other value shows the popup and saves 1. The temporary
            // flag is cleared first, so the message-50 loop will not revert the user's choice.
            if ("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_NOTICLICK".equals(action)) {
                int openOrClose = (Integer) ComUtils.getPref(context,
                        "other_eyelight", 0);
                int openOrCloseValue = (Integer) ComUtils.getPref(context,
                        "other_eyelight_value", 50);

                // 1 on 0 off
                boolean clickstatus = true;
                if (openOrClose != 1) {
                    clickstatus = true;
                } else {
                    clickstatus = false;
                }
                PowerLog.logIfEnabled("Eye protection ", "EyeKeeper changed in notification,reset mInstallerChecker.isClosedEye to false ");
                settingsManager.setEyeKeeperTempChanged(false);
                showEyePopup(clickstatus);

                // Sets this static flag only when turning off while ComUtils reports a brightness
                // switch pending.
                if (openOrClose == 1 && ComUtils.brightnessSwitchPending) {
                    ComUtils.eyeKeeperClosedManually = true;
                }
                notificationHelper.saveEyeProtection(
                        openOrClose == 1 ? 0 : 1, openOrCloseValue);
                return;
            }

            if ("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE".equals(action)) {
                refreshModeUi();

                return;
            }
            // Applies an on or off change from anywhere in the app. Missing extras throw, and that
            // is not caught here. A value of 0 or a missing value falls back to the stored level,
            // default 50. Example: status 1 with no value adds the overlay at the stored level and
            // restarts the 2-second check loop.
            if ("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE".equals(action)) {
                // open or close
                Bundle mBundle = intent.getExtras();
                if (mBundle == null) {
                    throw new IllegalArgumentException(
                            "mBundle in Service is null");
                }
                int eyekeeper = mBundle
                        .getInt("intent_eyekeeper_status");

                int eyekeepervalue = mBundle
                        .getInt("intent_eyekeeper_value");
                if (eyekeepervalue == 0) {
                    eyekeepervalue = (Integer) ComUtils.getPref(context,
                            "other_eyelight_value", 50);
                }
                PowerLog.logIfEnabled("Eye protection ", "EyeKeeper changed ");
                PowerLog.logIfEnabled("Eye protection ", "eye keeper status is " + (eyekeeper == 1 ? "OPEN" : "CLOSED"));
                setEyeFilter(eyekeeper, eyekeepervalue);
                notificationHelper.updateIfNeeded(2);
                // open , check monitor
                updateEyeKeeperState(eyekeeper);

                // Causes this same receiver to save estimate 3 and refresh the remaining-time UI
                // through the SMART_REFRESH_UI branch.
                context.sendBroadcast(new Intent(
                        "com.lenovo.powercenter.SMART_REFRESH_UI"));
                return;
            }

            // The simulate action takes the same path as a real battery broadcast. Any exception
            // from that processing is printed and swallowed, so one bad intent does not stop the
            // receiver.
            if ("com.lenovo.powercenter.action.simulatepower".equals(action)
                    || Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                try {
                    PowerLog.logIfEnabled("notification ", "ACTION=" + action);
                    handleBatteryChanged(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // The screen-on duration is added up at once on the receiver thread. The heavier
            // screen-off work is queued on the executor.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ComUtils.accumulateScreenOnDuration(ctx);
                handleScreenOffAsync();
                return;
            }
            // The order is: reset the app factor, record the screen-on time, restore radios, reset
            // screen state, then the daily eye reminder check.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                PowerLog.logDebug("CenterService", "ActionScreenOn");
                resetAppFactor();
                ComUtils.recordScreenOnTime(ctx);
                restoreSavedRadios();
                resetScreenOnState();
                scheduleEyeReminder();
                return;
            }
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                PowerLog.logDebug("CenterService", "ActionUserPresent");
                handleUserPresent();

                return;
            } else if ("action_screen_off_network_wifi".equals(action)) {
                if (!powerManager.isScreenOn() && settingsManager.isNetworkSwitchOn()) {
                    networkController.onWifiCloseAlarm(intent);
                }

            } else if ("action_screen_off_network_gprs".equals(action)) {
                if (!powerManager.isScreenOn() && settingsManager.isNetworkSwitchOn()) {
                    networkController.onDataCloseAlarm(intent);
                }

            } else if ("com.lenovo.powercenter.MODE_ALARM_BEGIN_TIMING".equals(action)) {

                PowerLog.logIfEnabled("Timing mode switch ", "Receive to reset radio");
                resetTimingMode();
            } else if ("com.lenovo.powercenter.MODE_ALARM_END_TIMING".equals(action)) {

                cancelModeAlarms();
            } else if ("com.lenovo.powercenter.MODE_ALARM_TIMING_START".equals(action)) {

                PowerLog.logIfEnabled("Timing mode switch ", "Clock switching time to start");
                onTimingStart();
            } else if ("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP".equals(action)) {
                PowerLog.logIfEnabled("Timing mode switch ", "Receive timed switch over to start the recovery, restoration, and resetting the timer");
                restoreAfterTimedMode();
            } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
                    .equals(action)) {

                handleDownloadComplete();

            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {

                PowerLog.logIfEnabled("Timing mode switch ", "onReceiver Intent.ACTION_TIME_CHANGED");
                settingsManager.startTimingSwitch();

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent
                        .getIntExtra(
                                WifiManager.EXTRA_WIFI_STATE,
                                0);
                handleWifiState(state);
                return;
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                if (Utility.isWifiConnected(ctx)) {
                    serviceHandler.sendEmptyMessageDelayed(
                            2000, 20 * 1000);
                }
                handleNetworkChange(intent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                handleBluetoothState(intent
                        .getIntExtra(
                                BluetoothAdapter.EXTRA_STATE,
                                0));

            } else if ("com.lenovo.powercenter.powertime_refresh".equals(action)) {
                refreshUi(4);
                notificationHelper.updateIfNeeded(3);
            } else if ("com.lenovo.powercenter.SMART_REFRESH_UI".equals(action)) {
                broadcastSender
                        .saveEstimate(3);

                refreshUi(5);
                notificationHelper.updateIfNeeded(4);
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                broadcastSender
                        .saveEstimate(4);
                sendBroadcast(new Intent(
                        "com.lenovo.powercenter.UPDATE_GPS_STATE"));
                boolean isCurGPSchecked = settingsManager.isGpsCutEnabled();
                if (isCurGPSchecked) {
                    TimeoutController.getInstance().enableGps(context);
                }
            } else if ("com.android.sync.SYNC_CONN_STATUS_CHANGED"
                    .equals(action)) {
                broadcastSender
                        .saveEstimate(5);

                sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_SYNC_STATE"));
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                handleAirplaneMode();
            } else if ("android.intent.action.DATA_DEFAULT_SIM".equals(action)) {
                long simid = intent.getLongExtra("simid", 0);
                if (simid != 0) {
                    ComUtils.putLongPref(settingsPrefs.edit(),
                            "dataSubscriberId", simid);

                }
            } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
                int state = intent.getIntExtra("state",
                        0);
                handleServiceState(state);

            } else if ("com.lenovo.powercenter.DISABLE_NETWORK".equals(action)) {

            } else if ("com.lenovo.powercenter.CLEAR_APP".equals(action)) {
                PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "receive clean broadcast:start clean type is (0)");
                cacheCleaner.startClean(context,
                        0);

            } else if ("com.lenovo.powercenter.ABNORMAL_CHECK".equals(action)) {

                PowerLog.logIfEnabled("abnormal ", "receive Abnormal check");
                abnormalChecker.start();

            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                PowerLog.logDebug("CenterService", "ACTION_POWER_DISCONNECTED");
                // Unplugging re-arms the once-per-charge full notification.
                batteryFullHandled = false;
                BatteryInfo.getInstance().setConnected(false);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                PowerLog.logDebug("CenterService", "ACTION_POWER_CONNECTED");
                BatteryInfo.getInstance().setConnected(true);
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {

            } else if ("com.lenovo.action.BACKGROUND_DATA".equals(action)) {
                SettingUtils.updateFeatureEnabler(
                        PowerCenterService.this);
            } else if ("action_net_smart_timing".equals(action)) { // 在启动的服务中，准备到达开始时间了
                PowerLog.logIfEnabled("Timing networking ", "Smart networking startup, prepares to StartTime scheduled start--networking the--alarm" +
                        "\n--》start time《--" + SmartNetSettings.getInstance().getStartTime() + "\n");
                smartNetManager.enableAlarmWakeUp();

            } else if ("action_net_smart_open".equals(action)) {// 智能联网时，打开网络操作

                PowerLog.logIfEnabled("Timing networking ", "Smart networking operation, to be scheduled to wake up the network--\n--》during time《--" + SmartNetSettings.getInstance().getDuringTime() + "\n" +
                        "--》delay time《--" + SmartNetSettings.getInstance().getDelayTime() + "\n");
                smartNetManager.scheduleNetWakeUp();

            } else if ("action_net_smart_storebeforerun".equals(action)) { // 智能联网打开操作
                PowerLog.logIfEnabled("Timing networking ", "Intelligent networking features, open network operations...........--》");
                SmartNetController.initFirstRun(PowerCenterService.this);
                SmartNetController.restoreWifiAndData(PowerCenterService.this);

            } else if ("ACTION_RESET_POWERSERVICE".equals(action)) { // 重新恢复 Power信息

                Boolean ison = settingsManager.isWakeupSmartOn();
                PowerLog.logIfEnabled("Timing networking ", "******Intelligent networking functions reset, read configuration =" + ison);
                if (ison) {
                    smartNetManager.resetService();
                } else {
                    smartNetManager.stopNetWakeUp();
                }

            } else if ("action_net_smart_during".equals(action)) {
                PowerLog.logIfEnabled("Timing networking ", "******Smart networking is run, setting off networks ALARM--》\n--》lasting time《--" + SmartNetSettings.getInstance().getLastingTime() + "\n");
                smartNetManager.cancelNetWakeUp();

            } else if ("action_net_smart_closenet".equals(action)) { // 智能联网时，接收到网络关闭广播
                PowerLog.logIfEnabled("Timing networking ", "Intelligent networking features, receive network broadcasts, intermittent time finish-off the net");
                SmartNetController.disableWifiAndData(PowerCenterService.this);

            } else if ("action_net_smart_shutdown".equals(action)) { // 在停止的服务中，准备到达停止时间了

                PowerLog.logIfEnabled("Timing networking ", "Smart networking startup, ready to start at the EndTime time--from the service, before restoring the status of the--alarm\n" +
                        "--》end time《--" + SmartNetSettings.getInstance().getEndTime() + "\n");
                smartNetManager.stopNetWakeUp();
                smartNetManager.enableAlarmWakeUp();
            } else if ("action_themecenter_themechange_launcher".equals(action)) {
                notificationHelper.updateIfNeeded(8);
            } else if ("action.boardcast.resume.activity.info".equals(action)) {

                if (eyeKeeperEnabled) {
                    /* eye keeper start */
                    Bundle b1 = intent
                            .getExtras();
                    if (b1 != null) {
                        final String packageName = b1
                                .getString("packageName");
                        Log.i("eyeTrace", "packagename="
                                + packageName);

                        onPackageChanged(packageName);
                    }
                }
            }
            else if ("com.lenovo.powercenter.action.EYE_ALERT_CHECK".equals(action)) {

                boolean sensor = intent.getBooleanExtra(
                        "sensor_result", false);
                String pkg = intent.getStringExtra(
                        "key_sensor_pkg");
                PowerLog.logIfEnabled("smart_tip ", "re CHECK SENSOR:"
                        + sensor + "|" + pkg);
                ComUtils.showEyeAlert(PowerCenterService.this.context, pkg,
                        sensor);

            } else if ("com.lenovo.powercenter.intent.action.CLASSIC_SERVICE_STATUS_CHANGE"
                    .equals(action)) {

                int inOrOut = intent.getExtras().getInt(
                        "key_extra_class_status");//1为进入 0为退出
                int cur = settingsManager.getCurrentMode();
                PowerLog.logIfEnabled("super_mode |Timing mode switch ", "GET CLASS CHANGED BROADCAST:" +
                        inOrOut+"|get current mode="+cur);
                if(inOrOut == 1)//课堂模式打开
                {
                    if(cur == 3){
                        PowerLog.logIfEnabled("Mode switch ", "super mode has been switched return");
                    }else {
                        settingsManager.activateSuperMode(PowerCenterService.this);
                    }
                }else//课堂模式关闭
                {
                    if(cur != 3){
                        PowerLog.logIfEnabled("Mode switch ", "curren mode is super,do not changed");
                    }else {
                        settingsManager.exitSuperMode();
                    }

                }

            }

        }
    }

    /**
     * Acts only while wifi is enabled. A disconnect starts the wifi timeout, a connect cancels it,
     * and other states are ignored.
     */
    private void handleNetworkChange(Intent intent) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State state = info.getState();
            if (state == NetworkInfo.State.DISCONNECTED) {
                TimeoutController.getInstance().enableWifi(
                        context);
            } else if (state == NetworkInfo.State.CONNECTED) {
                TimeoutController.getInstance().cancelWifiTimeout();
            }
        }
    }

    /**
     * fromid is passed through to ComUtils to mark which event asked for the refresh.
     */
    private void refreshUi(int fromid) {
        ComUtils.sendRemainTimeUpdate(this, fromid);
    }

    /**
     * Forwards the download extras to UpgradeManager as they are. A missing fileSize becomes 0,
     * and missing strings are passed as null.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lenovo.powercenter.action.DOWNLOAD_APP_FROM_SUS".equals(action)) {
                long size = intent.getLongExtra("fileSize", 0);
                String pkgName = intent.getStringExtra("apkName");
                String downloadUrl = intent.getStringExtra("url");
                String packageName = intent.getStringExtra("packageName");
                String channelkey = intent.getStringExtra("channelkey");
                String packageId = intent.getStringExtra("packageId");
                UpgradeManager.downloadApp(PowerCenterService.this, downloadUrl,
                        pkgName, size, packageName, channelkey, packageId);

            }
        }
    }

    /**
     * On idle, runs switches that were put off while a call was active. Each flag is cleared
     * before its message is posted, so a second idle event does not repeat the switch. Ringing
     * stops app cleanup when the clean-result notice is on. Off-hook does nothing.
     */
    private final class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    int callDelayedTargetMode = settingsPrefs
                            .getInt("call_delay_timing", 0);

                    int callDelayedLowMode = settingsPrefs.getInt(
                            "call_delay_low", 0);
                    if (callDelayedTargetMode == 1) {
                        // switch timing
                        ComUtils.putIntPref(settingsPrefs.edit(),
                                "call_delay_timing", 0);
                        serviceHandler.sendEmptyMessage(14);

                    }
                    if (callDelayedLowMode == 1) {
                        ComUtils.putIntPrefs(settingsPrefs.edit(),
                                new String[]{"call_delay_low"},
                                new int[]{0});
                        serviceHandler.sendEmptyMessage(15);

                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (settingsManager.isCleanResultNoticeOn()) {
                        if (cacheCleaner != null) {

                            cacheCleaner.stopClean(context);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Only ENABLED counts as on. Every other state, such as enabling or disabling, counts as off.
     * The broadcast and the cached flag change only when the result differs from wifiEnabled. The
     * wifi timeout is re-armed on every ENABLED event while the cut feature is on.
     */
    private void handleWifiState(int state) {
        boolean wifiOn = false;
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            wifiOn = true;

            boolean isCurWifiSaveChecked = settingsManager.isWifiCutEnabled();
            if (isCurWifiSaveChecked) {
                TimeoutController.getInstance().enableWifi(context);
            }
        } else if (state == WifiManager.WIFI_STATE_DISABLED) {
            wifiOn = false;
        }
        if (wifiOn != wifiEnabled) {
            broadcastSender.saveEstimate(8);
            Intent intent = new Intent("com.lenovo.powercenter.UPDATE_WIFI_STATE");
            intent.putExtra("wifi_state", wifiOn);
            sendBroadcast(intent);
            wifiEnabled = wifiOn;
        }
    }

    /**
     * Transitional states are ignored. With the cut feature on, ON arms the Bluetooth timeout and
     * OFF cancels it. The estimate and UI broadcast go out for either final state.
     */
    private void handleBluetoothState(int state) {
        if (state == BluetoothAdapter.STATE_ON
                || state == BluetoothAdapter.STATE_OFF) {
            boolean isCurBTSaveChecked = settingsManager.isBluetoothCutEnabled();
            if (isCurBTSaveChecked) {
                if (state == BluetoothAdapter.STATE_ON) {
                    TimeoutController.getInstance().enableBluetooth(context);
                } else {
                    TimeoutController.getInstance().cancelBluetoothTimeout();
                }

            }
            broadcastSender
                    .saveEstimate(10);
            sendBroadcast(new Intent(
                    "com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE"));

        }
    }

    /**
     * Applies a timing switch that was put off until a download finished, then clears the flag so
     * it runs once.
     */
    private void handleDownloadComplete() {
        int delyTimingSwitch = settingsPrefs.getInt(
                "stream_delay_timing", 0);
        if (delyTimingSwitch == 1) {
            // switch timing
            startTargetMode2();
            ComUtils.putIntPref(settingsPrefs.edit(),
                    "stream_delay_timing", 0);

        }
    }

    /**
     * If the current mode is neither the backup mode nor in range and an automatic switch had
     * taken effect, alarms are cancelled and the backup restored. Then the start alarm is set to 1
     * second when in range but not in target mode, otherwise to the next start time. The end alarm
     * is armed only when in range and already in target mode. Example: in range, current mode not
     * target, gives a start alarm in 1000 ms.
     */
    private void resetTimingMode() {
        TimerSwitcher config = settingsManager.getAppConfig().timerSwitcher;
        PowerLog.logIfEnabled("Timing mode switch ", "| reset timer switch information:" + config);
        boolean isInTargetRange = BatteryLifeEstimator.isInQuietHours(config);
        int curid = settingsManager.getCurrentMode();
        boolean hasBeenSwitched = settingsManager.isTargetSwitcherChanged();
        boolean isCurMatchMode = curid == config.target;
        boolean isCurBackMode = curid == config.backTarget.intValue();
        PowerLog.logIfEnabled("Timing mode switch ", "|line with target mode:" + isCurMatchMode);
        PowerLog.logIfEnabled("Timing mode switch ", "|time range:" + isInTargetRange);
        PowerLog.logIfEnabled("Timing mode switch ", "|consistent with recovery mode (is need to restore?):" + isCurBackMode);
        PowerLog.logIfEnabled("Timing mode switch ", "|Auto switch mode is worked?=" + hasBeenSwitched);

        boolean isRestore = false;
        if (!isCurBackMode && !isInTargetRange && hasBeenSwitched) {
            isRestore = true;
        }
        if (isRestore) {

            PowerLog.logIfEnabled("Timing mode switch ", "time range mode and specify the recovery mode does not meet the");
            cancelModeAlarms();
            settingsManager.restoreTimerBackup(true);
        }

        scheduleModeStart(!isCurMatchMode && isInTargetRange);
        if ((isCurMatchMode && isInTargetRange)) {
            PowerLog.logIfEnabled("Timing mode switch ", "within a time pattern consistent with the specified pattern, stop mode switch timer");
            scheduleModeEnd();
        }
    }

    /**
     * Runs on the executor thread. The screen state becomes STATE_UNLOCK only when isLocked is
     * false, that is, after a user-present event.
     */
    private void handleScreenOff() {
        PowerLog.logDebug("CenterService", "ActionScreenOff");

        operateScreenOff();
        if (!screenState.isLocked()) {
            screenState.setState(ScreenState.STATE_UNLOCK);
        }
    }

    /**
     * State 0 is ServiceState.STATE_IN_SERVICE. The system setting is written on every call, but
     * the estimate, the stored "sim_state" and the broadcast happen only when the value differs
     * from simOn.
     */
    private void handleServiceState(int state) {

        boolean isInService = state == 0 ? true
                : false;
        Settings.System
                .putInt(getContentResolver(),
                        "mtelephony_service_state",
                        isInService ? 1
                                : 0);

        if (isInService != simOn) {
            broadcastSender
                    .saveEstimate(9);
            ComUtils.putBooleanPref(recordPrefs.edit(),
                    "sim_state", isInService);
            simOn = isInService;
            Intent serviceIntent = new Intent(
                    "com.lenovo.powercenter.UPDATE_SIM_STATE");
            serviceIntent.putExtra("sim_state", isInService);
            sendBroadcast(serviceIntent);
        }
    }

    /**
     * Removes any pending message 9 before restoring the CPU, so a queued modulation cannot run
     * after the restore. Nothing happens unless shouldRunExtraCheck passes.
     */
    private void startExtraCheckThread() {
        // update cpu state immediately if needed
        if (shouldRunExtraCheck()) {
            serviceHandler.removeMessages(9);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CpuFreqStrategy.restoreCpu(PowerCenterService.this);
                }
            }).start();
        }
    }

    /**
     * Handles the stop alarm: the pre-switch state is restored and the next start alarm is set for
     * the configured start time rather than 1 second.
     */
    private void restoreAfterTimedMode() {
        settingsManager.restoreTimerBackup(true);
        scheduleModeStart(false);
    }

    /**
     * App cleanup is armed only when the switch is on and no music is playing, so screen-off
     * during playback skips cleanup.
     */
    private void clearBackgroundApps() {
        boolean isSwichOn = settingsManager.isAppClearOn();
        PowerLog.logDebug("CenterService", "clear app clear switchon status: " + isSwichOn);

        PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "current app clean status::" + (isSwichOn ? "OPEN" : "CLOSED"));

        if (isSwichOn) {

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            boolean isAudioOn = audioManager.isMusicActive();
            PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "not player found:" + (isAudioOn ? "exist" : "none"));

            if (!isAudioOn) {
                toggleClearApp(true);
            }
        }
    }

    /**
     * Argument true arms the start alarm 1 second ahead. False waits until the configured start
     * time, index 0 for RemainTimeHelper. The pending intent uses request code 0 and a fixed
     * action, so the platform treats it as the same intent each time, and set replaces any earlier
     * start alarm instead of adding one.
     */
    private void scheduleModeStart(boolean isCurToTargetMode) {
        PowerLog.logIfEnabled("Timing mode switch ", ("|" + isCurToTargetMode + "(Time in range&&Target model does not meet)不满足时则设定定时器唤醒为起始时间," +
                "|满足时立即启动定时器"));
        Intent pIntent = new Intent("com.lenovo.powercenter.MODE_ALARM_TIMING_START");
        startModeIntent = PendingIntent.getBroadcast(this, 0, pIntent, 0);
        long time = isCurToTargetMode ? 1000 : RemainTimeHelper.getMillisUntilTime(this, 0);
        PowerLog.logIfEnabled("Timing mode switch ", "Set start switch timer:time=|" + time);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
                startModeIntent);
        notificationHelper.cancelNotification(2001);
    }

    /**
     * Index 1 asks RemainTimeHelper for the time until the configured end. The same request code
     * and action mean a new end alarm replaces the previous one.
     */
    private void scheduleModeEnd() {
        Intent pIntent = new Intent("com.lenovo.powercenter.MODE_ALARM_TIMING_STOP");
        modeStopIntent = PendingIntent.getBroadcast(this, 0, pIntent, 0);
        long time = RemainTimeHelper.getMillisUntilTime(this, 1);
        PowerLog.logIfEnabled("Timing mode switch ",
                "|" + "ENDTIME set off timer:time=" + time + "|TargetModeConfig.END_TIME=1");
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
                modeStopIntent);
    }

    /**
     * dialogView being non-null means a dialog is up, so a second timing start never stacks
     * dialogs. Message 33 and the button listener both clear it.
     */
    private void showTimeOutDialog() {

        if (dialogView == null) {
            dialogView = WindowUtils.createPowerDialog(this, new DialogClickListener());
            if (!dialogView.isShown()) {
                WindowUtils.showDimmedWindow(this, dialogView);
            }
        }
    }

    /**
     * Each path arms the end alarm, including the two that do not switch. If the timer is out of
     * range or the current mode already equals the target, it only sets the end alarm. Otherwise
     * it switches to the target mode, backing up the airplane mode for 101 and the system state
     * for target 102. When setCurrentMode fails, the system state and timer backup are restored
     * and the switcher is marked unchanged.
     */
    private void startTargetMode2() {
        if (!settingsManager.isTimingInTargetRange()) {
            PowerLog.logIfEnabled("Timing mode switch ", "Is not within the scope or time switch to off, timing Switching failure");
            scheduleModeEnd();
        } else {
            final TimerSwitcher mTimerSwitcher = settingsManager.getAppConfig().timerSwitcher;
            int current_id = settingsManager.getCurrentMode();
            if (current_id == mTimerSwitcher.target) {
                PowerLog.logIfEnabled("Timing mode switch ", "Target equals with current mode, timing Switching failure");
                scheduleModeEnd();
                return;
            }

            if (current_id == 101) {
                PowerLog.logIfEnabled("Timing mode switch ", "The current mode is flight mode,needs to be backed up pre modeid before switch");
                settingsManager.setAirplaneMode(101);
            }
            int target_id = mTimerSwitcher.target;


            if (target_id == 102) {
                Log.d("lenovopower_share_time_custom", "startTargetMode() target_id == ID_MODE_NAME_CUSTOM && res() ");
                settingsManager.saveSystemOldStatus();
            }
            boolean res = settingsManager.setCurrentMode(target_id);
            if(!res) {
                settingsManager.restoreSystemOldStatus();
            }
            settingsManager.setTargetSwitcherChanged(res);

            PowerLog.logIfEnabled("Timing mode switch ", "start target mode,Auto Mode Switch set Worked Value=" + res);
            if (!res) {
                PowerLog.logIfEnabled("Timing mode switch ", "auto mode switch failed,restore backup mode");
                settingsManager.restoreTimerBackup(false);
            }
            PowerLog.logIfEnabled("Timing mode switch ", "Timer switch, switch and set the end timer");
            scheduleModeEnd();
            notificationHelper.updateIfNeeded(6);
        }
    }

    /**
     * True arms the clear-app alarm, false cancels it. Screen-off passes true through
     * clearBackgroundApps and user-present passes false.
     */
    private void toggleClearApp(boolean isEnableAlarm) {
        if (isEnableAlarm) {
            scheduleClearApp();
        } else {
            cancelClearAppAlarm();
        }
    }

    /**
     * The monitor service runs from screen-off until the user unlocks.
     */
    private void switchAlarmMonitor(boolean isEnableAlarm) {
        PowerLog.logDebug("CenterService", "switchClearAlarm    isEnable = " + isEnableAlarm);
        if (isEnableAlarm) {
            startAlarmMonitor();
        } else {
            stopAlarmMonitor();
        }
    }

    /**
     * True may arm the abnormal-check alarm, subject to scheduleAbnormalCheck's own checks; false
     * cancels any armed one.
     */
    private void scheduleAbnormalOrClear(boolean b) {
        if (b) {
            scheduleAbnormalCheck();
        } else {
            cancelAbnormalCheckAlarm();
        }
    }

    /**
     * Fires CLEAR_APP after PowerConfig.longTimeoutMillis. A repeat call before it fires replaces
     * the earlier alarm, because the pending intent matches.
     */
    private void scheduleClearApp() {

        PowerLog.logIfEnabled("Intelligent application _ Cleanup ", "response for screen off:delay " + PowerConfig.longTimeoutMillis + " send app clean delay broadcast.");

        final Intent pIntent = new Intent(
                "com.lenovo.powercenter.CLEAR_APP");
        clearAppIntent = PendingIntent.getBroadcast(this, 0, pIntent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + PowerConfig.longTimeoutMillis, clearAppIntent);
    }

    /**
     * Skipped when app cleanup is on or the current mode is 3. Otherwise ABNORMAL_CHECK fires
     * after PowerConfig.shortTimeoutMillis.
     */
    private void scheduleAbnormalCheck() {
        if (settingsManager.isAppClearOn()) {
            PowerLog.logIfEnabled("abnormal ", " getClearAppSwitch ON, RETURN");
            return;
        }

        PowerLog.logIfEnabled("abnormal ", "response for screen off:delay " + PowerConfig.shortTimeoutMillis + " send abnormal check alarm delay broadcast.");
        if (settingsManager.getCurrentMode() == 3) {
            PowerLog.logIfEnabled("abnormal ", " setAppAlertAlarm you should not use alert check");
            return;
        }
        final Intent pIntent = new Intent(
                "com.lenovo.powercenter.ABNORMAL_CHECK");
        abnormalCheckIntent = PendingIntent.getBroadcast(this, 0, pIntent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + PowerConfig.shortTimeoutMillis, abnormalCheckIntent);
    }

    /**
     * Called on every screen-off. The monitor service sends its start broadcast on each start
     * command, so that broadcast repeats with each screen-off.
     */
    private void startAlarmMonitor() {
        alarmMonitorIntent = new Intent(context, AlarmMonitorService.class);
        startService(alarmMonitorIntent);
    }

    /**
     * Acts only when the timing switch is on and the time is inside the configured range. During a
     * call, the switch is put off by setting "call_delay_timing" for CallStateListener. With the
     * screen on and no call, the dialog is shown and message 33 applies the switch after 20
     * seconds if nobody answers. With the screen off and no call, it switches at once.
     */
    private void onTimingStart() {
        if (settingsManager.isTimingSwitchOn()) {
            final boolean isInTargetModeRange = BatteryLifeEstimator.isInQuietHours(settingsManager
                    .getAppConfig().timerSwitcher);
            if (isInTargetModeRange) {
                if (powerManager.isScreenOn()) {
                    int state = telephonyManager.getCallState();
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK
                            || state == TelephonyManager.CALL_STATE_RINGING) {
                        ComUtils.putIntPrefs(settingsPrefs.edit(),
                                new String[]{"call_delay_timing"},
                                new int[]{1});
                    } else {
                        showTimeOutDialog();
                        serviceHandler.sendEmptyMessageDelayed(
                                33,
                                20000L);
                    }
                } else {
                    int state = telephonyManager.getCallState();
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK
                            || state == TelephonyManager.CALL_STATE_RINGING) {
                        ComUtils.putIntPrefs(settingsPrefs.edit(),
                                new String[]{"call_delay_timing"},
                                new int[]{1});
                    } else {
                        startTargetMode2();
                    }
                }
            }
        }
    }

    /**
     * Nulls the field after unregistering, so a second call does nothing.
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * All six observers are unregistered unconditionally. This relies on registerSettingsObservers
     * having run in onCreate.
     */
    private void unregisterSettingsObservers() {
        getContentResolver().unregisterContentObserver(dataObserver);
        getContentResolver().unregisterContentObserver(brightnessObserver);
        getContentResolver().unregisterContentObserver(vibrateObserver);
        getContentResolver().unregisterContentObserver(rotateObserver);
        getContentResolver().unregisterContentObserver(timeoutObserver);
        getContentResolver().unregisterContentObserver(autoBrightnessObserver);
    }

    /**
     * mode is always 1, so each button's branch always runs. Accept applies the target mode at
     * once; message 33 stays queued but finds dialogView null. Decline removes message 33, stops
     * the timing alarm, restores the backup and cancels the timer. Any click removes the dialog.
     */
    private class DialogClickListener implements View.OnClickListener {
        private final int mode;

        public DialogClickListener() {
            mode = 1;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.power_dialog_positive_btn:
                    if (mode == 1) {
                        startTargetMode2();
                    }
                    break;
                case R.id.power_dialog_negative_btn:
                    if (mode == 1) {
                        serviceHandler
                                .removeMessages(33);
                        settingsManager.stopTimingAlarm();
                        settingsManager.restoreTimerBackup(true);
                        settingsManager.cancelTimerAction();
                    }
                    break;
                default:
                    break;
            }
            if (dialogView != null) {
                WindowUtils.removeWindowView(PowerCenterService.this, dialogView);
                dialogView = null;
            }
        }
    }


}
