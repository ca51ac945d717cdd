/*
 * Opens powercenter.db through one process-wide SQLiteOpenHelper and defines its six tables.
 * onCreate builds every table on a fresh install. onUpgrade picks its action by the old schema
 * version: versions below 10 are wiped and rebuilt, version 10 gains a ringtone column, and any
 * other older version is left unchanged.
 */
package com.lenovo.powercenter.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PowerCenterDbHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "powercenter.db";
	private static final int DATABASE_VERSION = 100;
	private static PowerCenterDbHelper instance = null;
	
	/**
	 * The method is synchronized, so concurrent first calls still create only one helper. That
	 * helper keeps the context given on the first call, and later contexts are ignored. A null
	 * context throws even when the instance already exists.
	 */
	public synchronized static PowerCenterDbHelper getInstance(Context context){
		if (context == null) {
			throw new IllegalArgumentException();
		}
		if (instance == null){
			instance = new PowerCenterDbHelper(context);
		}
		return instance;
	}
	
	private PowerCenterDbHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Worked cases: oldVersion 5 drops all six tables and recreates them empty, losing their
		// rows. oldVersion 10 only runs the ALTER. oldVersion 50 matches neither branch, so
		// nothing changes.
		if (oldVersion < 10) {
			dropTables(db);
			createTables(db);
		}
		else if (oldVersion == 10) {
			db.execSQL("alter table mode_infos add column ringtone integer;");
		}
	}
	
	private void createTables(SQLiteDatabase db){
		// Every statement uses "if not exists", so calling this over tables that already exist
		// leaves them and their data as they are.
		String SQL_CREATE = "create table if not exists mode_infos(_id integer primary key autoincrement,"
				+ "mode_name varchar(20),timeout integer,wifi integer,bluetooth integer,autosync integer,"
				+ "vibrator integer,brightness integer,autorotate integer,data integer,airplane integer,"
				+ "ringtone integer);";
		db.execSQL(SQL_CREATE);

		
		SQL_CREATE = "create table if not exists log_infos(_id integer primary key autoincrement,"
				+ "severity integer,time varchar(30),tag varchar(20),describe varchar(200));";
		db.execSQL(SQL_CREATE);

		
		SQL_CREATE = "create table if not exists ac_table(_id integer primary key autoincrement,"
				+ "percent integer,consume integer);";
		db.execSQL(SQL_CREATE);

		
		SQL_CREATE = "create table if not exists usb_table(_id integer primary key autoincrement,"
				+ "percent integer,consume integer);";
		db.execSQL(SQL_CREATE);
		
		// EnduranceDao reads the _id, percent and consume columns of this table.
		SQL_CREATE = "create table if not exists endurance_table(_id integer primary key autoincrement,"
				+ "percent integer,consume integer);";
		db.execSQL(SQL_CREATE);
		
		SQL_CREATE = "create table if not exists applist_property(_id integer primary key autoincrement,"
				+ "appname varchar(20),packagename varchar(40),clearwhitelist integer,alarm_advice integer,"
				+ "alarm_adviceignore integer,alarm_forceignore integer,netprotect_whitelist integer,"
				+ "frozen_advice integer,frozen_protect integer,super_mode_disabledlist integer);";
		db.execSQL(SQL_CREATE);
	}

	/**
	 * Drops the same six tables that createTables builds, so the two lists must be kept in step.
	 */
	private void dropTables(SQLiteDatabase db){
		String SQL_DROP = "drop table if exists mode_infos;";
		db.execSQL(SQL_DROP);
		SQL_DROP = "drop table if exists log_infos;";
		db.execSQL(SQL_DROP);
		SQL_DROP = "drop table if exists ac_table;";
		db.execSQL(SQL_DROP);
		SQL_DROP = "drop table if exists usb_table;";
		db.execSQL(SQL_DROP);
		SQL_DROP = "drop table if exists endurance_table;";
		db.execSQL(SQL_DROP);
		SQL_DROP = "drop table if exists applist_property;";
		db.execSQL(SQL_DROP);
	}
	
}
