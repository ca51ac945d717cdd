package com.lenovo.powercenter.util2;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.classicmode.service.ClassicPhoneService;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Root shell helper. Runs the shell commands its callers pass, and the root jar power.jar (copied
 * to the files dir by the Application; main class LFS) with an option such as -fs or -dpalarm,
 * through the device's su. Where su is missing or refuses, each call reports failure and the
 * callers' no-root path runs. Every successful run sets the one "root obtained" flag,
 * SettingsManager.getInstance().settings.enabled.
 */
public final class ShellUtils {

    private static final String TAG = "ShellUtils";

    /**
     * System property naming the su to run (a host's stand-in, see the README); unset, only the
     * Android su locations below are tried, so a desktop host's su is never used.
     */
    private static final String SU_PROPERTY = "powercenter.su";

    private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su", "/su/bin/su"};

    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    private ShellUtils() {
    }

    /** Asks for root ("id" through su); true and the root flag set when su runs it. */
    public static boolean initialize(Context context) {
        return runScript("id\n");
    }

    public static boolean ensureShell(Context context) {
        return initialize(context);
    }

    public static boolean execute(Context context) {
        return initialize(context);
    }

    /** True once a root run has succeeded (the one "root obtained" flag). */
    public static boolean isObtainRoot() {
        return SettingsManager.getInstance().settings.enabled;
    }

    /** Runs the root jar with an option and its argument on a background thread; reports nothing. */
    public static void executeJarCommand(final Context context, final String argument, final String option) {
        background.execute(new Runnable() {
            public void run() {
                runJar(context, argument, option);
            }
        });
    }

    /** Copies the package list written to external storage into /cache (LFS -cpfile). */
    public static boolean refreshShell(Context context) {
        return runJar(context, "true", " -cpfile ");
    }

    /** Starts the root service daemon through the root jar (-start-service). */
    public static boolean startDemon(Context context) {
        return runJar(context, "true", " -start-service ");
    }

    /** Starts the root service daemon (as startDemon); true when the root run succeeded. */
    public static boolean isSystemApp(Context context) {
        return startDemon(context);
    }

    /** Force-stops the packages of a comma-separated list as root (LFS -fs). */
    public static boolean runCommand(Context context, String packages) {
        return runJar(context, packages, " -fs ");
    }

    /** Runs the root jar with an option and its argument, without a caller's context. */
    public static boolean runCommand(String argument, String option) {
        return runJar(PowerCenterApplication.getInstance(), argument, option);
    }

    public static boolean runCommand(Context context, String script, String command) {
        return execCommand(context, script, command);
    }

    /** Dumps the alarm statistics to files/alarms as root (LFS -dpalarm). */
    public static boolean dumpAlarms(Context context) {
        return runJar(context, context.getFilesDir().getAbsolutePath(), " -dpalarm ");
    }

    /** Runs the script and then the command (either may be null or empty) as root, waiting. */
    public static boolean execCommand(Context context, String script, String command) {
        return runScript(join(script, command));
    }

    public static boolean runAsRootForResult(Context context, String script, String command) {
        return execCommand(context, script, command);
    }

    /** Runs the script and command as root on a background thread; reports nothing. */
    public static void executeCommand(Context context, String script, String command) {
        final String text = join(script, command);
        background.execute(new Runnable() {
            public void run() {
                runScript(text);
            }
        });
    }

    public static void runAsRoot(Context context, String script, String command) {
        executeCommand(context, script, command);
    }

    private static String join(String script, String command) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(script)) {
            sb.append(script).append('\n');
        }
        if (!TextUtils.isEmpty(command)) {
            sb.append(command).append('\n');
        }
        return sb.toString();
    }

    private static boolean runJar(Context context, String argument, String option) {
        if (context == null) {
            return false;
        }
        if (option.trim().equals("-start-service")) {
            // The classic-mode daemon of rootservice.jar; it stays up, so it runs in the background.
            String jar = new File(context.getFilesDir(), "rootservice.jar").getAbsolutePath();
            return runScript("export CLASSPATH=" + jar + "\n" + "app_process /system/bin "
                    + ClassicPhoneService.class.getName() + " " + option.trim() + " " + argument
                    + " </dev/null >/dev/null 2>&1 &\n");
        }
        String jar = new File(context.getFilesDir(), "power.jar").getAbsolutePath();
        return runScript("export CLASSPATH=" + jar + "\n"
                + "exec app_process /system/bin com.lenovo.powercenter.LFS " + option.trim() + " " + argument + "\n");
    }

    private static String findSu() {
        if (System.getProperty(SU_PROPERTY) != null) {
            return System.getProperty(SU_PROPERTY);
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Feeds the script to su; true when su exits with 0. */
    private static boolean runScript(String script) {
        String su = findSu();
        if (su == null || TextUtils.isEmpty(script)) {
            return false;
        }
        Process process = null;
        boolean ok = false;
        try {
            process = new ProcessBuilder(su).redirectErrorStream(true).start();
            OutputStream out = process.getOutputStream();
            out.write((script + "exit\n").getBytes("UTF-8"));
            out.flush();
            out.close();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // drain the output so su can finish
            }
            ok = process.waitFor() == 0;
        } catch (Exception e) {
            PowerLog.logError(TAG, "root shell failed: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        if (ok) {
            SettingsManager.getInstance().settings.setEnabled(true);
        }
        return ok;
    }
}
