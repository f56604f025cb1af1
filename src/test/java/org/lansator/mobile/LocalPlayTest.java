/*
 * Drives the main screen as a player would. Moves are made by tap (Ui.play) or drag, and the test
 * exercises the promotion dialog, undo, rotate, new game, resign, review navigation, the
 * move-detail toggle and the board colour setting. Drawing is checked through what ShadowCanvas
 * records: paint draws the board once into a fresh canvas, and rectColours and the line history
 * are read from that record. Some tests recreate the activity or build a new one after stop, to
 * show that moves, orientation and chosen colours survive.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/** The main screen played by hand: board touches, buttons, dialogs, restarts. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayTest {

    // ---- what a finger does on the board ----

    /** Presses the piece, slides it across and lets go on the target. */
    private static void drag(MainActivity activity, String move) {
        // A move is written like "e2e4": characters 0–1 are the from square and 2–3 the to square,
        // turned into centres in board coordinates.
        float[] from = Ui.centre(activity, move.substring(0, 2)), to = Ui.centre(activity, move.substring(2, 4));
        Ui.touch(activity.board, MotionEvent.ACTION_DOWN, from);
        // A move to the midpoint, then onto the target, as a real slide would report it.
        Ui.touch(activity.board, MotionEvent.ACTION_MOVE, new float[] {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2});
        Ui.touch(activity.board, MotionEvent.ACTION_MOVE, to);
        Ui.touch(activity.board, MotionEvent.ACTION_UP, to);
        // Drains the main looper so the move's effects show before the checks.
        Ui.idle();
    }

    private static String notation(MainActivity activity) { return activity.notation.getText().toString(); }

    /** What the board paints, as Robolectric's canvas records it. */
    private static ShadowCanvas paint(MainActivity activity) {
        // Drawing into a canvas the board's size records every drawing call for later reads.
        Canvas canvas = new Canvas(Bitmap.createBitmap(activity.board.getWidth(), activity.board.getHeight(), Bitmap.Config.ARGB_8888));
        activity.board.draw(canvas);
        return shadowOf(canvas);
    }

    private static List<Integer> rectColours(ShadowCanvas canvas) {
        List<Integer> colours = new ArrayList<>();
        // The fill colour of each rectangle in draw order, e.g. board squares and the eval bar.
        for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) colours.add(canvas.getDrawnRect(i).paint.getColor());
        return colours;
    }

    /**
     * Runs the lifecycle down to destroy, then drains anything the shutdown queued before the test
     * ends.
     */
    private static void stop(ActivityController<MainActivity> controller) { controller.pause().stop().destroy(); Ui.idle(); }

    // ---- job 1 ----

    @Test public void localGameByTapAndDragWithPromotionUndoRotateRestartAndNewGame() throws Exception {
        ActivityController<MainActivity> controller = Ui.main();
        MainActivity activity = controller.get();
        Ui.play(activity, "e2e4");
        drag(activity, "d7d5");
        // The move list pairs both moves after the move number, separated by two spaces.
        assertEquals("1. e4  d5", notation(activity));
        // This leaves White's pawn on b7, able to take the rook on a8.
        Ui.play(activity, "e4d5", "c7c6", "d5c6", "g8f6", "c6b7", "b8d7");
        Ui.tap(activity, "Rotate");
        assertTrue(activity.turnLabel.getText().toString().startsWith("BLACK SIDE"));
        // On the turned board the same squares sit elsewhere; the pawn still takes the rook.
        Ui.play(activity, "b7a8");
        // A pawn move onto the last rank asks which piece to promote to.
        assertEquals("Promote pawn", shadowOf(Ui.dialog()).getTitle());
        Ui.choose("Knight");
        assertTrue(notation(activity), notation(activity).endsWith("5. bxa8=N"));
        // After White's fifth move it is Black to move.
        assertEquals("Black to move", activity.status.getText().toString());
        Ui.tap(activity, "Undo");
        // Undo takes back only the promotion move, so it is White to move again.
        assertTrue(notation(activity), notation(activity).endsWith("4. cxb7  Nbd7"));
        assertEquals("White to move", activity.status.getText().toString());

        // Recreating the activity keeps both the moves and the turned board.
        controller.recreate(); Ui.idle();
        activity = controller.get();
        assertTrue(notation(activity), notation(activity).endsWith("4. cxb7  Nbd7"));
        assertTrue(activity.turnLabel.getText().toString().startsWith("BLACK SIDE"));
        Ui.play(activity, "b7a8");
        Ui.choose("Queen");
        assertTrue(notation(activity), notation(activity).endsWith("5. bxa8=Q"));

        Ui.tap(activity, "New game");
        assertEquals("New game", shadowOf(Ui.dialog()).getTitle());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // A confirmed New game clears the moves.
        assertEquals("No moves yet", notation(activity));
        assertEquals("White to move", activity.status.getText().toString());
        stop(controller);
    }

    // ---- job 5 ----

    @Test public void resignInHumanWhiteSavesTheResult() throws Exception {
        ActivityController<MainActivity> controller = Ui.main();
        MainActivity activity = controller.get();
        Ui.tap(activity, "Local play");
        Ui.choose("Human White vs engine");
        Ui.play(activity, "e2e4");
        Ui.tap(activity, "Resign");
        assertEquals("Resign as White?", shadowOf(Ui.dialog()).getTitle());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // The status names the winner and the reason.
        assertEquals("Black wins • White resigned", activity.status.getText().toString());
        File[] saved = new File(activity.getFilesDir(), "pgn").listFiles((dir, name) -> name.endsWith(".pgn"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        String pgn = Ui.read(saved[0]);
        // The saved PGN holds the players, the result and termination tags, and movetext ending in
        // the result.
        assertTrue(pgn, pgn.contains("[White \"Human\"]") && pgn.contains("[Result \"0-1\"]")
            && pgn.contains("[Termination \"Black wins • White resigned\"]") && pgn.contains("\n1. e4 0-1"));
        // Resign is disabled once the game has ended.
        assertFalse(Ui.find(activity.getWindow().getDecorView(), "Resign").isEnabled());
        stop(controller);
    }

    // ---- job 6 ----

    @Test public void reviewStepsTapsMovesTogglesDetailsAndCopies() throws Exception {
        ActivityController<MainActivity> controller = Ui.main();
        MainActivity activity = controller.get();
        Ui.tap(activity, "Local play");
        Ui.choose("Human White vs engine");
        Ui.play(activity, "e2e4");
        MainActivity shown = activity;
        // Waits up to 20 s for the engine's reply to arrive as ply 2; shown exists because the
        // lambda needs an effectively final variable.
        Ui.waitFor("the engine's reply", 20000, () -> shown.turnLabel.getText().toString().contains("2 plies"));
        // The reply carries its eval, depth and time, e.g. "1. e4  e5 +0.31 d14 1.5s".
        Matcher details = Pattern.compile("^1\\. e4  (\\S+) ([+-]?[0-9.]+|#-?\\d+) d\\d+ \\d+\\.\\ds$").matcher(notation(activity));
        assertTrue(notation(activity), details.matches());
        // The reply in SAN, and an eval that is either a signed decimal or a mate form like "#-3";
        // depth and a time with one decimal place follow.
        String reply = details.group(1), eval = details.group(2);
        View box = Ui.find(activity.getWindow().getDecorView(), "Inline eval / depth / time");
        box.performClick(); Ui.idle();
        // Turning the box off drops the details, leaving only the moves.
        assertEquals("1. e4  " + reply, notation(activity));

        // Live: the reply's arrow is drawn and the bar shows its eval, not the neutral grey of no eval.
        ShadowCanvas live = paint(activity);
        // At least one line drawn for the reply's arrow.
        assertTrue(live.getLinePaintHistoryCount() > 0);
        assertFalse(rectColours(live).contains(0xff56686c));
        Ui.tap(activity, "◀ Back");
        assertTrue(activity.turnLabel.getText().toString().startsWith("REVIEW 1/2"));
        // Ply 1 is a human move: the arrow runs up the e-file from e2 and the bar has no eval.
        ShadowCanvas first = paint(activity);
        // The arrow for 1. e4 starts at the centre of e2: file e is column 4, so 4.5 squares
        // across, and rank 2 is row 6 from the top with White at the bottom, so 6.5 down. An 800
        // px board gives (450, 650), checked within 0.5 px.
        float square = activity.board.getHeight() / 8f;
        ShadowCanvas.LinePaintHistoryEvent arrow = first.getDrawnLine(0);
        assertEquals(4.5f * square, arrow.startX, 0.5f);
        assertEquals(6.5f * square, arrow.startY, 0.5f);
        // A smaller stopY means the arrow points up the board, towards rank 4.
        assertTrue(arrow.stopY < arrow.startY);
        assertTrue(rectColours(first).contains(0xff56686c));
        Ui.tap(activity, "Next ▶");
        // Next ▶ from the last reviewed ply returns to live play.
        assertTrue(activity.turnLabel.getText().toString().startsWith("WHITE SIDE"));

        // A tap on "e4" in the move list goes back to ply 1; "Go live" returns.
        // Robolectric lays text out without real glyph widths, so the tap goes to the span under "e4".
        Spanned moves = (Spanned) activity.notation.getText();
        // The first span over e4's first character is the one clicked.
        int offset = notation(activity).indexOf("e4");
        moves.getSpans(offset, offset + 1, ClickableSpan.class)[0].onClick(activity.notation);
        Ui.idle();
        assertTrue(activity.turnLabel.getText().toString().startsWith("REVIEW 1/2"));
        Ui.tap(activity, "Go live");
        assertTrue(activity.turnLabel.getText().toString().startsWith("WHITE SIDE"));

        Ui.tap(activity, "Copy");
        // Copy gives the plain moves with single spaces and no details.
        assertEquals("1. e4 " + reply, Ui.clipboard());
        // The eval comes back on with the details.
        box.performClick(); Ui.idle();
        assertTrue(notation(activity).contains(reply + " " + eval + " d"));
        stop(controller);
    }

    // ---- job 7 ----

    @Test public void boardColoursChosenInSettingsStayAfterRestart() throws Exception {
        ActivityController<MainActivity> controller = Ui.main();
        MainActivity activity = controller.get();
        // Teal is the palette before any choice is made.
        assertTrue(rectColours(paint(activity)).contains(BoardPalette.TEAL.light));
        Ui.tap(activity, "Settings");
        Ui.choose("Board colours");
        ((View) Ui.find(Ui.dialog().getWindow().getDecorView(), BoardPalette.WOOD.label).getParent()).performClick(); Ui.idle();
        // Clicking the row that holds the Wood label applies the palette at once, so the next
        // drawing uses its colours.
        List<Integer> colours = rectColours(paint(activity));
        assertTrue(colours.contains(BoardPalette.WOOD.light) && colours.contains(BoardPalette.WOOD.dark));
        assertFalse(colours.contains(BoardPalette.TEAL.light));
        stop(controller);

        controller = Ui.main();
        activity = controller.get();
        colours = rectColours(paint(activity));
        // After a full stop and a new activity, the board still uses Wood.
        assertTrue(colours.contains(BoardPalette.WOOD.light) && !colours.contains(BoardPalette.TEAL.light));
        Ui.tap(activity, "Settings");
        Ui.choose("Board colours");
        // A tick after the label marks the palette in use.
        assertNotNull(Ui.find(Ui.dialog().getWindow().getDecorView(), BoardPalette.WOOD.label + "  ✓"));
        stop(controller);
    }

    // ---- job 15 ----

    @Test public void piecesDrawnAndRuyLopezLabelledAndTagged() throws Exception {
        ActivityController<MainActivity> controller = Ui.main();
        MainActivity activity = controller.get();
        // Twelve piece bitmaps: six kinds in two colours, each with a real size.
        assertEquals(12, activity.board.pieces.size());
        for (Bitmap piece : activity.board.pieces.values()) assertTrue(piece.getWidth() > 0 && piece.getHeight() > 0);
        String drawn = paint(activity).getDescription();
        // Counts "Bitmap at" entries in the canvas record: 32 pieces in the start position. The -1
        // limit keeps trailing pieces of the split, so a last match is counted too.
        assertEquals(32, drawn.split("Bitmap at", -1).length - 1);
        Ui.play(activity, "e2e4", "e7e5", "g1f3", "b8c6", "f1b5");
        // After these moves the opening label shows the ECO code and name.
        assertNotNull(Ui.find(activity.getWindow().getDecorView(), "C60 (C60a) • Spanish (Ruy Lopez)"));
        Ui.tap(activity, "PGN");
        Ui.choose("Copy current PGN");
        String pgn = Ui.clipboard();
        // The copied PGN carries the ECO and Opening tags, and movetext ending in "*" for a game
        // still in play.
        assertTrue(pgn, pgn.contains("[ECO \"C60\"]\n[Opening \"Spanish (Ruy Lopez)\"]") && pgn.contains("1. e4 e5 2. Nf3 Nc6 3. Bb5 *"));
        stop(controller);
    }
}
