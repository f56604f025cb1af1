/*
 * A chess clock with a separate base time and increment per side, all in milliseconds. Only the
 * running side's stored time goes stale: remaining subtracts the time elapsed since start, and
 * pause writes that into both stored values. move pauses the clock, checks that the mover still
 * had time, adds the mover's increment and can start the opponent's clock. A zero base for both
 * sides means untimed, so start does nothing and move always succeeds. Snapshots encode remaining
 * times as "white,black", and restoring leaves the clock stopped.
 */
package org.lansator.mobile;

import java.util.Locale;

public final class GameClock {
    public final long whiteBase;
    public final long whiteIncrement;
    private final long blackBase;
    private final long blackIncrement;
    private long white;
    private long black;
    private boolean whiteTurn;
    private long since;
    private boolean running;

    public GameClock(long baseMillis, long incrementMillis) {
        this(baseMillis, baseMillis, incrementMillis, incrementMillis);
    }

    public GameClock(long whiteBaseMillis, long blackBaseMillis, long whiteIncrementMillis, long blackIncrementMillis) {
        // Both bases must be zero or both positive; a timed side against an untimed one is
        // rejected.
        if (whiteBaseMillis < 0 || blackBaseMillis < 0 || whiteIncrementMillis < 0 || blackIncrementMillis < 0
                || (whiteBaseMillis == 0) != (blackBaseMillis == 0)) throw new IllegalArgumentException();
        whiteBase = whiteBaseMillis; whiteIncrement = whiteIncrementMillis;
        blackBase = blackBaseMillis; blackIncrement = blackIncrementMillis;
        white = whiteBaseMillis; black = blackBaseMillis;
    }

    public static GameClock forMode(String mode, long standardMillis, long standardIncrement,
            long customWhiteMillis, long customWhiteIncrement, long customBlackMillis, long customBlackIncrement) {
        // With both custom times set, mode "BLACK" swaps the custom values, so White gets the
        // custom black settings; any other mode, or a missing custom time, gives both sides the
        // standard control.
        if (customWhiteMillis > 0 && customBlackMillis > 0 && mode.equals("WHITE"))
            return new GameClock(customWhiteMillis, customBlackMillis, customWhiteIncrement, customBlackIncrement);
        if (customWhiteMillis > 0 && customBlackMillis > 0 && mode.equals("BLACK"))
            return new GameClock(customBlackMillis, customWhiteMillis, customBlackIncrement, customWhiteIncrement);
        return new GameClock(standardMillis, standardIncrement);
    }

    public long initial(boolean whiteSide) { return whiteSide ? whiteBase : blackBase; }
    public long increment(boolean whiteSide) { return whiteSide ? whiteIncrement : blackIncrement; }
    public boolean asymmetric() { return whiteBase != blackBase || whiteIncrement != blackIncrement; }
    /**
     * Minutes and whole seconds, e.g. 300000 ms with a 2000 ms increment gives "5+2"; pgnControl
     * uses seconds instead, giving "300+2".
     */
    public String control(boolean whiteSide) { return initial(whiteSide) / 60_000 + "+" + (increment(whiteSide) / 1000); }
    public String pgnControl(boolean whiteSide) { return (initial(whiteSide) / 1000) + "+" + (increment(whiteSide) / 1000); }
    /**
     * "-" when untimed and "?" when the sides differ, in which case pgnExtraTags carries each
     * side's control.
     */
    public String pgnTimeControl() { return !timed() ? "-" : asymmetric() ? "?" : pgnControl(true); }
    public String pgnExtraTags() {
        return asymmetric() ? "\n[PEWWhiteTimeControl \"" + pgnControl(true) + "\"]\n[PEWBlackTimeControl \"" + pgnControl(false) + "\"]" : "";
    }

    public boolean timed() { return whiteBase > 0; }
    public boolean running() { return running; }

    public long remaining(boolean whiteSide, long nowMillis) {
        long stored = whiteSide ? white : black;
        // A side whose clock is not ticking reports its stored time; a now earlier than since
        // counts as zero elapsed.
        if (!running || whiteSide != whiteTurn) return Math.max(0, stored);
        return Math.max(0, stored - Math.max(0, nowMillis - since));
    }

    public void start(boolean whiteTurn, long nowMillis) {
        if (!timed() || running) return;
        this.whiteTurn = whiteTurn; since = nowMillis; running = true;
    }

    public void pause(long nowMillis) {
        if (!running) return;
        white = remaining(true, nowMillis);
        black = remaining(false, nowMillis);
        running = false;
    }

    public boolean flag(long nowMillis) { return timed() && running && remaining(whiteTurn, nowMillis) == 0; }

    /**
     * Returns false if the mover's time had run out by nowMillis; the clock is then left paused
     * and no increment is added.
     */
    public boolean move(boolean whiteSide, long nowMillis, boolean continuePlay) {
        if (!timed()) return true;
        pause(nowMillis);
        long stored = whiteSide ? white : black;
        if (stored <= 0) return false;
        if (whiteSide) white += whiteIncrement; else black += blackIncrement;
        // When continuePlay is false, the clock stays stopped after the increment.
        if (continuePlay) start(!whiteSide, nowMillis);
        return true;
    }

    public void restore(long whiteMillis, long blackMillis) {
        running = false;
        white = Math.max(0, whiteMillis); black = Math.max(0, blackMillis);
    }

    public String snapshot(long nowMillis) { return remaining(true, nowMillis) + "," + remaining(false, nowMillis); }

    public void restore(String encoded) {
        String[] field = encoded.split(",");
        if (field.length != 2) throw new IllegalArgumentException("clock snapshot");
        restore(Long.parseLong(field[0]), Long.parseLong(field[1]));
    }

    public static String format(long milliseconds) {
        // Rounds up to whole seconds for the m:ss form, while under 10 s it shows truncated tenths
        // instead, e.g. 9870 ms gives "9.8" and 65001 ms gives "1:06".
        long totalSeconds = (Math.max(0, milliseconds) + 999) / 1000;
        if (milliseconds < 10_000) return String.format(Locale.ROOT, "%d.%d", milliseconds / 1000, milliseconds % 1000 / 100);
        return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
