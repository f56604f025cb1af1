/*
 * Defers the handling of an opening-book move. It captures the search ticket, move history, chosen
 * book entry, delay, book settings, timing flag and engine side. run forwards these unchanged to
 * MainActivity.handleBookChoice.
 */
package org.lansator.mobile;

public final class EngineMoveTask implements Runnable {
    public final MainActivity activity;
    public final long searchTicket;
    public final String history;
    public final PolyglotBook.Choice choice;
    public final long delay;
    public final BookSettings book;
    public final boolean timed;
    public final boolean engineWhite;

    public EngineMoveTask(MainActivity activity,
                          long searchTicket,
                          String history,
                          PolyglotBook.Choice choice,
                          long delay,
                          BookSettings book,
                          boolean timed,
                          boolean engineWhite) {
        this.activity = activity;
        this.searchTicket = searchTicket;
        this.history = history;
        this.choice = choice;
        this.delay = delay;
        this.book = book;
        this.timed = timed;
        this.engineWhite = engineWhite;
    }

    @Override
    public final void run() {
        // The argument order (ticket, history, choice, delay, book, timed, engineWhite) differs
        // from EngineMoveJob's, so check it against the callee when editing.
        activity.handleBookChoice(
                this.searchTicket, this.history, this.choice, this.delay, this.book,
                this.timed, this.engineWhite);
    }

}
