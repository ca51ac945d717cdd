/*
 * Base class for table operations on the database supplied by PowerCenterDbHelper.getInstance.
 * Each operation checks its arguments and throws IllegalArgumentException on bad input. It then
 * stores the opened database in the protected field and calls afterOperation in a finally block,
 * which subclasses can override.
 */
package com.lenovo.powercenter.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lenovo.powercenter.util.PowerLog;

import java.util.Arrays;

public class DatabaseAccessor {

	/**
	 * Holds the database opened by the most recent operation; subclasses such as ChargeRecordDao
	 * assign it too.
	 */
	protected SQLiteDatabase database = null;
	protected PowerCenterDbHelper helper = null;

	public DatabaseAccessor(Context context) {
		if (null == context)
			throw new IllegalArgumentException();

		helper = PowerCenterDbHelper.getInstance(context);
	}

	// Hook run after every operation; does nothing here.
	public void afterOperation() {
	}

	public void bulkInsert(String tableName, ContentValues[] values) {
		if (null == tableName || null == values || values.length <= 0) {
			throw new IllegalArgumentException();
		}

		database = helper.getReadableDatabase();
		try {
			// All rows go in one transaction. If any insert throws, endTransaction runs without
			// setTransactionSuccessful and every row is rolled back. An insert that fails and
			// returns -1 is just skipped.
			database.beginTransaction();
			for (ContentValues item : values)
				database.insert(tableName, null, item);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			afterOperation();
		}

	}

	/**
	 * Count the number of record in specified table.
	 * 
	 * @param tableName
	 * @return returns -1 if the query returns no cursor<br/>
	 *         otherwise the number of records.
	 */
	public int count(String tableName) {
		if (TextUtils.isEmpty(tableName))
			throw new IllegalArgumentException();

		// Stays -1 only when rawQuery returns no cursor.
		int count = -1;
		database = helper.getReadableDatabase();
		Cursor cursor = null;

		try {
			String SQl = "SELECT COUNT(*) FROM " + tableName;
			cursor = database.rawQuery(SQl, null);

			if (null == cursor)
				return count;

			cursor.moveToFirst();
			// COUNT(*) always yields exactly one row, so reading column 0 of the first row gives
			// the total.
			count = cursor.getInt(0);
			return count;
		} finally {
			if (null != cursor && !cursor.isClosed())
				cursor.close();

			afterOperation();
		}
	}

	public int insert(String tableName, ContentValues values) {
		if (null == tableName || null == values)
			throw new IllegalArgumentException();

		long id = -1;
		database = helper.getReadableDatabase();
		try {
			id = database.insert(tableName, null, values);
		} finally {
			afterOperation();
		}
		// The row id is narrowed to int and is -1 when the insert fails.
		return (int) id;
	}

	public void updateById(String tableName, int id, ContentValues values) {

		if (null == tableName || null == values)
			throw new IllegalArgumentException();

		database = helper.getReadableDatabase();
		try {
			String where = " _id = ? ";
			String[] whereArgs = new String[] { String.valueOf(id) };
			PowerLog.logDebug("PowerDB", "update _id=" + Arrays.toString(whereArgs) + " to value " + values);
			// Matches the row by _id; the number of updated rows is discarded.
			database.update(tableName, values, where, whereArgs);
		} finally {
			afterOperation();
		}
	}

}
