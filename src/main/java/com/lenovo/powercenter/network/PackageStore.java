/*
 * Keeps a list of package names in the content provider at
 * PackageContract.PackageInfos.CONTENT_URI, with one packageName column per row. Adding, removing
 * and listing all go through the context's ContentResolver. Each method catches and prints its
 * exceptions instead of passing them to the caller.
 */
package com.lenovo.powercenter.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public final class PackageStore {
    public Context context = null;

    public PackageStore(Context c) {
        context = c;
    }

    public void addPackage(String packageName) {
        try {
            ContentValues values = new ContentValues();
            values.put("packageName", packageName);
            // Inserts a row without checking whether the name is already stored, so the same name
            // can be added twice unless the provider rejects it.
            this.context.getContentResolver().insert(
                    PackageContract.PackageInfos.CONTENT_URI, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removePackage(String packageName) {
        Log.d("AppNetActivity", "removeItem:packageName:" + packageName);
        try {
            String where = " packageName = ?";
            // Deletes every row whose packageName equals the argument, which is passed as a bound
            // selection parameter.
            this.context.getContentResolver().delete(PackageContract.PackageInfos.CONTENT_URI,
                    where, new String[] {
                        packageName
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<String> getPackages() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String[] projection = {
                "packageName"
            };
            cursor = this.context.getContentResolver().query(
                    PackageContract.PackageInfos.CONTENT_URI, projection, null,
                    null, null);
            if (cursor != null) {
                // Walks the rows by index and skips null or empty names: rows "a", "" and "b"
                // yield [a, b].
                int records = cursor.getCount();
                for (int i = 0; i < records; i++) {
                    cursor.moveToPosition(i);
                    String packageName = cursor.getString(cursor
                            .getColumnIndex("packageName"));

                    if (packageName != null && !"".equals(packageName)
                            && packageName.length() > 0)
                        list.add(packageName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns an empty list when the query throws or gives no cursor; the finally block closes
        // any cursor that was opened.
        return list;
    }
}
