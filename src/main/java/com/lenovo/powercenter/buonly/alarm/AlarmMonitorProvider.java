/*
 * A content provider that keeps two SQLite tables in "appalarm.db": per-package alarm enable flags
 * and per-package alarm history rows. Incoming URIs are sorted into three kinds: a package under
 * either table, or the whole app-alarms table. For the per-package kinds, the package from the
 * second path segment becomes the first selection argument, and its "package_name=?" clause comes
 * before the caller's selection. Delete, insert and update notify observers of the request URI
 * once they succeed, and query registers the cursor on that same URI.
 */
package com.lenovo.powercenter.buonly.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class AlarmMonitorProvider extends ContentProvider{

	private final static String PATH_ALARM_APP = TBAppAlarms.TABLE_NAME + "/*";
	private final static String PATH_ALARM_HISTORY = TBAlarmHistory.TABLE_NAME + "/*";
	private final static String PATH_ALARM_APP_ALL = TBAppAlarms.TABLE_NAME;
	private static final int RESULT_ALARM_APP_CODE = 1;
	private static final int RESULT_ALARM_HISTORY_CODE = 2;
	private static final int RESULT_ALARM_APP_ALL_CODE = 3;
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The authority is the class's canonical name, the same one TBAppAlarms and TBAlarmHistory
		// use to build CONTENT_URI.
		uriMatcher.addURI("com.lenovo.powercenter.buonly.alarm.AlarmMonitorProvider", PATH_ALARM_APP, RESULT_ALARM_APP_CODE);
		uriMatcher.addURI("com.lenovo.powercenter.buonly.alarm.AlarmMonitorProvider", PATH_ALARM_HISTORY, RESULT_ALARM_HISTORY_CODE);
		uriMatcher.addURI("com.lenovo.powercenter.buonly.alarm.AlarmMonitorProvider", PATH_ALARM_APP_ALL, RESULT_ALARM_APP_ALL_CODE);
	}
	
	private Context mContext;
	private DBOpenHelper mDbOpenHelper;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.i("AlarmMonitorProvider", "delete uri =:" + uri);
		SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		int count = 0;
		// Only per-package URIs can delete; the whole-table URI falls to the default branch and
		// throws. Example: appalarms/com.x with selection "flag_rtc_enable=?" and args ["1"] runs
		// "(package_name=?) AND (flag_rtc_enable=?)" with ["com.x", "1"].
		switch (uriMatcher.match(uri)) {
			case RESULT_ALARM_APP_CODE:
				String pkg = uri.getPathSegments().get(1);			
				selectionArgs = insertSelectionArg(selectionArgs, pkg);
				count = db.delete(TBAppAlarms.TABLE_NAME, DatabaseUtils.concatenateWhere(TBAppAlarms.KEY_PKG_NAME + "=?", selection), selectionArgs);
				break;
			case RESULT_ALARM_HISTORY_CODE:
				pkg = uri.getPathSegments().get(1);
				selectionArgs = insertSelectionArg(selectionArgs, pkg);
				count = db.delete(TBAlarmHistory.TABLE_NAME, DatabaseUtils.concatenateWhere(TBAlarmHistory.KEY_PKG_NAME + "=?", selection), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
		}				
		getContext().getContentResolver().notifyChange(uri, null);
		 // 返回被删除的记录数
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// Per-package URIs report the item type and the whole app-alarms table reports the dir
		// type; any other URI throws.
		switch (uriMatcher.match(uri)) {
			case RESULT_ALARM_APP_CODE:
				type = "vnd.android.cursor.item/vnd.lenovo.alarmapp";
				break;
			case RESULT_ALARM_HISTORY_CODE:
				type = "vnd.android.cursor.item/vnd.lenovo.alarmhistory";
				break;
			case RESULT_ALARM_APP_ALL_CODE:
				type = "vnd.android.cursor.dir/vnd.lenovo.alarmapp";
				break;
			default:
				//如果URL不能识别，则直接抛出异常
				throw new IllegalArgumentException("Unkown uri:" + uri);
		}		
		return type;
	}
	

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.i("AlarmMonitorProvider", "insert uri =:" + uri);
		SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		long id = 0;
		// The package segment is not read here, so the row's package_name must come in values;
		// that column is not null. db.insert returns -1 on failure, which the id <= 0 check turns
		// into an SQLException.
		switch (uriMatcher.match(uri)) {
			case RESULT_ALARM_APP_CODE:
				id = db.insert(TBAppAlarms.TABLE_NAME, null, values);
				if(id <= 0){
					throw new SQLException("Failed to insert row into " + uri);
				}			
				// The returned URI is the table URI plus the row id, such as appalarms/5, which
				// this matcher reads as the per-package form with "5" as its segment.
				uri = ContentUris.withAppendedId(TBAppAlarms.CONTENT_URI, id);
				break;
			case RESULT_ALARM_HISTORY_CODE:
				id = db.insert(TBAlarmHistory.TABLE_NAME, null, values);
				if(id <= 0){
					throw new SQLException("Failed to insert row into " + uri);
				}			
				uri = ContentUris.withAppendedId(TBAlarmHistory.CONTENT_URI, id);
				break;
			default:
				//如果URL不能识别，则直接抛出异常
				throw new IllegalArgumentException("Unkown uri:" + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;	
	}

	@Override
	public boolean onCreate() {
		mContext = getContext();
		Log.i("AlarmMonitorProvider", "onCreate");
		mDbOpenHelper = new DBOpenHelper(mContext, "appalarm.db", null, 1);
		File destFile = mContext.getDatabasePath("appalarm.db");
		return destFile.exists();		
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Log.i("AlarmMonitorProvider", "query uri =:" + uri);		
		
		SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// For every matched kind, the caller's selection is ANDed after any clause set with
		// appendWhere when qb.query builds the statement.
		switch (uriMatcher.match(uri)) {
			case RESULT_ALARM_APP_CODE:
				qb.setTables(TBAppAlarms.TABLE_NAME);
				Log.i("AlarmMonitorProvider", "query matched, profile=:" + uri.getPathSegments().get(1));
				// Prepended because the appendWhere clause "package_name=?" is the first
				// placeholder in the final WHERE.
				selectionArgs = insertSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				qb.appendWhere(TBAppAlarms.KEY_PKG_NAME + "=?");			
				// The caller's sortOrder is replaced here, so per-package app results are always
				// ordered by the RTC wakeup flag.
				sortOrder = TBAppAlarms.KEY_FLAG_RTC_WAKUP_ENABLE;
				break;
			case RESULT_ALARM_HISTORY_CODE:
				qb.setTables(TBAlarmHistory.TABLE_NAME);
				Log.i("AlarmMonitorProvider", "query matched, profile=:" + uri.getPathSegments().get(1));
				selectionArgs = insertSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				qb.appendWhere(TBAlarmHistory.KEY_PKG_NAME + "=?");							
				break;
			case RESULT_ALARM_APP_ALL_CODE:
				qb.setTables(TBAppAlarms.TABLE_NAME);
				break;
			default:
				break;
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets the cursor observe the same URI that the write methods pass to notifyChange.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.i("AlarmMonitorProvider", "update uri =:" + uri);
		SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
		
		String pkg;
		int affectRows = 0;
		// The per-package kinds prepend the package as in delete; the whole-table kind passes
		// selection and args through untouched, so a null selection updates every row.
		switch(uriMatcher.match(uri)){
			case RESULT_ALARM_APP_CODE:
				pkg = uri.getPathSegments().get(1);
				Log.i("AlarmMonitorProvider", "update matched, profile=:" + pkg);
				selectionArgs = insertSelectionArg(selectionArgs, pkg);
				affectRows = db.update(TBAppAlarms.TABLE_NAME, values
						, DatabaseUtils.concatenateWhere(TBAppAlarms.KEY_PKG_NAME + "=?", selection), selectionArgs);
				break;
			case RESULT_ALARM_HISTORY_CODE:
				pkg = uri.getPathSegments().get(1);
				Log.i("AlarmMonitorProvider", "update matched, profile=:" + pkg);
				selectionArgs = insertSelectionArg(selectionArgs, pkg);
				affectRows = db.update(TBAlarmHistory.TABLE_NAME, values
						, DatabaseUtils.concatenateWhere(TBAlarmHistory.KEY_PKG_NAME + "=?", selection), selectionArgs);
				break;
			case RESULT_ALARM_APP_ALL_CODE:
				Log.i("AlarmMonitorProvider", "RESULT_ALARM_APP_ALL_CODE update matched, profile=:" + "values=" + values);
				affectRows = db.update(TBAppAlarms.TABLE_NAME, values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return affectRows;
	}

	/**
	 * Returns a new array with arg in slot 0 and the caller's args after it. Example: null gives
	 * ["pkg"]; ["1", "0"] gives ["pkg", "1", "0"]. The caller's array is copied, not changed.
	 */
	private String[] insertSelectionArg(String[] selectionArgs, String arg){
		String[] newSelectionArgs;
		if(selectionArgs == null){
			newSelectionArgs = new String[]{ arg };
		} else {
			newSelectionArgs = new String[selectionArgs.length + 1];
			newSelectionArgs[0] = arg;
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
		}
		return newSelectionArgs;
	}
	
    private static class DBOpenHelper extends SQLiteOpenHelper {
    	
		/**
		 * The four flag columns default to 1, so a row inserted with only a package name has all
		 * alarm kinds enabled.
		 */
		public final static String TABLE_APP_ALARMS_CREATE = 
				" create table " + TBAppAlarms.TABLE_NAME 		+ " ( "
				+ TBAppAlarms.KEY_ID  					+ " integer primary key autoincrement,"
				+ TBAppAlarms.KEY_PKG_NAME 				+ " text not null,"
				+ TBAppAlarms.KEY_FLAG_RTC_ENABLE		+ " boolean default 1,"
				+ TBAppAlarms.KEY_FLAG_RTC_WAKUP_ENABLE	+ " boolean default 1,"
				+ TBAppAlarms.KEY_FLAG_ELAPSED_ENABLE	+ " boolean default 1,"
				+ TBAppAlarms.KEY_FLAG_ELAPSED_WAKUP_ENABLE	+ " boolean default 1 );";
		
		/**
		 * History rows store flag, action, result, hash code and interval as integers, and the
		 * trigger time in a datetime column.
		 */
		public final static String TABLE_ALARM_HISTORY_CREATE = 
				" create table " 	+ TBAlarmHistory.TABLE_NAME 		+ " ( "
					+ TBAlarmHistory.KEY_ID  						+ " integer primary key autoincrement,"
					+ TBAlarmHistory.KEY_PKG_NAME 					+ " text not null,"
					+ TBAlarmHistory.KEY_ALARM_FLAG					+ " integer, "
					+ TBAlarmHistory.KEY_ALARM_ACTION				+ " integer,"
					+ TBAlarmHistory.KEY_ALARM_ACTION_RESULT		+ " integer,"
					+ TBAlarmHistory.KEY_ALARM_HASHCODE				+ " integer,"
					+ TBAlarmHistory.KEY_ALARM_INTERVAL				+ " integer,"
					+ TBAlarmHistory.KEY_TRIGGER_TIME				+ " datetime    )";
                
        /**
         * Creation order follows this array; DB_TABLES lists the same tables for dropping.
         */
        private static final String[] DB_CREATE = new String[] {
                TABLE_APP_ALARMS_CREATE, TABLE_ALARM_HISTORY_CREATE
        };
        public static final String[] DB_TABLES = {TBAppAlarms.TABLE_NAME, TBAlarmHistory.TABLE_NAME};
        
        public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }
 
        /**
         * Runs each create statement in order, skipping null entries, when the database file is
         * first created.
         */
        @Override
        public void onCreate(SQLiteDatabase _db) {

            int len = DB_CREATE.length;
            for (int i = 0; i < len; i++) {
                if (DB_CREATE[i] != null) {
                    _db.execSQL(DB_CREATE[i]);
                }
            }
        }
 
        /**
         * Any version change drops both tables and rebuilds them empty, so all stored flags and
         * history are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
        	
        	int len = DB_TABLES.length;
            for (int i = 0; i < len; i++) {
                if (DB_TABLES[i] != null) {
                    _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLES[i]);
                }
            }
            
            onCreate(_db);
        }
    }
    
    
    /**
     * Column names and URI for the app-alarms table; the fields are static but not final.
     */
    public static class TBAppAlarms{
    	public static String TABLE_NAME = "appalarms";
    	public static String KEY_ID = "_id";
    	public static String KEY_PKG_NAME = "package_name";
    	public static String KEY_FLAG_RTC_ENABLE = "flag_rtc_enable";
    	public static String KEY_FLAG_RTC_WAKUP_ENABLE = "flag_rtc_wakup_enable";
    	public static String KEY_FLAG_ELAPSED_ENABLE = "flag_elapsed_enable";
    	public static String KEY_FLAG_ELAPSED_WAKUP_ENABLE = "flag_elapsed_wakup_enable";
    	
    	public static String CONTENT_URI_STRING =  "content://" + AlarmMonitorProvider.class.getCanonicalName() + "/" + TABLE_NAME;
    	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    }
    
    /**
     * Column names and URI for the history table, built the same way with "alarmhistory".
     */
    public static class TBAlarmHistory{
    	public static String TABLE_NAME = "alarmhistory";
    	public static String KEY_ID = "_id";
    	public static String KEY_PKG_NAME = "package_name";
    	public static String KEY_ALARM_FLAG = "alarm_flag";
    	public static String KEY_ALARM_ACTION = "alarm_action";
    	public static String KEY_ALARM_ACTION_RESULT = "alarm_result";
    	public static String KEY_ALARM_HASHCODE = "alarm_hashcode";
    	public static String KEY_ALARM_INTERVAL = "alarm_interval";
    	public static String KEY_TRIGGER_TIME = "alarm_trigger_time";
    	
    	public static String CONTENT_URI_STRING =  "content://" + AlarmMonitorProvider.class.getCanonicalName() + "/" + TABLE_NAME;
    	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    }
    

}
