/*
 * Fetches Lichess broadcast data over HTTPS and turns it into tour, round and game objects. Every
 * request goes through get, which accepts only a fixed set of path shapes, caps the response size,
 * applies timeouts and keeps a minimum gap between requests. get is synchronized and the gap lives
 * in the static nextRequest, so requests from any thread are serialized and spaced. page, rounds
 * and round build their paths from validated IDs and parse the bodies, dropping entries whose ID
 * or name fails validation.
 */
package org.lansator.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded public-only client for Lichess broadcast discovery endpoints. */
final class BroadcastClient {
    private static final String BASE = "https://lichess.org";
    /** System property that points the client at another base address (tests); lichess.org without it. */
    static final String BASE_PROPERTY = "org.lansator.mobile.broadcastBase";
    /**
     * Earliest wall-clock time in milliseconds at which the next request may start; read and
     * written only inside the synchronized get.
     */
    private static long nextRequest = 0L;

    static final class Page {
        final List<Tour> tours;
        /**
         * Past results' nextPage, or 0 when the response has no past section.
         */
        final int next;
        Page(List<Tour> tours, int next) { this.tours = tours; this.next = next; }
    }

    static final class Tour {
        final String id, name, status, roundId;
        Tour(JSONObject value, String section) {
            JSONObject tour = value.optJSONObject("tour"), round = value.optJSONObject("round");
            Round current = round == null ? null : new Round(round);
            id = tour == null ? "" : tour.optString("id"); name = tour == null ? "" : tour.optString("name");
            // Past and Upcoming sections fix the status; page passes "Active" for live tours,
            // which falls through to the current round's status, or "Waiting" when the entry has
            // no round.
            status = section.equals("Past") ? "Past" : section.equals("Upcoming") ? "Upcoming" :
                    current == null ? "Waiting" : current.status; roundId = current == null ? "" : current.id;
        }
        @Override public String toString() { return name + " • " + status; }
    }

    static final class Round {
        final String id, name, status; final long start;
        Round(JSONObject round) {
            // name defaults to "Round"; start is 0 when startsAt is missing.
            id = round.optString("id"); name = round.optString("name", "Round"); start = round.optLong("startsAt");
            // Status is computed against the clock at parse time, so it does not update later.
            status = BroadcastFeed.roundStatus(round.optBoolean("ongoing"), round.optBoolean("finished"), start,
                    System.currentTimeMillis());
        }
        @Override public String toString() { return name + " • " + status; }
    }

    static synchronized String get(String path, int limit) throws IOException {
        // Allows only a page number of one or two digits, an 8-character tour ID, or an
        // 8-character round PGN with exactly this query string.
        boolean allowed = path.matches("/api/broadcast/(?:top\\?page=[0-9]{1,2}" +
                "|[A-Za-z0-9]{8}|round/[A-Za-z0-9]{8}\\.pgn\\?clocks=true&comments=true)");
        if (!allowed) throw new IOException("Invalid broadcast request");
        long wait = nextRequest - System.currentTimeMillis();
        // Fails fast when more than 3 s remain and rounds the wait up to whole seconds, e.g. 3500
        // ms gives "retry in 4s".
        if (wait > 3000) throw new IOException("Lichess rate limit: retry in " + ((wait + 999) / 1000) + "s");
        // Sleeping happens while holding the lock, so other callers queue behind this one.
        if (wait > 0) {
            try { Thread.sleep(wait); } catch (InterruptedException error) {
                Thread.currentThread().interrupt(); throw new InterruptedIOException();
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(BASE_PROPERTY, BASE) + path).openConnection();
        // The finally block enforces at least a 1 s gap after every request, failed ones included;
        // Math.max keeps a longer 429 backoff.
        try {
            // Redirects are not followed, so a 3xx answer fails the 200 check.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000); connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "LansaTor-Mobile/0.11 (read-only broadcast viewer)");
            connection.setRequestProperty("Accept", path.contains(".pgn") ? "application/x-chess-pgn, text/plain" :
                    "application/json");
            int code = connection.getResponseCode();
            // A 429 sets a 60 s backoff; later calls fail at once until 3 s or less remain, then
            // sleep.
            if (code == 429) { nextRequest = System.currentTimeMillis() + 60000; throw new IOException("Lichess rate limit: retry in 60s"); }
            if (code != 200) throw new IOException("Lichess HTTP " + code);
            // An unknown length is reported as -1 and passes here; the read loop enforces the
            // limit instead.
            if (connection.getContentLengthLong() > limit) throw new IOException("Broadcast response too large");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[8192]; for (int read; (read = input.read(data)) != -1; ) {
                    // Lets shutdownNow in the activity abort a download.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // Checked before writing, so the buffer never grows past limit bytes.
                    if (output.size() + read > limit) throw new IOException("Broadcast response too large");
                    output.write(data, 0, read);
                } return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); nextRequest = Math.max(nextRequest, System.currentTimeMillis() + 1000); }
    }

    /**
     * Skips null arrays, non-object entries, invalid IDs and empty names.
     */
    static void append(List<Tour> out, JSONArray tours, String section) {
        if (tours == null) return;
        for (int i = 0; i < tours.length(); i++) {
            JSONObject entry = tours.optJSONObject(i); if (entry == null) continue;
            Tour tour = new Tour(entry, section); if (BroadcastFeed.validId(tour.id) && !tour.name.isEmpty()) out.add(tour);
        }
    }

    /**
     * Tours are kept in the order active, upcoming, then past.
     */
    static Page page(int page) throws Exception {
        JSONObject top = new JSONObject(get("/api/broadcast/top?page=" + page, 4 * 1024 * 1024));
        List<Tour> tours = new ArrayList<>();
        append(tours, top.optJSONArray("active"), "Active");
        append(tours, top.optJSONArray("upcoming"), "Upcoming");
        JSONObject past = top.optJSONObject("past");
        if (past != null) append(tours, past.optJSONArray("currentPageResults"), "Past");
        return new Page(tours, past == null ? 0 : past.optInt("nextPage", 0));
    }

    static List<Round> rounds(String tourId) throws Exception {
        if (!BroadcastFeed.validId(tourId)) throw new IOException("Invalid tournament");
        // A missing rounds array yields an empty list rather than an error.
        JSONArray rounds = new JSONObject(get("/api/broadcast/" + tourId, 4 * 1024 * 1024)).optJSONArray("rounds");
        List<Round> out = new ArrayList<>(); if (rounds == null) return out;
        for (int i = 0; i < rounds.length(); i++) {
            JSONObject value = rounds.optJSONObject(i); if (value == null) continue;
            Round round = new Round(value); if (BroadcastFeed.validId(round.id)) out.add(round);
        }
        return out;
    }

    static List<BroadcastFeed.Game> round(String roundId) throws Exception {
        if (!BroadcastFeed.validId(roundId)) throw new IOException("Invalid round");
        // Game PGN is allowed up to 12 MiB, three times the JSON limit.
        return BroadcastFeed.parse(get("/api/broadcast/round/" + roundId +
                ".pgn?clocks=true&comments=true", 12 * 1024 * 1024));
    }
}
