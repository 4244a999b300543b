/*
 * Serves fixed responses from the JDK's HttpServer on a loopback port the system picks. serve adds
 * paths and url builds their addresses. The slow handler pauses on the two latches so a test can
 * act mid-download, and stop releases it before shutting down.
 */
package com.mivorio.dev739265.app951308;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the download tests. It serves the files it is given, counting
 * the requests, and /slow.mp3, which sends half of its 20 bytes, counts down requested and waits
 * for release before sending the rest.
 */
public class TestServer {
    public final AtomicInteger requests = new AtomicInteger();
    /**
     * Both latches count from one, so only the first slow request signals, and once released,
     * later requests do not wait.
     */
    public final CountDownLatch requested = new CountDownLatch(1);
    public final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            // The declared length of 20 keeps the client waiting for the second half; the flush
            // sends the first ten bytes before signalling.
            exchange.sendResponseHeaders(200, 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10]);
            out.flush();
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[10]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
    }

    public TestServer serve(String path, String contentType, byte[] body) {
        // HttpServer refuses a second context on the same path, so each path can be served only
        // once.
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body gives length 0, which HttpServer takes as a chunked response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        release.countDown();
        server.stop(0);
    }
}
