package com.lenovo.powercenter.settings;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.lenovo.powercenter.util.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data corresponding to specified device which read from assets file are contained in this
 * entity class.
 */
public class DeviceConsumptions {

    /**
     * Adjust setting.
     */
    public static int adjust = 0;

    /**
     * Super rate setting.
     */
    private static int superRate = 0;

    /**
     * battery rate setting.
     */
    private static int batteryRate = 0;

    /**
     * Idle setting.
     */
    public static int idleSecondary = 0;

    /**
     * Idle setting.
     */
    public static int idle = 0;

    /**
     * Sleep setting.
     */
    public static int sleep = 0;

    /**
     * Wifi setting.
     */
    public static int wifi = 0;

    /**
     * Wifi frequent setting.
     */
    public static int wifiWork = 0;

    /**
     * Sync setting.
     */
    public static int sync = 0;

    /**
     * Bluetooth setting.
     */
    public static int bluetooth = 0;

    /**
     * Bluetooth frequent setting.
     */
    public static int bluetoothWork = 0;

    /**
     * Vibrator setting.
     */
    public static int vibrator = 0;

    /**
     * Auto rotate.
     */
    public static int autoRotate = 0;

    /**
     * Screen brightness setting.
     */
    public static int brightness = 0;

    /**
     * Wireless connection setting.
     */
    public static int radio = 0;

    /**
     * Wireless connection frequent setting.
     */
    public static int radioWork = 0;

    /**
     * Network connection setting.
     */
    public static int data = 0;

    /**
     * Network connection frequent setting.
     */
    public static int dataWork = 0;

    /**
     * GPS setting.
     */
    public static int gps = 0;

    /**
     * GPS frequent setting.
     */
    public static int gpsWork = 0;

    /**
     * Music playback setting.
     */
    public static int mp3 = 0;

    /**
     * Video playback setting.
     */
    public static int video = 0;

    /**
     * Not read from the assets file; it keeps this value unless other code assigns it.
     */
    public static int initialMode = 1;

    /**
     * Default endurance setting.
     */
    public static int endurance = 0;

    /**
     * Not read from the assets file; it keeps this value unless other code assigns it.
     */
    public static int defaultLevel = 6;

    /**
     * Battery charge duration setting.
     */
    public static int chargeTime = 0;

    /**
     * Battery accurrent setting.
     */
    public static int accuCurrent = 0;

    /**
     * Get the battery rate setting.
     *
     * @return the actual battery rate setting
     */
    public static int getBatteryRate() {
        return batteryRate;
    }

    /**
     * Get the super rate setting.
     *
     * @return the actual super rate setting
     */
    public static int getSuperRate() {
        return superRate;
    }

    /**
     * Browse the assets to get the specified file and load the consumption data from the file.
     *
     * @param context the application context
     */
    public static void loadConfig(Context context) {
        // A null context is rejected up front, before any asset access.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        InputStream is = null;
        BufferedReader br = null;
        String line = null;
        // Each line is trimmed and appended with no separator. JSON needs no whitespace between
        // tokens, but two values split across a line break are glued together, so "1" and "2" on
        // separate lines read as 12.
        StringBuilder fd = new StringBuilder(4096);
        try {
            is = context.getAssets().open("consumption", AssetManager.ACCESS_RANDOM);
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                fd.append(line.trim());
            }
        } catch (IOException e) {
            PowerLog.writeDebugLog("DeviceConsumptions", e.getMessage());
        } finally {
            try {
                // Closing the reader also closes the asset stream beneath it.
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                PowerLog.logException(e.toString());
            }
        }

        JSONObject deviceTemplate = null;
        JSONObject deviceInformation = null;
        if (fd.length() > 0) {
            try {
                JSONObject jsonData = new JSONObject(fd.toString());
                // The "default" object is required: if it is missing, a JSONException is thrown
                // before any field is assigned. The entry for the current model is optional and
                // yields null when absent.
                deviceTemplate = jsonData.getJSONObject("default");
                deviceInformation = jsonData.optJSONObject(Build.MODEL);

                // readIntSetting catches its own errors, so a bad or missing key sets only that
                // one field to 0 and the remaining fields still load.
                adjust = readIntSetting(deviceTemplate, deviceInformation, "adjust");
                superRate = readIntSetting(deviceTemplate, deviceInformation, "super_rate");
                batteryRate = readIntSetting(deviceTemplate, deviceInformation, "btty");
                idleSecondary = readIntSetting(deviceTemplate, deviceInformation, "idle");
                idle = readIntSetting(deviceTemplate, deviceInformation, "idle");
                sleep = readIntSetting(deviceTemplate, deviceInformation, "sleep");
                wifi = readIntSetting(deviceTemplate, deviceInformation, "wifi");
                wifiWork = readIntSetting(deviceTemplate, deviceInformation, "wwork");
                sync = readIntSetting(deviceTemplate, deviceInformation, "sync");
                bluetooth = readIntSetting(deviceTemplate, deviceInformation, "bluetooth");
                bluetoothWork = readIntSetting(deviceTemplate, deviceInformation, "bwork");
                vibrator = readIntSetting(deviceTemplate, deviceInformation, "vibrator");
                autoRotate = readIntSetting(deviceTemplate, deviceInformation, "autorotate");
                brightness = readIntSetting(deviceTemplate, deviceInformation, "brightness");
                radio = readIntSetting(deviceTemplate, deviceInformation, "radio");
                radioWork = readIntSetting(deviceTemplate, deviceInformation, "rwork");
                data = readIntSetting(deviceTemplate, deviceInformation, "data");
                dataWork = readIntSetting(deviceTemplate, deviceInformation,
                        "dwork");
                gps = readIntSetting(deviceTemplate, deviceInformation, "gps");
                gpsWork = readIntSetting(deviceTemplate, deviceInformation,
                        "gpswork");
                mp3 = readIntSetting(deviceTemplate, deviceInformation, "mp3");
                video = readIntSetting(deviceTemplate, deviceInformation, "video");

                endurance = readIntSetting(deviceTemplate, deviceInformation,
                        "endurance");
                chargeTime = readIntSetting(deviceTemplate, deviceInformation,
                        "chargetime");
                accuCurrent = readIntSetting(deviceTemplate, deviceInformation,
                        "accurrent");
            } catch (JSONException e) {
                PowerLog.writeErrorLog("DeviceConsumptions", e.getMessage());
            }
        }
    }

    /**
     * Read the value of the given key, preferring the specific device over the default device.
     *
     * @param deviceTemplate     the data corresponding to default device
     * @param deviceInformation  the data corresponding to specific device
     * @param type               the key of the value to read
     * @return the value of the key, or 0 if it cannot be read
     */
    private static int readIntSetting(JSONObject deviceTemplate,
            JSONObject deviceInformation, String type) {
        // The device entry wins only when it has the key. If it has the key but the value is not
        // numeric, the result is 0, not the template value. getInt coerces numeric strings and
        // truncates decimals, so "12" gives 12 and 12.7 gives 12.
        int intSetting = 0;
        try {
            if (deviceInformation != null && deviceInformation.has(type)) {
                intSetting = deviceInformation.getInt(type);
            } else {
                intSetting = deviceTemplate.getInt(type);
            }
        } catch (JSONException e) {
            PowerLog.logWithThrowable("DeviceConsumptions", e.getMessage(), e);
        }
        return intSetting;
    }
}
