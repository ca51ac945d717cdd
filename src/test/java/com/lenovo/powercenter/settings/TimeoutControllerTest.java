/*
 * Checks the timed radio cut: after the cut time, Wi-Fi and Bluetooth are turned off when no link
 * is up, and stay on while a link exists. setUp cancels pending cuts on the singleton controller,
 * which outlives each test, and writes normal-mode preferences with the cut on for both radios and
 * a cut time of one poll. Both radios are enabled first, so a cut shows as a change. The
 * controller works on its own timing, so the tests wait in real time.
 */
package com.lenovo.powercenter.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/** The cut polls every 10 s, so these tests take real seconds. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutControllerTest {
    private Application app;
    private WifiManager wifi;
    private BluetoothAdapter bluetooth;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TimeoutController.getInstance().cancelWifiTimeout();
        TimeoutController.getInstance().cancelBluetoothTimeout();
        // normal mode: cut on for Wi-Fi and Bluetooth, cut time one poll
        app.getSharedPreferences("lenovopower_share_normal", 0).edit().putInt("Name_mode_cut", 1)
                .putInt("mode_cut_wifi", 1).putInt("mode_cut_bt", 1).putInt("mode_cut_time", 1).commit();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
    }

    /**
     * Returns once done is true or millis have passed, and does not fail itself; the caller's
     * assertions do. Each 200 ms sleep is followed by idling the main looper so receivers and
     * posted work run.
     */
    private void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * True if any broadcast recorded so far has the action.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void turnsRadiosOffAfterTheCutTimeWithoutConnection() throws Exception {
        // applyCutSettings reads the preferences written in setUp and starts the cuts for both
        // radios.
        new ModeSettingsHelper(app).applyCutSettings();

        waitFor(15000, () -> !wifi.isWifiEnabled() && !bluetooth.isEnabled());
        assertFalse(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
        // Each cut is also announced by its own broadcast.
        assertTrue(sent("com.lenovo.powercenter.action.STOPWIFI"));
        assertTrue(sent("com.lenovo.powercenter.action.STOPBLUETOOTH"));
    }

    @Test
    public void aConnectionRestartsTheCutInsteadOfEndingIt() throws Exception {
        // A WifiInfo with a BSSID, an address and an RSSI stands for a live Wi-Fi link.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setBSSID("02:00:00:00:00:01");
        shadowOf(connected).setInetAddress(InetAddress.getByName("192.168.1.20"));
        connected.setRssi(-50);
        shadowOf(wifi).setConnectionInfo(connected);
        TimeoutController.getInstance().enableWifi(app);
        TimeoutController.getInstance().enableBluetooth(app);
        // The ACL_CONNECTED broadcast marks a Bluetooth link for the controller's receiver.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        // the first poll sees both links: nothing is turned off
        waitFor(12000, () -> false);
        // Twelve seconds covers one 10-second poll, which saw both links and turned nothing off.
        assertTrue(wifi.isWifiEnabled());
        assertTrue(bluetooth.isEnabled());

        // the links drop: the next poll turns both radios off
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        // An empty WifiInfo and ACL_DISCONNECTED drop both links, so the following poll cuts both
        // radios.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        waitFor(15000, () -> !wifi.isWifiEnabled() && !bluetooth.isEnabled());
        assertFalse(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void aHeadsetConnectedBeforeTheCutStartsKeepsBluetoothOn() throws Exception {
        // The headset profile is already connected before the Bluetooth cut starts.
        shadowOf(bluetooth).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        TimeoutController.getInstance().enableBluetooth(app);

        waitFor(12000, () -> false);
        assertTrue(bluetooth.isEnabled());
        // Cleanup disconnects the headset and cancels the pending cut so it cannot act during
        // later tests.
        shadowOf(bluetooth).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        TimeoutController.getInstance().cancelBluetoothTimeout();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
