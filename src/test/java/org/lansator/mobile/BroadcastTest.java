/*
 * Drives the broadcast browser and round viewer under Robolectric against a local server that
 * answers with whatever files the tests write into its folder. Each test first writes JSON or PGN
 * responses with serve, then builds the activity, waits for its status text and taps through its
 * screens via the shared Ui helpers. It asserts on shown text, started intents and saved files.
 * The server is started before and stopped after every test, so a test sees only the responses it
 * wrote, and rewriting a response mid-test makes the next load or Refresh see an update.
 */
package org.lansator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lansator.mobile.stubs.BroadcastServer;
import org.lansator.mobile.stubs.FolderDocumentsProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Broadcasts (issue 9): browsing tours and rounds (job 21) and the round viewer (job 22), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    /**
     * A fresh folder per test; it holds the server's response folder and, in the viewer test, the
     * documents folder where the saved PGN lands.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BroadcastServer server;

    /**
     * Must run before any serve call, because serve writes into server.folder().
     */
    @Before public void start() throws Exception { server = BroadcastServer.start(tmp.newFolder("api")); }
    @After public void stop() { server.stop(); }

    /**
     * Writes or overwrites one response file as UTF-8, named as the tests below request it
     * (top-page-N.json for a page of tours, tour-<id>.json for a tour's rounds, round-<id>.pgn for
     * a round); overwriting changes what the next request returns.
     */
    private void serve(String name, String body) throws Exception {
        Files.write(new File(server.folder(), name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** Job 21: from the main screen's mode menu, tours with status, pages 1 → 2 → 1, a tour's rounds, a link or ID. */
    @Test public void browseToursPagesRoundsAndLinks() throws Exception {
        // One entry each in active, upcoming and past gives the three rows and the count of 3 on
        // page 1; nextPage 2 is what lets Next load page 2.
        serve("top-page-1.json", "{\"active\":[{\"tour\":{\"id\":\"tourAAAA\",\"name\":\"Spring Open\"},"
                + "\"round\":{\"id\":\"rndAAAA2\",\"name\":\"Round 2\",\"ongoing\":true}}],"
                + "\"upcoming\":[{\"tour\":{\"id\":\"tourBBBB\",\"name\":\"Summer Cup\"}}],"
                + "\"past\":{\"currentPageResults\":[{\"tour\":{\"id\":\"tourCCCC\",\"name\":\"Winter Classic\"}}],\"nextPage\":2}}");
        // nextPage null marks the last page, which is why Next is asserted disabled on page 2.
        serve("top-page-2.json", "{\"past\":{\"currentPageResults\":[{\"tour\":{\"id\":\"tourDDDD\",\"name\":\"Old Masters\"}}],\"nextPage\":null}}");
        // Only rndAAAA2 is ongoing, so only it reads Live, and that is the row chosen from the
        // rounds dialog below.
        serve("tour-tourAAAA.json", "{\"tour\":{\"id\":\"tourAAAA\",\"name\":\"Spring Open\"},\"rounds\":["
                + "{\"id\":\"rndAAAA1\",\"name\":\"Round 1\",\"finished\":true,\"startsAt\":1700000000000},"
                + "{\"id\":\"rndAAAA2\",\"name\":\"Round 2\",\"ongoing\":true,\"startsAt\":1700086400000}]}");

        // The browser is reached from the main screen's mode menu; the intent that menu starts is
        // captured and the activity is then built from it, as the app would.
        MainActivity main = Ui.main().get();
        Ui.tap(main, "Local play");
        Ui.choose("Live Broadcasts — Lichess");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadcastActivity.class.getName(), started.getComponent().getClassName());
        BroadcastActivity browser = Robolectric.buildActivity(BroadcastActivity.class, started).setup().get();

        // Loading runs off the main thread, so the status line is polled rather than asserted
        // right after setup.
        waitForStatus(browser, "3 tournaments • page 1");
        assertEquals(List.of("Spring Open • Live", "Summer Cup • Upcoming", "Winter Classic • Past"), Ui.items(list(browser)));
        Ui.tap(browser, "Next ▶");
        waitForStatus(browser, "1 tournaments • page 2");
        assertEquals(List.of("Old Masters • Past"), Ui.items(list(browser)));
        assertTrue(!Ui.find(browser.getWindow().getDecorView(), "Next ▶").isEnabled());
        Ui.tap(browser, "◀ Previous");
        waitForStatus(browser, "3 tournaments • page 1");

        // Tapping a tour loads its rounds and shows them as a list dialog; the wait covers that
        // load.
        shadowOf(list(browser)).performItemClick(0);
        Ui.waitFor("rounds", 5000, () -> Ui.dialog() != null && Ui.dialog().isShowing() && Ui.dialog().getListView() != null);
        Ui.choose("Round 2 • Live");
        Intent round = shadowOf(browser).getNextStartedActivity();
        assertEquals(BroadcastRoundActivity.class.getName(), round.getComponent().getClassName());
        // The round screen takes the round ID plus the tour and round names as extras, the same
        // three keys the viewer test puts in its own intent.
        assertEquals("rndAAAA2", round.getStringExtra("id"));
        assertEquals("Spring Open", round.getStringExtra("tour"));
        assertEquals("Round 2", round.getStringExtra("round"));

        // Open link / round ID: text that is neither is refused with its message; a round ID or a lichess link opens its round.
        Ui.tap(browser, "Open link / round ID");
        AlertDialog dialog = Ui.dialog();
        EditText input = Ui.input(dialog);
        // "round 7" is neither a URL nor an eight-character ID, so the field gets its error, the
        // dialog stays open and nothing is started.
        input.setText("round 7");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a Lichess round URL or 8-character round ID", String.valueOf(input.getError()));
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(browser).getNextStartedActivity());
        // Surrounding spaces do not stop the ID from being accepted; rndAAAA3 opens.
        input.setText(" rndAAAA3 ");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("rndAAAA3", shadowOf(browser).getNextStartedActivity().getStringExtra("id"));
        Ui.tap(browser, "Open link / round ID");
        // From a full round link, the ID at its end, rndAAAA4, is what the round screen receives.
        Ui.input(Ui.dialog()).setText("https://lichess.org/broadcast/spring-open/round-4/rndAAAA4");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("rndAAAA4", shadowOf(browser).getNextStartedActivity().getStringExtra("id"));
    }

    /**
     * GAME1 ends without a result token, so tests append either "*" to close it or more moves
     * first; its last %clk per side gives the clocks shown live.
     */
    private static final String GAME1 = "[Event \"Spring Open\"]\n[Round \"2.1\"]\n[White \"Alpha, Ann\"]\n[Black \"Beta, Bob\"]\n"
            + "[Result \"*\"]\n[BroadcastName \"Spring Open 2025\"]\n\n"
            + "1. e4 { [%clk 1:59:50] } 1... e5 { [%clk 1:59:40] } 2. Nf3 { [%clk 1:58:00] } ";
    /**
     * GAME2 is complete, with its result and the blank line that separates games.
     */
    private static final String GAME2 = "[Event \"Spring Open\"]\n[Round \"2.2\"]\n[White \"Gamma, Gil\"]\n[Black \"Delta, Dan\"]\n"
            + "[Result \"*\"]\n[BroadcastName \"Spring Open 2025\"]\n\n1. d4 { [%clk 1:59:30] } 1... d5 { [%clk 1:59:20] } *\n\n";

    /** Job 22: games, board with clocks, step / live, refresh with a new move, copy / save PGN, analysis at the ply. */
    @Test public void roundViewerFollowsRefreshesExportsAndAnalyses() throws Exception {
        // The round PGN is the two games one after the other; the viewer opens on the first.
        serve("round-rndAAAA2.pgn", GAME1 + "*\n\n" + GAME2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastRoundActivity.class)
                .putExtra("id", "rndAAAA2").putExtra("tour", "Spring Open").putExtra("round", "Round 2");
        BroadcastRoundActivity viewer = Robolectric.buildActivity(BroadcastRoundActivity.class, intent).setup().get();
        Ui.waitFor("games", 5000, () -> Ui.find(viewer.getWindow().getDecorView(), "Games (2)") != null);
        // Three plies followed live give 3/3; each clock is the last %clk its side played: White
        // 1:58:00 from 2. Nf3, Black 1:59:40 from 1... e5.
        assertShows(viewer, "♔ Alpha, Ann   •   ♚ Beta, Bob", "White  1:58:00", "Black  1:59:40", "● Following broadcast • 2. Nf3 • 3/3");
        assertTrue(Ui.find(viewer.getWindow().getDecorView(), BroadcastRoundActivity.ReplayBoard.class).isShown());

        // One step back leaves live following: ply 2/3, and White's clock returns to 1:59:50 from
        // 1. e4.
        Ui.tap(viewer, "◀");
        assertShows(viewer, "Review • 1... e5 • 2/3", "White  1:59:50", "Black  1:59:40");
        Ui.tap(viewer, "Go live");
        assertShows(viewer, "● Following broadcast • 2. Nf3 • 3/3");

        // Inserting 2... Nc6 before "*" gives GAME1 a fourth ply; since the viewer was following,
        // Refresh takes it to 4/4 and Black's clock to 1:59:00.
        serve("round-rndAAAA2.pgn", GAME1 + "2... Nc6 { [%clk 1:59:00] } *\n\n" + GAME2);
        Ui.tap(viewer, "Refresh");
        Ui.waitFor("new move", 5000, () -> Ui.find(viewer.getWindow().getDecorView(), "● Following broadcast • 2... Nc6 • 4/4") != null);
        assertShows(viewer, "Black  1:59:00");

        Ui.tap(viewer, "PGN");
        Ui.choose("Save entire round PGN");
        // Saving asks the system to create a document; the test answers that request with a file
        // created by FolderDocumentsProvider in its own folder.
        Intent create = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        FolderDocumentsProvider.install(tmp.newFolder("docs"));
        shadowOf(viewer).receiveResult(create, Activity.RESULT_OK, FolderDocumentsProvider.createdDocument("round.pgn"));
        String saved = Ui.read(FolderDocumentsProvider.file("round.pgn"));
        // The save holds the whole round: GAME1's new move and GAME2's headers.
        assertTrue(saved, saved.contains("2... Nc6") && saved.contains("[White \"Gamma, Gil\"]"));
        assertEquals("Broadcast PGN saved", ShadowToast.getTextOfLatestToast());

        // Choosing the second game shows its players and its last clocks, 1:59:30 and 1:59:20.
        Ui.tap(viewer, "Games (2)");
        Ui.choose("Gamma, Gil — Delta, Dan  •  ongoing / waiting");
        assertShows(viewer, "♔ Gamma, Gil   •   ♚ Delta, Dan", "White  1:59:30", "Black  1:59:20");
        Ui.tap(viewer, "PGN");
        Ui.choose("Copy selected PGN");
        String copied = Ui.clipboard();
        // Copy takes only the selected game, so none of GAME1's players appear.
        assertTrue(copied, copied.contains("[White \"Gamma, Gil\"]") && !copied.contains("Alpha"));

        // GAME2 sits at its last ply, 2/2; one step back is ply 1 (1. d4), which is the ply passed
        // to analysis, while the game goes through a snapshot file in the cache folder named by
        // the extra.
        Ui.tap(viewer, "◀");
        Ui.tap(viewer, "Analysis");
        Intent analysis = shadowOf(viewer).getNextStartedActivity();
        assertEquals(AnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        assertEquals(1, analysis.getIntExtra("ply", -1));
        String snapshot = Ui.read(new File(viewer.getCacheDir(), analysis.getStringExtra("snapshot")));
        assertTrue(snapshot, snapshot.contains("1. d4"));
    }


    /** Error paths of the browser: a page that fails keeps the last page on screen with the reason; a tour without rounds says so. */
    @Test public void browserKeepsPageOnFailureAndReportsNoRounds() throws Exception {
        // Past is empty but nextPage is 2 and no top-page-2.json is written, so Next gets a 404.
        serve("top-page-1.json", "{\"active\":[{\"tour\":{\"id\":\"tourAAAA\",\"name\":\"Spring Open\"}}],"
                + "\"past\":{\"currentPageResults\":[],\"nextPage\":2}}");
        // A tour whose rounds list is empty, for the "No rounds published yet" path.
        serve("tour-tourAAAA.json", "{\"rounds\":[]}");
        BroadcastActivity browser = Robolectric.buildActivity(BroadcastActivity.class).setup().get();
        waitForStatus(browser, "1 tournaments • page 1");
        Ui.tap(browser, "Next ▶");
        waitForStatus(browser, "Unable to load tournaments • Lichess HTTP 404");
        // The failed load leaves page 1's rows on screen; a tour with no round attached reads
        // Waiting.
        assertEquals(List.of("Spring Open • Waiting"), Ui.items(list(browser)));
        shadowOf(list(browser)).performItemClick(0);
        waitForStatus(browser, "No rounds published yet");
    }

    /**
     * Error path and review rule of the viewer: an unknown round reports the HTTP error and recovers on Refresh; a move
     * arriving while reviewing keeps the reviewed ply; a corrected move brings the review back to the last agreeing ply.
     */
    @Test public void viewerRecoversAndKeepsReviewAcrossUpdates() throws Exception {
        // No round-rndZZZZ9.pgn exists yet, so the first load fails with 404 and the viewer shows
        // it is retrying with no games.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastRoundActivity.class).putExtra("id", "rndZZZZ9");
        BroadcastRoundActivity viewer = Robolectric.buildActivity(BroadcastRoundActivity.class, intent).setup().get();
        waitForStatus(viewer, "Lichess HTTP 404 • retrying");
        assertShows(viewer, "Waiting for games");

        serve("round-rndZZZZ9.pgn", GAME1 + "*\n\n");
        // Once the file exists Refresh loads it; |◀ then ▶ puts the review on ply 1 of 3.
        refresh(viewer);
        Ui.tap(viewer, "|◀"); Ui.tap(viewer, "▶");
        serve("round-rndZZZZ9.pgn", GAME1 + "2... Nc6 { [%clk 1:59:00] } *\n\n");
        refresh(viewer);
        // A fourth ply arriving during review does not move the board: it stays on ply 1, now out
        // of 4.
        assertShows(viewer, "Review • 1. e4 • 1/4");
        Ui.tap(viewer, "▶|");
        // Replacing 2. Nf3 with 2. Nc3 changes ply 3 while the review is on ply 4; only plies 1
        // and 2 still agree, so the review falls back to 2/3 and White's clock to 1:59:50.
        serve("round-rndZZZZ9.pgn", GAME1.replace("Nf3 { [%clk 1:58:00] }", "Nc3 { [%clk 1:57:00] }") + "*\n\n");
        refresh(viewer);
        assertShows(viewer, "Review • 1... e5 • 2/3", "White  1:59:50");
    }

    /**
     * Taps Refresh, then waits up to 5 seconds for any text matching "Updated", which the viewer
     * shows after a load.
     */
    private static void refresh(Activity viewer) throws InterruptedException {
        Ui.tap(viewer, "Refresh");
        Ui.waitFor("update", 5000, () -> !Ui.texts(viewer, "Updated").isEmpty());
    }

    /**
     * Polls up to 5 seconds until Ui.texts finds some text for prefix; the prefix also names the
     * wait.
     */
    private static void waitForStatus(Activity activity, String prefix) throws InterruptedException {
        Ui.waitFor(prefix, 5000, () -> !Ui.texts(activity, prefix).isEmpty());
    }

    /**
     * Each text must be found somewhere in the window; the failure message names the one missing.
     */
    private static void assertShows(Activity activity, String... shown) {
        for (String text : shown) assertNotNull("nothing shows " + text, Ui.find(activity.getWindow().getDecorView(), text));
    }

    /**
     * The first ListView in the window, which in the browser is the tour list.
     */
    private static ListView list(Activity activity) { return Ui.find(activity.getWindow().getDecorView(), ListView.class); }
}
