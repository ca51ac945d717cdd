/*
 * Serves two SQLite tables through a content provider: per-package alarm permission flags
 * ("appalarms") and per-package alarm trigger history ("alarmhistory"), both kept in the database
 * file appalarm.db. Each call first maps its URI to a match code, and that code picks the table
 * and builds the WHERE clause. For the single-package paths, the package name is taken from a path
 * segment and bound as the first argument ahead of the caller's own arguments. The delete, insert
 * and update methods rebuild the database helper when the file is missing. Every write notifies
 * observers of its URI, and every query cursor registers for change notifications on the URI it
 * was asked for.
 */
package com.lenovo.powercenter.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.lenovo.powercenter.util.PowerLog;

import java.io.File;
import java.util.Arrays;

public class AlarmMonitorProvider extends ContentProvider {

    /**
     * UriMatcher's '*' matches exactly one path segment, so "appalarms/<package>" and
     * "alarmhistory/pkg/<package>" both end in the package name that the handlers read back with
     * getPathSegments().
     */
    private static final String appAlarmPathPattern = AlarmColumns.tableName + "/*";
    private static final String historyPathPattern = AlarmHistoryColumns.tableName + "/pkg/*";
    private static final String appAlarmPath = AlarmColumns.tableName;
    private static final String alertPathPattern = AlarmHistoryColumns.tableName + "/alert/*";
    /**
     * Match codes used by every switch below: 1 is one app's row in appalarms, 2 is one app's rows
     * in alarmhistory, 3 is the whole appalarms table, and 4 is alarmhistory filtered by trigger
     * time.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Captured in onCreate; databaseExists and the helper rebuilds in delete, insert and update
     * rely on it being set.
     */
    private Context context;
    /**
     * Reassigned by delete, insert and update whenever the database file is found missing, so the
     * next getWritableDatabase call on the new helper runs AlarmDbHelper.onCreate and recreates
     * both tables.
     */
    private AlarmDbHelper dbHelper;


    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.lenovo.powercenter.provider.AlarmMonitorProvider", appAlarmPathPattern, 1);
        uriMatcher.addURI("com.lenovo.powercenter.provider.AlarmMonitorProvider", historyPathPattern, 2);
        uriMatcher.addURI("com.lenovo.powercenter.provider.AlarmMonitorProvider", appAlarmPath, 3);
        uriMatcher.addURI("com.lenovo.powercenter.provider.AlarmMonitorProvider", alertPathPattern, 4);//查询总的超频报警记录
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            // The file can be gone while the old helper is still held; a fresh helper ensures the
            // tables exist before the delete runs.
            if (!databaseExists()) {
                dbHelper = new AlarmDbHelper(context, null);
            }
            Log.i("AlarmMonitorProvider", "delete uri =:" + uri);

            // Stays null for URIs that match no case; those URIs throw before it is used.
            String whereArgs[]=null;
            String packageName;
            SQLiteDatabase db = dbHelper.getWritableDatabase();


            // Example: ".../alarmhistory/pkg/com.example.app" has the segments ["alarmhistory",
            // "pkg", "com.example.app"], so case 2 reads index 2, while
            // ".../appalarms/com.example.app" has two segments and case 1 reads index 1.
            switch (uriMatcher.match(uri)) {
                case 1:
                    packageName = uri.getPathSegments().get(1);
                    whereArgs = prependArg(selectionArgs, packageName);
                    // concatenateWhere puts the package clause first, giving "(package_name=?) AND
                    // (selection)", which is why prependArg places the package name at index 0; an
                    // empty selection leaves only the package clause.
                    count = db.delete(AlarmMonitorProvider.AlarmColumns.tableName, DatabaseUtils.concatenateWhere(AlarmMonitorProvider.AlarmColumns.packageColumn + "=?", selection), whereArgs);
                    break;
                case 2:
                    packageName = uri.getPathSegments().get(2);
                    whereArgs = prependArg(selectionArgs, packageName);

                    count = db.delete(AlarmHistoryColumns.tableName, DatabaseUtils.concatenateWhere(AlarmHistoryColumns.packageColumn + "=?", selection), whereArgs);
                    break;
                default:
                    // Codes 3 and 4 are not deletable here; the exception is caught below, so the
                    // caller just gets a count of 0 and no change notification is sent.
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
            // Observers registered on this URI are told of the change, including cursors from
            // query, which register on the URI they were asked for.
            getContext().getContentResolver().notifyChange(uri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            case 1:
                type = "vnd.android.cursor.item/vnd.lenovo.alarmapp";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.lenovo.alarmhistory";
                break;
            case 3:
                type = "vnd.android.cursor.dir/vnd.lenovo.alarmapp";
                break;
            case 4:
                type = "vnd.android.cursor.dir/vnd.lenovo.alarmhistory";
                break;
            default:
                throw new IllegalArgumentException("Unkown uri:" + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        try {

            if (!databaseExists()) {
                dbHelper = new AlarmDbHelper(context, null);
            }
            Log.i("AlarmMonitorProvider", "insert uri =:" + uri);

            long rowId;
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
                case 1:
                    // Inserts ignore any package name in the URI; the row content comes entirely
                    // from values, and the package_name column is declared not null.
                    rowId = db.insert(AlarmMonitorProvider.AlarmColumns.tableName, null, values);
                    // SQLiteDatabase.insert returns -1 on failure; the SQLException thrown below
                    // is caught at the end, so the caller gets null and no notification is sent.
                    if (rowId > 0) {
                        resultUri = ContentUris.withAppendedId(AlarmColumns.contentUri, rowId);
                    } else
                        throw new SQLException("Failed to insert row into " + uri);
                    break;
                case 2:
                    rowId = db.insert(AlarmHistoryColumns.tableName, null, values);
                    if (rowId > 0)
                        resultUri = ContentUris.withAppendedId(AlarmHistoryColumns.historyContentUri, rowId);

                    else
                        throw new SQLException("Failed to insert row into " + uri);
                    break;
                default:
                    throw new IllegalArgumentException("Unkown uri:" + uri);
            }

            // Notifies on the new row's URI rather than on the URI that was inserted into.
            getContext().getContentResolver().notifyChange(resultUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultUri;
    }

    @Override
    public boolean onCreate() {
        // The context must be stored before databaseExists is called, because databaseExists reads
        // it.
        this.context = getContext();
        Log.i("AlarmMonitorProvider", "onCreate");
        // SQLiteOpenHelper opens the file only on the first get*Database call, so creating the
        // helper here does not create appalarm.db.
        dbHelper = new AlarmDbHelper(this.context, null);
        // On a first start the file does not exist yet, so this returns false until some call has
        // opened the database.
        return databaseExists();
    }

    public boolean databaseExists() {
        // The file name must stay equal to AlarmDbHelper.DATABSE_NAME, or the existence check and
        // the helper would point at different files.
        File destFile = context.getDatabasePath("appalarm.db");
        return destFile.exists();
    }

    /**
     * 查询一段时间内的超频报警记录，query uri=:content://com.lenovo.powercenter.provider.AlarmMonitorProvider/alarmhistory/alert/?
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        PowerLog.logIfEnabled("abnormal_alarm ", "started " + uri.getPath());
        PowerLog.logIfEnabled("abnormal_alarm ", "uriMatcher.match(uri) " + uriMatcher.match(uri));
        String sortKey = sortOrder;
        String packageName;
        // Codes 3 and 4 pass the caller's arguments through unchanged; codes 1 and 2 replace them
        // with a copy that has the package name prepended.
        String whereArgs[]=selectionArgs;

        try {
            Log.i("AlarmMonitorProvider", "query uri =:" + uri);

            // Unlike the write methods, query does not rebuild dbHelper; it uses whatever helper
            // is current.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            // A URI matching no case leaves the builder without a table, so qb.query throws inside
            // the try and the method returns null.
            switch (uriMatcher.match(uri)) {
                case 1:
                    qb.setTables(AlarmColumns.tableName);
                    Log.i("AlarmMonitorProvider", "query matched, profile=:" + uri.getPathSegments().get(1));
                    packageName = uri.getPathSegments().get(1);
                    // SQLiteQueryBuilder puts the appendWhere text ahead of the caller's selection
                    // in the final WHERE clause, so the package name must be the first bound
                    // argument.
                    whereArgs = prependArg(selectionArgs, packageName);
                    qb.appendWhere(AlarmColumns.packageColumn + "=?");

                    // The caller's sortOrder is discarded for this path; rows always come back
                    // ordered by the RTC wakeup flag.
                    sortKey = AlarmColumns.rtcWakeupEnableColumn;
                    break;
                case 2:
                    qb.setTables(AlarmHistoryColumns.tableName);
                    Log.i("AlarmMonitorProvider", "query matched, profile=:" + uri.getPathSegments().get(1));
                    packageName = uri.getPathSegments().get(2);
                    whereArgs = prependArg(selectionArgs, packageName);
                    qb.appendWhere(AlarmHistoryColumns.packageColumn + "=?");

                    break;
                case 3://所有统计报警信息
                    qb.setTables(AlarmColumns.tableName);
                    break;
                case 4:
                    qb.setTables(AlarmHistoryColumns.tableName);
                    PowerLog.logIfEnabled("abnormal_alarm ", "query matched, profile=:" + uri.getPathSegments().get(1));
                    // Both placeholders are bound from the caller's selectionArgs, so the first
                    // two arguments must be the lower and upper trigger-time bounds; any arguments
                    // for the caller's own selection follow them, e.g. {start, end, extra}.
                    String buffer=AlarmHistoryColumns.triggerTimeColumn+">? and "+AlarmHistoryColumns.triggerTimeColumn+" <?";
                    qb.appendWhere(buffer);
                    PowerLog.logIfEnabled("abnormal_alarm ", "query buffer is " + Arrays.toString(selectionArgs));
                    break;

            }

            // Grouping and having are not supported; the selection and projection come from the
            // caller for every path.
            cursor = qb.query(db, projection, selection, whereArgs, null, null, sortKey);
            // Any notifyChange on the same URI, or on a descendant URI, tells the cursor's
            // observers to requery.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Null is returned whenever the query throws, including for unmatched URIs.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count = 0;

        try {
            if (!databaseExists()) {
                dbHelper = new AlarmDbHelper(context, null);
            }
            Log.i("AlarmMonitorProvider", "update uri =:" + uri);

            String packageName;
            String whereArgs[]=null;
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
                case 1:
                    packageName = uri.getPathSegments().get(1);
                    Log.i("AlarmMonitorProvider", "update matched, profile=:" + packageName);
                    whereArgs = prependArg(selectionArgs, packageName);
                    // Same clause and argument layout as delete: only the row for the package
                    // named in the URI can change, narrowed further by the caller's selection.
                    count = db.update(AlarmColumns.tableName, values, DatabaseUtils.concatenateWhere(AlarmColumns.packageColumn + "=?", selection), whereArgs);
                    break;
                case 2:
                    packageName = uri.getPathSegments().get(2);
                    Log.i("AlarmMonitorProvider", "update matched, profile=:" + packageName);
                    whereArgs = prependArg(selectionArgs, packageName);
                    count = db.update(AlarmHistoryColumns.tableName, values, DatabaseUtils.concatenateWhere(AlarmHistoryColumns.packageColumn + "=?", selection), whereArgs);

                    break;
                case 3:
                    Log.i("AlarmMonitorProvider", "RESULT_ALARM_APP_ALL_CODE update matched, profile=:" + "values=" + values);
                    // Code 3 updates the whole appalarms table under the caller's selection alone,
                    // e.g. clearing a flag for every package when the selection is null.
                    count = db.update(AlarmColumns.tableName, values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknow URI:" + uri);
            }

            getContext().getContentResolver().notifyChange(uri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Builds a new array and leaves the caller's array untouched. Example: null becomes {arg}, and
     * {"a", "b"} becomes {arg, "a", "b"}.
     */
    private String[] prependArg(String[] selectionArgs, String arg) {
        String[] appendedArgs;

        if (selectionArgs == null) {
            appendedArgs = new String[]{arg};
        } else {
            appendedArgs = new String[selectionArgs.length + 1];
            appendedArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, appendedArgs, 1, selectionArgs.length);
        }

        return appendedArgs;
    }

    /**
     * Names used both for the schema in AlarmDbHelper and for the provider's own filters and
     * sorting.
     */
    public static class AlarmColumns {
        public static String tableName = "appalarms";
        public static String idColumn = "_id";
        public static String packageColumn = "package_name";
        public static String flagRtcEnableColumn = "flag_rtc_enable";
        public static String rtcWakeupEnableColumn = "flag_rtc_wakup_enable";
        public static String elapsedEnableColumn = "flag_elapsed_enable";
        public static String elapsedWakeupEnableColumn = "flag_elapsed_wakup_enable";
        /**
         * Base URI for the appalarms table; on its own it matches code 3, and insert builds its
         * returned row URIs from it.
         */
        public static String contentUriString = "content://com.lenovo.powercenter.provider.AlarmMonitorProvider/" + tableName;

        public static final Uri contentUri = Uri.parse(contentUriString);

    }


    /**
     * Column names for the history table; triggerTimeColumn is the column that the code-4 query
     * bounds.
     */
    public static class AlarmHistoryColumns {
        public static String tableName = "alarmhistory";
        public static String idColumn = "_id";
        public static String packageColumn = "package_name";
        public static String flagColumn = "alarm_flag";
        public static String actionColumn = "alarm_action";
        public static String resultColumn = "alarm_result";
        public static String hashcodeColumn = "alarm_hashcode";
        public static String intervalColumn = "alarm_interval";
        public static String triggerTimeColumn = "alarm_trigger_time";

        /**
         * On its own this base URI matches none of the four codes; insert only uses it to build
         * the returned row URIs.
         */
        public static String historyContentUriString = "content://com.lenovo.powercenter.provider.AlarmMonitorProvider/" + tableName;
        public static final Uri historyContentUri = Uri.parse(historyContentUriString);

    }

    /**
     * The names the app screens use for the appalarms table: STATUS, ENABLED and COLUMN_ENABLED are
     * the wakeup-alarm permission flag (1 = allowed).
     */
    public static class Columns {
        public static final Uri CONTENT_URI = AlarmColumns.contentUri;
        public static final String CONTENT_URI_STRING = AlarmColumns.contentUriString;
        public static final String ID = "_id";
        public static final String _ID = "_id";
        public static final String PACKAGE_NAME = "package_name";
        public static final String STATUS = "flag_rtc_wakup_enable";
        public static final String ENABLED = "flag_rtc_wakup_enable";
        public static final String COLUMN_ENABLED = "flag_rtc_wakup_enable";
    }

    /**
     * Creates the database lazily on first open; creation and upgrade both build the tables from
     * the statements below.
     */
    private static class AlarmDbHelper extends SQLiteOpenHelper {
        /**
         * The four flag columns default to 1, so a row inserted with only package_name starts with
         * every alarm type allowed.
         */
        public static final String appTableSql = " create table " + AlarmColumns.tableName + " ( "
                + AlarmColumns.idColumn + " integer primary key autoincrement,"
                + AlarmColumns.packageColumn + " text not null,"
                + AlarmColumns.flagRtcEnableColumn + " boolean default 1,"
                + AlarmColumns.rtcWakeupEnableColumn + " boolean default 1,"
                + AlarmColumns.elapsedEnableColumn + " boolean default 1,"
                + AlarmColumns.elapsedWakeupEnableColumn + " boolean default 1 );";


        public static final String historyTableSql = " create table " + AlarmHistoryColumns.tableName + " ( "
                + AlarmHistoryColumns.idColumn + " integer primary key autoincrement,"
                + AlarmHistoryColumns.packageColumn + " text not null,"
                + AlarmHistoryColumns.flagColumn + " integer, "
                + AlarmHistoryColumns.actionColumn + " integer,"
                + AlarmHistoryColumns.resultColumn + " integer,"
                + AlarmHistoryColumns.hashcodeColumn + " integer,"
                + AlarmHistoryColumns.intervalColumn + " integer,"
                + AlarmHistoryColumns.triggerTimeColumn + " datetime "
                + "   )";
        /**
         * Lists the tables that onUpgrade drops; a new table needs an entry both here and in
         * tableCreateStatements.
         */
        public static final String[] tableNames = {AlarmColumns.tableName, AlarmHistoryColumns.tableName};
        /**
         * Raising this number runs onUpgrade, which drops both tables and deletes every stored
         * flag and history row.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABSE_NAME = "appalarm.db";

        private static final String[] tableCreateStatements = new String[]{appTableSql, historyTableSql};

        public AlarmDbHelper(Context context, SQLiteDatabase.CursorFactory factory) {
            super(context, DATABSE_NAME, factory, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The statements run in array order; the null check skips empty slots.
            for (String statement : tableCreateStatements) {
                if (statement != null)
                    db.execSQL(statement);
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No data is migrated; the tables are dropped and then rebuilt by onCreate.
            for (String table : tableNames) {
                if (table != null) db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }


    }


}
