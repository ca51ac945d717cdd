/*
 * Runs classic mode end to end under the RootHost shadows for services and activity managers.
 * setUp installs dialer, contacts, messaging and a preferred home app, and adds a running game
 * with one service. It also turns wifi, Bluetooth and GPS on, posts a sticky 64% battery broadcast
 * and starts the RootHost daemon, which ShellUtils must then reach. Each test enters through
 * ClassicPhoneLauncherEntrance, from the home screen's super button or the widget service, and
 * waits until the game is disabled and wifi is off. It then checks one way back: the quit dialog,
 * the boot receiver after the daemon dies, or quitting a recreated launcher.
 */
package com.lenovo.powercenter.classicmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Dialog;
import android.app.StatusBarManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.os.BatteryManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.RootHost;
import com.lenovo.powercenter.classicmode.apps.ClassicModeAssistor;
import com.lenovo.powercenter.classicmode.apps.LauncherComponent;
import com.lenovo.powercenter.service.WidgetUpdateService;
import com.lenovo.powercenter.util.LogInfo;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.ui.phone.newer.MainActivity;
import com.lenovo.powercenter.util2.ShellUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatusBarManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RootHost.Services.class, RootHost.ActivityManagers.class})
public class ClassicPhoneLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
    // Kept so the waits can read the wifi state before and after classic mode.
    private WifiManager wifi;

    // Builds the PackageInfo without installing it, so a caller can attach services first, as the
    // game's set-up does before installPackage.
    private PackageInfo install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    @Before
    public void setUp() throws Exception {
        for (String[] app : new String[][] {{"com.android.dialer", "Dialer"}, {"com.android.contacts", "People"},
                {"com.android.mms", "Mms"}, {"com.example.home", "Home"}}) {
            // The loop variable app hides the field, so the field is reached as this.app here;
            // after the loop, app is the field again.
            shadowOf(this.app.getPackageManager()).installPackage(install(app[0], app[1]));
        }
        // the phone's own home screen, the preferred one
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        app.getPackageManager().addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[] {home}, home);
        // a running app with a service, which classic mode disables
        PackageInfo game = install("com.example.game", "Game");
        ServiceInfo service = new ServiceInfo();
        service.packageName = "com.example.game";
        service.name = "com.example.game.Sync";
        service.applicationInfo = game.applicationInfo;
        game.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(game);
        // A background-importance process with pid 2000 for the game's package, the app the tests
        // expect classic mode to disable.
        RunningAppProcessInfo process = new RunningAppProcessInfo("com.example.game", 2000, new String[] {"com.example.game"});
        process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        Settings.Secure.setLocationProviderEnabled(app.getContentResolver(), LocationManager.GPS_PROVIDER, true);
        // Level 64 of scale 100 is what the launcher later shows as "64%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100));
        RootHost.start();
        // Runs after RootHost.start(), and the test stops here unless initialization reports
        // success.
        assertTrue(ShellUtils.initialize(app));
    }

    @After
    public void tearDown() throws Exception {
        RootHost.stop();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 20 seconds, idling the main looper each time. The final call
        // asserts, so a timeout fails with the condition still false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private boolean gpsOn() {
        return Settings.Secure.isLocationProviderEnabled(app.getContentResolver(), LocationManager.GPS_PROVIDER);
    }

    private int disabled(String pkg) {
        // Returns the application enabled setting, which callers compare with the DISABLED and
        // ENABLED constants.
        return app.getPackageManager().getApplicationEnabledSetting(pkg);
    }

    // Asserts the intent targets the entrance, creates it, takes the launcher intent it started
    // and sets up ClassicPhoneLauncher with that intent. It then waits for the takeover, so
    // callers get a launcher with classic mode fully applied.
    private ActivityController<ClassicPhoneLauncher> enter(Intent entranceIntent) throws Exception {
        assertEquals(ClassicPhoneLauncherEntrance.class.getName(), entranceIntent.getComponent().getClassName());
        ClassicPhoneLauncherEntrance entrance =
                Robolectric.buildActivity(ClassicPhoneLauncherEntrance.class, entranceIntent).create().get();
        Intent launcherIntent = shadowOf(entrance).getNextStartedActivity();
        assertEquals(LauncherComponent.LAUNCHER_COMPONENT, launcherIntent.getComponent());
        ActivityController<ClassicPhoneLauncher> launcher =
                Robolectric.buildActivity(ClassicPhoneLauncher.class, launcherIntent).setup();
        // the daemon comes up, and classic mode takes over the phone
        waitFor(() -> disabled("com.example.game") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && !wifi.isWifiEnabled());
        return launcher;
    }

    private ActivityController<ClassicPhoneLauncher> enterFromTheWidget() throws Exception {
        // AsyncTask work runs inline on the calling thread from here on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.getSharedPreferences("no_remind", 0).edit().putInt("is_no_remind", 1).commit();
        // the 4x1 widget's super button
        Robolectric.buildService(WidgetUpdateService.class,
                new Intent("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE_SUPER").setClass(app, WidgetUpdateService.class))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The next started activity is the entrance intent, which enter() checks before using it.
        return enter(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void superFromHomeEntersClassicModeAndQuittingRestoresThePhone() throws Exception {
        app.getSharedPreferences("lenovopower_share", 0).edit().putBoolean("key_main_guide", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_super).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Intent next = null;
        // Up to 200 rounds of 50 ms, about ten seconds, for the confirmed dialog's work to start
        // the entrance.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        ClassicPhoneLauncher launcher = enter(next).get();

        assertTrue(ClassicModeAssistor.isServiceAvailable());
        // The classic launcher must be the only preferred home while the mode is on.
        assertEquals(Collections.singletonList(LauncherComponent.LAUNCHER_COMPONENT),
                ClassicModeAssistor.getPreferredHomes(app));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(gpsOn());
        ShadowStatusBarManager statusBar = Shadow.extract(app.getSystemService(Context.STATUS_BAR_SERVICE));
        // Only expanding is blocked while classic mode is on; after quitting, the flags are
        // expected back at DISABLE_NONE.
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBar.getDisableFlags());
        GridView grid = (GridView) launcher.findViewById(R.id.classic_base_app_grid);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.app_name)).getText().toString());
        }
        // The grid shows exactly three entries, under classic-mode labels rather than the
        // installed names, and neither the game nor the home app.
        assertEquals(Arrays.asList(app.getString(R.string.classicmode_lable_phone),
                app.getString(R.string.classicmode_lable_contacts), app.getString(R.string.classicmode_lable_mms)), names);
        assertNotNull(((ImageView) launcher.findViewById(R.id.classic_time_hour_front)).getDrawable());
        assertEquals("64%", ((TextView) launcher.findViewById(R.id.power_level)).getText().toString());

        // quit: confirm, and the phone is as it was
        launcher.findViewById(R.id.classic_quit_layout).performClick();
        Dialog quit = ShadowDialog.getLatestDialog();
        quit.findViewById(R.id.positiveButton).performClick();
        // Quitting must re-enable the game and turn wifi back on. After that, the original home is
        // again the only preferred one and Bluetooth is on.
        waitFor(() -> disabled("com.example.game") == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                && wifi.isWifiEnabled());
        assertEquals(Collections.singletonList(home), ClassicModeAssistor.getPreferredHomes(app));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(StatusBarManager.DISABLE_NONE, statusBar.getDisableFlags());
    }

    @Test
    public void superFromTheWidgetEntersClassicModeAndAfterARebootTheBootReceiverRestoresIt() throws Exception {
        ActivityController<ClassicPhoneLauncher> launcher = enterFromTheWidget();
        assertEquals(Collections.singletonList(LauncherComponent.LAUNCHER_COMPONENT),
                ClassicModeAssistor.getPreferredHomes(app));

        // the phone goes off in classic mode and boots again, without the daemon
        RootHost.killDaemon();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> disabled("com.example.game") == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                && Collections.singletonList(home).equals(ClassicModeAssistor.getPreferredHomes(app)));
        // The service still reports available after the boot-time restore, and the classic
        // launcher component ends up disabled.
        assertTrue(ClassicModeAssistor.isServiceAvailable());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(LauncherComponent.LAUNCHER_COMPONENT));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // after the reboot the old launcher is gone for good
        launcher.get().finish();
        launcher.pause().stop().destroy();
        // the event log's database is shared by the process: drop the boot entry once written
        PowerLog.trimLogs(app);
        // After trimming, every log entry is deleted one by one, leaving the shared log database
        // empty for later tests.
        for (LogInfo log : PowerLog.getLogInfos(app)) {
            PowerLog.deleteLogById(app, log.logId);
        }
    }

    @Test
    public void aLauncherThatTheSystemRecreatesStillRestoresThePhoneOnQuit() throws Exception {
        ActivityController<ClassicPhoneLauncher> launcher = enterFromTheWidget();

        // recreate() replaces the activity instance, so the quit below goes through the new one
        // obtained with get().
        launcher.recreate();
        launcher.get().findViewById(R.id.classic_quit_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(() -> disabled("com.example.game") == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                && wifi.isWifiEnabled());
        // Quitting from the recreated instance still returns the original home as the only
        // preferred one.
        assertEquals(Collections.singletonList(home), ClassicModeAssistor.getPreferredHomes(app));
    }
}
