/*
 * Reads every row of a table named by the caller from the shared PowerCenterDbHelper database and
 * maps its _id, percent and consume columns to BatteryLevelSample objects.
 */
package com.lenovo.powercenter.provider;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.powercenter.settings.BatteryLevelSample;
import com.lenovo.powercenter.util.PowerLog;

import java.util.ArrayList;
import java.util.List;

public class ChargeRecordDao extends DatabaseAccessor {
	/**
	 * Used only as the tag for the debug log.
	 */
	private final String databaseName = "PowerChargeDB";

	public ChargeRecordDao(Context context) {
		super(context);
	}

	public List<BatteryLevelSample> loadAll(String tableName) {
		// Only null is rejected here; an empty name reaches the query and fails there.
		if (null == tableName)
			throw new IllegalArgumentException();

		List<BatteryLevelSample> records = null;
		Cursor cursor = null;

		try {
			database = helper.getReadableDatabase();
			cursor = database.query(tableName, null, null, null, null, null,
					null);

			if (null == cursor) {
				records = new ArrayList<BatteryLevelSample>(0);
				return records;
			}

			records = new ArrayList<BatteryLevelSample>(cursor.getCount());
			BatteryLevelSample item;
			while (cursor.moveToNext()) {

				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int percent = cursor.getInt(cursor.getColumnIndex("percent"));
				// The consume column is passed as the third BatteryLevelSample argument.
				int duration = cursor.getInt(cursor.getColumnIndex("consume"));
				item = new BatteryLevelSample(id, percent, duration);
				records.add(item);
			}

			return records;
		} catch (Exception e) {
			// After any exception, the message is logged and execution continues to return an
			// empty list. The finally block still closes the cursor and runs afterOperation.
			PowerLog.logDebug(databaseName, "findAll Exception = " + e.getMessage());
		} finally {
			if (null != cursor && !cursor.isClosed())
				cursor.close();
			afterOperation();
		}
		
        return new ArrayList<BatteryLevelSample>(0);
	}
}
