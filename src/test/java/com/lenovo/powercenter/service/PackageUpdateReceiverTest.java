/*
 * Robolectric test for PackageUpdateReceiver. A package-replaced broadcast should start
 * PowerCenterService only when the replaced package is this app itself.
 */
package com.lenovo.powercenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageUpdateReceiverTest {

    /** The broadcast as the system hands it to the manifest receiver: addressed to the receiver. */
    private static Intent replaced(Application app, String pkg) {
        return new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg))
                .setComponent(new ComponentName(app, PackageUpdateReceiver.class));
    }

    @Test
    public void onlyThisAppsUpdateRestartsTheService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Waits for the app's own start-up service and clears it, so the started-service queue
        // then holds only what the receiver starts.
        PowerCenterServiceTest.awaitAppStart(app);

        new PackageUpdateReceiver().onReceive(app, replaced(app, "com.example.other"));
        // An update of another package starts nothing, so the queue stays empty.
        assertNull(shadowOf(app).getNextStartedService());

        new PackageUpdateReceiver().onReceive(app, replaced(app, app.getPackageName()));
        assertEquals(PowerCenterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
