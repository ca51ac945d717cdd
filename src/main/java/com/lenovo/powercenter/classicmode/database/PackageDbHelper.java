/*
 * Opens one shared SQLite database with two tables. One table is keyed by an autoincrement id and
 * has name, state and component columns; the other is keyed by package name and holds a state.
 * getInstance creates the helper once per process and returns that same helper afterward. The
 * schema strings come from the nested TableSql class. Creating the database makes both tables,
 * while an upgrade rebuilds only the packages table.
 */
package com.lenovo.powercenter.classicmode.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Manage the package's info tables: packages and launcherpackages.
 */
public class PackageDbHelper extends SQLiteOpenHelper {

    /**
     * Db name
     */
    private static final String DATABASE_NAME = "packages.db";
    /**
     * Db version
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Current instance
     */
    private static PackageDbHelper instance = null;

    // Get current instance safely in multithread
    public static synchronized PackageDbHelper getInstance(Context context) {
        // The method is synchronized, so two threads cannot both create a helper. The first
        // caller's context is kept, and later context arguments are ignored.
        if (instance == null) {
            instance = new PackageDbHelper(context);
        }
        return instance;
    }

    private PackageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	Log.d("PackageDBHelper", "onCreate");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d("PackageDBHelper", "onUpgrade oldVersion = " + oldVersion + " newVersion = " + newVersion);
        // Every version change goes through the same rebuild path.
        upgradeTables(db, newVersion, newVersion);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists packages" + TableSql.packagesSchema);
        db.execSQL("create table if not exists launcherpackages" + TableSql.launcherPackagesSchema);
    }

    private void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Dropping packages discards all of its rows. launcherpackages is left alone, because
    	// createTables uses "if not exists", so its data survives the upgrade.
    	db.execSQL("drop table packages");
    	createTables(db);
    }
    
    public static final class TableSql {
        private static String packagesSchema;
        private static String launcherPackagesSchema;

        // Initial
        static {
            // Each schema string begins with the column list in parentheses and is appended
            // directly after the table name.
            packagesSchema = " (_id integer primary key autoincrement,name TEXT,state integer,component TEXT);";
            launcherPackagesSchema = " (name TEXT primary key,state integer);";
        }
    }
}
