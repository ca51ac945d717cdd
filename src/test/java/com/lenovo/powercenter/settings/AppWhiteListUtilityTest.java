package com.lenovo.powercenter.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppWhiteListUtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws InterruptedException {
        // let the app's start-up work (which also syncs the white list) finish, then start
        // from the empty lists of a fresh install
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("PowerCenterApplication$InitTask")) {
                t.join(10000);
            }
        }
        prefs().edit().clear().commit();
        app.getSharedPreferences("versionInfoPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        AppWhiteListUtility.refreshProviderAvailability(app);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunTakesDefaultListAndKeepsEachPackageState() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "com.example.home.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

        AppWhiteListUtility.syncWhiteList(app);
        // the start migrates the old list right after the sync; the version is not a package
        AppWhiteListUtility.migrateLegacyWhiteList(app);

        Map<String, Integer> list = AppWhiteListUtility.getWhiteList(app);
        // default packages of whitelist_default.xml are white-listed as defaults (1),
        // the home launcher as a normal entry (2), and the asset's version is kept
        assertEquals(Integer.valueOf(1), list.get("com.android.phone"));
        assertEquals(Integer.valueOf(1), list.get("com.tencent.mm"));
        assertEquals(Integer.valueOf(2), list.get("com.example.home"));
        assertEquals(Integer.valueOf(1), list.get("whiteListVersionCode"));
        assertTrue(AppWhiteListUtility.isPackageWhiteListed(app, "com.example.home"));

        // the user takes a default app and a normal app out of the list, and adds another app
        assertTrue(AppWhiteListUtility.setPackagesState(app, new String[] {"com.tencent.mm", "com.example.home"}, 0));
        assertTrue(AppWhiteListUtility.setPackagesState(app, new String[] {"com.example.game"}, 1));
        list = AppWhiteListUtility.getWhiteList(app);
        assertEquals(Integer.valueOf(0), list.get("com.tencent.mm"));
        assertNull(list.get("com.example.home"));
        assertEquals(Integer.valueOf(2), list.get("com.example.game"));
        assertTrue(AppWhiteListUtility.isPackageRestricted(app, "com.example.game"));
        assertFalse(AppWhiteListUtility.isPackageRestricted(app, "com.tencent.mm"));

        // a removed default app comes back as a default, not as a normal entry
        AppWhiteListUtility.setPackagesState(app, new String[] {"com.tencent.mm"}, 1);
        assertEquals(1, prefs().getInt("com.tencent.mm", -1));
    }

    @Test
    public void newerDefaultListAndLegacyEntriesAreMergedOnce() {
        // an older list: a removed default app, a missing default app, a legacy state-1 user app
        prefs().edit().putInt("whiteListVersionCode", 0).putInt("com.tencent.mm", 0)
                .putInt("com.example.game", 1).putInt("com.android.phone", 1).commit();

        AppWhiteListUtility.syncWhiteList(app);
        assertEquals(0, prefs().getInt("com.tencent.mm", -1));
        assertEquals(1, prefs().getInt("com.android.mms", -1));
        assertEquals(1, prefs().getInt("whiteListVersionCode", -1));

        AppWhiteListUtility.migrateLegacyWhiteList(app);
        assertEquals(2, prefs().getInt("com.example.game", -1));
        assertEquals(1, prefs().getInt("com.android.phone", -1));

        // the migration runs only once
        prefs().edit().putInt("com.example.game", 1).commit();
        AppWhiteListUtility.migrateLegacyWhiteList(app);
        assertEquals(1, prefs().getInt("com.example.game", -1));
        // the same asset version adds nothing again
        prefs().edit().remove("com.android.mms").commit();
        AppWhiteListUtility.syncWhiteList(app);
        assertFalse(prefs().contains("com.android.mms"));
    }

    /** The security center's white list, as another app on the phone provides it. */
    public static class SecurityCenterProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table apps (pkgName text, state integer)");
            for (String pkg : new String[] {"com.example.mail", "com.example.maps", "com.example.bank"}) {
                db.execSQL("insert into apps values (?, 1)", new Object[] {pkg});
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("apps", projection, selection, args, null, null, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("apps", values, selection, args);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void securityCenterListIsUsedWhileItsProviderIsInstalled() {
        Robolectric.setupContentProvider(SecurityCenterProvider.class,
                "com.lenovo.performancecenter.provider.querywhitelist");
        AppWhiteListUtility.refreshProviderAvailability(app);
        assertTrue(AppWhiteListUtility.isWhiteListActive());

        Map<String, Integer> list = AppWhiteListUtility.getWhiteList(app);
        assertEquals(3, list.size());
        assertEquals(Integer.valueOf(3), list.get("com.example.maps"));
        // every named package must be updated for the change to count
        assertTrue(AppWhiteListUtility.updateProviderStates(app,
                new String[] {"com.example.mail", "com.example.bank"}, 0));
        assertFalse(AppWhiteListUtility.updateProviderStates(app,
                new String[] {"com.example.maps", "com.example.none"}, 0));

        // the security center is removed: the app's own list is used again
        ShadowContentResolver.registerProviderInternal(
                "com.lenovo.performancecenter.provider.querywhitelist", null);
        AppWhiteListUtility.refreshProviderAvailability(app);
        assertFalse(AppWhiteListUtility.isWhiteListActive());
        assertTrue(AppWhiteListUtility.getWhiteList(app).isEmpty());
    }
}
