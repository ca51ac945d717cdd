/*
 * Runs up to three background polling loops, one each for Wi-Fi, GPS and Bluetooth, that turn a
 * radio off after it has been idle for a set number of 10-second ticks. A single shared instance
 * holds at most one task per radio. The execut methods start a task only when that radio's save
 * switch in ModeSettings is on and no task for it is running; the destroy methods stop, cancel and
 * drop the task. Each task counts idle ticks in a row and records the time of its last active
 * tick; checktimer recomputes that count from elapsed wall time. TaskExecutor holds the shared
 * status flag, which the loops check before and after each sleep.
 */
package com.lenovo.powercenter.utils;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.settings.TimeoutController;

/**
 * Advanced power saving
 */
public class AdvancedPowerSavingTask {

    /**
     * Created lazily by getInstance and kept for the life of the process, so the task fields below
     * persist between calls.
     */
    private static AdvancedPowerSavingTask sInstance = null;

    /**
     * Each task field is null until its task is first started, and is null again after the
     * matching destroy method runs.
     */
    private WifiDetectingTask mWifiSaveTask = null;
    private BTDetectingTask mBTSaveTask = null;
    private GpsDetectingTask mGPSSaveTask = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; the other public
     * methods are not synchronized.
     */
    public static synchronized AdvancedPowerSavingTask getInstance() {
        if (sInstance == null) {
            sInstance = new AdvancedPowerSavingTask();
        }
        return sInstance;
    }

    /**
     * Check and continue BT task
     */
    public void checkContinueBTTask() {
        // Does nothing when no Bluetooth task was ever started or after destroyBTTask has cleared
        // it.
        if (mBTSaveTask != null) {
            mBTSaveTask.checktimer();
        }
    }

    /**
     * Check and continue GPS task
     */
    public void checkContinueGpsTask() {
        if (mGPSSaveTask != null) {
            mGPSSaveTask.checktimer();
        }
    }

    /**
     * Check and continue WIFI task
     */
    public void checkContinueWifiTask() {
        if (mWifiSaveTask != null) {
            mWifiSaveTask.checktimer();
        }
    }


    /**
     * Destroy the background BT task
     */
    public void destroyBTTask() {
        if (mBTSaveTask != null) {
            // stop() sets the status flag to 2 so the loop breaks at its next check. cancel(true)
            // also interrupts the 10-second sleep; the InterruptedException is logged, and the
            // check after the sleep then breaks the loop.
            mBTSaveTask.stop();
            mBTSaveTask.cancel(true);
            // Clearing the field means the next executBTTask builds a new task instead of reusing
            // a cancelled one.
            mBTSaveTask = null;
        }
    }

    /**
     * Destroy the background GPS task
     */
    public void destroyGPSTask() {
        if (mGPSSaveTask != null) {
            mGPSSaveTask.stop();
            mGPSSaveTask.cancel(true);
            mGPSSaveTask = null;
        }
    }

    /**
     * Destroy the background WIFI task
     */
    public void destroyWifiTask() {
        if (mWifiSaveTask != null) {
            mWifiSaveTask.stop();
            mWifiSaveTask.cancel(true);
            mWifiSaveTask = null;
        }
    }

    /**
     * Execute background BT task
     *
     * @param context
     */
    public void executBTTask(Context context) {
        if (context == null) {
            // A null context is rejected here, before ModeSettings is built from it.
            throw new IllegalArgumentException();
        }

        executBTTaskIfNeeded(context);
    }

    /**
     * Execute background GPS task
     *
     * @param context
     */
    public void executGpsTask(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        executGPSTaskIfNeeded(context);
    }

    /**
     * Execute background WIFI task
     *
     * @param context
     */
    public void executWifiTask(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        executWifiTaskIfNeeded(context);
    }

    /**
     * Changes the limit of the running task only, and takes effect at its next tick comparison. A
     * task started later reads its limit from ModeSettings instead.
     */
    public void updateBTTimer(int timer) {
        if (mBTSaveTask != null) {
            mBTSaveTask.updateDetectingTimes(timer);
        }
    }

    public void updateGPSTimer(int timer) {
        if (mGPSSaveTask != null) {
            mGPSSaveTask.updateDetectingTimes(timer);
        }
    }

    public void updateWifiTimer(int timer) {
        if (mWifiSaveTask != null) {
            mWifiSaveTask.updateDetectingTimes(timer);
        }
    }

    private void executBTTaskIfNeeded(Context context) {
        ModeSettings setting = new ModeSettings(context);
        if (setting.getBTSaveSwitch()) {
            // An AsyncTask can execute only once, so a finished or stopped task is replaced by a
            // new instance. A task that is still running is left alone. Nothing starts while the
            // save switch is off. The thread pool lets the three endless polling loops run side by
            // side; execute() would run them one after another on a single thread.
            if (mBTSaveTask == null || !mBTSaveTask.isRunning()) {
                mBTSaveTask = null;
                mBTSaveTask = new BTDetectingTask(context, setting.getBTTimer());
                mBTSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Follows the same replacement rule as the Bluetooth task, using the GPS save switch and GPS
     * timer.
     */
    private void executGPSTaskIfNeeded(Context context) {
        ModeSettings setting = new ModeSettings(context);
        if (setting.getGPSSaveSwitch()) {
            if (mGPSSaveTask == null || !mGPSSaveTask.isRunning()) {
                mGPSSaveTask = null;
                mGPSSaveTask = new GpsDetectingTask(context, setting.getGPSTimer());
                mGPSSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Follows the same replacement rule as the Bluetooth task, using the Wi-Fi save switch and
     * Wi-Fi timer.
     */
    private void executWifiTaskIfNeeded(Context context) {
        ModeSettings setting = new ModeSettings(context);
        if (setting.getWifiSaveSwitch()) {
            if (mWifiSaveTask == null || !mWifiSaveTask.isRunning()) {
                mWifiSaveTask = null;
                mWifiSaveTask = new WifiDetectingTask(context, setting.getWifiTimer());
                mWifiSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Holds the state shared by the three radio loops: the status flag, the idle-tick limit and a
     * ModeSettings built in onPreExecute. Because status starts at 3, a task that has been created
     * but not yet executed does not count as running.
     */
    private abstract class TaskExecutor extends AsyncTask<Void, Void, Boolean> {

        // Task status: 1 = running, 2 = cancelled, 3 = finished
        protected int mTaskStatus = 3;
        protected int mMaxDetectingTimes = 0;
        protected ModeSettings mModeSetting = null;
        protected Context mContext = null;

        public TaskExecutor(Context context, int timer) {
            super();
            mContext = context;
            mMaxDetectingTimes = timer;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns at once; each radio task overrides this with its own polling loop.
            return true;
        }

        /**
         * Only status 1 counts as running, so cancelled (2) and finished (3) tasks may both be
         * replaced by the execut methods.
         */
        protected boolean isRunning() {
            return mTaskStatus == 1;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTaskStatus = 2;

            PowerLog.d("AdvancedPowerSaving", "onCancelled");
        }

        @Override
        protected void onPostExecute(Boolean isNetIdle) {
            PowerLog.d("AdvancedPowerSaving", "onPostExecute");
            mTaskStatus = 3;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerLog.d("AdvancedPowerSaving", "onPreExecute");
            // Built on the calling thread before doInBackground starts, so each loop's while
            // condition finds it non-null. The disable helpers still check it for null.
            mModeSetting = new ModeSettings(mContext);
            mTaskStatus = 1;
        }

        protected void stop() {
            // Only sets the flag. Without cancel(true), the loop notices it only after the current
            // sleep of up to 10 seconds ends.
            mTaskStatus = 2;
        }

        protected void updateDetectingTimes(int timer) {
            mMaxDetectingTimes = timer;
        }
    }

    private final class WifiDetectingTask extends TaskExecutor {

        /**
         * Time of the last tick with a usable connection, or of the loop start. It is 0 after
         * checktimer finds Wi-Fi disabled.
         */
        private long mSecondwifi = 0;
        private int mCurrentTimes = 0;

        public WifiDetectingTask(Context context, int timer) {
            super(context, timer);
        }


        public void checktimer() {

            // Acts only after at least one idle tick has been counted since the last reset. A
            // recorded time of 0 also skips the check.
            if (mSecondwifi > 0 && mCurrentTimes > 0) {
                long curentsecond = System.currentTimeMillis();
                // Recomputes the idle count from wall time rather than from loop passes. Example
                // with a limit of 6: the cut-off is (6-2)*10000 = 40000 ms. At 25 s since the last
                // good tick the count becomes 25000/10000 = 2. At 45 s Wi-Fi is disabled and the
                // count is set to 4.
                if (curentsecond >= mSecondwifi + (mMaxDetectingTimes - 2) * 10 * 1000) {
                    disableWifiWork();
                    mCurrentTimes = mMaxDetectingTimes - 2;
                } else {
                    mCurrentTimes = (int) ((curentsecond - mSecondwifi) / (10 * 1000));
                }
                // Once Wi-Fi is off, both values reset, so later calls skip until a good tick
                // records a time again.
                if (isWifiDisabled(mContext)) {
                    mCurrentTimes = 0;
                    mSecondwifi = 0;
                }
            }
        }

        /**
         * Disable wifi.
         */
        public void disableWifiWork() {
            if (mModeSetting != null) {
                // Writes state 0 only when the stored state is not already 0, so repeated ticks do
                // not write it again.
                if (mModeSetting.getState("wifi") != 0) {
                    mModeSetting.setState("wifi", 0);
                    PowerLog.d("AdvancedPowerSaving", "disableNetWork  WIFI");
                }
            }
        }

        private boolean isWifiDisabled(Context context) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int wifiState = wm.getWifiState();
            return (wifiState == WifiManager.WIFI_STATE_DISABLED);
        }

        /**
         * Detect the state of wifi.
         */
        private boolean isWifiPoor() {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            String bssid = wifiInfo.getBSSID();
            final int num = 5;

            int signalStrength = 0;

            // Signal strength stays 0 when the BSSID is null or equals the literal compared here,
            // so that case always counts as poor.
            if (bssid != null && !"00:00:00:00:00:00".equals(bssid)) {
                // With 5 levels, calculateSignalLevel maps the RSSI to 0 through 4; only level 0
                // counts as poor below.
                signalStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), num);
            }
            // A connection is poor when no IP address is assigned (0) or the signal level is 0.
            return ((wifiInfo.getIpAddress() == 0) || signalStrength <= 0);
        }

        /**
         * Each poor tick adds one to the count, and a good tick clears it and records the time.
         * Example with a limit of 3: three poor ticks in a row, about 30 seconds, disable Wi-Fi
         * and reset the count to 0.
         */
        private void tryToDisableWifi() {
            // Detect the connection state of the wifi and give a statistics.
            if (isWifiPoor()) {
                mCurrentTimes = mCurrentTimes + 1;
            } else {
                mSecondwifi = System.currentTimeMillis();
                mCurrentTimes = 0;
            }

            if (mCurrentTimes >= mMaxDetectingTimes) {
                disableWifiWork();
                mCurrentTimes = 0;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Loops while the save switch is on and Wi-Fi is not disabled, and returns true when
            // either stops holding. It returns false only when the status flag breaks the loop.
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mSecondwifi = System.currentTimeMillis();
            while (mModeSetting != null) {
                if (mModeSetting.getWifiSaveSwitch()
                        && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                    if (mTaskStatus == 2) {
                        break;
                    } else {
                        try {
                            // The tick length must stay in step with the 10 * 1000 used by
                            // checktimer, which converts elapsed time back into ticks.
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            PowerLog.e("AdvancedPowerSaving", e.getMessage(), e);
                        }
                        if (mTaskStatus == 2) {
                            break;
                        }

                        tryToDisableWifi();
                    }
                } else {
                    // Clears the idle count on a normal exit so checktimer does nothing for this
                    // task afterwards.
                    mCurrentTimes = 0;
                    return true;
                }
            }
            return false;
        }
    }

    private final class GpsDetectingTask extends TaskExecutor {

        /**
         * Time of the last tick that had a fresh GPS fix, or of the loop start; 0 after checktimer
         * finds the GPS provider disabled.
         */
        private long mSecondGps = 0;

        private int mCurrentTimes = 0;

        public GpsDetectingTask(Context context, int timer) {
            super(context, timer);
        }

        public void checktimer() {

            // Uses the same wall-time recount as the Wi-Fi task. Here the reset happens when the
            // GPS provider reports disabled.
            if (mSecondGps > 0 && mCurrentTimes > 0) {
                long curentsecond = System.currentTimeMillis();
                if (curentsecond >= mSecondGps + (mMaxDetectingTimes - 2) * 10 * 1000) {
                    disableGpsWork();
                    mCurrentTimes = mMaxDetectingTimes - 2;
                } else {
                    mCurrentTimes = (int) ((curentsecond - mSecondGps) / (10 * 1000));
                }
                PowerLog.d("AdvancedPowerSaving",
                        "checktimer mCurrentTimes = " + mCurrentTimes
                                + " mMaxDetectingTimes = " + mMaxDetectingTimes
                                + " mSecondGps = " + mSecondGps);
                if (!getGpsStatus()) {
                    mCurrentTimes = 0;
                    mSecondGps = 0;
                }
            }
        }

        private void tryToDisableGPS() {
            // A GPS fix from the last 10 seconds counts as a good tick. No fix, or an older one,
            // counts as a miss.
            if (!getGpsLocation()) {
                mCurrentTimes = mCurrentTimes + 1;
            } else {
                mSecondGps = System.currentTimeMillis();
                mCurrentTimes = 0;
            }

            // At the limit, the disable broadcast is sent and the count restarts at 0. If GPS
            // stays on, a further full run of misses sends it again.
            if (mCurrentTimes >= mMaxDetectingTimes) {
                disableGpsWork();
                mCurrentTimes = 0;
            }

            PowerLog.d("AdvancedPowerSaving",
                    "tryToDisableGPS mCurrentTimes = " + mCurrentTimes
                            + " mMaxDetectingTimes = " + mMaxDetectingTimes
                            + " mSecondGps = " + mSecondGps);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            mSecondGps = System.currentTimeMillis();
            while (mModeSetting != null) {
                // The loop runs only while the stored GPS state is not 0 and the GPS save switch
                // is on. Otherwise it clears the count and returns true.
                int state = mModeSetting.getState("gps");
                if (state != 0 && mModeSetting.getGPSSaveSwitch()) {
                    if (mTaskStatus == 2) {
                        break;
                    } else {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            PowerLog.e("AdvancedPowerSaving", e.getMessage(), e);
                        }
                        if (mTaskStatus == 2) {
                            break;
                        }

                        tryToDisableGPS();
                    }
                } else {
                    mCurrentTimes = 0;
                    return true;
                }
            }
            return false;
        }

        void disableGpsWork() {
            // Sends a broadcast, wrapped in a PendingIntent from this app's context, to the
            // Settings widget provider component named here, with the alternative category and the
            // data URI set below. A CanceledException is only printed.
            Intent intent = new Intent();
            intent.setClassName("com.android.settings",
                    "com.android.settings.widget.SettingsAppWidgetProvider");
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            intent.setData(Uri.parse("custom:3"));
            try {
                PendingIntent.getBroadcast(mContext, 0, intent, 0).send();
                PowerLog.d("AdvancedPowerSaving", "disableGpsWork!");
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns true only when a last known GPS location exists and is at most 10 seconds old.
         * Example: a fix taken 12 seconds ago gives 12000 > 10000, so the result is false and the
         * tick counts as a miss.
         */
        boolean getGpsLocation() {
            LocationManager locationManager;
            boolean returnValue = true;
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Location location = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null || System.currentTimeMillis() - location.getTime() > 10 * 1000) {
                PowerLog.d("AdvancedPowerSaving", "--location==null---");
                returnValue = false;
            } else {
                PowerLog.d("AdvancedPowerSaving", "--location==getGPSStatus---");
            }
            return returnValue;

        }

        /**
         * Reports whether the GPS provider is enabled; checktimer resets its count when this is
         * false.
         */
        boolean getGpsStatus() {
            LocationManager locationManager;
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

    }

    private final class BTDetectingTask extends TaskExecutor {

        /**
         * Time of the last tick with a connected device, or of the loop start; 0 after checktimer
         * finds the adapter off.
         */
        private long mSecondBT = 0;

        /**
         * Registered in onPreExecute and unregistered in onCancelled or onPostExecute, so it lives
         * only as long as this task.
         */
        private BlueToothStateReciever mBlueToothStateReciever = null;
        /**
         * Starts false and changes only on ACL connect or disconnect broadcasts. A headset or A2DP
         * device that is connected also keeps a tick from counting as a miss.
         */
        private boolean mIsConnectingState = false;

        private int mCurrentTimes = 0;

        public BTDetectingTask(Context context, int timer) {
            super(context, timer);
        }

        public void checktimer() {

            // Uses the same wall-time recount as the Wi-Fi task. Here the reset happens when the
            // default adapter reports STATE_OFF.
            if (mSecondBT > 0 && mCurrentTimes > 0) {
                long curentsecond = System.currentTimeMillis();
                if (curentsecond >= mSecondBT + (mMaxDetectingTimes - 2) * 10 * 1000) {
                    disablebluetooth();
                    mCurrentTimes = mMaxDetectingTimes - 2;
                } else {
                    mCurrentTimes = (int) ((curentsecond - mSecondBT) / (10 * 1000));
                }
                PowerLog.d("AdvancedPowerSaving",
                        "checktimer mCurrentTimes = " + mCurrentTimes
                                + " mMaxDetectingTimes = " + mMaxDetectingTimes
                                + " mSecondBT = " + mSecondBT);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    mCurrentTimes = 0;
                    mSecondBT = 0;
                }

            }
        }

        private void disablebluetooth() {
            // Disables the adapter only when the stored Bluetooth state is not 0. Any exception
            // from the adapter is logged, and the loop carries on.
            if (mModeSetting != null) {
                if (mModeSetting.getState("bluetooth") != 0) {
                    try {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothAdapter.disable();
                        PowerLog.d("AdvancedPowerSaving", "disablebluetooth");
                    } catch (Exception e) {
                        PowerLog.e("AdvancedPowerSaving", e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Registered on the calling thread before doInBackground starts, so ACL broadcasts can
         * update the connection flag from the first tick on.
         */
        private void regisgerReciever() {
            mBlueToothStateReciever = new BlueToothStateReciever();
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentfilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mContext.registerReceiver(mBlueToothStateReciever, intentfilter);
        }

        /**
         * A tick without a known ACL connection or a connected headset or A2DP device is a miss. mMaxDetectingTimes misses in a row
         * disable Bluetooth, and the count starts again from 0.
         */
        private void tryToDisableBT() {
            // Detect the connection state of the bluetooth and give a statistics.
            if (!mIsConnectingState && !TimeoutController.isBluetoothDeviceConnected()) {
                mCurrentTimes = mCurrentTimes + 1;
            } else {
                mSecondBT = System.currentTimeMillis();
                mCurrentTimes = 0;
            }

            PowerLog.d("AdvancedPowerSaving",
                    "tryToDisableBT mCurrentTimes = " + mCurrentTimes
                            + " mMaxDetectingTimes = " + mMaxDetectingTimes
                            + " mSecondBT = " + mSecondBT);
            if (mCurrentTimes >= mMaxDetectingTimes) {
                disablebluetooth();
                mCurrentTimes = 0;
            }
        }

        private void unregisterReciever() {
            // The guard covers a task whose receiver was never registered.
            if (mBlueToothStateReciever != null) {
                mContext.unregisterReceiver(mBlueToothStateReciever);
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so each
            // end path unregisters the receiver exactly once.
            super.onCancelled();

            unregisterReciever();
        }

        @Override
        protected void onPostExecute(Boolean isNetIdle) {
            // super sets the status to 3 before the receiver is unregistered.
            super.onPostExecute(isNetIdle);

            unregisterReciever();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            regisgerReciever();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mSecondBT = System.currentTimeMillis();
            while (mModeSetting != null) {
                // Each pass checks the switch and adapter first. When either fails, the count is
                // cleared and the loop returns before sleeping.
                if (!mModeSetting.getBTSaveSwitch()
                        || bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    mCurrentTimes = 0;
                    return false;
                }
                // Status 2 comes from stop() or onCancelled. It is checked both before and after
                // the sleep, so a stop during the sleep skips the final count.
                if (mTaskStatus == 2) {
                    break;
                } else {
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        PowerLog.e("AdvancedPowerSaving", e.getMessage(), e);
                    }
                    if (mTaskStatus == 2) {
                        break;
                    }

                    tryToDisableBT();
                }
            }

            return false;
        }

        /**
         * Runs on the main thread and sets the flag that tryToDisableBT reads on the background
         * thread. Actions other than the two ACL actions leave it unchanged.
         */
        private class BlueToothStateReciever extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    mIsConnectingState = false;
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    mIsConnectingState = true;
                }
            }
        }
    }

}
