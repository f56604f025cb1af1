package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansator.mobile.stubs.Host;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13 and 14: the Events menu — a two-engine match and a round-robin tournament. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Keeps engine games short: the engine's own testing option nodestime (saved through Engine
     * settings → UCI options) makes it count the app's fixed move time in nodes, not milliseconds.
     */
    private static void nodesForTime(MainActivity a, String side, String engine) throws Exception {
        Ui.tap(a, "Settings"); Ui.choose("Engine settings"); Ui.choose(side + " • " + engine);
        String title = side + " engine settings";
        Ui.waitFor(title, 30000, () -> title.contentEquals(shadowOf(Ui.dialog()).getTitle()));
        Ui.tapInDialog("UCI options");
        View label = Ui.find(Ui.dialog().getWindow().getDecorView(), "nodestime (0–10000)");
        ViewGroup panel = (ViewGroup) label.getParent();
        ((EditText) panel.getChildAt(panel.indexOfChild(label) + 1)).setText("1");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The first shown view whose text starts with prefix. */
    private static String shown(View root, String prefix) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(prefix))
            return ((TextView) root).getText().toString();
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            String found = shown(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    private static EditText editor(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editor(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    private static File[] records(MainActivity a) {
        File[] files = new File(a.getFilesDir(), "pgn").listFiles((dir, name) -> name.endsWith(".pgn"));
        if (files == null) return new File[0];
        Arrays.sort(files); return files;
    }

    private static String tag(String pgn, String name) {
        Matcher m = Pattern.compile("\\[" + name + " \"([^\"]*)\"\\]").matcher(pgn); return m.find() ? m.group(1) : null;
    }

    /** The user waits: delayed steps of the app (the next match game after 1.8 s) come due. */
    private static void userWaits(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private static final String BUILTIN = "Stockfish ChessDB R1", OEX = "Example OEX (example)";

    /** Job 13: a two-game match plays both games, swaps colours, starts game 2 by itself, shows the score, ends. */
    @Test public void twoEngineMatchPlaysBothGamesWithColoursSwapped() throws Exception {
        Host.installOexEngine("org.example.oex", "Example OEX", "libexample.so");
        MainActivity a = Ui.main().get();
        View root = a.getWindow().getDecorView();
        Ui.tap(a, "Local play"); Ui.choose("Engine vs Engine");
        Ui.tap(a, "1.5 s/move"); Ui.choose("Fixed 1 seconds/move");
        Ui.tap(a, "Engines / Import"); Ui.choose("Select Black engine"); Ui.choose(OEX);
        nodesForTime(a, "White", BUILTIN); nodesForTime(a, "Black", OEX);

        Ui.tap(a, "Events"); Ui.choose("Two-engine match");
        editor(Ui.dialog().getWindow().getDecorView()).setText("2");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Game 1/2 • " + BUILTIN + " 0–0 " + OEX + " • draws 0", shown(root, "Game "));
        Ui.tap(a, "Start");
        Ui.waitFor("game 1 saved", 120000, () -> records(a).length == 1);
        String first = read(records(a)[0]);
        assertEquals(Arrays.asList(BUILTIN, OEX, "1"), Arrays.asList(tag(first, "White"), tag(first, "Black"), tag(first, "Round")));
        userWaits(2000);
        Ui.waitFor("game 2 saved", 120000, () -> records(a).length == 2);
        String second = read(records(a)[1]);
        assertEquals(Arrays.asList(OEX, BUILTIN, "2"), Arrays.asList(tag(second, "White"), tag(second, "Black"), tag(second, "Round")));
        // The score counts for the engine, whatever colour it had.
        int builtin = 0, oex = 0, draws = 0;
        for (String[] g : new String[][] {{tag(first, "Result"), BUILTIN}, {tag(second, "Result"), OEX}})
            if (g[0].equals("1/2-1/2")) draws++; else if (g[0].equals("1-0") == g[1].equals(BUILTIN)) builtin++; else oex++;
        assertEquals(2, builtin + oex + draws);
        assertEquals("Game 2/2 • " + BUILTIN + " " + builtin + "–" + oex + " " + OEX + " • draws " + draws + " • finished", shown(root, "Game "));

        Ui.tap(a, "Events");
        assertEquals("Engine match", String.valueOf(shadowOf(Ui.dialog()).getTitle()));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, shown(root, "Game "));
        assertEquals("White to move • paused", a.status.getText().toString());
        Ui.tap(a, "Events");
        assertEquals("Matches & tournaments", String.valueOf(shadowOf(Ui.dialog()).getTitle()));
    }
}
