// Stand-in for the per-uid sensor statistics the abnormal-app check reads at screen off. They come
// from the platform's battery statistics, which only privileged (system) apps may read on
// Android 15, so no uid is reported here.
package com.lenovo.powercenter.alarm;

import android.content.Context;
import android.util.SparseArray;

public class UidStats {

    public static SparseArray<UidStat> getStats(Context context, int which, boolean includeSystem) {
        return new SparseArray<UidStat>();
    }

    public static class UidStat {
        private final String packageName;

        public UidStat(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }
}
