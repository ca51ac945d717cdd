/*
 * Robolectric test for WakelockTools.getWakelockItems, which turns wake-lock dump lines into
 * WakelockItem entries. It installs a fake package, maps uids to packages in the shadow
 * PackageManager, and writes a dump file named "wlfile" into the app's files directory. The parser
 * then resolves each line's uid to a package and an app label.
 */
package com.lenovo.powercenter.root;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lenovo.powercenter.bean.WakelockItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WakelockToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dumpLinesGiveOneItemPerAppHoldingAWakeLock() throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "org.example.music";
        info.nonLocalizedLabel = "Music";
        PackageInfo pi = new PackageInfo();
        pi.packageName = info.packageName;
        pi.applicationInfo = info;
        // Only uid 10057 is mapped to the installed package. Uid 10099 is mapped to the test app's
        // own package, so the line tagged 'Self' can be recognized as coming from this app.
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).setPackagesForUid(10057, "org.example.music");
        shadowOf(app.getPackageManager()).setPackagesForUid(10099, app.getPackageName());

        // The dump goes into the files directory as "wlfile", the file getWakelockItems is
        // expected to read.
        FileWriter dump = new FileWriter(new File(app.getFilesDir(), "wlfile"));
        // The first line puts uid before pid, unlike the others. Two lines share uid 10057, so one
        // app holding several wake locks should still give one item.
        dump.write("  PARTIAL_WAKE_LOCK 'AudioMix' ACQ=-1s (uid=1013, pid=300)\n"
                + "  PARTIAL_WAKE_LOCK 'Playback' ACQ=-5s (pid=812, uid=10057, ws=null)\n"
                + "  PARTIAL_WAKE_LOCK 'Sync' ACQ=-9s (pid=812, uid=10057, ws=null)\n"
                + "  PARTIAL_WAKE_LOCK 'Alarm' ACQ=-2s (pid=700, uid=1000, ws=null)\n"
                + "  PARTIAL_WAKE_LOCK 'Self' ACQ=-2s (pid=900, uid=10099, ws=null)\n"
                + "garbage\n");
        dump.close();

        // the system uid, this app and lines in another form are left out; one app, one item
        List<WakelockItem> items = WakelockTools.getWakelockItems(app);
        assertEquals(1, items.size());
        assertEquals("org.example.music", items.get(0).mPkgName);
        // The app name comes from the nonLocalizedLabel set on the installed ApplicationInfo.
        assertEquals("Music", items.get(0).mAppName);
    }
}
