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

public class MainActivity extends Activity {

    /** Landscape row that gives its first child (the board host) a width fitted to the available space. */
    final class LandscapeLayout extends LinearLayout {
        LandscapeLayout() { super(MainActivity.this); setOrientation(LinearLayout.HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); }

        /**
         * The board host's width is set before super.onMeasure, so the row lays out the fitted
         * board and the side column takes the remaining weighted space. Padding is subtracted and
         * clamped at 0, and the board is always stretched to the full row height.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int availableWidth = Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
            int availableHeight = Math.max(0, MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom()); LinearLayout.LayoutParams boardParams =
                (LinearLayout.LayoutParams) getChildAt(0).getLayoutParams(); boardParams.width = LandscapeSizing.boardSize(availableWidth, availableHeight, MainActivity.this.dp(300)); boardParams.height = -1; super.onMeasure(widthSpec, heightSpec); }
    }

    private static final String BUNDLED_ENGINE = "Stockfish dev-20261122-50cc9812-android-cdb-r1";

    static final int BG = 0xff10262b;
    static final int PANEL = 0xff17363c;
    static final int LINE = 0xff31545a;
    static final int TEXT = 0xffedf6f4;
    static final int TEAL = 0xff9ce6d0;
    static final int MUTED = 0xffb0c9c6;
    static final int DARK = 0xff638e83;
    static final int LIGHT = 0xffe3e1cb;
    private static final int IMPORT_SYZYGY = 505;
    private static final int EXPORT_PGN = 707;
    private static final int CREATE_DATABASE = 708;
    private static final int SELECT_DATABASE = 709;
    private static final String DB_URI = "pgn_database_uri";
    private static final String DB_NAME = "pgn_database_name";
    private static final String DB_PENDING = "pgn_pending_";
    private static final int IMPORT_BOOK = 712, IMPORT_CTG = 713, EXPORT_TOURNAMENT = 714;
    private static final int IMPORT_CTG_FOLDER = 715;

    private boolean landscape;

    private Button modeButton, timeButton;
    private TextView whitePlayer, blackPlayer, whiteClock, blackClock, enginePair, engineInfo, whiteClockNote, blackClockNote, matchLabel, databaseLabel, tournamentStandingsView, ecoLabel;
    TextView turnLabel, status, notation;
    ScrollView notationScroll;
    private AlertDialog optionDialog, tournamentDialog;
    private Button reviewBack, reviewForward, reviewLive;
    private TextView reviewCounter;
    private LinearLayout blackClockCard, whiteClockCard;
    private Tournament lastTournament, tournament;
    private Tournament.Standings tournamentScore;
    private Button resign, retry, startPause;
    Button undo;
    private volatile UciEngine diagnosticEngine, optionProbe;
    private boolean fixedSearchWhite;
    private OexEngines oex;

    BoardView board;
    ChessGame game = new ChessGame();
    SharedPreferences prefs;
    boolean flipped = false;
    private BoardPalette boardPalette = BoardPalette.TEAL;
    private String liveEval = "";
    private String displayedHistory = null;

    private final ArrayList<MoveTelemetry> moveTelemetry = new ArrayList<>();
    private int reviewPly = -1; private boolean inlineDetails = true;
    private String mode = "LOCAL";
    private int millis = 1500;
    private boolean active = false;
    private boolean engineBusy = false;
    private boolean engineFailed = false;
    private String engineDetail = "Engine ready";
    private String ponderDetail = "";
    private Map<String,String> whiteProfile = new LinkedHashMap<>(), blackProfile = new LinkedHashMap<>();
    private volatile boolean settingsBusy = false;
    private boolean bookBusy = false;
    private BookStore bookStore; private SyzygyStore tbStore;
    /**
     * blackBook starts as the same object as whiteBook. onCreate replaces both with separately
     * loaded settings.
     */
    private BookSettings whiteBook = new BookSettings("ENGINE", "", 20, false), blackBook = whiteBook;
    private EcoCatalog ecoCatalog; private EcoCatalog.Entry opening;
    private String ecoHistory = null;
    private String gameId = "", gameDate = "";
    private String matchId = "", matchA = "", matchB = "";
    private int matchRounds = 0, matchRound = 0;
    private boolean autoNext = false;
    private String tournamentScoreKey = "";
    private boolean pgnSaved = false;
    private String pgnError = "";
    /**
     * A single-thread executor runs database work one task at a time, in submission order.
     */
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();
    private final Set<String> dbScheduled = new HashSet<>();
    private String dbStatus = "";
    private boolean dbSelecting = false;
    private boolean exportAll = false;
    private String scoreCacheKey = "";
    private int[] scoreCache = new int[3];

    /**
     * Auto-advance proceeds only if play is active, auto-next is on, a match is running, the
     * current game has finished, its PGN is saved and rounds remain. Otherwise a late post does
     * nothing.
     */
    private final Runnable nextRound = () -> {
        if (!active || !autoNext || !matchActive() || !gameFinished() || !pgnSaved || matchRound >= matchRounds) return;
        advanceMatch(); };
    private boolean tbEnabled = true;
    private boolean tbBusy = false;
    private String tbCatalog = "Not yet checked by engine";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicLong ticket = new AtomicLong();
    /**
     * One engine slot per side.
     */
    private final UciEngine[] engines = new UciEngine[2];
    private String whiteEngineId = "builtin", blackEngineId = "builtin";
    private String whiteEngineName = "Stockfish ChessDB R1", blackEngineName = "Stockfish ChessDB R1";
    private long baseMillis = 0, incrementMillis = 0;
    private long humanBaseMillis = 0, humanIncrementMillis = 0;
    private long opponentBaseMillis = 0, opponentIncrementMillis = 0;
    private GameClock clock = new GameClock(0, 0);
    private final ArrayList<String> clockHistory = new ArrayList<>();
    private String externalResult = "";
    private boolean sessionRunning = true;
    private boolean sessionPreparing = false;
    private long fixedSearchStarted = -1;
    private long fixedLastWhite = -1, fixedLastBlack = -1;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * The tick reschedules itself every 100 ms while active and stops once active is false. A flag
     * fall triggers a full refresh; otherwise only the clocks are redrawn.
     */
    private final Runnable clockTick = new Runnable() { public void run() {
        if (!active) return;
        if (checkFlag()) refresh(); else updateClocks(); timer.postDelayed(this, 100);
    }};
    private final Object engineLock = new Object();
    private boolean newEngineGame = true;

    private boolean humanMode() { return mode.equals("WHITE") || mode.equals("BLACK"); }
    /**
     * Extra human time applies only in a human mode with both the human and the opponent base
     * times positive.
     */
    private boolean humanExtraTime() { return humanMode() && humanBaseMillis > 0 && opponentBaseMillis > 0; }
    private GameClock configuredClock() {
        return GameClock.forMode(mode, baseMillis, incrementMillis, humanBaseMillis, humanIncrementMillis,
            opponentBaseMillis, opponentIncrementMillis);
    }
    /**
     * This has no effect outside the WHITE and BLACK modes.
     */
    private void clearHumanTime() {
        if (!humanMode()) return;
        opponentIncrementMillis = 0; opponentBaseMillis = 0; humanIncrementMillis = 0; humanBaseMillis = 0;
    }
    /**
     * This converts dp to pixels, rounded. At density 2.0, dp(12) gives 24 px; at 2.75, dp(300)
     * gives 825 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        prefs = getSharedPreferences("pew_mobile_stage05", MODE_PRIVATE);
        // Saved moves are replayed all or nothing. If any move is rejected, or anything else
        // throws, the whole game falls back to a fresh start rather than a partial position.
        try { String saved = prefs.getString("moves", ""); if (!saved.trim().isEmpty())
            for (String u : saved.split(" ")) if (!game.play(u)) throw new IllegalArgumentException("saved move"); }
        catch (Exception ignored) { game = new ChessGame(); }
        // Telemetry is restored against the number of moves actually replayed, which is 0 if the
        // saved game was rejected.
        moveTelemetry.addAll(MoveTelemetry.restore(prefs.getString("moveTelemetry", ""), game.uci.size()));
        inlineDetails = prefs.getBoolean("inlineDetails", true); flipped = prefs.getBoolean("flipped", false);
        mode = prefs.getString("mode", "LOCAL"); millis = prefs.getInt("millis", 1500);
        baseMillis = prefs.getLong("baseMillis", 0); incrementMillis = prefs.getLong("incrementMillis", 0);
        humanBaseMillis = prefs.getLong("humanBaseMillis", 0); humanIncrementMillis = prefs.getLong("humanIncrementMillis", 0);
        opponentBaseMillis = prefs.getLong("opponentBaseMillis", 0); opponentIncrementMillis = prefs.getLong("opponentIncrementMillis", 0);
        clock = configuredClock();
        // When nothing is saved, the clock restores from a snapshot of itself. Any failure while
        // parsing the clock or its history resets both to the configured clock.
        try { clock.restore(prefs.getString("clock", clock.snapshot(now()))); String h = prefs.getString("clockHistory", "");
              if (!h.isEmpty()) clockHistory.addAll(Arrays.asList(h.split(";"))); }
        catch (Exception e) { clock = configuredClock(); clockHistory.clear(); }
        // There is one clock snapshot per position, so the history holds moves + 1 entries (4
        // moves give 5 snapshots). On any mismatch the history is rebuilt, with every entry set to
        // the current clock state.
        if (clockHistory.size() != game.uci.size() + 1) {
            clockHistory.clear(); for (int i = 0; i <= game.uci.size(); i++) clockHistory.add(clock.snapshot(now()));
        }
        externalResult = prefs.getString("timeResult", "");
        fixedLastWhite = prefs.getLong("fixedLastWhite", -1);
        fixedLastBlack = prefs.getLong("fixedLastBlack", -1);
        // A restored session runs only for an unmanaged game that has not finished yet.
        sessionRunning = !managed() && !gameFinished();
        oex = new OexEngines(this);
        whiteEngineId = prefs.getString("whiteEngineId", "builtin"); blackEngineId = prefs.getString("blackEngineId", "builtin");
        whiteEngineName = prefs.getString("whiteEngineName", "Stockfish ChessDB R1"); blackEngineName = prefs.getString("blackEngineName", "Stockfish ChessDB R1");
        whiteProfile = loadProfile(true, whiteEngineId, true); blackProfile = loadProfile(false, blackEngineId, true);
        bookStore = new BookStore(this); whiteBook = loadBook(true); blackBook = loadBook(false);
        try { ecoCatalog = new EcoCatalog(getAssets().open("eco/openings.tsv")); } catch (Exception e) { ecoCatalog = null; }
        // A new random id and the current date are used only when none were saved.
        gameId = prefs.getString("gameId", UUID.randomUUID().toString());
        gameDate = prefs.getString("gameDate", MatchRecord.date());
        matchId = prefs.getString("matchId", ""); matchA = prefs.getString("matchA", ""); matchB = prefs.getString("matchB", "");
        matchRounds = prefs.getInt("matchRounds", 0); matchRound = prefs.getInt("matchRound", 0);
        lastTournament = Tournament.decode(prefs.getString("lastTournament", ""));
        tournament = Tournament.decode(prefs.getString("tournament", ""));
        // A saved tournament is resumed only if its id matches the match, its game count equals
        // matchRounds and the round lies within 1..matchRounds. It then forces
        // engine-versus-engine mode. In every other case it is discarded.
        if (tournament != null && tournament.id.equals(matchId) && tournament.total() == matchRounds
            && matchRound >= 1 && matchRound <= matchRounds) {
            applyTournamentPair(); mode = "EE";
        } else tournament = null;
        // The PGN counts as saved exactly when the game's record file exists.
        pgnSaved = recordFile().isFile(); exportAll = prefs.getBoolean("exportAll", false);
        tbEnabled = prefs.getBoolean("syzygyEnabled", true); tbStore = new SyzygyStore(this);
        // The layout is chosen once from the orientation at creation.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) buildLandscape(); else buildPortrait(); refresh();
    }

    private void applyInsets(View root) {
        // System bar insets become padding on the root. The insets are returned unchanged so
        // children still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets; });
    }
    private LinearLayout column() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); return c; }

    private void buildPortrait() {
        ScrollView root = new ScrollView(this); root.setFillViewport(true); root.setBackgroundColor(BG); applyInsets(root);
        LinearLayout c = column(); c.setPadding(dp(12), dp(12), dp(12), dp(16)); c.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(c, new FrameLayout.LayoutParams(-1, -2)); addTitle(c); addModeControls(c); addClockPanel(c); addStatus(c);
        board = new BoardView(this); LinearLayout.LayoutParams boardParams = lp(-1, -2, 7); boardParams.gravity = Gravity.CENTER; c.addView(board, boardParams);
        addGameControls(c); addEnginePanel(c); addNotation(c, false);
        TextView link = text("Classic Vector R2  •  Midnight Teal\nStockfish CDB ARM64 • Engine match & clock modes", 12, MUTED, false); link.setGravity(Gravity.CENTER); c.addView(link, lp(-1,-2,8)); setContentView(root);
    }

    private void buildLandscape() {
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(BG); applyInsets(root);
        LandscapeLayout row = new LandscapeLayout();
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(row, new FrameLayout.LayoutParams(-1, -1));
        board = new BoardView(this); FrameLayout boardHost = new FrameLayout(this);
        // The zero width is only a placeholder until LandscapeLayout.onMeasure sets it.
        boardHost.addView(board, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)); row.addView(boardHost, new LinearLayout.LayoutParams(0, -1));
        // Below 480 dp of screen height the side column is wrapped in a ScrollView so its controls
        // stay reachable. Notation is added with false in that case.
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

    private void addClockPanel(LinearLayout c) {
        LinearLayout players = new LinearLayout(this); players.setGravity(Gravity.CENTER_VERTICAL);
        whiteClockCard = clockCard(true); blackClockCard = clockCard(false);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1); left.setMargins(0,0,dp(3),0); players.addView(whiteClockCard, left);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, -2, 1); right.setMargins(dp(3),0,0,0); players.addView(blackClockCard, right);
        c.addView(players, lp(-1,-2,5));
        LinearLayout session = new LinearLayout(this); startPause = button("Start");
        // The order matters. A pending auto-advance is cancelled first. A running or preparing
        // session is paused next. A finished, saved match game with rounds left starts the next
        // round and switches auto-next on. Only then is a new session started. The two starting
        // branches return before the shared refresh.
        startPause.setOnClickListener(v -> { if (autoNext && gameFinished()) { autoNext = false; timer.removeCallbacks(nextRound); }
            else if (sessionRunning || sessionPreparing) pauseSession(); else if (matchActive() && gameFinished() && pgnSaved && matchRound < matchRounds) { autoNext = true; advanceMatch(); return; } else { startSession(); return; } refresh(); });
        // The tap is ignored while changing engines is not allowed.
        Button engines = button("Engines / Import"); engines.setOnClickListener(v -> { if (!engineChangeAllowed()) return; pauseForControl(); showEngineSelection(); });
        resign = button("Resign"); resign.setBackground(panel(0xff653b42, 0xffb56d76, 8)); resign.setTextColor(TEXT); resign.setOnClickListener(v -> confirmResignation());
        session.addView(startPause, weight()); session.addView(engines, weight()); session.addView(resign, weight());
        c.addView(session, lp(-1,-2,5)); enginePair = text("", 12, MUTED, true); enginePair.setGravity(Gravity.CENTER); c.addView(enginePair, lp(-1,-2,4)); }

}
