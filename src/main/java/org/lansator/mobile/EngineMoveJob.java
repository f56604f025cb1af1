/*
 * Defers an engine search until an executor or handler runs it. The constructor captures every
 * input at build time. run then forwards all fifteen values, in declaration order, to
 * MainActivity.handleEngineSearch. The job makes no decisions of its own.
 */
package org.lansator.mobile;

import java.util.Map;

/**
 * A Runnable that holds the full inputs of an engine move: book settings, position, clocks,
 * increments and fixed move time. run passes them unchanged to the activity method.
 */
public final class EngineMoveJob implements Runnable {
    public final MainActivity activity;
    public final BookSettings book;
    public final ChessPosition bookPosition;
    public final long searchTicket;
    public final String history;
    public final boolean timed;
    public final boolean engineWhite;
    /**
     * Only the reference is stored, not a copy. Any change made to this map after construction is
     * seen when run executes.
     */
    public final Map<String, String> options;
    public final boolean tablebases;
    public final String engineId;
    public final boolean play;
    public final long whiteTime;
    public final long blackTime;
    public final long whiteIncrement;
    public final long blackIncrement;
    public final int fixedSearchMillis;

    /**
     * Does no validation. Null book, position, history, options or engine ID values are stored as
     * given, and any handling of them is left to handleEngineSearch.
     */
    public EngineMoveJob(MainActivity activity,
                         BookSettings book,
                         ChessPosition bookPosition,
                         long searchTicket,
                         String history,
                         boolean timed,
                         boolean engineWhite,
                         Map<String, String> options,
                         boolean tablebases,
                         String engineId,
                         boolean play,
                         long whiteTime,
                         long blackTime,
                         long whiteIncrement,
                         long blackIncrement,
                         int fixedSearchMillis) {
        this.activity = activity;
        this.book = book;
        this.bookPosition = bookPosition;
        this.searchTicket = searchTicket;
        this.history = history;
        this.timed = timed;
        this.engineWhite = engineWhite;
        this.options = options;
        this.tablebases = tablebases;
        this.engineId = engineId;
        this.play = play;
        this.whiteTime = whiteTime;
        this.blackTime = blackTime;
        this.whiteIncrement = whiteIncrement;
        this.blackIncrement = blackIncrement;
        this.fixedSearchMillis = fixedSearchMillis;
    }

    /**
     * Repeated runs send identical arguments, because every field is final. The same searchTicket
     * is passed each time.
     */
    @Override
    public final void run() {
        activity.handleEngineSearch(
                this.book, this.bookPosition, this.searchTicket, this.history, this.timed,
                this.engineWhite, this.options, this.tablebases, this.engineId, this.play,
                this.whiteTime, this.blackTime, this.whiteIncrement, this.blackIncrement,
                this.fixedSearchMillis);
    }

}
