/*
 * Robolectric tests for AppFrozenActivity, which lists installed apps with a checkbox on each row
 * and freezes or unfreezes an app when its row is tapped. Apps are installed through the shadow
 * package manager. The open helper builds a new activity and waits for its rows, row finds an
 * app's position by its label, and checked reads a row's checkbox. With RootHost running, a tap
 * changes the app's enabled setting; without it, the tap is refused with a toast.
 */
package com.lenovo.powercenter.ui.phone.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.RootHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppFrozenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the package name and a non-localized label are set; the label is what row later matches
     * on.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds each row's view and compares its app name; rows without that name view are skipped,
     * and -1 means no row carries the label.
     */
    private int row(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = (TextView) adapter.getView(i, null, list).findViewById(R.id.item_app_name);
            if (name != null && label.equals(name.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each call makes a new activity, so a second call shows state read back anew; the wait allows
     * up to 250 passes of 20 ms.
     */
    private ListView open() throws InterruptedException {
        AppFrozenActivity activity = Robolectric.buildActivity(AppFrozenActivity.class,
                new Intent(app, AppFrozenActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_list);
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the rows are sorted by a message after they show
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * A new view from the adapter reflects the adapter's current state rather than the state of an
     * earlier view.
     */
    private boolean checked(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((CheckBox) view.findViewById(R.id.item_checkbox)).isChecked();
    }

    @Test
    public void withRootATapFreezesTheAppInTheHostAndAnotherUnfreezesIt() throws Exception {
        install("com.example.notes", "Notes");
        // Stopped in the finally block so that later tests do not run with it.
        RootHost.start();
        try {
            ListView list = open();
            int notes = row(list, "Notes");
            list.performItemClick(list.getAdapter().getView(notes, null, list), notes, notes);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(checked(list, notes));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getApplicationEnabledSetting("com.example.notes"));

            // Opened again, the screen reads the frozen state back from the package manager.
            list = open();
            // Looked up again because the new screen may place Notes at another index.
            notes = row(list, "Notes");
            assertTrue(checked(list, notes));
            list.performItemClick(list.getAdapter().getView(notes, null, list), notes, notes);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(checked(list, notes));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    app.getPackageManager().getApplicationEnabledSetting("com.example.notes"));
        } finally {
            RootHost.stop();
        }
    }

    @Test
    public void listsTheAppsAndFreezingWithoutRootIsRefused() throws Exception {
        install("com.example.notes", "Notes");
        // An app on the asset list that must never be frozen is not offered.
        install("com.android.systemui", "System UI");
        ListView list = open();
        int notes = row(list, "Notes");
        // Greater than 0, so at least one row comes before Notes.
        assertTrue(notes > 0);
        assertEquals(-1, row(list, "System UI"));
        assertFalse(checked(list, notes));

        // "pm disable" needs su; without it the app stays as it was and the user is told.
        list.performItemClick(list.getAdapter().getView(notes, null, list), notes, notes);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("Could not change the app state", ShadowToast.getTextOfLatestToast());
        // The refused tap leaves the box clear.
        assertFalse(checked(list, notes));
    }
}
