package device;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's root shell (su), for the Robolectric host. A device part, not rebuilt:
 * start(dir) opens a small server on 127.0.0.1 inside the host's JVM, writes its port to dir/port
 * and two short scripts to dir: "su", which forwards the lines fed to it to the server and exits
 * with the status it gets back, and "dumpsys" (for the PATH), which does the same for one line.
 * It sets the system property powercenter.su to the su script, the setting ShellUtils reads.
 * <p>
 * A script ends at its "exit" line, which ShellUtils always sends. The server does the device's
 * part, on the host's framework state, for just the forms the app sends: id; pm disable|enable
 * PKG (the package's enabled state in the PackageManager); am force-stop PKG; [exec] app_process
 * DIR CLASS ARGS [&amp;] for the app's own classes (their main runs in the host); dumpsys
 * power|alarm (from the host's wake lock and alarms, in the old format); export NAME=VALUE; echo
 * TEXT &gt; /sys/... (written under dir/sys, which stands for /sys). Anything else fails as "not
 * found". Lines run in order; the status is the last one's.
 */
public final class RootShell {

    private static ServerSocket server;

    private RootShell() {
    }

    /** Starts the server (once) and writes the scripts to dir; returns the su script. */
    public static synchronized File start(File dir) throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(new Runnable() {
                public void run() {
                    acceptLoop();
                }
            }, "root-shell");
            accept.setDaemon(true);
            accept.start();
        }
        dir.mkdirs();
        FileWriter port = new FileWriter(new File(dir, "port"));
        port.write(server.getLocalPort() + "\n");
        port.close();
        File su = script(new File(dir, "su"), "exec 3<>/dev/tcp/127.0.0.1/$(cat \"$(dirname \"$0\")/port\")\n"
                + "cat >&3\n"
                + "while IFS= read -r line <&3; do\n"
                + "  case \"$line\" in \"exit \"*) exit \"${line#exit }\";; *) printf '%s\\n' \"$line\";; esac\n"
                + "done\nexit 1\n");
        script(new File(dir, "dumpsys"), "printf 'dumpsys %s\\nexit\\n' \"$*\" | exec \"$(dirname \"$0\")/su\"\n");
        System.setProperty("powercenter.su", su.getAbsolutePath());
        System.setProperty("powercenter.sys", new File(dir, "sys").getAbsolutePath());
        return su;
    }

    /** Writes the script unless it is there already (a script written while forks run may fail its exec). */
    private static File script(File file, String body) throws IOException {
        body = "#!/bin/bash\n# Root shell stand-in (device.RootShell): forwards to the host.\n" + body;
        if (file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").equals(body)) {
            return file;
        }
        FileWriter out = new FileWriter(file);
        try {
            out.write(body);
        } finally {
            out.close();
        }
        file.setExecutable(true);
        return file;
    }

    private static void acceptLoop() {
        while (true) {
            try {
                final Socket socket = server.accept();
                Thread session = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "root-shell-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            int status = 0;
            String line;
            lines:
            while ((line = in.readLine()) != null) {
                for (String command : line.split(";")) {
                    command = command.trim();
                    if (command.equals("exit")) {
                        break lines;
                    }
                    if (!command.isEmpty()) {
                        status = run(command, out);
                    }
                }
            }
            out.println("exit " + status);
            socket.close();
        } catch (IOException e) {
            // the caller went away
        }
    }

    private static int run(String command, PrintWriter out) {
        Context context = ActivityThread.currentApplication();
        List<String> words = new ArrayList<String>(Arrays.asList(command.split("\\s+")));
        if (words.get(0).equals("exec")) {
            words.remove(0);
        }
        String name = words.get(0);
        try {
            if (name.equals("id")) {
                out.println("uid=0(root) gid=0(root)");
                return 0;
            } else if (name.equals("export") && words.size() == 2 && words.get(1).contains("=")) {
                return 0;
            } else if (name.equals("pm") && words.size() == 3
                    && (words.get(1).equals("disable") || words.get(1).equals("enable"))) {
                boolean enable = words.get(1).equals("enable");
                context.getPackageManager().getPackageInfo(words.get(2), 0);
                context.getPackageManager().setApplicationEnabledSetting(words.get(2), enable
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                out.println("Package " + words.get(2) + " new state: " + (enable ? "enabled" : "disabled"));
                return 0;
            } else if (name.equals("am") && words.size() == 3 && words.get(1).equals("force-stop")) {
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).forceStopPackage(words.get(2));
                return 0;
            } else if (name.equals("app_process") && words.size() >= 3
                    && words.get(2).startsWith(context.getPackageName() + ".")) {
                return appProcess(words.subList(2, words.size()));
            } else if (name.equals("dumpsys") && words.size() == 2 && words.get(1).equals("power")) {
                dumpPower(context, out);
                return 0;
            } else if (name.equals("dumpsys") && words.size() == 2 && words.get(1).equals("alarm")) {
                dumpAlarm(context, out);
                return 0;
            } else if (name.equals("echo") && words.size() == 4 && words.get(2).equals(">")
                    && words.get(3).startsWith("/sys/")) {
                File file = new File(System.getProperty("powercenter.sys"), words.get(3).substring(5));
                file.getParentFile().mkdirs();
                FileWriter writer = new FileWriter(file);
                writer.write(words.get(1) + "\n");
                writer.close();
                return 0;
            }
        } catch (Exception e) {
            out.println(name + ": " + e);
            return 1;
        }
        out.println("sh: " + name + ": not found");
        return 127;
    }

    /** Runs CLASS.main(ARGS) in the host; a trailing "&" runs it in the background. */
    private static int appProcess(List<String> words) throws Exception {
        boolean background = words.get(words.size() - 1).equals("&");
        List<String> args = new ArrayList<String>(words.subList(1, words.size() - (background ? 1 : 0)));
        final Method main = Class.forName(words.get(0), true, RootShell.class.getClassLoader())
                .getMethod("main", String[].class);
        final String[] argv = args.toArray(new String[args.size()]);
        if (!background) {
            main.invoke(null, (Object) argv);
            return 0;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    main.invoke(null, (Object) argv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "app_process");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    /** The host's wake lock (Robolectric records the latest one), as "dumpsys power" lists it. */
    private static void dumpPower(Context context, PrintWriter out) throws Exception {
        PowerManager.WakeLock lock = (PowerManager.WakeLock) Class.forName(
                "org.robolectric.shadows.ShadowPowerManager").getMethod("getLatestWakeLock").invoke(null);
        boolean held = lock != null && lock.isHeld();
        out.println("POWER MANAGER (dumpsys power)");
        out.println("Wake Locks: size=" + (held ? 1 : 0));
        if (held) {
            Field flags = PowerManager.WakeLock.class.getDeclaredField("mFlags");
            flags.setAccessible(true);
            int level = flags.getInt(lock) & 0xffff;
            String type = level == PowerManager.PARTIAL_WAKE_LOCK ? "PARTIAL_WAKE_LOCK"
                    : level == PowerManager.FULL_WAKE_LOCK ? "FULL_WAKE_LOCK"
                    : level == PowerManager.SCREEN_BRIGHT_WAKE_LOCK ? "SCREEN_BRIGHT_WAKE_LOCK"
                    : "SCREEN_DIM_WAKE_LOCK";
            out.println("  " + type + " '" + lock.getTag() + "' (uid=" + Process.myUid()
                    + ", pid=" + Process.myPid() + ")");
        }
        out.println("Suspend Blockers: size=0");
    }

    /** The host's scheduled alarms (Robolectric's record), counted per package as wakeups. */
    private static void dumpAlarm(Context context, PrintWriter out) throws Exception {
        Object alarmManager = context.getSystemService(Context.ALARM_SERVICE);
        Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                .getMethod("extract", Object.class).invoke(null, alarmManager);
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (Object alarm : (List<?>) shadow.getClass().getMethod("getScheduledAlarms").invoke(shadow)) {
            int type = alarm.getClass().getField("type").getInt(alarm);
            PendingIntent operation = (PendingIntent) alarm.getClass().getField("operation").get(alarm);
            if (operation != null && (type == AlarmManager.RTC_WAKEUP || type == AlarmManager.ELAPSED_REALTIME_WAKEUP)) {
                String pkg = operation.getCreatorPackage();
                counts.put(pkg, counts.containsKey(pkg) ? counts.get(pkg) + 1 : 1);
            }
        }
        out.println("Current Alarm Manager state:");
        out.println("  Alarm Stats:");
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            out.println("  " + entry.getKey() + " +0ms running, " + entry.getValue() + " wakeups:");
        }
    }
}
