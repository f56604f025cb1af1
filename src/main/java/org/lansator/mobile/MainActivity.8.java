package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class MainActivity extends Activity {
    ChessGame game = new ChessGame();
    BoardView board; TextView status, turnLabel; SharedPreferences prefs;
    Button undo;
    boolean flipped = false;
    private BoardPalette boardPalette = BoardPalette.TEAL;
    private Button modeButton, timeButton, startPause, retry;
    private TextView engineInfo, enginePair;
    private volatile UciEngine diagnosticEngine;
    private volatile UciEngine optionProbe;
    private AlertDialog optionDialog;
    private Tournament tournament, lastTournament;
    private SyzygyStore tbStore;
    private String liveEval = "";
    private String displayedHistory = null;
    private final ArrayList<MoveTelemetry> moveTelemetry = new ArrayList<>();
    private int reviewPly = -1;
    private boolean inlineDetails = true;
    private String mode = "LOCAL";
    private int millis = 1500;
    private boolean active = false, engineBusy = false, engineFailed = false;
    private String engineDetail = "Engine ready";
    private String ponderDetail = "";
    private Map<String, String> whiteProfile = new LinkedHashMap<>();
    private Map<String, String> blackProfile = new LinkedHashMap<>();
    private volatile boolean settingsBusy = false;
    private boolean bookBusy = false;
    private BookSettings whiteBook = new BookSettings("ENGINE", "", 20, false);
    private BookSettings blackBook = whiteBook;
    private String ecoHistory = null;
    private String gameId = "", gameDate = "";
    private String matchId = "", matchA = "", matchB = "";
    private int matchRounds = 0, matchRound = 0;
    private boolean autoNext = false;
    private boolean pgnSaved = false;
    private String pgnError = "";
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();
    private boolean tbEnabled = true;
    private boolean tbBusy = false;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicLong ticket = new AtomicLong();
    private final UciEngine[] engines = new UciEngine[2];
    private String whiteEngineId = "builtin", blackEngineId = "builtin";
    private String whiteEngineName = "Stockfish ChessDB R1", blackEngineName = "Stockfish ChessDB R1";
    private OexEngines oex;
    private long baseMillis = 0L, incrementMillis = 0L;
    private long humanBaseMillis = 0L, humanIncrementMillis = 0L;
    private long opponentBaseMillis = 0L, opponentIncrementMillis = 0L;
    private GameClock clock = new GameClock(0L, 0L);
    private final ArrayList<String> clockHistory = new ArrayList<>();
    private String externalResult = "";
    private boolean sessionRunning = true;
    private boolean sessionPreparing = false;
    private long fixedSearchStarted = -1;
    private long fixedLastWhite = -1, fixedLastBlack = -1;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            if (checkFlag()) refresh(); else updateClocks();
            timer.postDelayed(this, 100);
        }
    };
    private final Object engineLock = new Object();
    private boolean newEngineGame = true;

    private void customTime() {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(6), dp(20), dp(8));
        EditText minutes = numberSetting(form, "Minutes (1–120)", 5);
        EditText increment = numberSetting(form, "Increment seconds (0–60)", 0);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Custom time control")
            .setView(form).setNegativeButton("Cancel", null).setPositiveButton("Set", null).create();
        // The positive button's listener is replaced after show, so invalid input sets a field
        // error and keeps the dialog open instead of dismissing it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(choice -> {
            int base;
            int inc;
            try { base = Integer.parseInt(minutes.getText().toString()); if (base < 1 || base > 120) throw new NumberFormatException(); }
            catch (Exception e) { minutes.setError("1–120"); return; }
            try { inc = Integer.parseInt(increment.getText().toString()); if (inc < 0 || inc > 60) throw new NumberFormatException(); }
            catch (Exception e) { increment.setError("0–60"); return; }
            dialog.dismiss();
            confirmNew("Change time control", () -> {
                clearHumanTime();
                // Long arithmetic: 120 minutes gives 7,200,000 ms and 60 seconds gives 60,000 ms.
                baseMillis = base * 60_000L;
                incrementMillis = inc * 1000L;
                newGame();
            });
        }));
        dialog.show();
    }

    void newGame() {
        cancelEngine();
        // Match games get a repeatable id from the match id and round, for example "m_3". Other
        // games get a random UUID.
        gameId = matchActive() ? matchId + "_" + matchRound : UUID.randomUUID().toString();
        gameDate = MatchRecord.date();
        pgnSaved = false;
        pgnError = "";
        ecoHistory = null;
        game = new ChessGame();
        moveTelemetry.clear();
        reviewPly = -1;
        displayedHistory = null;
        clock = configuredClock();
        clockHistory.clear();
        // clockHistory always holds one snapshot more than the number of plies; this first entry
        // is the clock before any move.
        clockHistory.add(clock.snapshot(now()));
        externalResult = "";
        fixedLastWhite = -1;
        fixedLastBlack = -1;
        // Engine-managed games wait for Start; other games run at once.
        sessionRunning = !managed();
        fixedSearchStarted = -1;
        newEngineGame = true;
        engineFailed = false;
        engineDetail = "Engine ready";
        board.selected = -1;
        refresh();
    }

    private void undoMove() {
        if (reviewPly >= 0 || game.uci.isEmpty() || matchActive() || pgnSaved || !externalResult.isEmpty()) return;
        // With the human as Black, the single ply is the engine's opening move, and taking it back
        // would only give the move back to the engine.
        if (mode.equals("BLACK") && game.uci.size() == 1) return;
        if (managed()) pauseSession();
        else cancelEngine();
        // Against an engine, also take back the engine's reply so the human is to move again.
        boolean engineWasHalfmove = !mode.equals("LOCAL") && !mode.equals("EE") && !engineTurn();
        if (game.undo() && engineWasHalfmove && !game.uci.isEmpty()) game.undo();
        while (moveTelemetry.size() > game.uci.size()) moveTelemetry.remove(moveTelemetry.size() - 1);
        reviewPly = -1;
        while (clockHistory.size() > game.uci.size() + 1) clockHistory.remove(clockHistory.size() - 1);
        if (!clockHistory.isEmpty()) clock.restore(clockHistory.get(clockHistory.size() - 1));
        externalResult = "";
        fixedLastWhite = -1;
        fixedLastBlack = -1;
        newEngineGame = true;
        engineFailed = false;
        engineDetail = "Engine ready";
        board.selected = -1;
        refresh();
    }

    private void cancelEngine() {
        // Bumping the ticket invalidates every in-flight callback: each async result compares its
        // captured ticket with the current one and drops itself on a mismatch. Engines are closed
        // under engineLock so ensureEngine cannot store a new one into a slot at the same moment.
        ticket.incrementAndGet();
        synchronized (engineLock) {
            for (int i = 0; i < engines.length; i++) if (engines[i] != null) { engines[i].close(); engines[i] = null; }
        }
        engineBusy = false;
        sessionPreparing = false;
        fixedSearchStarted = -1;
        ponderDetail = "";
        liveEval = "";
    }

    private UciEngine ensureEngine(boolean white, long expectedTicket, Map<String, String> profile, boolean tablebases, String engineId, boolean play) throws Exception {
        int slot = white ? 0 : 1;
        UciEngine existing;
        // The ticket is checked under the lock both before and after the engine process is created
        // outside it. A cancel that lands while the process starts is caught by the second check,
        // which closes the new engine instead of leaving it in a slot.
        synchronized (engineLock) { if (ticket.get() != expectedTicket) throw new IOException("Cancelled"); existing = engines[slot]; }
        if (existing != null) return existing;
        OexEngines.Entry entry = oex.get(engineId);
        if (!entry.available()) throw new IOException(entry.reason + ": " + entry.name);
        String path = tbStore.path(tablebases);
        UciEngine created = new UciEngine(Arrays.asList(entry.path), getFilesDir());
        synchronized (engineLock) {
            if (ticket.get() != expectedTicket) { created.close(); throw new IOException("Cancelled"); }
            // The engine is stored before initializeProfile and newGame run, so a cancelEngine
            // during the slow setup can still find and close it.
            engines[slot] = created;
        }
        created.initializeProfile(profile, path, tablebases, play);
        created.newGame();
        return created;
    }

    private void startSession() {
        // autoNext is set even when the start is refused below, so a match keeps advancing once
        // the blocking state clears.
        if (matchActive()) autoNext = true;
        if (!active || tbBusy || settingsBusy || bookBusy || gameFinished() || sessionPreparing) return;
        if (!managed()) { sessionRunning = true; refresh(); return; }
        // Existing engines are closed first, so each session starts from freshly initialised
        // engines with the current profiles.
        cancelEngine();
        sessionPreparing = true;
        engineFailed = false;
        engineDetail = "Preparing engines…";
        long expectedTicket = ticket.incrementAndGet();
        boolean white = sideEngine(true), black = sideEngine(false);
        boolean tb = tbEnabled;
        String whiteId = whiteEngineId, blackId = blackEngineId;
        Map<String, String> whiteConfig = whiteBook.effective(whiteProfile), blackConfig = blackBook.effective(blackProfile);
        boolean play = !mode.equals("EE");
        refresh();
        worker.execute(() -> {
            try {
                if (white) ensureEngine(true, expectedTicket, whiteConfig, tb, whiteId, play);
                if (black) ensureEngine(false, expectedTicket, blackConfig, tb, blackId, play);
                runOnUiThread(() -> {
                    if (ticket.get() != expectedTicket || !active) return;
                    sessionPreparing = false;
                    sessionRunning = true;
                    newEngineGame = false;
                    // The clock only starts once every needed engine has been prepared, so setup
                    // time is not charged to either side.
                    clock.start(game.position().white, now());
                    engineDetail = "Ready";
                    refresh();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (ticket.get() == expectedTicket && active) {
                        // Closes any engine the worker already created before the failure.
                        cancelEngine();
                        autoNext = false;
                        sessionRunning = false;
                        engineFailed = true;
                        engineDetail = "Engine setup failed: " + e.getMessage();
                        refresh();
                    }
                });
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        boardPalette = BoardAppearance.get(this);
        active = true;
        // The callback is removed before posting so repeated resumes never run two tick loops. The
        // loop reposts itself every 100 ms until active is false.
        timer.removeCallbacks(clockTick);
        timer.post(clockTick);
        refresh();
        flushDatabase();
    }
    @Override protected void onPause() {
        active = false;
        timer.removeCallbacks(clockTick);
        if (optionDialog != null) optionDialog.dismiss();
        UciEngine probe = optionProbe;
        if (probe != null) probe.close();
        if (managed()) pauseSession();
        else cancelEngine();
        updateOpening();
        recordCompleted();
        // This save commits synchronously and throws if the write fails, so the failure can be
        // reported before the app goes to the background.
        try { saveGame(true); } catch (Exception e) { Toast.makeText(this, "Game state save failed", Toast.LENGTH_LONG).show(); }
        UciEngine diagnostic = diagnosticEngine;
        if (diagnostic != null) diagnostic.close();
        super.onPause();
    }
    @Override protected void onDestroy() {
        timer.removeCallbacks(clockTick);
        cancelEngine();
        // shutdownNow interrupts a search in progress. The database worker gets plain shutdown so
        // writes already queued still run.
        worker.shutdownNow();
        dbWorker.shutdown();
        super.onDestroy();
    }

    private void saveGame() { saveGame(false); }
    private void saveGame(boolean commitNow) {
        SharedPreferences.Editor ed = prefs.edit()
            .putString("moves", game.history())
            .putString("moveTelemetry", MoveTelemetry.encodeAll(moveTelemetry))
            .putBoolean("inlineDetails", inlineDetails)
            .putBoolean("flipped", flipped).putString("mode", mode).putInt("millis", millis)
            .putLong("baseMillis", baseMillis).putLong("incrementMillis", incrementMillis)
            .putLong("humanBaseMillis", humanBaseMillis).putLong("humanIncrementMillis", humanIncrementMillis)
            .putLong("opponentBaseMillis", opponentBaseMillis).putLong("opponentIncrementMillis", opponentIncrementMillis)
            .putString("clock", clock.snapshot(now()))
            .putString("clockHistory", String.join(";", clockHistory))
            .putString("timeResult", externalResult)
            .putLong("fixedLastWhite", fixedLastWhite).putLong("fixedLastBlack", fixedLastBlack)
            .putString("whiteEngineId", whiteEngineId).putString("blackEngineId", blackEngineId)
            .putString("whiteEngineName", whiteEngineName).putString("blackEngineName", blackEngineName)
            .putString("gameId", gameId).putString("gameDate", gameDate)
            .putString("matchId", matchId).putString("matchA", matchA).putString("matchB", matchB)
            .putInt("matchRounds", matchRounds).putInt("matchRound", matchRound);
        // Book and profile settings are not written while a tournament is active, so the stored
        // ones stay as they were.
        if (!tournamentActive()) { storeBook(ed, true, whiteBook); storeBook(ed, false, blackBook); }
        ed.putString("tournament", tournament == null ? "" : tournament.encode())
            .putString("lastTournament", lastTournament != null ? lastTournament.encode() : "");
        if (!tournamentActive()) {
            storeProfile(ed, true, whiteEngineId, whiteProfile);
            storeProfile(ed, false, blackEngineId, blackProfile);
        }
        ed.putBoolean("uci_profiles_migrated", true);
        if (commitNow) {
            if (!ed.commit()) {
                throw new IllegalStateException("Could not persist game");
            }
        } else {
            // apply() writes asynchronously and reports no failure; only the commitNow path
            // detects one.
            ed.apply();
        }
    }

    void refresh() {
        updateOpening();
        recordCompleted();
        updateMatchLabel();
        // The suffix is shown only for unfinished games. Preparing takes precedence over paused,
        // and paused over thinking.
        status.setText(gameStatus() + (gameFinished() ? "" : (sessionPreparing ? " • preparing" : (managed() && !sessionRunning ? " • paused" : (engineBusy ? " • thinking" : "")))));
        turnLabel.setText((reviewPly >= 0 ? "REVIEW " + viewPly() + "/" + game.uci.size() + " • " : "")
            + (flipped ? "BLACK SIDE" : "WHITE SIDE") + "  •  " + game.uci.size() + " plies  •  50-move: " + game.position().halfmove);
        updateNotation();
        updateResignButton();
        undo.setEnabled(reviewPly < 0 && !matchActive() && !pgnSaved && externalResult.isEmpty()
            && !game.uci.isEmpty() && !(mode.equals("BLACK") && game.uci.size() == 1)); undo.setAlpha(undo.isEnabled() ? 1F : .45F);
        modeButton.setText(modeLabel());
        timeButton.setText(clock.timed()
            ? (!humanExtraTime()
                ? clock.control(true)
                : "H " + clock.control(mode.equals("WHITE")) + " / E " + clock.control(mode.equals("BLACK")))
            : (millis % 1000 == 0 ? String.valueOf(millis / 1000) : String.format(Locale.US, "%.1f", millis / 1000.0)) + " s/move");
        timeButton.setEnabled(true);
        startPause.setText(matchActive() && gameFinished() && matchRound < matchRounds ? (autoNext ? "Pause match" : "Next game") : sessionPreparing ? "Cancel start" : sessionRunning ? "Pause" : "Start");
        startPause.setEnabled(!tbBusy && ((managed() && !gameFinished()) || (matchActive() && gameFinished() && pgnSaved && matchRound < matchRounds)));
        startPause.setAlpha(startPause.isEnabled() ? 1F : .45F);
        enginePair.setText(clock.timed()
            ? (humanExtraTime()
                ? "Human " + clock.control(mode.equals("WHITE")) + " • Engine " + clock.control(mode.equals("BLACK"))
                : ("Game clocks • " + (baseMillis / 60_000) + " min + " + (incrementMillis / 1000) + " sec"))
            : ("Fixed move time • " + ClockPresentation.seconds(millis) + "/move • no game clock"));
        updateClocks();
        engineInfo.setText(tbBusy ? engineDetail : (mode.equals("LOCAL") ? "Local two-player • engine idle" : engineDetail + ponderDetail));
        retry.setVisibility(engineFailed && !gameFinished() && engineTurn() && !managed() ? View.VISIBLE : View.GONE);
        board.invalidate();
        // Every refresh persists the game and may start an engine search, so state changes only
        // need to call refresh().
        saveGame();
        maybeEngineMove();
    }

    private void maybeEngineMove() {
        // A search starts only when no other work holds the board. engineFailed blocks retries
        // until the user acts.
        if (!active || tbBusy || settingsBusy || bookBusy || engineBusy || engineFailed || !sessionRunning || !engineTurn() || gameFinished()) return;
        if (checkFlag()) { refresh(); return; }
        engineBusy = true;
        liveEval = "";
        ponderDetail = "";
        boolean moverWhite = game.position().white;
        engineDetail = (moverWhite ? whiteEngineName : blackEngineName) + " • thinking…";
        engineInfo.setText(engineDetail);
        status.setText(gameStatus() + " • thinking");
        // Everything the worker needs is captured here on the UI thread (ticket, history, move
        // time, book, profile, clock readings). The search then runs against this snapshot even if
        // the settings change meanwhile.
        long expectedTicket = ticket.incrementAndGet();
        String movesAtStart = game.history();
        int millisAtStart = millis;
        BookSettings bookSettings = moverWhite ? whiteBook : blackBook;
        ChessPosition openingPosition = game.position();
        Map<String, String> profileAtStart = bookSettings.effective(moverWhite ? whiteProfile : blackProfile);
        boolean playAtStart = !mode.equals("EE");
        boolean tbAtStart = tbEnabled;
        boolean timedAtStart = clock.timed();
        long startedAt = now();
        long moverTicks = clock.remaining(true, startedAt);
        long waiterTicks = clock.remaining(false, startedAt);
        long whiteIncrement = clock.increment(true);
        long blackIncrement = clock.increment(false);
        String engineId = moverWhite ? whiteEngineId : blackEngineId;
        worker.execute(() -> {
            try {
                OpeningMove opening = bookSettings.pick(openingPosition, moverWhite,
                    (int) (Math.abs(expectedTicket) ^ game.history().hashCode()));
                if (opening != null) {
                    // The book move is checked against a position built from its own FEN. A
                    // rejection becomes an IOException, so it goes through finishEngineFailure
                    // like any engine error.
                    try { new ChessPosition(opening.fen).checkMove(opening.uci); }
                    catch (IllegalArgumentException e) { throw new IOException("Opening book rejected " + opening.uci + ": " + e.getMessage(), e); }
                    runOnUiThread(() -> {
                        if (ticket.get() != expectedTicket || !active) return;
                        engineBusy = false;
                        // The move is applied only if no move was made or undone since the search
                        // began. refresh() still runs either way so a new search can be scheduled.
                        if (game.history().equals(movesAtStart)) {
                            long now = now();
                            // The clock is charged before the move is applied. A flag fall ends
                            // the game instead of playing the move. In fixed-time mode a zero-cost
                            // LEGAL outcome stands in for the charge.
                            TimeOutcome result = timedAtStart
                                ? clock.charge(moverWhite, now, false)
                                : new TimeOutcome(TimeOutcome.Type.LEGAL, "", 0, 0, 0);
                            if (result.type == TimeOutcome.Type.TIME_LOSS) applyTimeOutcome(result);
                            else {
                                rememberFixedMinimum(moverWhite, result);
                                if (game.applyMove(opening.uci)) {
                                    moveTelemetry.add(MoveTelemetry.opening(opening.source));
                                    // This flag is read as firstGame by the next engine search for
                                    // this game.
                                    newEngineGame = true;
                                    clock.applyMove(moverWhite, now, result);
                                    clockHistory.add(clock.snapshot(now));
                                    status.setText("Opening book played");
                                }
                            }
                        }
                        refresh();
                    });
                    return;
                }
                UciEngine engine = ensureEngine(moverWhite, expectedTicket, profileAtStart, tbAtStart, engineId, playAtStart);
                boolean firstGame = newEngineGame;
                String result = engine.bestMove(movesAtStart, millisAtStart, moverTicks, waiterTicks, whiteIncrement, blackIncrement, command -> {
                    // Engine commands arrive on the worker thread, so the ticket and history are
                    // checked once before posting. They are checked again on the UI thread,
                    // because a cancel or undo can happen between the two.
                    if (ticket.get() == expectedTicket && active && workerPlayHistoryMatches(movesAtStart, command.sourceHistory())) {
                        runOnUiThread(() -> {
                            if (ticket.get() != expectedTicket
                                    || !active
                                    || !workerPlayHistoryMatches(movesAtStart, command.sourceHistory())) return;
                            try {
                                // The slot is read at delivery time and may already be null after
                                // a cancel.
                                UciEngine sender = engines[moverWhite ? 0 : 1];
                                if (sender != null) sender.sendCommand(command.text);
                            } catch (IOException ignored) {
                                // The engine may already have been closed.
                            }
                        });
                    }
                });
                // finishEngineMove receives the captured ticket and history so it can discard a
                // result that arrived after a cancel or an undo.
                runOnUiThread(() -> finishEngineMove(result, moverWhite, millisAtStart, expectedTicket, movesAtStart, firstGame));
            } catch (Exception e) {
                runOnUiThread(() -> finishEngineFailure(moverWhite, expectedTicket, e));
            }
        });
    }

}
