/*
 * Drives the PGN menu of MainActivity through Robolectric. It covers finished games saved to the
 * internal pgn folder, copied to the clipboard, exported through a document picker and appended to
 * an automatic database file. FolderDocumentsProvider maps picker answers onto files in a
 * temporary storage folder, so each test reads results straight from disk. Database work finishes
 * off the main thread, so label checks poll with Ui.waitFor. The last test calls
 * PgnDatabase.append directly over an in-memory Access.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lansator.mobile.stubs.FolderDocumentsProvider;
import org.lansator.mobile.stubs.ShadowPosixOs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the PGN menu — games saved when finished, copy, export, the automatic PGN database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPosixOs.class)
public class PgnTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;

    @Before public void start() throws Exception {
        // Installed before the activity is built, so every document the picker returns resolves
        // inside this test's own folder.
        FolderDocumentsProvider.install(temp.newFolder("storage"));
        activity = Ui.main().get();
    }

    /**
     * Four plies that end in mate, so the game finishes as 0-1 and counts as finished for the
     * automatic save.
     */
    private void foolsMate() { Ui.play(activity, "f2f3", "e7e5", "g2g4", "d8h4"); }

    private void pgnMenu(String item) { Ui.tap(activity, "PGN"); Ui.choose(item); }

    /** Plays the system picker: answers the document request the menu item just started. */
    private void answerPicker(Intent answer) {
        // Takes the intent the menu item just started, so each pick needs its own answer before
        // the next menu action.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, answer); Ui.idle();
    }

    /** The database line under the notation: "PGN → name • status", or null while hidden. */
    private String databaseLabel() {
        for (TextView view : Ui.texts(activity, "")) {
            String text = view.getText().toString();
            // The empty prefix lists every shown TextView, so a hidden label yields null.
            if (text.startsWith("PGN \u2192") || text.startsWith("PGN database off")) return text;
        }
        return null;
    }

    private void newGame() { Ui.tap(activity, "New game"); Ui.press(AlertDialog.BUTTON_POSITIVE); }

    @Test public void finishedGameIsSavedCopiedAndExported() throws Exception {
        foolsMate();
        assertTrue(activity.status.getText().toString(), activity.status.getText().toString().contains("Black wins"));
        File[] records = new File(activity.getFilesDir(), "pgn").listFiles();
        assertEquals(1, records.length);
        String record = Ui.read(records[0]);
        assertTrue(record, record.contains("[Result \"0-1\"]") && record.contains("2. g4 Qh4#"));
        assertTrue(Ui.find(activity.getWindow().getDecorView(), "PGN automatically saved") != null);

        pgnMenu("Copy current PGN");
        assertEquals(record, Ui.clipboard());

        pgnMenu("Export current PGN");
        answerPicker(FolderDocumentsProvider.createdDocument("game.pgn"));
        assertEquals(record, Ui.read(FolderDocumentsProvider.file("game.pgn")));

        newGame();
        // An unfinished game is not stored, so exporting all games still gives exactly the one
        // earlier record.
        Ui.play(activity, "e2e4");
        pgnMenu("Export all saved games");
        answerPicker(FolderDocumentsProvider.createdDocument("all.pgn"));
        assertEquals(record, Ui.read(FolderDocumentsProvider.file("all.pgn")));
        assertEquals("PGN exported", ShadowToast.getTextOfLatestToast());
    }

    @Test public void automaticDatabaseAppendsQueuesRetriesAndDisables() throws Exception {
        pgnMenu("Create automatic PGN database");
        answerPicker(FolderDocumentsProvider.createdDocument("db.pgn"));
        // The label changes only after work on another thread, hence the polling.
        Ui.waitFor("database ready", 20000, () -> "PGN \u2192 db.pgn \u2022 Ready".equals(databaseLabel()));
        File db = FolderDocumentsProvider.file("db.pgn");

        foolsMate();
        Ui.waitFor("game appended", 20000, () -> "PGN \u2192 db.pgn \u2022 Saved".equals(databaseLabel()));
        String first = Ui.read(db);
        assertTrue(first, first.startsWith("[Event ") && first.contains("2. g4 Qh4# 0-1"));

        // The write fails while a folder stands where the file was: the game stays queued.
        assertTrue(db.delete() && db.mkdir());
        newGame(); foolsMate();
        // The label must report one queued game and that the internal copy still holds it.
        Ui.waitFor("append failure", 20000, () -> String.valueOf(databaseLabel()).endsWith("1 queued \u2022 Append failed \u2022 internal copy safe"));
        // Putting the file back with its first content gives the retry something to append to.
        assertTrue(db.delete()); Files.write(db.toPath(), first.getBytes(StandardCharsets.UTF_8));
        pgnMenu("Retry queued database records");
        Ui.waitFor("retried", 20000, () -> "PGN \u2192 db.pgn \u2022 Saved".equals(databaseLabel()));
        String second = Ui.read(db);
        // first already ends in a blank line, so the retried record follows it directly and ends
        // with one of its own.
        assertTrue(second, second.startsWith(first + "[Event ") && second.endsWith("2. g4 Qh4# 0-1\n\n"));

        pgnMenu("Disable automatic database");
        // null means neither the arrow line nor the database-off text is shown.
        assertEquals(null, databaseLabel());
        newGame(); foolsMate();
        // Nothing can be polled for when no append should happen, so a fixed pause gives any stray
        // background write time to land before the comparison.
        Thread.sleep(500); Ui.idle();
        assertEquals(second, Ui.read(db));
    }

    @Test public void existingDatabaseIsSelectedAndOtherFilesRefused() throws Exception {
        Files.write(FolderDocumentsProvider.file("notes.txt").toPath(), "[Event \"x\"]\n".getBytes(StandardCharsets.UTF_8));
        pgnMenu("Select existing PGN database");
        // A file whose text looks like PGN is still refused for its .txt name.
        answerPicker(FolderDocumentsProvider.pickedDocument("notes.txt"));
        Ui.waitFor("refusal", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PGN database: Choose a .pgn file", ShadowToast.getTextOfLatestToast());
        // Clears the toast so the next waitFor does not return on this refusal.
        ShadowToast.reset();

        File binary = FolderDocumentsProvider.file("photo.pgn");
        // Bytes that are not text, under a .pgn name: the content is checked as well as the name.
        Files.write(binary.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3});
        pgnMenu("Select existing PGN database");
        answerPicker(FolderDocumentsProvider.pickedDocument("photo.pgn"));
        Ui.waitFor("refusal", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PGN database: Not a PGN text file", ShadowToast.getTextOfLatestToast());
        assertEquals(null, databaseLabel());

        String old = "[Event \"Old\"]\n\n1. e4 e5 *\n";
        Files.write(FolderDocumentsProvider.file("games.pgn").toPath(), old.getBytes(StandardCharsets.UTF_8));
        pgnMenu("Select existing PGN database");
        answerPicker(FolderDocumentsProvider.pickedDocument("games.pgn"));
        Ui.waitFor("database ready", 20000, () -> "PGN \u2192 games.pgn \u2022 Ready".equals(databaseLabel()));
        foolsMate();
        Ui.waitFor("game appended", 20000, () -> "PGN \u2192 games.pgn \u2022 Saved".equals(databaseLabel()));
        String text = Ui.read(FolderDocumentsProvider.file("games.pgn"));
        // old ends in a single newline, so one more is added to leave a blank line before the new
        // record.
        assertTrue(text, text.startsWith(old + "\n[Event ") && text.endsWith("2. g4 Qh4# 0-1\n\n"));
    }

    /** A positional write may move fewer bytes than asked; a write that fails leaves the file as it was. */
    @Test public void databaseAppendCopesWithShortWritesAndUndoesAFailedOne() throws Exception {
        // A step of 5 limits every read and write to at most 5 bytes, so append must loop. The old
        // text ends without a newline, and the expected result shows two newlines inserted before
        // the new record.
        Memory file = new Memory("[Event \"Old\"]\n\n1. e4 *", 5, Integer.MAX_VALUE);
        PgnDatabase.append(file, "g1", "[Event \"New\"]\n\n1. d4 *\n\n");
        assertEquals("[Event \"Old\"]\n\n1. e4 *\n\n[Event \"New\"]\n\n1. d4 *\n\n", file.text());
        String before = file.text();
        // A budget of 12 lets writes of 5, 5 and 2 bytes through and then throws. The append fails
        // partway and must leave the text exactly as before.
        Memory failing = new Memory(before, 5, 12);
        try { PgnDatabase.append(failing, "g2", "[Event \"Third\"]\n\n1. c4 *\n\n"); throw new AssertionError("append did not fail"); }
        catch (IOException expected) { assertEquals(before, failing.text()); }
    }

    /** A file in memory whose writes move at most step bytes and fail once limit bytes were written. */
    private static final class Memory implements PgnDatabase.Access {
        private byte[] data; private final int step; private int budget;
        Memory(String text, int step, int limit) { data = text.getBytes(StandardCharsets.UTF_8); this.step = step; budget = limit; }
        String text() { return new String(data, StandardCharsets.UTF_8); }
        @Override public long size() { return data.length; }
        @Override public int read(long offset, byte[] bytes, int start, int count) {
            // At or past the end n is 0, so reads return 0 there rather than -1.
            int n = (int) Math.max(0, Math.min(Math.min(count, step), data.length - offset));
            System.arraycopy(data, (int) offset, bytes, start, n); return n;
        }
        @Override public int write(long offset, byte[] bytes, int start, int count) throws IOException {
            if (budget <= 0) throw new IOException("No space left");
            // The budget also limits n, so the last successful write can be shorter than step.
            int n = Math.min(Math.min(count, step), budget); budget -= n;
            // A write past the end grows the array, filling any gap before offset with zeros.
            if (offset + n > data.length) data = Arrays.copyOf(data, (int) offset + n);
            System.arraycopy(bytes, start, data, (int) offset, n); return n;
        }
        @Override public void sync() {}
        /**
         * copyOf shrinks the array or, for a larger size, pads it with zeros.
         */
        @Override public void truncate(long size) { data = Arrays.copyOf(data, (int) size); }
        @Override public void close() {}
    }
}
