/*
 * Tests the game library and replay screens against the app's pgn records folder and a stub
 * documents provider rooted at a temporary folder. Games get there in three ways: finished on the
 * main screen (AnalysisTest.foolsMate), written directly with the app's PGN writer (savedGames),
 * or imported from a picked file (importPicked). The library lists and imports asynchronously, so
 * each check polls the page summary "first–last / total" or a status line with waitSummary or
 * waitFor instead of reading it at once. Replay opens from a list click, and its board is checked
 * by reading drawn pixels, which needs native graphics mode.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansator.mobile.stubs.FolderDocumentsProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Game library (job 19) and replay (job 20). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /**
     * The folder the stub provider serves picked documents from; it is recreated before each test
     * and deleted after.
     */
    private File picked;

    @Before public void storage() throws Exception {
        picked = Files.createTempDirectory("picked").toFile();
        FolderDocumentsProvider.install(picked);
    }

    @After public void tidy() {
        File[] files = picked.listFiles();
        // Deletes only plain files at the top level; listFiles gives null if the folder is already
        // gone.
        if (files != null) for (File file : files) file.delete();
        picked.delete();
    }

    /** Writes count finished games into the app's records folder with the app's own PGN writer. */
    static void savedGames(int count) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pgn");
        // Results cycle every four games by i % 4: 1-0, draw, 0-1, unfinished.
        String[] results = {"1-0", "1/2-1/2", "0-1", "*"};
        for (int i = 0; i < count; i++) {
            ChessGame game = new ChessGame();
            // Even games go 1.e4 e5 and odd games 1.e4 c5, so the saved games differ in their
            // moves as well as their tags.
            game.play("e2e4"); game.play(i % 2 == 0 ? "e7e5" : "c7c5");
            // Alpha plays White in even games and Beta in odd ones, with Gamma always Black. Of
            // 104 games, 52 are Alpha's, and these end only 1-0 (i % 4 = 0) or 0-1 (i % 4 = 2), 26
            // of each. The date's day cycles from 1 to 9.
            MatchRecord.save(folder, "saved_" + i, MatchRecord.pgn(game, i % 2 == 0 ? "Alpha" : "Beta", "Gamma",
                    results[i % 4], "Adjudication", "-", "", null, "2024.01.0" + (1 + i % 9)));
        }
    }

    static String game(int round, String white) {
        // One complete game that White wins in four moves; only the round and White's name vary.
        // The trailing blank line keeps concatenated games apart.
        return "[Event \"Club\"]\n[Round \"" + round + "\"]\n[White \"" + white + "\"]\n[Black \"Zed\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n\n";
    }

    static void write(File file, String text) throws Exception { Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)); }

    static GameLibraryActivity library(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume before the listing is awaited.
        GameLibraryActivity library = Robolectric.buildActivity(GameLibraryActivity.class, intent).setup().get();
        // Listing is done when the summary shows a range (starting "1–") or "0 games".
        Ui.waitFor("library listed", 20_000, () -> !Ui.texts(library, "1–").isEmpty() || !Ui.texts(library, "0 games").isEmpty());
        return library;
    }

    static String summary(Activity library) {
        // Scans every text view (an empty prefix matches all) for "first–last / total" with an en
        // dash, e.g. "101–105 / 105", or exactly "0 games".
        for (android.widget.TextView view : Ui.texts(library, "")) if (view.getText().toString().matches("\\d+–\\d+ / \\d+|0 games")) return view.getText().toString();
        throw new AssertionError("No page summary");
    }

    static void waitSummary(Activity library, String expected) throws InterruptedException {
        Ui.waitFor("summary " + expected, 20_000, () -> summary(library).equals(expected));
    }

    /** Types into the search box and lets the typing pause pass. */
    static void search(GameLibraryActivity library, String text) {
        Ui.view(library, EditText.class).setText(text);
        // Only simulated time moves, so the search fires only if the app's typing pause is 300 ms
        // or less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void importPicked(GameLibraryActivity library, String name) {
        Ui.tap(library, "Import PGN");
        // Import sends an open-document request; the test answers it with the named file from
        // picked.
        Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK, FolderDocumentsProvider.pickedDocument(name));
        Ui.idle();
    }

    @Test public void savedGamesSearchFilterPagesAndImport() throws Exception {
        MainActivity main = AnalysisTest.foolsMate();
        // 104 saved games plus the fools-mate game make 105; a page holds 100, so there are two
        // pages: 1–100 and 101–105.
        savedGames(104);
        Ui.tap(main, "Games");
        GameLibraryActivity library = library(shadowOf(main).getNextStartedActivity());
        assertEquals("1–100 / 105", summary(library));
        Ui.tap(library, "Next ▶");
        waitSummary(library, "101–105 / 105");
        Ui.tap(library, "◀ Previous");
        waitSummary(library, "1–100 / 105");

        // The game finished on the main screen is listed under its players and result.
        search(library, "Human");
        // Only the fools-mate game has Human players.
        waitSummary(library, "1–1 / 1");
        assertEquals(1, Ui.texts(library, "♔ Human  –  ♚ Human").size());
        search(library, "alpha");
        // The search is case-insensitive: "alpha" finds Alpha's 52 games.
        waitSummary(library, "1–52 / 52");
        Ui.view(library, Spinner.class).setSelection(3); // Black wins • 0-1
        Ui.idle();
        // Alpha's games that end 0-1: 26.
        waitSummary(library, "1–26 / 26");
        search(library, "");
        // Clearing the search keeps the result filter: 26 plus the fools-mate game, also 0-1,
        // makes 27.
        waitSummary(library, "1–27 / 27");

        // A file of several games is imported and found by its file name.
        write(new File(picked, "club.pgn"), game(1, "Anna") + game(2, "Bert") + game(3, "Cleo"));
        // Filter back to all results so the imported games show in the totals.
        Ui.view(library, Spinner.class).setSelection(0);
        importPicked(library, "club.pgn");
        Ui.waitFor("import finished", 20_000, () -> !Ui.texts(library, "Import finished").isEmpty());
        assertEquals("Import finished • 3 added • 0 exact duplicates", Ui.text(library, "Import finished"));
        // 105 games plus 3 imported makes 108.
        waitSummary(library, "1–100 / 108");
        search(library, "club.pgn");
        // The search also matches the file a game was imported from.
        waitSummary(library, "1–3 / 3");
        search(library, "Bert");
        waitSummary(library, "1–1 / 1");
    }

    @Test public void importRefusesNonPgnAndCancels() throws Exception {
        StringBuilder many = new StringBuilder();
        // 3000 games, so the import is still running when Cancel is tapped.
        for (int i = 1; i <= 3000; i++) many.append(game(i, "Player " + i));
        write(new File(picked, "many.pgn"), many.toString());
        // The contents are valid PGN, so the refusal comes from the file not being a .pgn file.
        write(new File(picked, "notes.txt"), game(1, "Anna"));
        GameLibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), GameLibraryActivity.class));
        assertEquals("0 games", summary(library));

        importPicked(library, "notes.txt");
        Ui.waitFor("refusal", 20_000, () -> !Ui.texts(library, "Import incomplete").isEmpty());
        assertEquals("Import incomplete • 0 added • 0 exact duplicates • Select a .pgn file", Ui.text(library, "Import incomplete"));
        assertEquals("0 games", summary(library));

        importPicked(library, "many.pgn");
        Ui.tap(library, "Cancel import");
        Ui.waitFor("import stopped", 20_000, () -> !Ui.texts(library, "Import stopped").isEmpty());
        String stopped = Ui.text(library, "Import stopped");
        // Takes the added count from the status, e.g. "Import stopped • 120 added • 0 exact
        // duplicates" gives 120; any other wording leaves the text unreplaced and parseInt throws.
        int added = Integer.parseInt(stopped.replaceAll("Import stopped • (\\d+) added • 0 exact duplicates", "$1"));
        assertTrue(stopped, added < 3000);
        // Games added before the cancel stay, and the first page shows at most 100 of them: 120
        // added gives "1–100 / 120".
        waitSummary(library, added == 0 ? "0 games" : "1–" + Math.min(100, added) + " / " + added);
        // The Cancel button is gone once the import has stopped.
        assertTrue(Ui.find(library.getWindow().getDecorView(), "Cancel import") == null);
    }

    @Test public void replayStepsRotatesCopiesAndAnalyses() throws Exception {
        MainActivity main = AnalysisTest.foolsMate();
        Ui.tap(main, "Games");
        GameLibraryActivity library = library(shadowOf(main).getNextStartedActivity());
        // The fools-mate game is the only game, so it is item 0.
        shadowOf(Ui.view(library, ListView.class)).performItemClick(0);
        Intent open = shadowOf(library).getNextStartedActivity();
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, open).setup().get();
        // The game has four plies: f3 e5 g4 Qh4#.
        Ui.waitFor("replay built", 20_000, () -> !Ui.texts(replay, "Start  •  0/4 plies").isEmpty());

        Ui.tap(replay, "▶");
        assertEquals("1. f3  •  1/4 plies", Ui.text(replay, "1. f3  •"));
        // ▶| jumps to the last ply, ◀ steps back one, and |◀ returns to the start.
        Ui.tap(replay, "▶|");
        assertEquals("2... Qh4#  •  4/4 plies", Ui.text(replay, "2... Qh4#  •"));
        Ui.tap(replay, "◀");
        assertEquals("2. g4  •  3/4 plies", Ui.text(replay, "2. g4  •"));
        Ui.tap(replay, "|◀");
        assertEquals("Start  •  0/4 plies", Ui.text(replay, "Start  •"));
        Ui.tap(replay, "▶");
        // Leaves the replay at ply 2, which the Analysis check at the end depends on.
        Ui.tap(replay, "▶");

        // Rotating puts the other side's pieces in the top-left corner.
        ReplayActivity.ReplayBoard board = Ui.view(replay, ReplayActivity.ReplayBoard.class);
        // The drawn colour before rotating; two rotations must bring it back.
        int before = corner(board);
        Ui.tap(replay, "Rotate");
        assertNotEquals(before, corner(board));
        Ui.tap(replay, "Rotate");
        assertEquals(before, corner(board));

        Ui.tap(replay, "Copy PGN");
        String pgn = Ui.clipboard();
        assertTrue(pgn, pgn.contains("[White \"Human\"]") && pgn.contains("1. f3 e5 2. g4 Qh4# 0-1"));

        Ui.tap(replay, "Analysis");
        Intent analysis = shadowOf(replay).getNextStartedActivity();
        AnalysisActivity activity = AnalysisTest.analysis(analysis);
        // Analysis opens at the replay's current ply, 2 of 4.
        assertTrue(Ui.text(activity, "White to move").contains("game ply 2/4"));
    }

    /** The colour at the middle of the top-left square as drawn. */
    static int corner(ReplayActivity.ReplayBoard board) {
        // Draws the board into a bitmap of its own size to read pixels back.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        // Takes the board as square and divides its height by 8: an 800 px board gives cell 100
        // and samples pixel (50, 50).
        int cell = board.getHeight() / 8;
        return bitmap.getPixel(cell / 2, cell / 2);
    }

    /** A second import of the same games adds none; search takes % and _ as plain characters. */
    @Test public void reimportCountsDuplicatesAndSearchIsLiteral() throws Exception {
        // Each special name sits beside one that a wildcard reading would also match: A_B beside
        // AxB, and "50% Club" beside "500 Club".
        write(new File(picked, "names.pgn"), game(1, "A_B") + game(2, "AxB") + game(3, "50% Club") + game(4, "500 Club"));
        GameLibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), GameLibraryActivity.class));
        importPicked(library, "names.pgn");
        Ui.waitFor("first import", 20_000, () -> !Ui.texts(library, "Import finished").isEmpty());
        assertEquals("Import finished • 4 added • 0 exact duplicates", Ui.text(library, "Import finished"));
        importPicked(library, "names.pgn");
        // Waits until the status no longer shows the first import's "4 added".
        Ui.waitFor("second import", 20_000, () -> Ui.text(library, "Import finished").contains("exact duplicates") && !Ui.text(library, "Import finished").contains("4 added"));
        assertEquals("Import finished • 0 added • 4 exact duplicates", Ui.text(library, "Import finished"));
        waitSummary(library, "1–4 / 4");
        search(library, "A_B");
        waitSummary(library, "1–1 / 1");
        // AxB is not listed, so the underscore is not a one-character wildcard.
        assertEquals(1, Ui.texts(library, "♔ A_B").size());
        search(library, "50%");
        // A_B leaving the list shows that the new search has been applied.
        Ui.waitFor("50% listed", 20_000, () -> Ui.texts(library, "♔ A_B").isEmpty());
        // Only "50% Club" matches, not "500 Club", so % is not a wildcard either.
        assertEquals("1–1 / 1", summary(library));
        assertEquals(1, Ui.texts(library, "♔ 50% Club").size());
    }

    /** A listed game whose moves cannot be replayed opens a message naming the move, and Back leaves. */
    @Test public void replayRefusesIllegalMove() throws Exception {
        // 2. Ke3 cannot be played from this position; it is ply 3, White's second move.
        write(new File(picked, "broken.pgn"), "[White \"Ann\"]\n[Black \"Bob\"]\n[Result \"*\"]\n\n1. e4 e5 2. Ke3 *\n");
        GameLibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), GameLibraryActivity.class));
        importPicked(library, "broken.pgn");
        waitSummary(library, "1–1 / 1");
        shadowOf(Ui.view(library, ListView.class)).performItemClick(0);
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        Ui.waitFor("refusal", 20_000, () -> Ui.dialog() != null && Ui.dialog().isShowing());
        assertEquals("Cannot replay this PGN", String.valueOf(shadowOf(Ui.dialog()).getTitle()));
        // The message names the move, its ply number and its move number: ply 3, move "2.".
        assertEquals("Cannot replay move Ke3 at ply 3 (2.)", String.valueOf(shadowOf(Ui.dialog()).getMessage()));
        Ui.press(android.app.AlertDialog.BUTTON_POSITIVE);
        // Pressing OK closes the replay screen.
        assertTrue(replay.isFinishing());
    }
}
