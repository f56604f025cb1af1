/*
 * Exercises the Syzygy dialog of MainActivity. Test engine must report tablebase hits and leave
 * the bundled tables installed. Import folder copies tables from a picked document tree and
 * reports what it skipped. With the switch off, an engine game must still run. Imported files come
 * from FolderDocumentsProvider over a fresh temporary storage folder for each test.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Switch;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lansator.mobile.stubs.FolderDocumentsProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 11, Syzygy: bundled tables installed, Test engine, folder import, on / off. */
@RunWith(RobolectricTestRunner.class)
public class SyzygyTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Before public void storage() throws Exception { FolderDocumentsProvider.install(temp.newFolder("storage")); }

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final File ASSETS = new File("src/main/assets/syzygy");

    static void waitForTitle(String prefix) throws InterruptedException {
        // Engine results arrive from other threads, so this polls for up to a minute.
        Ui.waitFor(prefix, 60000, () -> BooksTest.title().startsWith(prefix));
    }

    @Test public void testEngineReportsHitsInBothEndgames() throws Exception {
        MainActivity a = Ui.main().get();
        Ui.tap(a, "Syzygy");
        Ui.press(AlertDialog.BUTTON_POSITIVE); // Test engine
        waitForTitle("Syzygy test ");
        String report = Ui.message();
        // Debian's stockfish does not print its table catalogue, so the title may say "incomplete".
        assertFalse(report, BooksTest.title().equals("Syzygy test failed"));
        for (String endgame : new String[] {"3-piece", "4-piece"}) {
            Matcher hits = Pattern.compile(endgame + " endgame: (\\d+) hits").matcher(report);
            // Each endgame must appear in the report with a hit count above zero.
            assertTrue(report, hits.find() && Long.parseLong(hits.group(1)) > 0);
        }
        // Only names that SyzygyFiles.validName accepts are counted, and the count must match
        // exactly.
        String[] installed = new File(a.getFilesDir(), "syzygy/builtin").list((dir, name) -> SyzygyFiles.validName(name));
        assertEquals(70, installed.length);
    }

    @Test public void importFolderCopiesValidSkipsInstalledCountsFailures() throws Exception {
        byte[] table = Files.readAllBytes(new File(ASSETS, "KQvK.rtbw").toPath());
        Files.write(FolderDocumentsProvider.file("KQRvKR.rtbw").toPath(), table);     // valid 5-piece name and header
        Files.write(FolderDocumentsProvider.file("KQvK.rtbw").toPath(), table);       // already bundled
        Files.write(FolderDocumentsProvider.file("KRRvKR.rtbw").toPath(), new byte[table.length]); // damaged header
        Files.write(FolderDocumentsProvider.file("notes.txt").toPath(), "not a table".getBytes());
        MainActivity a = Ui.main().get();
        Ui.tap(a, "Syzygy");
        Ui.press(AlertDialog.BUTTON_NEUTRAL); // Import folder
        // The empty path picks the root of the storage folder as the tree.
        BooksTest.answer(a, FolderDocumentsProvider.pickedTree(""));
        waitForTitle("Syzygy import ");
        assertEquals("Syzygy import finished", BooksTest.title());
        // notes.txt counts in none of the three totals, and the one .rtbw table beyond the bundled
        // set is reported as one additional WDL file.
        assertEquals("Imported 1 files • 1 already installed • 1 failed\nKRRvKR.rtbw: Invalid header or size\n"
                + "Additional files: 1 WDL / 0 DTZ", Ui.message());
    }

    @Test public void syzygyOffEngineGameStillPlays() throws Exception {
        MainActivity a = Ui.main().get();
        Ui.tap(a, "Syzygy");
        // The switch starts on, so this tap turns Syzygy off.
        Ui.tapInDialog("Use Syzygy tablebases");
        Ui.press(AlertDialog.BUTTON_POSITIVE); // Test engine refuses while off
        assertEquals("Enable Syzygy before testing", ShadowToast.getTextOfLatestToast());

        Ui.tap(a, "Local play"); Ui.choose("Human Black vs engine");
        Ui.waitFor("the engine move", 30000, () -> a.notation.getText().toString().startsWith("1. "));
        // The notation shows a depth marker after the engine move, so the engine searched with
        // tablebases off.
        assertTrue(String.valueOf(a.status.getText()), a.notation.getText().toString().contains(" d"));

        Ui.tap(a, "Syzygy");
        // Reopening the dialog shows that the off setting was kept.
        assertNotNull(Ui.find(Ui.dialog().getWindow().getDecorView(), "Syzygy disabled"));
        assertFalse(Ui.find(Ui.dialog().getWindow().getDecorView(), Switch.class).isChecked());
    }
}
