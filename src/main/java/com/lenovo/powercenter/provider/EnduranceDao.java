/*
 * Reads every row of endurance_table and turns each one into an EnduranceRecord of id, percent and
 * consume time. The database handle and the cleanup call come from the DatabaseAccessor
 * superclass.
 */
package com.lenovo.powercenter.provider;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class EnduranceDao extends DatabaseAccessor {

	public EnduranceDao(Context context) {
		super(context);
	}
	
	public List<EnduranceRecord> getAllRecords() {
		if ("endurance_table" == null) {
			throw new IllegalArgumentException();
		}
		// afterOperation sits in the finally block, so it runs after every query. That includes
		// the early return when the cursor is null and any exception thrown while reading rows.
		database = helper.getReadableDatabase();
		List<EnduranceRecord>list;
		Cursor cursor = null;
		try {
			cursor = database.query("endurance_table", null, null, null, null, null, null);
			if (cursor == null) {
				return new ArrayList<EnduranceRecord>(0);
			}
			// The list is sized from the row count so it doesn't need to grow. The consume column
			// becomes the record's consumeTime.
			list = new ArrayList<EnduranceRecord>(cursor.getCount());
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int percent = cursor.getInt(cursor.getColumnIndex("percent"));
				int time = cursor.getInt(cursor.getColumnIndex("consume"));
				EnduranceRecord item = new EnduranceRecord(id, percent, time);
				list.add(item);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			afterOperation();
		}
		return list;
	}

	/**
	 * Holds one endurance row. Each field stays -1 when the no-argument constructor is used or a
	 * constructor does not set it.
	 */
	public static class EnduranceRecord {
		private int percent = -1;
		private int consumeTime = -1;
		@SuppressWarnings("unused")
		private int id = -1;

		public EnduranceRecord() {
		}

		public EnduranceRecord(int percent, int consumeTime) {
			this.percent = percent;
			this.consumeTime = consumeTime;
		}

		public EnduranceRecord(int id, int percent, int consumeTime) {
			this(percent, consumeTime);
			this.id = id;
		}
		
		public int getConsumeTime() {
			return consumeTime;
		}
		
	}
}
