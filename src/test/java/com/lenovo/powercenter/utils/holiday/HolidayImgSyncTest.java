/*
 * Tests a holiday-image sync against a local HTTP server on the loopback address. Before each
 * test, the server gets two contexts: one answers the sync query with a status and body that the
 * test sets, and records each query string; the other serves a fixed image. The base address is
 * published in a system property, and after each test the property is cleared and the server
 * stopped. Each test calls sync, polls with waitUntil until the image file or the prefs reach the
 * expected state, then checks the recorded query and the stored prefs.
 */
package com.lenovo.powercenter.utils.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HolidayImgSyncTest {
    /**
     * Body of every image download; hasImage compares the saved file to it byte for byte, so a
     * partial or different file does not count.
     */
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private final Application app = RuntimeEnvironment.getApplication();
    private final File image = new File(app.getFilesDir(), "holiday_img.jpg");
    /**
     * The server's handler threads add to this while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> syncQueries = new CopyOnWriteArrayList<>();
    /**
     * Only 304 is special: any other value makes the handler send syncReply with status 200.
     */
    private volatile int syncStatus = 200;
    private volatile String syncReply;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reports below; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sss/1.0/holidayimgsync", exchange -> {
            syncQueries.add(exchange.getRequestURI().getRawQuery());
            if (syncStatus == 304) {
                // A length of -1 tells HttpExchange that no body follows.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
            } else {
                // syncReply must be set before sync runs with any status but 304.
                respond(exchange, syncReply.getBytes("UTF-8"));
            }
        });
        server.createContext("/sss/1.0/downholidayimg", exchange -> respond(exchange, IMAGE));
        server.start();
        // The base ends in the context prefix, so requests reach the handlers only if the sync
        // appends holidayimgsync or downholidayimg to it.
        System.setProperty("powercenter.holiday.server", "http://"
                + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/sss/1.0/");
    }

    @After
    public void stopServer() {
        // Cleared so that a later test does not point at this stopped server's port.
        System.clearProperty("powercenter.holiday.server");
        server.stop(0);
    }

    @Test
    public void aSyncStoresTheHolidayInfoAndSavesItsImage() throws Exception {
        // The imageurl host is not the local server, so the image the test waits for can only come
        // from the downholidayimg context.
        syncReply = "{\"id\":\"5\",\"imageurl\":\"http://images/5.jpg\",\"starttime\":\"1700000000000\","
                + "\"endtime\":\"4102444800000\",\"version\":\"3\"}";

        new HolidayImgSync(app).sync();
        waitUntil(() -> hasImage());

        // With empty prefs the first query carries id and version with empty values, and sorting
        // makes their order irrelevant.
        assertEquals("id=&version=", sorted(syncQueries.get(0)));
        HolidayPrefs prefs = new HolidayPrefs(app);
        assertEquals("5", prefs.getImgId());
        assertEquals("3", prefs.getImgVersion());
        assertEquals("1700000000000", prefs.getImgStartTime());
        assertEquals("4102444800000", prefs.getImgEndTime());
    }

    @Test
    public void unchangedInfoFetchesOnlyAMissingImageAndAnExpiredIdWipesIt() throws Exception {
        HolidayPrefs prefs = new HolidayPrefs(app);
        prefs.setImgId("5");
        prefs.setImgVersion("3");
        prefs.setImgUrl("http://images/5.jpg");
        prefs.setImgEndTime("4102444800000");
        // No image has been saved in this test, so waiting for it checks that an unchanged (304)
        // reply still fetches a missing image.
        syncStatus = 304;
        new HolidayImgSync(app).sync();
        waitUntil(() -> hasImage());
        assertEquals("id=5&version=3", sorted(syncQueries.get(0)));

        syncStatus = 200;
        // expiredId equals the stored id, so the test expects the stored info and the saved file
        // to be removed.
        syncReply = "{\"expiredId\":\"5\"}";
        new HolidayImgSync(app).sync();
        waitUntil(() -> syncQueries.size() == 2 && prefs.getImgId().isEmpty());
        assertFalse(image.exists());
        assertEquals("", prefs.getImgUrl());
    }

    private static String sorted(String query) {
        // Example: "version=3&id=5" splits into two pairs, sorts, and joins back as
        // "id=5&version=3".
        String[] pairs = query.split("&");
        Arrays.sort(pairs);
        return String.join("&", pairs);
    }

    private boolean hasImage() {
        try {
            return image.exists() && Arrays.equals(IMAGE, Files.readAllBytes(image.toPath()));
        } catch (IOException e) {
            // A read failure counts as not ready yet, so waitUntil keeps polling.
            return false;
        }
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper on each round runs work the code under test posted there.
            // Polls every 20 ms and fails after 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
