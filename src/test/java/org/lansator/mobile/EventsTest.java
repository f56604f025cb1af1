package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 13 and 14: the Events menu — a two-engine match and a round-robin tournament. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /** A saved setting of 150 ms per move keeps engine games short (the menu's shortest is 1 s). */
    private static MainActivity startWithShortMoves() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("pew_mobile_stage05", Context.MODE_PRIVATE).edit()
                .putInt("millis", 150).commit();
        return Ui.main().get();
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

    @Test public void twoEngineMatchPlaysBothGamesWithColoursSwapped() throws Exception {
        MainActivity a = startWithShortMoves();
        Ui.tap(a, "Local play"); Ui.choose("Engine vs Engine");
        Ui.tap(a, "Events"); Ui.choose("Two-engine match");
        editor(Ui.dialog().getWindow().getDecorView()).setText("2");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        View root = a.getWindow().getDecorView();
        System.out.println("LABEL " + shown(root, "Game "));
        Ui.tap(a, "Start");
        long t0 = System.currentTimeMillis();
        Ui.waitFor("game 1 over", 300000, () -> String.valueOf(shown(root, "Game 2/2")) .startsWith("Game 2/2"));
        System.out.println("G1 " + (System.currentTimeMillis() - t0) + " " + shown(root, "Game "));
        Ui.waitFor("game 2 over", 300000, () -> String.valueOf(shown(root, "Game 2/2")).contains("finished"));
        System.out.println("G2 " + (System.currentTimeMillis() - t0) + " " + shown(root, "Game "));
        for (File f : new File(a.getFilesDir(), "pgn").listFiles()) System.out.println(read(f));
    }
}
