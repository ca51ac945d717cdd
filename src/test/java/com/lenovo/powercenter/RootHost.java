package com.lenovo.powercenter;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.lenovo.powercenter.classicmode.apps.ClassicModeAssistor;
import com.lenovo.powercenter.util.SettingsManager;

import device.RootShell;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host for the root jobs: the root shell stand-in (device.RootShell) and two host parts a
 * device has and Robolectric leaves empty: ServiceManager keeps the services a process adds, and
 * the activity manager service hands force-stop on to the host's ActivityManager. Use with
 * {@code @Config(shadows = {RootHost.Services.class, RootHost.ActivityManagers.class})}.
 */
public final class RootHost {

    private RootHost() {
    }

    /** Starts the stand-in and points ShellUtils' setting at it. */
    public static void start() throws Exception {
        RootShell.start(new File("target/rootshell"));
    }

    /**
     * Stops the daemon the app started and takes the setting back; once the app's root tries
     * still under way (the Application retries after 500 ms) are over, the root flag too.
     */
    public static void stop() throws InterruptedException {
        killDaemon();
        System.clearProperty("powercenter.su");
        Thread.sleep(700);
        SettingsManager.getInstance().settings.setEnabled(false);
    }

    /** The daemon process ends (as on a reboot): it leaves the app's proxies and the registry. */
    public static void killDaemon() {
        ClassicModeAssistor.destroyService();
        Services.added.clear();
    }

    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class Services extends ShadowServiceManager {
        static final Map<String, IBinder> added = new ConcurrentHashMap<String, IBinder>();

        @Implementation
        protected static void addService(String name, IBinder service) {
            added.put(name, service);
        }

        @Implementation
        protected static IBinder getService(String name) {
            IBinder service = added.get(name);
            return service != null ? service : ShadowServiceManager.getService(name);
        }
    }

    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class ActivityManagers {
        @Implementation
        protected static IActivityManager getDefault() {
            return ReflectionHelpers.createDelegatingProxy(IActivityManager.class, new ForceStop());
        }
    }

    public static class ForceStop {
        public void forceStopPackage(String packageName, int userId) {
            ((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .forceStopPackageAsUser(packageName, userId);
        }
    }
}
