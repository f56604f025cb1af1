/*
 * Groups file sources by base name so that the three files sharing a stem with the extensions
 * .ctg, .ctb and .cto are collected together. add files each accepted name under its lowercased
 * stem, and list returns the groups in stem order. Each group reports what is missing or
 * duplicated, and only a complete group hands back its three sources, in the fixed extension
 * order. Names with another extension, with no dot or with a leading dot are dropped without
 * error.
 */
package org.lansator.mobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class CtgTriplets<T> {
    private static final List<String> EXTENSIONS = Arrays.asList("ctg", "ctb", "cto");
    private final Map<String, Group<T>> groups = new TreeMap<>();

    void add(String name, T source) {
        if (name == null || source == null) return;
        int point = name.lastIndexOf('.');
        // point < 1 rejects names with no dot, and names like ".ctg" whose stem would be empty.
        if (point < 1) return;
        String key = name.substring(0, point);
        String extension = name.substring(point + 1).toLowerCase(Locale.ROOT);
        if (!EXTENSIONS.contains(extension)) return;
        // The key is lowercased so "Book.CTG" and "book.ctb" land in one group, while the group
        // keeps the stem casing of the first name seen for it.
        Group<T> group = groups.computeIfAbsent(key.toLowerCase(Locale.ROOT), ignored -> new Group<>(key));
        // A second file for the same extension does not replace the first; the extension is
        // recorded as a duplicate instead, which leaves the group incomplete from then on.
        if (group.components.containsKey(extension)) {
            group.duplicates.add("." + extension);
            return;
        }
        group.components.put(extension, source);
    }

    List<Group<T>> list() {
        return new ArrayList<>(groups.values());
    }

    static final class Group<T> {
        final String stem;
        private final Map<String, T> components = new HashMap<>();
        private final Set<String> duplicates = new TreeSet<>();

        Group(String stem) {
            this.stem = stem;
        }

        /**
         * Lists absent extensions in EXTENSIONS order, e.g. with only .ctg present this gives
         * ".ctb, .cto"; it is empty when all three exist.
         */
        String missing() {
            List<String> missing = new ArrayList<>();
            for (String extension : EXTENSIONS) {
                if (!components.containsKey(extension)) missing.add("." + extension);
            }
            return String.join(", ", missing);
        }

        boolean complete() {
            return components.size() == EXTENSIONS.size() && duplicates.isEmpty();
        }

        /**
         * Duplicates are reported ahead of missing files; the result is empty when the group is
         * complete.
         */
        String problem() {
            if (!duplicates.isEmpty()) return "Ambiguous duplicate file extensions: " + String.join(", ", duplicates);
            String missing = missing();
            return missing.isEmpty() ? "" : "Missing " + missing;
        }

        String label() {
            return stem + (complete() ? "  •  3 files" : "  •  " + problem());
        }

        /**
         * The returned order follows EXTENSIONS, so it is always ctg, ctb, cto.
         */
        List<T> files() throws IOException {
            if (!complete()) throw new IOException(stem + ": " + problem());
            List<T> sources = new ArrayList<>();
            for (String extension : EXTENSIONS) sources.add(components.get(extension));
            return sources;
        }
    }
}
