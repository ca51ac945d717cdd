/*
 * Logging helpers with three destinations. d, e, i and w pass straight to android.util.Log. fd, fe
 * and fi append lines to log.txt under ".powercenter" on external storage through one
 * single-thread executor. di inserts a row into the log_infos table through a second single-thread
 * executor. That same database executor also runs the size check and single-row deletion, so all
 * database writes happen one at a time in submission order. The two delete methods block the
 * caller until their task finishes, while getAllLogFromDB queries on the caller's thread.
 */
package com.lenovo.powercenter.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.lenovo.powercenter.bean.LogInfo;
import com.lenovo.powercenter.provider.PowerCenterDbHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PowerLog {

	public static final void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Blocks until the queued deletion has run. Returns the number of rows deleted (0 when no row
	 * has that id), or -1 when the wait is interrupted or the task throws.
	 */
	public static final int deleteLogFromDB(Context context, int id) {
		Future<Integer> future = DBLogConfig.mExecutor
				.submit(new DBSingleLogDeletion(context, id));
		try {
			return future.get().intValue();
		} catch (InterruptedException e) {
			e("DBLogDelete", e.getMessage(), e);
		} catch (ExecutionException e) {
			e("DBLogDelete", e.getMessage(), e);
		}
		return -1;
	}

	/**
	 * Returns true only when the table held more than 5000 rows and was emptied. It returns false
	 * otherwise and on any failure.
	 */
	public static final boolean deleteLogsFromDBIfNeeded(Context context) {
		Future<Boolean> future = DBLogConfig.mExecutor
				.submit(new DBLogSizeChecker(context));
		try {
			return future.get().booleanValue();
		} catch (InterruptedException e) {
			e("DBLogDelete", e.getMessage(), e);
		} catch (ExecutionException e) {
			e("DBLogDelete", e.getMessage(), e);
		} catch (Exception e) {
			e("DBLogDelete", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * The null check runs here, so a missing context fails on the caller's thread instead of
	 * inside the executor.
	 */
	public static final void di(Context context, String tag, String msg) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		dwrite(context, "INF", tag, msg);
	}

	public static final void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static final void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static final void fd(String tag, String msg) {
		fwrite("DBG", tag, msg);
	}

	public static final void fe(String tag, String msg) {
		fwrite("ERR", tag, msg);
	}

	public static final void fi(String tag, String msg) {
		fwrite("INF", tag, msg);
	}

	/**
	 * Missing columns make getColumnIndex return -1, and the getters would then throw. The finally
	 * block still closes the cursor in that case. The "describe" column is copied into
	 * description.
	 */
	public static final List<LogInfo> getAllLogFromDB(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		PowerCenterDbHelper dbHelper = PowerCenterDbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("log_infos", null, null, null, null, null,
				null);

		if (null == cursor) {
			return new ArrayList<LogInfo>(0);
		} else {
			List<LogInfo> list = new ArrayList<LogInfo>(cursor.getCount());
			try {
				while (cursor.moveToNext()) {
					LogInfo log;
					log = new LogInfo();
					log._id = cursor.getInt(cursor.getColumnIndex("_id"));
					log.severity = cursor.getString(cursor
							.getColumnIndex("severity"));
					log.time = cursor.getString(cursor.getColumnIndex("time"));
					log.tag = cursor.getString(cursor.getColumnIndex("tag"));
					log.description = cursor.getString(cursor
							.getColumnIndex("describe"));
					list.add(log);
				}
			} finally {
				cursor.close();
			}
			return list;
		}
	}

	public static final void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static final void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	private static final void dwrite(Context context, String level, String tag,
			String msg) {
		// execute is used rather than submit, so nothing reports back to the caller, and an
		// exception only ends that task.
		DBLogConfig.mExecutor.execute(new DBLogKeeper(context, level, tag, msg));
	}

	private static final void fwrite(String level, String tag, String msg) {
		FileLogConfig.mExecutor.execute(new FileLogKeeper(level, tag, msg));
	}

	/**
	 * The nested holder means the executor is created on the first database logging call rather
	 * than when PowerLog loads.
	 */
	private static final class DBLogConfig {
		static final ExecutorService mExecutor = Executors
				.newSingleThreadExecutor();
	}

	private static final class DBLogKeeper implements Runnable {
		private final Context mContext;
		private final String mLevel;
		private final String mTag;
		private final String mMsg;

		public DBLogKeeper(Context context, String level, String tag, String msg) {
			mContext = context;
			mLevel = level;
			mTag = tag;
			mMsg = msg;
		}

		@Override
		public void run() {
			if (mContext == null) {
				throw new IllegalArgumentException();
			}

			// The timestamp is taken when the task runs, so a queued entry is stamped later than
			// the di call that created it.
			Calendar c = new GregorianCalendar();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ContentValues cv = new ContentValues();
			cv.put("severity", mLevel);
			String date = df.format(c.getTime());
			cv.put("time", date);
			cv.put("tag", mTag);
			cv.put("describe", mMsg);

			PowerCenterDbHelper dbHelper = PowerCenterDbHelper.getInstance(mContext);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.insert("log_infos", null, cv);
		}
	}

	private static final class DBLogSizeChecker implements Callable<Boolean> {
		private final Context mContext;

		public DBLogSizeChecker(Context context) {
			mContext = context;
		}

		@Override
		public Boolean call() {
			if (mContext == null) {
				throw new IllegalArgumentException();
			}

			PowerCenterDbHelper dbHelper = PowerCenterDbHelper.getInstance(mContext);
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM log_infos", null);

			if (null == cursor) {
				return false;
			} else {

				try {
					// COUNT(*) always yields one row, so moving to the first row needs no check.
					cursor.moveToFirst();
					int size = cursor.getInt(0);
					// clear the whole log table once it holds more than 5000 rows
					if (size > 5000) {
						db.delete("log_infos", null, null);
						return true;
					}
				} finally {
					cursor.close();
				}
				return false;
			}
		}
	}

	private static final class DBSingleLogDeletion implements Callable<Integer> {
		private final Context mContext;
		private final int mID;

		public DBSingleLogDeletion(Context context, int id) {
			mContext = context;
			mID = id;
		}

		@Override
		public Integer call() {
			if (mContext == null) {
				throw new IllegalArgumentException();
			}

			PowerCenterDbHelper dbHelper = PowerCenterDbHelper.getInstance(mContext);
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String selection = " _id = ?";
			String[] selectionArgs = new String[] { String.valueOf(mID) };
			// Holds the number of rows deleted, not a cursor.
			int cursor = db.delete("log_infos", selection, selectionArgs);
			return Integer.valueOf(cursor);
		}

	}

	private static final class FileLogConfig {
		/**
		 * Resolved once, when FileLogConfig is first used.
		 */
		static final File LOG_PATH = new File(
				Environment.getExternalStorageDirectory(), ".powercenter");
		static final Executor mExecutor = Executors.newSingleThreadExecutor();
	}

	private static final class FileLogKeeper implements Runnable {

		private final String mLevel;
		private final String mTag;
		private final String mMsg;

		public FileLogKeeper(String level, String tag, String msg) {
			mLevel = level;
			mTag = tag;
			mMsg = msg;
		}

		@Override
		public void run() {
			if (!FileLogConfig.LOG_PATH.exists()) {
				// The result of mkdirs is not checked. If the directory still cannot be created,
				// the FileWriter below throws an IOException that is logged.
				FileLogConfig.LOG_PATH.mkdirs();
			}

			// start a fresh log file once it grows beyond 2 MB
			File logfile = new File(FileLogConfig.LOG_PATH, "log.txt");
			// The size is checked before writing, so the file can pass 2097152 bytes by up to one
			// line. For example, a file of 2097153 bytes is deleted, and this line starts a new
			// one.
			if (logfile.isFile() && (logfile.length() > 2097152L)) {
				logfile.delete();
			}

			FileWriter fw = null;
			Calendar c = new GregorianCalendar();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// The true argument opens the file in append mode, so each call adds one line.
				fw = new FileWriter(logfile, true);
				// Because mLevel is a String, the chars join as text. The result is "[LEVEL]",
				// then a tab, the timestamp, a tab, the tag, a tab, the message and a newline.
				fw.write('[' + mLevel + ']' + '\t' + df.format(c.getTime())
						+ '\t' + mTag + '\t' + mMsg + '\n');
			} catch (IOException e) {
				// Write failures go only to logcat, under the caller's tag.
				e(mTag, e.getMessage());
			} finally {
				if (fw != null) {
					try {
						fw.flush();
						fw.close();
					} catch (IOException e) {
						e(mTag, e.getMessage());
					}
				}
			}

		}

	}
}
