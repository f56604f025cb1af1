/*
 * Builds display text for a per-move clock: a time string and a caption, both chosen from timed
 * mode and whichever of the remaining and last-move durations is present, where a negative value
 * means absent.
 */
package org.lansator.mobile;

import java.util.Locale;

public final class ClockPresentation {
    public static String seconds(long milliseconds) {
        // Clamps negatives to zero and uses Locale.ROOT so the decimal separator is always '.',
        // e.g. 1234 gives "1.2 s".
        return String.format(Locale.ROOT, "%.1f s", Math.max(0L, milliseconds) / 1000.0);
    }

    public static String fixedTime(boolean timedMode, int perMoveMilliseconds,
            long remainingMilliseconds, long lastMoveMilliseconds) {
        if (!timedMode) return "Untimed";
        // Prefers the live remaining time, then the last move's time, then the configured per-move
        // limit.
        if (remainingMilliseconds >= 0) return seconds(remainingMilliseconds);
        if (lastMoveMilliseconds >= 0) return seconds(lastMoveMilliseconds);
        return seconds(perMoveMilliseconds);
    }

    public static String fixedCaption(boolean timedMode, int perMoveMilliseconds,
            long remainingMilliseconds, long lastMoveMilliseconds) {
        if (!timedMode) return "Human \u2022 no clock";
        if (remainingMilliseconds >= 0) {
            return "Thinking \u2022 " + seconds(perMoveMilliseconds) + "/move";
        }
        if (lastMoveMilliseconds >= 0) {
            return "Last move \u2022 " + seconds(perMoveMilliseconds) + "/move";
        }
        return "Per move \u2022 no game clock";
    }

    private ClockPresentation() {}
}
