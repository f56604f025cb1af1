package org.lansator.mobile;

/**
 * A Runnable that holds the inputs of one engine move and passes them unchanged to the activity
 * method when run. The values are fixed when the task is built.
 */
public final class EngineMoveTask implements Runnable {
    public final MainActivity activity;
    public final long startedAt;
    public final String uci;
    public final PolyglotBook.Choice choice;
    public final long timeLeft;
    public final BookSettings settings;
    public final boolean isPonder;
    public final boolean isHuman;

    public EngineMoveTask(MainActivity activity,
                          long startedAt,
                          String uci,
                          PolyglotBook.Choice choice,
                          long timeLeft,
                          BookSettings settings,
                          boolean isPonder,
                          boolean isHuman) {
        this.activity = activity;
        this.startedAt = startedAt;
        this.uci = uci;
        this.choice = choice;
        this.timeLeft = timeLeft;
        this.settings = settings;
        this.isPonder = isPonder;
        this.isHuman = isHuman;
    }

    @Override
    public final void run() {
        activity.handleBookChoice(
                this.startedAt, this.uci, this.choice, this.timeLeft, this.settings,
                this.isPonder, this.isHuman);
    }

}
