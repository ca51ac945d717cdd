/*
 * Reads every row of a given table into ChargeRecordItem objects, using the database helper
 * inherited from PowerDB. Each row's "_id", "percent" and "consume" columns become the item's id,
 * percent and time. Any failure while reading is logged and turned into an empty list, and the
 * cursor and database are closed whatever the outcome.
 */
package com.lenovo.powercenter.support;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.powercenter.bean.ChargeRecordItem;
import com.lenovo.powercenter.data.PowerDB;
import com.lenovo.powercenter.utils.PowerLog;

import java.util.ArrayList;
import java.util.List;

public class PowerChargeDB extends PowerDB {
	private final String TAG = "PowerChargeDB";

	public PowerChargeDB(Context context) {
		super(context);		
	}	

	/**
	 * A null table name throws IllegalArgumentException. Any exception during the query is logged
	 * and an empty list is returned instead.
	 */
	public List<ChargeRecordItem> findAll(String table) {
		if (table == null) {
			throw new IllegalArgumentException();
		}

        Cursor c = null;

        try {
			// Sets the inherited mDatabase, which close() in the finally block shuts after every
			// return path.
			mDatabase = mDBHelper.getReadableDatabase();
            c = mDatabase.query(table, null, null, null, null, null, null);
			if (c == null) {
				return new ArrayList<ChargeRecordItem>(0);
			}
			List<ChargeRecordItem> epList = new ArrayList<ChargeRecordItem>(c
					.getCount());
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				int percent = c.getInt(c.getColumnIndex("percent"));
				int time = c.getInt(c.getColumnIndex("consume"));
				ChargeRecordItem pItem = new ChargeRecordItem(id, percent, time);
				epList.add(pItem);
			}
			return epList;
		} catch (Exception e) {
			PowerLog.d(TAG, "findAll Exception = " + e.getMessage());
			return new ArrayList<ChargeRecordItem>(0);

		} finally {
            // The cursor is closed before the database on every path, including early returns and
            // exceptions.
            if (c != null && !c.isClosed()) {
                c.close();
            }
			
			close();
		}
	}
}
