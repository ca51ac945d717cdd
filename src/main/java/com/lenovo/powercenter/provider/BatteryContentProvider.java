/*
 * Serves a SQLite table packageInfo, holding an _id key and packageName text, through a content
 * provider under one authority. The path "packageInfos" addresses the whole table and
 * "packageInfos/#" addresses a single row by id. The nested helper creates the table and fills it
 * from a fixed package list, and an upgrade drops and rebuilds it from that list. insert, update
 * and delete first rebuild the helper if the database file is gone, and they notify observers of
 * the request URI after a change. Those three methods and query catch every exception, print it
 * and return null or 0; only getType lets its IllegalArgumentException reach the caller.
 */
package com.lenovo.powercenter.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.powercenter.network.PackageContract;

import java.io.File;
import java.util.Arrays;

public class BatteryContentProvider extends ContentProvider {

    private Context context;

    private PackageInfoDbHelper dbHelper;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // match returns 1 for the table path, 2 for the item path and NO_MATCH for anything else;
        // the switches below branch on these codes.
        uriMatcher.addURI("com.lenovo.powercenter.network.providers.package", "packageInfos", 1);
        uriMatcher.addURI("com.lenovo.powercenter.network.providers.package", "packageInfos/#", 2);
    }

    private static class PackageInfoDbHelper extends SQLiteOpenHelper {

        private static final String DATABSE_NAME = "packageinfo.db";

        // Database version
        private static final int DATABASE_VERSION = 4;

        /**
         * packageName has no unique constraint, so repeated entries in this list become separate
         * rows.
         */
        String[] defaultPackages = {
                "com.sina.weibo",
                "com.sina.weibog3",
                "com.tencent.mobileqq",
                "com.baidu.BaiduMap",
                "com.ting.mp3.oemc.android",
                "com.autonavi.xmgd.navigator.phone.lenovo.k5",
                "com.autonavi.xmgd.navigator",
                "com.autonavi.xmgd.navigator.phone.lenovo.p780",
                "com.tencent.mm",
                "com.duomi.android",
                "com.sogou.map.android.maps",
                "com.autonavi.minimap",
                "com.ting.mp3.android",
                "com.douban.radio",
                "com.duomi.duomiFM",
                "fm.qingting.qtradio",
                "cmccwm.mobilemusic",
                "com.netease.cloudmusic",
                "com.qvod.player",
                "com.kugou.android",
                "com.sds.android.ttpod",
                "com.tencent.minihd.qq",
                "com.tencent.qq ",
                "com.tencent.qqmusic",
                "com.zdworks.android.zdclock",
                "com.dianxinos.clock",
                "cn.kuwo.player",
                "InternetRadio.all",
                "com.gwsoft.imusic.controller",
                "cn.com.fetion",
                "com.nqmobile.avlenovo",
                "com.tencent.android.pad",
                "com.tencent.qq",
                "com.moji.mjweather",
                "cn.kuwo.player.hd",
                "cn.kuwo.player",
                "com.ting.mp3.qianqian.android",
                "sina.mobile.tianqitong",
                "com.autonavi.xmgd.navigator.phone.lenovo.k860i",
	    		"com.lenovo.android.settings.tether",

        };

        PackageInfoDbHelper(Context context) {
            // The version is stored in the database file, so an existing file created at an older
            // version runs onUpgrade the first time it is opened.
            super(context, DATABSE_NAME, null, DATABASE_VERSION);
            Log.e("dbtrace", "DATABASE_VERSION=" + DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.e("dbtrace", "onCreate(SQLiteDatabase db)");
            // This runs only when the helper opens a database file that does not exist yet.
            db.execSQL("CREATE TABLE packageInfo (_id INTEGER PRIMARY KEY,packageName TEXT );");
            seedDefaultPackages(db);
        }

        public void seedDefaultPackages(SQLiteDatabase db) {
            // Rows are inserted in array order, so on a freshly created table _id runs from 1
            // upward in the same order as the list.
            for (int i = 0, j = defaultPackages.length; i < j; i++) {
                ContentValues cv = new ContentValues();
                cv.put("packageName", defaultPackages[i]);
                db.insert("packageInfo", null, cv);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.e("dbtrace", " onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)=" + newVersion);
            // Dropping the table discards every row, including rows added through insert, before
            // the table is rebuilt from the seed list.
            db.execSQL("DROP TABLE IF EXISTS " + "packageInfo");
            onCreate(db);
        }

    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        int id = 0;
        try {
            // If the file was removed, a new helper recreates and reseeds it on the next
            // getWritableDatabase call.
            if (!databaseExists())
                dbHelper = new PackageInfoDbHelper(context);

            Log.d("AppNetActivity", "delete:uri:" + uri + " ,whereClause:" + whereClause + ",whereArgs" + Arrays.toString(whereArgs));
            switch (uriMatcher.match(uri)) {
                case 2:
                    // The row id becomes the first bound argument, and any caller clause is ANDed
                    // in parentheses. For example, packageInfos/7 with "packageName=?" and ["a"]
                    // becomes "_id=? AND (packageName=?)" with ["7","a"].
                    whereClause = "_id=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
                    whereArgs = prependArg(whereArgs, uri.getPathSegments().get(1));
                // Case 2 has no break, so after rewriting the clause it continues into this shared
                // delete.
                case 1:
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The value is the number of rows deleted, not an id; a whole-table URI with a
                    // null clause deletes every row.
                    id = db.delete("packageInfo", whereClause, whereArgs);
                    Log.d("AppNetActivity", "db.delete,return id:" + id);
                    if (id > 0) {
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                    break;
                default:
                    // The catch below swallows this exception, so the caller gets 0.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        dbHelper = new PackageInfoDbHelper(getContext());
        // dbHelper was assigned on the line above, so this returns true; the database file is
        // opened only on the first getReadableDatabase or getWritableDatabase call.
        return (dbHelper == null) ? false : true;
    }

    public boolean databaseExists() {
        // Looks in the app's database directory for the same file name the helper uses.
        File destFile = context.getDatabasePath("packageinfo.db");
        return destFile.exists();
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/vnd.google.packageinfo";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.google.packageinfo";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        Uri diaryUri = null;
        try {
            if (!databaseExists())
                dbHelper = new PackageInfoDbHelper(context);

            // Only the whole-table URI accepts inserts; through the catch, an item URI yields
            // null.
            if (uriMatcher.match(uri) != 1) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            ContentValues values;
            if (initialValues != null) {
                // Copying the values keeps the default below from changing the caller's object.
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            if (values.containsKey("packageName") == false) {
                // A missing packageName is stored as an empty string.
                values.put("packageName", "");
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // insert returns -1 on failure, so no URI is built and null is returned.
            long rowId = db.insert("packageInfo", "packageName", values);
            if (rowId > 0) {
                // The returned URI is built from PackageContract's content URI plus the new row
                // id, while the notification uses the request URI.
                diaryUri = ContentUris.withAppendedId(PackageContract.PackageInfos.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return diaryUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {


            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            // Unlike the write methods, query does not check that the database file exists.
            switch (uriMatcher.match(uri)) {
                case 1:
                    qb.setTables("packageInfo");
                    break;
                case 2:
                    qb.setTables("packageInfo");
                    // SQLiteQueryBuilder ANDs this condition with the caller's selection, placing
                    // it first. Prepending the id keeps the bound arguments aligned with their
                    // placeholders.
                    qb.appendWhere("_id=?");
                    selectionArgs = prependArg(selectionArgs, uri.getPathSegments().get(1));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            String orderBy;
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id" + " ASC";
            } else {
                orderBy = sortOrder;
            }
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The cursor is null if anything above throws; the caller owns any returned cursor and
            // must close it.
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            if (!databaseExists())
                dbHelper = new PackageInfoDbHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (uriMatcher.match(uri)) {
                case 1:
                    count = db.update("packageInfo", values, selection, selectionArgs);
                    break;
                case 2:
                    String itemId = uri.getPathSegments().get(1);
                    // The id condition and the caller's selection are combined just as in delete,
                    // with the id bound first.
                    count = db.update("packageInfo", values,
                            "_id=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            prependArg(selectionArgs, itemId));
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            // The change is announced for any matched URI, even when count is 0.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns a new array with arg first. A null array gives {arg}, and ["a","b"] with "5" gives
     * ["5","a","b"].
     */
    private String[] prependArg(String[] args, String arg) {
        if (args == null) {
            return new String[]{arg};
        }
        String[] result = new String[args.length + 1];
        result[0] = arg;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

}
