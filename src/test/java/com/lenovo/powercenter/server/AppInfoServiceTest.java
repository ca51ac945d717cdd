/*
 * Robolectric tests that call AppInfoService's binder with raw transactions, as a client in
 * another process would. Code FIRST_CALL_TRANSACTION returns the freeze white list, +1 returns
 * battery information, and +2 returns the consumption ranking. Each reply carries one JSON string.
 * Battery state is fed in through sticky ACTION_BATTERY_CHANGED broadcasts, and the main looper is
 * idled after each one so receivers see it before the next call.
 */
package com.lenovo.powercenter.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.lenovo.powercenter.service.PowerCenterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled again before every test by bind, so no test reuses another test's service instance.
     */
    private IBinder binder;

    @Before
    public void bind() {
        Intent intent = new Intent().setComponent(new ComponentName(app, AppInfoService.class));
        // Builds and creates the service, then calls onBind directly with the same intent to get
        // the IBinder used by call.
        binder = Robolectric.buildService(AppInfoService.class, intent).create().get().onBind(intent);
    }

    /** Calls the service as another app does: a transaction with the interface's token. */
    private JSONObject call(int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // AIDL stubs check the interface token before dispatching. Without it the transaction
        // would be rejected instead of reaching the method.
        data.writeInterfaceToken(IAppInfoService.DESCRIPTOR);
        assertTrue(binder.transact(code, data, reply, 0));
        // readException rethrows any exception the service wrote into the reply. It also moves
        // past the reply header, so readString then reads the JSON payload.
        reply.readException();
        return new JSONObject(reply.readString());
    }

    private void battery(int level, int status) {
        // The scale is fixed at 100, so level equals the percentage. The plugged extra is set to
        // AC only for the charging status, so a charging reading always comes with a charger
        // attached.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("status", status).putExtra("plugged",
                        status == BatteryManager.BATTERY_STATUS_CHARGING ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryInfoGivesTheLevelWithEnduranceOrChargeTime() throws Exception {
        // PowerCenterService is created before any battery broadcast, so it is running when the
        // readings arrive.
        Robolectric.buildService(PowerCenterService.class).create();
        battery(43, BatteryManager.BATTERY_STATUS_DISCHARGING);
        JSONObject info = call(IBinder.FIRST_CALL_TRANSACTION + 1);
        assertEquals(43, info.getInt("batteryLevel"));
        // While discharging, the info holds a two-element endurance array and no charging time.
        // The charging reading below reverses this: the two keys never appear together.
        assertEquals(2, info.getJSONArray("batteryEndurance").length());
        assertFalse(info.has("chargingRemainingTime"));

        battery(44, BatteryManager.BATTERY_STATUS_CHARGING);
        info = call(IBinder.FIRST_CALL_TRANSACTION + 1);
        assertEquals(44, info.getInt("batteryLevel"));
        assertEquals(2, info.getJSONArray("chargingRemainingTime").length());
        assertFalse(info.has("batteryEndurance"));
    }

    @Test
    public void freezeWhiteListHoldsTheAppsThatMustNotBeFrozen() throws Exception {
        // The list order follows the app's asset, so the first two entries and the last one are
        // checked by position.
        JSONArray list = call(IBinder.FIRST_CALL_TRANSACTION).getJSONArray("frozeAppWhiteList");
        // the app's list of system packages that are never frozen (assets/app_ignored)
        assertEquals("android", list.getString(0));
        assertEquals("com.android.phone", list.getString(1));
        assertEquals("com.android.providers.telephony", list.getString(list.length() - 1));
    }

    @Test
    public void consumptionRankingReportsThatTheHostOffersNoBatteryStatistics() throws Exception {
        JSONObject rank = call(IBinder.FIRST_CALL_TRANSACTION + 2);
        // The JSON text is passed as the failure message, so a failing run shows what the service
        // actually returned.
        assertTrue(rank.toString(), rank.has("error"));
    }
}
