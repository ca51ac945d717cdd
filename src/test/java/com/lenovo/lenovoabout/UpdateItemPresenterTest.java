/*
 * Tests the about screen's check-update row against a local HTTP server whose address reaches SUS
 * through a system property. serve starts the server and sets the property. check taps the row,
 * then polls the package's UpdateCheckState until it is idle, pumping the main looper so the
 * results the check posts get run. tearDown clears the property and stops the server, so the next
 * test again begins with no server configured. The first test checks once before any serve call
 * and once against a 500 answer; the second serves a newer version and checks what is stored,
 * started and notified.
 */
package com.lenovo.lenovoabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.update.UpdateCheckState;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lps.sus.SUS;
import com.lenovo.powercenter.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The about screen's check-update row, checking through the SUS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateItemPresenterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        // Without this, a later test's check would go to the port of a server that has stopped.
        System.clearProperty(SUS.SERVER_PROPERTY);
        if (server != null) {
            server.stop(0);
        }
    }

    /** A local update server answering every query with the given status and body. */
    private void serve(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // One context under /sus/ takes every path beneath it, so every query gets the same status
        // and body.
        server.createContext("/sus/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For the empty body of the 500 case the length is 0, which HttpServer treats as a
            // chunked response; closing the stream still ends it.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(SUS.SERVER_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/sus/");
    }

    /** Taps the row and waits until the check has ended. */
    private ListItemView check(LenovoAboutActivity activity) throws Exception {
        ListItemView row = (ListItemView) activity.findViewById(R.id.tivCheckUpdate);
        row.performClick();
        // The title changes as soon as the row is tapped, before the background check has
        // answered.
        assertEquals("Checking for updates…", row.getTitleView().getText().toString());
        UpdateCheckState state = UpdateCheckState.forPackage(app.getPackageName());
        // The 10-second cap ends the loop if the state never turns idle; the test then goes on and
        // its assertions decide.
        long end = System.currentTimeMillis() + 10000;
        do {
            // The sleep gives the background check time to run; idle() runs whatever it has posted
            // to the main thread so far.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!state.isIdle() && System.currentTimeMillis() < end);
        // One more pass, for results posted just as the state turned idle.
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private LenovoAboutActivity start() {
        return Robolectric.buildActivity(LenovoAboutActivity.class,
                new Intent(app, LenovoAboutActivity.class)).setup().get();
    }

    @Test
    public void checkWithoutAnAnsweringServerEndsQuietlyAndAServerErrorShowsTheFailureToast() throws Exception {
        LenovoAboutActivity activity = start();
        ListItemView row = check(activity);
        // With no server property set, the check ends with the title restored and no toast shown.
        assertEquals("Check for updates", row.getTitleView().getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        serve(500, "");
        row = check(activity);
        assertEquals("The update server reported an error", ShadowToast.getTextOfLatestToast());
        assertEquals("Check for updates", row.getTitleView().getText().toString());
    }

    @Test
    public void aNewerVersionIsStoredAnnouncedAndOfferedInTheRow() throws Exception {
        // VerCode 200 is newer than the installed app, so the check treats it as an update.
        serve(200, "{\"RES\":\"SUCCESS\",\"VerCode\":\"200\",\"VerName\":\"2.0.0\",\"ChannelKey\":\"ck\","
                + "\"DownloadURL\":\"http%3A%2F%2Flocalhost%2Fapp.apk\",\"Size\":\"2048\",\"UpdateDesc\":\"fixes\","
                + "\"FileName\":\"app.apk\",\"CustKey\":\"\",\"ForceUpdate\":\"0\"}");
        LenovoAboutActivity activity = start();
        ListItemView row = check(activity);

        assertEquals("Update now", row.getTitleView().getText().toString());
        UpdatePreferences prefs = new UpdatePreferences(app);
        assertEquals(200, prefs.getUpdateVersionCode());
        assertEquals("app.apk", prefs.getUpdateInfo().fileName);
        // A found update opens the update-info activity for this package.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(LenovoUpdateInfoActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(app.getPackageName(), dialog.getStringExtra("package_name"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notification uses id 7800, and its text names the new version, 2.0.0.
        assertNotNull(shadowOf(nm).getNotification(7800));
        assertTrue(shadowOf(nm).getNotification(7800).extras.getString("android.text").contains("2.0.0"));
    }
}
