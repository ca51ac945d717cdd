/*
 * Content provider over a small SQLite table of package names. URIs ending in packageInfos address
 * the whole table, and packageInfos/<number> addresses one row by _id; each operation matches the
 * URI first and rejects anything else. Its private helper creates the table and fills it with a
 * fixed package list, and rebuilds it the same way on any schema upgrade.
 */
package com.lenovo.powercenter.network;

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
import android.text.TextUtils;
import android.util.Log;

public class BatteryContentProvier extends ContentProvider {

    private DatabaseHelper mOpenHelper;

    /**
     * Code 1 is the table and code 2 a single row. # only matches a numeric segment, so the id
     * taken from path segment 1 is always digits.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("com.lenovo.powercenter.network.providers.package", "packageInfos", 1);
        sUriMatcher.addURI("com.lenovo.powercenter.network.providers.package", "packageInfos/#", 2);

    }

   @Override
   public int delete(Uri uri, String whereClause, String[] whereArgs) {
       Log.d("NetWorkActivity", "delete:uri:"+uri+" ,whereClause:"+whereClause+",whereArgs"+whereArgs);
      int count = 0 ;
      switch (sUriMatcher.match(uri)) {
         case 1:
         case 2:
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            if (sUriMatcher.match(uri) == 2) {
               whereClause = DatabaseUtils.concatenateWhere(whereClause,
                       BatteryColumn.PackageInfoTableColumns._ID + "=?");
               whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs,
                       new String[] {uri.getPathSegments().get(1)});
            }
            count = db.delete(DatabaseHelper.PACKAGEINFO, whereClause, whereArgs);
            Log.d("NetWorkActivity", "db.delete,return id:"+count);
            return count;
         default:
            throw new IllegalArgumentException("Unknown URI " + uri);
      }
   }

  @Override
  public boolean onCreate() {
     mOpenHelper = new DatabaseHelper(getContext());
     return (mOpenHelper == null) ? false : true;
  }

  @Override
  public String getType(Uri uri) {
     String type = null;
      switch (sUriMatcher.match(uri)) {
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

      if (sUriMatcher.match(uri) != 1) {
         throw new IllegalArgumentException("Unknown URI " + uri);
      }

      ContentValues values;
      if (initialValues != null) {
         values = new ContentValues(initialValues);
      } else {
         values = new ContentValues();
      }

      if (values.containsKey("packageName") == false) {
          values.put("packageName", "");
       }

      SQLiteDatabase db = mOpenHelper.getWritableDatabase();
      long rowId = db.insert(DatabaseHelper.PACKAGEINFO, "packageName", values);
      if (rowId > 0) {
          Uri diaryUri = ContentUris.withAppendedId(BatteryColumn.PackageInfoTableColumns.CONTENT_URI, rowId);
         return diaryUri;
      }

      throw new SQLException("Failed to insert row into " + uri);
   }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case 1:
                qb.setTables(DatabaseHelper.PACKAGEINFO);
                break;
            case 2:
                qb.setTables(DatabaseHelper.PACKAGEINFO);
                qb.appendWhere(BatteryColumn.PackageInfoTableColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = BatteryColumn.PackageInfoTableColumns._ID + " ASC";
         } else {
            orderBy = sortOrder;
        }

        //query database
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        return c;
   }
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
             SQLiteDatabase db = mOpenHelper.getWritableDatabase();
             int count;
             switch (sUriMatcher.match(uri)) {
                case 1:
                  count = db.update(DatabaseHelper.PACKAGEINFO, values, selection,
                           selectionArgs);
                  break;
                case 2:
                  String itemId = uri.getPathSegments().get(1);
                  count = db.update(DatabaseHelper.PACKAGEINFO, values, BatteryColumn.PackageInfoTableColumns._ID
                          + "=" + itemId
                          + (!TextUtils.isEmpty(selection) ? " AND ("
                                   + selection + ')' : ""), selectionArgs);
                   break;
                default:
                  throw new IllegalArgumentException();
             }
             getContext().getContentResolver().notifyChange(uri, null);
             return count;
   }

    /**
     * Owns packageinfo.db at version 3, which holds one table of _id and packageName.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public static final String PACKAGEINFO = "packageInfo";
        private static final String DATABASE_NAME = "packageinfo.db";
        private static final int DATABASE_VERSION = 3;

    /**
     * Seed list written by insertDefalutItems. Each entry is inserted as its own row, and the
     * table puts no uniqueness constraint on packageName, so a repeated name gives repeated rows.
     */
    String[] defaultPackages = new String[] {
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

        };


        DatabaseHelper(Context context) {
           super(context, DATABASE_NAME, null, DATABASE_VERSION);
           Log.e("dbtrace1", "DATABASE_VERSION="+ DATABASE_VERSION);
        }

      @Override
      public void onCreate(SQLiteDatabase db) {
         Log.e("dbtrace1", "onCreate(SQLiteDatabase db)");
         db.execSQL("CREATE TABLE " + PACKAGEINFO + " (" + BatteryColumn.PackageInfoTableColumns._ID
                   + " INTEGER PRIMARY KEY," + "packageName"
                   + " TEXT );");

         insertDefalutItems(db);//初始化数据库

      }

      public void insertDefalutItems(SQLiteDatabase db) {
          int count = defaultPackages.length;
        for (int i = 0; i < count ; i++) {
            ContentValues values = new ContentValues();
            values.put("packageName", defaultPackages[i]);
            db.insert(PACKAGEINFO, null, values);
        }
     }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         Log.e("dbtrace1", " onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)="+ newVersion);
         db.execSQL("DROP TABLE IF EXISTS " + PACKAGEINFO);
         onCreate(db);
      }
    }
}
