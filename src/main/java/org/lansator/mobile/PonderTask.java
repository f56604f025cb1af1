package org.lansator.mobile;

/**
 * A Runnable that holds the ponder inputs (side, time limit, position, both clocks and increments,
 * depth and best move) and passes them unchanged to the activity method.
 */
public final class PonderTask implements Runnable {
    public final MainActivity activity;
    public final boolean isWhite;
    public final long timeLimit;
    public final boolean ponderEnabled;
    public final String fen;
    public final long wtime;
    public final long btime;
    public final long winc;
    public final long binc;
    public final int depth;
    public final String bestMove;

    public PonderTask(MainActivity activity,
                      boolean isWhite,
                      long timeLimit,
                      boolean ponderEnabled,
                      String fen,
                      long wtime,
                      long btime,
                      long winc,
                      long binc,
                      int depth,
                      String bestMove) {
        this.activity = activity;
        this.isWhite = isWhite;
        this.timeLimit = timeLimit;
        this.ponderEnabled = ponderEnabled;
        this.fen = fen;
        this.wtime = wtime;
        this.btime = btime;
        this.winc = winc;
        this.binc = binc;
        this.depth = depth;
        this.bestMove = bestMove;
    }

    @Override
    public final void run() {
        activity.ponder(
                this.isWhite, this.timeLimit, this.ponderEnabled, this.fen, this.wtime, this.btime,
                this.winc, this.binc, this.depth, this.bestMove);
    }

}
