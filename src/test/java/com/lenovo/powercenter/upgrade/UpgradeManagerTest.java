/*
 * Runs UpgradeManager's update check against an HttpServer on the loopback address, which
 * SUS.SERVER_PROPERTY points the client at. The server's /sus/query returns whatever the reply
 * field holds, and /files/app.apk serves the APK bytes. Checks and downloads finish off the main
 * thread, so every test polls isUpdateStarted or a result through waitUntil, which idles the main
 * looper so toasts, started activities and broadcasts land. Check type 1 behaves as a manual
 * check, 0 as an automatic one and 2 as a background one on Wi-Fi. Each test ends by clearing the
 * property and stopping the server.
 */
package com.lenovo.powercenter.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lenovo.lenovoabout.LenovoUpdateInfoActivity;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.lps.sus.SUS;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    /**
     * The served file body; the installed file is compared with it byte for byte and its length
     * becomes the reply's Size.
     */
    private static final byte[] APK = "not really an apk".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server handler threads add to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the server's handler thread, so volatile makes each
     * new reply visible to the next request.
     */
    private volatile String reply;
    private HttpServer server;

    @After
    public void stopServer() {
        // Cleared first so that a later test never inherits a server address from this one.
        System.clearProperty(SUS.SERVER_PROPERTY);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aManualCheckWithNoServerAnsweringEndsWithTheNetworkToast() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and try-with-resources closes it again, leaving a port
        // with nothing listening, so the check's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(SUS.SERVER_PROPERTY, "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + closedPort + "/sus/");

        // A manual check shows the checking toast at once, before any network reply.
        UpgradeManager.checkUpdate(app, 1);
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        // Waits for the checker to report that it has finished, then the looper idle inside
        // waitUntil delivers its final toast.
        waitUntil(() -> !UpgradeManager.isUpdateStarted());

        assertEquals("Network unavailable, please try again later", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionOpensTheUpgradeDialogAndItsDownloadGoesToTheInstaller() throws Exception {
        startServer();
        reply = successReply("200", "app.apk");

        UpgradeManager.checkUpdate(app, 1);
        waitUntil(() -> !UpgradeManager.isUpdateStarted());

        // The raw query of the first request is recorded as sent, so the parameter order and
        // encoding are checked exactly.
        assertEquals("packagename=com.lenovo.powercenter&vercode=1&channelkey=default", queries.get(0));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lenovo.powercenter.commonui.UpgradeDialog", dialog.getComponent().getClassName());
        assertEquals(1, dialog.getIntExtra("isManualUpgrade", -1));
        assertEquals("2.0.0", dialog.getStringExtra("versionName"));
        assertEquals(200, dialog.getIntExtra("versionCode", -1));
        assertEquals("Faster charging", dialog.getStringExtra("appInfo"));
        // The URL is the reply's percent-encoded DownloadURL decoded back to the server's base
        // plus /files/app.apk.
        assertEquals(base() + "/files/app.apk", dialog.getStringExtra("url"));

        // The dialog's OK button hands these extras to downloadApp.
        UpgradeManager.downloadApp(app, dialog.getStringExtra("url"), dialog.getStringExtra("apkName"),
                dialog.getLongExtra("fileSize", 0), null, null, null);
        waitUntil(() -> !UpgradeManager.isUpdateStarted());

        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The download is saved under the cache directory with the reply's FileName.
        assertEquals(new File(app.getCacheDir(), "app.apk"), apk);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        // A download from the About page after this check installs the file it downloaded.
        apk.delete();
        // The parsed reply is saved so that LenovoUpdateInfoActivity finds update info and opens
        // its dialog on setup.
        new UpdatePreferences(app).saveUpdateInfo(UpdateInfo.parse(successReply("200", "app.apk")));
        Robolectric.buildActivity(LenovoUpdateInfoActivity.class, new Intent(app, LenovoUpdateInfoActivity.class)
                .putExtra("package_name", app.getPackageName())).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A lambda cannot assign a local variable, so the one-element array holds the intent it
        // finds.
        Intent[] about = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the lambda keeps it rather
        // than asking twice.
        waitUntil(() -> (about[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertArrayEquals(APK, Files.readAllBytes(new File(about[0].getData().getPath()).toPath()));
    }

    @Test
    public void repliesFollowTheCheckTypeAndTheIgnoredVersion() throws Exception {
        startServer();

        // A manual check reports the latest-version reply and an incomplete one.
        reply = "{\"RES\":\"LATESTVERSION\"}";
        UpgradeManager.checkUpdate(app, 1);
        waitUntil(() -> !UpgradeManager.isUpdateStarted());
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
        // A SUCCESS reply with an empty FileName counts as incomplete and ends with the failure
        // toast, starting no activity.
        reply = successReply("200", "");
        UpgradeManager.checkUpdate(app, 1);
        waitUntil(() -> !UpgradeManager.isUpdateStarted());
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The automatic check stays quiet about a version the user chose to ignore.
        reply = successReply("200", "app.apk");
        // The ignored version 200 equals the reply's VerCode, so the automatic check, type 0,
        // neither shows a dialog nor starts an activity.
        new ModeSettingsHelper(app).setIgnoreVersion(200);
        UpgradeManager.checkUpdate(app, 0);
        waitUntil(() -> !UpgradeManager.isUpdateStarted());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A newer one found by the background check on Wi-Fi goes to the download broadcast.
        reply = successReply("201", "app.apk");
        // The connectivity shadow reports a connected Wi-Fi network, the condition under which the
        // type-2 check sends the download broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final List<Intent> downloads = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloads.add(intent);
            }
        }, new IntentFilter("com.lenovo.powercenter.action.DOWNLOAD_APP_FROM_SUS"));
        // Type 2 answers with a local broadcast instead of an activity, so the test waits for the
        // receiver rather than for isUpdateStarted.
        UpgradeManager.checkUpdate(app, 2);
        waitUntil(() -> !downloads.isEmpty());
        assertEquals(base() + "/files/app.apk", downloads.get(0).getStringExtra("url"));
        assertEquals("app.apk", downloads.get(0).getStringExtra("apkName"));
        // fileSize is the reply's Size field as a long, here the length of APK.
        assertEquals((long) APK.length, downloads.get(0).getLongExtra("fileSize", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private String successReply(String verCode, String fileName) {
        return "{\"RES\":\"SUCCESS\",\"VerCode\":\"" + verCode + "\",\"VerName\":\"2.0.0\",\"ChannelKey\":\"default\","
                + "\"DownloadURL\":\"" + base().replace(":", "%3A").replace("/", "%2F") + "%2Ffiles%2Fapp.apk\","
                + "\"Size\":\"" + APK.length + "\",\"UpdateDesc\":\"Faster+charging\",\"FileName\":\"" + fileName
                + "\",\"CustKey\":\"\",\"ForceUpdate\":\"0\"}";
    }

    private void startServer() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sus/query", exchange -> {
            // The raw query is recorded before replying, so it is in the list by the time the
            // check finishes.
            queries.add(exchange.getRequestURI().getRawQuery());
            respond(exchange, reply.getBytes("UTF-8"));
        });
        server.createContext("/files/app.apk", exchange -> respond(exchange, APK));
        server.start();
        // The property is set only after start, once the bound port that base() reads is known.
        System.setProperty(SUS.SERVER_PROPERTY, base() + "/sus/");
    }

    private String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // The exact body length goes in the header, and closing the stream completes the exchange
        // for the client.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper before each check so work
     * posted from background threads runs. The final idle runs anything posted after the condition
     * became true.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
