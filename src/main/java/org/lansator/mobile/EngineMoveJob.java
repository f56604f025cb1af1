package org.lansator.mobile;

import java.util.Map;

/**
 * A Runnable that holds the full inputs of an engine move: book settings, position, clocks,
 * increments and depth. run passes them unchanged to the activity method.
 */
public final class EngineMoveJob implements Runnable {
    public final MainActivity activity;
    public final BookSettings settings;
    public final ChessPosition position;
    public final long startedAt;
    public final String moveUci;
    public final boolean isHumanTurn;
    public final boolean useBook;
    /**
     * The reference to the map is stored, so changes made to the map before run are what run sees.
     */
    public final Map options;
    public final boolean resigned;
    public final String fen;
    public final boolean ponder;
    public final long wtime;
    public final long btime;
    public final long winc;
    public final long binc;
    public final int depth;

    public EngineMoveJob(MainActivity activity,
                         BookSettings settings,
                         ChessPosition position,
                         long startedAt,
                         String moveUci,
                         boolean isHumanTurn,
                         boolean useBook,
                         Map options,
                         boolean resigned,
                         String fen,
                         boolean ponder,
                         long wtime,
                         long btime,
                         long winc,
                         long binc,
                         int depth) {
        this.activity = activity;
        this.settings = settings;
        this.position = position;
        this.startedAt = startedAt;
        this.moveUci = moveUci;
        this.isHumanTurn = isHumanTurn;
        this.useBook = useBook;
        this.options = options;
        this.resigned = resigned;
        this.fen = fen;
        this.ponder = ponder;
        this.wtime = wtime;
        this.btime = btime;
        this.winc = winc;
        this.binc = binc;
        this.depth = depth;
    }

    @Override
    public final void run() {
        activity.handleEngineSearch(
                this.settings, this.position, this.startedAt, this.moveUci, this.isHumanTurn,
                this.useBook, this.options, this.resigned, this.fen, this.ponder, this.wtime,
                this.btime, this.winc, this.binc, this.depth);
    }

}
