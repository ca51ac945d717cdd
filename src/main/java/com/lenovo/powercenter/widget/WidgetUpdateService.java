/*
 * Keeps a 4x1 home-screen widget's RemoteViews in step with battery level, charging, Wi-Fi, mobile
 * data, SIM state and remaining battery time. The service runs in the foreground, and onCreate
 * builds a base RemoteViews and registers a receiver for the app's UPDATE_*_STATE actions plus
 * screen, configuration and connectivity broadcasts. Each broadcast maps to a refresh index.
 * refresh either patches one section of the shared mRemoteViews or rebuilds it, then redraws
 * remaining time and pushes the views through WidgetHelper.updateWidget. mNeedRefreshUI is cleared
 * on screen off and set on screen on, and it suppresses most redraws while the screen is off.
 */
package com.lenovo.powercenter.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.server.BatteryInfo;
import com.lenovo.powercenter.server.PowerDataLayer;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.PowerNotificationManager;

public class WidgetUpdateService extends Service {

    private static final String TAG = "WidgetUpdateService";
    /**
     * Set from WidgetHelper in onStartCommand and from the wifi_state extra of UPDATE_WIFI_STATE.
     * Only showWiFiStatus reads it, and it stays false until one of these runs.
     */
    private boolean mWifiState;
    private BatteryInfo mBatteryInfo = null;
    private ModeSettings mModeSetting = null;
    /**
     * Starts true, so broadcasts that arrive before any screen event still redraw the widget.
     */
    private boolean mNeedRefreshUI = true;
    private WidgetBroadcastReceiver mReceiver = null;
    /**
     * Single-state refreshes mutate this builder in place, so values set by earlier partial
     * updates persist. A full refresh replaces it, and onDestroy drops it.
     */
    private RemoteViews mRemoteViews = null;

    public void onCreate() {
        super.onCreate();
        PowerLog.d(TAG, "onCreate");
        // Promotes the service to the foreground with the shared notification, since the receiver
        // must stay registered for the widget to update.
        startForeground(2007,
                PowerNotificationManager.getForegroundNotification(this));
        mModeSetting = new ModeSettings(this);
        mBatteryInfo = BatteryInfo.getInstance();
        // The views are built before the receiver is registered, because every receiver path that
        // redraws writes into mRemoteViews.
        mRemoteViews = getRemoteViews();
        mReceiver = new WidgetBroadcastReceiver();
        registerReceiver(mReceiver, createFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerLog.d(TAG, "onStartCommand");
        // A null intent is what Android passes when it restarts a sticky service, and in that case
        // nothing is refreshed.
        if (intent != null) {
            mWifiState = WidgetHelper.isWifiEnabled(getApplicationContext());
            PowerLog.d(TAG, "onStartCommand");
            // The full redraw is requested by broadcast rather than a direct call. This service's
            // own receiver handles REFRESH_ALL4X1 with refresh(100), whatever mNeedRefreshUI
            // holds.
            sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.REFRESH_ALL4X1"));
            return super.onStartCommand(intent, START_STICKY, startId);
        } else {
            return START_STICKY;
        }

    }

    /**
     * The receiver is unregistered before the views are released, since its callbacks draw into
     * mRemoteViews.
     */
    public void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mRemoteViews = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 100 rebuilds every view, any other value refreshes one state
    public void refresh(int index) {
        if (index == 100) {
            refreshAllState();
        } else {
            refreshSingleState(index);
        }
    }


    private void refreshSingleState(int index) {
        // Index 1 is Wi-Fi, 2 is data, 3 is SIM and 4 is battery. Any other index, such as 0 or 5,
        // matches no case, so only the remaining time is redrawn and pushed.
        switch (index) {
            case 4:
                showBattery(mRemoteViews);
                break;
            case 1:
                showWiFiStatus(mRemoteViews);
                break;
            case 2:
                showDataStatus(mRemoteViews);
                break;
            case 3:
                showSimStatus(mRemoteViews);
                break;
        }

        // Runs after every single-state change because the title depends on charging state and the
        // digit image set depends on battery level.
        showRemainTime(mRemoteViews);
        WidgetHelper.updateWidget(getApplicationContext(), mRemoteViews, WidgetProvider.class);

    }

    private void refreshAllState() {
        mRemoteViews = null;
        // A fresh builder discards everything accumulated by partial refreshes, and then each
        // section is reapplied from current state.
        mRemoteViews = getRemoteViews();
        showBattery(mRemoteViews);
        showWiFiStatus(mRemoteViews);
        showDataStatus(mRemoteViews);
        showSimStatus(mRemoteViews);
        showRemainTime(mRemoteViews);
        WidgetHelper.updateWidget(getApplicationContext(), mRemoteViews, WidgetProvider.class);
    }

    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lenovo.powercenter.UPDATE_BATTERY_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_WIFI_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_SIM_STATE");
        filter.addAction("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
        filter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_SYNC_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_VIRATOR_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_ROTATE_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_GPS_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.lenovo.powercenter.intent.action.REFRESH_ALL4X1");
        return filter;
    }

    /**
     * Builds the base views from a numeric layout id. It attaches the splash PendingIntent to the
     * battery area and sets the Wi-Fi label to the string resource after it passes through
     * CommonUtils.getWIFIEnable.
     */
    private RemoteViews getRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), 2130903149);
        remoteViews
                .setOnClickPendingIntent(
                        R.id.power_4x1_battery_info_view,
                        WidgetHelper.getSplashPendingIntent(getApplicationContext(),
                                0,
                                0));
		String wlanValue = getString(2131099836);
		wlanValue = CommonUtils.getWIFIEnable(wlanValue);
		remoteViews.setTextViewText(R.id.power_4x1_wifi_name_view, wlanValue);
        return remoteViews;
    }

    private void showBattery(RemoteViews remoteViews) {
        // The same level drives both the progress image, chosen by WidgetHelper, and the percent
        // text. For example, level 57 shows "57".
        int batteryLevel = mBatteryInfo.getLevel();
        int levelResId = WidgetHelper.getBatteryLevelResId(getApplicationContext(), batteryLevel);
        remoteViews.setImageViewResource(R.id.power_4x1_battery_level_progress_bar_view,
                levelResId);
		remoteViews.setViewVisibility(R.id.power_4x1_battery_level_percent_view, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.power_4x1_battery_level_percent_sign_view, View.VISIBLE);
        // The charge icon is hidden first and then shown only while charging, so a reused
        // mRemoteViews does not keep a stale icon after unplugging.
        remoteViews.setViewVisibility(R.id.power_4x1_charge_with_percent_icon_view, View.GONE);
        if (mBatteryInfo.isInCharging()) {
			remoteViews.setViewVisibility(R.id.power_4x1_charge_with_percent_icon_view, View.VISIBLE);
			}
		remoteViews.setTextViewText(R.id.power_4x1_battery_level_percent_view,
                String.valueOf(batteryLevel));
		}

    private void showDataStatus(RemoteViews remoteViews) {
        // Reads the "data" mode state. updateDataStateView writes into mRemoteViews, not into the
        // argument.
        int data = mModeSetting.getState("data");
        updateDataStateView(data);
    }

    private void showRemainTime(RemoteViews remoteViews) {
        // The title string depends on charging state, while the digits below come from the same
        // life-time calculation in both cases.
        if (mBatteryInfo.isInCharging()) {
            remoteViews.setTextViewText(R.id.power_widget_remain_time_title,
                    getString(2131099816));
        } else {
            remoteViews.setTextViewText(R.id.power_widget_remain_time_title,
                    getString(2131099714));
        }

        // The result is read as [hours, minutes], so the logging and indexing here need at least
        // two elements.
        int[] time = PowerDataLayer.getBatteryLifeTime(this);
        PowerLog.d(TAG, " 4X1 showRemainTime:"+time[0] + ":" + time[1]);
        int hour = time[0];
        int minute = time[1];
        // WidgetHelper splits hours and minutes into digit pairs. Each digit is added as an offset
        // to a base image id, so the offsets must fall within 0 to 9.
        int[] h = WidgetHelper.valadateHourDigit(hour);
        int[] m = WidgetHelper.valadateMinuteDigit(hour, minute);
        int h_l = h[0];
        int h_h = h[1];
        int m_l = m[0];
        int m_h = m[1];

        // digit images are consecutive resources starting at digit 0, followed by the separator
        if (mBatteryInfo.getLevel() <= 20) {
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_hour_digit_h_image_view,
                  2130838133 + h_l);
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_hour_digit_l_image_view,
                  2130838133 + h_h);
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_hour_minute_separate_image_view,
                  2130838143);
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_minute_digit_h_image_view,
                  2130838133 + m_l);
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_minute_digit_l_image_view,
                  2130838133 +  m_h);
        } else {
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_hour_digit_h_image_view,
                  2130838122 + h_l);
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_hour_digit_l_image_view,
                  2130838122 + h_h);
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_hour_minute_separate_image_view,
                  2130838132);
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_minute_digit_h_image_view,
                  2130838122 + m_l);
            remoteViews.setImageViewResource(R.id.power_widget_remain_time_minute_digit_l_image_view,
                  2130838122 +  m_h);
        }
    }
    private void showSimStatus(RemoteViews remoteViews) {
        // The SIM state is the boolean "sim_state" in private prefs "recordPrefs", defaulting to
        // false when absent. Both SIM icons switch together from this single flag.
        SharedPreferences mSharedPre = getSharedPreferences("recordPrefs", Context.MODE_PRIVATE);
        boolean sim_state=mSharedPre.getBoolean("sim_state", false);
        if (sim_state) {
            remoteViews.setImageViewResource(R.id.power_4x1_sim1_state_view, 2130837969);
            remoteViews.setImageViewResource(R.id.power_4x1_sim2_state_view, 2130837967);
        } else {
            remoteViews.setImageViewResource(R.id.power_4x1_sim1_state_view, 2130837968);
            remoteViews.setImageViewResource(R.id.power_4x1_sim2_state_view, 2130837966);
        }
    }

    private void showWiFiStatus(RemoteViews remoteViews) {
        if (mWifiState) {
            remoteViews.setImageViewResource(R.id.power_4x1_wifi_state_view, 2130837971);
        } else {
            remoteViews.setImageViewResource(R.id.power_4x1_wifi_state_view, 2130837970);
        }
    }

    private void updateDataStateView(int data) {
        Log.d("common","updateDataStateView,data:"+data);
        // 0 shows one image, 1 to 3 all show the same other image, and any other value leaves the
        // previously set image in place.
        switch(data){
        case 0:
            mRemoteViews.setImageViewResource(R.id.power_4x1_data_state_view,
                    2130837964);
            break;
        case 1:
            mRemoteViews.setImageViewResource(R.id.power_4x1_data_state_view,
                    2130837965);
            break;
        case 2:
            mRemoteViews.setImageViewResource(R.id.power_4x1_data_state_view,
                    2130837965);
            break;
        case 3:
            mRemoteViews.setImageViewResource(R.id.power_4x1_data_state_view,
                    2130837965);
            break;
        default:
            break;
        }
    }

    /**
     * Maps each broadcast to a refresh index, gating most redraws on mNeedRefreshUI.
     */
    private final class WidgetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // A configuration change only removes the ClearAppViewManager view and does not
                // redraw the widget.
                ClearAppViewManager.removeView(context);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // A connectivity change redraws only the data section, and only while the screen
                // is on.
                if (mNeedRefreshUI) {
                    refresh(2);
                }
            } else {
                // Screen events fall through to the checks below, but the checks after these two
                // match no screen action, so nothing more happens.
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mNeedRefreshUI = false;
                }
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mNeedRefreshUI = true;
                    // Turning the screen on rebuilds the whole widget, which catches up on every
                    // state change skipped while the screen was off.
                    refresh(100);
                }

                if (mNeedRefreshUI) {
                    if ("com.lenovo.powercenter.UPDATE_BATTERY_STATE".equals(action)) {
                        refresh(4);
                        // Returning early skips the SIM, Wi-Fi and REFRESH_ALL4X1 checks below,
                        // which could not match this action anyway.
                        return;
                    }
                    if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)) {
                        refresh(2);
                        return;
                    }
                    if ("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE".equals(action)) {
                        // Index 5 has no case in refreshSingleState, so a mode change redraws only
                        // the remaining time.
                        refresh(5);
                        return;
                    }
                    if ("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)
                            ||"com.lenovo.powercenter.UPDATE_BLUETOOTH_STATE".equals(action)
                            ||"com.lenovo.powercenter.UPDATE_SYNC_STATE".equals(action)
                            ||"com.lenovo.powercenter.UPDATE_TIMEOUT_STATE".equals(action)
                            ||"com.lenovo.powercenter.UPDATE_VIRATOR_STATE".equals(action)
                            ||"com.lenovo.powercenter.UPDATE_ROTATE_STATE".equals(action)
                            ||"com.lenovo.powercenter.UPDATE_GPS_STATE".equals(action)
                            ||"com.lenovo.powercenter.UPDATE_REMAINTIME_STATE".equals(action)) {
                        PowerLog.d(TAG, " 4X1 ACTION_UPDATE_REMAINTIME_STATE:");
                        // Forwards a remaining-time update broadcast, then refresh(0) redraws just
                        // the remaining time.
                        sendBroadcast(new Intent("com.lenovo.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE"));
                        refresh(0);
                    }
                }

                // This branch sits outside the mNeedRefreshUI gate, so the data-state broadcast
                // goes out even with the screen off. When it comes back here as UPDATE_DATA_STATE,
                // it redraws only if the flag is true.
                if ("com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action)) {
                    if (mNeedRefreshUI) {
                        refresh(3);
                    }
                    //information for data state
                    Intent updateIntent = new Intent("com.lenovo.powercenter.UPDATE_DATA_STATE");
                    sendBroadcast(updateIntent);
                } else if ("com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)) {
                    // The Wi-Fi state is stored even while the screen is off, so the full rebuild
                    // on screen-on shows the current value.
                    mWifiState = intent.getBooleanExtra("wifi_state", false);
                    if (mNeedRefreshUI) {
                        refresh(1);
                    }
                } else if ("com.lenovo.powercenter.intent.action.REFRESH_ALL4X1".equals(action)) {
                    // This rebuild ignores mNeedRefreshUI, so the refresh requested from
                    // onStartCommand always happens.
                    refresh(100);
                }
            }
        }
    }
}
