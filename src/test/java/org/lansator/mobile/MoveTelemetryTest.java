/*
 * Checks that per-move telemetry (eval, book flag, depth and time) survives two trips. The first
 * trip writes it into PGN comments through MatchRecord and reads it back through PgnReplay. The
 * second restores it from saved preferences when MainActivity restarts. The first test lines up
 * one telemetry entry per ply with four played moves. The second writes the preferences before
 * Ui.main builds the activity, so that order matters.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The per-move record of eval, book, depth and time: through a saved game and through a restart. */
@RunWith(RobolectricTestRunner.class)
public class MoveTelemetryTest {

    @Test public void evalsBookDepthAndTimeSurviveTheSavedPgnIntoReplay() throws Exception {
        ChessGame game = new ChessGame();
        for (String move : new String[] {"e2e4", "e7e5", "g1f3", "b8c6"}) assertTrue(game.play(move));
        // Entry i belongs to ply i: ply 0 has none, ply 1 is a book move taking 300, and plies 2
        // and 3 come from parsed engine lines.
        List<MoveTelemetry> played = Arrays.asList(MoveTelemetry.EMPTY,
            MoveTelemetry.fromBook(300, "BIN"),
            MoveTelemetry.fromSearch("Depth 18 • +0.35 (White) • 1,234 NPS", 1234),
            MoveTelemetry.fromSearch("Depth 9 • Mate -3 (White)", 2050));
        String pgn = MatchRecord.pgn(game, "Human", "Engine", "*", "", "-", "", null, "2026.01.01", played);
        // The eval is written without its plus sign.
        assertTrue(pgn, pgn.contains("[%eval 0.35]"));
        PgnReplay replay = PgnReplay.parse(PgnReader.single(pgn));
        assertEquals(Arrays.asList("e4", "e5", "Nf3", "Nc6"), replay.san);
        for (int ply = 0; ply < played.size(); ply++) {
            MoveTelemetry back = replay.telemetry.get(ply);
            assertEquals(played.get(ply).eval, back.eval);
            assertEquals(played.get(ply).book, back.book);
            assertEquals(played.get(ply).inline(), back.inline());
        }
        // Worked numbers: 300 shows as 0.3s, 1234 as 1.2s, and Depth 18 as d18.
        assertEquals(" [Book] 0.3s", replay.telemetry.get(1).inline());
        assertEquals(" +0.35 d18 1.2s", replay.telemetry.get(2).inline());
        assertEquals("#-3", replay.telemetry.get(3).eval);
    }

    /** Saved telemetry with more lines than saved moves: the extra line must not attach to the next move. */
    @Test public void restartRestoresOneEntryPerSavedMove() throws Exception {
        // The leading newline leaves e4 with an empty entry, while the third line has no move to
        // belong to and must be dropped on restore.
        RuntimeEnvironment.getApplication().getSharedPreferences("pew_mobile_stage05", Context.MODE_PRIVATE).edit()
            .putString("moves", "e2e4 e7e5")
            .putString("moveTelemetry", "\n{[%eval 0.35] depth 18 1.234s}\n{[%eval 9.99] depth 30 5.000s}")
            .commit();
        ActivityController<MainActivity> controller = Ui.main();
        MainActivity activity = controller.get();
        // Two spaces separate entries, and 1.234s is shown rounded to 1.2s.
        assertEquals("1. e4  e5 +0.35 d18 1.2s", activity.notation.getText().toString());
        // 2.Nf3 by hand: a human move shows nothing after it.
        Ui.play(activity, "g1f3");
        // Nf3 takes no telemetry, which shows that the extra 9.99 line was not kept for the next
        // move.
        assertEquals("1. e4  e5 +0.35 d18 1.2s  2. Nf3", activity.notation.getText().toString());
        controller.pause().stop().destroy();
    }
}
