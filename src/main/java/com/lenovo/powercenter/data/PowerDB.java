/*
 * Abstract base for table-level access to a SQLite database obtained from PowerCenterDbHelper.
 * Each public operation validates its table name and arguments, fetches the database handle into
 * mDatabase, runs one statement or one transaction, and then calls close() in a finally block. A
 * subclass override of close() therefore runs after every operation, whether it succeeds or
 * throws.
 */
package com.lenovo.powercenter.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lenovo.powercenter.provider.PowerCenterDbHelper;
import com.lenovo.powercenter.utils.PowerLog;

public abstract class PowerDB {
    /**
     * Reassigned at the start of every operation, so it holds the handle from the most recent
     * call.
     */
    protected SQLiteDatabase mDatabase = null;
    protected PowerCenterDbHelper mDBHelper = null;

    /**
     * A null context throws IllegalArgumentException; the helper comes from the shared
     * getInstance.
     */
    public PowerDB(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        mDBHelper = PowerCenterDbHelper.getInstance(context);
    }

    /**
     * All rows go in one transaction, so if any insert throws, setTransactionSuccessful is skipped
     * and endTransaction rolls back every row. SQLiteDatabase.insert reports a failed row by
     * returning -1 rather than throwing, so such a row is left out while the rest commit.
     */
    public void bulkInsert(String tbName, ContentValues[] values) {
        if ((tbName == null) || (values == null) || (values.length <= 0)) {
            throw new IllegalArgumentException();
        }
        mDatabase = mDBHelper.getReadableDatabase();
        try {
            mDatabase.beginTransaction();
            for (ContentValues value : values) {
                mDatabase.insert(tbName, null, value);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            close();
        }
    }

    public void clear(String tbName) {
        if (TextUtils.isEmpty(tbName)) {
            throw new IllegalArgumentException();
        }
        mDatabase = mDBHelper.getReadableDatabase();
        try {
            mDatabase.delete(tbName, null, null);
        } finally {
            close();
        }
    }

    public void close() {
    }

    /**
     * Returns the row count, or -1 if rawQuery gives no cursor. The table name is concatenated
     * into the SQL, so it must be a valid table identifier. For example, a table with 3 rows
     * yields a one-row cursor whose column 0 is 3.
     */
    public int getCount(String tbName) {
        if (TextUtils.isEmpty(tbName)) {
            throw new IllegalArgumentException();
        }
        mDatabase = mDBHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + tbName, null);
            if (cursor == null) {
                return -1;
            }
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
            close();
        }
    }

    /**
     * Returns the new row id narrowed to int, or -1 when SQLiteDatabase.insert fails.
     */
    public int insert(String tbName, ContentValues value) {
        if ((tbName == null) || (value == null)) {
            throw new IllegalArgumentException();
        }
        mDatabase = mDBHelper.getReadableDatabase();
        try {
            return (int) mDatabase.insert(tbName, null, value);
        } finally {
            close();
        }
    }

    /**
     * Rows whose _id equals ID get the given values. When no row matches, nothing changes and no
     * error is raised.
     */
    public void update(String tbName, int ID, ContentValues value) {
        if ((tbName == null) || (value == null)) {
            throw new IllegalArgumentException();
        }
        mDatabase = mDBHelper.getReadableDatabase();
        try {
            PowerLog.d("PowerDB", "update _id=" + ID + " to value " + value);
            mDatabase.update(tbName, value, " _id = ? ",
                    new String[]{String.valueOf(ID)});
        } finally {
            close();
        }
    }
}
