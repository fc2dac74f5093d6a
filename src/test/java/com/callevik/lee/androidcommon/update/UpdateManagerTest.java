/*
 * Exercises UpdateManager.checkVersion and startUpdate against a local server. Listener callbacks
 * are recorded in order in events, and the last UpdateError is kept in error. As asserted, a bad
 * URL scheme, unmounted storage and no connected network are each reported at once with codes 1, 3
 * and 4, without onStart. A request that fails after starting reports code 5 with a message. A
 * successful check passes the raw response text to onCompleted.
 */
package com.callevik.lee.androidcommon.update;

import static com.callevik.lee.androidcommon.TestSupport.await;
import static com.callevik.lee.androidcommon.TestSupport.respond;
import static com.callevik.lee.androidcommon.TestSupport.serve;
import static com.callevik.lee.androidcommon.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private UpdateError error;
    private HttpServer server;

    /**
     * Adds one entry for each callback, so the size and order of the list show which callbacks
     * ran; onError also keeps the error for code checks.
     */
    private final OnUpdateListener listener = new OnUpdateListener() {
        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onCompleted(String result) {
            events.add("completed " + result);
        }

        @Override
        public void onError(UpdateError e) {
            events.add("error");
            error = e;
        }
    };

    @Before
    public void mountStorage() {
        // Every test begins with external storage mounted, so only a test that unmounts it sees
        // the storage error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void checkVersionHandsTheServedTextToTheListener() throws Exception {
        server = serve(exchange -> respond(exchange, 200, "{\"version\":\"2.0\"}".getBytes(StandardCharsets.UTF_8)));

        new UpdateManager(app, listener).checkVersion(url(server, "/version.json"));
        // A successful check produces two events, start and completed, so the wait ends once both
        // have been delivered.
        await(() -> events.size() == 2);

        assertEquals(List.of("start", "completed {\"version\":\"2.0\"}"), events);
    }

    @Test
    public void checkVersionAndStartUpdateReportEachError() throws Exception {
        UpdateManager manager = new UpdateManager(app, listener);

        // An ftp URL is rejected with code 1; the assertion runs straight after the call, so the
        // error has already been reported without any looper run.
        manager.checkVersion("ftp://127.0.0.1/version.json");
        assertEquals(1, error.getCode());
        // Cleared so the next assertion cannot pass on the error left over from the previous call.
        error = null;
        manager.startUpdate("file:///sdcard/app.apk");
        assertEquals(1, error.getCode());
        // A rejected URL starts no download service.
        assertNull(shadowOf(app).getNextStartedService());

        // Unmounting storage gives code 3 even for a valid http URL; storage is mounted again so
        // that the next case checks only the missing network.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        manager.checkVersion("http://127.0.0.1/version.json");
        assertEquals(3, error.getCode());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device counts as offline, which checkVersion reports as
        // code 4.
        shadowOf(cm).setActiveNetworkInfo(null);
        manager.checkVersion("http://127.0.0.1/version.json");
        assertEquals(4, error.getCode());
        // Four errors and no start: failed input checks never call onStart.
        assertEquals(List.of("error", "error", "error", "error"), events);

        try {
            // Without a listener, checkVersion throws IllegalArgumentException instead of running.
            new UpdateManager(app).checkVersion("http://127.0.0.1/version.json");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void checkVersionReportsAFailedRequestAfterStart() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so the request is refused after onStart and reports code 5.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        new UpdateManager(app, listener).checkVersion("http://127.0.0.1:" + port + "/version.json");
        await(() -> events.size() == 2);

        assertEquals(List.of("start", "error"), events);
        assertEquals(5, error.getCode());
        assertNotNull(error.getMessage());

        events.clear();
        // A 404 with no body also ends in code 5, so an HTTP error status counts as a failed
        // request, not as completed text.
        server = serve(exchange -> exchange.sendResponseHeaders(404, -1));
        new UpdateManager(app, listener).checkVersion(url(server, "/version.json"));
        await(() -> events.size() == 2);
        assertEquals(List.of("start", "error"), events);
        assertEquals(5, error.getCode());
    }
}
