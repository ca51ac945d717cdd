/*
 * Turns off Bluetooth, Wi-Fi or GPS after the radio has gone unused for a set number of 10-second
 * polls, using one background task per radio held by a shared singleton. enable* starts a task
 * when the helper's cut switch for that radio is on and no task for it is running. The task sleeps
 * 10 s, polls for a connection, counts consecutive misses and disables the radio when the count
 * reaches its limit; a seen connection resets the count and the start time. set*Times changes a
 * running task's limit, check* recounts misses from elapsed time, and cancel* stops the task.
 */
package com.lenovo.powercenter.settings;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.powercenter.util.PowerLog;

@SuppressLint("NewApi")
public class TimeoutController {

    /**
     * Lazily created by getInstance; every caller shares this one controller and therefore the
     * three task slots below.
     */
    private static TimeoutController instance = null;
    /**
     * Each slot holds the latest started task for its radio, or null before the first enable and
     * after a cancel; only start*Task and cancel*Timeout write them.
     */
    private WifiTimeoutTask wifiTask = null;
    private BluetoothTimeoutTask bluetoothTask = null;
    private GpsTimeoutTask gpsTask = null;

    /**
     * Synchronized so that two first calls racing each other cannot create two controllers with
     * separate task slots.
     */
    public static synchronized TimeoutController getInstance() {
        if (null == instance) {
            instance = new TimeoutController();
        }

        return instance;
    }

    /**
     * A headset or A2DP device that was connected before a task started sends no ACL broadcast to
     * the task, so the polls ask the adapter for these links too.
     */
    public static boolean isBluetoothDeviceConnected() {
        // Without a default adapter this returns false, so a Bluetooth poll counts the check as a
        // miss.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null
                && (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * The check* methods forward to the running task's checkTimer, which recomputes the miss count
     * from elapsed time; with no task they do nothing.
     */
    public void checkBluetooth() {
        if(null != bluetoothTask){
            bluetoothTask.checkTimer();
        }
    }

    public void checkGps() {
        if(null != gpsTask){
            gpsTask.checkTimer();
        }
    }

    public void checkWifi() {
        if(null != wifiTask){
            wifiTask.checkTimer();
        }
    }

    /**
     * markCancelled comes before cancel(true) so the loop already sees the cancelled state when
     * the interrupt wakes its sleep, and returns instead of polling again. The slot is then
     * cleared so the next enable builds a new task, because an AsyncTask can run only once.
     */
    public void cancelBluetoothTimeout() {
        if (bluetoothTask != null) {
            bluetoothTask.markCancelled();
            bluetoothTask.cancel(true);
            bluetoothTask = null;
            PowerLog.logIfEnabled("Timeout Disabled ","撤销蓝牙超时断开");
        }
    }

    /**
     * Same order as the Bluetooth cancel: mark the state first, then interrupt, then clear the
     * slot.
     */
    public void cancelGpsTimeout() {
        if (gpsTask != null) {
            gpsTask.markCancelled();
            gpsTask.cancel(true);
            gpsTask = null;
            PowerLog.logIfEnabled("Timeout Disabled ","撤销GPS超时断开");
        }
    }

    public void cancelWifiTimeout() {
        if (wifiTask != null) {
            wifiTask.markCancelled();
            wifiTask.cancel(true);
            wifiTask = null;
            PowerLog.logIfEnabled("Timeout Disabled ","撤销wifi超时断开");
        }
    }

    /**
     * A null context is rejected here before any settings are read; whether a task actually starts
     * is decided by the start method.
     */
    public void enableBluetooth(Context context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }

        startBluetoothTask(context);
    }

    public void enableGps(Context context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }

        startGpsTask(context);
    }

    public void enableWifi(Context context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }

        startWifiTask(context);
    }

    /**
     * Changes only the running task's poll limit. Without a task the value is dropped, and a later
     * start reads the limit from getCutTime again.
     */
    public void setBluetoothTimes(int minutes) {
        if (null == bluetoothTask) {
            PowerLog.logIfEnabled("Timeout Disabled ","更新超时断开的时间不生效，超时断开未启动！");
        } else {

            bluetoothTask.setMaxTimes(minutes);
        }
    }

    public void setGpsTimes(int minutes) {
        if (null != gpsTask) {
            gpsTask.setMaxTimes(minutes);
        } else {
            PowerLog.logIfEnabled("Timeout Disabled ","更新超时断开的时间不生效，超时断开未启动！");
        }

    }

    public void setWifiTimes(int minutes) {
        if (null == wifiTask) {
            PowerLog.logIfEnabled("Timeout Disabled ","更新超时断开的时间不生效，超时断开未启动！");
        } else {

            wifiTask.setMaxTimes(minutes);
        }
    }


    /**
     * Two guards apply: the helper's Bluetooth cut switch must be on, and a task in the running
     * state blocks a second one. A task that is idle or cancelled is replaced.
     */
    private  void startBluetoothTask (Context context) {
        ModeSettingsHelper settings = new ModeSettingsHelper(context);
        if (!settings.isBluetoothCutEnabled()) {
            PowerLog.logIfEnabled("Timeout Disabled ","蓝牙超时断开开关状态为关！");
            return;
        }
        if (null != bluetoothTask && bluetoothTask.isRunning()) {
            PowerLog.logIfEnabled("Timeout Disabled ","蓝牙超时断开正在运行中！");
            return;
        }

        bluetoothTask = null;
        // getCutTime is used as the number of consecutive 10-second polls without a connection
        // before Bluetooth is turned off; for example, 6 means about one minute.
        bluetoothTask = new BluetoothTimeoutTask(context, settings.getCutTime());
        // From API 11 the thread pool is used because the loop runs until an exit condition, and
        // plain execute() there runs tasks one after another, so one looping task would hold back
        // the others.
        if (Build.VERSION.SDK_INT >= 11) {
            bluetoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            bluetoothTask.execute();
        }

        PowerLog.logIfEnabled("Timeout Disabled ","启动蓝牙超时断开，超时时间为：" + settings.getCutTime());
    }

    /**
     * Same guards and start order as the Bluetooth task, using the helper's GPS cut switch.
     */
    private void startGpsTask(Context context) {
        ModeSettingsHelper settings = new ModeSettingsHelper(context);
        if (!settings.isGpsCutEnabled()) {
            PowerLog.logIfEnabled("Timeout Disabled ","GPS超时断开开关状态为关！");
            return;
        }
        if (null != gpsTask && gpsTask.isRunning()) {
            PowerLog.logIfEnabled("Timeout Disabled ","GPS超时断开正在运行中！");
            return;
        }

        gpsTask = null;
        gpsTask = new GpsTimeoutTask(context, settings.getCutTime());
        if (Build.VERSION.SDK_INT >= 11) {
            gpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            gpsTask.execute();
        }
        PowerLog.logIfEnabled("Timeout Disabled ","启动GPS超时断开，超时时间为：" + settings.getCutTime());
    }

    private void startWifiTask(Context context) {
        ModeSettingsHelper settings = new ModeSettingsHelper(context);
        if (!settings.isWifiCutEnabled()) {
            PowerLog.logIfEnabled("Timeout Disabled ","wifi超时断开开关状态为关！");
            return;
        }
        if (null != wifiTask && wifiTask.isRunning()) {
            PowerLog.logIfEnabled("Timeout Disabled ","wifi超时断开正在运行中！");
            return;
        }

        wifiTask = null;
        wifiTask = new WifiTimeoutTask(context, settings.getCutTime());
        if (Build.VERSION.SDK_INT >= 11) {
            wifiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            wifiTask.execute();
        }
        PowerLog.logIfEnabled("Timeout Disabled ","启动wifi超时断开，超时时间为：" + settings.getCutTime());
    }

    /**
     * Base for the three radio tasks. onPreExecute creates the settings helper and marks the task
     * running, doInBackground delegates to runTimeoutLoop, and onPostExecute hands the result to
     * onTimeoutResult, which marks it idle.
     */
    private abstract class BaseTimeoutTask extends AsyncTask<Void,Integer,Boolean> {
        // 1: running, 2: cancelled, 3: idle
        protected int state = 3;
        /**
         * Number of consecutive 10-second misses that triggers a shut-off; setMaxTimes can change
         * it while the loop is running.
         */
        protected int maxTimes = 0;
        /**
         * Null until onPreExecute creates it; the loops run only while it is set, and the disable
         * methods do nothing without it.
         */
        protected ModeSettingsHelper settings = null;
        protected Context context = null;

        public BaseTimeoutTask(Context context,  int times) {
            this.context = context;
            maxTimes = times;
        }

        /**
         * Default loop that ends at once with true; each radio task overrides it with its polling
         * loop.
         */
        protected Boolean runTimeoutLoop(Void... params) {
            return true;
        }

        protected boolean isRunning() {
            return state == 1;
        }

        /**
         * Runs instead of onPostExecute when the task was cancelled, so the state stays cancelled
         * rather than becoming idle.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            state = 2;
            PowerLog.logDebug("AdvancedPowerSaving","onCancelled");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runTimeoutLoop(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTimeoutResult(result);
        }

        /**
         * Receives the loop's return value but only marks the task idle, after which the start
         * method may build a new task.
         */
        protected void onTimeoutResult(Boolean isNetIdle) {
            PowerLog.logDebug("AdvancedPowerSaving","onPostExecute");
            state = 3;
        }

        /**
         * Runs on the thread that called execute, before the background loop starts, so isRunning
         * is already true when the start method returns.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerLog.logDebug("AdvancedPowerSaving","onPreExecute");
            settings = new ModeSettingsHelper(context);
            state = 1;
        }

        /**
         * Lets the cancel methods set the cancelled state at once, before the framework's
         * onCancelled callback runs.
         */
        protected void markCancelled() {
            state = 2;
        }

        protected void setMaxTimes(int times) {
            PowerLog.logIfEnabled("Timeout Disabled ","更新超时断开的时间为：" + times);
            maxTimes = times;
        }
    }

    /**
     * Both the ACL broadcasts and the profile query count as a connection; the loop ends when the
     * cut switch is off or the adapter reports off.
     */
    private final class BluetoothTimeoutTask extends BaseTimeoutTask {
        /**
         * Wall-clock time of the loop start or of the last poll that saw a connection; checkTimer
         * measures elapsed time from it, and 0 means the counters were reset.
         */
        private long startMillis = 0;
        private BluetoothConnectionReceiver receiver = null;
        /**
         * Written by the receiver on ACL broadcasts and read by each poll on the background
         * thread.
         */
        private boolean connected = false;
        /**
         * Consecutive polls without a connection since startMillis.
         */
        private int checkCount = 0;

        public BluetoothTimeoutTask(Context context, int times) {
            super(context, times);
        }

        /**
         * Recomputes the count from elapsed time rather than from polls, and only after at least
         * one miss. Example with maxTimes 6: 25 s after startMillis the count becomes 2; at 40 s
         * or later Bluetooth is turned off and the count is set to 4.
         */
        public void checkTimer(){
            if(startMillis > 0 && checkCount > 0){
                long curTime =  System.currentTimeMillis();
                if (curTime >= startMillis +(maxTimes-2)*10*1000) {
                    disableBluetooth();
                    checkCount = maxTimes - 2;
                } else {
                    checkCount = (int) ((curTime - startMillis) / (10*1000));
                }
                PowerLog.logDebug("AdvancedPowerSaving", "checktimer mCurrentTimes = " + checkCount
                        + " mMaxDetectingTimes = " + maxTimes + " mSecondBT = " + startMillis);
                // If the adapter now reports off, both counters are cleared so checkTimer stays
                // inactive until the loop records a new start; otherwise they are kept.
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                if (BluetoothAdapter.STATE_OFF != mBtAdapter.getState()) {
                    PowerLog.logIfEnabled("Timeout Disabled ","蓝牙已经连接，退出蓝牙超时断开！");
                } else {
                    checkCount = 0;
                    startMillis = 0;
                }
            }
        }

        private void disableBluetooth() {
            if(null != settings) {
                // Acts only while the helper reports the Bluetooth setting as nonzero. Errors from
                // the adapter or the broadcast are logged and swallowed, so the loop keeps
                // running.
                if (settings.getSetting("bluetooth") != 0) {
                    try {
                        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                        mBtAdapter.disable();
                        context.sendBroadcast(new Intent("com.lenovo.powercenter.action.STOPBLUETOOTH"));
                        PowerLog.logIfEnabled("Timeout Disabled ","蓝牙连接超时，超时断开成功！");
                    } catch (Exception e) {
                        PowerLog.logErrorWithThrowable("AdvancedPowerSaving", e.getMessage(), e);
                    }
                }
            }
        }

        private class BluetoothConnectionReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    connected = false;
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    connected = true;
                }
            }
        }

        /**
         * Registered in onPreExecute before the loop starts, and unregistered in whichever of
         * onPostExecute or onCancelled runs, so each task registers and unregisters once.
         */
        private void registerReceiver() {
            receiver = new BluetoothConnectionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            context.registerReceiver(receiver, filter);
        }

        private void unregisterReceiver() {
            if (null != receiver) {
                context.unregisterReceiver(receiver);
            }
        }

        /**
         * Called once per 10-second sleep. A seen connection restarts the clock and the count, and
         * the loop goes on polling.
         */
        private void pollConnection() {
            // A miss needs both the ACL flag to be clear and no headset or A2DP profile to be
            // connected.
            if (!connected && !isBluetoothDeviceConnected()) {
                checkCount++;
                PowerLog.logIfEnabled("Timeout Disabled ","蓝牙未连接的检查次数：" + checkCount);
            } else {
                PowerLog.logIfEnabled("Timeout Disabled ","蓝牙已连接");
                startMillis = System.currentTimeMillis();
                checkCount = 0;
            }
            PowerLog.logDebug("AdvancedPowerSaving","tryToDisableBT mCurrentTimes = " + checkCount
                    + " mMaxDetectingTimes = " + maxTimes + " mSecondBT = " + startMillis);
            // Example with maxTimes 3: three misses in a row, about 30 s, turn Bluetooth off and
            // restart the count. Once the adapter reports off, the next loop pass ends the task.
            if (checkCount >= maxTimes) {
                disableBluetooth();
                checkCount = 0;
            }
        }

        @Override
        protected Boolean runTimeoutLoop(Void... params) {
            // startMillis is set at loop start so checkTimer has a reference point even before any
            // connection is seen.
            BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            startMillis = System.currentTimeMillis();
            while (null != settings) {
                // Returns false when the switch is turned off or the adapter is off, including
                // after this task has disabled it.
                if (!settings.isBluetoothCutEnabled() || BluetoothAdapter.STATE_OFF == mBtAdapter.getState()) {
                    checkCount = 0;
                    PowerLog.logIfEnabled("Timeout Disabled ","蓝牙超时断开未打开或蓝牙当前为关闭状态！");
                    return false;
                }
                if (state == 2) {
                    PowerLog.logIfEnabled("Timeout Disabled ","蓝牙超时断开被取消！");
                    return false;
                }
                // cancel(true) interrupts this sleep. The exception is logged, and a cancelled
                // state then ends the loop before another poll runs.
                try {
                    Thread.sleep(10*1000);
                } catch (InterruptedException e) {
                    PowerLog.logErrorWithThrowable("AdvancedPowerSaving", e.getMessage(), e);
                    if (state == 2) {
                        return false;
                    }
                }
                pollConnection();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            registerReceiver();
        }

        @Override
        protected void onTimeoutResult(Boolean isNetIdle) {
            super.onTimeoutResult(isNetIdle);
            unregisterReceiver();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            unregisterReceiver();
        }
    }


    /**
     * Judges the connection from the current connection info; the loop ends with true when the cut
     * switch is off or Wi-Fi reports disabled.
     */
    private final class WifiTimeoutTask extends BaseTimeoutTask {
        private long startMillis = 0;
        private int checkCount = 0;

        public WifiTimeoutTask(Context context, int times) {
            super(context,times);
        }

        /**
         * Same elapsed-time recount as the Bluetooth checkTimer, but the counters are cleared when
         * Wi-Fi reports disabled.
         */
        public void checkTimer(){
            if(startMillis > 0 && checkCount > 0){
                long curTime =  System.currentTimeMillis();
                if (curTime >= startMillis +(maxTimes-2)*10*1000) {
                    disableWifi();
                    checkCount = maxTimes - 2;
                } else {
                    checkCount = (int) ((curTime - startMillis) / (10*1000));
                }

                if(!isWifiDisabled(context)){
                    PowerLog.logIfEnabled("Timeout Disabled ","wifi已经连接，退出wifi超时断开！");
                } else {
                    checkCount = 0;
                    startMillis = 0;
                }
            }
        }

        public void disableWifi(){
            if(null != settings){
                // Writes 0 to the helper's wifi setting only when it is nonzero, then broadcasts
                // the stop action; a repeated call does nothing while the setting stays 0.
                if (settings.getSetting("wifi") != 0) {
                    settings.applySetting("wifi", 0);
                    context.sendBroadcast(new Intent("com.lenovo.powercenter.action.STOPWIFI"));
                    PowerLog.logIfEnabled("Timeout Disabled ","wifi断开连接！");
                }
            }
        }

        /**
         * @return 是否已关闭Wifi
         */
        private boolean isWifiDisabled(Context context) {
            boolean ret = false;
            WifiManager manager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            // Only WIFI_STATE_DISABLED counts as disabled; the enabling, disabling, enabled and
            // unknown states all return false.
            int status = manager.getWifiState();
            if (status == WifiManager.WIFI_STATE_DISABLED) {
                ret = true;
            }
            return ret;
        }


        /**
         * @return 是否未连接Wifi
         */
        private boolean isWifiDisconnected() {
            int wifiState = 0;
            WifiManager wifiMgr = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wifiMgr.getConnectionInfo();
            String BSSID = wifi.getBSSID();
            // With a null or all-zero BSSID the level stays 0, so the link counts as disconnected.
            // Otherwise the RSSI is mapped to five levels, 0 to 4.
            if (BSSID != null && !"00:00:00:00:00:00".equals(BSSID)) {
                wifiState = WifiManager.calculateSignalLevel(wifi.getRssi(), 5);
            }
            // Example: an assigned IP with level 0 gives true, and level 2 with IP 0 also gives
            // true. Only a nonzero IP together with level 1 or more counts as connected.
            return wifi.getIpAddress() == 0 || wifiState <= 0;
        }

        /**
         * 检测Wifi是否已连接，如果没有则关闭Wifi连接
         */
        private void pollConnection() {
            if (isWifiDisconnected()) {
                checkCount++;
                PowerLog.logIfEnabled("Timeout Disabled ","wifi未连接的检查次数：" + checkCount);
            } else {
                PowerLog.logIfEnabled("Timeout Disabled ","wifi已连接");
                startMillis = System.currentTimeMillis();
                checkCount = 0;
            }

            // Example with maxTimes 6: six misses in a row, about 60 s, disable Wi-Fi; a connected
            // poll in between restarts both counters.
            if (checkCount >= maxTimes) {
                disableWifi();
                checkCount = 0;
            }
        }


        @Override
        protected Boolean runTimeoutLoop(Void... params) {
            WifiManager mWifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            startMillis = System.currentTimeMillis();
            while (null != settings) {
                if (!settings.isWifiCutEnabled() ||
                        WifiManager.WIFI_STATE_DISABLED == mWifiManager.getWifiState()) {
                    PowerLog.logIfEnabled("Timeout Disabled ","wifi超时断开未打开或wifi当前为关闭状态！");
                    checkCount = 0;
                    // The true result goes to onTimeoutResult, which only marks the task idle.
                    return true;
                }
                if (state == 2) {
                    PowerLog.logIfEnabled("Timeout Disabled ","wifi超时断开被取消！");
                    return false;
                }
                // An interrupt without a cancel only cuts the sleep short: the poll still runs and
                // the loop continues.
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    PowerLog.logErrorWithThrowable("AdvancedPowerSaving", e.getMessage(),e);
                    if (state == 2) {
                        return false;
                    }
                }
                pollConnection();
            }
            return false;
        }
    }


    /**
     * A GPS fix younger than 10 s counts as connected, and the shut-off goes through the secure
     * location-provider setting.
     */
    private final class GpsTimeoutTask extends BaseTimeoutTask {
        private long startMillis = 0;
        private int checkCount = 0;
        /**
         * Keeps the constructor's context for the location service and the content resolver.
         */
        private Context appContext;

        public GpsTimeoutTask(Context context,  int times) {
            super(context,times);
            appContext = context;
        }

        /**
         * Same elapsed-time recount as the other tasks; the counters are cleared once the GPS
         * provider reports disabled.
         */
        public void checkTimer(){
            if(startMillis > 0 && checkCount > 0){
                long curTime =  System.currentTimeMillis();
                if (curTime >= startMillis +(maxTimes-2)*10*1000) {
                    disableGps();
                    checkCount = maxTimes - 2;
                } else {
                    checkCount = (int) ((curTime - startMillis) / (10*1000));
                }
                PowerLog.logIfEnabled("Timeout Disabled ","checktimer mCurrentTimes = " + checkCount
                        + " mMaxDetectingTimes = " + maxTimes + " mSecondGps = " + startMillis);
                if (isGpsEnabled()) {
                    PowerLog.logIfEnabled("Timeout Disabled ","GPS已经连接，退出GPS超时断开！");
                } else {
                    checkCount = 0;
                    startMillis = 0;
                }
            }
        }

        /**
         * The count is checked against maxTimes before logging, so after a shut-off the debug line
         * shows 0.
         */
        private void checkGpsConnection() {
           if (!isGpsConnected()) {
                checkCount++;
                PowerLog.logIfEnabled("Timeout Disabled ","gps未连接的检查次数：" + checkCount);
            } else {
                PowerLog.logIfEnabled("Timeout Disabled ","gps已连接");
                startMillis = System.currentTimeMillis();
                checkCount = 0;
            }
            if (checkCount >= maxTimes) {
                disableGps();
                checkCount = 0;
            }
           PowerLog.logDebug("AdvancedPowerSaving","tryToDisableGPS mCurrentTimes = " + checkCount
                    + " mMaxDetectingTimes = " + maxTimes + " mSecondGps = " + startMillis);
        }

        @Override
        protected Boolean runTimeoutLoop(Void... params) {
             startMillis = System.currentTimeMillis();
            while (null != settings) {
                // A helper GPS setting of 0, or a switched-off cut, ends the loop with true.
                int stateGps = settings.getSetting("gps");
                if (stateGps == 0 || !settings.isGpsCutEnabled()) {
                    checkCount = 0;
                    PowerLog.logIfEnabled("Timeout Disabled ","GPS超时断开未打开或GPS当前为关闭状态！");
                    return true;
                }
                if (state == 2) {
                    PowerLog.logIfEnabled("Timeout Disabled ","gps超时断开被取消！");
                    return false;
                }
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    PowerLog.logErrorWithThrowable("AdvancedPowerSaving", e.getMessage(), e);
                    if (state == 2) {
                        return false;
                    }
                }
                checkGpsConnection();
            }
            return false;
        }

        void disableGps() {
                try {
                    // Turns off the GPS provider in the secure settings; any exception is logged
                    // at info level and the loop keeps going.
                    Settings.Secure.setLocationProviderEnabled(appContext.getContentResolver(),
                            android.location.LocationManager.GPS_PROVIDER, false);
                    PowerLog.logIfEnabled("Timeout Disabled ","GPS连接超时，断开连接成功！");
                } catch (Exception e) {
                    Log.i("Timeout Disabled ", e.getMessage());
                }
        }

       boolean isGpsConnected() {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(
                    Context.LOCATION_SERVICE);
            // Only a GPS fix from within the last poll period counts as connected; a null or
            // older fix counts as a miss.
            Location location = locationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER);
            if (location == null || System.currentTimeMillis() - location.getTime() > 10 * 1000) {
                PowerLog.logDebug("AdvancedPowerSaving","--location==null---");
                return false;
            } else {
                PowerLog.logDebug("AdvancedPowerSaving","--location==getGPSStatus---");
                return true;

            }
        }

        /**
         * Used only by checkTimer; unlike isGpsConnected, it checks the provider switch rather
         * than a recent fix.
         */
        boolean isGpsEnabled() {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(
                    Context.LOCATION_SERVICE);
            return locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

}
