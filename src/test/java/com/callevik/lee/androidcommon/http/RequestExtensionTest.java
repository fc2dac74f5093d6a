/*
 * Runs a RequestExtension subclass through a real Volley queue against a local server. It checks
 * that the headers and params that were set reach the server, and that the timeout and retry
 * settings drive Volley's retries. The handler counts requests and stores the X-Token header plus
 * the body in received. Results come back through deliverResponse or the error listener, and await
 * waits on them by running the main looper. Each test gets a fresh server and queue, which are
 * stopped afterwards.
 */
package com.callevik.lee.androidcommon.http;

import static com.callevik.lee.androidcommon.TestSupport.await;
import static com.callevik.lee.androidcommon.TestSupport.respond;
import static com.callevik.lee.androidcommon.TestSupport.serve;
import static com.callevik.lee.androidcommon.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.callevik.lee.androidcommon.http.request.RequestExtension;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RequestExtensionTest {

    /** An app's request: the body as text. */
    private static class TextRequest extends RequestExtension<String> {
        /**
         * Set only by deliverResponse, so it stays null until a successful response is delivered.
         */
        String response;

        TextRequest(String url, Response.ErrorListener listener) {
            // POST puts the params in the request body, which is where the handler reads them and
            // where the assertion below finds them.
            super(Request.Method.POST, url, listener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return Response.success(new String(response.data, StandardCharsets.UTF_8),
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String response) {
            this.response = response;
        }
    }

    /**
     * Atomic because the handler increments it on server pool threads while the test reads it on
     * its own thread.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String received;
    private VolleyError error;
    private HttpServer server;
    private RequestQueue queue;

    @Before
    public void start() throws Exception {
        server = serve(exchange -> {
            requests.incrementAndGet();
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                // Sleeping 1.5 s outlasts both 200 ms and 800 ms, the timeouts this test reaches,
                // so every attempt on /slow times out.
                Thread.sleep(1500);
            }
            // Header and body are joined by a space, so "abc name=lee&" shows both the token abc
            // and the form-encoded params, where each pair ends with an ampersand.
            received = exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            respond(exchange, 200, "saved".getBytes(StandardCharsets.UTF_8));
        });
        // The queue starts its own dispatcher threads, and stop in the teardown ends them.
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        queue.stop();
        server.stop(0);
    }

    @Test
    public void sendsHeadersAndParamsAndDeliversTheResponse() throws Exception {
        TextRequest request = new TextRequest(url(server, "/save"), e -> error = e);
        // Both setters return the request, which is why the calls can be chained.
        request.setHeaders(Map.of("X-Token", "abc")).setParams(Map.of("name", "lee"));

        queue.add(request);
        // Waiting for either outcome lets a failure end the wait early and show up in the
        // assertions instead of as a timeout.
        await(() -> request.response != null || error != null);

        assertEquals("saved", request.response);
        assertEquals("abc name=lee&", received);
    }

    @Test
    public void retriesWithAGrowingTimeoutThenHandsOnTheError() throws Exception {
        TextRequest request = new TextRequest(url(server, "/slow"), e -> error = e);
        // One retry means two attempts in all, which the request counter checks below.
        request.setTimeout(200).setMaxNumRetries(1);

        queue.add(request);
        await(() -> error != null);

        assertTrue(error instanceof TimeoutError);
        // The handler counts each request on arrival, before sleeping, so both attempts are
        // counted even though each one timed out on the client.
        assertEquals(2, requests.get());
        // After one retry the timeout has grown from 200 to 800; this assertion pins that growth.
        assertEquals(800, request.getTimeout());
    }
}
