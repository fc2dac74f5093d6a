/*
 * Test helpers that start an in-process HTTP server on a free local port, write fixed responses,
 * build URLs to it, and poll for asynchronous results while draining Robolectric's main looper.
 * Callers start a server with serve, address it with url, and must stop it themselves. Exceptions
 * thrown by a handler are swallowed, and the exchange is always closed.
 */
package com.callevik.lee.androidcommon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** A local HTTP server on 127.0.0.1 and a wait that runs the main looper. */
public final class TestSupport {

    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    public static HttpServer serve(Handler handler) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back from the bound address;
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                // a client that gave up waiting: the exchange closes below
            } finally {
                exchange.close();
            }
        });
        // A cached pool gives each exchange its own thread, so a handler that sleeps does not hold
        // up the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For an empty body the length 0 makes HttpExchange use chunked encoding, because it
        // treats 0 as an unknown length and -1 as no body.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs callbacks posted to the main looper, such as listener deliveries, which
            // is what lets done turn true; the 10 ms sleep gives worker threads time between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
