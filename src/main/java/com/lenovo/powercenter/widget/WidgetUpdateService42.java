/*
 * Keeps a 4x2 home-screen widget in step with battery, Wi-Fi, mobile data, SIM, brightness, screen
 * timeout and ringer state, running as a sticky foreground service. onCreate builds one shared
 * RemoteViews, with a broadcast PendingIntent on each shortcut button, and registers a receiver
 * for the app's update actions and several system actions. The receiver either handles a shortcut
 * click by changing a setting and showing a saved-time toast, or calls refresh(flag). refresh
 * rewrites part or all of mRemoteViews and pushes it through WidgetHelper.updateWidget. Screen-off
 * pauses most refreshes until screen-on forces a full rebuild, and getRemoteViews must run before
 * any show method writes into mRemoteViews.
 */
package com.lenovo.powercenter.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.jarsupport.data.DataConnStatesWrapper;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.server.BatteryInfo;
import com.lenovo.powercenter.server.PowerDataLayer;
import com.lenovo.powercenter.utils.MultiSimHelper;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.PowerNotificationManager;
import com.lenovo.powercenter.utils.ShorcutUtility;
import com.lenovo.powercenter.utils.Utility;

public class WidgetUpdateService42 extends Service {
    private Context mContext;
    private ModeSettings mModeSetting;
    /**
     * Cached Wi-Fi enabled flag, read only by showWiFiStatus; it is set in onStartCommand from
     * WidgetHelper and from the "wifi_state" extra of UPDATE_WIFI_STATE, never from the system
     * broadcast.
     */
    private boolean mWifiState;
    /**
     * Remaining-time snapshot taken when the Wi-Fi shortcut is clicked, before the setting
     * changes; updateWifiSavedTimeIfNeeded turns it into the saved-time text once the system
     * reports the final Wi-Fi state.
     */
    private int[] mWifiStateChangedPreTime;
    /**
     * Request codes for PendingIntent.getBroadcast in getRemoteViews, one per shortcut button;
     * moreChangeRequestCode is used for the timeout button and rotateChangeRequestCode for the
     * ringtone button.
     */
    private final int brightnessChangeRequestCode = 5;
    private final int dataChangeRequestCode = 4;
    /**
     * Set when the data or Wi-Fi shortcut is clicked so that a later state broadcast can be tied
     * to that click; each is cleared when its follow-up handling runs.
     */
    private boolean isDataShortcutClicked = false;
    private boolean isWifiShortcutClicked = false;
    private BatteryInfo mBatteryInfo = null;
    /**
     * Remaining-time snapshot from the last data click; null until the first click, which makes
     * updateDataSavedTimeIfNeed do nothing.
     */
    private int[] mDataChangedPreTime = null;
    /**
     * Created on the thread that constructs the service and bound to its looper. It receives the
     * message sent 200 ms after a data click and re-runs the pending data check.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateDataSavedTimeIfNeed(mDataChangedPreTime);
            super.handleMessage(msg);
        }
    };
    /**
     * False from SCREEN_OFF until SCREEN_ON and true at start; gates most refreshes, but
     * RINGER_MODE_CHANGED and REFRESH_ALL4X2 refresh regardless.
     */
    private boolean mNeedRefreshUI = true;
    private final int moreChangeRequestCode = 7;
    /**
     * Data state read just before the last data click, compared in updateDataSavedTimeIfNeed with
     * the state ModeSettings reports afterwards.
     */
    private int mPreDataState = 0;
    private WidgetBroadcastReceiver mReceiver = null;
    private RemoteViews mRemoteViews = null;
    private final int rotateChangeRequestCode = 6;

    private final int wifiChangeRequestCode = 3;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerLog.d("WidgetUpdateService42", "onCreate");
        // Runs in the foreground with the notification built by PowerNotificationManager;
        // startForeground needs a non-zero id.
        startForeground(2007,
                PowerNotificationManager.getForegroundNotification(this));
        mContext = getApplicationContext();
        mModeSetting = new ModeSettings(this);
        mBatteryInfo = BatteryInfo.getInstance();
        // Must follow the mContext assignment, because getRemoteViews passes mContext to every
        // PendingIntent it creates.
        mRemoteViews = getRemoteViews();

        mReceiver = new WidgetBroadcastReceiver();
        // Registered only after mRemoteViews exists, since every branch of the receiver writes
        // into it.
        registerReceiver(mReceiver, createFilter());
    }

    @Override
    public void onDestroy() {
        // The null check lets onDestroy run when no receiver is registered; unregistering one that
        // is not registered throws IllegalArgumentException.
        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mRemoteViews = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; in that case nothing is refreshed and
        // START_STICKY is returned directly.
        int result = Service.START_STICKY;
        if (intent != null) {
            mWifiState = WidgetHelper.isWifiEnabled(mContext);
            // The full redraw is not done here: this broadcast reaches this service's own
            // receiver, which calls refresh(100).
            sendBroadcast(new Intent("com.lenovo.powercenter.intent.action.REFRESH_ALL4X2"));
            result = super.onStartCommand(intent, Service.START_STICKY, startId);
        }
        return result;
    }

    /**
     * Flag 100 rebuilds everything; any other value redraws one part. For example, refresh(0)
     * matches no case in refreshSingleState, so only the remaining time is redrawn before the
     * push.
     */
    public void refresh(int flag) {
        if (flag == 100) {
            refreshAllState();
        } else {
            refreshSingleState(flag);
        }
    }

    /**
     * Flag 5 and unknown flags reach the default case and change nothing before the common steps
     * below.
     */
    private void refreshSingleState(int flag) {
        switch (flag) {
            case 1:
                showWiFiStatus();
            break;
            case 2:
                showDataStatus();
            break;
            case 3:
                showSimStatus();
            break;
            case 4:
                showBattery();
            break;
            case 6:
                showBrightnessStatus();
            break;
            case 7:
                showRingToneStatus(mModeSetting.getAudioRingerMode());
            break;
            case 8:
                showTimeoutStatus();
            break;
            default:
            break;
        }

        // Every single-part refresh also redraws the remaining time and sends the whole
        // mRemoteViews, including changes left there by earlier calls.
        showRemainTime();
        WidgetHelper.updateWidget(mContext, mRemoteViews, WidgetProvider42.class);

    }

    private void refreshAllState() {
        // Rebuild the views from scratch so that the layout is complete again
        mRemoteViews = null;

        mRemoteViews = getRemoteViews();

        // Each show method writes into the freshly built mRemoteViews, so its order here only
        // matters for views that two methods touch.
        showBattery();
        showWiFiStatus();

        showDataStatus();

        showSimStatus();
        showBrightnessStatus();
        showTimeoutStatus();

        showRingToneStatus(mModeSetting.getAudioRingerMode());

        showRemainTime();
        WidgetHelper.updateWidget(mContext, mRemoteViews, WidgetProvider42.class);
    }

    /**
     * Combines the app's own update and shortcut-click actions with system actions for
     * configuration change, screen on and off, ringer mode, Wi-Fi state and connectivity;
     * onReceive and refreshShorcutIfNeeded decide which of them change anything.
     */
    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lenovo.powercenter.UPDATE_BATTERY_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_WIFI_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_SIM_STATE");
        filter.addAction("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
        filter.addAction("com.lenovo.powercenter.intent.action.REFRESH_ALL4X2");
        filter.addAction("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE");
        filter.addAction("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");
        filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE");
        filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE");
        filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_ROTATION_STATE");
        filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE");

        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("com.lenovo.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    /**
     * Maps brightness rank 1 to 5 to a drawable and sets the label colour as a side effect. Rank 1
     * keeps the auto icon with grey text; rank 3 gives the middle icon with normal text. Any other
     * rank returns the auto icon and leaves the colour as it was.
     */
    private int getBrightnessDrawable(int brightness) {
        int drawableResId = R.drawable.widget_brightness_auto;

        if (brightness == 1) {
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_brightness_text,
                    getResources().getColor(R.color.widget_text_color_grey)); // SUPPRESS CHECKSTYLE

        } else if (brightness == 2) {
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_brightness_text,
                    getResources().getColor(R.color.widget_text_color)); // SUPPRESS CHECKSTYLE
            drawableResId = R.drawable.widget_brightness_low;
        } else if (brightness == 3) {
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_brightness_text,
                    getResources().getColor(R.color.widget_text_color)); // SUPPRESS CHECKSTYLE
            drawableResId = R.drawable.widget_brightness_middle;
        } else if (brightness == 4) {
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_brightness_text,
                    getResources().getColor(R.color.widget_text_color)); // SUPPRESS CHECKSTYLE
            drawableResId = R.drawable.widget_brightness_high;
        } else if (brightness == 5) {
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_brightness_text,
                    getResources().getColor(R.color.widget_text_color)); // SUPPRESS CHECKSTYLE
            drawableResId = R.drawable.widget_brightness_full;
        }

        return drawableResId;
    }

    private RemoteViews getRemoteViews() {
        // Builds a new RemoteViews on the widget_4x2 layout; a new object drops every action
        // queued on the previous one.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_4x2);

        remoteViews.setOnClickPendingIntent(2131427804,
                WidgetHelper.getSplashPendingIntent(mContext, 0, 0));

            // Each shortcut button sends a broadcast whose action is in createFilter, so a click
            // comes back to this service's receiver rather than opening a screen.
            String action = "com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE";
            Intent intent = new Intent(action);
            remoteViews.setOnClickPendingIntent(2131427824,
                    PendingIntent.getBroadcast(mContext, wifiChangeRequestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

            action = "com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE";
            intent = new Intent(action);

            remoteViews.setOnClickPendingIntent(2131427827,
                    PendingIntent.getBroadcast(mContext, dataChangeRequestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

            action = "com.lenovo.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE";
            intent = new Intent(action);
            remoteViews.setOnClickPendingIntent(2131427830,
                    PendingIntent.getBroadcast(mContext, brightnessChangeRequestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

            action = "com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE";
            intent = new Intent(action);
            remoteViews.setOnClickPendingIntent(2131427833,
                    PendingIntent.getBroadcast(mContext, moreChangeRequestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

            action = "com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE";
            intent = new Intent(action);
            remoteViews.setOnClickPendingIntent(2131427836,
                    PendingIntent.getBroadcast(mContext, rotateChangeRequestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // The label goes through CommonUtils.getWIFIEnable, the same step showWifiToast uses,
            // so the button text and the toast show the same name.
            String wlanValue = getString(R.string.off_wlan);
            wlanValue = CommonUtils.getWIFIEnable(wlanValue);
            remoteViews.setTextViewText(R.id.widget_shortcut_wifi_text,
                    wlanValue);

        return remoteViews;
    }

     /**
      * Sets the timeout label colour on mRemoteViews before returning the icon, so calling it has
      * an effect even when the result is unused.
      */
     private int getTimeoutDrawable(int timeout){
            setTimeoutTextColor(timeout);
            return ShorcutUtility.getTimeoutDrawableResId(timeout);
     }

    /**
     * Handles the actions onReceive does not match itself. Screen on and off toggle
     * mNeedRefreshUI, and screen-on also forces a full refresh so that changes missed while the
     * screen was off appear. The remaining cases run only while mNeedRefreshUI is true, and
     * actions that match none of them, such as ACTION_MODE_CHANGE, change nothing.
     */
    private void refreshShorcutIfNeeded(String action) {
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            mNeedRefreshUI = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            mNeedRefreshUI = true;
            refresh(100);
        } else if (mNeedRefreshUI) {
            if ("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE".equals(action)) {
                refresh(0);
            } else if ("com.lenovo.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE".equals(action)) {
                refresh(0);
            } else if ("com.lenovo.powercenter.UPDATE_BATTERY_STATE".equals(action)) {
                refresh(4);
            } else if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)) {
                refresh(2);
            } else if ("com.lenovo.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)) {
                refresh(6);
            } else if ("com.lenovo.powercenter.UPDATE_TIMEOUT_STATE".equals(action)) {
                refresh(8);
            }
        }
    }

    /**
     * Timeout rank 1 gets grey text and every other rank gets the normal colour.
     */
    private void setTimeoutTextColor(int timeoutRank){
        switch(timeoutRank){
        case 1:
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_timeout_text,
                    getResources().getColor(R.color.widget_text_color_grey)); // SUPPRESS CHECKSTYLE
            break;
        default:
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_timeout_text,
                    getResources().getColor(R.color.widget_text_color)); // SUPPRESS CHECKSTYLE
        }
    }

    /**
     * Sets the level icon and shows the hour and minute views. The percent view is hidden first
     * and shown again only while charging, so stopping charging hides it on the next call. The
     * hour text is set to the raw battery level.
     */
    private void showBattery() {
        int level = mBatteryInfo.getLevel();

        int levelResId = WidgetHelper.getBatteryLevelResId(mContext, level);
        mRemoteViews.setImageViewResource(R.id.widget_battery, levelResId);
        mRemoteViews.setViewVisibility(
                R.id.widget_remaintime_hour, View.VISIBLE);
        mRemoteViews.setViewVisibility(
                R.id.widget_remaintime_minute, View.VISIBLE);
        mRemoteViews.setViewVisibility(R.id.widget_battery_percent,
                View.GONE);
        if (mBatteryInfo.isInCharging()) {
            mRemoteViews.setViewVisibility(R.id.widget_battery_percent,
                    View.VISIBLE);

        }
        mRemoteViews.setTextViewText(R.id.widget_remaintime_hour, String.valueOf(level));
    }

    private void showBrightnessStatus() {
        int brightness = mModeSetting.getState("brightness");
        mRemoteViews.setImageViewResource(R.id.widget_shortcut_brightness_button,
                getBrightnessDrawable(brightness));
    }

    /**
     * Ranks 1 to 5 index the brightness_array_func entries 0 to 4; for example rank 3 shows entry
     * 2. Ranks 1 and 5 use the widget_to_other format and ranks 2 to 4 use widget_to. Any other
     * rank shows no toast, and the array needs at least five entries.
     */
    private void showBrightnessToast(int brightness, String time) {
        String[] mBrightnessArray = mContext.getResources().getStringArray(
                R.array.brightness_array_func);
        if (brightness == 1) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.widget_to_other,
                            mContext.getString(R.string.brightness_txt),
                            mBrightnessArray[0], time), Toast.LENGTH_SHORT).show();
        } else if (brightness == 2) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.widget_to,
                            mContext.getString(R.string.brightness_txt),
                            mBrightnessArray[1], time), Toast.LENGTH_SHORT).show();
        } else if (brightness == 3) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.widget_to,
                            mContext.getString(R.string.brightness_txt),
                            mBrightnessArray[2], time), Toast.LENGTH_SHORT).show();
        } else if (brightness == 4) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.widget_to,
                            mContext.getString(R.string.brightness_txt),
                            mBrightnessArray[3], time), Toast.LENGTH_SHORT).show();

        } else if (brightness == 5) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.widget_to_other,
                            mContext.getString(R.string.brightness_txt),
                            mBrightnessArray[4], time), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads the data state stored in ModeSettings; the overload below draws a state passed in,
     * which the data click uses to show the next state at once.
     */
    private void showDataStatus() {
        int data_status = mModeSetting.getState("data");

        updateDataStateView(data_status);

    }

     private void showDataStatus(int data_status) {
        updateDataStateView(data_status);
    }


    /**
     * States -1 and 0 draw the off image with grey text; 1, 2 and 3 draw the on image with on01,
     * on02 or on03 as the button. Any other value leaves the data views unchanged.
     */
    public void updateDataStateView(int data) {
            Log.d("common", "updateDataStateView,data:" + data);

            switch (data){
            case -1:
            case 0:
            mRemoteViews.setImageViewResource(
                    R.id.widget_shortcut_data_image, R.drawable.widget_data_off);
            mRemoteViews.setImageViewResource(R.id.widget_shortcut_data_button, 2130837925);
            mRemoteViews.setTextColor(R.id.widget_shortcut_data_text,
                getResources().getColor(R.color.widget_text_color_grey));
            break;

            case 1:
            mRemoteViews.setImageViewResource(
                    R.id.widget_shortcut_data_image, R.drawable.widget_data_on);
            mRemoteViews.setImageViewResource(R.id.widget_shortcut_data_button, R.drawable.widget_shortcut_on01);
            mRemoteViews.setTextColor(R.id.widget_shortcut_data_text,
                getResources().getColor(R.color.widget_text_color));
            break;

            case 2:
            mRemoteViews.setImageViewResource(
                    R.id.widget_shortcut_data_image, R.drawable.widget_data_on);
            mRemoteViews.setImageViewResource(R.id.widget_shortcut_data_button, R.drawable.widget_shortcut_on02);
            mRemoteViews.setTextColor(R.id.widget_shortcut_data_text,
                getResources().getColor(R.color.widget_text_color));
            break;

            case 3:
            mRemoteViews.setImageViewResource(
                    R.id.widget_shortcut_data_image, R.drawable.widget_data_on);
            mRemoteViews.setImageViewResource(R.id.widget_shortcut_data_button, R.drawable.widget_shortcut_on03);
            mRemoteViews.setTextColor(R.id.widget_shortcut_data_text,
                getResources().getColor(R.color.widget_text_color));
            break;

            default:
                break;
            }
    }


    /**
     * The label reads charging or remaining time depending on isInCharging. getBatteryLifeTime
     * gives hours at index 0 and minutes at index 1, and the WidgetHelper calls split them into
     * two digits each. The minute split also takes the hour, so the shown minutes can depend on
     * it.
     */
    private void showRemainTime() {
        if (mBatteryInfo.isInCharging()) {
            mRemoteViews.setTextViewText(R.id.widget_remaintime_charging,
                    getString(R.string.widget_charing));
        } else {
            mRemoteViews.setTextViewText(R.id.widget_remaintime_charging,
                    getString(R.string.widget_remaintime));
        }

        int[] batteryLifeTime = PowerDataLayer.getBatteryLifeTime(this);
        int oldHour = batteryLifeTime[0];
        int oldMinute = batteryLifeTime[1];

        int[] newHour = WidgetHelper.valadateHourDigit(oldHour);
        int[] newMinute = WidgetHelper.valadateMinuteDigit(oldHour, oldMinute);

        int newFirst = newHour[0];
        int newSecond = newHour[1];
        int newThird = newMinute[0];
        int newFourth = newMinute[1];

        // Digit drawables are consecutive resources, so the digit is added as an offset
        if (mBatteryInfo.getLevel() <= 20) {
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_hour_first,
                    R.drawable.widget_battery_03_01 + newFirst);
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_hour_second,
                    R.drawable.widget_battery_03_01 + newSecond);
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_hour_third,
                    R.drawable.widget_battery_03_colon);
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_minute_first,
                    R.drawable.widget_battery_03_01 + newThird);
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_minute_second,
                    R.drawable.widget_battery_03_01 + newFourth);
        } else {
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_hour_first,
                    R.drawable.widget_battery_02_01 + newFirst);
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_hour_second,
                    R.drawable.widget_battery_02_01 + newSecond);
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_hour_third,
                    R.drawable.widget_battery_02_colon);
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_minute_first,
                    R.drawable.widget_battery_02_01 + newThird);
            mRemoteViews.setImageViewResource(R.id.widget_remaintime_minute_second,
                    R.drawable.widget_battery_02_01 + newFourth);
        }
    }

    /**
     * Ringer mode 0 gets grey text and any other mode the normal colour; the icon for every mode
     * comes from ShorcutUtility.
     */
    private void showRingToneStatus(int rington_ring) {
        int resColorId = R.color.widget_text_color;

        if (rington_ring == 0) {
            resColorId = R.color.widget_text_color_grey;
        }
        mRemoteViews.setTextColor(
                R.id.widget_shortcut_ringtone_text,
                getResources().getColor(resColorId));

        mRemoteViews.setImageViewResource(
                R.id.widget_shortcut_ringtone_button,
                ShorcutUtility.getRingToneDrawable(rington_ring));
    }

    private void showSimStatus() {
        // A missing "sim_state" key reads as false, so the SIM views show the off images until the
        // flag is stored as true.
        SharedPreferences prefs = getSharedPreferences(
                "recordPrefs",
                Context.MODE_PRIVATE);
        boolean sim_state = prefs.getBoolean("sim_state", false);
        if (sim_state) {
            mRemoteViews.setImageViewResource(R.id.widget_sim_back,
                    R.drawable.widget_on);
            mRemoteViews.setImageViewResource(R.id.widget_sim_forward,
                    R.drawable.widget_sim_mask_on);
        } else {
            mRemoteViews.setImageViewResource(R.id.widget_sim_back,
                    R.drawable.widget_off);
            mRemoteViews.setImageViewResource(R.id.widget_sim_forward,
                    R.drawable.widget_sim_mask_off);
        }

    }

    private void showTimeoutStatus() {
        int timeout = mModeSetting.getState("timeout");
        mRemoteViews.setImageViewResource(
                R.id.widget_shortcut_timeout_button, getTimeoutDrawable(timeout));
    }

    /**
     * Rank 1 uses the widget_to_other format and every other rank widget_to; the tip text for the
     * rank comes from ShorcutUtility.
     */
    private void showTimeoutToast(int value,String time){
        String name = mContext.getString(R.string.screen);
        int stringId = ShorcutUtility.getTimeoutTipsResId(value);
        if (value == 1) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.widget_to_other,
                            name,
                            mContext.getString(stringId), time),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.widget_to, name,
                            mContext.getString(stringId), time),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws from the cached mWifiState, not from WifiManager, so the view is only as current as
     * the last UPDATE_WIFI_STATE or onStartCommand.
     */
    private void showWiFiStatus() {
        if (mWifiState) {
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_wifi_text,
                    getResources().getColor(R.color.widget_text_color)); // SUPPRESS CHECKSTYLE
            mRemoteViews.setImageViewResource(
                    R.id.widget_shortcut_wifi_image,
                    R.drawable.widget_wifi_on);

            mRemoteViews.setImageViewResource(
                    R.id.widget_shortcut_wifi_button,
                    R.drawable.widget_shortcut_on);
        } else {
            mRemoteViews.setTextColor(
                    R.id.widget_shortcut_wifi_text,
                    getResources().getColor(R.color.widget_text_color_grey)); // SUPPRESS CHECKSTYLE
            mRemoteViews.setImageViewResource(
                    R.id.widget_shortcut_wifi_image,
                    R.drawable.widget_wifi_off);

            mRemoteViews.setImageViewResource(R.id.widget_shortcut_wifi_button,
                    R.drawable.widget_shortcut_off);
        }

    }

    private void showWifiToast(boolean isShow, String saveTime) {
        String wlanString = mContext.getString(R.string.off_wlan);
        wlanString = CommonUtils.getWIFIEnable(wlanString);
        if (isShow) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.widget_open, wlanString, saveTime),
                    Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(mContext,
                    mContext.getString(R.string.widget_close, wlanString, saveTime),
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Acts only when a data click is pending and a snapshot exists, and then clears
     * isDataShortcutClicked. It is called from the delayed handler message and from each data or
     * connectivity broadcast, so whichever of these arrives first after a click consumes it.
     */
    private void updateDataSavedTimeIfNeed(int[] preCalculatedTime){
       if (isDataShortcutClicked && preCalculatedTime != null) {
           isDataShortcutClicked = false;
           if (mPreDataState == mModeSetting.getState("data")) {
                return;
           }
       }
    }

    /**
     * Reached only while isWifiShortcutClicked is true. ENABLING and DISABLING hit the default
     * case and leave the flag set, so the toast waits for the final DISABLED or ENABLED state. A
     * null snapshot does nothing and also leaves the flag set.
     */
    private void updateWifiSavedTimeIfNeeded(int state, int[] preCalculatedTime) {
        if (preCalculatedTime != null) {
                switch (state) {
                case WifiManager.WIFI_STATE_DISABLED:
                    String timeSaved = WidgetHelper.getStringSavedTime(mContext, preCalculatedTime);
                    showWifiToast(false, timeSaved);
                    isWifiShortcutClicked = false;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    String timeSaved2 = WidgetHelper.getStringSavedTime(mContext, preCalculatedTime);
                    showWifiToast(true, timeSaved2);
                    isWifiShortcutClicked = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread that
     * runs the Handler message; mRemoteViews is therefore changed from one thread only.
     */
    private final class WidgetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparisons are written as constant.equals(action), so an intent without an action
            // falls through to refreshShorcutIfNeeded, which compares the same way and ignores it.
            String action = intent.getAction();
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // A configuration change only calls ClearAppViewManager.removeView; it does not
                // refresh the widget.
                ClearAppViewManager.removeView(context);

            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (mNeedRefreshUI) {
                    refresh(2);
                }
                updateDataSavedTimeIfNeed(mDataChangedPreTime);
            } else if ("com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action)) {
                if (mNeedRefreshUI) {
                    refresh(3);
                }
                // After a SIM change, UPDATE_DATA_STATE is broadcast so that the data button is
                // redrawn by the branch that handles that action.
                Intent broadIntent = new Intent("com.lenovo.powercenter.UPDATE_DATA_STATE");
                sendBroadcast(broadIntent);
            } else if ("com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)) {
                // A missing extra reads as false, so the widget then shows Wi-Fi as off.
                mWifiState = intent.getBooleanExtra("wifi_state", false);
                if (mNeedRefreshUI) {
                    refresh(1);
                }
            } else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE".equals(action)) {
                // The snapshot is taken before setState so that the saved-time text compares the
                // remaining time from before the switch. The stored state is flipped between 0 and
                // 1, and the button image is not redrawn here.
                isWifiShortcutClicked = true;
                int wifiCur = mModeSetting.getState("wifi");
                int wifi = Utility.inverseValue0and1(wifiCur);
                mWifiStateChangedPreTime = WidgetHelper.getValidRemainTime(context);
                mModeSetting.setState("wifi", wifi);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                if (isWifiShortcutClicked) {
                    // A missing extra defaults to 0, which is WIFI_STATE_DISABLING, so it reaches
                    // the default case and shows no toast.
                    int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    updateWifiSavedTimeIfNeeded(status, mWifiStateChangedPreTime);
                }
            } else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE".equals(action)) {
                    // Only the setting changes here; the icon is redrawn when
                    // RINGER_MODE_CHANGED_ACTION arrives and calls refresh(7).
                    ShorcutUtility.updateRingToneSetting(context);
            } else if ("com.lenovo.powercenter.action.ACTION_WIDGET_SHOW_MORE".equals(action)) {
                Intent activityintent = new Intent(context, WidgetMoreActivity.class);
                activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(activityintent);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (mNeedRefreshUI) {
                    refresh(2);
                }
                updateDataSavedTimeIfNeed(mDataChangedPreTime);
            } else if ("com.lenovo.powercenter.UPDATE_SIM_STATE".equals(action)) {
                if (mNeedRefreshUI) {
                    refresh(3);
                }
                Intent broadIntent = new Intent("com.lenovo.powercenter.UPDATE_DATA_STATE");
                sendBroadcast(broadIntent);
            } else if ("com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)) {
                mWifiState = intent.getBooleanExtra("wifi_state", false);
                if (mNeedRefreshUI) {
                    refresh(1);
                }
            } else if ("com.lenovo.powercenter.UPDATE_DATA_STATE".equals(action)) {
                if (mNeedRefreshUI) {
                    refresh(2);
                }
                updateDataSavedTimeIfNeed(mDataChangedPreTime);
            } else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE".equals(action)) {

                // The data click is refused with the widget_data_down toast in three cases:
                // airplane state 1, a multi-SIM device where neither slot reports state 5, or a
                // DataConnStatesWrapper with no data entries.
                if (1 == mModeSetting.getState("airplane")) {
                    Toast.makeText(mContext, mContext.getString(R.string.widget_data_down),
                            Toast.LENGTH_SHORT).show();
                } else {

                    MultiSimHelper helper = MultiSimHelper.getInstance(mContext);
                    if (helper.isMultiSim() && helper.getSimState(0) != 5
                            && helper.getSimState(1) != 5) {
                        Toast.makeText(mContext,
                                mContext.getString(R.string.widget_data_down),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        DataConnStatesWrapper dataWrapper = new DataConnStatesWrapper(mContext);

                        if (dataWrapper.getDataSize() < 1) {
                            Toast.makeText(mContext,
                                    mContext.getString(R.string.widget_data_down),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The current state is kept as mPreDataState, and the next state comes
                            // from getNextDataState. The remaining time is snapshotted before
                            // setState writes the new value.
                            int offline = mModeSetting.getOfflineMode();
                            isDataShortcutClicked = true;
                            int data = 0;
                            int dataCur = dataWrapper.getDataState();
                            mPreDataState = dataCur;
                            data = dataWrapper.getNextDataState(dataCur);
                            mDataChangedPreTime = WidgetHelper.getValidRemainTime(context);
                            mModeSetting.setState("data", data);

                            // The new state is written even when dataCur is -1 or offline mode is
                            // 1; those cases only add the toast. Only the step from 2 to 3 is
                            // drawn at once, into mRemoteViews, and it reaches the home screen
                            // with the next updateWidget call.
                            if (dataCur == -1 || offline == 1) {
                                Toast.makeText(mContext, R.string.widget_data_down,
                                        Toast.LENGTH_SHORT).show();
                            } else if (dataCur == 2 && data == 3) {
                                showDataStatus(data);
                            }
                            // The delayed message reruns the pending-click check in case no data
                            // broadcast arrives within 200 ms.
                            mHandler.sendEmptyMessageDelayed(0, 200);
                        }
                    }

                }
            } else if ("com.lenovo.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE".equals(action)) {
                // The snapshot is taken before updateBrightnessSetting, and the saved-time string
                // is built after it, so the toast reflects the change. showBrightnessStatus then
                // writes only into mRemoteViews, which is sent on the next refresh.
                int[] preTime = WidgetHelper.getValidRemainTime(context);

                ShorcutUtility.updateBrightnessSetting(WidgetUpdateService42.this.getApplicationContext());
                String timeSaved = WidgetHelper.getStringSavedTime(context, preTime);
                int newBrightnessCur = mModeSetting.getState("brightness");
                showBrightnessToast(newBrightnessCur, timeSaved);
                showBrightnessStatus();
            } else if ("com.lenovo.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE".equals(action)) {
                // Same order as for brightness: snapshot, change the setting, read the new rank,
                // then toast and redraw into mRemoteViews without a push.
                int[] preTime = WidgetHelper.getValidRemainTime(context);

                ShorcutUtility.updateTimeoutSetting(context);
                int newTimeoutCur = mModeSetting.getState("timeout");
                String timeSaved = WidgetHelper.getStringSavedTime(context, preTime);
                showTimeoutToast(newTimeoutCur, timeSaved);
                showTimeoutStatus();
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                        // Runs even while the screen is off, because it does not check
                        // mNeedRefreshUI.
                        refresh(7);
              } else if ("com.lenovo.powercenter.intent.action.REFRESH_ALL4X2".equals(action)) {
                // Also ignores mNeedRefreshUI; this is the action onStartCommand broadcasts to
                // trigger a full rebuild.
                refresh(100);
            } else {
                refreshShorcutIfNeeded(action);
            }
        }
    }
}
