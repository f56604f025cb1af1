/*
 * Describes a round-robin for 2 to 16 players. The constructor fixes every game up front with the
 * circle method, repeating the pairings gamesPerPair times with colors swapped on alternate
 * cycles. Games are numbered from 1, and pair, record and tags map a number to its players, its
 * PGN file and its identifying tags. standings re-reads those files, accepts only records whose
 * tags fit the schedule, and ranks players by points, Sonneborn-Berger and Buchholz; encode and
 * decode turn the setup into a versioned Base64 string and back.
 */
package org.lansator.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Tournament {
    public static final int MAX_PLAYERS = 16, MAX_GAMES_PER_PAIR = 20;

    public static final class Pair {
        public final int white, black;

        Pair(int w, int b) {
            white = w;
            black = b;
        }
    }

    public static final class Player {
        public final String id, name;
        public final Map<String, String> profile;
        public final BookSettings book;

        public Player(String i, String n,
                      Map<String, String> p, BookSettings b) {
            if (i == null || i.isEmpty() || n == null || n.isEmpty() ||
                    p == null || b == null) {
                throw new IllegalArgumentException("Invalid player");
            }
            id = i;
            name = n;
            // The copy shields the player from later changes to the caller's map and keeps
            // insertion order, which encode writes out.
            profile = Collections.unmodifiableMap(new LinkedHashMap<>(p));
            book = b;
        }
    }

    public final String id, name;
    public final List<Player> players;
    public final int gamesPerPair;
    public final List<Pair> schedule;

    public Tournament(String i, String n, List<Player> p, int g) {
        // id becomes part of each record file name, hence the character limit. An even pair count
        // gives every pairing equal games with each color.
        if (i == null || !i.matches("[a-zA-Z0-9_-]{1,60}") || n == null || n.trim().isEmpty() ||
                n.length() > 100 || p.size() < 2 || p.size() > MAX_PLAYERS ||
                g < 2 || g > MAX_GAMES_PER_PAIR || (g & 1) != 0) {
            throw new IllegalArgumentException("Invalid round-robin setup");
        }
        Set<String> ids = new HashSet<>();
        for (Player q : p) if (!ids.add(q.id)) throw new IllegalArgumentException("Duplicate engine");
        id = i;
        name = n;
        players = Collections.unmodifiableList(new ArrayList<>(p));
        gamesPerPair = g;

        // Circle method: index 0 stays fixed, the rest rotate; an odd field gets a bye slot
        List<Pair> rounds = new ArrayList<>();
        // m rounds the field up to an even size, and bye is the extra slot; with an even field bye
        // equals m, which never appears in rot, so no board is dropped.
        int m = p.size() + (p.size() & 1), bye = p.size();
        int[] rot = new int[m];
        for (int index = 0; index < m; index++) rot[index] = index;
        // Each of the m - 1 rounds pairs slot j with slot m-1-j, then shifts slots 1..m-2 right
        // and moves the last into slot 1. With 3 players (m = 4, bye = 3), rot goes [0,1,2,3],
        // [0,3,1,2], [0,2,3,1], and the rounds yield white-black pairs (2,1), (2,0), (0,1); the
        // color flips with the parity of r + j.
        for (int r = 0; r < m - 1; r++) {
            for (int j = 0; j < m / 2; j++) {
                int a = rot[j], b = rot[m - 1 - j];
                if (a != bye && b != bye) {
                    rounds.add((r + j) % 2 == 0 ? new Pair(a, b) : new Pair(b, a));
                }
            }
            int last = rot[m - 1];
            System.arraycopy(rot, 1, rot, 2, m - 2);
            rot[1] = last;
        }
        List<Pair> out = new ArrayList<>();
        // Odd cycles swap colors, so with 3 players and g = 2 there are 6 games and each pair
        // meets once as each color; total() is g * n(n-1)/2, at most 20 * 120 = 2400.
        for (int cycle = 0; cycle < g; cycle++) {
            for (Pair pair : rounds) {
                out.add(cycle % 2 == 0 ? pair : new Pair(pair.black, pair.white));
            }
        }
        schedule = Collections.unmodifiableList(out);
    }

    public Pair pair(int game) {
        // Game numbers start at 1; 0 or anything above total() throws IndexOutOfBoundsException.
        return schedule.get(game - 1);
    }

    public int total() {
        return schedule.size();
    }

    public File record(File dir, int game) {
        return new File(dir, id + "_" + game + ".pgn");
    }

    public String tags(int game) {
        Pair p = pair(game);
        StringBuilder s = new StringBuilder();
        // Only the tournament and player ids are written here, though validRecord and standings
        // also require matching Round and Result tags.
        MatchRecord.tag(s, "PEWTournament", id);
        MatchRecord.tag(s, "PEWWhiteId", players.get(p.white).id);
        MatchRecord.tag(s, "PEWBlackId", players.get(p.black).id);
        return s.toString();
    }

    public boolean validRecord(String pgn, int game) {
        try {
            Pair p = pair(game);
            PgnReader.Record r = PgnReader.single(pgn);
            // A record counts only if its ids and Round match this game, its parsed result equals
            // the Result tag, is not '*', and ends the text. Any exception, including from a bad
            // game number, gives false.
            return id.equals(r.tag("PEWTournament", "")) &&
                    players.get(p.white).id.equals(r.tag("PEWWhiteId", "")) &&
                    players.get(p.black).id.equals(r.tag("PEWBlackId", "")) &&
                    String.valueOf(game).equals(r.tag("Round", "")) &&
                    r.result.equals(r.tag("Result", "")) && !r.result.equals("*") &&
                    pgn.trim().endsWith(r.result);
        } catch (Exception e) {
            return false;
        }
    }

    public static final class Row {
        public final int player;
        /**
         * points2 and bh2 are in half points and sb4 in quarter points, so all sums stay integers;
         * white and black count games played with each color.
         */
        public int wins, draws, losses, points2, bh2, sb4, white, black;

        Row(int p) {
            player = p;
        }

        public int played() {
            return wins + draws + losses;
        }

        public String points() {
            return String.format(Locale.US, "%.1f", points2 / 2.0);
        }

        public String sb() {
            return String.format(Locale.US, "%.2f", sb4 / 4.0);
        }

        public String bh() {
            return String.format(Locale.US, "%.1f", bh2 / 2.0);
        }
    }

    public static final class Standings {
        public final List<Row> rows;
        /**
         * completed counts accepted results; invalid counts existing files that were rejected, and
         * games without a file are in neither.
         */
        public final int completed, invalid;

        Standings(List<Row> r, int done, int bad) {
            rows = Collections.unmodifiableList(r);
            completed = done;
            invalid = bad;
        }
    }

    public Standings standings(File dir) {
        Row[] table = new Row[players.size()];
        for (int i = 0; i < table.length; i++) table[i] = new Row(i);
        int[] result = new int[total()];
        Arrays.fill(result, -1);
        int done = 0, bad = 0;
        for (int g = 1; g <= total(); g++) {
            File f = record(dir, g);
            if (!f.isFile()) continue;
            try {
                Pair pair = pair(g);
                String pgn = MatchRecord.read(f);
                PgnReader.Record r = PgnReader.single(pgn);
                if (!id.equals(r.tag("PEWTournament", "")) ||
                        !players.get(pair.white).id.equals(r.tag("PEWWhiteId", "")) ||
                        !players.get(pair.black).id.equals(r.tag("PEWBlackId", "")) ||
                        !String.valueOf(g).equals(r.tag("Round", "")) ||
                        !r.result.equals(r.tag("Result", "")) ||
                        !pgn.trim().endsWith(r.result)) {
                    throw new IOException("Wrong tournament record");
                }
                // Scores are from White's side in half points: 2 for 1-0, 1 for a draw, 0 for 0-1.
                // Any other result, such as '*', reaches the catch and counts as invalid.
                int score = "1-0".equals(r.result) ? 2
                        : "0-1".equals(r.result) ? 0 : "1/2-1/2".equals(r.result) ? 1 : -1;
                if (score < 0) throw new IOException("Incomplete");
                Row w = table[pair.white], b = table[pair.black];
                w.white++;
                b.black++;
                w.points2 += score;
                b.points2 += 2 - score;
                if (score == 2) {
                    w.wins++;
                    b.losses++;
                } else if (score == 0) {
                    b.wins++;
                    w.losses++;
                } else {
                    w.draws++;
                    b.draws++;
                }
                // Rejected games stay at -1 and are left out of the tiebreaks below.
                result[g - 1] = score;
                done++;
            } catch (Exception e) {
                bad++;
            }
        }
        // Buchholz and Sonneborn-Berger from final points, kept in half and quarter units
        for (int g = 0; g < result.length; g++) if (result[g] >= 0) {
            Pair pair = schedule.get(g);
            Row w = table[pair.white], b = table[pair.black];
            // Example: a win over an opponent who ends on 3 points (points2 = 6) adds 6 to bh2
            // (3.0) and 2 * 6 = 12 to sb4 (3.00), while a draw adds 6 to sb4 (1.50). Each game
            // counts on its own, so meeting someone twice adds their points twice.
            w.bh2 += b.points2;
            b.bh2 += w.points2;
            w.sb4 += result[g] * b.points2;
            b.sb4 += (2 - result[g]) * w.points2;
        }
        List<Row> rows = new ArrayList<>(Arrays.asList(table));
        // Descending by points, then Sonneborn-Berger, then Buchholz, with the lower player index
        // breaking any remaining tie so the order is fixed.
        rows.sort(Comparator.comparingInt((Row r) -> r.points2).reversed()
                .thenComparing(Comparator.comparingInt((Row r) -> r.sb4).reversed())
                .thenComparing(Comparator.comparingInt((Row r) -> r.bh2).reversed())
                .thenComparingInt(r -> r.player));
        return new Standings(rows, done, bad);
    }

    public String encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            // decode requires this leading version number and reads the fields in exactly this
            // order.
            o.writeInt(1);
            o.writeUTF(id);
            o.writeUTF(name);
            o.writeInt(gamesPerPair);
            o.writeInt(players.size());
            for (Player p : players) {
                o.writeUTF(p.id);
                o.writeUTF(p.name);
                o.writeUTF(p.book.mode);
                o.writeUTF(p.book.file);
                o.writeInt(p.book.depth);
                o.writeBoolean(p.book.best);
                o.writeInt(p.profile.size());
                for (Map.Entry<String, String> e : p.profile.entrySet()) {
                    o.writeUTF(e.getKey());
                    o.writeUTF(e.getValue());
                }
            }
            o.close();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            // writeUTF throws UTFDataFormatException, an IOException, for any string encoding to
            // more than 65535 bytes, and it surfaces here.
            throw new IllegalStateException(e);
        }
    }

    public static Tournament decode(String text) {
        // The length cap bounds memory before Base64 decoding.
        if (text == null || text.isEmpty() || text.length() > 4_000_000) return null;
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            if (in.readInt() != 1) return null;
            String id = in.readUTF(), name = in.readUTF();
            int games = in.readInt(), players = in.readInt();
            // Counts are checked before their loops so corrupt data cannot drive endless reads; a
            // profile holds at most 1000 entries, and a repeated key keeps its last value.
            if (players < 2 || players > MAX_PLAYERS) return null;
            List<Player> list = new ArrayList<>();
            for (int i = 0; i < players; i++) {
                String pid = in.readUTF(), pname = in.readUTF();
                BookSettings book = new BookSettings(in.readUTF(), in.readUTF(),
                        in.readInt(), in.readBoolean());
                int n = in.readInt();
                if (n < 0 || n > 1000) return null;
                Map<String, String> profile = new LinkedHashMap<>();
                for (int j = 0; j < n; j++) profile.put(in.readUTF(), in.readUTF());
                list.add(new Player(pid, pname, profile, book));
            }
            // Trailing bytes make the string invalid. The constructor then re-checks id, name,
            // game count and duplicate ids, and its exception, like any read or Base64 error,
            // becomes null.
            return in.read() == -1 ? new Tournament(id, name, list, games) : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
