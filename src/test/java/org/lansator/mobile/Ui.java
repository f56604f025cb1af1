/*
 * Test helpers that act as a user on Robolectric screens. They build MainActivity with the
 * built-in engine installed and search the view tree by text or by type. They also tap views,
 * dialog buttons and list items, play board moves by touch, and read the clipboard and files.
 * Every action ends with idle, which runs the main looper's queued work so that its effects are
 * visible to the next assertion. waitFor adds polling for work that other threads finish.
 */
package org.lansator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.lansator.mobile.stubs.Host;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on a screen: start it, find and tap views, answer dialogs, play moves on the board, read what was copied or saved, wait. */
final class Ui {
    private Ui() {}

    static ActivityController<MainActivity> main() throws Exception {
        // Must run before the activity is built so that an engine is in place. setup drives the
        // activity through create, start and resume until it is visible.
        Host.installBuiltinEngine();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The first visible view under root whose text equals text (a button, a label). */
    static TextView find(View root, String text) {
        // Searches depth first, parent before children, so the earliest match in child order wins.
        // The text must match exactly and the view must be shown.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view under root of the type (a board, a list, an editor), shown or not; null if there is none. */
    static <T extends View> T find(View root, Class<T> type) {
        // Visibility is not checked here, unlike the search by text.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of the type on the activity's screen; fails when there is none. */
    static <T extends View> T view(Activity activity, Class<T> type) {
        T found = find(activity.getWindow().getDecorView(), type);
        if (found == null) throw new AssertionError("No " + type.getSimpleName());
        return found;
    }

    /** Every shown TextView under root whose text starts with prefix, in layout order. */
    static List<TextView> texts(View root, String prefix) {
        List<TextView> found = new ArrayList<>();
        // An empty prefix collects every shown TextView, parents before their children.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(prefix)) found.add((TextView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i), prefix));
        return found;
    }

    static List<TextView> texts(Activity activity, String prefix) { return texts(activity.getWindow().getDecorView(), prefix); }

    /** The text of the first shown view whose text starts with prefix (a status line). */
    static String text(Activity activity, String prefix) {
        List<TextView> found = texts(activity, prefix);
        if (found.isEmpty()) throw new AssertionError("No view starts with " + prefix);
        return found.get(0).getText().toString();
    }

    static void tap(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick(); idle();
    }

    /**
     * Idling first lets a dialog that a click posted be created before it is looked up.
     */
    static AlertDialog dialog() { idle(); return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** The message of the dialog on top. */
    static String message() { return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString(); }

    /** The first text field of the dialog. */
    static EditText input(AlertDialog dialog) { return find(dialog.getWindow().getDecorView(), EditText.class); }

    /** The items of the list dialog on top. */
    static List<String> items() { return items(dialog().getListView()); }

    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    /** Taps a list item of the dialog on top. */
    static void choose(String item) {
        ListView list = dialog().getListView();
        // Matches the whole item text and clicks the item by its position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(item)) { shadowOf(list).performItemClick(i); idle(); return; }
        throw new AssertionError("No dialog item " + item);
    }

    /** Taps a button of the dialog on top: AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    static void press(int which) { dialog().getButton(which).performClick(); idle(); }

    /** Taps a view inside the dialog on top by its text. */
    static void tapInDialog(String text) {
        TextView view = find(dialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No dialog view shows " + text);
        view.performClick(); idle();
    }

    /** The centre of a square of the main screen's board where it is shown, turned when the board is flipped. */
    static float[] centre(MainActivity main, String square) {
        float size = main.board.getHeight() / 8f;
        // Worked example: a board 800 high gives a size of 100. Index 10 lands at (250, 150), and
        // when flipped it becomes 53 at (550, 650).
        int index = ChessPosition.index(square), shown = main.flipped ? 63 - index : index;
        // shown / 8 gives the row from the top, and shown % 8 the column from the left.
        return new float[] {(shown % 8 + .5f) * size, (shown / 8 + .5f) * size};
    }

    /** One finger event (MotionEvent.ACTION_DOWN, _MOVE or _UP) at a point of the view. */
    static void touch(View view, int action, float[] at) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        view.dispatchTouchEvent(event); event.recycle();
    }

    /** Plays moves such as "e2e4" on the main screen's board by tapping the two squares. */
    static void play(MainActivity main, String... moves) {
        // Before layout the height is 0, and every tap would land at (0, 0).
        if (main.board.getHeight() <= 0) throw new AssertionError("board not laid out");
        // Only the first four characters count: a fifth character is ignored, and a shorter move
        // throws.
        for (String move : moves) for (String square : new String[] {move.substring(0, 2), move.substring(2, 4)}) {
            touch(main.board, MotionEvent.ACTION_DOWN, centre(main, square));
            touch(main.board, MotionEvent.ACTION_UP, centre(main, square));
            // Idles after each square so the board has handled one tap before the next.
            idle();
        }
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Expects a clip to have been set; with none, getPrimaryClip returns null and this throws.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static String read(File file) throws IOException { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds; engines answer from their own threads. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that holds on the last pass still
        // succeeds.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            // The short sleep lets engine threads post their results before the next idle.
            Thread.sleep(20);
        }
    }
}
