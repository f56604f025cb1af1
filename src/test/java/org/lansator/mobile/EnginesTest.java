/*
 * Drives the Engines / Import menu on the main screen against stub-installed OEX packages. It
 * checks the per-side engine pickers, the remove/restore list with its state labels, the Android
 * app-details intent, and the import help text. The first test's steps depend on their order:
 * Black is given the OEX engine first, so removing it raises the "selected" warning and Black
 * falls back to the built-in engine, and restoring it puts it back in the pickers. The second test
 * adds extra library files beside a working one and checks that each is listed per file, with a
 * verdict and a reason.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansator.mobile.stubs.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 8, Engines / Import: built-in and OEX engines chosen per side, removed and restored, app info, help. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
    /**
     * Picker label of the stub engine: the app name, then the library file name without its lib
     * prefix and .so suffix, as libgood.so giving "Broken (good)" also shows.
     */
    static final String OEX = "Example OEX (example)";

    /**
     * Opens the menu and picks an item by its exact text; every later menu step in these tests
     * goes through here.
     */
    static void engines(MainActivity a, String item) { Ui.tap(a, "Engines / Import"); Ui.choose(item); }

    @Test public void chooseRemoveRestoreOexEngine() throws Exception {
        Host.installOexEngine("org.example.oex", "Example OEX", "libexample.so");
        MainActivity a = Ui.main().get();
        Ui.tap(a, "Local play"); Ui.choose("Engine vs Engine");
        engines(a, "Select Black engine");
        // The built-in engine comes first and carries the tick as Black's current engine, before
        // the OEX one is chosen.
        assertEquals(List.of("Stockfish ChessDB R1 ✓", OEX), Ui.items());
        Ui.choose(OEX);
        assertTrue(Ui.find(a.getWindow().getDecorView(), "BLACK ♚  •  " + OEX + " ▾") != null);

        engines(a, "Remove / restore engines");
        // The remove/restore list suffixes each engine with its state, so the label changes from
        // "• Selected" to "• Removed" after this step.
        Ui.choose(OEX + " • Selected"); Ui.choose("Remove from PEW");
        assertTrue(Ui.message().contains("This engine is selected"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue("Black falls back to the built-in engine", Ui.find(a.getWindow().getDecorView(), "BLACK ♚  •  Stockfish ChessDB R1 ▾") != null);
        engines(a, "Select Black engine");
        // A removed engine leaves the picker, so only the built-in one is left to choose.
        assertEquals(List.of("Stockfish ChessDB R1 ✓"), Ui.items());
        Ui.dialog().dismiss();

        engines(a, "Remove / restore engines");
        Ui.choose(OEX + " • Removed"); Ui.choose("Restore to PEW");
        engines(a, "Select White engine");
        assertEquals(List.of("Stockfish ChessDB R1 ✓", OEX), Ui.items());
        Ui.dialog().dismiss();

        engines(a, "Remove / restore engines");
        // Once restored and no longer selected, the entry carries no suffix and is chosen by its
        // bare label.
        Ui.choose(OEX); Ui.choose("Android app info / uninstall");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The intent's data is a package: URI built from the stub's package name, so the settings
        // page opens for that app.
        assertEquals("package:org.example.oex", info.getDataString());

        engines(a, "How to import an engine");
        assertTrue(Ui.message().contains("Open Exchange (OEX)"));
    }

    @Test public void unlaunchableEngineListedWithReason() throws Exception {
        File lib = Host.installOexEngine("org.example.broken", "Broken", "libgood.so");
        // Each extra .so file in the same library folder is listed as a separate engine, named
        // after its file; this one holds plain text.
        Files.write(new File(lib, "libtext.so").toPath(), "not an engine at all, just text".getBytes());
        // A 64-byte file with only a few header bytes set; the app reports it as "not executable",
        // not as "not ARM64" like the text file.
        byte[] elf = new byte[64]; elf[0] = 0x7f; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F'; elf[4] = 2; elf[5] = 1; elf[16] = 3; elf[18] = (byte) 183;
        Files.write(new File(lib, "libarm.so").toPath(), elf);
        // A dangling symbolic link: the name exists in the folder but its target does not, which
        // the app reports as a missing file.
        Files.createSymbolicLink(new File(lib, "libgone.so").toPath(), new File(lib, "nothing-here").toPath());
        MainActivity a = Ui.main().get();
        engines(a, "Select White engine");
        // After the built-in engine, entries sort alphabetically by label, and the unlaunchable
        // ones stay listed with a marker.
        assertEquals(List.of("Stockfish ChessDB R1 ✓", "Broken (arm) (not launchable)", "Broken (gone) (not launchable)",
                "Broken (good)", "Broken (text) (not launchable)"), Ui.items());
        Ui.choose("Broken (arm) (not launchable)");
        // Choosing an unlaunchable entry shows its reason as the dialog message.
        assertEquals("Engine file is not executable", Ui.message());
        engines(a, "Select White engine"); Ui.choose("Broken (gone) (not launchable)");
        assertEquals("Engine file missing", Ui.message());
        engines(a, "Select White engine"); Ui.choose("Broken (text) (not launchable)");
        assertEquals("Not an ARM64 engine", Ui.message());
        engines(a, "Remove / restore engines");
        // The remove list also marks unlaunchable engines, and the working library is not marked.
        assertTrue(Ui.items().contains("Broken (text) • Not launchable"));
        assertFalse(Ui.items().contains("Broken (good) • Not launchable"));
    }
}
