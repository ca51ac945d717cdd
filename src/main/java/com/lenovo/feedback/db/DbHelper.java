package com.lenovo.feedback.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The feedback database: "user" (contact details per account type), "topic" (cached feedback
 * topics, my and all) and "vote" (topics this user voted for). init() stores the application
 * context that the feedback requests also use (sContext).
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "feedback.db";
	private static final int DB_VERSION = 1;

	public static Context sContext;
	private static DbHelper sHelper;

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized void init(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sHelper == null || sContext != app) {
			sContext = app;
			sHelper = new DbHelper(app);
		}
	}

	public static synchronized SQLiteDatabase db() {
		return sHelper.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE user (at INTEGER PRIMARY KEY, token TEXT, name TEXT, phone TEXT, email TEXT, "
				+ "userid TEXT, permission TEXT, version TEXT)");
		db.execSQL("CREATE TABLE topic (_id INTEGER PRIMARY KEY AUTOINCREMENT, fid TEXT, my INTEGER, "
				+ "userid TEXT, ftime INTEGER, data BLOB)");
		db.execSQL("CREATE TABLE vote (fid TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
