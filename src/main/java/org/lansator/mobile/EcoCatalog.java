/*
 * Loads a tab-separated table that maps position keys to opening codes and names, then classifies
 * a game by the last listed position among its positions 1 to 60. Any malformed row or repeated
 * key aborts construction with an IOException, so a built catalog holds only rows that passed the
 * checks.
 */
package org.lansator.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EcoCatalog {
    private final Map<String, Entry> rows = new HashMap<>();

    public EcoCatalog(InputStream raw) throws IOException {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
            String line;
            while ((line = input.readLine()) != null) {
                // The limit of 4 keeps any further tabs inside the name field; the fields are key,
                // code, extended code (which may be empty) and name.
                String[] field = line.split("\t", 4);
                // The code must be a letter from A to E plus two digits; a non-empty extended code
                // must begin with that code and add a lowercase letter and an optional digit 1–4,
                // e.g. "C20" with "C20a2".
                if (field.length != 4 || !field[1].matches("[A-E][0-9]{2}")
                        || (!field[2].isEmpty() && (!field[2].startsWith(field[1]) || !field[2].matches("[A-E][0-9]{2}[a-z][1-4]?")))) {
                    throw new IOException("Invalid ECO row");
                }
                // put returns the previous entry when the key is already present, and that is
                // treated as an error rather than a silent replacement.
                if (rows.put(field[0], new Entry(field[1], field[2], field[3])) != null) {
                    throw new IOException("Duplicate ECO position");
                }
            }
        }
    }

    public int size() { return rows.size(); }

    public Entry lookup(ChessPosition position) {
        return rows.get(ChessGame.positionKey(position));
    }

    public Entry classify(ChessGame game) {
        List<ChessPosition> history = game.positions();
        Entry best = null;
        // Starts at index 1, so history entry 0 is never looked up, and stops after index 60;
        // later matches overwrite earlier ones, so the deepest listed position wins, and the
        // result is null if none match.
        for (int index = 1; index < history.size() && index <= 60; ++index) {
            Entry next = lookup(history.get(index));
            if (next != null) best = next;
        }
        return best;
    }

    public static final class Entry {
        public final String eco;
        public final String extended;
        public final String name;

        Entry(String eco, String extended, String name) {
            this.eco = eco;
            this.extended = extended;
            this.name = name;
        }

        public String label() {
            return eco + (extended.isEmpty() ? "" : " (" + extended + ")") + " • " + name;
        }
    }
}
