package com.lenovo.powercenter.settings;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.powercenter.provider.PowerCenterDbHelper;

import java.lang.reflect.Field;

/** Test set-up shared by the estimator tests. */
final class FreshBatteryState {

    private FreshBatteryState() {
    }

    /**
     * The application seeds powercenter.db and saves a first estimate on its InitTask thread;
     * after it, the database helper and the battery state (process-wide singletons) start fresh,
     * with nothing learned yet.
     */
    static void reset(Application app) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("$InitTask")) {
                t.join(10000);
            }
        }
        Field f = PowerCenterDbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SQLiteDatabase db = PowerCenterDbHelper.getInstance(app).getWritableDatabase();
        for (String table : new String[] {"ac_table", "usb_table", "endurance_table"}) {
            db.delete(table, null, null);
        }
        BatteryInfo.resetInstance();
        DeviceConsumptions.loadConfig(app);
    }
}
