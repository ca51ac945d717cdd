/*
 * Base activity that, on creation, opens the shared package database through its helper and keeps
 * the database file path in a static field shared by every instance and subclass. The path stays
 * at its previous value, null at first, if opening fails or yields no database.
 */
package com.lenovo.powercenter.classicmode.launcher;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.powercenter.classicmode.database.PackageDbHelper;

public class ClassicPhoneBaseActivity extends Activity{

	protected static String databasePath = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		initDatabasePath();
	}

	protected void initDatabasePath() {
		PackageDbHelper helper = PackageDbHelper.getInstance(this);
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (db != null) {
				databasePath = db.getPath();
				Log.d("ClassicPhoneBaseActivity", "refreshDatabasePath  mDatabaseDir = " + databasePath);
			}
		} catch (Exception e) {
			Log.e("ClassicPhoneBaseActivity", e.getMessage(), e);
		}
	}
}
