/*
 * Exercises the main screen's engine play under Robolectric: a human against the engine, engine
 * against engine, game clocks, adjudication and the per-side engine settings dialog. Tests get the
 * activity through Ui.main, pick mode and time control from its menus, feed moves with Ui.play,
 * then read back the turn line, the engine panel line, the status text and the PGN written under
 * the app's files folder. Some tests seed a game by writing the app's shared preferences before
 * the activity is created, so it resumes that game; the main looper's clock is advanced by hand to
 * make clocks run without real waiting.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansator.mobile.stubs.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2, 3, 4 and 9: playing the engine, engine against engine, clocks, engine settings. */
@RunWith(RobolectricTestRunner.class)
public class EnginePlayTest {
    /** Plies of a game from the start in which Black is left with a bare king, White to move. */
    static final String BARE_BLACK_KING = "g2g4 h7h5 g4h5 g7g6 h5g6 h8h3 g6f7 e8f7 f1h3 e7e6 h3e6 f7e8 e6d7 e8e7 d7c8 d8d7 c8d7 b8c6 d7c6 b7b5 c6b5 a8e8 b5e8 c7c6 e8c6 e7f6 a2a3 f8b4 a3b4 a7a5 b4a5 f6e5 a1a4 e5e6 b1a3 e6e7 g1f3 e7d6 f3e5 d6c7 c6b5 c7b8 a4b4 b8c7 h2h4 c7c8 h1f1 c8b8 e2e4 b8c7 b5d7 g8f6 d7a4 f6h5 d1h5 c7d6";
    /** 1. e4 e5 and then 100 plies without a capture or pawn move and with no position repeated. */
    static final String FIFTY_MOVES = "e2e4 e7e5 g1e2 d8h4 e2d4 h4f6 b1c3 e8d8 h1g1 f8e7 d1g4 f6a6 g4g3 e7b4 d4b3 a6a4 f1b5 g8h6 b5e2 d8e7 a1b1 a4a3 e2c4 h6f5 g3g6 h8d8 g6a6 d8e8 c4d5 a3a5 e1d1 f5h6 a6c4 b4a3 d1e1 b8a6 b3d4 a3d6 d5e6 e7f8 d4b3 d6a3 c3b5 h6g8 c4d5 g8e7 b5c3 a5b6 d5c6 a3d6 g1h1 a6c5 e6d5 b6a5 c6a4 a5b4 b3d4 e7g6 a4c6 e8e7 d4f3 c5a4 f3g5 b4d4 c6b6 d6c5 e1e2 a8b8 b6c6 d4b4 c3d1 b4c3 c6b5 c3b3 b5d3 b3b5 e2f3 a4b6 f3g4 c5e3 g4g3 e7e6 g3g4 e3d4 b1a1 g6h4 d3g3 f8g8 d5b3 b5b4 g4h5 b4f8 g3c3 b6d5 c3c6 e6f6 d1e3 d4c5 b3a4 d5e7 e3f5 f8d8";

    /**
     * True when Ui.find locates a view showing text anywhere in the window.
     */
    static boolean shows(MainActivity a, String text) { return Ui.find(a.getWindow().getDecorView(), text) != null; }

    /**
     * The turn label carries the ply count that waitPlies and the pause check compare.
     */
    static String turn(MainActivity a) { return a.turnLabel.getText().toString(); }

    /**
     * Depth-first search for a TextView whose whole text equals text, returning the first found in
     * child order, or null.
     */
    static TextView any(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = any(((ViewGroup) root).getChildAt(i), text); if (found != null) return found;
        }
        return null;
    }

    /** The engine panel's line, above its Retry engine button. */
    static String engineInfo(MainActivity a) {
        // Finds the Retry engine button by text with no visibility check, so the panel line can be
        // read at any time; the line is the first child of the button's parent.
        View retry = any(a.getWindow().getDecorView(), "Retry engine");
        return ((TextView) ((ViewGroup) retry.getParent()).getChildAt(0)).getText().toString();
    }

    /** The view right after the one showing label (an editor after its caption). */
    static View after(View root, String label) {
        // Relies on the editor being the caption's next sibling; a caption with no next sibling
        // gives null.
        View v = Ui.find(root, label); ViewGroup parent = (ViewGroup) v.getParent();
        return parent.getChildAt(parent.indexOfChild(v) + 1);
    }

    static void waitPlies(MainActivity a, int plies, long ms) throws InterruptedException {
        // The timeout message holds the engine line as it was when the wait began; the match needs
        // the exact "•  N plies" spacing of the turn label.
        Ui.waitFor(plies + " plies (" + engineInfo(a) + ")", ms, () -> turn(a).contains("•  " + plies + " plies"));
    }

    /**
     * Taps the menu button showing from and picks item from the list it opens.
     */
    static void mode(MainActivity a, String from, String item) { Ui.tap(a, from); Ui.choose(item); }

    /**
     * Same steps as mode, kept apart so tests read as choosing a time control.
     */
    static void time(MainActivity a, String from, String item) { Ui.tap(a, from); Ui.choose(item); }

    /**
     * Runs everything posted to the main looper within the given span, which is how clock ticks
     * happen in these tests.
     */
    static void clockPasses(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /**
     * Expects exactly one file under files/pgn, i.e. a single finished game has been saved, and
     * returns its text.
     */
    static String savedPgn(MainActivity a) throws Exception {
        File[] files = new File(a.getFilesDir(), "pgn").listFiles();
        assertNotNull("PGN folder", files); assertEquals(1, files.length);
        return Ui.read(files[0]);
    }

    /** A game left by an earlier run of the app: its mode, moves and equal clock base. */
    static void savedGame(String mode, String moves, long baseMillis) {
        // Must run before Ui.main, as the activity reads these keys when created; commit writes
        // synchronously so they are stored before then. A baseMillis of 0 is what the adjudication
        // test uses for an unclocked engine game.
        RuntimeEnvironment.getApplication().getSharedPreferences("pew_mobile_stage05", Context.MODE_PRIVATE).edit()
                .putString("mode", mode).putString("moves", moves).putLong("baseMillis", baseMillis)
                .putString("gameId", UUID.randomUUID().toString()).commit();
    }

    /**
     * Start is confirmed by waiting up to 30 seconds for Pause to show, which only a running
     * session offers.
     */
    static void start(MainActivity a) throws InterruptedException { Ui.tap(a, "Start"); Ui.waitFor("session running", 30000, () -> shows(a, "Pause")); }

    /** Job 2: Human White against the engine at a fixed time per move; the reply is legal and timed. */
    @Test public void engineRepliesToHumanWhiteAtFixedTime() throws Exception {
        MainActivity a = Ui.main().get();
        mode(a, "Local play", "Human White vs engine");
        time(a, "1.5 s/move", "Fixed 1 seconds/move • human untimed");
        assertTrue(shows(a, "Fixed move time • 1.0 s/move • no game clock"));
        Ui.play(a, "e2e4");
        // Two plies: the human's e4 and the engine's reply.
        waitPlies(a, 2, 30000);
        assertTrue(a.notation.getText().toString().startsWith("1. e4 "));
        assertTrue(engineInfo(a), engineInfo(a).startsWith("Black • Stockfish search"));
        // A fixed time control shows the per-move time on the engine side's card, while the
        // human's card shows no clock.
        assertTrue("Black's card shows the last move's time", shows(a, "Last move • 1.0 s/move"));
        assertTrue(shows(a, "Human • no clock"));
        assertEquals("White to move", a.status.getText().toString());
    }

    /** Job 2: with the engine's Ponder option on (as saved for its side), it ponders on the expected reply and hits. */
    @Test public void engineWithPonderOnPondersAndHits() throws Exception {
        MainActivity a = Ui.main().get();
        // Ponder is checked and saved for White's engine before switching the human to Black, so
        // the engine plays White with it.
        Ui.tap(a, "Settings"); Ui.choose("Engine settings"); Ui.choose("White • Stockfish ChessDB R1");
        Ui.waitFor("settings dialog", 30000, () -> "White engine settings".contentEquals(shadowOf(Ui.dialog()).getTitle()));
        Ui.tapInDialog("UCI options");
        assertTrue("Ponder is on by default", ((android.widget.Switch) Ui.find(Ui.dialog().getWindow().getDecorView(), "Ponder")).isChecked());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Ui.dialog().isShowing());
        mode(a, "Local play", "Human Black vs engine");
        Ui.waitFor("pondering", 30000, () -> engineInfo(a).contains("Pondering "));
        // The panel line ends with the SAN of the move being pondered; the loop finds the legal
        // move with that SAN so the human plays exactly the expected reply and the engine reports
        // a ponder hit.
        String san = engineInfo(a).replaceFirst(".*Pondering ", "");
        String reply = null;
        for (ChessPosition.Move m : a.game.legal()) if (a.game.position().san(m, a.game.legal()).equals(san)) reply = m.uci();
        Ui.play(a, reply);
        waitPlies(a, 3, 30000);
        assertTrue(engineInfo(a), engineInfo(a).contains("Ponder hit"));
    }

    /** Jobs 2 and 9: an engine that fails is reported (options probe, play), Retry engine is offered and the engine then replies. */
    @Test public void retryEngineAfterFailure() throws Exception {
        MainActivity a = Ui.main().get();
        // Points the native library folder at one made by Host.libraryDir with the engine's
        // library name and /bin/false, so both the options probe and play fail.
        a.getApplicationInfo().nativeLibraryDir = Host.libraryDir("libstockfish_cdb.so", "/bin/false").getPath();
        Ui.tap(a, "Settings"); Ui.choose("Engine settings"); Ui.choose("White • Stockfish ChessDB R1");
        Ui.waitFor("options failure", 30000, () -> "Unable to read engine options".contentEquals(shadowOf(Ui.dialog()).getTitle()));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        mode(a, "Local play", "Human White vs engine");
        Ui.play(a, "d2d4");
        Ui.waitFor("engine error", 30000, () -> engineInfo(a).startsWith("Engine error"));
        assertTrue(shows(a, "Retry engine"));
        // A working engine is installed before Retry, so the retry succeeds and the button
        // disappears.
        Host.installBuiltinEngine();
        Ui.tap(a, "Retry engine");
        waitPlies(a, 2, 30000);
        assertFalse(shows(a, "Retry engine"));
    }

    /** Job 3: Start plays engine moves for both sides, Pause stops them. */
    @Test public void engineVsEngineStartAndPause() throws Exception {
        MainActivity a = Ui.main().get();
        mode(a, "Local play", "Engine vs Engine");
        time(a, "1.5 s/move", "Fixed 1 seconds/move");
        // Engine against engine begins paused, so no move is made until Start.
        assertEquals("White to move • paused", a.status.getText().toString());
        start(a);
        waitPlies(a, 2, 30000);
        Ui.tap(a, "Pause");
        assertTrue(a.status.getText().toString().endsWith("• paused"));
        String plies = turn(a);
        // A real pause plus Ui.idle lets any engine move still in flight land before the ply count
        // is compared.
        Thread.sleep(1500); Ui.idle();
        assertEquals("no engine move while paused", plies, turn(a));
        assertTrue(shows(a, "Start"));
    }

    /** Job 3: an engine game that has reached threefold repetition, or 50 moves without capture or pawn move, is a draw. */
    @Test public void engineGameAdjudicatesThreefoldAndFiftyMoves() throws Exception {
        // Four knight moves out and back twice repeat the start position, counted once before any
        // move and after plies 4 and 8, three times in all.
        savedGame("EE", "g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8", 0);
        ActivityController<MainActivity> first = Ui.main(); MainActivity a = first.get();
        assertEquals("Draw • threefold repetition (engine match)", a.status.getText().toString());
        assertFalse("no Start for a finished game", Ui.find(a.getWindow().getDecorView(), "Start").isEnabled());
        String pgn = savedPgn(a);
        assertTrue(pgn, pgn.contains("[Result \"1/2-1/2\"]") && pgn.contains("[Termination \"Draw • threefold repetition (engine match)\"]"));
        // The first activity is torn down so the next Ui.main builds a fresh one that reads the
        // newly seeded game.
        first.pause().stop().destroy();
        // Two opening plies then 100 without capture or pawn move reach the 50-move rule.
        savedGame("EE", FIFTY_MOVES, 0);
        a = Ui.main().get();
        assertEquals("Draw • 50-move rule (engine match)", a.status.getText().toString());
    }

    /** Job 4: an equal-clock preset; the clock runs for the side to move; a flag fall ends the game and the PGN has the time control. */
    @Test public void equalClockRunsForSideToMoveUntilFlagFall() throws Exception {
        MainActivity a = Ui.main().get();
        time(a, "1.5 s/move", "1+0 (bullet)");
        assertTrue(shows(a, "Game clocks • 1 min + 0 sec"));
        start(a);
        // With White to move, 5 seconds run only White's clock: 0:55 against Black's untouched
        // 1:00.
        clockPasses(5000);
        assertTrue(shows(a, "0:55") && shows(a, "1:00"));
        Ui.play(a, "e2e4");
        clockPasses(3000);
        // After e4, 3 seconds come off Black (0:57) while White stays at 0:55.
        assertTrue(shows(a, "0:55") && shows(a, "0:57"));
        // 58 more seconds exceed Black's 57 remaining, so Black's flag falls and White wins.
        clockPasses(58000);
        assertEquals("White wins on time", a.status.getText().toString());
        String pgn = savedPgn(a);
        assertTrue(pgn, pgn.contains("[TimeControl \"60+0\"]") && pgn.contains("[Result \"1-0\"]"));
    }

    /** Job 4: the side that flags against a bare king only draws. */
    @Test public void flagFallAgainstBareKingIsADraw() throws Exception {
        // White to move with a 60-second base against a bare king; 61 seconds run White out, which
        // is scored as a draw rather than a loss.
        savedGame("LOCAL", BARE_BLACK_KING, 60000);
        MainActivity a = Ui.main().get();
        start(a);
        clockPasses(61000);
        assertEquals("Draw • flag fall, opponent has bare king", a.status.getText().toString());
        assertTrue(savedPgn(a).contains("[Result \"1/2-1/2\"]"));
    }

    /** Job 4: a custom clock refuses out-of-range entries; a human/engine preset gives each side its own clock, the engine plays on it. */
    @Test public void customClockAndHumanEnginePreset() throws Exception {
        MainActivity a = Ui.main().get();
        time(a, "1.5 s/move", "Custom minutes + increment");
        View d = Ui.dialog().getWindow().getDecorView();
        EditText minutes = (EditText) after(d, "Minutes (1–120)"), increment = (EditText) after(d, "Increment seconds (0–60)");
        // 121 is above the 1–120 minutes range, so the dialog stays open with the range as the
        // field's error.
        minutes.setText("121"); Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ui.dialog().isShowing()); assertEquals("1–120", String.valueOf(minutes.getError()));
        // With minutes valid, 61 seconds is above the 0–60 increment range and is refused the same
        // way.
        minutes.setText("2"); increment.setText("61"); Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ui.dialog().isShowing()); assertEquals("0–60", String.valueOf(increment.getError()));
        increment.setText("1"); Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Ui.dialog().isShowing());
        assertTrue(shows(a, "2+1") && shows(a, "Game clocks • 2 min + 1 sec"));

        mode(a, "Local play", "Human White vs engine");
        time(a, "2+1", "Human 10+5  •  Engine 1+0");
        // The human's White clock starts at 10:00 and the engine's Black clock at 1:00, shown as H
        // 10+5 / E 1+0.
        assertTrue(shows(a, "H 10+5 / E 1+0") && shows(a, "10:00") && shows(a, "1:00"));
        start(a);
        Ui.play(a, "e2e4");
        waitPlies(a, 2, 30000);
        // The human's 5-second increment on 10:00 gives 10:05.
        assertTrue("the human's increment is added", shows(a, "10:05"));
        // With White to move and 10:05 (605 seconds) left, 606 seconds run White out, so Black
        // wins.
        clockPasses(606000);
        assertEquals("Black wins on time", a.status.getText().toString());
        String pgn = savedPgn(a);
        // Unequal clocks leave TimeControl as "?" and record each side's own control in its own
        // tag: 600+5 and 60+0.
        assertTrue(pgn, pgn.contains("[TimeControl \"?\"]") && pgn.contains("[PEWWhiteTimeControl \"600+5\"]") && pgn.contains("[PEWBlackTimeControl \"60+0\"]"));
    }

    /** Job 9: the engine's options on the Strength and UCI tabs; a bad value keeps the dialog; Defaults; a saved value reaches the engine. */
    @Test public void engineSettingsSavedForWhiteReachTheEngine() throws Exception {
        // A log path in a new temp folder, so the file exists only if the engine writes it.
        File log = new File(Files.createTempDirectory("uci").toFile(), "white.log");
        MainActivity a = Ui.main().get();
        Ui.tap(a, "Settings"); Ui.choose("Engine settings"); Ui.choose("White • Stockfish ChessDB R1");
        Ui.waitFor("settings dialog", 30000, () -> "White engine settings".contentEquals(shadowOf(Ui.dialog()).getTitle()));
        View d = Ui.dialog().getWindow().getDecorView();
        assertTrue(Ui.find(d, "Skill Level") != null && Ui.find(d, "Target Elo") != null && Ui.find(d, "Limit strength (Elo)") != null);
        Ui.tapInDialog("UCI options");
        // Switching to the UCI tab removes the Strength tab's fields from the dialog.
        assertTrue(Ui.find(d, "Skill Level") == null);
        EditText threads = (EditText) after(d, "Threads (1–1024)"), debugLog = (EditText) after(d, "Debug Log File");
        // Threads 0 is below its 1–1024 range, so the positive button keeps the dialog open with
        // the field's error.
        threads.setText("0"); Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ui.dialog().isShowing()); assertEquals("Invalid value for Threads", String.valueOf(threads.getError()));
        // The neutral button restores defaults, putting Threads back to 1.
        Ui.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("1", threads.getText().toString());
        debugLog.setText(log.getPath()); Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Ui.dialog().isShowing());
        // With the human on Black, White's engine moves first, so it starts without any human move
        // and uses the saved log option.
        mode(a, "Local play", "Human Black vs engine");
        // The engine writes its log through a buffer: wait until the search command shows in it.
        Ui.waitFor("the engine to log its input once the option is set", 30000, () -> {
            // Reading can fail while the engine writes; that counts as not yet and the poll
            // continues.
            try { return log.isFile() && Ui.read(log).contains("go movetime"); }
            catch (java.io.IOException e) { return false; } });
    }
}
