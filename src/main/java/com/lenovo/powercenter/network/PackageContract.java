package com.lenovo.powercenter.network;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URI for the package table. PackageStore inserts, deletes and queries through it by the
 * packageName column.
 */
public final class PackageContract {
    /**
     * The table to store package information
     */
    public static final class PackageInfos implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.lenovo.powercenter.network.providers.package/packageInfos");
    }
}
