/*
 * Serves the three lichess broadcast requests from files in a test folder over HTTP on loopback.
 * It re-reads a file on each request and logs every request path and query. start points the app's
 * client here through a system property, which stop clears only if it still names this server.
 */
package org.lansator.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TEST STAND-IN for the lichess.org public broadcast API. It is not app code and never ships.
 *
 * <p>A small HTTP server on 127.0.0.1 (a free port) that answers the three requests the app's
 * broadcast client makes, from files in a folder the test writes (re-read on every request, so a
 * test can change a file between two fetches):
 *
 * <pre>
 *   GET /api/broadcast/top?page=N                                  -> top-page-N.json
 *   GET /api/broadcast/{tourId}                                    -> tour-{tourId}.json
 *   GET /api/broadcast/round/{roundId}.pgn?clocks=true&amp;comments=true -> round-{roundId}.pgn
 * </pre>
 *
 * IDs are 8 letters or digits and N one or two digits, as the client allows. Anything else,
 * including a missing file or a method other than GET, gets 404.
 *
 * <p>{@link #start} sets the system property {@link #BASE_PROPERTY} to {@link #baseUrl()}, which
 * points the app's broadcast client here instead of https://lichess.org; {@link #stop} (or
 * close) clears it again.
 */
public final class BroadcastServer implements AutoCloseable {
    /** The system property the app's broadcast client reads its base address from. */
    public static final String BASE_PROPERTY = "org.lansator.mobile.broadcastBase";

    private static final Pattern TOP = Pattern.compile("/api/broadcast/top\\?page=([0-9]{1,2})");
    private static final Pattern TOUR = Pattern.compile("/api/broadcast/([A-Za-z0-9]{8})");
    private static final Pattern ROUND = Pattern.compile("/api/broadcast/round/([A-Za-z0-9]{8})\\.pgn\\?clocks=true&comments=true");

    private final File folder;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private BroadcastServer(File folder) throws IOException {
        this.folder = folder;
        // Unlike lichess, which answers over HTTPS on its own host, this binds a free loopback
        // port and speaks plain HTTP.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server over {@code folder} (created if missing) and points the client at it. */
    public static BroadcastServer start(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        BroadcastServer server = new BroadcastServer(folder);
        server.server.start();
        System.setProperty(BASE_PROPERTY, server.baseUrl());
        return server;
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public File folder() { return folder; }

    /** The path and query of every request received so far, in order (404s included). */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** Stops the server and clears {@link #BASE_PROPERTY} if it still points here. */
    public void stop() {
        server.stop(0);
        if (baseUrl().equals(System.getProperty(BASE_PROPERTY))) System.clearProperty(BASE_PROPERTY);
    }

    @Override public void close() { stop(); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String request = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
            requests.add(request);
            boolean get = "GET".equals(exchange.getRequestMethod());
            File file = null; String type = "application/json";
            Matcher m;
            if (get && (m = TOP.matcher(request)).matches()) file = new File(folder, "top-page-" + m.group(1) + ".json");
            else if (get && (m = TOUR.matcher(request)).matches()) file = new File(folder, "tour-" + m.group(1) + ".json");
            else if (get && (m = ROUND.matcher(request)).matches()) {
                file = new File(folder, "round-" + m.group(1) + ".pgn"); type = "application/x-chess-pgn";
            }
            if (file == null || !file.isFile()) {
                byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(404, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } finally {
            exchange.close();
        }
    }
}
