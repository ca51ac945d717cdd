/*
 * Drives UpgradeDialog through Robolectric with the extras the upgrade flow sends, once as an
 * automatic offer (isManualUpgrade 0) and once as a manual one (1). The automatic offer checks the
 * rendered title, message and Update button, checks that the don't-prompt box writes and then
 * clears the ignored version in ModeSettingsHelper, and checks that Cancel finishes without a
 * download. The manual offer checks that the box is hidden and that Update starts the download and
 * finishes.
 */
package com.lenovo.powercenter.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.upgrade.UpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The extras upgrade/UpgradeUi.launchUpgradeDialog puts. */
    private Intent offer(int manualUpgrade) {
        // manualUpgrade is the only value that differs between the two dialogs below: 0 gives the
        // automatic offer and 1 the manual one.
        return new Intent(app, UpgradeDialog.class)
                .putExtra("isManualUpgrade", manualUpgrade)
                .putExtra("versionName", "2.1.0")
                .putExtra("versionCode", 210)
                .putExtra("appInfo", "Faster charging estimate")
                .putExtra("url", "http://localhost:9/powercenter.apk")
                .putExtra("apkName", "powercenter.apk")
                .putExtra("fileSize", Long.valueOf(2048));
    }

    @Test
    public void showsTheOfferedVersionAndItsButtonsCancelOrStartTheDownload() {
        ModeSettingsHelper settings = new ModeSettingsHelper(app);
        UpgradeDialog automatic = Robolectric.buildActivity(UpgradeDialog.class, offer(0)).setup().get();
        assertEquals("New version", ((TextView) automatic.findViewById(R.id.title)).getText().toString());
        String message = ((TextView) automatic.findViewById(R.id.message)).getText().toString();
        // The expected text shows 2048 bytes as 2.05 kB, which is 2048 / 1000 rounded to two
        // decimals. Only the start and end of the message are pinned, so the lines between them
        // may change.
        assertTrue(message, message.startsWith("Version: 2.1.0\nSize: 2.05 kB\n"));
        assertTrue(message, message.endsWith("What's new:\nFaster charging estimate"));
        assertEquals("Update", ((Button) automatic.findViewById(R.id.positiveButton)).getText().toString());

        // An automatic offer can be silenced for this version; unchecking forgets it again.
        CheckBox dontPrompt = (CheckBox) automatic.findViewById(R.id.dont_prompt_next);
        assertEquals(View.VISIBLE, dontPrompt.getVisibility());
        dontPrompt.performClick();
        // The ignored version is stored as the versionCode extra (210), not the version name. The
        // -1 read back after unchecking means no version is ignored.
        assertEquals(210, settings.getIgnoreVersion());
        dontPrompt.performClick();
        assertEquals(-1, settings.getIgnoreVersion());

        automatic.findViewById(R.id.negativeButton).performClick();
        assertTrue(automatic.isFinishing());
        assertFalse(UpgradeManager.isUpdateStarted());

        // A manual check has no "don't prompt" box; Update starts the download and closes.
        UpgradeDialog manual = Robolectric.buildActivity(UpgradeDialog.class, offer(1)).setup().get();
        assertEquals(View.GONE, manual.findViewById(R.id.dont_prompt_next).getVisibility());
        manual.findViewById(R.id.positiveButton).performClick();
        assertTrue(UpgradeManager.isUpdateStarted());
        assertTrue(manual.isFinishing());
        // The started flag is read through a static method, so it outlives this activity. Ending
        // the update here stops it from carrying into other tests.
        UpgradeManager.finishUpdate();
    }
}
