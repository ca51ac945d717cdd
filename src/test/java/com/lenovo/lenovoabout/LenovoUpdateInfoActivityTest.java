/*
 * Tests the dialog the update-info activity shows for the update stored in UpdatePreferences, and
 * what its two buttons do. storeUpdate first saves a parsed server answer, then start launches the
 * activity with the package_name extra, and each test reads the dialog Robolectric recorded last.
 * The first test unchecks the prompt box and dismisses, then reads the preferences back. The
 * second cuts the network before tapping the positive button, then clears the stored update and
 * launches again.
 */
package com.lenovo.lenovoabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.lenovoabout.update.UpdateCheckState;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LenovoUpdateInfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void storeUpdate() throws Exception {
        // The answer is encoded: DownloadURL is percent-encoded and UpdateDesc uses '+' for
        // spaces, which the dialog shows as "Faster charging". VerName carries a "(build 7)"
        // suffix, which the dialog leaves out of "New version".
        new UpdatePreferences(app).saveUpdateInfo(UpdateInfo.parse("{\"RES\":\"SUCCESS\",\"VerCode\":\"200\","
                + "\"VerName\":\"2.0.0(build 7)\",\"ChannelKey\":\"ck\",\"DownloadURL\":\"http%3A%2F%2Fhost%2Fapp.apk\","
                + "\"Size\":\"2048\",\"UpdateDesc\":\"Faster+charging\",\"FileName\":\"app.apk\",\"CustKey\":\"\","
                + "\"ForceUpdate\":\"0\"}"));
    }

    private LenovoUpdateInfoActivity start() {
        // As the update notification and the update check start it.
        Intent intent = new Intent(app, LenovoUpdateInfoActivity.class).putExtra("package_name", app.getPackageName());
        // setup() runs the activity through create, start and resume, so its dialog is already
        // showing when get() returns.
        return Robolectric.buildActivity(LenovoUpdateInfoActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheStoredUpdateAndStoresPromptNextTimeOnDismiss() throws Exception {
        storeUpdate();
        LenovoUpdateInfoActivity activity = start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Power Center : new version available", shadowOf(dialog).getTitle().toString());
        String version = ((TextView) dialog.findViewById(R.id.tvVersionInfo)).getText().toString();
        assertTrue(version, version.contains("Current version:   1.0\n"));
        assertTrue(version, version.contains("New version:   2.0.0\n"));
        assertTrue(version, version.contains("Size:"));
        // The size line ends with the platform's own formatting of 2048 bytes, so the check
        // follows the locale instead of a fixed string.
        assertTrue(version, version.endsWith(Formatter.formatFileSize(activity, 2048)));
        assertEquals("Faster charging", ((TextView) dialog.findViewById(R.id.tvDescription)).getText().toString());
        CheckBox promptNext = (CheckBox) dialog.findViewById(R.id.cbNewVersionPrompt);
        // The prompt-next-time box starts checked.
        assertTrue(promptNext.isChecked());

        promptNext.setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted to the main thread before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        UpdatePreferences prefs = new UpdatePreferences(app);
        assertFalse(prefs.isNewVersionPrompt());
        // Dismissing records the version code of the update shown, 200, together with the
        // unchecked prompt flag.
        assertEquals(200, prefs.getPromptVersionCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateOfflineOnlyWarnsAndWithoutAStoredUpdateNothingShows() throws Exception {
        storeUpdate();
        // A null active network counts as offline for the activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Offline, the positive button only shows the toast checked below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Network unavailable, please try again later", ShadowToast.getTextOfLatestToast());
        // No download was started: nothing is downloading and no progress is shown.
        assertTrue(UpdateCheckState.forPackage(app.getPackageName()).isIdle());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());

        new UpdatePreferences(app).clearUpdateInfo();
        // With no update stored, the activity finishes at once and shows nothing; the latest
        // recorded dialog is the one from the first start.
        LenovoUpdateInfoActivity empty = start();
        assertTrue(empty.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
