package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    // Request codes for the document pickers.
    private static final int SYZYGY_FOLDER = 505;
    private static final int PGN_CREATE = 708;
    private static final int DB_OPEN = 709;
    /**
     * This must stay equal to DB_PENDING; records are queued under DB_PENDING but counted for the
     * label under this prefix.
     */
    private static final String DB_QUEUE = "pgn_pending_";
    private static final String DB_URI = "pgn_database_uri";
    private static final String DB_NAME = "pgn_database_name";
    private static final String DB_PENDING = "pgn_pending_";

    private TextView databaseLabel;
    private volatile UciEngine diagnosticEngine;
    private EcoCatalog ecoCatalog;
    private TextView ecoLabel;
    private TextView engineInfo;
    private boolean landscape;
    private TextView matchLabel;
    private EcoCatalog.Entry opening;
    SharedPreferences prefs;
    private Button retry;
    private SyzygyStore tbStore;
    private Tournament tournament;
    private Tournament.Standings tournamentScore;
    private TextView tournamentStandingsView;
    ChessGame game = new ChessGame();
    private final ArrayList<MoveTelemetry> moveTelemetry = new ArrayList<>();
    private String mode = "LOCAL";
    private int millis = 1500;
    private boolean active = false;
    private boolean engineFailed = false;
    private String engineDetail = "Engine ready";
    private String ecoHistory = null;
    private String gameId = "";
    private String gameDate = "";
    private String matchId = "";
    private String matchA = "";
    private String matchB = "";
    private int matchRounds = 0;
    private int matchRound = 0;
    private boolean autoNext = false;
    private boolean pgnSaved = false;
    private String pgnError = "";
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();
    private final Set<String> dbScheduled = new HashSet<>();
    private String dbStatus = "";
    private boolean dbSelecting = false;
    private boolean exportAll = false;
    private String scoreCacheKey = "";
    private int[] scoreCache = new int[3];

    private final Runnable nextRound = () -> {
        // Every condition is checked again when the callback runs, because the game, match or
        // activity state may change during the delay.
        if (!active || !autoNext || !matchActive() || !gameFinished() || !pgnSaved
                || matchRound >= matchRounds) return;
        advanceMatch();
    };

    private boolean tbEnabled = true;
    private boolean tbBusy = false;
    private String tbCatalog = "Not yet checked by engine";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String whiteEngineName = "Stockfish ChessDB R1";
    private String blackEngineName = "Stockfish ChessDB R1";
    private GameClock clock = new GameClock(0L, 0L);
    private String externalResult = "";
    private final Handler timer = new Handler(Looper.getMainLooper());
    private boolean newEngineGame = true;

    private void pickSyzygyFolder() {
        try {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(pick, SYZYGY_FOLDER);
        } catch (Exception error) {
            Toast.makeText(this, "Folder picker unavailable: "
                    + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 713 && result == RESULT_OK && data != null) importCtg(data);
        if (request == 715 && result == RESULT_OK && data != null && data.getData() != null)
            scanCtgFolder(data.getData());
        if (request == 712 && result == RESULT_OK && data != null && data.getData() != null) importBook(data.getData());
        if (request == SYZYGY_FOLDER && result == RESULT_OK && data != null && data.getData() != null) importSyzygy(data.getData());
        // Creating and opening a database both end here, passing the granted flags through.
        if ((request == PGN_CREATE || request == DB_OPEN) && result == RESULT_OK
                && data != null && data.getData() != null) connectDatabase(data.getData(), data.getFlags());
        if (request == 714 && result == RESULT_OK && data != null && data.getData() != null) exportTournament(data.getData());
        if (request == 707 && result == RESULT_OK && data != null && data.getData() != null) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                if (out == null) throw new IOException("Cannot open output");
                if (exportAll) {
                    File[] files = pgnFolder().listFiles((dir, name) -> name.endsWith(".pgn"));
                    // listFiles returns null when the folder cannot be listed, and then nothing is
                    // written.
                    if (files != null) {
                        // Files are concatenated oldest first by modification time, with the file
                        // name breaking ties.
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

    private void beginTbWork(String detail) {
        // Engine play stops before tablebase work begins, and the next engine search is marked as
        // a new game.
        pauseForControl();
        cancelEngine();
        tbBusy = true;
        newEngineGame = true;
        engineFailed = false;
        engineDetail = detail;
        refresh();
    }

    private void completeTbWork(String title, String message, String catalog) {
        // The worker result can arrive after the activity has started closing.
        if (isDestroyed() || isFinishing()) return;
        tbBusy = false;
        tbCatalog = catalog;
        engineDetail = title;
        refresh();
        // The dialog is shown only while the activity is active; the label is updated either way.
        if (active) new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    private void importSyzygy(Uri folder) {
        // Only one tablebase job runs at a time, and it runs on the single worker thread.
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
                // String.valueOf turns a null exception message into text.
                runOnUiThread(() -> completeTbWork("Syzygy import failed", String.valueOf(error.getMessage()),
                        "Import not fully completed; test engine to check available files"));
            }
        });
    }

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
                    // The field is volatile so other threads see the temporary engine, and the
                    // finally block clears it again.
                    diagnosticEngine = temporary;
                    temporary.initialize(new EngineSettings(1, 64,
                            false, false, true, false, new int[9]),
                            path, 7);
                    UciEngine.Result simple = temporary.testTablebase(false);
                    UciEngine.Result complicated = temporary.testTablebase(true);
                    String catalog = temporary.tablebaseSummary();
                    // PASS needs at least 35 WDL and 35 DTZ files, and at least one real probe hit
                    // in both test positions.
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

    private String enginePath() {
        return new File(getApplicationInfo().nativeLibraryDir,
                "libstockfish_cdb.so").getAbsolutePath();
    }

    private void addEnginePanel(LinearLayout chrome) {
        LinearLayout panel = column();
        panel.setPadding(dp(10), dp(6), dp(10), dp(6));
        panel.setBackground(panel(0xFF17363C, 0xFF31545A, 9));
        engineInfo = text("", 13, 0xFF9CE6D0, true);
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

    private File recordFile() {
        return new File(pgnFolder(), recordId() + ".pgn");
    }

    private boolean tournamentActive() {
        // A tournament counts only while its id matches the running match.
        return tournament != null && tournament.id.equals(matchId) && matchActive();
    }

    private boolean matchActive() {
        // A match is active only with a non-empty id and a round from 1 to matchRounds.
        return !matchId.isEmpty() && matchRound > 0 && matchRound <= matchRounds;
    }

    private void updateOpening() {
        String history = game.history();
        // Reclassify only when the move history has changed.
        if (history.equals(ecoHistory)) return;
        ecoHistory = history;
        // Without a catalogue, no opening is attached to the PGN.
        opening = ecoCatalog == null ? null : ecoCatalog.classify(game);
        if (ecoLabel != null) ecoLabel.setText(ecoCatalog == null ? "ECO catalogue unavailable"
                : opening == null ? "ECO \u2022 waiting for recognised opening" : opening.label());
    }

    private String currentPgn() {
        String result = MatchRecord.result(game, externalResult, mode.equals("EE"));
        String text = MatchRecord.pgn(game, sideEngine(true) ? whiteEngineName : "Human",
                sideEngine(false) ? blackEngineName : "Human",
                result, gameStatus(), matchActive() ? String.valueOf(matchRound) : "-",
                clock.pgnTimeControl(), opening, gameDate, moveTelemetry);
        if (tournamentActive()) {
            // The header edits rely on the first blank line separating the tag section from the
            // movetext.
            int first = text.indexOf("\n\n");
            StringBuilder tags = new StringBuilder();
            MatchRecord.tag(tags, "Event", tournament.name);
            // The first header line is replaced by an Event tag carrying the tournament name.
            // Tournament tags go after the remaining tags, and text.substring(first + 1) still
            // starts with the newline before the movetext.
            text = tags + text.substring(text.indexOf('\n') + 1, first + 1)
                    + tournament.tags(matchRound) + text.substring(first + 1);
        }
        if (clock.asymmetric()) {
            int first = text.indexOf("\n\n");
            // Extra clock tags are inserted just before the blank line, so they stay in the tag
            // section.
            text = text.substring(0, first) + clock.pgnExtraTags() + text.substring(first);
        }
        if (!clock.timed() && !mode.equals("LOCAL")) {
            int first = text.indexOf("\n\n");
            // Untimed games that are not local record the fixed per-move time instead of a time
            // control, for example 1500.
            text = text.substring(0, first) + "\n[PEWMoveTimeMs \"" + millis + "\"]" + text.substring(first);
        }
        return text;
    }

    private void recordCompleted() {
        if (!gameFinished() || pgnSaved) return;
        try {
            saveGame(true);
            // Queue the record for the external database before saving it locally.
            String uri = prefs.getString(DB_URI, "");
            // An existing queue entry is kept, so a retried save does not overwrite the database
            // target recorded on the first attempt. commit() is used so a failed write aborts the
            // save.
            if (!uri.isEmpty() && !prefs.contains(DB_PENDING + recordId())
                    && !prefs.edit().putString(DB_PENDING + recordId(), uri).commit())
                throw new IOException("Cannot queue database record");
            MatchRecord.save(pgnFolder(), recordId(), currentPgn());
            // pgnSaved is set only after the local file is written. It stops a second save and
            // gates the automatic next round.
            pgnSaved = true;
            flushDatabase();
            pgnError = "";
            // Reaching the final round turns off automatic advancing.
            if (matchActive() && matchRound == matchRounds) autoNext = false;
            if (matchActive() && autoNext && matchRound < matchRounds && active) {
                // Any earlier pending callback is removed first, so at most one next round is
                // posted after the 1800 ms delay.
                timer.removeCallbacks(nextRound); timer.postDelayed(nextRound, 1800);
            }
        } catch (Exception exception) {
            pgnError = "PGN save failed: " + exception.getMessage();
            autoNext = false;
        }
    }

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
                // pgnSaved is part of the key, so scores are reloaded once the current game is
                // saved.
                String key = matchId + "/" + matchRound + "/" + pgnSaved;
                if (!key.equals(scoreCacheKey)) {
                    scoreCache = MatchRecord.score(pgnFolder(), matchId, matchRounds);
                    scoreCacheKey = key;
                }
                int[] score = scoreCache;
                // score[0] holds matchA's wins, score[1] the draws and score[2] matchB's wins.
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

    private int pendingDatabase() {
        int count = 0;
        for (String key : prefs.getAll().keySet())
            if (key.startsWith(DB_QUEUE)) count++;
        return count;
    }

    private void updateDatabaseLabel() {
        if (databaseLabel == null) return;
        String name = prefs.getString(DB_NAME, "");
        int pending = pendingDatabase();
        // The label is hidden only when no database is chosen and nothing is queued.
        databaseLabel.setVisibility(name.isEmpty() && pending == 0 ? View.GONE : View.VISIBLE);
        databaseLabel.setText((name.isEmpty() ? "PGN database off" : "PGN \u2192 " + name)
                + (pending > 0 ? " \u2022 " + pending + " queued" : "")
                + (dbStatus.isEmpty() ? "" : " \u2022 " + dbStatus));
    }

    private void pickDatabase(boolean create) {
        if (dbSelecting) return;
        Intent intent = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .setType(create ? "application/x-chess-pgn" : "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (create) intent.putExtra(Intent.EXTRA_TITLE, "PEW_Mobile_Games.pgn");
        try { startActivityForResult(intent, create ? PGN_CREATE : DB_OPEN); }
        catch (Exception exception) { Toast.makeText(this, "File picker unavailable", Toast.LENGTH_LONG).show(); }
    }

    private void connectDatabase(Uri uri, int flags) {
        if (dbSelecting) return;
        // Only the read and write bits of the returned flags are kept for the persistable grant.
        int access = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try { getContentResolver().takePersistableUriPermission(uri, access); }
        catch (Exception exception) {
            Toast.makeText(this, "Cannot retain access to this file. Choose a local PGN file.", Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is set only after access is retained. It blocks further picks and selections
        // until the worker reports back.
        dbSelecting = true; dbStatus = "Checking file"; updateDatabaseLabel();
        dbWorker.execute(() -> {
            try {
                String requested = "Selected PGN";
                try (Cursor cursor = getContentResolver().query(uri, new String[]{
                        android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) requested = cursor.getString(0);
                }
                // If the provider returns no row, the name stays "Selected PGN", which does not
                // end in .pgn and is rejected. A null name is rejected too.
                if (requested == null || !requested.toLowerCase(Locale.ROOT).endsWith(".pgn"))
                    throw new IOException("Choose a .pgn file");
                try (AndroidPgnAccess database = new AndroidPgnAccess(getContentResolver(), uri)) {
                    PgnDatabase.check(database);
                }
                // The selection is stored only after the file passes the database check, using a
                // synchronous commit so a failed write is reported.
                if (!prefs.edit().putString(DB_URI, uri.toString())
                        .putString(DB_NAME, requested).commit())
                    throw new IOException("Cannot save database selection");
                runOnUiThread(() -> {
                    // The worker may finish after the activity is destroyed.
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

    private void flushDatabase() {
        if (isDestroyed()) return;
        for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
            if (!item.getKey().startsWith(DB_PENDING) || !(item.getValue() instanceof String)) continue;
            String key = item.getKey();
            String id = key.substring(DB_PENDING.length());
            String uri = (String) item.getValue();
            // Only ids of 1 to 100 letters, digits, underscores or hyphens are flushed, so a
            // preference key cannot name a file outside the pgn folder.
            if (!id.matches("[a-zA-Z0-9_-]{1,100}")) continue;
            File local = new File(pgnFolder(), id + ".pgn");
            // Queued entries wait until their local file exists. add() returns false while an
            // append for this key is still pending, which prevents a second append of the same
            // game.
            if (!local.isFile() || !dbScheduled.add(key)) continue;
            dbWorker.execute(() -> {
                String result;
                try (AndroidPgnAccess database = new AndroidPgnAccess(getContentResolver(), Uri.parse(uri))) {
                    PgnDatabase.append(database, id, MatchRecord.read(local));
                    // The queue entry is cleared only after a successful append. On failure it
                    // stays queued and is retried on the next flush.
                    if (!prefs.edit().remove(key).commit())
                        throw new IOException("Could not clear queue");
                    result = "Saved";
                } catch (Exception exception) {
                    result = "Append failed \u2022 internal copy safe";
                }
                String finalResult = result;
                runOnUiThread(() -> {
                    // The key is released even if the activity is gone, so a later flush can
                    // schedule it again.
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

}
