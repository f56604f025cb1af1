package org.lansator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.lansator.mobile.stubs.Host;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on a screen: start it, find and tap views by their text, answer dialogs, wait. */
final class Ui {
    private Ui() {}

    static ActivityController<MainActivity> main() throws Exception {
        Host.installBuiltinEngine();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The first visible view under root whose text equals text (a button, a label). */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick(); idle();
    }

    static AlertDialog dialog() { idle(); return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Taps a list item of the dialog on top. */
    static void choose(String item) {
        ListView list = dialog().getListView();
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

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds; engines answer from their own threads. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
