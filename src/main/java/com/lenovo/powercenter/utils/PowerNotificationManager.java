/*
 * Builds and posts the app's notifications: an ongoing status notification (id 2004), a one-off
 * battery-full alert (id 2002), and a bare notification for a foreground service. The status
 * notification uses a custom layout showing battery level, a charge prompt, and SIM, Wi-Fi and
 * data icons. The public entry points switchNotification, updateIfNeeded and updateWifiState all
 * lead into update(). update() picks a layout by night and low-power mode through
 * getNotificationRemoteView, fills it in updateRemoteViews and reposts it. The status Notification
 * object is held in a static field, so every instance edits and reposts the same object until
 * switchNotification(false) clears it.
 */
package com.lenovo.powercenter.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.server.BatteryInfo;
import com.lenovo.powercenter.server.PowerDataLayer;
import com.lenovo.powercenter.ui.NotificationCancel;
import com.lenovo.powercenter.ui.SplashActivity;

public class PowerNotificationManager {

    /**
     * Shared by all instances. update() builds it lazily, and it is reset to null when the
     * notification is switched off, so the next update rebuilds its flags and tap intent.
     */
    private static Notification sNotification = null;

    private BatteryInfo mBatteryInfo = null;

    private Context mContext = null;

    private NotificationManager mNotifManager = null;

    /**
     * Wi-Fi state drawn in the status notification. It is seeded from WifiManager in the
     * constructor and afterwards changes only through updateWifiState(boolean); it is never read
     * from the system again.
     */
    private boolean mWifiEnabled;

    /**
     * Reads the current charging flags from the BatteryInfo singleton and maps them to a prompt
     * case: 0 charging, 1 on battery, 2 full with power connected.
     */
    public static int getBatteryPromptId() {
        BatteryInfo info = BatteryInfo.getInstance();
        boolean isCharging = info.isInCharging();
        boolean isChargingFull = info.isBatteryFull() && info.isPowerConnected();
        return getBatteryPromptId(isCharging, isChargingFull);
    }

    /**
     * Builds, but does not post, a notification that opens SplashActivity with the
     * fromNotification extra. Its request code is fixed per process by SplashPendingRequestCode.
     * FLAG_UPDATE_CURRENT makes a later call refresh the extras of the existing PendingIntent
     * instead of creating a second one.
     */
    public static Notification getForegroundNotification(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        Notification notification = null;
        notification = new Notification();
        Intent i = new Intent(context, SplashActivity.class);
        i.putExtra("fromNotification", true);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                SplashPendingRequestCode.sForgroudServiceId, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing keeps it from being dismissed with the others, while auto-cancel removes it once
        // the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Returns the detail line for a prompt case. Only case 2 has a fixed full-battery string; 0, 1
     * and any other value leave text null. Those cases fall through to the remaining battery time
     * from PowerDataLayer, formatted by Utility.formatTime.
     */
    public static String getPromptDetail(Context context, int tipCase) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        String text = null;
        int[] timeArray = PowerDataLayer.getBatteryLifeTime(context);
        switch (tipCase) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                text = context.getString(R.string.notification_prompt_detail_full);
                break;
        }

        if (text == null) {
            text = Utility.formatTime(context, timeArray, true);
        }
        return text;
    }

    /**
     * Maps a prompt case to its title. The default branch sits between the cases but still only
     * catches values other than 0 and 2, so case 1 and out-of-range values get the generic title.
     */
    public static String getPromptTitle(Context context, int tipCase) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        String text = null;
        switch (tipCase) {
            case 0:
                text = context.getString(R.string.notification_prompt_title_charging);
                break;
            default:
                text = context.getString(R.string.notification_prompt_title);
                break;
            case 2:
                text = context.getString(R.string.notification_prompt_title_full);
                break;
        }
        return text;
    }

    /**
     * Full outranks charging because it is checked last: with both flags true, id goes 1 to 0 to
     * 2. With neither flag set, the starting 1 stands.
     */
    private static int getBatteryPromptId(boolean isCharging, boolean isChargingFull) {
        int id = 1;
        if (isCharging) {
            id = 0;
        }

        if (isChargingFull) {
            id = 2;
        }
        return id;
    }

    /**
     * Throws on a null context. Caches the notification service and the BatteryInfo singleton for
     * later refreshes and takes a one-time snapshot of the Wi-Fi state.
     */
    public PowerNotificationManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        mContext = context;
        mNotifManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        mWifiEnabled = wifiManager.isWifiEnabled();
        mBatteryInfo = BatteryInfo.getInstance();
    }

    /**
     * Posts the battery-full alert as id 2002 after first removing any notification with id 2003.
     * Tapping it opens NotificationCancel with the action string "2002". The alert plays the
     * default sound except in night mode, where it stays silent.
     */
    public void alertBatteryFull(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        mNotifManager.cancel(2003);

        CharSequence contentTitle = context.getString(R.string.notification_fulltitle);
        CharSequence contentText = context.getString(R.string.notification_prompt_title_full);

        Notification notification = new Notification(R.drawable.lastcharging_charge, context
                .getString(R.string.notification_prompt_title_full), System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, NotificationCancel.class);
        notificationIntent.setAction(String.valueOf(2002));
        // With request code 0 and flags 0, an existing matching PendingIntent for
        // NotificationCancel is reused unchanged.
        notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        ModeSettings setting = new ModeSettings(mContext);
        if (!setting.isInNightMode()) {
            notification.defaults = Notification.DEFAULT_SOUND;
        }

        mNotifManager.notify(2002, notification);
    }

    public void cancel(int notificationId) {
        mNotifManager.cancel(notificationId);
    }

    /**
     * When on, builds or refreshes the status notification at once. When off, removes id 2004 and
     * drops the cached object, so a later switch-on starts from a fresh Notification.
     */
    public void switchNotification(boolean isOn) {
        if (isOn) {
            update();
        } else {
            mNotifManager.cancel(2004);
            sNotification = null;
        }

    }

    /**
     * Refreshes only when the notification switch stored in ModeSettings is on; otherwise nothing
     * is posted, so a switched-off notification does not reappear.
     */
    public void updateIfNeeded() {

        ModeSettings setting = new ModeSettings(mContext);
        if (setting.getNotificationSwitchOn()) {
            update();
        }
    }

    /**
     * The new Wi-Fi value is stored even when the switch is off, so it is current the next time
     * the notification is shown.
     */
    public void updateWifiState(boolean wifiState) {
        mWifiEnabled = wifiState;
        updateIfNeeded();
    }

    private RemoteViews getLowModeRemoteViews(String packagename) {
        RemoteViews contentView = new RemoteViews(packagename, R.layout.lastcharging_notification);
        updateBatteryLevelImage(contentView);

        return contentView;
    }

    private RemoteViews getNormalRemoteViews(String packageName) {
        RemoteViews contentView = new RemoteViews(packageName, R.layout.last_charging_remote_view);
        updateBatteryLevelImage(contentView);

        return contentView;
    }

    /**
     * Low-power mode wins over night mode. Night plus low and day plus low both give the low
     * layout, night alone gives the night layout, and neither gives the normal layout.
     */
    private RemoteViews getNotificationRemoteView(String packagename, boolean isInNightRange,
            boolean isInLowRange) {
        RemoteViews contentView = null;
        if (isInNightRange) {
            if (isInLowRange) {
                contentView = getLowModeRemoteViews(packagename);
            } else {
                contentView = getSleepModeRemoteViews(packagename);
            }
        } else {
            if (isInLowRange) {
                contentView = getLowModeRemoteViews(packagename);
            } else {
                contentView = getNormalRemoteViews(packagename);
            }
        }
        return contentView;
    }

    private RemoteViews getSleepModeRemoteViews(String packagename) {
        RemoteViews contentView = new RemoteViews(packagename,
                R.layout.lastcharging_night_notification);
        updateBatteryLevelImage(contentView);
        return contentView;
    }

    /**
     * Creates the shared Notification on first use. Then, on every call, it builds a fresh
     * RemoteViews for the current modes, fills it and reposts id 2004, so view state from an
     * earlier refresh never carries over.
     */
    private void update() {
        if (sNotification == null) {
            sNotification = new Notification();
            // No-clear plus ongoing keeps the status notification in place when the user clears
            // all notifications.
            sNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(mContext.getApplicationContext(),
                    SplashActivity.class));
            intent.putExtra("fromNotification", true);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with no flags: if an equal PendingIntent already exists, it is reused
            // as it is.
            sNotification.contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        }

        ModeSettings modeSettings = new ModeSettings(mContext);
        boolean isInNightRange = modeSettings.isInNightMode();
        boolean isInLowRange = modeSettings.isInLowPowerMode();

        String packagename = mContext.getPackageName();
        RemoteViews contentView = getNotificationRemoteView(packagename, isInNightRange,
                isInLowRange);
        sNotification.contentView = updateRemoteViews(contentView, isInNightRange, isInLowRange);

        // The status-bar icon is looked up by name from the raw level; for example, level 57 gives
        // drawable "stat_battery_57". getIdentifier returns 0 when no drawable has that name.
        int iconId = mContext.getResources().getIdentifier(
                "stat_battery_" + mBatteryInfo.getLevel(), "drawable",
                mContext.getPackageName());
        sNotification.icon = iconId;

        mNotifManager.notify(2004, sNotification);
    }

    /**
     * Sets the level image from a drawable named "notification_level_" plus the value
     * Utility.getLevelResId returns for the current level.
     */
    private void updateBatteryLevelImage(RemoteViews remoteView) {
        int level = mBatteryInfo.getLevel();
        level = Utility.getLevelResId(level);
        int batteryLevelIcon = mContext.getResources().getIdentifier(
                "notification_level_" + level, "drawable",
                mContext.getPackageName());
        remoteView.setImageViewResource(R.id.notification_level, batteryLevelIcon);
    }

    /**
     * Only 0 (disconnected) and 1 to 3 (all the same 2G icon) change the data icon. Any other
     * value leaves the image the freshly built layout started with.
     */
    private void updateDataStateView(int data, RemoteViews mRemoteViews) {
        switch (data) {
            case 0:
                mRemoteViews.setImageViewResource(R.id.notification_battery_gprs_signal_icon,
                        R.drawable.last_charging_gprs_signal_disconnect_icon);
                break;
            case 1:
                mRemoteViews.setImageViewResource(R.id.notification_battery_gprs_signal_icon,
                        R.drawable.last_charging_gprs_signal_for_2g);
                break;
            case 2:
                mRemoteViews.setImageViewResource(R.id.notification_battery_gprs_signal_icon,
                        R.drawable.last_charging_gprs_signal_for_2g);
                break;
            case 3:
                mRemoteViews.setImageViewResource(R.id.notification_battery_gprs_signal_icon,
                        R.drawable.last_charging_gprs_signal_for_2g);
                break;
        }
    }

    /**
     * Night mode always shows the night disconnected data icon, whatever the stored "data" state
     * is. Otherwise the state picks the icon through updateDataStateView.
     */
    private void updateGprsState(RemoteViews remoteView, boolean isInNightRange) {
        ModeSettings setting = new ModeSettings(mContext);
        int data_status = setting.getState("data");
        if (isInNightRange) {
            remoteView.setImageViewResource(R.id.notification_battery_gprs_signal_icon,
                    R.drawable.last_charging_night_gprs_disconnect_icon);
        } else {
            updateDataStateView(data_status, remoteView);
        }
    }

    /**
     * Fills every dynamic part of the layout; the level image and level text come from the same
     * level value. For example, level 80, charging and not full gives prompt id 0: the charging
     * title, a time-based detail, and a visible charging icon.
     */
    private RemoteViews updateRemoteViews(RemoteViews contentView, boolean isInNightRange,
            boolean isInLowRange) {
        int level = mBatteryInfo.getLevel();
        boolean isCharging = mBatteryInfo.isInCharging();
        boolean isChargingFull = mBatteryInfo.isBatteryFull() && mBatteryInfo.isPowerConnected();
        int id = getBatteryPromptId(isCharging, isChargingFull);

        int batteryLevelIcon = mContext.getResources().getIdentifier(
                "notification_level_" + Utility.getLevelResId(level), "drawable",
                mContext.getPackageName());
        contentView.setImageViewResource(R.id.notification_level, batteryLevelIcon);
        contentView.setTextViewText(R.id.notification_level_text, String.valueOf(level));
        contentView.setTextViewText(R.id.notification_prompt_title, getPromptTitle(mContext, id));
        contentView.setTextViewText(R.id.notification_prompt_detail,
                getPromptDetail(mContext, id));
        contentView.setTextViewText(R.id.notification_summary,
                mContext.getString(R.string.preference_summary));

        // The charging badge appears only while charging and not yet full. Once full (case 2), it
        // is hidden even though power is still connected.
        if (isCharging && !isChargingFull) {
            contentView.setViewVisibility(R.id.notification_charging_icon, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.notification_charging_icon, View.GONE);
        }

        // Each of the next three calls writes its own icon views, and each picks night-mode
        // drawables when isInNightRange is set.
        updateSimState(contentView, isInNightRange);
        updateWifiState(contentView, mWifiEnabled, isInNightRange);
        updateGprsState(contentView, isInNightRange);

        return contentView;
    }

    /**
     * Reads the boolean "sim_state" from the "recordPrefs" preferences, defaulting to false. Both
     * SIM slot icons are then shown as connected or disconnected together, in night or day
     * artwork.
     */
    private void updateSimState(RemoteViews contentView, boolean isInNightRange) {
        boolean notiSimState = mContext.getSharedPreferences("recordPrefs", 0).getBoolean(
                "sim_state", false);
        if (notiSimState) {
            if (isInNightRange) {
                contentView.setImageViewResource(
                        R.id.notification_battery_mobilesignal_1_icon,
                        R.drawable.last_charging_night_mobil_signal_one);
                contentView.setImageViewResource(
                        R.id.notification_battery_mobilesignal_2_icon,
                        R.drawable.last_charging_night_mobil_signal_two);
            } else {
                contentView.setImageViewResource(
                        R.id.notification_battery_mobilesignal_1_icon,
                        R.drawable.last_charging_mobil_signal_one);
                contentView.setImageViewResource(
                        R.id.notification_battery_mobilesignal_2_icon,
                        R.drawable.last_charging_mobil_signal_two);
            }
        } else {
            if (isInNightRange) {
                contentView.setImageViewResource(
                        R.id.notification_battery_mobilesignal_1_icon,
                        R.drawable.last_charging_night_mobil_signal_one_disconnected);
                contentView.setImageViewResource(
                        R.id.notification_battery_mobilesignal_2_icon,
                        R.drawable.last_charging_night_mobil_signal_two_disconnected);
            } else {
                contentView.setImageViewResource(
                        R.id.notification_battery_mobilesignal_1_icon,
                        R.drawable.last_charging_mobil_signal_one_disconnected);
                contentView.setImageViewResource(
                        R.id.notification_battery_mobilesignal_2_icon,
                        R.drawable.last_charging_mobil_signal_two_disconnected);
            }
        }
    }

    /**
     * Picks one of four Wi-Fi drawables: enabled or disabled, each in a night and a day version.
     */
    private void updateWifiState(RemoteViews contentView, boolean isWifiEnabled,
            boolean isInNightRange) {
        if (isWifiEnabled) {
            if (isInNightRange) {
                contentView.setImageViewResource(R.id.notification_battery_wifi_signal_icon,
                        R.drawable.last_charging_night_wifi_signal_full);
            } else {
                contentView.setImageViewResource(R.id.notification_battery_wifi_signal_icon,
                        R.drawable.last_charging_wifi_signal_full);
            }
        } else {
            if (isInNightRange) {
                contentView.setImageViewResource(R.id.notification_battery_wifi_signal_icon,
                        R.drawable.last_charging_night_wifi_signal_full_disconnected);
            } else {
                contentView.setImageViewResource(R.id.notification_battery_wifi_signal_icon,
                        R.drawable.last_charging_wifi_signal_full_disconnected);
            }
        }
    }

    /**
     * Holds request codes for PendingIntents that open SplashActivity.
     */
    public static final class SplashPendingRequestCode {

        /**
         * Computed once when the class is initialized. Casting the current time in milliseconds to
         * int keeps the low 32 bits, so the value may be negative.
         */
        private static final int sBaseRequestId = (int) System.currentTimeMillis();

        // for open SplashActivity
        private static final int sForgroudServiceId = sBaseRequestId / 2;
    }

}
