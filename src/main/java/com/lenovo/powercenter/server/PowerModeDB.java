/*
 * Reads rows of the mode_infos table into ModeInfo objects and counts them, using the database and
 * helper fields inherited from PowerDB. Each query method opens the readable database into
 * mDatabase. It closes both the cursor and the database in a finally block, so nothing stays open
 * between calls. findById hands the copying of columns to getModInfo.
 */
package com.lenovo.powercenter.server;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.powercenter.bean.ModeInfo;
import com.lenovo.powercenter.data.PowerDB;

/**
 * Reads mode information from the database
 *
 */
public class PowerModeDB extends PowerDB {
    public PowerModeDB(Context context) {
        super(context);
    }

    /**
     * Look up mode information with specific id from database
     *
     * @param id the mode id from database
     * @return  the {@link ModeInfo}, or null if not found
     */
    public ModeInfo findById(int id) {
        // Reopened on every call because each call ends with close(), so callers need no separate
        // open step.
        mDatabase = mDBHelper.getReadableDatabase();
        Cursor cursor = null;
        ModeInfo info = null;
        try {
            // The id is bound as a selection argument, e.g. 7 becomes "7", rather than being
            // concatenated into the SQL.
            cursor = mDatabase.query("mode_infos", null,
                    " _id = ? ",
                    new String[] {
                        id + ""
                    }, null, null, null);
            // Returns null when no row matches; if several match, each pass overwrites the same
            // object and the last row's values remain.
            if (cursor != null && cursor.getCount() > 0) {
                info = new ModeInfo();
                while (cursor.moveToNext()) {
                    info = getModInfo(info, cursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            this.close();
        }
        return info;
    }

    /**
     * Get the number of stored modes
     *
     * @return int
     */
    public int getCounter() {
        mDatabase = mDBHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = mDatabase.query("mode_infos", null, null, null,
                    null, null, null);
            // A null cursor counts as zero modes, and the finally block still runs close().
            if (cursor == null)
                return 0;
            return cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            this.close();
        }
    }

    private ModeInfo getModInfo(ModeInfo info, Cursor cursor) {
        // findById never passes a null cursor; this branch returns a blank ModeInfo.
        if (cursor == null) {
            info = new ModeInfo();
        } else {
            // Column names here must match the mode_infos schema; getColumnIndex returns -1 for a
            // name the cursor lacks.
            info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            info.setName(cursor.getString(
                    cursor.getColumnIndex("mode_name")));
            info.setTimeout(cursor.getInt(cursor.getColumnIndex("timeout")));
            info.setWifi(cursor.getInt(cursor.getColumnIndex("wifi")));
            info.setBluetooth(cursor.getInt(cursor.getColumnIndex("bluetooth")));
            info.setAutosync(cursor.getInt(cursor.getColumnIndex("autosync")));
            info.setVibrator(cursor.getInt(cursor.getColumnIndex("vibrator")));
            info.setBrightness(cursor.getInt(cursor.getColumnIndex("brightness")));
            info.setAutorotate(cursor
                    .getInt(cursor.getColumnIndex("autorotate")));
            info.setData(cursor.getInt(cursor.getColumnIndex("data")));
            info.setAirplane(cursor.getInt(cursor.getColumnIndex("airplane")));
            info.setRingtone(cursor.getInt(
                    cursor.getColumnIndex("ringtone")));
            this.close();
        }
        return info;
    }
}
