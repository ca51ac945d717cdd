/*
 * Opens "powercenter.db" at schema version 11 through one process-wide instance and defines its
 * five tables: a mode table of per-mode device settings, a log table, and three tables of
 * percent/consume pairs. onCreate builds the tables. Depending on the stored version, onUpgrade
 * either rebuilds them from scratch or adds one column.
 */
package com.lenovo.powercenter.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PowerDBHelper extends SQLiteOpenHelper {
    private static PowerDBHelper sDBHelper = null;

    private PowerDBHelper(Context context) {
        super(context, "powercenter.db", null, 11);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper. Later calls return that
     * instance and ignore their context.
     */
    public static synchronized PowerDBHelper getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (sDBHelper == null) {
            sDBHelper = new PowerDBHelper(context);
        }
        return sDBHelper;
    }

    /**
     * Runs only before createTable in onUpgrade. Because createTable uses "if not exists",
     * dropping first is what makes the recreated tables take the current columns.
     */
    private void dropTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists mode_infos;");
        db.execSQL("drop table if exists log_infos;");
        db.execSQL("drop table if exists ac_table;");
        db.execSQL("drop table if exists usb_table;");
        db.execSQL("drop table if exists endurance_table;");
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists mode_infos("
                + "_id integer primary key autoincrement,"
                + "mode_name varchar(20),"
                + "timeout integer,"
                + "wifi integer,"
                + "bluetooth integer,"
                + "autosync integer,"
                + "vibrator integer,"
                + "brightness integer,"
                + "autorotate integer,"
                + "data integer,"
                + "airplane integer,"
                + "ringtone integer"
                + ");");
        db.execSQL("create table if not exists log_infos("
                + "_id integer primary key autoincrement,"
                + "severity integer,"
                + "time varchar(30),"
                + "tag varchar(20),"
                + "describe varchar(200)"
                + ");");
        db.execSQL("create table if not exists ac_table("
                + "_id integer primary key autoincrement,"
                + "percent integer,"
                + "consume integer"
                + ");");
        db.execSQL("create table if not exists usb_table("
                + "_id integer primary key autoincrement,"
                + "percent integer,"
                + "consume integer"
                + ");");
        db.execSQL("create table if not exists endurance_table("
                + "_id integer primary key autoincrement,"
                + "percent integer,"
                + "consume integer"
                + ");");
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Versions below 10 lose all data, because every table is dropped and recreated. Version 10
     * keeps its rows and gains the ringtone column, which is NULL in existing rows. For example,
     * upgrading from 9 runs dropTable then createTable, while upgrading from 10 runs only the
     * alter statement.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 10) {
            dropTable(db);
            createTable(db);
        } else if (oldVersion == 10) {
            db.execSQL("alter table mode_infos"
                               + " add column ringtone integer" + ";");
        }
    }
}
