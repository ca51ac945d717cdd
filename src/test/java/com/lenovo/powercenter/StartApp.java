package com.lenovo.powercenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.powercenter.alarm.PrefsUtil;
import com.lenovo.powercenter.ui.scroll.WheelView;
import com.lenovo.powercenter.util.SettingsManager;
import com.virtualmetrix.perfman.IProfileManager;
import com.virtualmetrix.perfman.ProfileManagerService;

import device.RootShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (./start): boots the Application named in the manifest, launches the
 * manifest's MAIN/LAUNCHER activity through an intent (or the activity given in start.activity,
 * with start.action and start.extras "key=value,key=value"), runs the main looper, follows the
 * activities each screen hands over to (and, given start.tap, taps the view of that id name, or Back
 * for "back", and follows the screen it opens), runs the services the app starts, prints the texts the last screen shows and writes its
 * screenshot to target/start-&lt;Activity&gt;.png. start.apps installs other apps in the host;
 * start.su starts the root shell stand-in and runs its lines as root first. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {RootHost.Services.class, RootHost.ActivityManagers.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent().setComponent(new ComponentName(context,
                    name.startsWith(".") ? context.getPackageName() + name : name));
        }
        // As a launcher does: the screen bounds of the icon that was tapped.
        intent.setSourceBounds(new Rect(40, 40, 136, 136));
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // The device's sticky battery state, which Robolectric does not send by itself.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(System.getProperty("start.battery", "64")))
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        offerVmxEngine(context);
        installApps(context, System.getProperty("start.apps", ""));
        String su = System.getProperty("start.su", "");
        if (!su.isEmpty()) {
            runAsRoot(su);
        }
        long waitMillis = Long.parseLong(System.getProperty("start.wait", "3000"));
        // As on a device, the services the Application's start-up starts run before a screen opens.
        runStartedServices();
        Activity activity = launch(intent, waitMillis);
        for (int hop = 0; hop < 3; hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            activity = launch(next, waitMillis);
        }
        String tap = System.getProperty("start.tap", "");
        if (!tap.isEmpty()) {
            // The screen as shown, then a tap on the view with that id and the screen it opens.
            printTexts(activity.getWindow().getDecorView());
            screenshot(activity, activity.getWindow().getDecorView());
            System.out.println("Tapping " + tap);
            if ("back".equals(tap)) {
                activity.onBackPressed();
            } else {
                activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName()))
                        .performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = launch(next, waitMillis);
            }
        }
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        System.out.println("Screen: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        screenshot(activity, root);
    }

    /** Robolectric does not run started services by itself: runs those the app started. */
    private static void runStartedServices() throws Exception {
        Thread.sleep(2000);
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                continue; // bound to the VMX engine stand-in, which runs already
            }
            System.out.println("Starting service " + service.getComponent());
            Class<? extends Service> type =
                    Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }

    /**
     * Offers the stand-in of the vendor's VMX engine service to bindService, as on a device that
     * has the engine, and lets the app's engine probe see it.
     */
    public static ProfileManagerService offerVmxEngine(Context context) {
        ComponentName engine = new ComponentName("com.virtualmetrix.perfman", ProfileManagerService.class.getName());
        Intent bind = new Intent(IProfileManager.class.getName());
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(context.getPackageManager()).addIntentFilterForService(engine, new IntentFilter(bind.getAction()));
        ProfileManagerService service = new ProfileManagerService(context);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind.setPackage(engine.getPackageName()), engine, service);
        SettingsManager.getInstance().settings.vmxSupported = new PrefsUtil(context).isSupported();
        return service;
    }

    /** Installs packages (comma-separated) in the host as the device's other apps. */
    private static void installApps(Context context, String packages) {
        for (String pkg : packages.split(",")) {
            if (!pkg.trim().isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = pkg.trim();
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = info.packageName;
                info.applicationInfo.nonLocalizedLabel = info.packageName.substring(info.packageName.lastIndexOf('.') + 1);
                shadowOf(context.getPackageManager()).installPackage(info);
            }
        }
    }

    /**
     * Starts the root shell stand-in (the app's su setting points at it) and feeds it the given
     * lines (';'-separated), as one would by hand in a device's root shell; prints what it answers.
     */
    private static void runAsRoot(String lines) throws Exception {
        Process su = new ProcessBuilder(RootShell.start(new File("target/rootshell")).getAbsolutePath())
                .redirectErrorStream(true).start();
        su.getOutputStream().write((lines.replace(';', '\n') + "\nexit\n").getBytes("UTF-8"));
        su.getOutputStream().close();
        BufferedReader out = new BufferedReader(new InputStreamReader(su.getInputStream(), "UTF-8"));
        for (String line; (line = out.readLine()) != null; ) {
            System.out.println("su: " + line);
        }
        System.out.println("su: exit " + su.waitFor());
    }

    private static Activity launch(Intent intent, long waitMillis) throws ClassNotFoundException {
        System.out.println("Starting " + intent);
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WheelView) {
            // a digit wheel of the battery percentage (items 0-9)
            System.out.println("  digit: " + ((WheelView) view).getCurrentItem());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  text: " + text.toString().trim());
            }
        } else if (view.getContentDescription() != null) {
            System.out.println("  description: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, View root) throws Exception {
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File(System.getProperty("start.out", "target"),
                "start-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath() + " (" + width + "x" + height + ")");
    }
}
