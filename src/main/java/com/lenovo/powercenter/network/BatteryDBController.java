/*
 * Wraps ContentResolver calls on the package-info content URI to add, remove and list package
 * names. Every call goes through the resolver rather than the database directly, so it reaches
 * whichever provider serves that URI's authority.
 */
package com.lenovo.powercenter.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public final class BatteryDBController {
    public Context mContext = null;
    public BatteryDBController(Context context_t) {
        mContext = context_t;
    }

    public void addItem(String packageName) {
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        mContext.getContentResolver().insert(BatteryColumn.PackageInfoTableColumns.CONTENT_URI, values);
    }

    /**
     * Deletes every row with this exact name, so duplicates are removed together. Exceptions from
     * the resolver are printed and swallowed.
     */
    public void removeItem(String packageName) {
        Log.d("NetWorkActivity", "removeItem:packageName:"+packageName);
        try {
            String whereClause = " " + "packageName" + " = ?";
            mContext.getContentResolver().delete(BatteryColumn.PackageInfoTableColumns.CONTENT_URI, whereClause,
                    new String[]{packageName});
        }catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads only the packageName column and skips null and empty names, such as rows the provider
     * filled with its empty default. Any failure is printed and returns whatever was collected so
     * far, possibly an empty list. The cursor is closed in every case.
     */
    public ArrayList<String> queryItems() {
        ArrayList<String> packages = new ArrayList<String>();

        Cursor cursor = null;

        try {
            String[] columns = {"packageName"};
            cursor = mContext.getContentResolver().query(BatteryColumn.PackageInfoTableColumns.CONTENT_URI, columns, null, null, null);
            if(cursor != null) {
                int count = cursor.getCount();
                for(int i = 0 ; i < count ; i++) {
                    cursor.moveToPosition(i);
                    String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                    if (packageName != null && !"".equals(packageName) && packageName.length() > 0) {
                        packages.add(packageName) ;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return packages ;
        }
}
