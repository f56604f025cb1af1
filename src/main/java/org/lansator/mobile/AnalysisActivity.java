/*
 * Runs a chess analysis screen over a game snapshot handed over through a cache file. The user can
 * step through the game's positions, explore variations by tapping the board, load a FEN or a
 * set-up position, and run a UCI engine in one of two modes: open-ended multi-line analysis, or a
 * timed review of every game position. Snapshot parsing, engine start-up and searches all run on
 * one single-thread executor and report back through runOnUiThread. Each task captures a
 * generation token, and stop() bumps that token and closes the engine, so stale callbacks drop
 * their results. The current position, the variation stack, the reported lines and the review
 * results are UI-thread state that the board view, line rows and buttons read whenever they
 * refresh.
 */
package org.lansator.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Position setup, infinite engine analysis and automatic game review with a live PV board preview. */
public final class AnalysisActivity extends Activity {
    /**
     * Request code that lets onActivityResult pick out the reply from the position-setup screen.
     */
    private static final int SETUP_REQUEST = 510;

    private static final int BG = 0xFF10262B, PANEL = 0xFF17363C, TEAL = 0xFF9CE6D0, TEXT = 0xFFEDF6F4, MUTED = 0xFFB0C9C6;
    /**
     * Converts density-independent units to whole pixels. For example, at a density of 2.75,
     * dp(44) is 121.0 and rounds to 121.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Same as the five-argument form, without asking for the setup screen to open first.
     */
    static void open(Activity context, String snapshot, int ply, String playerId) { open(context, snapshot, ply, playerId, false); }

    /**
     * Writes the snapshot text to a new temp file in the cache directory and passes only the
     * file's name in the Intent, not the text itself. onCreate reads the file back, and onDestroy
     * deletes it once the activity is finishing. Any failure, whether writing or starting, becomes
     * a long toast instead of an exception.
     */
    static void open(Activity context, String snapshot, int ply, String playerId, boolean immediateSetup) {
        try {
            // The generated name keeps the "analysis-" prefix and ".pgn" suffix, which the name
            // pattern in onCreate and onDestroy requires before the file is read or deleted.
            File file = File.createTempFile("analysis-", ".pgn", context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(snapshot.getBytes(StandardCharsets.UTF_8));
            }
            Intent intent = new Intent(context, AnalysisActivity.class);
            intent.putExtra("snapshot", file.getName());
            intent.putExtra("ply", ply);
            intent.putExtra("engine", playerId);
            intent.putExtra("setupFirst", immediateSetup);
            context.startActivity(intent);
        } catch (Exception exception) {
            Toast.makeText(context, "Cannot open analysis: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One background thread serializes every task, so at most one runs at a time. Queued tasks
     * whose token is already stale return without doing work.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards only the engine field. The worker assigns it, and stop() on the UI thread closes it.
     */
    private final Object lock = new Object();
    private UciEngine engine;
    private String snapshotName;
    private PgnReplay replay;
    private ChessPosition pos = ChessPosition.start();
    /**
     * Stack of the positions that came before each explored move. Undo pops the last entry, and a
     * game step, FEN load, setup or review clears the whole stack.
     */
    private final ArrayList<ChessPosition> branch = new ArrayList<>();
    /**
     * Index into replay.positions, used as the game anchor: 0 is the initial position and
     * replay.moves.size() is the final one.
     */
    private int ply;
    /**
     * loading stays true until the snapshot task finishes. running marks infinite analysis in
     * progress. active follows the resumed state and gates every worker callback.
     */
    private boolean loading = true, running, flipped, active;
    /**
     * requested is the user's line count and actual is what the engine accepted. reviewSeconds is
     * the chosen time, while reviewRunSeconds is the time the current results used; resuming needs
     * the two to match. selected is the tapped source square, or -1 for none.
     */
    private int requested = 3, actual = 1, reviewSeconds = 2, reviewRunSeconds = 2, selected = -1;
    /**
     * reviewEngine is the engine id that produced the current review results; it is compared with
     * engineId before a resume is allowed.
     */
    private String engineId = "builtin", engineName = "", reviewEngine = "", reviewEngineName = "";
    /** Incremented whenever background work must be abandoned; tasks compare against their own token. */
    private volatile long generation;
    private boolean reviewing, openSetupOnLoad;
    private String pendingSetupFen;
    private boolean pendingSetupFlip;
    /**
     * Holds one slot per game position, i.e. moves + 1 slots. A null slot is a position not yet
     * reviewed, and reviewing always continues from the first null.
     */
    private ArrayList<AutoReview.Position> results = new ArrayList<>();
    private List<AnalysisModel.Line> lines = Collections.emptyList();
    private AnalysisModel.Line selectedLine;
    private BoardPalette boardPalette = BoardPalette.TEAL;
    private TextView title, positionLabel, info, eval, hardware, reviewStatus;
    private LinearLayout lineRows;
    /**
     * Maps each PV rank to its row view. The map is sorted so that headMap(rank).size() gives the
     * row's insertion index, which keeps rows ordered by rank.
     */
    private final TreeMap<Integer, TextView> renderedLines = new TreeMap<>();
    private AnalysisBoard board;
    private Button prev, next, undo, choose, mpv, start, auto, pauseReview, reviewTime, setup, reviewMoves, copyReview, applyLine;

    private LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private TextView text(String s, int size, int color) { TextView v = new TextView(this); v.setText(s); v.setTextSize(size); v.setTextColor(color); return v; }
    private Button button(String s, Runnable r) {
        Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(TEXT); b.setTextSize(13); b.setBackgroundColor(PANEL);
        b.setOnClickListener(v -> r.run()); return b;
    }
    private void row(LinearLayout root, Button... buttons) {
        LinearLayout row = new LinearLayout(this);
        // Every button gets width 0 and weight 1, so n buttons split the row's width equally.
        for (Button b : buttons) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(44), 1); p.setMargins(dp(2), dp(2), dp(2), dp(2)); row.addView(b, p); }
        root.addView(row);
    }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the view fills the width and wraps its
     * height.
     */
    private void add(LinearLayout root, View view) { root.addView(view, new LinearLayout.LayoutParams(-1, -2)); }

    /**
     * Restores saved UI state first, builds the views, then parses the snapshot on the worker. The
     * position, clamped ply and saved variation are installed back on the UI thread.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        snapshotName = getIntent().getStringExtra("snapshot");
        engineId = getIntent().getStringExtra("engine");
        if (engineId == null) engineId = "builtin";
        // Only a fresh launch honours setupFirst. After recreation, the setup screen has either
        // already been shown or its result waits in pendingSetupFen.
        openSetupOnLoad = saved == null && getIntent().getBooleanExtra("setupFirst", false);
        if (saved != null) {
            pendingSetupFen = saved.getString("pendingSetupFen");
            pendingSetupFlip = saved.getBoolean("pendingSetupFlip");
            engineId = saved.getString("engine", engineId); requested = saved.getInt("requested", 3); flipped = saved.getBoolean("flipped");
        }
        // A saved ply takes precedence over the ply that came with the Intent.
        final int initialPly = saved == null ? getIntent().getIntExtra("ply", 0) : saved.getInt("ply");
        final String initialFen = saved == null ? null : saved.getString("fen");
        final ArrayList<String> initialBranch = saved == null ? null : saved.getStringArrayList("branch");
        build();
        worker.execute(() -> {
            try {
                // The name is checked against the pattern before a path is built, so only names
                // shaped like those open() creates are read. Otherwise replay stays null and the
                // screen works from the start position.
                PgnReplay parsed = snapshotName == null || !snapshotName.matches("analysis-[A-Za-z0-9-]+\\.pgn") ? null
                        : PgnReplay.parse(PgnReader.single(MatchRecord.read(new File(getCacheDir(), snapshotName))));
                runOnUiThread(() -> {
                    // The activity may already be finishing by the time parsing ends, so the
                    // result is dropped.
                    if (isFinishing() || isDestroyed()) return;
                    replay = parsed;
                    // Clamps the requested ply to the game. For example, ply 50 in a 40-move game
                    // becomes 40, and a negative ply becomes 0.
                    ply = replay == null ? 0 : Math.max(0, Math.min(initialPly, replay.moves.size()));
                    pos = replay == null ? ChessPosition.start() : replay.positions.get(ply);
                    // A saved FEN overrides the game position, restoring an explored or set-up
                    // position. If the main FEN fails to parse, pos keeps the game position. If a
                    // branch FEN fails, pos keeps the restored FEN but the branch is emptied.
                    if (initialFen != null) {
                        try { pos = AnalysisModel.fen(initialFen); if (initialBranch != null) for (String fen : initialBranch) branch.add(AnalysisModel.fen(fen)); }
                        catch (Exception ignored) { branch.clear(); }
                    }
                    // loading is cleared before handleSetup runs, because handleSetup returns
                    // early while loading.
                    loading = false; refreshPosition(); info.setText("Ready \u2022 Auto Analyse game or Infinite analysis"); handleSetup(); });
            } catch (Exception e) { runOnUiThread(() -> { if (!isDestroyed()) { loading = false; refreshPosition(); info.setText("Snapshot could not load: " + e.getMessage()); handleSetup(); } }); }
        });
    }

    /**
     * Re-reads the board palette on every resume. active is set before handleSetup, because
     * handleSetup ignores calls while inactive.
     */
    @Override protected void onResume() { super.onResume(); boardPalette = BoardAppearance.get(this); if (board != null) board.invalidate(); active = true; handleSetup(); }
    /**
     * Leaving the screen closes the engine, and any running review is paused through stop().
     */
    @Override protected void onPause() { active = false; stop(); super.onPause(); }
    @Override protected void onDestroy() {
        stop(); worker.shutdownNow();
        // The file is deleted only when the activity is finishing, not on a configuration
        // recreation, because the recreated activity reads the same file through its Intent.
        if (isFinishing() && snapshotName != null && snapshotName.matches("analysis-[A-Za-z0-9-]+\\.pgn")) new File(getCacheDir(), snapshotName).delete();
        super.onDestroy();
    }
    @Override protected void onSaveInstanceState(Bundle out) {
        // Saves the current FEN, the branch FENs, the ply and any parked setup. Engine lines and
        // review results are not saved and start empty after recreation.
        super.onSaveInstanceState(out); out.putString("engine", engineId); out.putInt("requested", requested); out.putBoolean("flipped", flipped); out.putInt("ply", ply); out.putString("fen", pos.fen()); out.putString("pendingSetupFen", pendingSetupFen); out.putBoolean("pendingSetupFlip", pendingSetupFlip);
        ArrayList<String> values = new ArrayList<>(); for (ChessPosition item : branch) values.add(item.fen()); out.putStringArrayList("branch", values);
    }

    private void build() {
        // In landscape the root is a horizontal row whose onMeasure sizes the board holder's width
        // through LandscapeSizing before measuring, leaving the remaining width to the scrolling
        // panel. In portrait, board and panel split the height with equal weights of 5.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout root = landscape ? new LinearLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int availableWidth = Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
                int availableHeight = Math.max(0, MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom());
                // Child 0 is the board holder, which is added first below; its width is recomputed
                // on every measure pass.
                getChildAt(0).getLayoutParams().width = LandscapeSizing.boardSize(availableWidth, availableHeight, dp(300));
                super.onMeasure(widthSpec, heightSpec);
            }
        } : col();
        root.setBackgroundColor(BG);
        // Padding is 5dp plus each system inset, so content clears the status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(dp(5) + insets.getSystemWindowInsetLeft(), dp(5) + insets.getSystemWindowInsetTop(), dp(5) + insets.getSystemWindowInsetRight(), dp(5) + insets.getSystemWindowInsetBottom()); return insets; });
        LinearLayout boardHolder = new LinearLayout(this); boardHolder.setGravity(Gravity.CENTER); board = new AnalysisBoard(); boardHolder.addView(board, new LinearLayout.LayoutParams(0, -1, 1));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); LinearLayout panel = col(); panel.setPadding(dp(5), dp(4), dp(5), dp(8)); scroll.addView(panel);
        LinearLayout.LayoutParams scrollParams;
        if (landscape) { root.addView(boardHolder, new LinearLayout.LayoutParams(0, -1)); scrollParams = new LinearLayout.LayoutParams(0, -1, 1); }
        else { root.addView(boardHolder, new LinearLayout.LayoutParams(-1, 0, 5)); scrollParams = new LinearLayout.LayoutParams(-1, 0, 5); }
        root.addView(scroll, scrollParams);
        title = text("♜  PEW — ANALYSIS", 20, TEAL); title.setTypeface(null, android.graphics.Typeface.BOLD); add(panel, title);
        add(panel, text("Stage 14 • game review & infinite analysis", 12, MUTED));
        setup=button("POSITION SETUP",this::setupBoard); setup.setTextColor(TEAL); setup.setTypeface(null,android.graphics.Typeface.BOLD); row(panel,setup);
        row(panel, button("Back", this::finish), button("Rotate", () -> { flipped = !flipped; board.invalidate(); }),
                button("Graph", this::showGraph),
                button("Colours", () -> BoardAppearance.choose(this, selected -> { boardPalette = selected; board.invalidate(); })));
        positionLabel = text("", 15, TEXT); add(panel, positionLabel);
        // Undo restores the position before the last explored move without touching the game ply.
        prev = button("◀ Game", () -> go(ply - 1)); next = button("Game ▶", () -> go(ply + 1)); undo = button("Undo line", () -> { if (!branch.isEmpty()) { pos = branch.remove(branch.size() - 1); positionChanged(); } });
        row(panel, prev, next, undo);
        row(panel, button("FEN", this::fenDialog), button("Start position", () -> { branch.clear(); pos = ChessPosition.start(); positionChanged(); }), button("Copy FEN", () -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("FEN", pos.fen()))));
        choose = button("Engine", this::chooseEngine); mpv = button("Lines: 3", this::chooseMultipv); row(panel, choose, mpv);
        // While a review runs, this button pauses it through stop(), which leaves the progress in
        // the status line. Otherwise it asks startReview to resume from the first unreviewed slot.
        reviewTime=button("2 s/position",this::chooseReviewTime); auto=button("Auto Analyse",()->startReview(false)); pauseReview=button("Pause",()->{if(reviewing){stop();reviewStatus.setText("Paused • "+reviewProgress());}else startReview(true);}); row(panel,reviewTime,auto,pauseReview);
        reviewStatus=text("Auto analysis: ready",13,TEAL); add(panel,reviewStatus); reviewMoves=button("Reviewed moves",this::showReviewed); copyReview=button("Copy analysed PGN",this::copyReviewed); row(panel,reviewMoves,copyReview);
        start = button("Infinite analysis", () -> { if (running) stop(); else startAnalysis(); }); row(panel, start);
        eval = text("Evaluation —", 20, TEAL); add(panel, eval); info = text("Loading position…", 13, TEXT); add(panel, info); hardware = text(device(), 12, MUTED); add(panel, hardware);
        // The play button stays disabled until drawLines finds a selected line whose first move is
        // legal here.
        add(panel, text("PRINCIPAL VARIATIONS • White perspective", 12, TEAL)); lineRows=col(); add(panel,lineRows); applyLine=button("Play selected PV move",()->{if(selectedLine!=null)play(selectedLine.first());}); row(panel,applyLine); applyLine.setEnabled(false);
        add(panel, text("Tap a piece and destination to explore. Changes here never alter the original game. Analysis stops when you leave this screen.", 12, MUTED));
        setContentView(root); refreshPosition();
    }
    /**
     * Builds the hardware line from manufacturer, model, Android release, CPU count, total RAM and
     * supported ABIs. 1,073,741,824 is 2^30 bytes per GiB.
     */
    private String device() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo(); manager.getMemoryInfo(memory);
        return Build.MANUFACTURER + " " + Build.MODEL + " • Android " + Build.VERSION.RELEASE + " • " + Runtime.getRuntime().availableProcessors()
                + " logical CPUs • " + String.format(Locale.US, "%.1f GiB RAM", memory.totalMem / 1_073_741_824d)
                + "\n" + String.join(", ", Build.SUPPORTED_ABIS);
    }
    /**
     * With no legal moves, the label says checkmate when the side to move is in check, otherwise
     * stalemate. The game ply is shown only when pos has the exact FEN of the anchor position;
     * otherwise the position is labelled independent.
     */
    private void refreshPosition() {
        positionLabel.setText((pos.legal().isEmpty() ? (pos.inCheck(pos.white) ? "Checkmate • " : "Stalemate • ") : "") + (pos.white ? "White" : "Black") + " to move • " + pos.fullmove + (pos.inCheck(pos.white) ? " • check" : "") +
                (replay == null ? "" : pos.fen().equals(replay.positions.get(ply).fen()) ? " • game ply " + ply + "/" + replay.moves.size() : " • independent position (game anchor " + ply + "/" + replay.moves.size() + ")") + (branch.isEmpty()?"":" • variation +"+branch.size()));
        // Enables the game-step buttons only inside the game's bounds, refreshes the engine and
        // line labels, and then updates the review controls.
        prev.setEnabled(!loading && replay != null && ply > 0); next.setEnabled(!loading && replay != null && ply < replay.moves.size()); undo.setEnabled(!branch.isEmpty()); start.setEnabled(!loading); setup.setEnabled(!loading); choose.setText(new OexEngines(this).get(engineId).name); mpv.setText("Lines: " + requested); board.invalidate(); updateReviewControls();
    }
    /**
     * Clamps the target, drops the variation and jumps to that game position. When no infinite
     * analysis is restarting, it shows any stored review line for that position.
     */
    private void go(int value) { if (replay == null) return; ply = Math.max(0, Math.min(value, replay.moves.size())); branch.clear(); pos = replay.positions.get(ply); positionChanged(); if (!running) displayReviewPosition(); }
    /**
     * running is read before stop() clears it, so analysis restarts on the new position if it was
     * running. Selection and lines are cleared so that no PV from the old position is drawn or
     * played.
     */
    private void positionChanged() { boolean wasRunning = running; stop(); selected = -1; lines = Collections.emptyList(); selectedLine=null; drawLines(); refreshPosition(); if (wasRunning) startAnalysis(); else info.setText("Position ready • press Infinite analysis"); }
    /**
     * Ignored during a review, so the board stays on the reviewed game position. An unknown UCI
     * string is ignored, and the old position is pushed before the move is applied so Undo can
     * return to it.
     */
    private void play(String uci) { if(reviewing)return; ChessPosition.Move move = pos.find(uci); if (move == null) return; branch.add(pos); pos = pos.apply(move); positionChanged(); }
    private void fenDialog() {
        EditText input = new EditText(this);
        input.setText(pos.fen()); input.setTextSize(15); input.setSingleLine(false); input.setSelectAllOnFocus(true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("FEN / position setup")
                .setMessage("Paste or edit all six FEN fields: pieces, side, castling, en passant, halfmove, fullmove.")
                .setView(input).setNegativeButton("Cancel", null)
                .setNeutralButton("Board setup", (d, which) -> setupBoard())
                .setPositiveButton("Load", null).create();
        // The Load listener is attached when the dialog shows, replacing the default that would
        // dismiss it. A parse error then stays visible on the input field, and the dialog closes
        // only after a successful load.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try { ChessPosition loaded = AnalysisModel.fen(input.getText().toString()); branch.clear(); pos = loaded; dialog.dismiss(); positionChanged(); }
            catch (Exception e) { input.setError(e.getMessage()); }
        }));
        dialog.show();
    }

    private void setupBoard() {
        // Stops the engine before handing the position and orientation to the setup screen; the
        // reply arrives in onActivityResult.
        if (loading) return;
        stop();
        Intent intent = new Intent(this, PositionSetupActivity.class);
        intent.putExtra("fen", pos.fen());
        intent.putExtra("flipped", flipped);
        startActivityForResult(intent, SETUP_REQUEST);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The reply is only parked here. onActivityResult runs before onResume, while active is
        // still false, so handleSetup applies it once the activity is active and loaded.
        if (request == SETUP_REQUEST && result == RESULT_OK && data != null) { pendingSetupFen = data.getStringExtra("fen"); pendingSetupFlip = data.getBooleanExtra("flipped", false); handleSetup(); }
    }
    /**
     * Called on load completion, on resume and on a setup reply; whichever call finds the activity
     * active and loaded does the work. The pending FEN is cleared before parsing, so a bad FEN is
     * reported once and not retried.
     */
    private void handleSetup() {
        if (!active || loading || isFinishing()) return;
        if (pendingSetupFen != null) {
            String fen = pendingSetupFen; pendingSetupFen = null;
            try { pos = AnalysisModel.fen(fen); flipped = pendingSetupFlip; branch.clear(); positionChanged(); startAnalysis(); }
            catch (Exception e) { info.setText("Cannot analyse setup: " + e.getMessage()); }
        } else if (openSetupOnLoad) { openSetupOnLoad = false; setupBoard(); }
    }

    /**
     * Lists every discovered engine and marks unavailable ones. Picking an unavailable engine
     * shows its reason and keeps the current engine. A valid pick goes through positionChanged,
     * which restarts analysis if it was running.
     */
    private void chooseEngine() { List<OexEngines.Entry> entries = new OexEngines(this).discover();
        String[] names = new String[entries.size()]; for (int i = 0; i < names.length; i++) names[i] = entries.get(i).name + (entries.get(i).available() ? "" : " (unavailable)");
        new AlertDialog.Builder(this).setTitle("Analysis engine").setItems(names, (dialog, index) -> { OexEngines.Entry entry = entries.get(index); if (!entry.available()) { Toast.makeText(this, entry.reason, Toast.LENGTH_LONG).show(); return; } engineId = entry.id; positionChanged(); }).show(); }
    /**
     * Menu index 0..4 becomes a request of 1..5 lines.
     */
    private void chooseMultipv() { new AlertDialog.Builder(this).setTitle("Requested analysis lines").setItems(new String[]{"1 line","2 lines","3 lines","4 lines","5 lines"}, (dialog, index) -> { requested = index + 1; positionChanged(); }).show(); }
    /**
     * Reads stored engine options as a JSON object. The key depends on whether the id equals the
     * saved white-engine id and on the id itself. A parse failure leaves the map empty or partly
     * filled.
     */
    private Map<String,String> profile(String id) { Map<String,String> values = new HashMap<>(); SharedPreferences prefs = getSharedPreferences("pew_mobile_stage05", MODE_PRIVATE); boolean white = id.equals(prefs.getString("whiteEngineId", "builtin")); try { JSONObject json = new JSONObject(prefs.getString("uci_profile_v1_" + (white?"white":"black") + "_" + id, "{}")); for (Iterator<String> keys = json.keys(); keys.hasNext(); ) { String key = keys.next(); values.put(key, json.getString(key)); } } catch (Exception ignored) {} return values; }

    private void stop() {
        // The generation is bumped first, so any callback already queued sees a mismatch. The
        // engine is then closed under the lock that the worker also uses.
        boolean wasReviewing=reviewing; reviewing=false; generation++;
        synchronized (lock) { if (engine != null) { engine.close(); engine = null; } }
        // Keeps the last reported lines on screen; the review status changes only when a review
        // was actually running.
        running = false; if (start != null) start.setText("Infinite analysis"); if (info != null && !lines.isEmpty()) info.setText("Analysis stopped • last reported lines retained"); if(wasReviewing&&reviewStatus!=null)reviewStatus.setText("Paused • "+reviewProgress()); updateReviewControls();
    }

    /**
     * Captures the position, engine id, line limit and options on the UI thread, then starts and
     * drives the engine on the worker. Later changes in the UI do not affect a search already
     * running.
     */
    private void startAnalysis() {
        if (loading || !active) return;
        // Positions with no legal moves, or with insufficient material, get no search.
        if (pos.legal().isEmpty() || pos.insufficient()) { info.setText("Terminal position • no engine search needed"); return; }
        stop(); running = true; start.setText("Stop analysis"); lines = Collections.emptyList(); selectedLine=null; drawLines(); info.setText("Starting engine…");
        // The token is taken after stop(), so this task holds the newest generation.
        long token = ++generation; ChessPosition position = pos; String selectedId = engineId; int limit = requested; Map<String,String> values = profile(selectedId);
        boolean enabled = getSharedPreferences("pew_mobile_stage05", MODE_PRIVATE).getBoolean("syzygyEnabled", true);
        worker.execute(() -> {
            UciEngine local = null;
            try {
                // A stop() issued before the task starts makes it return without launching a
                // process.
                if (generation != token) return;
                OexEngines.Entry entry = new OexEngines(this).get(selectedId);
                if (!entry.available()) throw new IOException(entry.reason);
                local = new UciEngine(Arrays.asList(entry.path), getFilesDir());
                // stop() may run while the process is starting. Checking the token under the lock
                // means either stop() closes this engine or the task closes it itself.
                synchronized (lock) { if (generation != token) { local.close(); return; } engine = local; }
                // The engine may accept fewer lines than asked; the info line then adds "(engine
                // limit)".
                int accepted = local.initializeAnalysis(values, new SyzygyStore(this).path(enabled), enabled, limit);
                String name = local.name(); String tablebase = local.tablebaseSummary();
                runOnUiThread(() -> { if (generation == token && active) { actual = accepted; engineName = name; info.setText(name + " • " + accepted + " line(s)" + (accepted < limit ? " (engine limit)" : "") + " • " + tablebase); } });
                // analyze blocks the worker until the search ends or the engine is closed. Each
                // report replaces the whole line list on the UI thread.
                local.analyze(position, accepted, reported -> runOnUiThread(() -> { if (generation == token && active) { lines = reported; drawLines(); } }));
                runOnUiThread(() -> { if (generation == token && active) { running = false; start.setText("Infinite analysis"); info.setText("Engine finished • last reported lines retained"); } });
            } catch (Exception e) { runOnUiThread(() -> { if (generation == token && active) { running = false; start.setText("Infinite analysis"); info.setText("Analysis stopped: " + e.getMessage()); } }); }
            finally { if (local != null) local.close(); synchronized (lock) { if (engine == local) engine = null; } }
        });
    }
    /**
     * Counts filled slots from the start up to the first null, minus one, because slot 0 is the
     * opening position rather than a move. For example, three filled slots followed by a null give
     * 2; empty results give 0.
     */
    private int reviewedCount() { int count=0; for(AutoReview.Position item:results){if(item==null)break;count++;}return Math.max(0,count-1); }
    private String reviewProgress() { return reviewedCount()+"/"+(replay==null?0:replay.moves.size())+" moves reviewed"; }
    /**
     * Returns until the review buttons exist. Resume is enabled only for partial results made with
     * the current engine and time. During a review, engine choice, line count, setup and infinite
     * analysis are all disabled.
     */
    private void updateReviewControls() { if(auto==null||pauseReview==null||reviewMoves==null)return; boolean ready=!loading&&replay!=null&&!replay.moves.isEmpty(); auto.setEnabled(ready&&!reviewing); reviewTime.setEnabled(!reviewing); reviewMoves.setEnabled(!results.isEmpty()&&!reviewing); copyReview.setEnabled(reviewedCount()>0&&!reviewing); pauseReview.setEnabled(ready&&(reviewing||(!results.isEmpty()&&reviewedCount()<replay.moves.size()&&engineId.equals(reviewEngine)&&reviewSeconds==reviewRunSeconds))); pauseReview.setText(reviewing?"Pause":"Resume"); start.setEnabled(!loading&&!reviewing); choose.setEnabled(!reviewing); mpv.setEnabled(!reviewing); setup.setEnabled(!loading&&!reviewing); }
    /**
     * values and names are parallel arrays; the chosen time applies to the next fresh review.
     */
    private void chooseReviewTime() { int[] values={1,2,3,5,10}; String[] names={"1 second","2 seconds","3 seconds","5 seconds","10 seconds"}; new AlertDialog.Builder(this).setTitle("Auto Analyse time per position").setItems(names,(d,index)->{reviewSeconds=values[index];reviewTime.setText(reviewSeconds+" s/position");updateReviewControls();}).show(); }
    /**
     * A fresh start allocates a null slot for every position and records the engine, time and
     * engine name. A resume keeps the existing results.
     */
    private void startReview(boolean resume) {
        if(loading||!active||replay==null||replay.moves.isEmpty()||reviewing)return;
        // A resume is refused when the engine or time has changed, so one result set always comes
        // from a single engine and a single time.
        if(resume&&(!engineId.equals(reviewEngine)||reviewSeconds!=reviewRunSeconds))return;
        stop(); if(!resume){results=new ArrayList<>(Collections.nCopies(replay.positions.size(),null));reviewEngine=engineId;reviewRunSeconds=reviewSeconds;reviewEngineName=new OexEngines(this).get(engineId).name;}
        int start=0;while(start<results.size()&&results.get(start)!=null)start++;
        // Every slot is already filled, so the method only reports completion.
        if(start==results.size()){reviewStatus.setText("Complete • "+reviewProgress());return;}
        PgnReplay gameReplay=replay;String selectedEngine=reviewEngine;int seconds=reviewRunSeconds;Map<String,String> values=profile(selectedEngine);boolean tablebasesEnabled=getSharedPreferences("pew_mobile_stage05",MODE_PRIVATE).getBoolean("syzygyEnabled",true);
        // Moves the board to the first unreviewed game position and drops any variation.
        reviewing=true;selected=-1;branch.clear();ply=start;pos=gameReplay.positions.get(ply);lines=Collections.emptyList();selectedLine=null;drawLines();refreshPosition();
        reviewStatus.setText("Starting Auto Analyse • "+reviewProgress());info.setText("Searching each original game position");long token=++generation;int first=start;
        // Uses the same start-up and token check under the lock as startAnalysis, but asks for a
        // single line.
        worker.execute(()->{UciEngine local=null;try{if(generation!=token)return;OexEngines.Entry entry=new OexEngines(this).get(selectedEngine);if(!entry.available())throw new IOException(entry.reason);local=new UciEngine(Arrays.asList(entry.path),getFilesDir());synchronized(lock){if(generation!=token){local.close();return;}engine=local;}
            local.initializeAnalysis(values,new SyzygyStore(this).path(tablebasesEnabled),tablebasesEnabled,1);String name=local.name();
            // Reviews each remaining position for seconds × 1000 ms until the token changes. For
            // example, 2 s per position on a 40-move game covers 41 positions, about 82 s. The
            // loop index is copied into a final local so each UI callback files its result in the
            // right slot.
            for(int item=first;item<gameReplay.positions.size()&&generation==token;item++){AutoReview.Position result=local.review(gameReplay,item,seconds*1000);int reviewed=item;runOnUiThread(()->{if(generation==token&&active){reviewEngineName=name;results.set(reviewed,result);ply=reviewed;pos=gameReplay.positions.get(reviewed);displayReviewPosition();refreshPosition();reviewStatus.setText("Auto Analyse • "+reviewProgress()+(reviewed>0?" • "+gameReplay.notation(reviewed):""));info.setText(reviewed>0?AutoReview.detail(gameReplay,reviewed,results.get(reviewed-1),result):"Opening position evaluated");}});}
            // Reports completion only if nothing stopped the run; after a stop, stop() has already
            // written the paused status.
            runOnUiThread(()->{if(generation==token&&active){reviewing=false;reviewStatus.setText("Complete • "+reviewProgress());updateReviewControls();}});
        }catch(Exception e){runOnUiThread(()->{if(generation==token&&active){reviewing=false;reviewStatus.setText("Review interrupted • "+reviewProgress());info.setText("Engine: "+e.getMessage());updateReviewControls();}});}finally{if(local!=null)local.close();synchronized(lock){if(engine==local)engine=null;}}});
    }
    /**
     * Acts only when the slot exists and is filled, and the board shows that exact game position
     * rather than a variation. It shows the single review line, and for a terminal position with
     * no line it prints the score directly.
     */
    private void displayReviewPosition(){if(ply>=results.size()||results.get(ply)==null||!pos.fen().equals(replay.positions.get(ply).fen()))return;AutoReview.Position result=results.get(ply);lines=result.line==null?Collections.emptyList():Collections.singletonList(result.line);selectedLine=null;drawLines();if(result.line==null)eval.setText("White "+result.score+" • terminal");if(ply>0)info.setText(AutoReview.detail(replay,ply,results.get(ply-1),result));}
    /**
     * Builds one entry per move: entry i is built from the results before and after move i, and
     * either slot may be null if not yet reviewed. Tapping entry index jumps to position index +
     * 1, the position after that move.
     */
    private void showReviewed(){if(replay==null||results.isEmpty())return;String[] entries=new String[replay.moves.size()];for(int item=1;item<=entries.length;item++)entries[item-1]=AutoReview.detail(replay,item,results.get(item-1),results.get(item));new AlertDialog.Builder(this).setTitle("Game review • "+reviewProgress()+" • provisional").setItems(entries,(d,index)->go(index+1)).setPositiveButton("Close",null).show();}
    /**
     * Builds an annotated PGN from the main line and the results, tagged with the review engine's
     * name and time per position, and copies it to the clipboard.
     */
    private void copyReviewed(){if(reviewedCount()==0)return;String pgn=AutoReview.pgn(replay,results,reviewEngineName,reviewRunSeconds);((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Analysed PGN",pgn));Toast.makeText(this,"Analysed main-line PGN copied; original unchanged",Toast.LENGTH_LONG).show();}
    /**
     * Updates the rows in place, keeping one row per rank. Rows for ranks no longer reported are
     * removed, new rows are inserted in rank order, and every row's text is rewritten. The
     * selection follows its rank across updates and falls back to rank 1; for example, if rank 3
     * was selected and only two lines arrive, rank 1 becomes selected.
     */
    private void drawLines() {
        int selectedRank = selectedLine == null ? 1 : selectedLine.rank;
        AnalysisModel.Line top = null; selectedLine = null;
        Set<Integer> currentRanks = new HashSet<>(); for (AnalysisModel.Line line : lines) currentRanks.add(line.rank);
        // Iterates over a copy of the keys, because entries are removed from the map inside the
        // loop.
        for (Integer rank : new ArrayList<>(renderedLines.keySet())) if (!currentRanks.contains(rank)) lineRows.removeView(renderedLines.remove(rank));
        for (AnalysisModel.Line line : lines) { if (line.rank == 1) top = line; if (line.rank == selectedRank) selectedLine = line; }
        if (selectedLine == null) selectedLine = top;
        for (AnalysisModel.Line line : lines) {
            TextView row = renderedLines.get(line.rank);
            if (row == null) {
                row = text("", 15, TEXT); row.setPadding(dp(8), dp(8), dp(8), dp(8));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = dp(4);
                // Inserts the row at its rank order. For example, with ranks {1, 3} shown, rank 2
                // has headMap(2) = {1}, so it goes in at index 1.
                lineRows.addView(row, renderedLines.headMap(line.rank).size(), params);
                renderedLines.put(line.rank, row);
                int rank = line.rank;
                // The listener captures the rank rather than the line, so a tap selects whichever
                // line currently holds that rank.
                row.setOnClickListener(v -> { for (AnalysisModel.Line current : lines) if (current.rank == rank) { selectedLine = current; drawLines(); break; } });
            }
            row.setText(line.rank + ".  " + line.evaluation() + "  • depth " + line.depth + "\n" + line.san(pos));
            // Compares by reference, since selectedLine was taken from this same list above.
            row.setBackgroundColor(selectedLine == line ? 0xFF28594E : PANEL);
        }
        eval.setText(top == null ? "Evaluation —" : "White " + top.evaluation() + "  •  depth " + top.depth);
        // Shown only while infinite analysis runs. Node, speed, time and tablebase statistics are
        // left out when their value is negative.
        if (top != null && running) info.setText(engineName + " • " + actual + " line(s)" + (actual < requested ? " (engine limit)" : "")
                + (top.nps>=0?" • "+String.format(Locale.US,"%,d NPS",top.nps):"")
                + (top.nodes>=0?" • "+String.format(Locale.US,"%,d nodes",top.nodes):"")
                + (top.time>=0?String.format(Locale.US," • %.1fs",top.time/1000d):"")
                + (top.hits>=0?" • TB hits "+top.hits:""));
        // Playing the PV needs its first move to be legal in the current position, and is off
        // during a review.
        applyLine.setEnabled(!reviewing&&selectedLine!=null&&pos.find(selectedLine.first())!=null); board.invalidate();
    }


    /**
     * Value for move position + 1. Reviewed mode uses the result after that move, or an empty
     * string when it is unreviewed; otherwise it uses the recorded telemetry. AnalysisModel.graph
     * turns this into a number, and NaN is drawn as a gap.
     */
    private double graphValue(int position,boolean reviewed){return AnalysisModel.graph(reviewed?(results.get(position+1)==null?"":results.get(position+1).score):replay.telemetry.get(position).eval);}
    /**
     * Uses reviewed values once any move has been reviewed, otherwise the recorded ones. If there
     * is no telemetry, or every value is NaN, an explanatory dialog is shown instead of the graph.
     */
    private void showGraph(){if(replay==null||replay.telemetry.isEmpty()){new AlertDialog.Builder(this).setTitle("Evaluation graph").setMessage("No recorded evaluations for this game.").setPositiveButton("OK",null).show();return;}boolean reviewed=reviewedCount()>0;boolean any=false;for(int item=0;item<replay.telemetry.size();item++)if(!Double.isNaN(graphValue(item,reviewed)))any=true;if(!any){new AlertDialog.Builder(this).setTitle("Evaluation graph").setMessage("This PGN contains no evaluation data. Play new games to collect it.").setPositiveButton("OK",null).show();return;}
        LinearLayout root=col();add(root,text("Recorded / reviewed move evaluations • White perspective • missing values are gaps. Tap graph to review.",13,TEXT));
        // The plot spans -10 to 10 over its height, and move item is drawn at x = left + width ×
        // (item + 1) / count. For example, with count 40, item 19 sits at the midpoint. A tap maps
        // x back to a move index, jumps there and dismisses the dialog through ref, which is
        // filled in after the view is created.
        final AlertDialog[] ref=new AlertDialog[1];root.addView(new View(this){final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);protected void onDraw(Canvas canvas){float left=dp(35),right=getWidth()-dp(12),top=dp(12),bottom=getHeight()-dp(24),middle=(top+bottom)/2;paint.setColor(PANEL);canvas.drawRect(left,top,right,bottom,paint);paint.setTextSize(dp(11));paint.setColor(MUTED);for(int value:new int[]{10,5,0,-5,-10}){float y=middle-value*(bottom-top)/20f;canvas.drawText(""+value,dp(2),y+dp(4),paint);canvas.drawLine(left,y,right,y,paint);}int count=replay.telemetry.size();float lastX=0,lastY=0;boolean linked=false;paint.setStrokeWidth(dp(2));for(int item=0;item<count;item++){double value=graphValue(item,reviewed);if(Double.isNaN(value)){linked=false;continue;}float x=left+(right-left)*(item+1)/count,y=middle-(float)value*(bottom-top)/20f;paint.setColor(TEAL);if(linked)canvas.drawLine(lastX,lastY,x,y,paint);canvas.drawCircle(x,y,dp(2),paint);lastX=x;lastY=y;linked=true;}paint.setColor(0xFFFFD52D);float cursor=left+(right-left)*ply/count;canvas.drawLine(cursor,top,cursor,bottom,paint);paint.setColor(MUTED);canvas.drawText("1",left,bottom+dp(16),paint);canvas.drawText(""+count,right-dp(22),bottom+dp(16),paint);}public boolean onTouchEvent(MotionEvent event){if(event.getAction()==MotionEvent.ACTION_UP){int target=Math.round((event.getX()-dp(35))/Math.max(1,getWidth()-dp(47))*replay.moves.size());go(Math.max(0,Math.min(target,replay.moves.size())));if(ref[0]!=null)ref[0].dismiss();performClick();}return true;}public boolean performClick(){super.performClick();return true;}},new LinearLayout.LayoutParams(-1,dp(230)));
        ref[0]=new AlertDialog.Builder(this).setTitle("Game evaluation graph").setView(root).setPositiveButton("Close",null).create();ref[0].show();}

    /**
     * Draws squares, the selection and its legal destinations, coordinates, pieces, the selected
     * PV arrow and the evaluation bar, and turns taps into moves.
     */
    final class AnalysisBoard extends View {
        float cell, ox, oy; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Map<Character, Bitmap> pieces = new HashMap<>();
        /**
         * Loads all twelve piece bitmaps once, from assets named with a "w" or "b" prefix and the
         * upper-case piece letter. A missing asset throws and aborts construction.
         */
        AnalysisBoard() { super(AnalysisActivity.this); setContentDescription("Analysis chessboard"); for (char piece : "KQRBNPkqrbnp".toCharArray()) { try (InputStream in = getAssets().open("pieces/" + (Character.isUpperCase(piece) ? "w" : "b") + Character.toUpperCase(piece) + ".png")) { pieces.put(piece, BitmapFactory.decodeStream(in)); } catch (Exception e) { throw new IllegalStateException(e); } } }
        /**
         * Flipping maps square sq to 63 - sq, a half turn. Because the mapping is its own inverse,
         * it also converts a tapped screen square back to a board index.
         */
        int display(int sq) { return flipped ? 63 - sq : sq; }
        void square(Canvas canvas, int sq, int color) { int d = display(sq); paint.setColor(color); canvas.drawRect(ox + d % 8 * cell, oy + d / 8 * cell, ox + (d % 8 + 1) * cell, oy + (d / 8 + 1) * cell, paint); }
        @Override protected void onDraw(Canvas canvas) {
            // EvalBarModel sizes a square board that leaves a gutter for the evaluation bar. The
            // board and gutter are centred together, with the gutter to the right.
            int gutter = BoardAppearance.reserve(AnalysisActivity.this); float size = EvalBarModel.squareSize(getWidth(), getHeight(), gutter); cell = size/8f; ox = (getWidth()-size-gutter)/2f; oy = (getHeight()-size)/2f;
            for (int sq = 0; sq < 64; sq++) square(canvas, sq, boardPalette.square(sq));
            if (selected >= 0) { square(canvas, selected, 0x997AD8BF); for (ChessPosition.Move move : pos.legal()) if (move.from == selected) { int d = display(move.to); paint.setColor(0x80512E25); canvas.drawCircle(ox + (d%8+.5f)*cell, oy + (d/8+.5f)*cell, cell*.13f, paint); } }
            paint.setTextSize(cell*.17f); paint.setColor(0xFF39534E);
            for (int coordinate = 0; coordinate < 8; coordinate++) {
                // Rank numbers run down the left edge and file letters along the bottom. Each
                // label takes its colour from the palette for the square it sits on.
                paint.setColor(boardPalette.coordinate(flipped ? 63 - coordinate * 8 : coordinate * 8));
                canvas.drawText(""+(flipped ? coordinate + 1 : 8 - coordinate), ox + 2, oy + (coordinate + .19f) * cell, paint);
                paint.setColor(boardPalette.coordinate(flipped ? 7 - coordinate : coordinate + 56));
                canvas.drawText(""+(char)(flipped ? 'h' - coordinate : 'a' + coordinate), ox + (coordinate + .82f) * cell, oy + size - 2, paint);
            }
            // Resets alpha, which the last colour set may have changed, so piece bitmaps are drawn
            // fully opaque.
            paint.setAlpha(255);
            for (int sq = 0; sq < 64; sq++) { Bitmap bitmap = pieces.get(pos.board[sq]); if (bitmap != null) { int d = display(sq); float x = ox + d%8*cell, y = oy + d/8*cell, inset=cell*.02f; canvas.drawBitmap(bitmap, null, new RectF(x+inset, y+inset, x+cell-inset, y+cell-inset), paint); } }
            // The arrow comes in cell units, already flipped, and is scaled by cell after
            // translating to the board origin.
            MoveArrow arrow = selectedLine == null ? null : MoveArrow.fromUci(selectedLine.first(), flipped);
            if (arrow != null) {
                canvas.save(); canvas.translate(ox, oy); Path head = new Path();
                head.moveTo(arrow.tx*cell,arrow.ty*cell); head.lineTo(arrow.lx*cell,arrow.ly*cell); head.lineTo(arrow.rx*cell,arrow.ry*cell); head.close();
                // A wide dark stroke drawn under a narrower yellow one gives the arrow an outline.
                paint.setColor(0xDD6D4D00); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(cell*.14f); canvas.drawLine(arrow.sx*cell,arrow.sy*cell,arrow.bx*cell,arrow.by*cell,paint);
                paint.setColor(0xFFFFD52D); paint.setStrokeWidth(cell*.095f); canvas.drawLine(arrow.sx*cell,arrow.sy*cell,arrow.bx*cell,arrow.by*cell,paint); canvas.drawPath(head,paint);
                // The paint is shared, so its stroke width is reset before the next frame.
                paint.setStrokeWidth(1); canvas.restore();
            }
            AnalysisModel.Line top=null;for(AnalysisModel.Line line:lines)if(line.rank==1)top=line;
            // The evaluation bar is driven by the rank-1 line, or by the position alone when there
            // is none.
            BoardAppearance.drawEval(canvas,AnalysisActivity.this,ox+size,oy,size,EvalBarModel.position(pos,EvalBarModel.line(top)),flipped);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Taps are consumed but ignored while loading, during a review, or before the first
            // draw has set cell.
            if (event.getAction() != MotionEvent.ACTION_UP || loading || reviewing || cell <= 0) return true;
            int x = (int)Math.floor((event.getX()-ox)/cell), y = (int)Math.floor((event.getY()-oy)/cell);
            if (x < 0 || x > 7 || y < 0 || y > 7) return true;
            int target = display(y*8+x);
            // With a piece selected, one matching legal move is played directly. Several matches
            // can only be promotions, so a piece chooser opens.
            if (selected >= 0) {
                ArrayList<ChessPosition.Move> matches = new ArrayList<>();
                for (ChessPosition.Move move : pos.legal()) if (move.from == selected && move.to == target) matches.add(move);
                if (matches.size() == 1) { play(matches.get(0).uci()); return true; }
                // Menu index 0..3 maps to promotion letters q, r, b, n.
                if (matches.size() > 1) { new AlertDialog.Builder(AnalysisActivity.this).setTitle("Promotion").setItems(new String[]{"Queen","Rook","Bishop","Knight"}, (d, i) -> { char p="qrbn".charAt(i); for (ChessPosition.Move m: matches) if (m.promotion==p) { play(m.uci()); break; } }).show(); return true; }
            }
            // Any other tap selects the tapped square if it holds a piece of the side to move, and
            // clears the selection otherwise.
            selected = pos.own(target) ? target : -1; invalidate(); performClick(); return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
