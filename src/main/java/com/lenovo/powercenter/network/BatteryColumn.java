/*
 * Holds the content URI of the package-info table, with the standard _ID column inherited from
 * BaseColumns.
 */
package com.lenovo.powercenter.network;

import android.net.Uri;
import android.provider.BaseColumns;

public final class BatteryColumn {
    public static final class PackageInfoTableColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.lenovo.powercenter.network.providers.package/packageInfos");
    }

}
