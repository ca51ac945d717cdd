/*
 * Runs as a standalone process: main checks its argument, finds a context, looks up the app's uid,
 * registers this binder and a ClassicServiceWrapper with ServiceManager, then blocks in the main
 * looper. onTransact checks the caller's uid before any method is dispatched. The methods act
 * through PackageManager, ActivityManager, ActivityTaskManager and StatusBarManager with the
 * daemon's rights. runPackageCommand records disabled packages only after removePath has stored a
 * database path; before that it switches packages without recording them. stopService ends the
 * process.
 */
package com.lenovo.powercenter.classicmode.service;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The classic phone service of the root daemon, which ShellUtils starts with " -start-service "
 * (app_process of rootservice.jar, run as root). main registers it and a ClassicServiceWrapper
 * with ServiceManager under the names ClassicServiceWrapper looks up, then serves calls until the
 * process is stopped. Each call does its work through the framework with the daemon's rights.
 */
public class ClassicPhoneService extends ClassicModeService.Stub {

    private static final String TAG = "ClassicPhoneService";

    private static final String KEY_START_SERVICE = "-start-service";

    private final Context context;

    /** The package database (classicmode/database/PackageDbHelper) that records disabled apps. */
    private String databasePath;

    /** The app's uid: besides root and the system, the only caller that the daemon serves. */
    private static int appUid = -1;

    public ClassicPhoneService(Context context) {
        this.context = context;
    }

    public static void main(String[] args) {
        // args[0] must equal "-start-service" exactly; a missing or different first argument
        // returns before anything is registered.
        if (args.length == 0 || !KEY_START_SERVICE.equals(args[0])) {
            Log.e(TAG, "unknown arguments");
            return;
        }
        // The looper is prepared here and entered at the end of main, where the thread blocks for
        // the life of the process.
        Looper.prepare();
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            // a bare app_process: the system context
            context = ActivityThread.systemMain().getSystemContext();
        }
        try {
            appUid = context.getPackageManager().getApplicationInfo("com.lenovo.powercenter", 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "the app is not installed, only root and the system are served");
        }
        ServiceManager.addService("com.lenovo.powercenter.ClassicPhoneService", new ClassicPhoneService(context));
        ServiceManager.addService("com.lenovo.powercenter.ClassicServiceWrapper", new ClassicServiceWrapper());
        Log.d(TAG, "classic mode service started, pid = " + Process.myPid());
        Looper.loop();
    }

    /** Refuses a binder call from any uid other than root, the system or the app. */
    static void enforceCaller() {
        int uid = Binder.getCallingUid();
        // Example: a caller with uid 10123 that is not appUid gets a SecurityException before any
        // method body runs.
        if (uid != Process.ROOT_UID && uid != Process.SYSTEM_UID && uid != appUid) {
            throw new SecurityException("uid " + uid + " may not call the classic mode service");
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Checking here, before super.onTransact dispatches, covers every method of the Stub with
        // one check.
        enforceCaller();
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public void setPreferredHomeFilter(IntentFilter filter, int match, ComponentName[] set,
            ComponentName activity) {
        PackageManager pm = context.getPackageManager();
        // Preferred activities of each non-null component's package in the set are cleared first,
        // so the preference added below does not compete with older ones from those packages.
        for (ComponentName home : set) {
            if (home != null) {
                pm.clearPackagePreferredActivities(home.getPackageName());
            }
        }
        pm.addPreferredActivity(filter, match, set, activity);
    }

    @Override
    public void stopPackage(String packageName) {
        context.getPackageManager().clearPackagePreferredActivities(packageName);
    }

    @Override
    public void clearBackgroundTasks(int maxNum) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Tasks whose base component belongs to this context's own package are kept, and tasks
        // with no component are removed; each removal goes through killTaskById.
        for (ActivityManager.RecentTaskInfo task : am.getRecentTasks(maxNum, 0)) {
            ComponentName base = task.baseIntent.getComponent();
            if (base == null || !context.getPackageName().equals(base.getPackageName())) {
                killTaskById(task.taskId, 0);
            }
        }
    }

    /**
     * "pm disable " records each package it disables in the package database; a null list
     * runs the command on the packages recorded there and clears the record on "pm enable ".
     */
    @Override
    public boolean runPackageCommand(List<String> packages, String cmd, String tag) {
        // With no path stored, db is null, so a null package list becomes empty and nothing is
        // recorded or cleared.
        SQLiteDatabase db = TextUtils.isEmpty(databasePath) ? null
                : SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            if (packages == null) {
                packages = new ArrayList<String>();
                if (db != null) {
                    Cursor cursor = db.query("packages", new String[] {"name"}, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        packages.add(cursor.getString(0));
                    }
                    cursor.close();
                }
            }
            // Any command other than "pm enable" after trimming disables; for example "pm disable
            // " gives enable false.
            boolean enable = cmd.trim().equals("pm enable");
            boolean result = true;
            for (String pkg : packages) {
                try {
                    // Each package is switched with flags 0.
                    context.getPackageManager().setApplicationEnabledSetting(pkg, enable
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    if (db != null && !enable) {
                        ContentValues values = new ContentValues();
                        values.put("name", pkg);
                        values.put("state", PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                        values.put("component", tag);
                        db.insert("packages", null, values);
                    }
                } catch (IllegalArgumentException e) {
                    // A failing package sets result to false, but the loop goes on with the
                    // remaining packages.
                    Log.e(TAG, cmd + pkg + ": " + e.getMessage());
                    result = false;
                }
            }
            // The whole table is cleared after an enable run, even when some packages failed to
            // enable.
            if (db != null && enable) {
                db.delete("packages", null, null);
            }
            return result;
        } finally {
            // Runs on every path, including an exception from the query or insert, so the database
            // opened for this call is always closed.
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void killTaskById(int taskId, int flags) {
        ActivityTaskManager.getInstance().removeTask(taskId);
    }

    @Override
    public void setClassicModeEnabled(boolean enabled) {
        StatusBarManager statusBar = (StatusBarManager) context.getSystemService(Context.STATUS_BAR_SERVICE);
        // true gives DISABLE_NONE and lifts any restriction; false gives DISABLE_EXPAND, which
        // stops the status bar from being pulled down.
        statusBar.disable(enabled ? StatusBarManager.DISABLE_NONE : StatusBarManager.DISABLE_EXPAND);
    }

    @Override
    public void removePath(String path) {
        // Only stores the path; runPackageCommand opens and closes the database on each call.
        databasePath = path;
    }

    @Override
    public void stopService() {
        // Ends the daemon process.
        Process.killProcess(Process.myPid());
    }
}
