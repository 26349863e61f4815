package com.tordenia.music.wahyudev;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * This machine's side of the shipped tracks on port 18080: the remote track, and the SHOUTcast
 * server's 7.html status page of the live stream.
 */
final class LocalServer implements AutoCloseable {
    final byte[] track;
    /** The type the track is served as; null answers 404. */
    volatile String trackType = "audio/wav";
    /** Holds the answers until counted down, when a test needs a request to be under way. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    /** The 7.html page; null answers 404. */
    volatile String status = "<html><body>5,1,9,100,4,128,Evening Song</body></html>";
    volatile String accept;
    private final HttpServer server;

    LocalServer() throws IOException {
        track = Files.readAllBytes(Paths.get("src/main/assets/chime.wav"));
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/tracks/evening.wav", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (trackType == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", trackType);
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                gate.await();
                out.write(track);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/7.html", exchange -> {
            if (status == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final byte[] page = status.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                gate.await();
                out.write(page);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @Override
    public void close() {
        gate.countDown();
        server.stop(0);
    }
}
