/*
 * Defers a ponder search. It captures the side that just moved, the search ticket, the timing
 * mode, the history, both clocks and increments, the fixed time and the predicted move. run then
 * hands them all to MainActivity.ponder.
 */
package org.lansator.mobile;

/**
 * A Runnable that holds the ponder inputs (side, search ticket, position, both clocks and
 * increments, fixed move time and ponder move) and passes them unchanged to the activity method.
 */
public final class PonderTask implements Runnable {
    public final MainActivity activity;
    public final boolean justMovedWhite;
    public final long searchTicket;
    public final boolean timedPonder;
    public final String ponderHistory;
    public final long whiteRemaining;
    public final long blackRemaining;
    public final long whiteIncrement;
    public final long blackIncrement;
    public final int fixedPonderMillis;
    /**
     * Stored as given, with no null or format check here.
     */
    public final String ponderMove;

    /**
     * Keeps only references and primitives. Because every field is final, the task carries a
     * snapshot of the clocks as they were when it was built.
     */
    public PonderTask(MainActivity activity,
                      boolean justMovedWhite,
                      long searchTicket,
                      boolean timedPonder,
                      String ponderHistory,
                      long whiteRemaining,
                      long blackRemaining,
                      long whiteIncrement,
                      long blackIncrement,
                      int fixedPonderMillis,
                      String ponderMove) {
        this.activity = activity;
        this.justMovedWhite = justMovedWhite;
        this.searchTicket = searchTicket;
        this.timedPonder = timedPonder;
        this.ponderHistory = ponderHistory;
        this.whiteRemaining = whiteRemaining;
        this.blackRemaining = blackRemaining;
        this.whiteIncrement = whiteIncrement;
        this.blackIncrement = blackIncrement;
        this.fixedPonderMillis = fixedPonderMillis;
        this.ponderMove = ponderMove;
    }

    @Override
    public final void run() {
        // Arguments are passed in field declaration order, and running the task again repeats the
        // identical call with the same ticket.
        activity.ponder(
                this.justMovedWhite, this.searchTicket, this.timedPonder, this.ponderHistory,
                this.whiteRemaining, this.blackRemaining, this.whiteIncrement, this.blackIncrement,
                this.fixedPonderMillis, this.ponderMove);
    }

}
