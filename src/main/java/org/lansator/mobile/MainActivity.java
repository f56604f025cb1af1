/*
 * Runs a chess app's main screen. It shows the board, clocks, notation and controls for human
 * play, and drives UCI engine processes, opening books, Syzygy tablebases, PGN records, two-engine
 * matches and round-robin tournaments. onCreate restores the game and settings from
 * SharedPreferences and builds a portrait or landscape layout. From then on refresh redraws
 * labels, saves state, records finished games and lets maybeEngineMove start a search. Slow work
 * runs on a single-thread worker and database appends on a second one, with results returned
 * through runOnUiThread. Each result is checked against the ticket counter, so results from
 * cancelled or superseded work are dropped.
 */
package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;
import org.json.JSONObject;

/**
 * Worker code in this class hands its state changes back through runOnUiThread. Across threads it
 * shares only a few things: the volatile fields, the AtomicLong ticket, and the engines array,
 * which is guarded by engineLock. Everything else, including game, clock, clockHistory and
 * moveTelemetry, is changed from UI-thread callbacks, lifecycle methods and listeners.
 */
public class MainActivity extends Activity {

    /** Landscape row that gives its first child (the board host) a width fitted to the available space. */
    final class LandscapeLayout extends LinearLayout {
        LandscapeLayout() { super(MainActivity.this); setOrientation(LinearLayout.HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); }

        /**
         * This runs before super.onMeasure because LinearLayout reads each child's LayoutParams
         * while measuring. Child 0 gets its width from LandscapeSizing.boardSize, using the space
         * left after padding and a 300dp value, and height -1 (MATCH_PARENT) fills the row. Child
         * 0 must be the board host, which buildLandscape adds first. The controls column then
         * shares the remaining width through its weight of 1.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int availableWidth = Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
            int availableHeight = Math.max(0, MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom()); LinearLayout.LayoutParams boardParams =
                (LinearLayout.LayoutParams) getChildAt(0).getLayoutParams(); boardParams.width = LandscapeSizing.boardSize(availableWidth, availableHeight, MainActivity.this.dp(300)); boardParams.height = -1; super.onMeasure(widthSpec, heightSpec); }
    }

    private static final String BUNDLED_ENGINE = "Stockfish dev-20261122-50cc9812-android-cdb-r1";

    /**
     * ARGB colours used by the layout helpers and dialogs. They have package access, so other
     * classes in this package can read them.
     */
    static final int BG = 0xff10262b;
    static final int PANEL = 0xff17363c;
    static final int LINE = 0xff31545a;
    static final int TEXT = 0xffedf6f4;
    static final int TEAL = 0xff9ce6d0;
    static final int MUTED = 0xffb0c9c6;
    static final int DARK = 0xff638e83;
    static final int LIGHT = 0xffe3e1cb;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell the returned
     * document or folder apart, so each one only has to differ from the others.
     */
    private static final int IMPORT_SYZYGY = 505;
    private static final int EXPORT_PGN = 707;
    private static final int CREATE_DATABASE = 708;
    private static final int SELECT_DATABASE = 709;
    /**
     * SharedPreferences keys for the external PGN database: the chosen document URI, its display
     * name, and a prefix. The prefix joined with a game id forms one queue entry, whose value is
     * the URI that record must be appended to.
     */
    private static final String DB_URI = "pgn_database_uri";
    private static final String DB_NAME = "pgn_database_name";
    private static final String DB_PENDING = "pgn_pending_";
    private static final int IMPORT_BOOK = 712, IMPORT_CTG = 713, EXPORT_TOURNAMENT = 714;
    private static final int IMPORT_CTG_FOLDER = 715;

    /**
     * Set once in onCreate from the current configuration. Layout helpers read it for text sizes,
     * margins and button heights, and BoardView reads it to decide which height it measures
     * against.
     */
    private boolean landscape;
    private TextView whitePlayer, blackPlayer, whiteClock, blackClock, enginePair, engineInfo, whiteClockNote, blackClockNote, matchLabel, databaseLabel, tournamentStandingsView, ecoLabel;
    TextView turnLabel, status, notation;
    ScrollView notationScroll;
    private AlertDialog optionDialog, tournamentDialog;
    private Button reviewBack, reviewForward, reviewLive;
    private TextView reviewCounter;
    private LinearLayout blackClockCard, whiteClockCard;
    private Tournament lastTournament, tournament;
    private Tournament.Standings tournamentScore;
    Button undo;
    /**
     * Temporary engine processes for the tablebase test and the options probe. The worker sets
     * them, and they are volatile so onPause and finishSettings on the UI thread can close a
     * process that is still starting or searching.
     */
    private volatile UciEngine diagnosticEngine, optionProbe;
    private OexEngines oex;

    BoardView board;
    ChessGame game = new ChessGame();
    SharedPreferences prefs;
    boolean flipped = false;
    private BoardPalette boardPalette = BoardPalette.TEAL;
    /**
     * Score text parsed from the latest engine info line during a search. The eval bar prefers it
     * over recorded telemetry only on the live position while the engine is thinking. commitMove
     * and cancelEngine clear it, so an old score is not shown after a move.
     */
    private String liveEval = "";
    /**
     * Signature of what updateNotation last drew: history, viewed ply and inline flag joined with
     * bars. Setting it to null forces the next call to rebuild the notation and the navigation
     * state.
     */
    private String displayedHistory = null;

    /**
     * One entry per played ply, in the same order as game.uci. commitMove appends, undoMove trims
     * to the ply count and newGame clears it. Inline notation and the eval bar look entries up by
     * ply index, so the two lists must stay aligned.
     */
    private final ArrayList<MoveTelemetry> moveTelemetry = new ArrayList<>();
    /**
     * -1 means the live position is shown. Zero or more is the ply being browsed, which is read
     * through viewPly so it is clamped to the game length.
     */
    private int reviewPly = -1;
    /**
     * Per-move search time in milliseconds, used whenever the game clock is untimed; 1500 shows as
     * 1.5 s/move.
     */
    private int millis = 1500;
    private String engineDetail = "Engine ready";
    private String ponderDetail = "";
    private Map<String,String> whiteProfile = new LinkedHashMap<>(), blackProfile = new LinkedHashMap<>();
    /**
     * Volatile because probeSideSettings' worker reads it to abandon a probe after the waiting
     * dialog has been cancelled.
     */
    private volatile boolean settingsBusy = false;
    private BookStore bookStore;
    private EcoCatalog ecoCatalog;
    private String ecoHistory = null;
    private String gameId = "", gameDate = "";
    private String matchId = "", matchA = "", matchB = "";
    private int matchRounds = 0, matchRound = 0;
    private String tournamentScoreKey = "";
    private String pgnError = "";
    /**
     * Separate single-thread executor for database appends, so appends run one at a time in queue
     * order and never wait behind engine work on worker. dbScheduled holds the queue keys already
     * handed to it; it is read and changed only on the UI thread.
     */
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();
    private final Set<String> dbScheduled = new HashSet<>();
    private String dbStatus = "";
    private boolean dbSelecting = false;
    private boolean exportAll = false;
    /**
     * Match score cache keyed by match id, round and saved flag, so the PGN folder is rescanned
     * only after a round changes or a game is saved.
     */
    private String scoreCacheKey = "";
    private int[] scoreCache = new int[3];
    private boolean tbBusy = false;
    /**
     * Tablebase status text shown in the Syzygy dialog. Imports, tests and each completed engine
     * search update it.
     */
    private String tbCatalog = "Not yet checked by engine";
    /**
     * Running engine processes, slot 0 for White and 1 for Black, reused between moves of the same
     * game. Every access happens under engineLock, so cancelEngine cannot overlap with
     * ensureEngine publishing a newly started process.
     */
    private final UciEngine[] engines = new UciEngine[2];
    /**
     * Encoded clock snapshots, one per position. Entry 0 is the start and entry n follows ply n,
     * so the list is kept one longer than game.uci. commitMove appends, and undoMove trims it and
     * restores the last entry left.
     */
    private final ArrayList<String> clockHistory = new ArrayList<>();
    /**
     * Result text that ends the game outside the board rules, such as a flag fall or resignation.
     * When it is non-empty, gameFinished is true and gameStatus reports it first; it is saved as
     * timeResult.
     */
    private String externalResult = "";
    /**
     * Clock loop on the main looper, reposting itself every 100 ms while the activity is active. A
     * flag fall goes through refresh so the result is shown, saved and recorded; otherwise only
     * the clock views change. When active is false it stops by not reposting, and onPause also
     * removes it.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable clockTick = new Runnable() { public void run() {
        if (!active) return;
        if (checkFlag()) refresh(); else updateClocks(); timer.postDelayed(this, 100);
    }};
    /**
     * Guards the engines array. ensureEngine, cancelEngine and ponder hold it only briefly and
     * never across a process start or a search.
     */
    private final Object engineLock = new Object();
    /**
     * Set whenever engines or their options change; startSession clears it once freshly prepared
     * engines are ready.
     */
    private boolean newEngineGame = true;

    /**
     * Mode strings are LOCAL, WHITE, BLACK and EE. WHITE and BLACK name the colour the human plays
     * against the engine.
     */
    private boolean humanMode() { return mode.equals("WHITE") || mode.equals("BLACK"); }
    /**
     * Separate human and engine clocks apply only when both base times are positive;
     * clearHumanTime zeroes them to switch back.
     */
    private boolean humanExtraTime() { return humanMode() && humanBaseMillis > 0 && opponentBaseMillis > 0; }
    /**
     * Builds a new clock from the six stored time settings. It is called when a game starts and
     * when a restored clock cannot be parsed.
     */
    private GameClock configuredClock() {
        return GameClock.forMode(mode, baseMillis, incrementMillis, humanBaseMillis, humanIncrementMillis,
            opponentBaseMillis, opponentIncrementMillis);
    }
    /**
     * Zeroes the separate human and engine clocks so a chosen equal or per-move control takes
     * effect. Outside human modes those four values are left untouched.
     */
    private void clearHumanTime() {
        if (!humanMode()) return;
        opponentIncrementMillis = 0; opponentBaseMillis = 0; humanIncrementMillis = 0; humanBaseMillis = 0;
    }
    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel: at density
     * 2.75, dp(12) gives 33.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Restores state in dependency order. Moves come first, because telemetry and clock history
     * are sized against the ply count; then clock and engine settings, books, ids and match state.
     * The layout is built last because refresh writes into its views.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        prefs = getSharedPreferences("pew_mobile_stage05", MODE_PRIVATE);
        // Replays the saved moves one by one. Any illegal move throws, and the catch replaces the
        // partly replayed game with an empty one, so a game is restored whole or not at all.
        try { String saved = prefs.getString("moves", ""); if (!saved.trim().isEmpty())
            for (String u : saved.split(" ")) if (!game.play(u)) throw new IllegalArgumentException("saved move"); }
        catch (Exception ignored) { game = new ChessGame(); }
        moveTelemetry.addAll(MoveTelemetry.restore(prefs.getString("moveTelemetry", ""), game.uci.size()));
        inlineDetails = prefs.getBoolean("inlineDetails", true); flipped = prefs.getBoolean("flipped", false);
        mode = prefs.getString("mode", "LOCAL"); millis = prefs.getInt("millis", 1500);
        baseMillis = prefs.getLong("baseMillis", 0); incrementMillis = prefs.getLong("incrementMillis", 0);
        humanBaseMillis = prefs.getLong("humanBaseMillis", 0); humanIncrementMillis = prefs.getLong("humanIncrementMillis", 0);
        opponentBaseMillis = prefs.getLong("opponentBaseMillis", 0); opponentIncrementMillis = prefs.getLong("opponentIncrementMillis", 0);
        clock = configuredClock();
        // The default argument is the fresh clock's own snapshot. Any parse failure resets both
        // the clock and its history.
        try { clock.restore(prefs.getString("clock", clock.snapshot(now()))); String h = prefs.getString("clockHistory", "");
              if (!h.isEmpty()) clockHistory.addAll(Arrays.asList(h.split(";"))); }
        catch (Exception e) { clock = configuredClock(); clockHistory.clear(); }
        // Repairs a history whose length does not match by filling one snapshot per position from
        // the current clock. For example, 10 plies with 4 saved snapshots become 11 identical
        // entries, so a later undo restores the present times.
        if (clockHistory.size() != game.uci.size() + 1) {
            clockHistory.clear(); for (int i = 0; i <= game.uci.size(); i++) clockHistory.add(clock.snapshot(now()));
        }
        externalResult = prefs.getString("timeResult", "");
        fixedLastWhite = prefs.getLong("fixedLastWhite", -1);
        fixedLastBlack = prefs.getLong("fixedLastBlack", -1);
        // Untimed games outside engine matches run at once. Managed games come back paused after a
        // restart and need Start.
        sessionRunning = !managed() && !gameFinished();
        oex = new OexEngines(this);
        whiteEngineId = prefs.getString("whiteEngineId", "builtin"); blackEngineId = prefs.getString("blackEngineId", "builtin");
        whiteEngineName = prefs.getString("whiteEngineName", "Stockfish ChessDB R1"); blackEngineName = prefs.getString("blackEngineName", "Stockfish ChessDB R1");
        // This is the only place where profiles may fall back to the legacy per-side settings.
        // saveGame marks profiles as migrated, which ends that fallback.
        whiteProfile = loadProfile(true, whiteEngineId, true); blackProfile = loadProfile(false, blackEngineId, true);
        bookStore = new BookStore(this); whiteBook = loadBook(true); blackBook = loadBook(false);
        // If the ECO asset cannot be opened, ecoCatalog stays null and updateOpening shows that
        // the catalogue is unavailable.
        try { ecoCatalog = new EcoCatalog(getAssets().open("eco/openings.tsv")); } catch (Exception e) { ecoCatalog = null; }
        // Fresh ids and dates are created only when none were saved.
        gameId = prefs.getString("gameId", UUID.randomUUID().toString());
        gameDate = prefs.getString("gameDate", MatchRecord.date());
        matchId = prefs.getString("matchId", ""); matchA = prefs.getString("matchA", ""); matchB = prefs.getString("matchB", "");
        matchRounds = prefs.getInt("matchRounds", 0); matchRound = prefs.getInt("matchRound", 0);
        lastTournament = Tournament.decode(prefs.getString("lastTournament", ""));
        tournament = Tournament.decode(prefs.getString("tournament", ""));
        // A saved tournament resumes only if it belongs to the saved match, has the same game
        // count and the round is in range. Its pairing then replaces the engine selection and the
        // mode becomes EE. Otherwise it is dropped, while lastTournament keeps the archived copy
        // for the results view.
        if (tournament != null && tournament.id.equals(matchId) && tournament.total() == matchRounds
            && matchRound >= 1 && matchRound <= matchRounds) {
            applyTournamentPair(); mode = "EE";
        } else tournament = null;
        // pgnSaved comes from whether this game id already has a record file, so a finished game
        // is not recorded twice after a restart.
        pgnSaved = recordFile().isFile(); exportAll = prefs.getBoolean("exportAll", false);
        tbEnabled = prefs.getBoolean("syzygyEnabled", true); tbStore = new SyzygyStore(this);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) buildLandscape(); else buildPortrait(); refresh();
    }

    /**
     * Pads the root by the system bar insets so content sits between the status and navigation
     * bars. The insets are returned, not consumed, so children can still read them.
     */
    private void applyInsets(View root) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets; });
    }
    private LinearLayout column() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); return c; }

    /**
     * Views stack from top to bottom in the order they are added. The board takes the full width
     * and wraps its height, which BoardView.onMeasure works out from the width, a 520dp value and
     * the eval reserve.
     */
    private void buildPortrait() {
        ScrollView root = new ScrollView(this); root.setFillViewport(true); root.setBackgroundColor(BG); applyInsets(root);
        LinearLayout c = column(); c.setPadding(dp(12), dp(12), dp(12), dp(16)); c.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(c, new FrameLayout.LayoutParams(-1, -2)); addTitle(c); addModeControls(c); addClockPanel(c); addStatus(c);
        board = new BoardView(this); LinearLayout.LayoutParams boardParams = lp(-1, -2, 7); boardParams.gravity = Gravity.CENTER; c.addView(board, boardParams);
        addGameControls(c); addEnginePanel(c); addNotation(c, false);
        TextView link = text("Classic Vector R2  •  Midnight Teal\nStockfish CDB ARM64 • Engine match & clock modes", 12, MUTED, false); link.setGravity(Gravity.CENTER); c.addView(link, lp(-1,-2,8)); setContentView(root);
    }

    /**
     * Puts the board host first in a LandscapeLayout, which sizes it, with the controls column
     * beside it in the remaining width.
     */
    private void buildLandscape() {
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(BG); applyInsets(root);
        LandscapeLayout row = new LandscapeLayout();
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(row, new FrameLayout.LayoutParams(-1, -1));
        board = new BoardView(this); FrameLayout boardHost = new FrameLayout(this);
        boardHost.addView(board, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)); row.addView(boardHost, new LinearLayout.LayoutParams(0, -1));
        // Below 480dp screen height the column is wrapped in a ScrollView and the notation box
        // keeps a fixed height; otherwise notation fills the leftover height.
        LinearLayout c = column(); c.setPadding(dp(10), 0, 0, 0); boolean compactLandscape = getResources().getConfiguration().screenHeightDp < 480;
        if (compactLandscape) { ScrollView side = new ScrollView(this); side.setFillViewport(true); side.addView(c, new FrameLayout.LayoutParams(-1,-2)); row.addView(side, new LinearLayout.LayoutParams(0,-1,1)); }
        else row.addView(c, new LinearLayout.LayoutParams(0, -1, 1));
        addTitle(c); addModeControls(c); addClockPanel(c); addStatus(c); addEnginePanel(c); addGameControls(c);
        addNotation(c, !compactLandscape); setContentView(root);
    }

    private void addTitle(LinearLayout c) {
        TextView t = text("♜  PRIVATE ENGINEWARS", landscape ? 20 : 23, TEAL, true); t.setGravity(Gravity.CENTER); t.setSingleLine(true); t.setAutoSizeTextTypeUniformWithConfiguration(12, landscape ? 20 : 23, 1, 2); c.addView(t, lp(-1,-2,0));
        TextView author = text("Made by Jordan Hale", landscape ? 14 : 16, TEXT, false); author.setGravity(Gravity.CENTER); c.addView(author, lp(-1,-2,0));
        TextView subtitle = text("International Android Edition 2026", landscape ? 14 : 16, TEAL, true); subtitle.setGravity(Gravity.CENTER); subtitle.setSingleLine(true); subtitle.setAutoSizeTextTypeUniformWithConfiguration(10, landscape ? 14 : 16, 1, 2); c.addView(subtitle, lp(-1,-2,0));
        TextView sub = text("STAGE 14 R1  •  ARM64 ENGINE", 10, MUTED, true); sub.setGravity(Gravity.CENTER); c.addView(sub, lp(-1,-2,1)); }

    /**
     * Settings item 0 changes board colours without pausing. Items 1 and 2 pause a managed session
     * first, then open engine options or the book manager.
     */
    private void addModeControls(LinearLayout c) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        modeButton = button("Local play"); timeButton = button("1.5 s/move");
        Button settings = button("Settings");
        settings.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Settings").setItems(
            new String[]{"Board colours", "Engine settings", "Opening books"}, (d, w) -> {
            if (w == 0) BoardAppearance.choose(this, palette -> { boardPalette = palette; board.invalidate(); });
            else { pauseForControl(); if (w == 1) showEngineSettings(); else showBooks(); } }).show());
        row.addView(modeButton, weight()); row.addView(timeButton, weight()); row.addView(settings, weight());
        c.addView(row, lp(-1,-2,landscape ? 5 : 10));
        modeButton.setOnClickListener(v -> { pauseForControl(); chooseMode(); }); timeButton.setOnClickListener(v -> { pauseForControl(); chooseTime(); });
    }

    /**
     * Builds the two clock cards, which also open engine selection, and a row with Start/Pause,
     * Engines and Resign.
     */
    private void addClockPanel(LinearLayout c) {
        LinearLayout players = new LinearLayout(this); players.setGravity(Gravity.CENTER_VERTICAL);
        whiteClockCard = clockCard(true); blackClockCard = clockCard(false);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1); left.setMargins(0,0,dp(3),0); players.addView(whiteClockCard, left);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, -2, 1); right.setMargins(dp(3),0,0,0); players.addView(blackClockCard, right);
        c.addView(players, lp(-1,-2,5));
        LinearLayout session = new LinearLayout(this); startPause = button("Start");
        // The button decides in this order: stop a pending auto-advance after a finished game;
        // pause a running or preparing session; go to the next match game once the last one is
        // saved; otherwise start. The last two branches return early because advanceMatch and
        // startSession refresh on their own.
        startPause.setOnClickListener(v -> { if (autoNext && gameFinished()) { autoNext = false; timer.removeCallbacks(nextRound); }
            else if (sessionRunning || sessionPreparing) pauseSession(); else if (matchActive() && gameFinished() && pgnSaved && matchRound < matchRounds) { autoNext = true; advanceMatch(); return; } else { startSession(); return; } refresh(); });
        Button engines = button("Engines / Import"); engines.setOnClickListener(v -> { if (!engineChangeAllowed()) return; pauseForControl(); showEngineSelection(); });
        resign = button("Resign"); resign.setBackground(panel(0xff653b42, 0xffb56d76, 8)); resign.setTextColor(TEXT); resign.setOnClickListener(v -> confirmResignation());
        session.addView(startPause, weight()); session.addView(engines, weight()); session.addView(resign, weight());
        c.addView(session, lp(-1,-2,5)); enginePair = text("", 12, MUTED, true); enginePair.setGravity(Gravity.CENTER); c.addView(enginePair, lp(-1,-2,4)); }
    /**
     * active follows onResume and onPause. engineBusy, bookBusy and the other busy flags block new
     * engine searches while their work runs, and engineFailed holds back searches until something
     * resets it.
     */
    private boolean active = false, engineBusy = false, engineFailed = false, bookBusy = false;
    /**
     * Both sides start on one shared default BookSettings; onCreate replaces each with the saved
     * one.
     */
    private BookSettings whiteBook = new BookSettings("ENGINE","",20,false), blackBook = whiteBook; private boolean autoNext = false, pgnSaved = false;
    /**
     * recordCompleted posts this with a 1.8 s delay. It checks every condition again when it
     * fires, because the user may pause, end the match or leave in between.
     */
    private final Runnable nextRound = () -> { if(active && autoNext && matchActive() && gameFinished() && pgnSaved && matchRound < matchRounds) advanceMatch(); };
    private Button resign;
    /**
     * sessionRunning lets moves and searches go ahead in managed games, and sessionPreparing
     * covers engine start-up. fixedSearchWhite names the side whose per-move search
     * fixedSearchStarted is timing.
     */
    private boolean sessionRunning = true, sessionPreparing = false, fixedSearchWhite;
    /**
     * fixedSearchStarted is the start of the current per-move search, or -1 when none runs.
     * fixedLastWhite and fixedLastBlack hold each side's last search length in milliseconds, or -1
     * when unknown.
     */
    private long fixedSearchStarted = -1, fixedLastWhite = -1, fixedLastBlack = -1;

    /**
     * A card shows the player name, the time and a caption. Its three TextViews are stored in the
     * fields of the given side, where updateClocks fills them. Tapping the card pauses play and
     * opens that side's engine chooser.
     */
    private LinearLayout clockCard(boolean white) {
        LinearLayout card=column(); card.setGravity(Gravity.CENTER); card.setPadding(dp(4),dp(4),dp(4),dp(4)); card.setBackground(panel(PANEL,LINE,8));
        TextView player=text("",12,TEXT,true); TextView time=text("",25,TEAL,true); TextView note=text("",10,MUTED,false);
        player.setMaxLines(2); player.setGravity(Gravity.CENTER); player.setMinLines(2); time.setGravity(Gravity.CENTER); time.setSingleLine(true); time.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); time.setAutoSizeTextTypeUniformWithConfiguration(14,25,1,TypedValue.COMPLEX_UNIT_SP); note.setGravity(Gravity.CENTER);
        note.setSingleLine(true); note.setAutoSizeTextTypeUniformWithConfiguration(8,10,1,TypedValue.COMPLEX_UNIT_SP);
        card.addView(player,new LinearLayout.LayoutParams(-1,-2)); card.addView(time,new LinearLayout.LayoutParams(-1,dp(30))); card.addView(note,new LinearLayout.LayoutParams(-1,-2));
        card.setClickable(true); card.setFocusable(true); card.setContentDescription((white?"White":"Black")+" clock; select engine"); card.setOnClickListener(v->{if(!engineChangeAllowed())return;pauseForControl();chooseEngine(white);});
        if(white){whitePlayer=player;whiteClock=time;whiteClockNote=note;} else {blackPlayer=player;blackClock=time;blackClockNote=note;} return card;
    }

    /**
     * Timed games and engine matches need an explicit Start and Pause. Other modes play as soon as
     * it is a side's turn.
     */
    private boolean managed(){return clock.timed()||mode.equals("EE");}
    /**
     * Monotonic time since boot, so clock arithmetic is not affected by changes to the wall clock.
     */
    private long now(){return SystemClock.elapsedRealtime();}
    /**
     * Runs on every clock tick. Text and backgrounds are set only when they differ, so the 100 ms
     * loop does not force a new layout each time. Timed games show the remaining time and the
     * increment; untimed games show the running per-move search or the last search length through
     * ClockPresentation.
     */
    private void updateClocks(){
        if(whiteClock==null)return;
        long t=now(); boolean whiteTurn=game.position().white;
        for(boolean white:new boolean[]{true,false}){
            TextView player=white?whitePlayer:blackPlayer,time=white?whiteClock:blackClock,note=white?whiteClockNote:blackClockNote; LinearLayout card=white?whiteClockCard:blackClockCard;
            boolean engine=sideEngine(white), running=clock.running()&&whiteTurn==white;
            boolean fixedActive=!clock.timed()&&fixedSearchStarted>=0&&fixedSearchWhite==white&&engineBusy;
            String engineName=engine?(white?whiteEngineName:blackEngineName):"Human"; String playerText=(white?"WHITE ♔":"BLACK ♚")+"  •  "+engineName+" ▾";
            if(!playerText.contentEquals(player.getText()))player.setText(playerText);
            // searchMillis is the elapsed time of this side's running per-move search, or -1 when
            // there is none.
            long searchMillis=fixedActive?Math.max(0L,t-fixedSearchStarted):-1L; long lastFixed=white?fixedLastWhite:fixedLastBlack;
            String display=clock.timed()?GameClock.format(clock.remaining(white,t)):ClockPresentation.fixedTime(engine,millis,searchMillis,lastFixed);
            // Increments are shown in whole seconds by integer division, so 2500 ms shows as +2s.
            String caption=clock.timed()?((running?"Running":clock.running()?"Waiting":"Paused / finished")+" • +"+(clock.increment(white)/1000)+"s"):ClockPresentation.fixedCaption(engine,millis,searchMillis,lastFixed); if(!display.contentEquals(time.getText()))time.setText(display); if(!caption.contentEquals(note.getText()))note.setText(caption);
            // the tag caches the current background colour so the drawable is only rebuilt on change
            int color=running||fixedActive?0xFF28594E:PANEL; if(!Integer.valueOf(color).equals(card.getTag())){card.setTag(color);card.setBackground(panel(color,LINE,8));}
        }
    }
    private boolean checkFlag(){return checkFlagAt(now());}
    /**
     * Returns true once per flag fall. It returns false while no flag is down or a result already
     * exists. On a fall it pauses the clock at t, sets the result, stops the session and closes
     * the engines.
     */
    private boolean checkFlagAt(long t){
        if(!clock.flag(t) || !externalResult.isEmpty())return false;
        // count the pieces of the side not on move; a lone king cannot win on time
        boolean whiteTurn=game.position().white; clock.pause(t); char[] board=game.position().board; int mating=0;
        for(char p:board)if(p!='.'&&Character.isUpperCase(p)!=whiteTurn)mating++;
        // For example, if White is to move and flags while Black has only its king, mating is 1
        // and the game is drawn. A king and one pawn make 2, and Black wins on time.
        externalResult=mating<=1?"Draw • flag fall, opponent has bare king":(whiteTurn?"Black":"White")+" wins on time"; sessionRunning=false; cancelEngine(); return true;
    }
    /**
     * Needs the activity resumed and no tablebase or settings work running. MatchRecord.canResign
     * rules on the mode, finished state, browsing, saved record and ply count.
     */
    private boolean resignationAvailable(){
        return active && !tbBusy && !settingsBusy && MatchRecord.canResign(mode,gameFinished(),reviewPly>=0,pgnSaved,game.uci.size());
    }
    private void updateResignButton(){
        if(resign==null)return;
        // Resign is shown only when a human plays; whether it is enabled follows
        // resignationAvailable.
        resign.setVisibility(humanMode()?View.VISIBLE:View.GONE);
        boolean enabled=resignationAvailable(); resign.setEnabled(enabled); resign.setAlpha(enabled?1f:.45f);
    }
    /**
     * Captures the game id and mode so a confirmation left open cannot resign a different game.
     * The human is the one resigning, so mode WHITE means White loses 0–1.
     */
    private void confirmResignation(){
        if(!resignationAvailable())return;
        String expectedGame=gameId, expectedMode=mode;
        String loser=mode.equals("WHITE")?"White":"Black"; String winner=mode.equals("WHITE")?"Black":"White"; String score=mode.equals("WHITE")?"0–1":"1–0";
        new AlertDialog.Builder(this).setTitle("Resign as "+loser+"?")
            .setMessage(winner+" will win ("+score+"). The game will end and be saved to PGN. This cannot be undone.")
            .setNegativeButton("Keep playing",null).setPositiveButton("Resign",(dialog,which)->resignGame(expectedGame,expectedMode)).show();
    }
    private void resignGame(String expectedGame,String expectedMode){
        // Checks the flag at the same instant first, so time that has already run out takes
        // precedence over the resignation.
        if(!expectedGame.equals(gameId)||!expectedMode.equals(mode)||!resignationAvailable())return;
        long t=now(); if(checkFlagAt(t)){refresh();return;} clock.pause(t); sessionRunning=false; autoNext=false; timer.removeCallbacks(nextRound); cancelEngine(); engineFailed=false;
        // Clears the board's selection and drag state left over from any gesture before the final
        // refresh.
        externalResult=MatchRecord.resignationStatus(mode); engineDetail="Game ended by resignation"; board.selected=-1; board.dragging=false; board.down=-1; refresh();
    }
    /**
     * In engine matches the 50-move rule (halfmove 100) and threefold repetition end the game
     * automatically. In other modes only game.finished decides.
     */
    private boolean gameFinished(){return !externalResult.isEmpty()||game.finished()||(mode.equals("EE")&&(game.position().halfmove>=100||game.repetitionCount()>=3));}
    /**
     * Uses the same precedence as gameFinished: an external result first, then the game's own end,
     * then the engine-match draw rules.
     */
    private String gameStatus(){if(!externalResult.isEmpty())return externalResult;if(game.finished())return game.status();if(mode.equals("EE")&&game.position().halfmove>=100)return "Draw • 50-move rule (engine match)";if(mode.equals("EE")&&game.repetitionCount()>=3)return "Draw • threefold repetition (engine match)";return game.status();}
    /**
     * Used before dialogs that change the game. It pauses only a managed session that is running,
     * preparing or waiting to advance.
     */
    private void pauseForControl(){if(managed()&&(sessionRunning||sessionPreparing||autoNext)){pauseSession();refresh();}}
    /**
     * Checks the flag before pausing, so time used up to now can still end the game. Then it stops
     * the clock, the session and the engines.
     */
    private void pauseSession(){autoNext=false;timer.removeCallbacks(nextRound);checkFlag();clock.pause(now());sessionRunning=false;cancelEngine();}
    private boolean commitMove(String move){return commitMove(move,MoveTelemetry.EMPTY);}
    /**
     * Refuses moves when the game is over, a managed game is paused or the flag has fallen. The
     * mover is read before play. Telemetry and a clock snapshot are appended only after play
     * succeeds, which keeps both lists aligned with game.uci. A move that ends the game pauses the
     * clock and stops a managed session.
     */
    private boolean commitMove(String move,MoveTelemetry telemetry){long t=now();if(gameFinished()||(managed()&&!sessionRunning)||checkFlagAt(t))return false;boolean wasWhite=game.position().white;if(!game.play(move))return false;moveTelemetry.add(telemetry);liveEval="";if(clock.timed())clock.move(wasWhite,t,sessionRunning);clockHistory.add(clock.snapshot(t));if(gameFinished()){clock.pause(t);if(managed())sessionRunning=false;}return true;}
    /**
     * Each side's book uses keys prefixed opening_white_ or opening_black_. Absent keys give the
     * engine's own book, no file, depth 20 and weighted random choice.
     */
    private BookSettings loadBook(boolean white){String p=white?"opening_white_":"opening_black_";return new BookSettings(prefs.getString(p+"mode","ENGINE"),prefs.getString(p+"file",""),prefs.getInt(p+"depth",20),prefs.getBoolean(p+"best",false));}
    private void storeBook(SharedPreferences.Editor e,boolean white,BookSettings b){String p=white?"opening_white_":"opening_black_";e.putString(p+"mode",b.mode).putString(p+"file",b.file).putInt(p+"depth",b.depth).putBoolean(p+"best",b.best);}
    /**
     * Example label: a BIN book named main.bin at depth 12 with best off reads "Polyglot •
     * main.bin • 12 moves • weighted random".
     */
    private String bookLabel(BookSettings b){if(b.mode.equals("NONE"))return "No book";if(b.mode.equals("ENGINE"))return "Engine's own book (engine settings)";return (b.mode.equals("CTG")?"CTG":"Polyglot")+" • "+(b.file.isEmpty()?"not selected":b.file)+" • "+b.depth+" moves • "+(b.best?"highest weight":"weighted random");}
    /**
     * Item order is fixed: 0 and 1 edit White and Black, 2 imports a BIN file, 3 imports a CTG set
     * and 4 previews. IMPORT_BOOK marks a Polyglot import.
     */
    private void showBooks(){if(bookBusy||settingsBusy||tbBusy){Toast.makeText(this, "Wait for the current operation", Toast.LENGTH_SHORT).show();return;}if(matchActive()){Toast.makeText(this,"End the match before changing book profiles",Toast.LENGTH_LONG).show();return;}String[] items={"White: "+bookLabel(whiteBook),"Black: "+bookLabel(blackBook),"Import Polyglot BIN","Import CTG book (automatic 3-file set)","Preview book at current position"};new AlertDialog.Builder(this).setTitle("Opening Book Manager").setItems(items,(d,which)->{if(which<2)editBook(which==0);else if(which==2){Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT);in.setType("*/*");in.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(in,IMPORT_BOOK);}else if(which==3){new AlertDialog.Builder(this).setTitle("Import CTG book").setMessage("Choose the folder containing your CTG books, then tap one book. PEW automatically imports its matching .ctg, .ctb and .cto files. Originals are not changed. If Android does not allow folder access, use Select 3 files.").setPositiveButton("Choose folder",(x,y)->pickCtgFolder()).setNeutralButton("Select 3 files",(x,y)->pickCtgFiles()).setNegativeButton("Cancel",null).show();}else previewBook();}).setNegativeButton("Close", null).show();}
    // radio button ids are 101 + index into values
    private void editBook(boolean white){BookSettings cur=white?whiteBook:blackBook;LinearLayout p=column();p.setPadding(dp(16),dp(8),dp(16),dp(8));p.addView(text("Book selection follows the player when match colours alternate. Engine own mode uses its saved UCI settings.",13,TEXT,false));RadioGroup group=new RadioGroup(this);final String[] values={"NONE","ENGINE","BIN","CTG"};final String[] labels={"No book","Engine's own book","Polyglot BIN","ChessBase CTG"};for(int i=0;i<4;i++){RadioButton r=new RadioButton(this);r.setId(101+i);r.setText(labels[i]);group.addView(r);if(cur.mode.equals(values[i]))group.check(r.getId());}p.addView(group);String[] available=bookStore.names();Spinner file=new Spinner(this);String[] files=new String[available.length+1];files[0]="Select imported book…";System.arraycopy(available,0,files,1,available.length);file.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,files));for(int i=1;i<files.length;i++)if(cur.file.equals(files[i]))file.setSelection(i);p.addView(file);p.addView(text("Maximum opening move number (1–100, default 20)",13,TEXT,false));EditText depth=new EditText(this);depth.setInputType(InputType.TYPE_CLASS_NUMBER);depth.setText(String.valueOf(cur.depth));p.addView(depth);CheckBox best=new CheckBox(this);best.setText("Choose highest weight (otherwise weighted random)");best.setChecked(cur.best);p.addView(best);ScrollView scrollView=new ScrollView(this);scrollView.addView(p);AlertDialog dialog=new AlertDialog.Builder(this).setTitle((white?"White":"Black")+" opening book").setView(scrollView).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{int d;try{d=Integer.parseInt(depth.getText().toString());if(d<1||d>100)throw new Exception();}catch(Exception ex){depth.setError("Enter 1–100");return;}String mode=values[Math.max(0,group.getCheckedRadioButtonId()-101)];String selected=file.getSelectedItemPosition()>0?files[file.getSelectedItemPosition()]:"";if((mode.equals("BIN")||mode.equals("CTG"))&&(bookStore.get(selected)==null||!selected.endsWith(mode.equals("CTG")?".ctg":".bin"))){Toast.makeText(this,"Select an imported book matching the chosen format",Toast.LENGTH_LONG).show();return;}cancelEngine();BookSettings candidate=new BookSettings(mode,selected,d,best.isChecked());if(white)whiteBook=candidate;else blackBook=candidate;saveGame(true);engineDetail="Opening book settings saved";dialog.dismiss();refresh();}));dialog.show();}
    /**
     * Imports on worker after pausing play and closing engines. bookBusy blocks other book,
     * settings and engine work until the result returns. A finishing activity skips the update,
     * and the result dialog appears only if the activity is still resumed.
     */
    private void importBook(Uri uri){if(bookBusy||matchActive())return;pauseForControl();cancelEngine();bookBusy=true;engineDetail="Importing and validating Polyglot book…";refresh();worker.execute(()->{String result=null;String error=null;try{result=bookStore.importBook(uri);}catch(Exception e){error=e.getMessage();}String msg=result,details=error;runOnUiThread(()->{if(isDestroyed()||isFinishing())return;bookBusy=false;engineDetail=msg!=null?"Book imported":"Book import failed";refresh();if(active)new AlertDialog.Builder(this).setTitle(engineDetail).setMessage(msg!=null?(msg+"\nRead-only copy ready. Select it for White or Black in Opening books."):details).setPositiveButton("OK",null).show();});});}
    /**
     * If no folder picker exists, this falls back to choosing the three files directly
     * (IMPORT_CTG). IMPORT_CTG_FOLDER marks a folder.
     */
    private void pickCtgFolder(){try{Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivityForResult(in,IMPORT_CTG_FOLDER);}catch(Exception e){Toast.makeText(this,"Folder picker unavailable; select 3 files instead",Toast.LENGTH_LONG).show();pickCtgFiles();}}
    /**
     * Multiple selection lets the three CTG files arrive together as ClipData, which
     * importCtg(Intent) unpacks.
     */
    private void pickCtgFiles(){try{Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT);in.setType("*/*");in.addCategory(Intent.CATEGORY_OPENABLE);in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivityForResult(in,IMPORT_CTG);}catch(Exception e){Toast.makeText(this,"File picker unavailable: "+e.getMessage(),Toast.LENGTH_LONG).show();}}
    /**
     * One thread runs book imports, previews, option probes, tablebase work, engine set-up,
     * searches and ponder starts one at a time, in the order they are submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Scans the chosen folder on worker for matching CTG groups, then offers one to import.
     * bookBusy is cleared before the choice is shown, so importCtg can run its own busy checks.
     */
    private void scanCtgFolder(Uri tree) {
        if (bookBusy || matchActive()) return;
        pauseForControl(); cancelEngine(); bookBusy = true; engineDetail = "Finding matching CTG book files…"; refresh();
        worker.execute(() -> {
            List<CtgTriplets.Group<Uri>> books = null; String error = null;
            // A null exception message is replaced with readable text before it is shown.
            try { books = bookStore.ctgBooks(tree); } catch (Exception e) { error = e.getMessage() == null ? "Cannot read selected folder" : e.getMessage(); }
            List<CtgTriplets.Group<Uri>> result = books; String failure = error;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) return; bookBusy = false; engineDetail = result == null ? "CTG folder unavailable" : "Choose a CTG book"; refresh(); if (!active) return;
                // A null result means the folder could not be read, and an empty one means no book
                // files were found. Both cases offer the folder picker and the three-file picker
                // again.
                if (result == null || result.isEmpty()) { new AlertDialog.Builder(this).setTitle("No CTG books found").setMessage(result != null ? "No CTG, CTB or CTO files were found directly in this folder. Choose the folder containing the three files." : failure).setPositiveButton("Choose folder", (d, w) -> pickCtgFolder()).setNeutralButton("Select 3 files", (d, w) -> pickCtgFiles()).setNegativeButton("Cancel", null).show(); return; }
                String[] labels = new String[result.size()]; for (int i = 0; i < labels.length; i++) labels[i] = result.get(i).label();
                new AlertDialog.Builder(this).setTitle("Choose one CTG book").setItems(labels, (d, which) -> {
                    CtgTriplets.Group<Uri> selected = result.get(which);
                    // The chosen group's files go to importCtg. An IOException from files() is
                    // shown as an incomplete set, with both pickers offered again.
                    try { importCtg(selected.files()); } catch (IOException e) { new AlertDialog.Builder(this).setTitle("CTG set incomplete").setMessage(e.getMessage() + "\nKeep all three matching files in the same folder.").setPositiveButton("Choose folder", (x, y) -> pickCtgFolder()).setNeutralButton("Select 3 files", (x, y) -> pickCtgFiles()).setNegativeButton("Cancel", null).show(); }
                }).setNeutralButton("Select 3 files", (d, w) -> pickCtgFiles()).setNegativeButton("Cancel", null).show();
            });
        });
    }
    /**
     * Multi-select pickers return ClipData, while a single pick arrives in getData; ClipData is
     * checked first. Items without a URI are skipped.
     */
    private void importCtg(Intent data) {
        List<Uri> files = new ArrayList<>(); ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) { Uri uri = clip.getItemAt(i).getUri(); if (uri != null) files.add(uri); }
        else if (data.getData() != null) files.add(data.getData());
        importCtg(files);
    }

    /**
     * Follows the same flow as importBook: pause, close engines, set bookBusy, import on worker,
     * then report on the UI thread if still resumed.
     */
    private void importCtg(List<Uri> files) {
        if (bookBusy || matchActive()) return;
        pauseForControl(); cancelEngine(); bookBusy = true; engineDetail = "Importing and validating CTG book…"; refresh();
        worker.execute(() -> {
            String report = null; String error = null;
            try { report = bookStore.importCtg(files); } catch (Exception e) { error = e.getMessage(); }
            String done = report; String failure = error;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) return; bookBusy = false; engineDetail = done != null ? "CTG book imported" : "CTG import failed"; refresh(); if (!active) return;
                new AlertDialog.Builder(this).setTitle(engineDetail).setMessage(done != null ? done + "\nAll three files imported as read-only copies. Select CTG for White or Black in Opening books." : failure).setPositiveButton("OK", null).show();
            });
        });
    }

    /**
     * Looks up the viewed position, not the live one, in the book of the side to move there. Each
     * percentage is a share of the listed weights: weights 30 and 10 total 40, giving 75.0% and
     * 25.0%.
     */
    private void previewBook() {
        ChessPosition position = game.positions().get(viewPly()); BookSettings settings = position.white ? whiteBook : blackBook;
        // A preview needs a BIN or CTG book selected for that side, and the file must still be in
        // the book store.
        if (!settings.external() || bookStore.get(settings.file) == null) {
            new AlertDialog.Builder(this).setTitle("Book moves").setMessage("Select a BIN or CTG book for the side to move first.").setPositiveButton("OK", null).show(); return;
        }
        File file = bookStore.get(settings.file); bookBusy = true;
        worker.execute(() -> {
            StringBuilder out = new StringBuilder(); String error = null;
            try {
                List<PolyglotBook.Choice> choices = bookStore.lookup(file, position);
                out.append(settings.file).append("\n").append(position.white ? "White" : "Black").append(" to move\n");
                // Depth is only warned about here; moves are listed even past it.
                if (position.fullmove > settings.depth) out.append("Beyond configured book depth.\n");
                long total = 0; for (PolyglotBook.Choice choice : choices) total += choice.weight;
                for (PolyglotBook.Choice choice : choices) out.append(position.san(position.find(choice.move), position.legal())).append("   ").append(choice.weight).append("   ").append(String.format(Locale.US, "%.1f%%", 100.0 * choice.weight / total)).append('\n');
                if (choices.isEmpty()) out.append("No legal book moves.");
            } catch (Exception e) { error = "Book unavailable: " + e.getMessage(); }
            String body = error != null ? error : out.toString();
            runOnUiThread(() -> { if (isDestroyed() || isFinishing()) return; bookBusy = false; if (active) new AlertDialog.Builder(this).setTitle(BookStore.format(settings.file) + " book moves").setMessage(body).setPositiveButton("OK", null).show(); refresh(); });
        });
    }

    /**
     * Engine changes are refused during a match or while book, settings or tablebase work runs,
     * with a short toast saying why.
     */
    private boolean engineChangeAllowed() {
        if (matchActive()) { Toast.makeText(this, "End the match before changing engines", Toast.LENGTH_SHORT).show(); return false; }
        if (bookBusy || settingsBusy || tbBusy) { Toast.makeText(this, "Wait for the current operation", Toast.LENGTH_SHORT).show(); return false; }
        return true;
    }

    /**
     * Items 0 and 1 pick the White or Black engine, 2 manages removed engines and 3 shows install
     * help.
     */
    private void showEngineSelection() {
        if (!engineChangeAllowed()) return;
        String[] options = {"Select White engine", "Select Black engine", "Remove / restore engines", "How to import an engine"};
        new AlertDialog.Builder(this).setTitle("Engine selection / import").setItems(options, (d, which) -> {
            if (which == 2) manageEngines();
            else if (which == 3) new AlertDialog.Builder(this).setTitle("Import an Android engine")
                    .setMessage("Install a trusted ARM64 Open Exchange (OEX) engine APK using Android's normal installer. Return here and choose White or Black; the list is rescanned. Only installed packages exposing an accessible executable native library can be launched in this preview. Raw engine files and Windows EXEs are not executable on modern Android.")
                    .setPositiveButton("OK", null).show();
            else chooseEngine(which == 0);
        }).show();
    }

    /**
     * Lists the discovered engines, marking the current one and any that cannot be launched.
     * Picking an unlaunchable entry shows its reason.
     */
    private void chooseEngine(boolean white) {
        if (!engineChangeAllowed()) return;
        List<OexEngines.Entry> entries = oex.discover();
        String[] labels = new String[entries.size()];
        for (int i = 0; i < labels.length; i++) {
            OexEngines.Entry e = entries.get(i);
            labels[i] = e.name + ((e.id.equals(white ? whiteEngineId : blackEngineId)) ? " ✓" : "") + (e.available() ? "" : " (not launchable)");
        }
        new AlertDialog.Builder(this).setTitle(white ? "Select White engine" : "Select Black engine").setItems(labels, (d, which) -> {
            OexEngines.Entry selected = entries.get(which);
            if (!selected.available()) { new AlertDialog.Builder(this).setTitle("Engine unavailable").setMessage(selected.reason).setPositiveButton("OK", null).show(); return; }
            Runnable apply = () -> {
                if (white) { whiteEngineId = selected.id; whiteEngineName = selected.name; whiteProfile = loadProfile(true, selected.id, false); }
                else { blackEngineId = selected.id; blackEngineName = selected.name; blackProfile = loadProfile(false, selected.id, false); }
                newGame(); engineDetail = "Engine selected"; refresh();
            };
            // Picking the engine already in use does nothing. Picking another asks to start a new
            // game, then loads that engine's saved profile for the side, without legacy fallback.
            if (!selected.id.equals(white ? whiteEngineId : blackEngineId)) confirmNew("Change engine", apply);
        }).show();
    }

    /**
     * Lists only optional engines, so the built-in one cannot be removed here. Hidden entries
     * appear marked Removed so they can be restored.
     */
    private void manageEngines() {
        if (!engineChangeAllowed()) return;
        List<OexEngines.Entry> entries = oex.discoverAll(); List<OexEngines.Entry> optional = new ArrayList<>(); List<String> labels = new ArrayList<>();
        for (OexEngines.Entry e : entries) if (EngineVisibility.optional(e.id)) {
            optional.add(e); String status = oex.hidden(e.id) ? " • Removed" : (e.available() ? "" : " • Not launchable");
            status += e.id.equals(whiteEngineId) || e.id.equals(blackEngineId) ? " • Selected" : "";
            labels.add(e.name + status);
        }
        if (optional.isEmpty()) { new AlertDialog.Builder(this).setTitle("Manage engines").setMessage("No installed OEX engines found. The built-in engine is protected.").setPositiveButton("OK", null).show(); return; }
        new AlertDialog.Builder(this).setTitle("Remove / restore engine").setItems(labels.toArray(new String[0]), (d, which) -> {
            OexEngines.Entry entry = optional.get(which); boolean hidden = oex.hidden(entry.id);
            new AlertDialog.Builder(this).setTitle(entry.name).setItems(new String[]{hidden ? "Restore to PEW" : "Remove from PEW", "Android app info / uninstall"}, (d2, action) -> {
                // Checks again because a match or another operation may have started while the
                // dialog was open.
                if (engineChangeAllowed()) { if (action == 1) openEngineAppInfo(entry); else if (hidden) {
                    if (oex.setHidden(entry.id, false)) { engineDetail = "Engine restored"; refresh(); Toast.makeText(this, "Restored " + entry.name, Toast.LENGTH_SHORT).show(); }
                    else Toast.makeText(this, "Restore could not be saved", Toast.LENGTH_LONG).show();
                } else confirmRemoveEngine(entry); }
            }).setNegativeButton("Cancel", null).show();
        }).setNegativeButton("Close", null).show();
    }

    private boolean selectedEngine(String id) { return id.equals(whiteEngineId) || id.equals(blackEngineId); }

    /**
     * Whether the engine is selected is read again at confirmation. Hiding must be saved before
     * anything else changes; only then are engines closed.
     */
    private void confirmRemoveEngine(OexEngines.Entry entry) {
        boolean selected = selectedEngine(entry.id);
        String warning = "Remove " + entry.name + " from all PEW engine selectors?\n\nThe Android app and saved engine settings remain installed. Restore it at any time." + (selected ? "\n\nThis engine is selected. PEW will select the built-in engine for the affected side(s) and start a new game. Saved PGNs remain unchanged." : "");
        new AlertDialog.Builder(this).setTitle("Remove engine").setMessage(warning).setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, w) -> {
            if (!engineChangeAllowed()) return; boolean selectedNow = selectedEngine(entry.id);
            if (!oex.setHidden(entry.id, true)) { Toast.makeText(this, "Removal could not be saved", Toast.LENGTH_LONG).show(); return; }
            cancelEngine();
            // Each side using the removed engine falls back to the built-in entry and its own
            // profile, and a new game starts.
            if (selectedNow) { OexEngines.Entry builtin = oex.get("builtin"); if (entry.id.equals(whiteEngineId)) { whiteEngineId = builtin.id; whiteEngineName = builtin.name; whiteProfile = loadProfile(true, builtin.id, false); } if (entry.id.equals(blackEngineId)) { blackEngineId = builtin.id; blackEngineName = builtin.name; blackProfile = loadProfile(false, builtin.id, false); } newGame(); }
            engineDetail = "Engine removed from PEW"; saveGame(true); refresh(); Toast.makeText(this, entry.name + " removed from PEW", Toast.LENGTH_SHORT).show();
        }).show();
    }

    /**
     * Refuses while any engine from the same package is selected, since uninstalling the package
     * may remove several engines. Otherwise it opens the system app details screen for that
     * package.
     */
    private void openEngineAppInfo(OexEngines.Entry selected) {
        String pkg = EngineVisibility.packageName(selected.id); if (pkg.isEmpty()) return;
        List<OexEngines.Entry> entries = oex.discoverAll(); List<String> selectedShared = new ArrayList<>();
        for (OexEngines.Entry e : entries) if (pkg.equals(EngineVisibility.packageName(e.id)) && selectedEngine(e.id)) selectedShared.add(e.name);
        if (!selectedShared.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Engine currently selected").setMessage("Select a different engine, or remove the selected engine from PEW first, before uninstalling this Android app. It may provide more than one engine.").setPositiveButton("OK", null).show(); return;
        }
        new AlertDialog.Builder(this).setTitle("Android app info").setMessage("Android will show the installed provider app. Use its Uninstall control if you want to remove it from the device. This can also remove other engines supplied by that app.").setNegativeButton("Cancel", null).setPositiveButton("Open app info", (d, w) -> {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg))); }
            catch (Exception e) { Toast.makeText(this, "Cannot open app info", Toast.LENGTH_LONG).show(); }
        }).show();
    }

    /**
     * Each value falls back from the side-prefixed key to the unprefixed key, then to the default.
     * For example, with white_threads unset and threads set to 4, White gets 4. The nine root
     * weights are read the same way.
     */
    private EngineSettings loadSettings(String prefix) {
        EngineSettings d = EngineSettings.defaults(); int[] rootWeights = new int[9];
        for (int i = 0; i < rootWeights.length; i++) rootWeights[i] = prefs.getInt(prefix + "root_" + i, prefs.getInt("root_" + i, d.weight(i)));
        return new EngineSettings(
                prefs.getInt(prefix + "threads", prefs.getInt("threads", d.threads)),
                prefs.getInt(prefix + "hash", prefs.getInt("hash", d.hash)),
                prefs.getBoolean(prefix + "ponder", prefs.getBoolean("ponder", d.ponder)),
                prefs.getBoolean(prefix + "book", prefs.getBoolean("book", d.book)),
                prefs.getBoolean(prefix + "avoidRepetition", prefs.getBoolean("avoidRepetition", d.avoidRepetition)),
                prefs.getBoolean(prefix + "rootMix", prefs.getBoolean("rootMix", d.rootMix)), rootWeights);
    }

    /**
     * Example key: uci_profile_v1_white_builtin.
     */
    private String profileKey(boolean white, String id) { return "uci_profile_v1_" + (white ? "white_" : "black_") + id; }

    /**
     * Returns the saved option map for one side and engine. When nothing is saved it returns the
     * legacy settings only if allowed and not yet migrated; otherwise it returns an empty map.
     */
    private Map<String, String> loadProfile(boolean white, String id, boolean allowLegacy) {
        Map<String, String> loaded = new LinkedHashMap<>();
        String serialized = prefs.getString(profileKey(white, id), null);
        if (serialized == null) {
            // Fall back to the pre-profile per-side settings until they have been migrated
            if (allowLegacy && !prefs.getBoolean("uci_profiles_migrated", false))
                return UciOption.legacy(loadSettings(white ? "white_" : "black_"));
            return loaded;
        }
        try {
            // Malformed JSON ends parsing in the ignored catch, so the map holds whatever pairs
            // were read before the error.
            JSONObject object = new JSONObject(serialized);
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String name = keys.next(); loaded.put(name, object.getString(name));
            }
        } catch (Exception ignored) {
        }
        return loaded;
    }

    /**
     * Saves the map as a JSON object under the same key loadProfile reads.
     */
    private void storeProfile(SharedPreferences.Editor editor, boolean white, String id, Map<String, String> profile) {
        editor.putString(profileKey(white, id), new JSONObject(profile).toString());
    }

    private Switch settingSwitch(LinearLayout parent, String label, boolean enabled) {
        Switch value = new Switch(this); value.setText(label); value.setTextColor(TEXT);
        value.setTextSize(15); value.setChecked(enabled); value.setMinHeight(dp(44));
        parent.addView(value, new LinearLayout.LayoutParams(-1, -2)); return value;
    }

    /**
     * Puts a label and a numeric input on one row and returns the input for the caller to read and
     * validate.
     */
    private EditText numberSetting(LinearLayout parent, String label, int value) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(label, 15, TEXT, false), new LinearLayout.LayoutParams(0, -2, 1));
        EditText input = new EditText(this); input.setTextColor(TEXT); input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true); input.setSelectAllOnFocus(true); input.setText(String.valueOf(value));
        row.addView(input, new LinearLayout.LayoutParams(dp(104), -2)); parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /**
     * Blocked during matches and while tablebase or settings work runs. Otherwise it probes the
     * chosen side's engine for its options.
     */
    private void showEngineSettings() {
        if (matchActive()) { Toast.makeText(this, "End the match before changing settings", Toast.LENGTH_SHORT).show(); return; }
        if (tbBusy || settingsBusy) { Toast.makeText(this, "Please wait for the current operation", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this).setTitle("Engine settings")
                .setItems(new String[]{"White • " + whiteEngineName, "Black • " + blackEngineName}, (d, which) -> probeSideSettings(which == 0)).show();
    }

    /**
     * Ends a settings session. Advancing the ticket makes a running probe's result stale, and
     * closing optionProbe stops a probe still talking to its engine.
     */
    private void finishSettings() {
        settingsBusy = false; ticket.incrementAndGet();
        optionDialog = null; UciEngine p = optionProbe; if (p != null) p.close(); refresh();
    }

    private boolean tbEnabled = true;
    /**
     * Generation counter for asynchronous work. cancelEngine, startSession, maybeEngineMove and
     * finishSettings advance it. Each background task keeps the value it started with and drops
     * its result when the two differ.
     */
    private final AtomicLong ticket = new AtomicLong();

    /**
     * Starts a throwaway engine process on worker to read its UCI options while a waiting dialog
     * is shown. cancelEngine runs first, so no game engine is running during the probe.
     */
    private void probeSideSettings(boolean white) {
        cancelEngine();
        settingsBusy = true;
        long t = ticket.get();
        String id = white ? whiteEngineId : blackEngineId;
        String sideName = white ? "White" : "Black";
        AlertDialog d = new AlertDialog.Builder(this).setTitle(sideName + " engine options")
                .setMessage("Reading the selected engine's UCI options…")
                .setNegativeButton("Cancel", null).create();
        optionDialog = d;
        // Cancelling the waiting dialog ends the session only while it is still the current
        // dialog.
        d.setOnDismissListener(x -> { if (optionDialog == d) finishSettings(); });
        d.show();
        worker.execute(() -> {
            try {
                OexEngines.Entry entry = oex.get(id);
                if (!entry.available()) throw new IOException(entry.reason);
                try (UciEngine e = new UciEngine(Arrays.asList(entry.path), getFilesDir())) {
                // optionProbe exposes the process so onPause and finishSettings can close it
                // mid-probe; the finally block clears it.
                optionProbe = e;
                // A newer ticket or a cancelled dialog makes this probe stale.
                if (ticket.get() != t || !settingsBusy) return;
                List<UciOption> options = e.discoverOptions();
                String name = e.name();
                runOnUiThread(() -> {
                    // Clearing optionDialog before dismiss stops the dismiss listener from calling
                    // finishSettings, so settingsBusy stays set while the editor opens.
                    if (!active || optionDialog != d || ticket.get() != t) return;
                    optionDialog = null; d.dismiss();
                    showAdvertisedSettings(white, id, name, options);
                });
                } finally { optionProbe = null; }
            } catch (Exception e) { runOnUiThread(() -> {
                if (!active || optionDialog != d || ticket.get() != t) return;
                optionDialog = null;
                d.dismiss();
                finishSettings();
                new AlertDialog.Builder(this).setTitle("Unable to read engine options")
                        .setMessage(String.valueOf(e.getMessage())).setPositiveButton("OK", null).show();
            }); }
        });
    }

    /**
     * Reads an editor back as option text. A SeekBar stores the value minus min, so min -10 with
     * progress 15 gives 5. A Switch gives true or false, a Spinner its selected text, and a text
     * field its raw text.
     */
    private String editorValue(UciOption option, View editor) {
        if (editor instanceof SeekBar)
            return String.valueOf(option.min + ((SeekBar) editor).getProgress());
        if (editor instanceof Switch) return String.valueOf(((Switch) editor).isChecked());
        if (editor instanceof Spinner) return String.valueOf(((Spinner) editor).getSelectedItem());
        return ((EditText) editor).getText().toString();
    }

    /**
     * Inverse of editorValue, used by Defaults. A SeekBar value passes through option.effective
     * before parsing, and a combo value that is not among the choices selects the first entry.
     */
    private void setEditor(UciOption option, View editor, String value) {
        if (editor instanceof SeekBar)
            ((SeekBar) editor).setProgress((int) (Long.parseLong(option.effective(value)) - option.min));
        else if (editor instanceof Switch) ((Switch) editor).setChecked(Boolean.parseBoolean(value));
        else if (editor instanceof Spinner) ((Spinner) editor).setSelection(Math.max(0, option.choices.indexOf(value)));
        else ((EditText) editor).setText(value);
    }

    /**
     * Shows the strength panel when show is true and the UCI panel otherwise, highlights the
     * matching tab and scrolls back to the top.
     */
    void showTab(LinearLayout strengthPanel, LinearLayout uciPanel, Button strengthTab, Button uciTab, ScrollView scroll, boolean show) {
        strengthPanel.setVisibility(show ? View.VISIBLE : View.GONE); uciPanel.setVisibility(show ? View.GONE : View.VISIBLE);
        strengthTab.setBackground(panel(show ? 0xff28594e : PANEL, LINE, 8)); uciTab.setBackground(panel(show ? PANEL : 0xff28594e, LINE, 8)); scroll.scrollTo(0, 0);
    }

    /**
     * Builds the settings editor from the options the engine advertised. Options in
     * StrengthOptions go to the strength tab. Managed options and buttons get a note but no
     * editor. Elo and Skill get a slider, check options a switch, combos a spinner, and the rest a
     * text field.
     */
    private void showAdvertisedSettings(boolean white, String id, String engineName,
            List<UciOption> options) {
        Map<String, String> profile = white ? whiteProfile : blackProfile;
        StrengthOptions strength = new StrengthOptions(options);
        LinearLayout root = column(); root.setPadding(dp(14), dp(6), dp(14), dp(8));
        root.addView(text(engineName, 17, TEAL, true), lp(-1, -2, 0));
        LinearLayout tabs = new LinearLayout(this); Button strengthTab = button("Strength"); Button uciTab = button("UCI options");
        tabs.addView(strengthTab, weight()); tabs.addView(uciTab, weight()); root.addView(tabs, lp(-1, -2, 5));
        ScrollView scroll = new ScrollView(this); LinearLayout content = column(); content.setPadding(dp(4), dp(4), dp(4), dp(8));
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout strengthPanel = column(), uciPanel = column(); content.addView(strengthPanel); content.addView(uciPanel);
        strengthPanel.addView(text("PLAYING STRENGTH", 12, TEAL, true), lp(-1, -2, 4));
        strengthPanel.addView(text(strength.supported()
                    ? "Adjust the selected engine's own advertised settings. Elo is an engine estimate, not a guaranteed rating."
                    : "This engine does not advertise a standard Elo or Skill Level control. No artificial rating is applied.",
                13, MUTED, false), lp(-1, -2, 5));
        uciPanel.addView(text(options.size() + " options reported by this engine. Settings are saved independently for each engine and side. Large Hash/Threads values increase memory use and heat.",
                12, MUTED, false), lp(-1, -2, 5));
        Consumer<Boolean> showTab = new AdvertisedSettingsCallback(this, strengthPanel, uciPanel, strengthTab, uciTab, scroll);
        // Opens on the strength tab when the engine offers Elo or Skill controls, otherwise on UCI
        // options.
        strengthTab.setOnClickListener(z -> showTab.accept(true)); uciTab.setOnClickListener(z -> showTab.accept(false)); showTab.accept(strength.supported());
        Map<UciOption, View> editors = new LinkedHashMap<>();
        for (UciOption o : options) {
            LinearLayout panel = strength.contains(o) ? strengthPanel : uciPanel;
            if (o.managed() || o.type.equals("button")) {
                String note = o.key.equals("syzygypath") ? "Managed by PEW Syzygy import" :
                        o.key.equals("uci_chess960") ? "Managed by PEW • standard chess" : "Engine action • not a saved setting";
                panel.addView(text(o.name + " • " + note, 13, MUTED, false), lp(-1, -2, 7)); continue;
            }
            // option.effective turns the saved value, or null when none is saved, into the value
            // the editor starts with.
            View editor; String value = o.effective(profile.get(o.key));
            if (o == strength.elo || o == strength.skill) {
                String unit = o == strength.elo ? " Elo" : "";
                TextView shown = text(value + unit, 25, TEAL, true); shown.setGravity(Gravity.CENTER);
                panel.addView(text(o == strength.elo ? "Target Elo" : "Skill Level", 15, TEXT, true), lp(-1, -2, 10));
                // SeekBar progress starts at zero, so it holds the value minus min. A range of
                // 1000–3000 gives max 2000, and 1500 sits at progress 500.
                panel.addView(shown, lp(-1, -2, 2)); SeekBar slider = new SeekBar(this); editor = slider; slider.setMax((int) (o.max - o.min));
                slider.setProgress((int) (Long.parseLong(value) - o.min)); panel.addView(slider, new LinearLayout.LayoutParams(-1, dp(48)));
                LinearLayout range = new LinearLayout(this); TextView lo = text(String.valueOf(o.min), 12, MUTED, false),
                        hi = text(String.valueOf(o.max), 12, MUTED, false); hi.setGravity(Gravity.END);
                range.addView(lo, new LinearLayout.LayoutParams(0, -2, 1)); range.addView(hi, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(range);
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar s, int i, boolean u) { shown.setText((o.min + i) + unit); }
                    public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
                Button exact = button("Enter exact value"); exact.setOnClickListener(z -> {
                    LinearLayout v = column(); v.setPadding(dp(16), dp(6), dp(16), dp(8));
                    EditText et = numberSetting(v, o.name, (int) (o.min + slider.getProgress())); et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    AlertDialog em = new AlertDialog.Builder(this).setTitle(o.name).setView(v).setNegativeButton("Cancel", null).setPositiveButton("Set", null).create();
                    em.setOnShowListener(x -> em.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(y -> { String t = et.getText().toString();
                        // A typed value must pass the option's own validity check before it moves
                        // the slider; otherwise the field shows the allowed range.
                        if (!o.valid(t)) { et.setError(o.min + "–" + o.max); return; } slider.setProgress((int) (Long.parseLong(t) - o.min)); em.dismiss(); }));
                    em.show(); }); LinearLayout exactRow = new LinearLayout(this); exactRow.addView(exact, weight());
                // The 1500 shortcut is offered only when 1500 lies inside this engine's advertised
                // range.
                if (o == strength.elo && o.valid("1500")) { Button c = button("1500 Elo"); c.setOnClickListener(z -> slider.setProgress((int) (1500L - o.min))); exactRow.addView(c, weight()); }
                panel.addView(exactRow, lp(-1, -2, 3));
            } else if (o.type.equals("check")) { editor = settingSwitch(panel, o == strength.limit && strength.elo != null ? "Limit strength (Elo)" : o.name, Boolean.parseBoolean(value));
                if (o.key.equals("ponder")) panel.addView(text("Automatically off during engine matches.", 12, MUTED, false), lp(-1, -2, 0));
            } else { panel.addView(text(o.name + (o.type.equals("spin") ? " (" + o.min + "–" + o.max + ")" : ""), 14, TEXT, true), lp(-1, -2, 8));
                if (o.type.equals("combo")) { Spinner spinner = new Spinner(this); editor = spinner; ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, o.choices);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setSelection(Math.max(0, o.choices.indexOf(value)));
                    panel.addView(spinner, new LinearLayout.LayoutParams(-1, dp(44))); }
                else { EditText et = new EditText(this); editor = et; et.setTextColor(TEXT); et.setSingleLine(true); et.setSelectAllOnFocus(true); et.setText(value);
                    et.setInputType(o.type.equals("spin") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); panel.addView(et, new LinearLayout.LayoutParams(-1, -2)); }
                if (o.key.equals("syzygyprobelimit")) panel.addView(text("Forced to zero if Syzygy is disabled.", 12, MUTED, false), lp(-1, -2, 0));
            }
            editors.put(o, editor);
        }
        // The casts rely on the limit option having a Switch editor and the Elo option the slider.
        // The slider can be used only while Limit strength is on.
        if (strength.elo != null) { Switch limit = (Switch) editors.get(strength.limit); SeekBar slider = (SeekBar) editors.get(strength.elo);
            strengthPanel.addView(text("Enable Limit strength to use the target Elo. Turn it off for unrestricted Elo (subject to Skill Level, if provided).", 12, MUTED, false), lp(-1, -2, 6));
            slider.setEnabled(limit.isChecked()); limit.setOnCheckedChangeListener((b, c) -> slider.setEnabled(c)); }
        if (options.isEmpty()) uciPanel.addView(text("This engine did not advertise configurable options.", 14, TEXT, false), lp(-1, -2, 8));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle((white ? "White" : "Black") + " engine settings")
                .setView(root).setNegativeButton("Cancel", null).setNeutralButton("Defaults", null)
                .setPositiveButton("Save", null).create();
        optionDialog = dialog;
        // Same pattern as the waiting dialog: only the current editor's dismissal ends the
        // settings session.
        dialog.setOnDismissListener(x -> { if (optionDialog == dialog) finishSettings(); });
        dialog.setOnShowListener(x -> {
            // Defaults only resets the editors; nothing is stored until Save.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(z -> {
                for (Map.Entry<UciOption, View> e : editors.entrySet()) setEditor(e.getKey(), e.getValue(), e.getKey().defaultValue);
            });
            // The first invalid value aborts the whole save and marks the field or shows a toast.
            // Values equal to the advertised default are left out, so an empty map means every
            // option is at its default.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(z -> {
                Map<String, String> out = new LinkedHashMap<>();
                for (Map.Entry<UciOption, View> e : editors.entrySet()) {
                    UciOption o = e.getKey(); String value = editorValue(o, e.getValue());
                    if (!o.valid(value)) {
                        if (e.getValue() instanceof EditText) { ((EditText) e.getValue()).setError("Invalid value for " + o.name); e.getValue().requestFocus(); }
                        else Toast.makeText(this, "Invalid " + o.name, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!value.equals(o.defaultValue)) out.put(o.key, value);
                }
                if (white) whiteProfile = out; else blackProfile = out;
                SharedPreferences.Editor saved = prefs.edit(); storeProfile(saved, white, id, out); saved.apply();
                // Closing the engines makes the next search start a fresh process through
                // ensureEngine with the new profile. Dismissing the dialog ends the settings
                // session through its listener.
                cancelEngine(); newEngineGame = true; engineFailed = false; engineDetail = "Engine settings saved"; dialog.dismiss();
            });
        });
        // Keeps the soft keyboard hidden when the dialog opens, until a text field is tapped.
        dialog.show(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * A status banner with a turn line below it; refresh and updateNotation write both.
     */
    private void addStatus(LinearLayout root) {
        status = text("", landscape ? 15 : 17, TEXT, true); status.setGravity(Gravity.CENTER);
        status.setPadding(dp(8), dp(landscape ? 5 : 10), dp(8), dp(landscape ? 5 : 10)); status.setBackground(panel(PANEL, LINE, 9));
        root.addView(status, lp(-1, -2, landscape ? 5 : 12)); turnLabel = text("", 12, MUTED, true);
        turnLabel.setGravity(Gravity.CENTER); root.addView(turnLabel, lp(-1, -2, landscape ? 4 : 8));
    }

    /**
     * New game during a match opens the event controls instead. Otherwise a confirmation is asked
     * only when moves exist. Rotate flips the view and drops any selection.
     */
    private void addGameControls(LinearLayout root) {
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        actions.setOrientation(LinearLayout.HORIZONTAL); Button newGame = button("New game");
        undo = button("Undo"); Button rotate = button("Rotate"); Button syzygy = button("Syzygy");
        syzygy.setOnClickListener(v -> { pauseForControl(); showSyzygy(); }); actions.addView(newGame, weight());
        actions.addView(undo, weight()); actions.addView(rotate, weight()); actions.addView(syzygy, weight());
        root.addView(actions, lp(-1, -2, landscape ? 5 : 10));
        newGame.setOnClickListener(v -> { if (matchActive()) { showEvents(); return; } pauseForControl(); if (game.uci.isEmpty()) { newGame(); return; }
            new AlertDialog.Builder(this).setTitle("New game").setMessage("Start a new game? The current game will be replaced.")
                    .setNegativeButton("Cancel", null).setPositiveButton("New game", (d, i) -> newGame()).show(); });
        undo.setOnClickListener(v -> undoMove());
        rotate.setOnClickListener(v -> { flipped = !flipped; board.selected = -1; refresh(); });
    }

    /**
     * Blocked during tournaments and while tablebase work runs. The dialog shows the included set,
     * the current catalogue, the enable switch and buttons to import or test.
     */
    private void showSyzygy() {
        if (tournamentActive()) { Toast.makeText(this, "End the tournament before changing tablebases", Toast.LENGTH_LONG).show(); return; }
        if (tbBusy) { Toast.makeText(this, "Tablebase operation in progress", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout root = column(); root.setPadding(dp(20), dp(6), dp(20), dp(10));
        root.addView(text("LOCAL SYZYGY TABLEBASES", 12, TEAL, true), lp(-1, -2, 0));
        root.addView(text("Included: complete 3- and 4-piece set • 35 WDL + 35 DTZ • 4.3 MB", 15, TEXT, true), lp(-1, -2, 8));
        root.addView(text(tbCatalog, 14, TEAL, false), lp(-1, -2, 8));
        root.addView(text("Stockfish can use additional 5-, 6- and 7-piece files imported from a selected folder. " +
                    "Files are copied into PEW's private storage; originals remain unchanged. Import checks filename, " +
                    "format header and size, not a full source checksum.", 13, MUTED, false), lp(-1, -2, 8));
        // Changing the switch saves it, closes engines and marks newEngineGame, so the next
        // process starts with or without the tablebase path.
        settingSwitch(root, "Use Syzygy tablebases", tbEnabled).setOnCheckedChangeListener((b, c) -> {
            tbEnabled = c; prefs.edit().putBoolean("syzygyEnabled", c).apply(); cancelEngine(); newEngineGame = true;
            engineFailed = false; tbCatalog = c ? "Enabled • awaiting engine check" : "Disabled"; engineDetail = c ? "Syzygy enabled" : "Syzygy disabled"; refresh();
        });
        root.addView(text("Test engine searches two known endgames and reports actual tablebase hits. It does not change the current game.", 13, MUTED, false), lp(-1, -2, 8));
        ScrollView scroll = new ScrollView(this); scroll.addView(root);
        new AlertDialog.Builder(this).setTitle("Syzygy tablebases").setView(scroll).setNegativeButton("Close", null)
                .setNeutralButton("Import folder", (d, w) -> pickSyzygyFolder())
                .setPositiveButton("Test engine", (d, w) -> testSyzygy()).show();
    }
    private EcoCatalog.Entry opening;
    private SyzygyStore tbStore;
    private GameClock clock = new GameClock(0L, 0L);

    private void pickSyzygyFolder() {
        try {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(pick, IMPORT_SYZYGY);
        } catch (Exception error) {
            Toast.makeText(this, "Folder picker unavailable: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each branch needs RESULT_OK and returned data. PGN export writes on the UI thread: either
     * the current game, or every saved record, depending on the exportAll value stored when the
     * picker opened.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == IMPORT_CTG && result == RESULT_OK && data != null) importCtg(data);
        if (request == IMPORT_CTG_FOLDER && result == RESULT_OK && data != null && data.getData() != null)
            scanCtgFolder(data.getData());
        if (request == IMPORT_BOOK && result == RESULT_OK && data != null && data.getData() != null) importBook(data.getData());
        if (request == IMPORT_SYZYGY && result == RESULT_OK && data != null && data.getData() != null) importSyzygy(data.getData());
        if ((request == CREATE_DATABASE || request == SELECT_DATABASE) && result == RESULT_OK
                && data != null && data.getData() != null) connectDatabase(data.getData(), data.getFlags());
        if (request == EXPORT_TOURNAMENT && result == RESULT_OK && data != null && data.getData() != null) exportTournament(data.getData());
        if (request == EXPORT_PGN && result == RESULT_OK && data != null && data.getData() != null) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                if (out == null) throw new IOException("Cannot open output");
                if (exportAll) {
                    // Saved records are concatenated oldest first by modification time, with ties
                    // ordered by file name.
                    File[] files = pgnFolder().listFiles((dir, name) -> name.endsWith(".pgn"));
                    if (files != null) {
                        Arrays.sort(files, Comparator.comparingLong(File::lastModified)
                                .thenComparing(File::getName));
                        for (File file : files)
                            out.write(MatchRecord.read(file).getBytes(StandardCharsets.UTF_8));
                    }
                } else out.write(currentPgn().getBytes(StandardCharsets.UTF_8));
                Toast.makeText(this, "PGN exported", Toast.LENGTH_SHORT).show();
            } catch (Exception error) {
                Toast.makeText(this, "PGN export failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pauses and closes engines, then sets tbBusy. That blocks new searches, settings and
     * resignation until completeTbWork clears it. newEngineGame is marked so the next engine
     * starts fresh.
     */
    private void beginTbWork(String detail) {
        pauseForControl();
        cancelEngine();
        tbBusy = true;
        newEngineGame = true;
        engineFailed = false;
        engineDetail = detail;
        refresh();
    }

    /**
     * Skipped when the activity is finishing. Otherwise it clears tbBusy, updates the status line,
     * and shows the result only if the activity is resumed.
     */
    private void completeTbWork(String title, String message, String catalog) {
        if (isDestroyed() || isFinishing()) return;
        tbBusy = false;
        tbCatalog = catalog;
        engineDetail = title;
        refresh();
        if (active) new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * importedCounts returns two numbers: index 0 counts WDL files and index 1 DTZ files.
     */
    private void importSyzygy(Uri folder) {
        if (tbBusy) return;
        // Scanning can be slow on large external folders; keep the UI responsive.
        beginTbWork("Importing Syzygy files\u2026");
        worker.execute(() -> {
            try {
                SyzygyStore.ImportResult result = tbStore.importFolder(folder);
                int[] imported = tbStore.importedCounts();
                String report = result.summary() +
                        "\nAdditional files: " + imported[0] + " WDL / " + imported[1] + " DTZ";
                runOnUiThread(() -> completeTbWork("Syzygy import finished", report,
                        "Additional files: " + imported[0] + " WDL / " + imported[1]
                                + " DTZ \u2022 awaiting engine scan"));
            } catch (Exception error) {
                runOnUiThread(() -> completeTbWork("Syzygy import failed", String.valueOf(error.getMessage()),
                        "Import not fully completed; test engine to check available files"));
            }
        });
    }

    /**
     * Tests the bundled engine library, not the selected engine, with 1 thread, 64 for hash,
     * ponder and book off, and repetition avoidance on. diagnosticEngine lets onPause close the
     * process mid-test.
     */
    private void testSyzygy() {
        if (tbBusy) return;
        if (!tbEnabled) {
            Toast.makeText(this, "Enable Syzygy before testing", Toast.LENGTH_LONG).show();
            return;
        }
        beginTbWork("Checking Syzygy with Stockfish\u2026");
        worker.execute(() -> {
            try {
                String path = tbStore.path(true);
                try (UciEngine temporary = new UciEngine(Arrays.asList(enginePath()),
                        getFilesDir())) {
                    diagnosticEngine = temporary;
                    temporary.initialize(new EngineSettings(1, 64,
                            false, false, true, false, new int[9]),
                            path, 7);
                    UciEngine.Result simple = temporary.testTablebase(false);
                    UciEngine.Result complicated = temporary.testTablebase(true);
                    String catalog = temporary.tablebaseSummary();
                    // A pass needs at least 35 WDL and 35 DTZ files plus tablebase hits in both
                    // test searches.
                    boolean ok = temporary.wdlCount() >= 35 && temporary.dtzCount() >= 35
                            && simple.tbHits > 0 && complicated.tbHits > 0;
                    String report = catalog +
                            "\n3-piece endgame: " + simple.tbHits + " hits (" + simple.move + ")" +
                            "\n4-piece endgame: " + complicated.tbHits + " hits (" + complicated.move + ")" +
                            "\n" + (ok ? "Actual tablebase probes verified." : "Tablebase verification incomplete.");
                    runOnUiThread(() -> completeTbWork(ok ? "Syzygy test PASS" : "Syzygy test incomplete",
                            report, catalog));
                } finally {
                    diagnosticEngine = null;
                }
            } catch (Exception error) {
                runOnUiThread(() -> completeTbWork("Syzygy test failed", String.valueOf(error.getMessage()),
                        "Engine verification failed"));
            }
        });
    }

    /**
     * Path of the engine binary shipped among the app's native libraries.
     */
    private String enginePath() {
        return new File(getApplicationInfo().nativeLibraryDir,
                "libstockfish_cdb.so").getAbsolutePath();
    }

    /**
     * Retry clears the failure, so refresh lets maybeEngineMove try again. refresh shows the
     * button only for a failed unmanaged game on an engine turn.
     */
    private void addEnginePanel(LinearLayout chrome) {
        LinearLayout panel = column();
        panel.setPadding(dp(10), dp(6), dp(10), dp(6));
        panel.setBackground(panel(PANEL, LINE, 9));
        engineInfo = text("", 13, TEAL, true);
        panel.addView(engineInfo, new LinearLayout.LayoutParams(-1, -2));
        retry = button("Retry engine");
        retry.setOnClickListener(view -> {
            engineFailed = false;
            engineDetail = "Retrying";
            refresh();
        });
        panel.addView(retry, new LinearLayout.LayoutParams(-1, dp(44)));
        chrome.addView(panel, lp(-1, -2, landscape ? 5 : 8));
    }

    private File pgnFolder() {
        return new File(getFilesDir(), "pgn");
    }

    private String recordId() {
        return gameId;
    }

    /**
     * Records live in the private pgn folder under the game id. Match games use matchId_round, so
     * each round has a predictable file name.
     */
    private File recordFile() {
        return new File(pgnFolder(), recordId() + ".pgn");
    }

    /**
     * A tournament counts as active only while its id is the current match id and a round is in
     * play.
     */
    private boolean tournamentActive() {
        return tournament != null && tournament.id.equals(matchId) && matchActive();
    }

    /**
     * A match is active while it has an id and a round between 1 and the game count.
     */
    private boolean matchActive() {
        return !matchId.isEmpty() && matchRound > 0 && matchRound <= matchRounds;
    }

    /**
     * The label shows the recognised opening, a waiting note, or that no catalogue could be
     * loaded.
     */
    private void updateOpening() {
        String history = game.history();
        // Reclassify only when the move history has changed.
        if (history.equals(ecoHistory)) return;
        ecoHistory = history;
        opening = ecoCatalog == null ? null : ecoCatalog.classify(game);
        if (ecoLabel != null) ecoLabel.setText(ecoCatalog == null ? "ECO catalogue unavailable"
                : opening == null ? "ECO \u2022 waiting for recognised opening" : opening.label());
    }

    /**
     * Builds the PGN from the game, player names, result, status, round, time control, opening,
     * date and telemetry, then splices in extra header tags. Each splice finds the end of the
     * header at the first blank line.
     */
    private String currentPgn() {
        String result = MatchRecord.result(game, externalResult, mode.equals("EE"));
        String text = MatchRecord.pgn(game, sideEngine(true) ? whiteEngineName : "Human",
                sideEngine(false) ? blackEngineName : "Human",
                result, gameStatus(), matchActive() ? String.valueOf(matchRound) : "-",
                clock.pgnTimeControl(), opening, gameDate, moveTelemetry);
        if (tournamentActive()) {
            // Replaces the first header line with the tournament's Event tag and inserts the
            // tournament tags just before the blank line that starts the movetext.
            int first = text.indexOf("\n\n");
            StringBuilder tags = new StringBuilder();
            MatchRecord.tag(tags, "Event", tournament.name);
            text = tags + text.substring(text.indexOf('\n') + 1, first + 1)
                    + tournament.tags(matchRound) + text.substring(first + 1);
        }
        if (clock.asymmetric()) {
            int first = text.indexOf("\n\n");
            text = text.substring(0, first) + clock.pgnExtraTags() + text.substring(first);
        }
        // A per-move time tag is added only when an engine plays an untimed game.
        if (!clock.timed() && !mode.equals("LOCAL")) {
            int first = text.indexOf("\n\n");
            text = text.substring(0, first) + "\n[PEWMoveTimeMs \"" + millis + "\"]" + text.substring(first);
        }
        return text;
    }

    /**
     * Runs on every refresh but records only once per finished game, since pgnSaved then blocks
     * it. A failure stores pgnError, stops auto-advance and leaves pgnSaved false, so the next
     * refresh tries again.
     */
    private void recordCompleted() {
        if (!gameFinished() || pgnSaved) return;
        try {
            saveGame(true);
            // Queue the record for the external database before saving it locally.
            String uri = prefs.getString(DB_URI, "");
            // A record is queued only once, and the queue entry uses a synchronous commit. If that
            // write fails, the exception skips the local save.
            if (!uri.isEmpty() && !prefs.contains(DB_PENDING + recordId())
                    && !prefs.edit().putString(DB_PENDING + recordId(), uri).commit())
                throw new IOException("Cannot queue database record");
            MatchRecord.save(pgnFolder(), recordId(), currentPgn());
            pgnSaved = true;
            flushDatabase();
            pgnError = "";
            // The last match round stops auto-advance. Earlier rounds schedule nextRound only when
            // auto-advance is on and the activity is resumed.
            if (matchActive() && matchRound == matchRounds) autoNext = false;
            if (matchActive() && autoNext && matchRound < matchRounds && active) {
                timer.removeCallbacks(nextRound); timer.postDelayed(nextRound, 1800);
            }
        } catch (Exception exception) {
            pgnError = "PGN save failed: " + exception.getMessage();
            autoNext = false;
        }
    }

    /**
     * Handles three cases. A tournament shows the round, completed count and leader, and updates
     * an open standings view. A match shows the A–B score. Otherwise only the save status or error
     * appears.
     */
    private void updateMatchLabel() {
        if (matchLabel == null) return;
        if (tournamentActive()) {
            Tournament.Standings leaders = getTournamentScore(tournament);
            String top = leaders.rows.isEmpty() ? "" : tournament.players.get(
                    leaders.rows.get(0).player).name + " " + leaders.rows.get(0).points();
            matchLabel.setText("Tournament \u2022 " + matchRound + "/" + matchRounds
                    + " \u2022 " + leaders.completed + " completed \u2022 " + top
                    + (leaders.completed == matchRounds ? " \u2022 finished" : "")
                    + (pgnError.isEmpty() ? "" : " \u2022 " + pgnError));
            matchLabel.setVisibility(View.VISIBLE);
            if (tournamentStandingsView != null)
                tournamentStandingsView.setText(formatStandings(tournament, leaders));
        } else if (matchActive()) {
            try {
                // The key changes when the round advances or the game is saved, forcing one
                // rescan.
                String key = matchId + "/" + matchRound + "/" + pgnSaved;
                if (!key.equals(scoreCacheKey)) {
                    // The returned array holds A wins, draws and B wins in that order.
                    scoreCache = MatchRecord.score(pgnFolder(), matchId, matchRounds);
                    scoreCacheKey = key;
                }
                int[] score = scoreCache;
                matchLabel.setText("Game " + matchRound + "/" + matchRounds + " \u2022 " + matchA + " "
                        + score[0] + "\u2013" + score[2] + " " + matchB + " \u2022 draws "
                        + score[1] + (gameFinished() && pgnSaved && matchRound == matchRounds ? " \u2022 finished" : "")
                        + (pgnError.isEmpty() ? "" : " \u2022 " + pgnError));
            } catch (Exception exception) { matchLabel.setText("Match records unavailable"); }
            matchLabel.setVisibility(View.VISIBLE);
        } else {
            if (!pgnError.isEmpty() || (gameFinished() && pgnSaved)) {
                matchLabel.setText(pgnSaved ? "PGN automatically saved" : pgnError);
                matchLabel.setVisibility(View.VISIBLE);
            } else matchLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Counts queue entries by key prefix; each one is a record not yet appended to its database.
     */
    private int pendingDatabase() {
        int count = 0;
        for (String key : prefs.getAll().keySet())
            if (key.startsWith(DB_PENDING)) count++;
        return count;
    }

    private void updateDatabaseLabel() {
        if (databaseLabel == null) return;
        String name = prefs.getString(DB_NAME, "");
        int pending = pendingDatabase();
        databaseLabel.setVisibility(name.isEmpty() && pending == 0 ? View.GONE : View.VISIBLE);
        databaseLabel.setText((name.isEmpty() ? "PGN database off" : "PGN \u2192 " + name)
                + (pending > 0 ? " \u2022 " + pending + " queued" : "")
                + (dbStatus.isEmpty() ? "" : " \u2022 " + dbStatus));
    }

    /**
     * Persistable grants let connectDatabase keep access across restarts. The create picker
     * proposes a default file name and PGN type.
     */
    private void pickDatabase(boolean create) {
        if (dbSelecting) return;
        Intent intent = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .setType(create ? "application/x-chess-pgn" : "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (create) intent.putExtra(Intent.EXTRA_TITLE, "PEW_Mobile_Games.pgn");
        try { startActivityForResult(intent, create ? CREATE_DATABASE : SELECT_DATABASE); }
        catch (Exception exception) { Toast.makeText(this, "File picker unavailable", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Keeps only the read and write grants returned and persists them. Then, on dbWorker, it
     * checks that the name ends in .pgn in any case, validates the file and commits the choice
     * before flushing the queue.
     */
    private void connectDatabase(Uri uri, int flags) {
        if (dbSelecting) return;
        int access = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If access cannot be kept, nothing changes and dbSelecting stays false. While dbSelecting
        // is set, a second selection or disabling is blocked.
        try { getContentResolver().takePersistableUriPermission(uri, access); }
        catch (Exception exception) {
            Toast.makeText(this, "Cannot retain access to this file. Choose a local PGN file.", Toast.LENGTH_LONG).show();
            return;
        }
        dbSelecting = true; dbStatus = "Checking file"; updateDatabaseLabel();
        dbWorker.execute(() -> {
            try {
                String requested = "Selected PGN";
                try (Cursor cursor = getContentResolver().query(uri, new String[]{
                        android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) requested = cursor.getString(0);
                }
                // No display name, or a name without the .pgn ending, rejects the file before it
                // is opened.
                if (requested == null || !requested.toLowerCase(Locale.ROOT).endsWith(".pgn"))
                    throw new IOException("Choose a .pgn file");
                try (AndroidPgnAccess database = new AndroidPgnAccess(getContentResolver(), uri)) {
                    PgnDatabase.check(database);
                }
                // A synchronous commit is used, so the selection is known to be stored before
                // success is reported.
                if (!prefs.edit().putString(DB_URI, uri.toString())
                        .putString(DB_NAME, requested).commit())
                    throw new IOException("Cannot save database selection");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    dbSelecting = false; dbStatus = "Ready";
                    updateDatabaseLabel();
                    Toast.makeText(this, "Database selected for future completed games",
                            Toast.LENGTH_LONG).show();
                    flushDatabase();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    dbSelecting = false; dbStatus = "Selection failed"; updateDatabaseLabel();
                    Toast.makeText(this, "PGN database: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Hands each queued record to dbWorker at most once while it is in flight. Because each entry
     * keeps the URI it was queued with, switching databases does not redirect older records.
     */
    private void flushDatabase() {
        if (isDestroyed()) return;
        for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
            if (!item.getKey().startsWith(DB_PENDING) || !(item.getValue() instanceof String)) continue;
            String key = item.getKey();
            String id = key.substring(DB_PENDING.length());
            String uri = (String) item.getValue();
            // Ids must be 1–100 letters, digits, underscores or hyphens. UUIDs and matchId_round
            // ids both qualify.
            if (!id.matches("[a-zA-Z0-9_-]{1,100}")) continue;
            File local = new File(pgnFolder(), id + ".pgn");
            // The local record must exist, and add returns false for keys already scheduled.
            if (!local.isFile() || !dbScheduled.add(key)) continue;
            dbWorker.execute(() -> {
                String result;
                try (AndroidPgnAccess database = new AndroidPgnAccess(getContentResolver(), Uri.parse(uri))) {
                    PgnDatabase.append(database, id, MatchRecord.read(local));
                    // The queue entry is removed only after a successful append, so a failed
                    // append stays queued for the next flush.
                    if (!prefs.edit().remove(key).commit())
                        throw new IOException("Could not clear queue");
                    result = "Saved";
                } catch (Exception exception) {
                    result = "Append failed \u2022 internal copy safe";
                }
                String finalResult = result;
                runOnUiThread(() -> {
                    dbScheduled.remove(key);
                    if (isDestroyed()) return;
                    dbStatus = finalResult;
                    updateDatabaseLabel();
                });
            });
        }
        updateDatabaseLabel();
    }

    private void openAnalysis() {
        openAnalysis(false);
    }

    /**
     * Passes the current PGN, the viewed ply, and the engine id of the side to move in that viewed
     * position.
     */
    private void openAnalysis(boolean setup){ pauseForControl();
        AnalysisActivity.open(this,currentPgn(),viewPly(),game.positions().get(viewPly()).white?whiteEngineId:blackEngineId,setup); }

    private void openGameLibrary(){ pauseForControl(); startActivity(new Intent(this,GameLibraryActivity.class)); }

    /**
     * Item order: 0 create and 1 select a database, 2 retry the queue, 3 disable, 4 copy, 5 export
     * current, 6 export all, 7 library, 8 analysis, 9 setup. exportAll is stored because
     * onActivityResult reads it after the picker returns.
     */
    private void showPgn(){ pauseForControl(); String name=prefs.getString(DB_NAME,"");
        new AlertDialog.Builder(this).setTitle("PGN records • "+(name.isEmpty()?"Database off":name))
            .setItems(new String[]{"Create automatic PGN database","Select existing PGN database","Retry queued database records","Disable automatic database","Copy current PGN","Export current PGN","Export all saved games","Browse games / import PGN","Analysis mode (current position)","Position Setup — analyse a position"},(d,w)->{
                if(w==0) pickDatabase(true); else if(w==1) pickDatabase(false); else if(w==2){ flushDatabase(); Toast.makeText(this,pendingDatabase()+" queued record(s)",Toast.LENGTH_SHORT).show(); }
                else if(w==3){ if(!dbSelecting){ prefs.edit().remove(DB_URI).remove(DB_NAME).apply(); dbStatus=""; updateDatabaseLabel(); } Toast.makeText(this,"New games stay internal only; queued records are retained",Toast.LENGTH_LONG).show(); }
                else if(w==4){ ClipboardManager cb=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); cb.setPrimaryClip(ClipData.newPlainText("PEW PGN", currentPgn())); Toast.makeText(this,"PGN copied",Toast.LENGTH_SHORT).show(); }
                else if(w==7) openGameLibrary();
                else if(w==8) openAnalysis();
                else if(w==9) openAnalysis(true);
                else { exportAll=w==6; prefs.edit().putBoolean("exportAll",exportAll).apply(); Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.setType("application/x-chess-pgn"); i.addCategory(Intent.CATEGORY_OPENABLE); i.putExtra(Intent.EXTRA_TITLE, exportAll?"PEW_Mobile_Games.pgn":"PEW_Mobile_Game.pgn"); try{ startActivityForResult(i,EXPORT_PGN);}catch(Exception e){ Toast.makeText(this,"File picker unavailable",Toast.LENGTH_SHORT).show(); }}
        }).show(); }
    /**
     * An active tournament or match goes straight to its controls. Otherwise new events are
     * offered, plus past results when a tournament was archived.
     */
    private void showEvents(){
        if(tournamentActive()){ showTournamentStandings(tournament,true); return; }
        if(matchActive()){ showMatch(); return; }
        ArrayList<String> options=new ArrayList<>(Arrays.asList("Two-engine match","New round-robin tournament"));
        if(lastTournament!=null) options.add("Last tournament results");
        new AlertDialog.Builder(this).setTitle("Matches & tournaments").setItems(options.toArray(new String[0]),(d,w)->{
            if(w==0) showMatch(); else if(w==1) selectTournamentEngines(); else showTournamentStandings(lastTournament,false);
        }).setNegativeButton("Close",null).show();
    }

    /**
     * Needs at least two launchable engines, and the current White and Black engines start
     * checked. A count outside 2–16 reopens the picker.
     */
    private void selectTournamentEngines(){
        if(matchActive()||bookBusy||settingsBusy||tbBusy) return; pauseForControl();
        List<OexEngines.Entry>available=new ArrayList<>();
        for(OexEngines.Entry e:oex.discover()) if(e.available()) available.add(e);
        if(available.size()<2){ new AlertDialog.Builder(this).setTitle("Round-robin tournament").setMessage("Install at least two different launchable ARM64 engines first. Use Engines / Import.").setPositiveButton("OK",null).show(); return; }
        CharSequence[] names=new CharSequence[available.size()]; boolean[] checked=new boolean[available.size()];
        for(int i=0;i<names.length;i++){ names[i]=available.get(i).name; checked[i]=available.get(i).id.equals(whiteEngineId)||available.get(i).id.equals(blackEngineId); }
        new AlertDialog.Builder(this).setTitle("Select tournament engines (2–16)").setMultiChoiceItems(names,checked,(d,i,c)->checked[i]=c)
                .setNegativeButton("Cancel",null).setPositiveButton("Configure",(d,w)->{
                    List<OexEngines.Entry>selected=new ArrayList<>();
                    for(int i=0;i<checked.length;i++) if(checked[i]) selected.add(available.get(i));
                    if(selected.size()<2||selected.size()>16){ Toast.makeText(this,"Select 2–16 distinct engines",Toast.LENGTH_LONG).show(); selectTournamentEngines(); return; }
                    configureTournament(selected);
                }).show();
    }

    /**
     * Collects a name, an even number of games per pairing and, for each engine, its settings
     * source, book, depth and weight rule. Every pair meets g times, so 4 engines at 2 games give
     * 6 pairs and 12 games.
     */
    private void configureTournament(List<OexEngines.Entry>players){
        final LinearLayout column=column(); column.setPadding(dp(16),dp(8),dp(16),dp(8));
        column.addView(text("ROUND ROBIN • "+players.size()+" engines",16,TEAL,true));
        final EditText name=new EditText(this); name.setSingleLine(true); name.setText("PEW Round Robin"); column.addView(name);
        final EditText games=numberSetting(column,"Games per pairing (even 2–20)",2);
        final TextView summary=text("",13,TEAL,true); column.addView(summary);
        // The summary uses n(n-1)/2 pairs times g, computed as a long, and updates as the count is
        // typed.
        Runnable updateSummary=()->{ try{ int g=Integer.parseInt(games.getText().toString()); summary.setText(g>=2&&g<=20&&g%2==0?(long)players.size()*(players.size()-1)/2*g+" games • equal colours":"Enter an even count from 2 to 20"); }catch(Exception e){ summary.setText("Enter games per pairing"); } };
        games.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){updateSummary.run();} public void afterTextChanged(Editable e){} }); updateSummary.run();
        column.addView(text("Time control: "+(baseMillis>0?(baseMillis/60000)+" min + "+(incrementMillis/1000)+" sec":ClockPresentation.seconds(millis)+"/move")+" • same for all engines. Configure the main time control before starting.",13,MUTED,false));
        String[] fixed=bookStore.names(); String[] bookLabels=new String[fixed.length+2]; bookLabels[0]="Engine's own book"; bookLabels[1]="No book"; System.arraycopy(fixed,0,bookLabels,2,fixed.length);
        List<Spinner>sides=new ArrayList<>(),books=new ArrayList<>(); List<EditText>depths=new ArrayList<>(); List<CheckBox>bests=new ArrayList<>();
        for(OexEngines.Entry player:players){
            column.addView(text(player.name,15,TEAL,true),lp(-1,-2,12));
            // Defaults to the Black profile only for the engine selected as Black and not also as
            // White.
            Spinner side=new Spinner(this); side.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Saved White engine settings","Saved Black engine settings","Engine defaults"})); side.setSelection(player.id.equals(blackEngineId)&&!player.id.equals(whiteEngineId)?1:0); column.addView(side); sides.add(side);
            Spinner book=new Spinner(this); book.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,bookLabels));
            BookSettings saved=player.id.equals(whiteEngineId)?whiteBook:player.id.equals(blackEngineId)?blackBook:new BookSettings("ENGINE","",20,false);
            int selected=saved.mode.equals("NONE")?1:0;
            for(int j=0;j<fixed.length;j++) if(saved.external()&&saved.file.equals(fixed[j])) selected=j+2;
            book.setSelection(selected); column.addView(book); books.add(book);
            EditText depth=numberSetting(column,"Book maximum full move",saved.depth); depths.add(depth);
            CheckBox best=new CheckBox(this); best.setText("Highest book weight"); best.setChecked(saved.best); column.addView(best); bests.add(best);
        }
        ScrollView sv=new ScrollView(this); sv.addView(column);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Tournament setup").setView(sv).setNegativeButton("Cancel",null).setPositiveButton("Prepare",null).create();
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            int g;try{g=Integer.parseInt(games.getText().toString()); if(g<2||g>20||g%2!=0) throw new Exception();}catch(Exception e){games.setError("Even number 2–20");return;}
            String tournamentName=name.getText().toString().trim(); if(tournamentName.isEmpty()||tournamentName.length()>100){name.setError("1–100 characters");return;}
            ArrayList<Tournament.Player>configured=new ArrayList<>();
            for(int i=0;i<players.size();i++){
                OexEngines.Entry p=players.get(i); int sideChoice=sides.get(i).getSelectedItemPosition(), bookChoice=books.get(i).getSelectedItemPosition(); int depth;
                try{depth=Integer.parseInt(depths.get(i).getText().toString()); if(depth<1||depth>100) throw new Exception();}catch(Exception e){depths.get(i).setError("1–100");return;}
                // Book index 0 is the engine's own book, 1 is none, and 2 and up are imported
                // files. Index 3 picks fixed[1], read as CTG when the name ends in .ctg and as BIN
                // otherwise.
                String file=bookChoice>=2?fixed[bookChoice-2]:""; String bookMode=bookChoice==0?"ENGINE":bookChoice==1?"NONE":file.endsWith(".ctg")?"CTG":"BIN";
                if(bookChoice>=2&&bookStore.get(file)==null){Toast.makeText(this,"Book unavailable: "+file,Toast.LENGTH_LONG).show(); return;}
                // Settings choice 2 gives an empty profile, meaning engine defaults. Choices 0 and
                // 1 load this engine's saved White or Black profile.
                configured.add(new Tournament.Player(p.id,p.name,sideChoice==2?Collections.<String,String>emptyMap():loadProfile(sideChoice==0,p.id,false),new BookSettings(bookMode,file,depth,bests.get(i).isChecked())));
            }
            Tournament created=new Tournament(UUID.randomUUID().toString(),tournamentName,configured,g); dialog.dismiss();
            confirmNew("Prepare tournament",()->{
                // The previous selection is committed before switching, because
                // restorePreTournament reads it when the tournament ends.
                saveGame(true); prefs.edit().putString("tournamentPreviousWhite",whiteEngineId).putString("tournamentPreviousBlack",blackEngineId)
                        .putString("tournamentPreviousWhiteName",whiteEngineName).putString("tournamentPreviousBlackName",blackEngineName).commit();
                tournament=created; lastTournament=created; matchId=created.id; matchRounds=created.total(); matchRound=1; mode="EE"; autoNext=false;
                applyTournamentPair(); newGame(); saveGame(true); refresh(); showTournamentStandings(created,true);
            });
        })); dialog.show();
    }

    /**
     * Books and profiles come back from preferences, which saveGame leaves untouched while a
     * tournament is active.
     */
    private void restorePreTournament(){
        whiteEngineId=prefs.getString("tournamentPreviousWhite","builtin"); blackEngineId=prefs.getString("tournamentPreviousBlack","builtin");
        whiteEngineName=prefs.getString("tournamentPreviousWhiteName","Stockfish ChessDB R1"); blackEngineName=prefs.getString("tournamentPreviousBlackName","Stockfish ChessDB R1");
        whiteBook=loadBook(true); blackBook=loadBook(false); whiteProfile=loadProfile(true,whiteEngineId,false); blackProfile=loadProfile(false,blackEngineId,false);
    }

    /**
     * Loads the current round's pairing. Profiles are copied so that edits during play do not
     * alter the stored players.
     */
    private void applyTournamentPair(){
        Tournament.Pair pair=tournament.pair(matchRound); Tournament.Player white=tournament.players.get(pair.white), black=tournament.players.get(pair.black);
        whiteEngineId=white.id; blackEngineId=black.id; whiteEngineName=white.name; blackEngineName=black.name;
        whiteProfile=new LinkedHashMap<>(white.profile); blackProfile=new LinkedHashMap<>(black.profile); whiteBook=white.book; blackBook=black.book;
    }

    // Standings are recomputed only when the tournament, round or save state changes.
    private Tournament.Standings getTournamentScore(Tournament tournament){
        // One cache slot serves every tournament. The key is the id plus round and save state, or
        // archive when inactive, so showing a different tournament recomputes.
        String key=tournament.id+"/"+(tournamentActive()?matchRound+"/"+pgnSaved:"archive");
        if(!key.equals(tournamentScoreKey)||tournamentScore==null){
            tournamentScore=tournament.standings(pgnFolder()); tournamentScoreKey=key;
        }
        return tournamentScore;
    }

    /**
     * Each row reads rank, name and points, then games played, wins, draws, losses and the SB and
     * BH figures. Invalid records are counted in the header but not scored.
     */
    private String formatStandings(Tournament tournament,Tournament.Standings score){
        StringBuilder line=new StringBuilder(tournament.name).append("\n").append(score.completed).append(" / ").append(tournament.total()).append(" completed games");
        if(score.invalid>0) line.append(" • ").append(score.invalid).append(" invalid records excluded");
        if(tournamentActive()&&tournament.id.equals(this.tournament.id)){ Tournament.Pair pair=tournament.pair(matchRound);
            line.append("\nGame ").append(matchRound).append(": ").append(tournament.players.get(pair.white).name).append(" (W) vs ").append(tournament.players.get(pair.black).name).append(" (B)"); }
        line.append("\n\nRank • Engine • Points\n"); int rank=0;
        for(Tournament.Row row:score.rows) line.append(++rank).append(". ").append(tournament.players.get(row.player).name).append("   ").append(row.points())
            .append(" pts\n   P ").append(row.played()).append("   W ").append(row.wins).append("   D ").append(row.draws).append("   L ").append(row.losses)
            .append("   SB ").append(row.sb()).append("   BH ").append(row.bh()).append("\n");
        return line.toString();
    }

    /**
     * An active tournament adds start, pause and end controls. The standings text stays linked for
     * updateMatchLabel while this dialog is open.
     */
    private void showTournamentStandings(Tournament tournament,boolean active){
        LinearLayout column=column(); column.setPadding(dp(16),dp(4),dp(16),dp(8));
        TextView board=text(formatStandings(tournament,getTournamentScore(tournament)),14,TEXT,false); column.addView(board);
        if(active){
            Button start=button("Start / resume"); start.setOnClickListener(v->{
                if(tournamentDialog!=null) tournamentDialog.dismiss();
                // Start resumes an unfinished paused game, or advances after a finished game is
                // saved.
                if(!gameFinished()&&!sessionRunning&&!sessionPreparing) startSession();
                else if(gameFinished()&&pgnSaved&&matchRound<matchRounds){ autoNext=true; advanceMatch(); }
            }); column.addView(start);
            Button pause=button("Pause tournament"); pause.setOnClickListener(v->{pauseSession();refresh();}); column.addView(pause);
            Button end=button("End tournament"); end.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("End tournament?").setMessage("Completed games and standings are kept. The unfinished game will not count.").setNegativeButton("Cancel",null).setPositiveButton("End",(d,w)->{
                // Ending records a finished game if there is one, archives the tournament, clears
                // match state, restores the engines chosen before it and starts a new game.
                pauseSession(); recordCompleted(); if(tournamentDialog!=null) tournamentDialog.dismiss(); lastTournament=this.tournament; this.tournament=null; matchId=""; matchRound=0; matchRounds=0; restorePreTournament(); newGame(); saveGame(true);
            }).show()); column.addView(end);
        }
        // The tournament is encoded into prefs with commit() because exportTournament reads it
        // back after the EXPORT_TOURNAMENT picker returns. The title prefix needs an id of at least 8
        // characters, which a UUID provides.
        Button export=button("Export tournament PGN"); export.setOnClickListener(v->{pauseForControl(); if(tournamentDialog!=null) tournamentDialog.dismiss(); prefs.edit().putString("exportTournament",tournament.encode()).commit();
            Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.setType("application/x-chess-pgn"); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(Intent.EXTRA_TITLE,"PEW_Tournament_"+tournament.id.substring(0,8)+".pgn"); startActivityForResult(intent,EXPORT_TOURNAMENT);}); column.addView(export);
        ScrollView sv=new ScrollView(this); sv.addView(column); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Tournament standings").setView(sv).setPositiveButton("Close",null).create();
        tournamentDialog=dialog; if(active) tournamentStandingsView=board; dialog.setOnDismissListener(d->{if(tournamentDialog==dialog){tournamentDialog=null;tournamentStandingsView=null;}}); dialog.show();
    }

    /**
     * Reads the tournament committed before the picker opened and writes each round's record in
     * order, skipping rounds with no file and records that fail validation.
     */
    private void exportTournament(Uri uri){
        Tournament tournament=Tournament.decode(prefs.getString("exportTournament",""));
        if(tournament==null) return;
        try(OutputStream output=getContentResolver().openOutputStream(uri)){
            if(output==null) throw new IOException("Cannot open output");
            int exported=0;
            for(int round=1;round<=tournament.total();round++){
                File record=tournament.record(pgnFolder(),round);
                if(!record.isFile()) continue;
                String pgn=MatchRecord.read(record);
                if(tournament.validRecord(pgn,round)){ output.write(pgn.getBytes(StandardCharsets.UTF_8)); exported++; }
            }
            Toast.makeText(this,exported+" tournament games exported",Toast.LENGTH_LONG).show();
        }catch(Exception e){ Toast.makeText(this,"Export failed: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
    }
  /**
   * One of LOCAL, WHITE, BLACK or EE.
   */
  private String mode = "LOCAL";
  private String whiteEngineId = "builtin", blackEngineId = "builtin", whiteEngineName = "Stockfish ChessDB R1", blackEngineName = "Stockfish ChessDB R1";
  /**
   * Time settings in milliseconds; a baseMillis of 0 means per-move time. The human and opponent
   * pairs apply only in human modes.
   */
  private long baseMillis=0, incrementMillis=0, humanBaseMillis=0, humanIncrementMillis=0, opponentBaseMillis=0, opponentIncrementMillis=0;

  /**
   * With a match active this offers to end it. Otherwise Engine vs Engine must be selected, and a
   * match of 2–100 games is set up. matchA and matchB keep the starting names, since colours swap
   * each game.
   */
  private void showMatch() {
    pauseForControl(); autoNext = false; timer.removeCallbacks(nextRound); refresh();
    if (matchActive()) { new AlertDialog.Builder(this).setTitle("Engine match")
        .setMessage(matchLabel.getText() + "\nCompleted games are saved automatically. Ending excludes the unfinished game from the score.")
        .setNegativeButton("Close", null).setPositiveButton("End match", (d,w) -> { matchId=""; matchRound=0; matchRounds=0; newGame(); }).show(); return; }
    if (!mode.equals("EE")) { Toast.makeText(this,"Select Engine vs Engine first", Toast.LENGTH_LONG).show(); return; }
    LinearLayout layout = column(); layout.setPadding(dp(20),dp(8),dp(20),dp(8));
    layout.addView(text(whiteEngineName + " vs " + blackEngineName + "\nColours alternate each game. Completed games saved automatically.",14,TEXT,false));
    EditText rounds = numberSetting(layout,"Number of games (2–100)",10);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("New match").setView(layout).setNegativeButton("Cancel",null).setPositiveButton("Prepare",null).create();
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      int number; try { number=Integer.parseInt(rounds.getText().toString()); if(number<2||number>100) throw new NumberFormatException(); }
      catch(Exception ex){ rounds.setError("2–100"); return; }
      dialog.dismiss(); confirmNew("Start new match", () -> { matchId=UUID.randomUUID().toString(); matchRounds=number; matchRound=1; matchA=whiteEngineName; matchB=blackEngineName; newGame(); saveGame(true); refresh(); });
    }));
    dialog.show();
  }
  /**
   * Returns empty text on any read failure instead of throwing.
   */
  private String readTournamentRecord() { try{return MatchRecord.read(recordFile());}catch(Exception ex){return "";} }
  /**
   * Advances only after the current game is finished and saved. A tournament first checks the
   * saved record and loads the next pairing.
   */
  private void advanceMatch() {
    if (!matchActive() || !gameFinished() || !pgnSaved || matchRound >= matchRounds) return;
    if (tournamentActive()) {
      if (!tournament.validRecord(readTournamentRecord(), matchRound)) { autoNext=false; engineDetail="Tournament record invalid; cannot advance safely"; refresh(); return; }
      matchRound++; applyTournamentPair(); newGame(); saveGame(true); startSession(); return;
    }
    // A plain match swaps engine ids, names, profiles and books, so colours alternate between
    // games.
    String t=whiteEngineId; whiteEngineId=blackEngineId; blackEngineId=t; t=whiteEngineName; whiteEngineName=blackEngineName; blackEngineName=t;
    Map<String,String> tp=whiteProfile; whiteProfile=blackProfile; blackProfile=tp; BookSettings tb=whiteBook; whiteBook=blackBook; blackBook=tb;
    matchRound++; newGame(); saveGame(true); startSession();
  }
  /**
   * With fill the notation scroller takes the remaining height; otherwise it is 145dp tall.
   */
  private void addNotation(LinearLayout p, boolean fill) {
    LinearLayout box = column(); box.setPadding(dp(10),dp(6),dp(10),dp(6)); box.setBackground(panel(PANEL,LINE,10));
    LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.addView(text("MOVES",12,TEAL,true), new LinearLayout.LayoutParams(0,-2,1)); Button copy=button("Copy"); head.addView(copy,new LinearLayout.LayoutParams(dp(55),dp(44))); Button pgn=button("PGN"); pgn.setOnClickListener(v->showPgn()); head.addView(pgn,new LinearLayout.LayoutParams(dp(54),dp(44))); Button games=button("Events"); games.setOnClickListener(v->showEvents()); head.addView(games,new LinearLayout.LayoutParams(dp(62),dp(44))); Button library=button("Games"); library.setOnClickListener(v->openGameLibrary()); head.addView(library,new LinearLayout.LayoutParams(dp(62),dp(44))); box.addView(head,new LinearLayout.LayoutParams(-1,-2)); ecoLabel=text("",12,TEAL,true); ecoLabel.setMaxLines(2); box.addView(ecoLabel,lp(-1,-2,2));
    matchLabel=text("",12,TEXT,true); box.addView(matchLabel,lp(-1,-2,2)); databaseLabel=text("",11,TEAL,false); databaseLabel.setMaxLines(2); box.addView(databaseLabel,lp(-1,-2,2)); updateDatabaseLabel();
    LinearLayout review = new LinearLayout(this); reviewBack=button("◀ Back"); reviewForward=button("Next ▶"); reviewLive=button("Live"); reviewCounter=text("",12,TEAL,true); reviewCounter.setGravity(Gravity.CENTER);
    // Back and Next step one ply from the viewed position. Live jumps to the end, which
    // selectReview turns into -1.
    reviewBack.setOnClickListener(v->selectReview(viewPly()-1)); reviewForward.setOnClickListener(v->selectReview(viewPly()+1)); reviewLive.setOnClickListener(v->selectReview(game.uci.size()));
    // Toggling inline details saves the choice and clears displayedHistory, so the notation text
    // is rebuilt.
    Button[] reviewButtons={reviewBack,reviewForward,reviewLive}; for(Button b:reviewButtons)review.addView(b,new LinearLayout.LayoutParams(0,dp(40),1)); review.addView(reviewCounter,new LinearLayout.LayoutParams(dp(66),dp(40))); box.addView(review,lp(-1,-2,2)); CheckBox details=new CheckBox(this); details.setText("Inline eval / depth / time"); details.setTextColor(TEXT); details.setTextSize(12); details.setChecked(inlineDetails); details.setOnCheckedChangeListener((button,value)->{inlineDetails=value;prefs.edit().putBoolean("inlineDetails",value).apply();displayedHistory=null;updateNotation();}); box.addView(details,new LinearLayout.LayoutParams(-1,dp(36)));
    notation=text("",15,TEXT,false); notation.setLineSpacing(dp(4),1); notation.setPadding(dp(4),dp(4),dp(4),dp(4));
    notationScroll=new ScrollView(this); notationScroll.setFillViewport(false); notationScroll.addView(notation,new FrameLayout.LayoutParams(-1,-2));
    box.addView(notationScroll, fill ? new LinearLayout.LayoutParams(-1,0,1) : new LinearLayout.LayoutParams(-1,dp(145)));
    copy.setOnClickListener(v -> { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("PEW moves", game.notationText())); Toast.makeText(this,"Moves copied",Toast.LENGTH_SHORT).show(); });
    LinearLayout.LayoutParams lp = fill ? new LinearLayout.LayoutParams(-1,0,1) : new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(landscape?5:10); p.addView(box, lp); }
  /**
   * Clamps reviewPly into the range 0 to the ply count: 12 with 10 plies shows 10, and -1 shows
   * the live position.
   */
  private int viewPly(){return reviewPly<0?game.uci.size():Math.max(0,Math.min(reviewPly,game.uci.size()));}
  /**
   * Any ply at or past the last one returns to live. Board selection and drag are cleared so no
   * stale gesture carries over.
   */
  private void selectReview(int ply){reviewPly=ply>=game.uci.size()?-1:Math.max(0,ply);board.selected=-1;board.dragging=false;board.down=-1;displayedHistory=null;updateNotation();updateResignButton();board.invalidate();}
  /**
   * Skips all work when the history, viewed ply and inline flag are unchanged. Undo is enabled
   * only on the live position, outside matches, before saving and with no external result.
   */
  private void updateNotation() {
    int total=game.uci.size(), viewed=viewPly(); String signature=game.history()+"|"+viewed+"|"+inlineDetails; if(signature.equals(displayedHistory))return; displayedHistory=signature; reviewCounter.setText(viewed+"/"+total); reviewBack.setEnabled(viewed>0); reviewForward.setEnabled(viewed<total); reviewLive.setEnabled(reviewPly>=0); reviewLive.setText(reviewPly<0?"Live":"Go live"); undo.setEnabled(reviewPly<0&&!matchActive()&&!pgnSaved&&externalResult.isEmpty()&&!game.uci.isEmpty()&&(!mode.equals("BLACK")||game.uci.size()!=1)); undo.setAlpha(undo.isEnabled()?1:.45f);
    InlineNotationView.apply(notation,notationScroll,new InlineNotation(game.notation,game.positions(),moveTelemetry,inlineDetails),viewed,this::selectReview); if(reviewPly>=0)reviewCounter.setText(viewed+"/"+total+" Review"); turnLabel.setText((reviewPly>=0?"REVIEW "+viewed+"/"+total+" • ":"")+(flipped?"BLACK SIDE":"WHITE SIDE")+"  •  "+total+" plies  •  50-move: "+game.position().halfmove); }
  /**
   * Layout helpers: a top margin in dp, equal-weight buttons, rounded panels, and styled buttons
   * at least 44dp high.
   */
  private LinearLayout.LayoutParams lp(int w,int h,int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h);p.topMargin=dp(top);return p;}
  private LinearLayout.LayoutParams weight(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(landscape?44:48),1);p.setMargins(dp(3),0,dp(3),0);return p;}
  private TextView text(String s,int size,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(color);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
  private GradientDrawable panel(int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));d.setStroke(dp(1),stroke);return d;}
  private Button button(String s){Button b=new Button(this);b.setText(s);b.setTextColor(TEXT);b.setTextSize(13);b.setAllCaps(false);b.setMinHeight(dp(44));b.setMinimumHeight(dp(44));b.setBackground(panel(PANEL,LINE,8));b.setPadding(dp(4),0,dp(4),0);return b;}
  /**
   * engineTurn compares the side to move with the human's colour. In WHITE mode with Black to
   * move, false equals false, so the engine moves. sideEngine says whether a colour is played by
   * an engine.
   */
  private boolean engineTurn(){return mode.equals("EE")||(!mode.equals("LOCAL")&&game.position().white==mode.equals("BLACK"));} private boolean sideEngine(boolean white){return mode.equals("EE")||(white?mode.equals("BLACK"):mode.equals("WHITE"));} private String modeLabel(){return tournamentActive()?"Tournament":mode.equals("EE")?"Engine v Engine":mode.equals("WHITE")?"Human White":mode.equals("BLACK")?"Human Black":"Local play";}
  /**
   * Items 4 to 7 open other screens or events and leave the mode alone. A real change is blocked
   * in matches and starts a new game. A human Black gets the board flipped so their side is at the
   * bottom.
   */
  private void chooseMode(){String[] names={"Local two-player","Human White vs engine","Human Black vs engine","Engine vs Engine","Analysis mode (current position)","Position Setup — analyse a position","Live Broadcasts — Lichess","Matches & tournaments"};String[] keys={"LOCAL","WHITE","BLACK","EE"};new AlertDialog.Builder(this).setTitle("Game mode").setItems(names,(d,i)->{if(i==4){openAnalysis();return;}if(i==5){openAnalysis(true);return;}if(i==6){pauseForControl();startActivity(new Intent(this,BroadcastActivity.class));return;}if(i==7){showEvents();return;}if(matchActive()){Toast.makeText(this,"End the match before changing mode",Toast.LENGTH_SHORT).show();return;}if(mode.equals(keys[i]))return;confirmNew("Change game mode",()->{mode=keys[i];flipped=mode.equals("BLACK");newGame();});}).show();}
  private void confirmNew(String title,Runnable action){if(game.uci.isEmpty())action.run();else new AlertDialog.Builder(this).setTitle(title).setMessage("Start a new game?").setNegativeButton("Cancel",null).setPositiveButton("Start",(d,w)->action.run()).show();}
  /**
   * Human modes list four human/engine presets first, then per-move times, then equal clocks.
   * There are six equal clocks normally and eight in human modes, which add 15+10 and 30+10.
   */
  private void chooseTime(){if(matchActive()){Toast.makeText(this,"End the match before changing time control",Toast.LENGTH_SHORT).show();return;}ArrayList<String> names=new ArrayList<>();ArrayList<Runnable> actions=new ArrayList<>();
    if(humanMode()){names.add("Human 10+5  •  Engine 1+0");actions.add(()->setHumanTime(10,5,1,0));names.add("Human 15+10  •  Engine 3+2");actions.add(()->setHumanTime(15,10,3,2));names.add("Human 30+10  •  Engine 5+3");actions.add(()->setHumanTime(30,10,5,3));names.add("Custom human / engine clocks");actions.add(this::customHumanTime);}
    int[] ms={1000,1500,3000,5000};for(int m:ms){names.add("Fixed "+(m==1500?"1.5":String.valueOf(m/1000))+" seconds/move"+(humanMode()?" • human untimed":""));actions.add(()->confirmNew("Change time control",()->{clearHumanTime();millis=m;baseMillis=0;incrementMillis=0;newGame();}));}
    // Index 0 is labelled bullet and 1 and 2 blitz. The 3+2 entry sets 180000 ms base and 2000 ms
    // increment.
    int[] bases={1,3,5,3,5,10,15,30},incs={0,0,0,2,3,5,10,10};for(int i=0;i<(humanMode()?8:6);i++){int a=bases[i],b=incs[i];names.add((humanMode()?"Equal clocks • ":"")+a+"+"+b+(i==0?" (bullet)":i==1||i==2?" (blitz)":""));actions.add(()->confirmNew("Change time control",()->{clearHumanTime();baseMillis=a*60000L;incrementMillis=b*1000L;newGame();}));}
    names.add(humanMode()?"Custom equal minutes + increment":"Custom minutes + increment");actions.add(this::customTime);
    new AlertDialog.Builder(this).setTitle("Time control").setItems(names.toArray(new String[0]),(d,i)->actions.get(i).run()).show();}
  /**
   * Minutes and seconds become milliseconds: 10 and 5 give 600000 and 5000.
   */
  private void setHumanTime(int yourMinutes,int yourIncrement,int engineMinutes,int engineIncrement){confirmNew("Change human / engine clocks",()->{humanBaseMillis=yourMinutes*60000L;humanIncrementMillis=yourIncrement*1000L;opponentBaseMillis=engineMinutes*60000L;opponentIncrementMillis=engineIncrement*1000L;newGame();});}
  /**
   * Returns the number, or null after marking the field when the text does not parse or lies
   * outside min..max.
   */
  private Integer readClockNumber(EditText field,int min,int max){try{int value=Integer.parseInt(field.getText().toString().trim());if(value<min||value>max)throw new NumberFormatException();return value;}catch(Exception ex){field.setError(min+"–"+max);return null;}}
  /**
   * Prefills the current separate clocks when they are set, else 15+10 for the human and 3+2 for
   * the engine.
   */
  private void customHumanTime(){ScrollView scroll=new ScrollView(this);LinearLayout p=column();p.setPadding(dp(20),dp(6),dp(20),dp(8));scroll.addView(p);p.addView(text("Human and engine clocks are independent. More time for you, less for the engine.",14,TEXT,false));EditText yourMinutes=numberSetting(p,"Human minutes (1–120)",humanExtraTime()?(int)(humanBaseMillis/60000):15);EditText yourIncrement=numberSetting(p,"Human increment seconds (0–60)",humanExtraTime()?(int)(humanIncrementMillis/1000):10);EditText engineMinutes=numberSetting(p,"Engine minutes (1–120)",humanExtraTime()?(int)(opponentBaseMillis/60000):3);EditText engineIncrement=numberSetting(p,"Engine increment seconds (0–60)",humanExtraTime()?(int)(opponentIncrementMillis/1000):2);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Human / engine time").setView(scroll).setNegativeButton("Cancel",null).setPositiveButton("Set",null).create();dialog.setOnShowListener(di->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{Integer mh=readClockNumber(yourMinutes,1,120),ih=readClockNumber(yourIncrement,0,60),me=readClockNumber(engineMinutes,1,120),ie=readClockNumber(engineIncrement,0,60);if(mh==null||ih==null||me==null||ie==null)return;dialog.dismiss();setHumanTime(mh,ih,me,ie);}));dialog.show();}
    private Button modeButton, timeButton, startPause, retry;
    private boolean inlineDetails = true;

    /**
     * Accepts 1–120 minutes and 0–60 seconds; 5 and 0 give a 300000 ms base with no increment.
     */
    private void customTime() {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(6), dp(20), dp(8));
        EditText minutes = numberSetting(form, "Minutes (1–120)", 5);
        EditText increment = numberSetting(form, "Increment seconds (0–60)", 0);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Custom time control")
            .setView(form).setNegativeButton("Cancel", null).setPositiveButton("Set", null).create();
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
                baseMillis = base * 60_000L;
                incrementMillis = inc * 1000L;
                newGame();
            });
        }));
        dialog.show();
    }

    /**
     * Resets every per-game field and rebuilds the clock from the current settings, with a single
     * starting snapshot.
     */
    void newGame() {
        cancelEngine();
        // Match games get the id matchId_round, so each round has its own record file.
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
        clockHistory.add(clock.snapshot(now()));
        externalResult = "";
        fixedLastWhite = -1;
        fixedLastBlack = -1;
        // Only unmanaged games start running; managed ones wait for Start.
        sessionRunning = !managed();
        fixedSearchStarted = -1;
        newEngineGame = true;
        engineFailed = false;
        engineDetail = "Engine ready";
        board.selected = -1;
        refresh();
    }

    /**
     * Blocked while browsing earlier positions, in matches, after saving and after an external
     * result. A human Black cannot take back the engine's first move alone.
     */
    private void undoMove() {
        if (reviewPly >= 0 || game.uci.isEmpty() || matchActive() || pgnSaved || !externalResult.isEmpty()) return;
        if (mode.equals("BLACK") && game.uci.size() == 1) return;
        if (managed()) pauseSession();
        else cancelEngine();
        // Against an engine, also take back the engine's reply so the human is to move again.
        boolean engineWasHalfmove = !mode.equals("LOCAL") && !mode.equals("EE") && !engineTurn();
        // For example, a human White with 6 plies and White to move undoes twice, back to 4. With
        // Black still to move, it undoes only once.
        if (game.undo() && engineWasHalfmove && !game.uci.isEmpty()) game.undo();
        while (moveTelemetry.size() > game.uci.size()) moveTelemetry.remove(moveTelemetry.size() - 1);
        reviewPly = -1;
        while (clockHistory.size() > game.uci.size() + 1) clockHistory.remove(clockHistory.size() - 1);
        // The clock goes back to the snapshot for the position now shown.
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

    /**
     * Advances the ticket first so late callbacks see a new value, then closes every engine
     * process under the lock.
     */
    private void cancelEngine() {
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

    /**
     * Returns the slot's running engine or starts one. The process is created outside the lock and
     * published only if the ticket still matches.
     */
    private UciEngine ensureEngine(boolean white, long expectedTicket, Map<String, String> profile, boolean tablebases, String engineId, boolean play) throws Exception {
        int slot = white ? 0 : 1;
        UciEngine existing;
        synchronized (engineLock) { if (ticket.get() != expectedTicket) throw new IOException("Cancelled"); existing = engines[slot]; }
        if (existing != null) return existing;
        OexEngines.Entry entry = oex.get(engineId);
        if (!entry.available()) throw new IOException(entry.reason + ": " + entry.name);
        String path = tbStore.path(tablebases);
        UciEngine created = new UciEngine(Arrays.asList(entry.path), getFilesDir());
        synchronized (engineLock) {
            // If cancelEngine ran during start-up, the new process is closed here instead of being
            // published.
            if (ticket.get() != expectedTicket) { created.close(); throw new IOException("Cancelled"); }
            engines[slot] = created;
        }
        // Initialisation happens after publishing, so cancelEngine can close a process that is
        // still starting.
        created.initializeProfile(profile, path, tablebases, play);
        created.newGame();
        return created;
    }

    /**
     * A managed start prepares each engine side on worker. The clock starts for the side to move
     * only once all engines are ready. A failure closes engines, stops auto-advance and shows the
     * error.
     */
    private void startSession() {
        // In a match autoNext is set even when the checks below return early.
        if (matchActive()) autoNext = true;
        if (!active || tbBusy || settingsBusy || bookBusy || gameFinished() || sessionPreparing) return;
        if (!managed()) { sessionRunning = true; refresh(); return; }
        cancelEngine();
        sessionPreparing = true;
        engineFailed = false;
        engineDetail = "Preparing engines…";
        long expectedTicket = ticket.incrementAndGet();
        boolean white = sideEngine(true), black = sideEngine(false);
        boolean tb = tbEnabled;
        String whiteId = whiteEngineId, blackId = blackEngineId;
        // The options sent to each engine are its profile as adjusted by that side's
        // BookSettings.effective. They are captured now so later edits do not affect this start.
        Map<String, String> whiteConfig = whiteBook.effective(whiteProfile), blackConfig = blackBook.effective(blackProfile);
        // play is false in engine matches and is passed on to initializeProfile.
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
                    // The clock starts only after every needed engine is ready, so start-up time
                    // is not charged to either side.
                    clock.start(game.position().white, now());
                    engineDetail = "Ready";
                    refresh();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (ticket.get() == expectedTicket && active) {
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

    /**
     * Resuming restarts the clock loop, reloads the board colours and retries the database queue.
     */
    @Override protected void onResume() {
        super.onResume();
        boardPalette = BoardAppearance.get(this);
        active = true;
        timer.removeCallbacks(clockTick);
        timer.post(clockTick);
        refresh();
        flushDatabase();
    }
    /**
     * Clears active first so pending callbacks ignore their results. Then it closes probes and
     * dialogs, pauses or cancels engines, and records and saves with a synchronous commit.
     */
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
        try { saveGame(true); } catch (Exception e) { Toast.makeText(this, "Game state save failed", Toast.LENGTH_LONG).show(); }
        UciEngine diagnostic = diagnosticEngine;
        if (diagnostic != null) diagnostic.close();
        super.onPause();
    }
    /**
     * shutdownNow interrupts the worker, while dbWorker.shutdown lets queued appends finish.
     */
    @Override protected void onDestroy() {
        timer.removeCallbacks(clockTick);
        cancelEngine();
        worker.shutdownNow();
        dbWorker.shutdown();
        super.onDestroy();
    }

    private void saveGame() { saveGame(false); }
    /**
     * With commitNow the write is synchronous and throws on failure; otherwise apply writes in the
     * background.
     */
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
        // Books and profiles are not stored during a tournament, so the user's own settings
        // survive it.
        if (!tournamentActive()) { storeBook(ed, true, whiteBook); storeBook(ed, false, blackBook); }
        ed.putString("tournament", tournament == null ? "" : tournament.encode())
            .putString("lastTournament", lastTournament != null ? lastTournament.encode() : "");
        if (!tournamentActive()) {
            storeProfile(ed, true, whiteEngineId, whiteProfile);
            storeProfile(ed, false, blackEngineId, blackProfile);
        }
        // Marking profiles as migrated ends loadProfile's legacy fallback on later starts.
        ed.putBoolean("uci_profiles_migrated", true);
        if (commitNow) {
            if (!ed.commit()) {
                throw new IllegalStateException("Could not persist game");
            }
        } else {
            ed.apply();
        }
    }

    /**
     * The central update after any change. It classifies the opening, records a finished game,
     * updates labels, clocks and the board, saves, and finally lets maybeEngineMove start a search
     * with the new state.
     */
    void refresh() {
        updateOpening();
        recordCompleted();
        updateMatchLabel();
        // The preparing, paused or thinking suffix appears only while the game is unfinished.
        status.setText(gameStatus() + (gameFinished() ? "" : (sessionPreparing ? " • preparing" : (managed() && !sessionRunning ? " • paused" : (engineBusy ? " • thinking" : "")))));
        turnLabel.setText((reviewPly >= 0 ? "REVIEW " + viewPly() + "/" + game.uci.size() + " • " : "")
            + (flipped ? "BLACK SIDE" : "WHITE SIDE") + "  •  " + game.uci.size() + " plies  •  50-move: " + game.position().halfmove);
        updateNotation();
        updateResignButton();
        undo.setEnabled(reviewPly < 0 && !matchActive() && !pgnSaved && externalResult.isEmpty()
            && !game.uci.isEmpty() && !(mode.equals("BLACK") && game.uci.size() == 1)); undo.setAlpha(undo.isEnabled() ? 1F : .45F);
        modeButton.setText(modeLabel());
        // Untimed labels show seconds: 3000 gives 3 s/move and 1500 gives 1.5 s/move. Separate
        // clocks show both controls.
        timeButton.setText(clock.timed()
            ? (!humanExtraTime()
                ? clock.control(true)
                : "H " + clock.control(mode.equals("WHITE")) + " / E " + clock.control(mode.equals("BLACK")))
            : (millis % 1000 == 0 ? String.valueOf(millis / 1000) : String.format(Locale.US, "%.1f", millis / 1000.0)) + " s/move");
        timeButton.setEnabled(true);
        // Between match games the label is Next game or Pause match. While preparing it is Cancel
        // start; otherwise Pause or Start.
        startPause.setText(matchActive() && gameFinished() && matchRound < matchRounds ? (autoNext ? "Pause match" : "Next game") : sessionPreparing ? "Cancel start" : sessionRunning ? "Pause" : "Start");
        // Enabled for an unfinished managed game, or to advance a match after a saved game, and
        // never during tablebase work.
        startPause.setEnabled(!tbBusy && ((managed() && !gameFinished()) || (matchActive() && gameFinished() && pgnSaved && matchRound < matchRounds)));
        startPause.setAlpha(startPause.isEnabled() ? 1F : .45F);
        enginePair.setText(clock.timed()
            ? (humanExtraTime()
                ? "Human " + clock.control(mode.equals("WHITE")) + " • Engine " + clock.control(mode.equals("BLACK"))
                : ("Game clocks • " + (baseMillis / 60_000) + " min + " + (incrementMillis / 1000) + " sec"))
            : ("Fixed move time • " + ClockPresentation.seconds(millis) + "/move • no game clock"));
        updateClocks();
        // During tablebase work the info line shows only its progress; local play shows an idle
        // note.
        engineInfo.setText(tbBusy ? engineDetail : (mode.equals("LOCAL") ? "Local two-player • engine idle" : engineDetail + ponderDetail));
        // Retry appears only for a failed unmanaged engine turn; managed games recover through
        // Start.
        retry.setVisibility(engineFailed && !gameFinished() && engineTurn() && !managed() ? View.VISIBLE : View.GONE);
        board.invalidate();
        saveGame();
        maybeEngineMove();
    }

    /**
     * Starts one engine move when nothing blocks it. The history, book, profile, remaining times
     * and increments are captured at startedAt under a new ticket and handed to EngineMoveJob, so
     * later changes cannot reach the search.
     */
    private void maybeEngineMove() {
        // Each of these flags blocks a search. engineFailed stays set until Retry, a new game,
        // undo or a settings change clears it.
        if (!active || tbBusy || settingsBusy || bookBusy || engineBusy || engineFailed || !sessionRunning || !engineTurn() || gameFinished()) return;
        if (checkFlag()) { refresh(); return; }
        engineBusy = true;
        liveEval = "";
        ponderDetail = "";
        boolean moverWhite = game.position().white;
        engineDetail = (moverWhite ? whiteEngineName : blackEngineName) + " • thinking…";
        engineInfo.setText(engineDetail);
        status.setText(gameStatus() + " • thinking");
        long expectedTicket = ticket.incrementAndGet();
        String movesAtStart = game.history();
        int millisAtStart = millis;
        BookSettings bookSettings = moverWhite ? whiteBook : blackBook;
        ChessPosition openingPosition = game.position();
        // The book-adjusted options are copied for the mover only; the other side's engine keeps
        // its own.
        Map<String, String> profileAtStart = bookSettings.effective(moverWhite ? whiteProfile : blackProfile);
        boolean playAtStart = !mode.equals("EE");
        boolean tbAtStart = tbEnabled;
        boolean timedAtStart = clock.timed();
        long startedAt = now();
        long whiteRemaining = clock.remaining(true, startedAt);
        long blackRemaining = clock.remaining(false, startedAt);
        long whiteIncrement = clock.increment(true);
        long blackIncrement = clock.increment(false);
        String engineId = moverWhite ? whiteEngineId : blackEngineId;
        worker.execute(new EngineMoveJob(this, bookSettings, openingPosition, expectedTicket, movesAtStart, timedAtStart, moverWhite,
            profileAtStart, tbAtStart, engineId, playAtStart, whiteRemaining, blackRemaining, whiteIncrement, blackIncrement, millisAtStart));
    }

	/**
	 * Does the blocking work for one engine move and passes all UI changes through runOnUiThread.
	 * A book move is tried first when useGui allows. If no book move is found, or an IOException
	 * occurs, a note is added and the engine searches instead.
	 */
	void handleEngineSearch(final BookSettings book, ChessPosition bookPosition,
			final long searchTicket, final String history, final boolean timed, final boolean engineWhite,
			final Map<String, String> opts, final boolean tablebases, final String engineId, final boolean play,
			final long whiteTime, final long blackTime, final long whiteIncrement, final long blackIncrement,
			final int fixedSearchMillis){
		try{
			String bookFailure="";
			if(book.useGui(bookPosition)){
				long bookStart=now();
				try{
					File selectedBook=bookStore.get(book.file);
					if(selectedBook==null)throw new IOException("Selected book unavailable");
					PolyglotBook.Choice choice=PolyglotBook.select(bookStore.lookup(selectedBook,bookPosition),book.best,new Random());
					if(choice!=null){
						long bookDelay=Math.max(0,now()-bookStart);
						runOnUiThread(new EngineMoveTask(this,searchTicket,history,choice,bookDelay,book,timed,engineWhite));
						return;
					}
					bookFailure=" • book exhausted";
				}catch(IOException ignored){ bookFailure=" • book unavailable"; }
			}
			final String bookNote=bookFailure;
			UciEngine engine=ensureEngine(engineWhite,searchTicket,opts,tablebases,engineId,play);
			String tablebaseCatalog=tablebases?engine.tablebaseSummary():"Syzygy disabled";
			// Live info lines update the info text and eval bar only for the current search.
			engine.liveInfo(engineWhite,line->runOnUiThread(()->{
				if(ticket.get()!=searchTicket||!active||!engineBusy)return;
				engineInfo.setText((engineWhite?"White":"Black")+" • "+line);
				liveEval=MoveTelemetry.fromSearch(line,-1).eval;
				if(reviewPly<0)board.invalidate();
			}));
			final long start=now();
			// Per-move searches show their progress on the clock card from this start time.
			if(!timed)runOnUiThread(()->{
				if(ticket.get()==searchTicket&&active&&engineBusy){
					fixedSearchStarted=start;
					fixedSearchWhite=engineWhite;
					updateClocks();
				}
			});
			final UciEngine.Result result=timed?
				engine.searchTimed(history,whiteTime,blackTime,whiteIncrement,blackIncrement,engineWhite):
				engine.search(history,fixedSearchMillis);
			long elapsed=Math.max(0,now()-start);
			runOnUiThread(()->{
				if(ticket.get()!=searchTicket||!active)return;
				engineBusy=false;
				fixedSearchStarted=-1;
				tbCatalog=tablebaseCatalog;
				if(checkFlag()){refresh();return;}
				// The move is played only if the ticket still matches, the history is unchanged
				// and it is still the engine's turn.
				if(game.history().equals(history)&&engineTurn()&&
				   commitMove(result.move,MoveTelemetry.fromSearch(result.details,elapsed))){
					if(!timed){if(engineWhite)fixedLastWhite=elapsed;else fixedLastBlack=elapsed;}
					String transitionText=result.transition.isEmpty()?"":"  •  "+result.transition;
					String tablebaseText=result.tbHits>0?"  •  TB hits "+result.tbHits:"";
					engineDetail=(engineWhite?"White":"Black")+" • "+result.source+
						(result.details.isEmpty()?"":"  •  "+result.details)+transitionText+tablebaseText+bookNote;
					board.selected=-1;
					beginPonder(result,searchTicket,engine.ponderEnabled(),engineWhite);
				}else{
					// A move the game rejects marks the engine failed and stops the session or the
					// engine.
					engineFailed=true;engineDetail="Engine returned an unexpected move. Restart engine.";
					if(managed())pauseSession();else cancelEngine();
				}
				refresh();
			});
		}catch(Exception e){
			// The exception class name is shown when there is no message. Managed games pause and
			// stop auto-advance.
			String message=e.getMessage()!=null?e.getMessage():e.getClass().getSimpleName();
			runOnUiThread(()->{
				if(ticket.get()!=searchTicket||!active)return;
				cancelEngine();
				if(managed()){autoNext=false;clock.pause(now());sessionRunning=false;}
				engineFailed=true;engineDetail="Engine error: "+message;
				refresh();
			});
		}
	}

	/**
	 * Plays a book move chosen on the worker, under the same ticket, history and turn checks as
	 * engine moves. The lookup time counts as that side's per-move search time.
	 */
	void handleBookChoice(long searchTicket,String history,PolyglotBook.Choice choice,
			long delay,BookSettings book,boolean timed,boolean engineWhite){
		if(ticket.get()!=searchTicket||!active)return;
		engineBusy=false; fixedSearchStarted=-1; if(checkFlag()){refresh();return;}
		if(game.history().equals(history)&&engineTurn()&&
		   commitMove(choice.move,MoveTelemetry.fromBook(delay,book.mode))){
			if(!timed){if(engineWhite)fixedLastWhite=delay;else fixedLastBlack=delay;}
			engineDetail=(engineWhite?"White":"Black")+" • "+BookStore.format(book.file)+" book • weight "+choice.weight;
			board.selected=-1;
		}else{
			engineFailed=true;engineDetail="Unexpected book move";pauseSession();
		}
		refresh();
	}

	/**
	 * Starts pondering on the side that just moved when its engine supports it, its suggested
	 * reply is legal here and it is now the opponent's turn. In EE mode engineTurn is always true,
	 * so engine matches never ponder.
	 */
	private void beginPonder(UciEngine.Result result,long searchTicket,boolean ponderEnabled,boolean justMovedWhite){
		if(!ponderEnabled||result.ponder.isEmpty()||gameFinished()||
		   engineTurn()||!active||!sessionRunning)return;
		ChessPosition current=game.position();
		List<ChessPosition.Move> legal=game.legal();
		String ponderSan=null;
		for(ChessPosition.Move move:legal)if(move.uci().equals(result.ponder)){
			ponderSan=current.san(move,legal);
			break;
		}
		if(ponderSan==null)return;
		final String ponderMove=ponderSan;
		// The ponder line is the current history plus the expected reply, with the SAN kept for
		// display.
		final String ponderHistory=game.history()+" "+result.ponder;
		final int fixedPonderMillis=millis;
		final boolean timedPonder=clock.timed();
		long now=now();
		final long whiteRemaining=clock.remaining(true,now);
		final long blackRemaining=clock.remaining(false,now);
		final long whiteIncrement=clock.increment(true);
		final long blackIncrement=clock.increment(false);
		worker.execute(new PonderTask(this,justMovedWhite,searchTicket,timedPonder,ponderHistory,whiteRemaining,blackRemaining,
			whiteIncrement,blackIncrement,fixedPonderMillis,ponderMove));
	}

	/**
	 * Takes the engine slot of the side that just moved and returns quietly if the ticket changed
	 * or the slot is empty.
	 */
	void ponder(boolean justMovedWhite,long searchTicket,boolean timedPonder,String ponderHistory,long whiteRemaining,
			long blackRemaining,long whiteIncrement,long blackIncrement,int fixedPonderMillis,String ponderMove){
		int slot=justMovedWhite?0:1;
		UciEngine engine;
		synchronized(engineLock){
			if(ticket.get()!=searchTicket||engines[slot]==null)return;
			engine=engines[slot];
		}
		try{
			if(timedPonder)engine.startPonderTimed(ponderHistory,whiteRemaining,blackRemaining,
				whiteIncrement,blackIncrement); else engine.startPonder(ponderHistory,fixedPonderMillis);
			runOnUiThread(()->{
				if(ticket.get()!=searchTicket||!active||engineTurn())return;
				ponderDetail="  •  Pondering "+ponderMove;
				engineInfo.setText(engineDetail+ponderDetail);
			});
		}catch(Exception failure){
			engine.close();
			// A ponder failure closes the engine and clears the slot only if it still holds that
			// engine, so the next search starts a new process.
			synchronized(engineLock){if(engines[slot]==engine)engines[slot]=null;}
			runOnUiThread(()->{
				if(ticket.get()!=searchTicket||!active)return;
				ponderDetail="  •  Ponder unavailable";
				engineInfo.setText(engineDetail+ponderDetail);
			});
		}
	}

	/**
	 * Ignored unless a human may move on the live position. A drop with no legal move only
	 * redraws.
	 */
	void move(int from,int to){
		if(engineTurn()||gameFinished()||(managed()&&!sessionRunning))return;
		List<ChessPosition.Move> candidates=new ArrayList<>();
		for(ChessPosition.Move move:game.legal())if(move.from==from&&move.to==to)candidates.add(move);
		if(candidates.isEmpty()){board.invalidate();return;}
		// Several legal moves with the same squares can only be promotions, so a dialog picks the
		// piece; its labels follow the order qrbn.
		if(candidates.size()==1){
			if(commitMove(candidates.get(0).uci()))board.selected=-1;
			refresh();return;
		}
		String[] labels=new String[]{"Queen","Rook","Bishop","Knight"};
		new AlertDialog.Builder(this).setTitle("Promote pawn").setItems(labels,(d,i)->{
			char replacement="qrbn".charAt(i);
			for(ChessPosition.Move move:candidates)if(move.promotion==replacement){
				if(commitMove(move.uci()))board.selected=-1;
				refresh();return;
			}
		}).show();
	}

	/**
	 * Draws the position and handles taps and drags. Piece images load from assets during
	 * construction; an unreadable one throws IllegalStateException.
	 */
	final class BoardView extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		final HashMap<Character,Bitmap> pieces = new HashMap<>();
		int selected = -1, down = -1;
		float dragX, dragY, startX, startY;
		boolean dragging = false;
		BoardView(Context context){
			super(context); setFocusable(true); setClickable(true);
			setContentDescription("Interactive chessboard, select a piece and destination or drag it.");
			for(char piece:"KQRBNPkqrbnp".toCharArray()){
				String name=Character.isUpperCase(piece)?"w"+Character.toUpperCase(piece):"b"+Character.toUpperCase(piece);
				try(InputStream stream=getAssets().open("pieces/"+name+".png")){
					pieces.put(piece,BitmapFactory.decodeStream(stream));
				}catch(Exception e){throw new IllegalStateException("Missing piece "+name,e);}
			}
		}

		/**
		 * The height is the board size, and the width adds the eval reserve, capped at the space
		 * offered. Landscape uses the given height, portrait a 520dp value.
		 */
		@Override protected void onMeasure(int widthSpec,int heightSpec){
			int reserve=BoardAppearance.reserve(MainActivity.this);
			int available=MeasureSpec.getSize(widthSpec);
			int boardSize=EvalBarModel.squareSize(available,
				landscape?MeasureSpec.getSize(heightSpec):dp(520),reserve);
			setMeasuredDimension(Math.min(available,boardSize+reserve),boardSize);
		}

		/**
		 * Flipping mirrors indices, so 0 becomes 63.
		 */
		int displayIndex(int index){return flipped?63-index:index;}

		/**
		 * Converts a touch point to a board index through EvalBarModel, which applies the flip; it
		 * can return a negative index, which callers ignore.
		 */
		int boardAt(float x,float y){return EvalBarModel.squareAt(x,y,getHeight(),flipped);}

		/**
		 * Squares are indexed row by row from the top left, so view index 10 is column 2, row 1.
		 */
		void square(Canvas canvas,int index,int color,float square){
			int view=displayIndex(index);
			paint.setColor(color);
			int col=view%8,row=view/8;
			canvas.drawRect(col*square,row*square,(col+1)*square,(row+1)*square,paint);
		}

		/**
		 * Draws in layers: squares, last-move highlight, checked king, selection and targets,
		 * coordinates, pieces except a dragged one, last-move arrow, dragged piece, then eval bar.
		 * Square size is the height divided by 8.
		 */
		@Override protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			float boardSize=getHeight(),square=boardSize/8f;
			int viewedPly=viewPly();
			ChessPosition view=game.positions().get(viewedPly);
			for(int i=0;i<64;i++)square(canvas,i,boardPalette.square(i),square);
			if(viewedPly>0){
				String last=game.uci.get(viewedPly-1);
				// The first four UCI characters hold the from and to squares; the target gets the
				// stronger shade.
				square(canvas,ChessPosition.index(last.substring(0,2)),0x70efd262,square);
				square(canvas,ChessPosition.index(last.substring(2,4)),0x90efd262,square);
			}
			// A king in check on the viewed position is tinted, whichever ply is shown.
			if(view.inCheck(view.white))for(int i=0;i<64;i++){
				if(view.board[i]==(view.white?'K':'k'))square(canvas,i,0x90db5149,square);
			}
			if(selected>=0&&reviewPly<0){
				square(canvas,selected,0xa040c8ab,square);
				if(!game.finished())for(ChessPosition.Move move:game.legal())if(move.from==selected){
					int target=displayIndex(move.to);
					paint.setColor(0x70412224);
					// Small dots mark empty targets and larger circles mark captures.
					canvas.drawCircle((target%8+.5f)*square,(target/8+.5f)*square,(view.board[move.to]=='.'?.1f:.33f)*square,paint);
				}
			}
			paint.setTextSize(square*.2f);paint.setTypeface(Typeface.DEFAULT_BOLD);
			for(int i=0;i<8;i++){
				// Rank labels run down the left edge and file letters along the bottom, each in
				// the colour for the square it sits on. Unflipped, i = 0 shows 8; flipped, 63/8 =
				// 7 gives 1.
				int rankBasis=flipped?63-i*8:i*8;
				paint.setColor(boardPalette.coordinate(rankBasis));
				canvas.drawText(""+(8-rankBasis/8),dp(2),i*square+square*.2f,paint);
				int fileBasis=flipped?7-i:56+i;
				paint.setColor(boardPalette.coordinate(fileBasis));
				canvas.drawText(""+(char)('a'+fileBasis%8),i*square+square*.81f,boardSize-dp(2),paint);
			}
			paint.setAlpha(255);
			for(int i=0;i<64;i++)if(view.board[i]!='.'&&!(dragging&&i==down)){
				Bitmap bitmap=pieces.get(view.board[i]);int v=displayIndex(i);
				float inset=square*.02f;RectF dst=new RectF((v%8)*square+inset,(v/8)*square+inset,(v%8+1)*square-inset,(v/8+1)*square-inset);
				canvas.drawBitmap(bitmap,null,dst,paint);
			}
			if(viewedPly>0&&!dragging) drawMoveArrow(canvas,square,game.uci.get(viewedPly-1));
			if(dragging&&down>=0&&view.board[down]!='.'){Bitmap bitmap=pieces.get(view.board[down]);canvas.drawBitmap(bitmap,null,new RectF(dragX-square/2,dragY-square/2,dragX+square/2,dragY+square/2),paint);}
			// The live engine eval is used only while thinking on the live position; otherwise the
			// recorded eval for the viewed ply is shown.
			String eval=reviewPly<0&&engineBusy&&!liveEval.isEmpty()?
				liveEval:EvalBarModel.recorded(moveTelemetry,viewedPly);
			BoardAppearance.drawEval(canvas,MainActivity.this,boardSize,0,boardSize,
				EvalBarModel.position(view,EvalBarModel.share(eval)),flipped);
		}

		/**
		 * Draws a darker, wider stroke and head, then a lighter, narrower copy on top. Afterwards
		 * it resets the shared paint's style, width, cap and join.
		 */
		private void drawMoveArrow(Canvas canvas,float square,String uci){
			MoveArrow geometry=MoveArrow.fromUci(uci,flipped);
			if(geometry==null)return;
			Path head=new Path();
			head.moveTo(geometry.tx*square,geometry.ty*square);
			head.lineTo(geometry.lx*square,geometry.ly*square);
			head.lineTo(geometry.rx*square,geometry.ry*square);head.close();
			paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(0xdd6d4d00);paint.setStrokeWidth(square*.14f);
			canvas.drawLine(geometry.sx*square,geometry.sy*square,geometry.bx*square,geometry.by*square,paint);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);paint.setStrokeWidth(square*.035f);
			canvas.drawPath(head,paint);
			paint.setColor(0xffffd52d);paint.setStrokeWidth(square*.095f);
			canvas.drawLine(geometry.sx*square,geometry.sy*square,geometry.bx*square,geometry.by*square,paint);
			paint.setStyle(Paint.Style.FILL);canvas.drawPath(head,paint);
			paint.setStrokeWidth(1);paint.setStrokeCap(Paint.Cap.BUTT);
			paint.setStrokeJoin(Paint.Join.MITER);
		}

		/**
		 * Consumes every event but ignores them unless a human may move on the live position.
		 */
		@Override public boolean onTouchEvent(MotionEvent event){
			if(reviewPly>=0||gameFinished()||engineTurn()||(managed()&&!sessionRunning))return true;
			int index=boardAt(event.getX(),event.getY());ChessPosition view=game.position();
			switch(event.getActionMasked()){
				case MotionEvent.ACTION_DOWN:
					getParent().requestDisallowInterceptTouchEvent(true);down=index;startX=event.getX();startY=event.getY();dragging=false;
					return true;
				case MotionEvent.ACTION_MOVE:
					// A drag starts only from one's own piece after moving more than 7dp, and that
					// piece becomes the selection.
					if(down>=0&&view.own(down)&&Math.hypot(event.getX()-startX,event.getY()-startY)>dp(7)){
						dragging=true;selected=down;dragX=event.getX();dragY=event.getY();invalidate();
					}return true;
				case MotionEvent.ACTION_CANCEL:
					dragging=false;down=-1;invalidate();getParent().requestDisallowInterceptTouchEvent(false);return true;
				case MotionEvent.ACTION_UP:
					getParent().requestDisallowInterceptTouchEvent(false);
					// Dropping on the start square or off the board plays nothing.
					if(dragging){dragging=false;if(index>=0&&index!=down)move(down,index);down=-1;invalidate();return true;}
					// A tap on one's own piece selects it or, if already selected, clears it. A
					// tap elsewhere tries the selected piece's move.
					if(index>=0){if(view.own(index))selected=selected==index?-1:index;else if(selected>=0)move(selected,index);invalidate();}
					performClick();down=-1;return true;
			}return true;
		}
		/**
		 * Calls the base implementation, so click listeners and accessibility still see the click.
		 */
		@Override public boolean performClick(){super.performClick();return true;}
	}

}
