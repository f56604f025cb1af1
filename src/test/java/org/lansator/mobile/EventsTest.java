/*
 * Plays real engine games through the Events menu: a two-game match between the built-in engine
 * and a stub OEX engine, and a three-engine round robin. Both tests set a fixed one-second move
 * time and use nodesForTime so each engine reads that time as nodes, which keeps the games short.
 * They then poll the app's pgn folder for saved games and compare the PGN tags with the on-screen
 * score or standings. userWaits advances the main looper so that the app's delayed start of the
 * next game fires, because the simulated clock does not move by itself. The round robin also
 * checks Pause, End, the engines restored afterwards, PGN export and the last results.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lansator.mobile.stubs.FolderDocumentsProvider;
import org.lansator.mobile.stubs.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: the Events menu — a two-engine match and a round-robin tournament. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Keeps engine games short: the engine's own testing option nodestime (saved through Engine
     * settings → UCI options) makes it count the app's fixed move time in nodes, not milliseconds.
     */
    private static void nodesForTime(MainActivity a, String side, String engine) throws Exception {
        // Engine settings are kept per side and per engine, so side and engine must name the pair
        // that will actually play on that side.
        Ui.tap(a, "Settings"); Ui.choose("Engine settings"); Ui.choose(side + " • " + engine);
        String title = side + " engine settings";
        // Waits up to 30 s until the shown dialog is the settings dialog itself before touching
        // it.
        Ui.waitFor(title, 30000, () -> title.contentEquals(shadowOf(Ui.dialog()).getTitle()));
        Ui.tapInDialog("UCI options");
        View label = Ui.find(Ui.dialog().getWindow().getDecorView(), "nodestime (0–10000)");
        // The option's input sits in the same panel as its label, directly after it; the lookup
        // below goes by that position and breaks if the layout puts anything between them.
        ViewGroup panel = (ViewGroup) label.getParent();
        ((EditText) panel.getChildAt(panel.indexOfChild(label) + 1)).setText("1");
        // The positive button saves the edited options.
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The text of the first shown view whose text starts with prefix, or null. */
    private static String shown(View root, String prefix) {
        List<TextView> found = Ui.texts(root, prefix);
        return found.isEmpty() ? null : found.get(0).getText().toString();
    }

    private static File[] records(MainActivity a) {
        // Only .pgn names count; any other file in the folder is ignored.
        File[] files = new File(a.getFilesDir(), "pgn").listFiles((dir, name) -> name.endsWith(".pgn"));
        // listFiles gives null while the folder does not exist yet, that is before any game is
        // saved; returning an empty array lets waitFor poll from the start.
        if (files == null) return new File[0];
        // The tests take index 0 as the first saved game, which holds only while the file names
        // sort in save order.
        Arrays.sort(files); return files;
    }

    private static String tag(String pgn, String name) {
        // Returns the value of the first tag with this name, e.g. tag(pgn, "Round") gives "1" for
        // [Round "1"], or null if the tag is absent. The name goes into the regex unescaped, so it
        // must be plain letters.
        Matcher m = Pattern.compile("\\[" + name + " \"([^\"]*)\"\\]").matcher(pgn); return m.find() ? m.group(1) : null;
    }

    /** The user waits: delayed steps of the app (the next match game after 1.8 s) come due. */
    private static void userWaits(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private static final String BUILTIN = "Stockfish ChessDB R1", OEX = "Example OEX (example)", ALPHA = "Alpha (alpha)", BETA = "Beta (beta)";
    /**
     * A fresh folder per test, used as the document provider's root for the export.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Job 13: a two-game match plays both games, swaps colours, starts game 2 by itself, shows the score, ends. */
    @Test public void twoEngineMatchPlaysBothGamesWithColoursSwapped() throws Exception {
        Host.installOexEngine("org.example.oex", "Example OEX", "libexample.so");
        MainActivity a = Ui.main().get();
        View root = a.getWindow().getDecorView();
        Ui.tap(a, "Local play"); Ui.choose("Engine vs Engine");
        // The button shows the current time control, so its label must match the default before it
        // can be changed.
        Ui.tap(a, "1.5 s/move"); Ui.choose("Fixed 1 seconds/move");
        // Black gets the OEX engine; White keeps the built-in one.
        Ui.tap(a, "Engines / Import"); Ui.choose("Select Black engine"); Ui.choose(OEX);
        nodesForTime(a, "White", BUILTIN); nodesForTime(a, "Black", OEX);

        Ui.tap(a, "Events"); Ui.choose("Two-engine match");
        // The number of games typed into the match dialog.
        Ui.input(Ui.dialog()).setText("2");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // Before Start, the score line shows game 1 of 2 with nothing scored.
        assertEquals("Game 1/2 • " + BUILTIN + " 0–0 " + OEX + " • draws 0", shown(root, "Game "));
        Ui.tap(a, "Start");
        // An engine game gets up to two minutes to finish and be saved.
        Ui.waitFor("game 1 saved", 120000, () -> records(a).length == 1);
        String first = Ui.read(records(a)[0]);
        assertEquals(Arrays.asList(BUILTIN, OEX, "1"), Arrays.asList(tag(first, "White"), tag(first, "Black"), tag(first, "Round")));
        // Two seconds of looper time passes the app's 1.8 s delay, so game 2 starts without a tap.
        userWaits(2000);
        Ui.waitFor("game 2 saved", 120000, () -> records(a).length == 2);
        String second = Ui.read(records(a)[1]);
        // Game 2 swaps the colours and is recorded as round 2.
        assertEquals(Arrays.asList(OEX, BUILTIN, "2"), Arrays.asList(tag(second, "White"), tag(second, "Black"), tag(second, "Round")));
        // The score counts for the engine, whatever colour it had.
        int builtin = 0, oex = 0, draws = 0;
        // Each pair is a result and the engine that played White. A decisive result counts for the
        // built-in engine when "White won" equals "built-in was White". For example, game 2 ending
        // 0-1 with OEX as White gives false == false, so builtin goes up by one.
        for (String[] g : new String[][] {{tag(first, "Result"), BUILTIN}, {tag(second, "Result"), OEX}})
            if (g[0].equals("1/2-1/2")) draws++; else if (g[0].equals("1-0") == g[1].equals(BUILTIN)) builtin++; else oex++;
        assertEquals(2, builtin + oex + draws);
        // The line keeps the last game number and adds "finished" once both games are over.
        assertEquals("Game 2/2 • " + BUILTIN + " " + builtin + "–" + oex + " " + OEX + " • draws " + draws + " • finished", shown(root, "Game "));

        Ui.tap(a, "Events");
        // While a match exists, Events opens the match dialog instead of the menu.
        assertEquals("Engine match", String.valueOf(shadowOf(Ui.dialog()).getTitle()));
        // Confirming ends the match: the score line goes away and the board is left paused.
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, shown(root, "Game "));
        assertEquals("White to move • paused", a.status.getText().toString());
        Ui.tap(a, "Events");
        // With no match left, Events shows the menu again.
        assertEquals("Matches & tournaments", String.valueOf(shadowOf(Ui.dialog()).getTitle()));
    }

    private static String dialogText(String prefix) { return shown(Ui.dialog().getWindow().getDecorView(), prefix); }

    /** Job 14: a three-engine round robin: standings after a game, Pause, End (engines restored), export, last results. */
    @Test public void roundRobinStandingsPauseEndExportAndLastResults() throws Exception {
        Host.installOexEngine("org.example.alpha", "Alpha", "libalpha.so");
        Host.installOexEngine("org.example.beta", "Beta", "libbeta.so");
        FolderDocumentsProvider.install(temp.newFolder("storage"));
        MainActivity a = Ui.main().get();
        View root = a.getWindow().getDecorView();
        Ui.tap(a, "1.5 s/move"); Ui.choose("Fixed 1 seconds/move");
        Ui.tap(a, "Engines / Import"); Ui.choose("Select White engine"); Ui.choose(ALPHA);
        Ui.tap(a, "Engines / Import"); Ui.choose("Select Black engine"); Ui.choose(BETA);
        // Each player starts from its saved settings for the side it has now: game 1 is Beta (W) v Alpha (B).
        nodesForTime(a, "White", ALPHA); nodesForTime(a, "Black", BETA);

        Ui.tap(a, "Events"); Ui.choose("New round-robin tournament");
        // Picks the built-in engine as the third player beside Alpha and Beta. Three engines
        // meeting each other twice with colours swapped gives 3 × 2 = 6 games.
        Ui.choose(BUILTIN); Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("6 games • equal colours", dialogText("6 games"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // The text before the first blank line is the header: completed count and next pairing.
        // Game 1 gives White to Beta, so nodesForTime's per-side settings apply to the swapped
        // players.
        assertEquals("PEW Round Robin\n0 / 6 completed games\nGame 1: " + BETA + " (W) vs " + ALPHA + " (B)", dialogText("PEW Round Robin").split("\n\n")[0]);
        Ui.tapInDialog("Start / resume");
        Ui.waitFor("game 1 saved", 120000, () -> records(a).length == 1);
        String game1 = Ui.read(records(a)[0]);
        assertEquals(Arrays.asList(BETA, ALPHA, "1", "PEW Round Robin"), Arrays.asList(tag(game1, "White"), tag(game1, "Black"), tag(game1, "Round"), tag(game1, "Event")));
        String result = tag(game1, "Result");
        // For a draw these two names mean nothing, but the table is then null and never checked.
        String winner = result.equals("0-1") ? ALPHA : BETA, loser = result.equals("0-1") ? BETA : ALPHA;
        // Expected standings after a decisive game 1: the winner on 1 point, the loser on 0 with
        // BH 1.0, and the built-in engine not yet played. A draw skips the check, since its table
        // would differ.
        String table = result.equals("1/2-1/2") ? null
                : "1. " + winner + "   1.0 pts\n   P 1   W 1   D 0   L 0   SB 0.00   BH 0.0\n"
                + "2. " + loser + "   0.0 pts\n   P 1   W 0   D 0   L 1   SB 0.00   BH 1.0\n"
                + "3. " + BUILTIN + "   0.0 pts\n   P 0   W 0   D 0   L 0   SB 0.00   BH 0.0\n";

        // Lets the delay before the next game pass so game 2 begins.
        userWaits(2000);
        // The status ends in "• thinking" once an engine is searching in game 2.
        Ui.waitFor("game 2 under way", 60000, () -> a.status.getText().toString().endsWith("• thinking"));
        // The banner reads game 2 of 6 with one game completed.
        assertTrue(shown(root, "Tournament • "), shown(root, "Tournament • ").startsWith("Tournament • 2/6 • 1 completed • "));
        Ui.tap(a, "Events");
        String standings = dialogText("PEW Round Robin");
        assertTrue(standings, standings.startsWith("PEW Round Robin\n1 / 6 completed games\nGame 2: " + BETA + " (W) vs " + BUILTIN + " (B)"));
        if (table != null) assertTrue(standings, standings.endsWith("Rank • Engine • Points\n" + table));
        Ui.tapInDialog("Pause tournament");
        assertTrue(a.status.getText().toString(), a.status.getText().toString().endsWith("• paused"));
        // The turn label's text changes as plies are played, so it serves as a marker of progress.
        String plies = a.turnLabel.getText().toString();
        // 1.5 s of real time plus draining the looper: a paused game must not move in that time.
        Thread.sleep(1500); Ui.idle();
        assertEquals(plies, a.turnLabel.getText().toString());
        Ui.tapInDialog("Start / resume");
        // After resuming, the marker must change again.
        Ui.waitFor("resumed play", 60000, () -> !plies.equals(a.turnLabel.getText().toString()));

        // End asks for confirmation, and the positive button confirms it.
        Ui.tap(a, "Events"); Ui.tapInDialog("End tournament"); Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, shown(root, "Tournament • "));
        // Ending restores the engines chosen before the tournament, even though game 2 was Beta
        // against the built-in engine.
        assertEquals("WHITE ♔  •  " + ALPHA + " ▾", shown(root, "WHITE ♔"));
        assertEquals("BLACK ♚  •  " + BETA + " ▾", shown(root, "BLACK ♚"));

        Ui.tap(a, "Events"); Ui.choose("Last tournament results");
        // The last results keep the one completed game; with no next game, the standings follow
        // the count directly.
        assertTrue(dialogText("PEW Round Robin").startsWith("PEW Round Robin\n1 / 6 completed games\n\nRank"));
        Ui.tapInDialog("Export tournament PGN");
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        // The stub provider answers the create-document request with a file named tournament.pgn.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, FolderDocumentsProvider.createdDocument("tournament.pgn")); Ui.idle();
        // The export holds only the completed game, byte for byte the same as its saved record.
        assertEquals(game1, Ui.read(FolderDocumentsProvider.file("tournament.pgn")));
        assertEquals("1 tournament games exported", ShadowToast.getTextOfLatestToast());
    }
}
