package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class MainActivity extends Activity {
    ChessGame game = new ChessGame();
    SharedPreferences prefs;
    private boolean active = false;
    private String engineDetail = "Engine ready";
    /**
     * LinkedHashMap keeps options in insertion order, so a profile is stored in the same order it
     * was loaded or edited.
     */
    private Map<String, String> whiteProfile = new LinkedHashMap<>();
    private Map<String, String> blackProfile = new LinkedHashMap<>();
    private volatile UciEngine optionProbe;
    private volatile boolean settingsBusy = false;
    private AlertDialog optionDialog;
    private boolean bookBusy = false;
    private BookSettings whiteBook = new BookSettings("ENGINE", "", 20, false);
    /**
     * Both sides start out sharing one BookSettings instance, so a change made through either
     * field shows on both until one of them is reassigned.
     */
    private BookSettings blackBook = whiteBook;
    private BookStore bookStore;
    private boolean tbBusy = false;
    private OexEngines oex;
    /**
     * A single worker thread runs book scans, imports and lookups one after another, never in
     * parallel and never on the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Only ever incremented, in finishSettings, so a value read earlier no longer matches once
     * settings are closed.
     */
    private final AtomicLong ticket = new AtomicLong();
    private String whiteEngineId = "builtin";
    private String blackEngineId = "builtin";
    private String whiteEngineName = "Stockfish ChessDB R1";
    private String blackEngineName = "Stockfish ChessDB R1";

    private void scanCtgFolder(Uri tree) {
        if (bookBusy || matchActive()) return;
        pauseForControl(); cancelEngine(); bookBusy = true; engineDetail = "Finding matching CTG book files…"; refresh();
        worker.execute(() -> {
            List<CtgTriplets.Group<Uri>> books = null; String error = null;
            try { books = bookStore.ctgBooks(tree); } catch (Exception e) { error = e.getMessage() == null ? "Cannot read selected folder" : e.getMessage(); }
            // Copies the results into effectively final locals so the UI-thread lambda can capture
            // them.
            List<CtgTriplets.Group<Uri>> result = books; String failure = error;
            runOnUiThread(() -> {
                // Skips all UI work once the activity is going away. bookBusy is still cleared
                // when inactive, but no dialog is shown then.
                if (isDestroyed() || isFinishing()) return; bookBusy = false; engineDetail = result == null ? "CTG folder unavailable" : "Choose a CTG book"; refresh(); if (!active) return;
                // A null result means the scan threw, so the exception text is shown. An empty
                // list means the folder was read but held no CTG, CTB or CTO files.
                if (result == null || result.isEmpty()) { new AlertDialog.Builder(this).setTitle("No CTG books found").setMessage(result != null ? "No CTG, CTB or CTO files were found directly in this folder. Choose the folder containing the three files." : failure).setPositiveButton("Choose folder", (d, w) -> pickCtgFolder()).setNeutralButton("Select 3 files", (d, w) -> pickCtgFiles()).setNegativeButton("Cancel", null).show(); return; }
                String[] labels = new String[result.size()]; for (int i = 0; i < labels.length; i++) labels[i] = result.get(i).label();
                new AlertDialog.Builder(this).setTitle("Choose one CTG book").setItems(labels, (d, which) -> {
                    CtgTriplets.Group<Uri> selected = result.get(which);
                    // files() can throw IOException for a group that is missing one of its three
                    // files; the user is then offered another way to pick the set.
                    try { importCtg(selected.files()); } catch (IOException e) { new AlertDialog.Builder(this).setTitle("CTG set incomplete").setMessage(e.getMessage() + "\nKeep all three matching files in the same folder.").setPositiveButton("Choose folder", (x, y) -> pickCtgFolder()).setNeutralButton("Select 3 files", (x, y) -> pickCtgFiles()).setNegativeButton("Cancel", null).show(); }
                }).setNeutralButton("Select 3 files", (d, w) -> pickCtgFiles()).setNegativeButton("Cancel", null).show();
            });
        });
    }
    private void importCtg(Intent data) {
        // A multi-file pick arrives as ClipData and a single pick as getData(). Items with null
        // URIs are skipped. If neither is present, an empty list is still passed on.
        List<Uri> files = new ArrayList<>(); ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) { Uri uri = clip.getItemAt(i).getUri(); if (uri != null) files.add(uri); }
        else if (data.getData() != null) files.add(data.getData());
        importCtg(files);
    }

    private void importCtg(List<Uri> files) {
        if (bookBusy || matchActive()) return;
        pauseForControl(); cancelEngine(); bookBusy = true; engineDetail = "Importing and validating CTG book…"; refresh();
        worker.execute(() -> {
            String report = null; String error = null;
            try { report = bookStore.importCtg(files); } catch (Exception e) { error = e.getMessage(); }
            String done = report; String failure = error;
            runOnUiThread(() -> {
                // If the exception had no message, failure is null and the dialog shows no message
                // text.
                if (isDestroyed() || isFinishing()) return; bookBusy = false; engineDetail = done != null ? "CTG book imported" : "CTG import failed"; refresh(); if (!active) return;
                new AlertDialog.Builder(this).setTitle(engineDetail).setMessage(done != null ? done + "\nAll three files imported as read-only copies. Select CTG for White or Black in Opening books." : failure).setPositiveButton("OK", null).show();
            });
        });
    }

    private void previewBook() {
        // Uses the position being viewed, not necessarily the latest one, and the book of the side
        // to move there.
        ChessPosition position = game.positions().get(viewPly()); BookSettings settings = position.white ? whiteBook : blackBook;
        if (!settings.external() || bookStore.get(settings.file) == null) {
            new AlertDialog.Builder(this).setTitle("Book moves").setMessage("Select a BIN or CTG book for the side to move first.").setPositiveButton("OK", null).show(); return;
        }
        // Unlike scan and import, a preview does not pause play or cancel the engine; it only
        // blocks other operations through bookBusy.
        File file = bookStore.get(settings.file); bookBusy = true;
        worker.execute(() -> {
            StringBuilder out = new StringBuilder(); String error = null;
            try {
                List<PolyglotBook.Choice> choices = bookStore.lookup(file, position);
                out.append(settings.file).append("\n").append(position.white ? "White" : "Black").append(" to move\n");
                // Depth is compared with the fullmove number, so a depth of 20 is exceeded from
                // move 21. The moves are still listed.
                if (position.fullmove > settings.depth) out.append("Beyond configured book depth.\n");
                long total = 0; for (PolyglotBook.Choice choice : choices) total += choice.weight;
                // Each move's share is its weight over the total. For weights 30 and 10, this
                // shows 75.0% and 25.0%.
                for (PolyglotBook.Choice choice : choices) out.append(position.san(position.find(choice.move), position.legal())).append("   ").append(choice.weight).append("   ").append(String.format(Locale.US, "%.1f%%", 100.0 * choice.weight / total)).append('\n');
                if (choices.isEmpty()) out.append("No legal book moves.");
            } catch (Exception e) { error = "Book unavailable: " + e.getMessage(); }
            String body = error != null ? error : out.toString();
            // refresh runs even when inactive, so the busy state is cleared on screen either way.
            runOnUiThread(() -> { if (isDestroyed() || isFinishing()) return; bookBusy = false; if (active) new AlertDialog.Builder(this).setTitle(BookStore.format(settings.file) + " book moves").setMessage(body).setPositiveButton("OK", null).show(); refresh(); });
        });
    }

    /**
     * Shared gate for engine changes: blocked during a match and while a book, settings or
     * tablebase job is running.
     */
    private boolean engineChangeAllowed() {
        if (matchActive()) { Toast.makeText(this, "End the match before changing engines", Toast.LENGTH_SHORT).show(); return false; }
        if (bookBusy || settingsBusy || tbBusy) { Toast.makeText(this, "Wait for the current operation", Toast.LENGTH_SHORT).show(); return false; }
        return true;
    }

    private void showEngineSelection() {
        if (!engineChangeAllowed()) return;
        String[] options = {"Select White engine", "Select Black engine", "Remove / restore engines", "How to import an engine"};
        new AlertDialog.Builder(this).setTitle("Engine selection / import").setItems(options, (d, which) -> {
            // The indices follow the options array: 0 is White, 1 is Black, 2 is manage, 3 is
            // help.
            if (which == 2) manageEngines();
            else if (which == 3) new AlertDialog.Builder(this).setTitle("Import an Android engine")
                    .setMessage("Install a trusted ARM64 Open Exchange (OEX) engine APK using Android's normal installer. Return here and choose White or Black; the list is rescanned. Only installed packages exposing an accessible executable native library can be launched in this preview. Raw engine files and Windows EXEs are not executable on modern Android.")
                    .setPositiveButton("OK", null).show();
            else chooseEngine(which == 0);
        }).show();
    }

    private void chooseEngine(boolean white) {
        if (!engineChangeAllowed()) return;
        List<OexEngines.Entry> entries = oex.discover();
        String[] labels = new String[entries.size()];
        for (int i = 0; i < labels.length; i++) {
            OexEngines.Entry e = entries.get(i);
            labels[i] = e.name + ((e.id.equals(white ? whiteEngineId : blackEngineId)) ? " ✓" : "") + (e.available() ? "" : " (not launchable)");
        }
        new AlertDialog.Builder(this).setTitle(white ? "Select White engine" : "Select Black engine").setItems(labels, (d, which) -> {
            OexEngines.Entry selected = entries.get(which);
            if (!selected.available()) { new AlertDialog.Builder(this).setTitle("Engine unavailable").setMessage(selected.reason).setPositiveButton("OK", null).show(); return; }
            Runnable apply = () -> {
                if (white) { whiteEngineId = selected.id; whiteEngineName = selected.name; whiteProfile = loadProfile(true, selected.id, false); }
                else { blackEngineId = selected.id; blackEngineName = selected.name; blackProfile = loadProfile(false, selected.id, false); }
                newGame(); engineDetail = "Engine selected"; refresh();
            };
            // Picking the engine already selected does nothing. Any other choice asks for
            // confirmation, because applying it starts a new game.
            if (!selected.id.equals(white ? whiteEngineId : blackEngineId)) confirmNew("Change engine", apply);
        }).show();
    }

    private void manageEngines() {
        if (!engineChangeAllowed()) return;
        List<OexEngines.Entry> entries = oex.discoverAll(); List<OexEngines.Entry> optional = new ArrayList<>(); List<String> labels = new ArrayList<>();
        // Only optional engines are listed, so the built-in engine can never be hidden here.
        for (OexEngines.Entry e : entries) if (EngineVisibility.optional(e.id)) {
            optional.add(e); String status = oex.hidden(e.id) ? " • Removed" : (e.available() ? "" : " • Not launchable");
            status += e.id.equals(whiteEngineId) || e.id.equals(blackEngineId) ? " • Selected" : "";
            labels.add(e.name + status);
        }
        if (optional.isEmpty()) { new AlertDialog.Builder(this).setTitle("Manage engines").setMessage("No installed OEX engines found. The built-in engine is protected.").setPositiveButton("OK", null).show(); return; }
        new AlertDialog.Builder(this).setTitle("Remove / restore engine").setItems(labels.toArray(new String[0]), (d, which) -> {
            OexEngines.Entry entry = optional.get(which); boolean hidden = oex.hidden(entry.id);
            new AlertDialog.Builder(this).setTitle(entry.name).setItems(new String[]{hidden ? "Restore to PEW" : "Remove from PEW", "Android app info / uninstall"}, (d2, action) -> {
                // Checked again because a match or background job may have started while this
                // dialog was open.
                if (engineChangeAllowed()) { if (action == 1) openEngineAppInfo(entry); else if (hidden) {
                    if (oex.setHidden(entry.id, false)) { engineDetail = "Engine restored"; refresh(); Toast.makeText(this, "Restored " + entry.name, Toast.LENGTH_SHORT).show(); }
                    else Toast.makeText(this, "Restore could not be saved", Toast.LENGTH_LONG).show();
                } else confirmRemoveEngine(entry); }
            }).setNegativeButton("Cancel", null).show();
        }).setNegativeButton("Close", null).show();
    }

    private boolean selectedEngine(String id) { return id.equals(whiteEngineId) || id.equals(blackEngineId); }

    private void confirmRemoveEngine(OexEngines.Entry entry) {
        boolean selected = selectedEngine(entry.id);
        String warning = "Remove " + entry.name + " from all PEW engine selectors?\n\nThe Android app and saved engine settings remain installed. Restore it at any time." + (selected ? "\n\nThis engine is selected. PEW will select the built-in engine for the affected side(s) and start a new game. Saved PGNs remain unchanged." : "");
        new AlertDialog.Builder(this).setTitle("Remove engine").setMessage(warning).setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, w) -> {
            // Selection is recomputed because it may have changed since the warning text was
            // built.
            if (!engineChangeAllowed()) return; boolean selectedNow = selectedEngine(entry.id);
            // Hiding is persisted first. If it cannot be saved, nothing else changes.
            if (!oex.setHidden(entry.id, true)) { Toast.makeText(this, "Removal could not be saved", Toast.LENGTH_LONG).show(); return; }
            cancelEngine();
            // Both sides may use this engine. Each is reset to the built-in engine, with a single
            // new game afterwards.
            if (selectedNow) { OexEngines.Entry builtin = oex.get("builtin"); if (entry.id.equals(whiteEngineId)) { whiteEngineId = builtin.id; whiteEngineName = builtin.name; whiteProfile = loadProfile(true, builtin.id, false); } if (entry.id.equals(blackEngineId)) { blackEngineId = builtin.id; blackEngineName = builtin.name; blackProfile = loadProfile(false, builtin.id, false); } newGame(); }
            engineDetail = "Engine removed from PEW"; saveGame(true); refresh(); Toast.makeText(this, entry.name + " removed from PEW", Toast.LENGTH_SHORT).show();
        }).show();
    }

    private void openEngineAppInfo(OexEngines.Entry selected) {
        // An empty package name leaves nothing to open, so the call returns without a dialog.
        String pkg = EngineVisibility.packageName(selected.id); if (pkg.isEmpty()) return;
        List<OexEngines.Entry> entries = oex.discoverAll(); List<String> selectedShared = new ArrayList<>();
        // One package can supply several engines, so uninstalling is blocked while any engine from
        // it is selected.
        for (OexEngines.Entry e : entries) if (pkg.equals(EngineVisibility.packageName(e.id)) && selectedEngine(e.id)) selectedShared.add(e.name);
        if (!selectedShared.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Engine currently selected").setMessage("Select a different engine, or remove the selected engine from PEW first, before uninstalling this Android app. It may provide more than one engine.").setPositiveButton("OK", null).show(); return;
        }
        new AlertDialog.Builder(this).setTitle("Android app info").setMessage("Android will show the installed provider app. Use its Uninstall control if you want to remove it from the device. This can also remove other engines supplied by that app.").setNegativeButton("Cancel", null).setPositiveButton("Open app info", (d, w) -> {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg))); }
            catch (Exception e) { Toast.makeText(this, "Cannot open app info", Toast.LENGTH_LONG).show(); }
        }).show();
    }

    private EngineSettings loadSettings(String prefix) {
        EngineSettings d = EngineSettings.defaults(); int[] rootWeights = new int[9];
        // Lookup order is per-side key, then the unprefixed shared key, then the default. Indices
        // 0 through 8 give nine root weights.
        for (int i = 0; i < rootWeights.length; i++) rootWeights[i] = prefs.getInt(prefix + "root_" + i, prefs.getInt("root_" + i, d.weight(i)));
        return new EngineSettings(
                prefs.getInt(prefix + "threads", prefs.getInt("threads", d.threads)),
                prefs.getInt(prefix + "hash", prefs.getInt("hash", d.hash)),
                prefs.getBoolean(prefix + "ponder", prefs.getBoolean("ponder", d.ponder)),
                prefs.getBoolean(prefix + "book", prefs.getBoolean("book", d.book)),
                prefs.getBoolean(prefix + "avoidRepetition", prefs.getBoolean("avoidRepetition", d.avoidRepetition)),
                prefs.getBoolean(prefix + "rootMix", prefs.getBoolean("rootMix", d.rootMix)), rootWeights);
    }

    /**
     * For example, White with id "builtin" gives "uci_profile_v1_white_builtin".
     */
    private String profileKey(boolean white, String id) { return "uci_profile_v1_" + (white ? "white_" : "black_") + id; }

    private Map<String, String> loadProfile(boolean white, String id, boolean allowLegacy) {
        Map<String, String> loaded = new LinkedHashMap<>();
        String serialized = prefs.getString(profileKey(white, id), null);
        if (serialized == null) {
            // Fall back to the pre-profile per-side settings until they have been migrated
            if (allowLegacy && !prefs.getBoolean("uci_profiles_migrated", false))
                return UciOption.legacy(loadSettings(white ? "white_" : "black_"));
            // With no stored profile, and legacy not allowed or already migrated, an empty map
            // means no options are set.
            return loaded;
        }
        // Malformed JSON is ignored. Entries read before the failure are kept, so a partial map
        // can be returned.
        try {
            JSONObject object = new JSONObject(serialized);
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String name = keys.next(); loaded.put(name, object.getString(name));
            }
        } catch (Exception ignored) {
        }
        return loaded;
    }

    private void storeProfile(SharedPreferences.Editor editor, boolean white, String id, Map<String, String> profile) {
        // Written as a flat JSON object of strings, which is the form loadProfile reads back.
        editor.putString(profileKey(white, id), new JSONObject(profile).toString());
    }

    private Switch settingSwitch(LinearLayout parent, String label, boolean enabled) {
        Switch value = new Switch(this); value.setText(label); value.setTextColor(0xFFEDF6F4);
        value.setTextSize(15); value.setChecked(enabled); value.setMinHeight(dp(44));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        parent.addView(value, new LinearLayout.LayoutParams(-1, -2)); return value;
    }

    private EditText numberSetting(LinearLayout parent, String label, int value) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the label take the space left beside the fixed 104dp
        // input.
        row.addView(text(label, 15, 0xFFEDF6F4, false), new LinearLayout.LayoutParams(0, -2, 1));
        // TYPE_CLASS_NUMBER alone allows digits only, with no sign or decimal point.
        EditText input = new EditText(this); input.setTextColor(0xFFEDF6F4); input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true); input.setSelectAllOnFocus(true); input.setText(String.valueOf(value));
        row.addView(input, new LinearLayout.LayoutParams(dp(104), -2)); parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    private void showEngineSettings() {
        if (matchActive()) { Toast.makeText(this, "End the match before changing settings", Toast.LENGTH_SHORT).show(); return; }
        if (tbBusy || settingsBusy) { Toast.makeText(this, "Please wait for the current operation", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this).setTitle("Engine settings")
                .setItems(new String[]{"White • " + whiteEngineName, "Black • " + blackEngineName}, (d, which) -> probeSideSettings(which == 0)).show();
    }

    private void finishSettings() {
        settingsBusy = false; ticket.incrementAndGet();
        // The volatile field is read once into a local, so the null check and close() act on the
        // same probe.
        optionDialog = null; UciEngine p = optionProbe; if (p != null) p.close(); refresh();
    }


}
