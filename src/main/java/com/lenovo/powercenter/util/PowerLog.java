/*
 * Logging helpers that send a message one of three ways: straight to Android Log, into the
 * log_infos SQLite table, or appended to a text file on external storage. Database work runs on
 * one single-thread executor and file writes run on another, so tasks of each kind run one at a
 * time in the order they were submitted. Inserts and file writes return at once. deleteLogById and
 * trimLogs submit a task and block on its Future, so a trim queued after saveInfo calls sees their
 * rows. getLogInfos reads on the caller's thread instead.
 */
package com.lenovo.powercenter.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.provider.PowerCenterDbHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PowerLog extends DataSet {

    /**
     * Queues a delete of the row whose _id equals id and waits for it to finish. Returns the
     * number of rows removed, which is 0 if none matched. Returns -1 when the wait is interrupted
     * or the task throws, for example on a null context.
     */
    public static int deleteLogById(Context context, int id) {
        Future<Integer> future = LogWriteExecutor.executor.submit(new LogRowDeleter(context, id));

        try {
            return future.get().intValue();
        } catch (InterruptedException e) {
            logErrorWithThrowable("DBLogDelete", e.getMessage(), e);
        } catch (ExecutionException e) {
            logErrorWithThrowable("DBLogDelete", e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Waits for the count check. Returns true only when the table held more than 5000 rows and was
     * emptied: 5001 rows gives true and an empty table, while 5000 gives false. Any failure is
     * logged and yields false.
     */
    public static boolean trimLogs(Context context) {
        Future<Boolean> future = LogWriteExecutor.executor.submit(new LogCountChecker(context));
        try {
            return future.get().booleanValue();
        } catch (InterruptedException e) {
            logErrorWithThrowable("DBLogDelete", e.getMessage(), e);
        } catch (ExecutionException e) {
            logErrorWithThrowable("DBLogDelete", e.getMessage(), e);
        } catch (Exception e) {
            logErrorWithThrowable("DBLogDelete", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Prints only when the shared PowerConfig has debugEnabled set, and every line goes under the
     * logPrefix tag. To take its branch, modetag must match one of the exact strings below,
     * trailing space included. Any other value, or a matching tag whose flag is off, falls to the
     * last branch, which prints modetag directly followed by message.
     */
    public static void logIfEnabled(String modetag, String message) {
        PowerConfig config = PowerConfig.getInstance();
        if (config.debugEnabled) {
            if ((modetag.equals("Timing mode switch ")) && timingModeSwitch) {
                logDebug(logPrefix , "Timing mode switch " + message);
            } else if ((modetag.equals("Intelligence Applications ")) && intelligenceApps) {
                logDebug(logPrefix , "Intelligence Applications " + message);
            } else if ((modetag.equals("Intelligent application _ Cleanup ")) && intelligentCleanup) {
                logDebug(logPrefix , "Intelligent application _ Cleanup " + message);
            } else if ((modetag.equals("Intelligent application _ Alarm ")) && intelligentAlarm) {
                logDebug(logPrefix , "Intelligent application _ Alarm " + message);
            } else if ((modetag.equals("Intelligent application _ network ")) && intelligentNetwork) {
                logDebug(logPrefix , "Intelligent application _ network " + message);
            } else if ((modetag.equals("Intelligent Brightness ")) && intelligentBrightness) {
                logDebug(logPrefix , "Intelligent Brightness " + message);
            } else if ((modetag.equals("Automatic backlight ")) && automaticBacklight) {
                logDebug(logPrefix , "Automatic backlight " + message);
            } else if ((modetag.equals("habit_learn ")) && habitLearn) {
                logDebug(logPrefix , "habit_learn " + message);
            } else if ((modetag.equals("Charging standby Estimated ")) && chargingStandbyEstimate) {
                logDebug(logPrefix , "Charging standby Estimated " + message);
            } else if ((modetag.equals("Data Set ")) && dataSetEnabled) {
                logDebug(logPrefix , "Data Set " + message);
            } else if ((modetag.equals("root function ")) && rootFunction) {
                logDebug(logPrefix , "root function " + message);
            } else if ((modetag.equals("Mode switch ")) && modeSwitch) {
                logDebug(logPrefix , "Mode switch " + message);
            } else if ((modetag.equals("Timing networking ")) && timingNetworking) {
                logDebug(logPrefix , "Timing networking " + message);
            } else if ((modetag.equals("Timeout Disabled ")) && timeoutDisabled) {
                logDebug(logPrefix , "Timeout Disabled " + message);
            } else if ((modetag.equals("Data Collection ")) && dataCollectionEnabled) {
                logDebug(logPrefix , "Data Collection " + message);
            } else if ((modetag.equals("Restart Service ")) && restartService) {
                logDebug(logPrefix , "Restart Service " + message);
            } else {
                logDebug(logPrefix , modetag + message);
            }
        }
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * Uses a fixed tag and wraps the message in braces, so "boom" is logged as ":{boom}".
     */
    public static void logException(String message) {
        Log.e("personal_exception ", ":{" + message + "}");
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Reads every row of log_infos synchronously on the calling thread, in whatever order the
     * query returns, since no ordering is given. A null context throws IllegalArgumentException,
     * and a null cursor gives an empty list.
     */
    public static List<LogInfo> getLogInfos(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        PowerCenterDbHelper dbHelper = PowerCenterDbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("log_infos", null, null, null, null, null, null);

        List<LogInfo> logs;

        if (cursor == null) {
            logs = new ArrayList<>(0);
        } else {
            // The list is sized to the row count up front. The cursor is closed in finally even if
            // a column read throws.
            logs = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    LogInfo logInfo = new LogInfo();
                    logInfo.logId = cursor.getInt(cursor.getColumnIndex("_id"));

                    logInfo.severity = cursor.getString(cursor.getColumnIndex("severity"));

                    logInfo.time = cursor.getString(cursor.getColumnIndex("time"));

                    logInfo.tag = cursor.getString(cursor.getColumnIndex("tag"));

                    logInfo.describe = cursor.getString(cursor.getColumnIndex("describe"));

                    logs.add(logInfo);
                }
            } finally {
                cursor.close();
            }
        }

        return logs;
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * The context is checked here so that a null throws to the caller. The insert itself runs
     * later on the database thread, so this method returns before the row exists.
     */
    public static void saveInfo(Context context, String tag, String message) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        saveLog(context, "INF", tag, message);
    }

    private static void saveLog(Context context, String severity, String tag, String message) {
        LogWriteExecutor.executor.execute(new LogInserter(context, severity, tag, message));
    }

    public static void showToast(String message) {
        // Duration 0 is Toast.LENGTH_SHORT, and the context is the application instance. As with
        // any Toast, it must be created on a thread that has a Looper.
        Toast.makeText(PowerCenterApplication.getInstance(), message, 0).show();
    }

    public static void writeDebugLog(String tag, String message) {
        writeLogFile("DBG", tag, message);
    }

    public static void writeErrorLog(String tag, String message) {
        writeLogFile("ERR", tag, message);
    }

    private static void writeLogFile(String level, String tag, String message) {
        // Queued on the file executor, which is separate from the database one, so file writes and
        // table writes don't wait on each other.
        LogStorage.executor.execute(new LogFileWriter(level, tag, message));
    }

    public static void writeInfoLog(String tag, String message) {
        writeLogFile("INF", tag, message);
    }

    public static void logWithThrowable(String tag, String message, Throwable t) {
    }


    private static final class LogCountChecker implements Callable<Boolean> {
        private final Context context;

        public LogCountChecker(Context context) {
            this.context = context;
        }

        // clears the whole log table once it holds more than 5000 rows
        public Boolean call() {
            if (this.context == null) {
                throw new IllegalArgumentException();
            }

            PowerCenterDbHelper dbHelper = PowerCenterDbHelper.getInstance(this.context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM log_infos", null);
            if (cursor == null) {
                return Boolean.valueOf(false);
            }
            try {
                // COUNT(*) always yields exactly one row, so moveToFirst lands on it and column 0
                // holds the count.
                cursor.moveToFirst();
                int count = cursor.getInt(0);

                if (count > 5000) {
                    // A null where-clause deletes every row, not just the rows over the limit.
                    db.delete("log_infos", null, null);
                    return Boolean.valueOf(true);
                }
            } finally {
                cursor.close();
            }
            return Boolean.valueOf(false);
        }
    }

    /**
     * Appends one line to log.txt with tab-separated fields: [LEVEL], the local time as yyyy-MM-dd
     * HH:mm:ss, the tag and the message, ending in a newline.
     */
    private static final class LogFileWriter implements Runnable {
        private final String level;

        private final String tag;

        private final String message;

        public LogFileWriter(String level, String tag, String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
        }

        public void run() {
            // Creates .powercenter and any missing parents on first use. If the directory still
            // doesn't exist, opening the FileWriter below fails with an IOException.
            if (!PowerLog.LogStorage.logDir.exists()) {
                PowerLog.LogStorage.logDir.mkdirs();
            }

            File file = new File(PowerLog.LogStorage.logDir, "log.txt");

            // start a new file once the old one exceeds 2 MB
            if (file.isFile() && file.length() > 2097152L) {
                // The size check runs before writing, so the file can go past 2097152 bytes by one
                // line until the next write removes it. Append mode then creates a fresh file.
                file.delete();
            }

            FileWriter writer = null;
            Calendar cal = new GregorianCalendar();

            // Times are formatted in the device's default time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                writer = new FileWriter(file, true);
                writer.write("[" + this.level + "]\t" +
                        sdf.format(cal.getTime()) + "\t" + this.tag + "\t" + this.message + "\n");
            } catch (IOException e) {
                // Write errors are reported to Android Log under the entry's own tag and then
                // dropped.
                PowerLog.logError(this.tag, e.getMessage());
            } finally {
                // Flush and close run only if the writer was opened, and a failure there is logged
                // the same way.
                if (writer != null) {
                    try {
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                        PowerLog.logError(this.tag, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Inserts one log_infos row on the database executor. Severity, tag and describe come from the
     * caller, while time is stamped when the task runs, not when it was queued.
     */
    private static final class LogInserter implements Runnable {
        private final Context context;

        private final String level;

        private final String tag;

        private final String message;


        public LogInserter(Context context, String level, String tag, String message) {
            this.context = context;
            this.level = level;
            this.tag = tag;
            this.message = message;
        }

        public void run() {
            if (this.context == null) {
                // This is thrown on the executor thread, so it never reaches the caller of
                // saveLog; saveInfo checks the context first.
                throw new IllegalArgumentException();
            }

            Calendar cal = new GregorianCalendar();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ContentValues values = new ContentValues();

            values.put("severity", this.level);

            values.put("time", sdf.format(cal.getTime()));

            values.put("tag", this.tag);

            values.put("describe", this.message);

            PowerCenterDbHelper dbHelper = PowerCenterDbHelper.getInstance(this.context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // insert returns the new row id, or -1 on failure, and that value is not used.
            db.insert("log_infos", null, values);
        }
    }

    private static final class LogRowDeleter implements Callable<Integer> {
        private final Context context;

        private final int id;

        public LogRowDeleter(Context context, int id) {
            this.context = context;
            this.id = id;
        }

        public Integer call() {
            if (this.context == null) {
                throw new IllegalArgumentException();
            }

            PowerCenterDbHelper dbHelper = PowerCenterDbHelper.getInstance(this.context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // The id is bound as a query argument rather than joined into the SQL. The result
            // counts the rows removed, and is 0 when no row has that _id.
            int deleted = db.delete("log_infos", " _id = ?", new String[]{String.valueOf(this.id)});

            return Integer.valueOf(deleted);
        }
    }

    /**
     * Holder class: logDir and the file executor are created when a file write first touches it,
     * and logDir is resolved only once.
     */
    private static final class LogStorage {
        static final File logDir = new File(Environment.getExternalStorageDirectory(), ".powercenter");

        static final Executor executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Holder for the database executor. Its single thread is what orders inserts, deletes and
     * count checks.
     */
    private static final class LogWriteExecutor {
        static final ExecutorService executor = Executors.newSingleThreadExecutor();
    }
}
