/*
 * Opens four app-list screens over packages installed into Robolectric's package manager, then
 * checks their rows and what a tap stores. install registers a package with a launcher activity,
 * optionally with a granted INTERNET permission. Screens fill their lists from background tasks,
 * so loaded polls the adapter up to 250 times at 20 ms, idling the main looper each time. row asks
 * the adapter for a new view of a position, so what it shows comes from the adapter's current
 * data.
 */
package com.lenovo.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.network.NetWorkActivity;
import com.lenovo.powercenter.network.PackageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppListScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg, String label, boolean internet) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = info;
        if (internet) {
            pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
            // The flag at the same index as the permission marks INTERNET as granted.
            pi.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The MAIN/LAUNCHER filter on this activity makes the package show up in queries for
        // launcher activities.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup() takes the activity through create, start and resume, so its loading task is
        // already started.
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    /** Waits for the screen's loading task to hand its rows to the list. */
    private static ListAdapter loaded(ListView list, int rows) throws InterruptedException {
        // If the rows never arrive within about 5 s, the adapter is returned as it is, and the
        // caller's count assertion fails.
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getAdapter();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void whiteListShowsTheLauncherAppsAndSavesTheirState() throws Exception {
        install("org.example.mail", "Mail", false);
        install("org.example.news", "News", false);
        WhiteListActivity activity = open(WhiteListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.appslist);
        // Three rows: a group title at position 0, then the two installed apps, with Mail first.
        assertEquals(3, loaded(list, 3).getCount());
        assertEquals("Mail", ((TextView) row(list, 1).findViewById(R.id.app_name)).getText().toString());

        // Tapping News stores 2 under its package name in "wakelockListPrefs" and ticks its box.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals(2, app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE)
                .getInt("org.example.news", -1));
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.cb_check)).isChecked());
        // the group title takes the other app in too, and a second tap takes both out
        list.performItemClick(row(list, 0), 0, 0);
        // Tapping the group title also adds Mail, and tapping it again removes Mail's key rather
        // than storing another value.
        assertEquals(2, app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE)
                .getInt("org.example.mail", -1));
        list.performItemClick(row(list, 0), 0, 0);
        assertFalse(app.getSharedPreferences("wakelockListPrefs", Context.MODE_PRIVATE).contains("org.example.mail"));
    }

    @Test
    public void packageManagerListsAppsWithAdviceAndWithoutRootLeavesThemUnfrozen() throws Exception {
        install("org.example.game", "Game", false);
        install("com.taobao.taobao", "Shop", false);
        app.getSharedPreferences("messagePrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_package_dialog_show", true).commit();
        PackageManagerActivity activity = open(PackageManagerActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.listview_package);
        ListAdapter adapter = loaded(list, 3);
        // -1 means the label was not found in any row.
        int game = -1;
        int shop = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = (TextView) row(list, i).findViewById(R.id.appname);
            // Rows without an appname view give null and are skipped.
            if (name != null && "Game".contentEquals(name.getText())) {
                game = i;
            } else if (name != null && "Shop".contentEquals(name.getText())) {
                shop = i;
            }
        }
        // an app the asset list advises to freeze is ranked first, with its advice
        assertEquals(1, shop);
        assertEquals(activity.getString(R.string.package_user_adviseable_string),
                ((TextView) row(list, shop).findViewById(R.id.tips)).getText().toString());
        assertTrue(game > shop);
        // a user app off the advice list is marked as installed by the user
        assertEquals(activity.getString(R.string.package_user_installed_string),
                ((TextView) row(list, game).findViewById(R.id.tips)).getText().toString());

        View row = row(list, game);
        // Without root, the tap ends in the uninstall error toast and the row's box stays
        // unticked.
        list.performItemClick(row, game, game);
        assertEquals(activity.getString(R.string.appproc_uninstall_package_error_string), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) row(list, game).findViewById(R.id.activityNoticeCheckBox)).isChecked());
    }

    @Test
    public void wakelockScreenShowsNoAppWhenTheDumpCannotRun() throws Exception {
        // With no wakelock dump available, the screen shows its empty view and hides the loading
        // row.
        WakelockActivity activity = open(WakelockActivity.class);
        View empty = activity.findViewById(R.id.wakelock_empty);
        // Polls in the same way as loaded, about 5 s at most, until the empty view becomes
        // visible.
        for (int i = 0; i < 250 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_item_0).getVisibility());
    }

    @Test
    public void networkListKeepsTheTickedAppsThroughTheProvider() {
        install("org.example.chat", "Chat", true);
        install("org.example.offline", "Offline", false);
        // The network list shows rows only for packages holding INTERNET, labelled with the
        // package name.
        NetWorkActivity activity = open(NetWorkActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.network_listview);
        int chat = -1;
        // Read with no wait, so this adapter is expected to be filled during setup.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((TextView) row(list, i).findViewById(R.id.network_desc)).getText().toString();
            assertFalse("org.example.offline".equals(name));
            if ("org.example.chat".equals(name)) {
                chat = i;
            }
        }
        assertTrue(chat >= 0);
        View row = row(list, chat);
        // Tapping the title ticks the row's box and stores the package through PackageStore, where
        // it is read back.
        row.findViewById(R.id.alarm_title).performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.network_check)).isChecked());
        assertTrue(new PackageStore(app).getPackages().contains("org.example.chat"));
    }
}
