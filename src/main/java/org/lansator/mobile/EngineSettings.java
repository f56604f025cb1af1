/*
 * Holds engine options, clamped into range at construction, and turns them into UCI setoption
 * commands, one line per option plus one weight line for each move in ROOTS. Instances cannot
 * change after construction: the weight array is copied in, and withPonder builds a new object.
 */
package org.lansator.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class EngineSettings {
    public static final List<String> ROOTS = Collections.unmodifiableList(Arrays.asList(
            "e4", "d4", "c4", "Nf3", "e3", "d3", "c3", "b3", "Nc3"));

    public final int threads;
    public final int hash;
    public final boolean ponder;
    public final boolean book;
    public final boolean avoidRepetition;
    public final boolean rootMix;
    private final int[] weights;

    public EngineSettings(int threads, int hash, boolean ponder, boolean book,
            boolean avoidRepetition, boolean rootMix, int[] weights) {
        // Weights are matched by index to ROOTS, so exactly nine are required.
        if (weights.length != ROOTS.size()) throw new IllegalArgumentException("Nine weights required");
        // Threads are clamped to 1–16 and hash to 16–1024, e.g. hash 4096 becomes 1024 and threads
        // 0 becomes 1; each weight is later clamped to 0–100.
        this.threads = Math.max(1, Math.min(16, threads));
        this.hash = Math.max(16, Math.min(1024, hash));
        this.ponder = ponder;
        this.book = book;
        this.avoidRepetition = avoidRepetition;
        this.rootMix = rootMix;
        // Cloned so that later changes to the caller's array do not reach this instance.
        this.weights = weights.clone();
        for (int index = 0; index < this.weights.length; ++index) {
            this.weights[index] = Math.max(0, Math.min(100, this.weights[index]));
        }
    }

    public static EngineSettings defaults() {
        int[] equal = new int[9];
        Arrays.fill(equal, 100);
        return new EngineSettings(2, 128, true, true, true, true, equal);
    }

    public EngineSettings withPonder(boolean enabled) {
        return new EngineSettings(threads, hash, enabled, book, avoidRepetition, rootMix, weights);
    }

    public int weight(int index) { return weights[index]; }

    /**
     * Commands come in a fixed order: Threads, Hash, Ponder, the three ChessDB flags, then one
     * weight per root move in ROOTS order; booleans print as "true" or "false".
     */
    public List<String> commands() {
        ArrayList<String> result = new ArrayList<>();
        result.add("setoption name Threads value " + threads);
        result.add("setoption name Hash value " + hash);
        result.add("setoption name Ponder value " + ponder);
        result.add("setoption name ChessDB Book value " + book);
        result.add("setoption name ChessDB Avoid Repetition value " + avoidRepetition);
        result.add("setoption name ChessDB White Root Mix value " + rootMix);
        for (int index = 0; index < ROOTS.size(); ++index) {
            // e.g. the defaults produce "setoption name ChessDB Root Nf3 Weight value 100".
            result.add("setoption name ChessDB Root " + ROOTS.get(index) + " Weight value " + weights[index]);
        }
        return result;
    }
}
