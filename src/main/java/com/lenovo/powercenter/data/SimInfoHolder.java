/*
 * Reads SIM records from the telephony siminfo content provider and turns each row into a SimInfo.
 * getSimList returns every row that has an assigned slot, and getSimBySlot returns the first row
 * for one slot. Both build records through fromCursor and close their cursors. SIM_ICONS maps a
 * SIM's color index to a drawable.
 */
package com.lenovo.powercenter.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lenovo.powercenter.R;

import java.util.ArrayList;
import java.util.List;

public final class SimInfoHolder {
	public static final int[] SIM_ICONS = {
		R.drawable.simcard_gray,
		R.drawable.simcard_red,
		R.drawable.simcard_blue,
		R.drawable.simcard_green
	};
	public final static class SimInfoColumns implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://telephony/siminfo");

	}

	public static class SimInfo {
		public long subId;
		public String iccId;
		public String displayName = "";
		public String number = "";
		public int numberFormat = 1;
		public int dataRoaming = 0;
		public int slot = -1;
		/**
		 * Keeps the first icon unless fromCursor reads a color index from 0 to 3; state is never
		 * read from the cursor and stays -1.
		 */
		public int iconRes = SIM_ICONS[0];
		public int state= -1;
		public int color;

		private SimInfo() {
		}

		private static SimInfo fromCursor(Cursor cursor) {
			SimInfo info = new SimInfo();
			// getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks any of
			// these columns, so every column is required.
			info.subId = cursor.getLong(cursor
					.getColumnIndexOrThrow(BaseColumns._ID));
			info.iccId = cursor.getString(cursor
					.getColumnIndexOrThrow("icc_id"));
			info.displayName = cursor.getString(cursor
					.getColumnIndexOrThrow("display_name"));
			info.number = cursor.getString(cursor
					.getColumnIndexOrThrow("number"));
			info.numberFormat = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("display_number_format"));
			info.color = cursor.getInt(cursor
					.getColumnIndexOrThrow("color"));
			info.dataRoaming = cursor.getInt(cursor
					.getColumnIndexOrThrow("data_roaming"));
			info.slot = cursor.getInt(cursor
					.getColumnIndexOrThrow("slot"));
			int N = SIM_ICONS.length;
			// A color of 2, for example, picks SIM_ICONS[2]; negative or larger values keep the
			// default icon.
			if (info.color >= 0 && info.color < N) {
				info.iconRes = SIM_ICONS[info.color];
			}
			return info;
		}

		public static List<SimInfo> getSimList(Context context) {
			ArrayList<SimInfo> SimInfos = new ArrayList<SimInfo>();
			// The selection slot!=-1 skips rows whose slot is -1, the same value SimInfo uses as
			// its unset slot.
			Cursor cursor = context.getContentResolver().query(
					SimInfoColumns.CONTENT_URI,
					null,
					"slot!=-1",
					null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						SimInfos.add(SimInfo.fromCursor(cursor));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// keep the SIM in slot 0 first
			if (SimInfos.size() > 1) {
				// Only the first entry is checked: a list ordered slot 1, slot 0 becomes slot 0,
				// slot 1 by moving that entry to the end.
				SimInfo si = SimInfos.get(0);
				if (si.slot != 0) {
					SimInfos.remove(si);
					SimInfos.add(si);
				}
			}
			return SimInfos;
		}

		public static SimInfo getSimBySlot(Context context, int slot) {
			SimInfo si = null;
			// A negative slot or no matching row returns null; with several matches only the first
			// is used.
			if (slot >= 0) {
				Cursor cursor = context.getContentResolver().query(
						SimInfoColumns.CONTENT_URI,
						null,
						"slot=?",
						new String[] { String.valueOf(slot) }, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							si = SimInfo.fromCursor(cursor);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}

			return si;
		}

	}

}
