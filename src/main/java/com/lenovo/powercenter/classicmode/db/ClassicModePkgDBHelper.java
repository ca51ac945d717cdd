/*
 * Provides one process-wide SQLite helper for the file "packages.db" at schema version 2, with two
 * tables: packages (autoincrement id, name, state, component) and launcherpackages (name as
 * primary key, state). getInstance builds the helper on first use. The framework calls onCreate
 * for a new file and onUpgrade when the stored version is older. Both reach createTables, but
 * upgrade first drops packages so that table is rebuilt empty.
 */
package com.lenovo.powercenter.classicmode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ClassicModePkgDBHelper extends SQLiteOpenHelper {
    private static ClassicModePkgDBHelper mInstance = null;

    private ClassicModePkgDBHelper(Context context) {
        super(context, "packages.db", null, 2);
    }

    public static synchronized ClassicModePkgDBHelper getInstance(
            Context context) {
        // The first caller's Context is the one kept, and later calls ignore their argument;
        // synchronized so concurrent first calls still build only one helper.
        if (mInstance == null) {
            mInstance = new ClassicModePkgDBHelper(context);
        }
        return mInstance;
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("PackageDBHelper", "onCreate");
        createTables(db);
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
     * int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("PackageDBHelper", "onUpgrade oldVersion = " + oldVersion
                + " newVersion = " + newVersion);

        resetMessageTable(db, oldVersion, newVersion);
    }

    private void createTables(SQLiteDatabase db) {
        // Both statements use "if not exists", so running createTables on a database that already
        // has a table leaves that table and its rows untouched.
        db.execSQL("create table if not exists packages"
                + ClassicModeTable.CREATE_PACKAGE_TABLE);
        db.execSQL("create table if not exists launcherpackages"
                + ClassicModeTable.CREATE_LAUNCHER_PACKAGE_TABLE);
    }

    private void resetMessageTable(SQLiteDatabase db, int oldVersion,
                                   int newVersion) {
        // Only packages is dropped; launcherpackages keeps its rows because the following
        // createTables skips a table that exists.
        db.execSQL("drop table packages");
        createTables(db);
    }

    public static final class ClassicModeTable {
        /**
         * Each column list starts with a space and an opening parenthesis so it can be appended
         * directly after "create table if not exists <name>".
         */
        private static String CREATE_PACKAGE_TABLE = " (_id integer primary key autoincrement,"
                + "name TEXT,state integer,component TEXT);";
        private static String CREATE_LAUNCHER_PACKAGE_TABLE = " (name TEXT primary key,"
                + "state integer);";

    }

}
