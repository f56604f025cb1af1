/*
 * Formats moves as a fixed-width table, using padded columns 5 and 8 wide.
 */
package org.lansator.mobile;

import java.util.List;

final class MoveNotation {
    static String heading() {
        return String.format(java.util.Locale.ROOT, "%-5s %-8s %s", "No.", "White", "Black");
    }

    static String rows(List<String> moves) {
        if (moves.isEmpty()) return "No moves yet";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < moves.size(); i += 2) {
            if (i > 0) out.append('\n');
            // Pairs moves two per row. An odd count leaves Black blank: ["e4","e5","Nf3"] gives a
            // second row of "2." and "Nf3".
            out.append(String.format(java.util.Locale.ROOT, "%-5s %-8s %s", (i / 2 + 1) + ".",
                    moves.get(i), i + 1 < moves.size() ? moves.get(i + 1) : ""));
        }
        return out.toString();
    }
}
