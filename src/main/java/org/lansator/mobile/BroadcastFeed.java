/*
 * Turns a broadcast round's PGN text into games with stable keys, per-side clock histories and
 * display labels, and pulls a round id out of a bare id or an https lichess.org URL. parse reads
 * records with PgnReader and builds each Game, whose constructor replays the moves through
 * PgnReplay and records any replay failure as an error message instead of throwing. reviewPly
 * compares two parses of the same game to decide how much of an already reviewed move sequence is
 * still valid.
 */
package org.lansator.mobile;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BroadcastFeed {
    public static final int MAX_GAMES = 300;
    private static final Pattern CLOCK = Pattern.compile("\\[%clk\\s+([0-9]{1,4}:[0-9]{2}(?::[0-9]{2})?(?:\\.[0-9]+)?)\\s*\\]", Pattern.CASE_INSENSITIVE);

    /**
     * An id is exactly eight ASCII letters or digits.
     */
    public static boolean validId(String id) { return id != null && id.matches("[A-Za-z0-9]{8}"); }
    public static String roundId(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (validId(value)) return value;
        try {
            // The path starts with a slash, so split gives an empty first element;
            // "/broadcast/a/b/abcd1234" becomes ["", "broadcast", "a", "b", "abcd1234"] and the id
            // sits at index 4.
            URI u = new URI(value); if (!"https".equalsIgnoreCase(u.getScheme()) || !"lichess.org".equalsIgnoreCase(u.getHost()) || u.getUserInfo() != null || u.getPort() != -1) return "";
            String[] p = u.getPath().split("/");
            if (p.length >= 5 && p[1].equals("broadcast") && validId(p[4])) return p[4];
            // For ".../api/broadcast/round/abcd1234.pgn" the four-character ".pgn" suffix is cut
            // off before the id is checked.
            if (p.length == 5 && p[1].equals("api") && p[2].equals("broadcast") && p[3].equals("round") && p[4].endsWith(".pgn")) { String id = p[4].substring(0, p[4].length()-4); return validId(id) ? id : ""; }
            if (p.length == 6 && p[1].equals("api") && p[2].equals("stream") && p[3].equals("broadcast") && p[4].equals("round") && p[5].endsWith(".pgn")) { String id = p[5].substring(0, p[5].length()-4); return validId(id) ? id : ""; }
        } catch (Exception ignored) {}
        // Malformed URIs, other hosts and unmatched paths all end here with an empty string.
        return "";
    }
    /**
     * "[%clk 1:05:30]" yields "1:05:30"; only the first clock tag counts, and "—" means none was
     * found.
     */
    public static String clock(String comment) { Matcher m = CLOCK.matcher(comment == null ? "" : comment); return m.find() ? m.group(1) : "—"; }
    /**
     * Ended takes precedence over active, so a round flagged both reports "Finished".
     */
    public static String roundStatus(boolean active,boolean ended,long start,long now){ return ended?"Finished":active?"Live":start>now?"Upcoming":"Waiting"; }

    public static List<Game> parse(String text) throws IOException {
        List<Game> out = new ArrayList<>();
        try (PgnReader reader = new PgnReader(new StringReader(text))) {
            PgnReader.Record r; Map<String,Integer> seen = new HashMap<>();
            while ((r = reader.next()) != null) {
                // The check runs before adding, so exactly MAX_GAMES games are accepted and one
                // more aborts the whole parse.
                if (out.size() >= MAX_GAMES) throw new IOException("Round exceeds "+ MAX_GAMES +" games");
                String base = r.tag("GameURL", r.tag("Round","") + "|" + r.tag("White","?") + "|" + r.tag("Black","?"));
                // Records sharing a base get "#0", "#1" in file order, which keeps keys unique and
                // stable across re-parses of the same feed.
                int n = seen.getOrDefault(base,0); seen.put(base,n+1); out.add(new Game(base + "#" + n, r));
            }
        }
        return out;
    }

    // Keeps the reviewed ply only as far as the previous and current move lists still agree.
    public static int reviewPly(Game previous, Game current, int applied, boolean allSupplied) {
        if (current.replay == null) return 0;
        // A full resend, a first sighting or a different game jumps straight to the last ply.
        if (allSupplied || previous == null || previous.replay == null || !previous.key.equals(current.key)) return current.replay.moves.size();
        // With applied 10, previous 12 moves, current 11 moves and a first difference at index 7,
        // the loop stops and returns 7.
        int limit = Math.min(applied, Math.min(previous.replay.moves.size(), current.replay.moves.size())), ply = 0;
        while (ply < limit && previous.replay.moves.get(ply).equals(current.replay.moves.get(ply))) ply++;
        return ply;
    }

    public static final class Game {
        public final String key, error;
        public final PgnReader.Record record;
        public final PgnReplay replay;
        /**
         * Index 0 holds "—" for the start position and index k the last known clock after k plies,
         * so each list is one longer than the counted moves.
         */
        private final java.util.List<String> whites = new java.util.ArrayList<>(), blacks = new java.util.ArrayList<>();
        Game(String key, PgnReader.Record r) {
            this.key = key; record = r;
            PgnReplay p; String e; try { p = PgnReplay.parse(r); e = ""; } catch (IOException ex) { p = null; e = ex.getMessage(); }
            replay = p; error = e; whites.add("—"); blacks.add("—");
            if (replay == null) return;
            String w="—", b="—"; int ply=0;
            // Tokens that clean to empty or to en passant markers are skipped so ply stays aligned
            // with replay.positions.
            for (int i=0;i<record.moves.size();i++){ String s=PgnReplay.clean(record.moves.get(i)); if(s.isEmpty()||s.equals("e.p.")||s.equals("ep")) continue;
                // The clock is credited to the side to move in the position before this ply, and
                // each side keeps its last clock until a new one appears.
                String c=BroadcastFeed.clock(record.comments.get(i)); if(!c.equals("—")){ if(replay.positions.get(ply).white) w=c; else b=c; }
                whites.add(w); blacks.add(b); ply++; }
        }
        /**
         * The ply is clamped into the list, so negative or overlarge values give the start or the
         * latest clock.
         */
        public String clock(boolean white,int appliedPly){ java.util.List<String> a=white?whites:blacks; return a.get(Math.min(Math.max(0,appliedPly),a.size()-1)); }
        /**
         * Title "GM", name "A" and Elo "2700" give "GM A (2700)"; empty tags drop their part.
         */
        public String player(boolean white){ String s=white?"White":"Black"; String t=record.tag(s+"Title",""), e=record.tag(s+"Elo",""); return (t.isEmpty()?"":t+" ")+record.tag(s,"?")+(e.isEmpty()?"":" ("+e+")"); }
        public String label(){ return player(true)+" — "+player(false)+"  •  "+(record.result.equals("*")?"ongoing / waiting":record.result)+(error.isEmpty()?"":" • unsupported"); }
    }
    private BroadcastFeed() {}
}
