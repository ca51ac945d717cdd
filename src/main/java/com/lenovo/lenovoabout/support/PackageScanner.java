/*
 * Loads one package's activities, requested permissions, receivers and metadata from the
 * PackageManager and keeps them for later lookups. scan must run before the query methods: it
 * refills the three name sets, which the has methods test by exact name, and stores the
 * PackageInfo that getMetaData reads.
 */
package com.lenovo.lenovoabout.support;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;

public class PackageScanner {

    PackageManager packageManager;
    PackageInfo packageInfo;
    /**
     * Filled by scan; a HashSet collapses duplicate names and gives constant-time lookups.
     */
    HashSet<String> activityNames = new HashSet<String>();
    HashSet<String> permissionNames = new HashSet<String>();
    HashSet<String> receiverNames = new HashSet<String>();

    public PackageScanner(Context context) {
        packageManager = context.getPackageManager();
    }

    /**
     * Each set is cleared first, so a list the package does not report, or a
     * NameNotFoundException, leaves that set empty.
     */
    public void scan(String packageName) {
        activityNames.clear();
        permissionNames.clear();
        receiverNames.clear();
        try {
            // These flag constants are distinct bits, so adding them gives the same mask as OR-ing
            // them.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES +
                    PackageManager.GET_PERMISSIONS + PackageManager.GET_META_DATA + PackageManager.GET_RECEIVERS);
            if (packageInfo.activities != null) {
                for (ActivityInfo info : packageInfo.activities) {
                    activityNames.add(info.name);
                }
            }
            if (packageInfo.requestedPermissions != null) {
                for (String permissions : packageInfo.requestedPermissions) {
                    permissionNames.add(permissions);
                }
            }
            if (packageInfo.receivers != null) {
                for (ActivityInfo info : packageInfo.receivers) {
                    receiverNames.add(info.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean hasActivity(String name) {
        return activityNames.contains(name);
    }

    public boolean hasReceiver(String name) {
        return receiverNames.contains(name);
    }

    public boolean hasPermission(String name) {
        return permissionNames.contains(name);
    }

    /**
     * Reads the PackageInfo kept by the last scan that found its package. It needs such a scan and
     * an application metaData bundle, since neither is checked for null; a later failed scan keeps
     * the earlier package's info.
     */
    public String getMetaData(String name) {
        return packageInfo.applicationInfo.metaData.getString(name);
    }
}
