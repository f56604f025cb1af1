/*
 * Tracks which optional engines are hidden, each keyed by an identity of the form "package:name".
 * The built-in engine and identities not in that form can never be hidden.
 */
package org.lansator.mobile;

import java.util.HashSet;
import java.util.Set;

final class EngineVisibility {
    static final String BUILTIN = "builtin";

    static boolean optional(String identity) {
        return identity != null && !identity.equals(BUILTIN)
                && identity.matches("[A-Za-z0-9_.]+:[A-Za-z0-9_.-]+");
    }

    static boolean hidden(Set<String> hidden, String identity) {
        return optional(identity) && hidden.contains(identity);
    }

    static Set<String> changed(Set<String> current, String identity, boolean hidden) {
        Set<String> result = new HashSet<>(current);
        // The built-in identity is always stripped, even when present in the input; the input set
        // itself is left unchanged.
        result.remove(BUILTIN);
        if (optional(identity)) {
            if (hidden) result.add(identity);
            else result.remove(identity);
        }
        return result;
    }

    static String packageName(String identity) {
        // e.g. "a.b:c" gives "a.b"; non-optional identities give "".
        return optional(identity) ? identity.substring(0, identity.indexOf(':')) : "";
    }

    private EngineVisibility() {
    }
}
