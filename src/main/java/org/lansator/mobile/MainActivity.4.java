package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class MainActivity extends Activity {
    ChessGame game = new ChessGame();
    BoardView board;
    TextView status, turnLabel;
    Button undo;
    boolean flipped = false;
    private boolean active = false;
    private boolean engineFailed = false;
    private String engineDetail = "Engine ready";
    private Map<String, String> whiteProfile = new LinkedHashMap<>();
    private Map<String, String> blackProfile = new LinkedHashMap<>();
    SharedPreferences prefs;
    private OexEngines oex;
    /**
     * Volatile because the worker thread sets and clears it while other threads may read it.
     */
    private volatile UciEngine optionProbe;
    private volatile boolean settingsBusy = false;
    private AlertDialog optionDialog;

    private boolean tbEnabled = true;
    private boolean tbBusy = false;
    private String tbCatalog = "Not yet checked by engine";

    /**
     * With a single thread, probes run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Background work records this value when it starts. A different value when its result comes
     * back marks that work as stale.
     */
    private final AtomicLong ticket = new AtomicLong();
    private String whiteEngineId = "builtin", blackEngineId = "builtin";
    private boolean newEngineGame = true;
    private boolean landscape;

    private void probeSideSettings(boolean white) {
        cancelEngine();
        settingsBusy = true;
        long t = ticket.get();
        String id = white ? whiteEngineId : blackEngineId;
        String sideName = white ? "White" : "Black";
        AlertDialog d = new AlertDialog.Builder(this).setTitle(sideName + " engine options")
                .setMessage("Reading the selected engine's UCI options…")
                .setNegativeButton("Cancel", null).create();
        optionDialog = d;
        // Only the dialog that is still current ends the settings session when dismissed. The
        // paths that replace it set optionDialog to null before dismissing, so the next dialog
        // keeps the session open.
        d.setOnDismissListener(x -> { if (optionDialog == d) finishSettings(); });
        d.show();
        worker.execute(() -> {
            try {
                OexEngines.Entry entry = oex.get(id);
                if (!entry.available()) throw new IOException(entry.reason);
                // The probe engine is closed when discovery ends, even on failure. The outer
                // finally then runs after close and clears optionProbe.
                try (UciEngine e = new UciEngine(Arrays.asList(entry.path), getFilesDir())) {
                optionProbe = e;
                // A newer ticket or a cancelled dialog makes this probe stale.
                if (ticket.get() != t || !settingsBusy) return;
                List<UciOption> options = e.discoverOptions();
                String name = e.name();
                runOnUiThread(() -> {
                    // State can change between the worker posting this and the UI thread running
                    // it. This dialog must still be current, the activity active and the ticket
                    // unchanged, or the result is dropped.
                    if (!active || optionDialog != d || ticket.get() != t) return;
                    // Cleared before dismiss() so the dismiss listener does not end the session
                    // that the settings dialog continues.
                    optionDialog = null; d.dismiss();
                    showAdvertisedSettings(white, id, name, options);
                });
                } finally { optionProbe = null; }
            } catch (Exception e) { runOnUiThread(() -> {
                if (!active || optionDialog != d || ticket.get() != t) return;
                optionDialog = null;
                d.dismiss();
                // Called directly because nulling optionDialog first stops the dismiss listener
                // from doing it.
                finishSettings();
                new AlertDialog.Builder(this).setTitle("Unable to read engine options")
                        .setMessage(String.valueOf(e.getMessage())).setPositiveButton("OK", null).show();
            }); }
        });
    }

    /**
     * Reads an editor back as option text. SeekBar progress is offset by option.min, so min 1320
     * with progress 180 gives "1500". Any view that is not a SeekBar, Switch or Spinner must be an
     * EditText.
     */
    private String editorValue(UciOption option, View editor) {
        if (editor instanceof SeekBar)
            return String.valueOf(option.min + ((SeekBar) editor).getProgress());
        if (editor instanceof Switch) return String.valueOf(((Switch) editor).isChecked());
        if (editor instanceof Spinner) return String.valueOf(((Spinner) editor).getSelectedItem());
        return ((EditText) editor).getText().toString();
    }

    /**
     * Inverse of editorValue. A Spinner value not among the choices selects the first one, and any
     * Switch value other than "true" unchecks it.
     */
    private void setEditor(UciOption option, View editor, String value) {
        if (editor instanceof SeekBar)
            ((SeekBar) editor).setProgress((int) (Long.parseLong(option.effective(value)) - option.min));
        else if (editor instanceof Switch) ((Switch) editor).setChecked(Boolean.parseBoolean(value));
        else if (editor instanceof Spinner) ((Spinner) editor).setSelection(Math.max(0, option.choices.indexOf(value)));
        else ((EditText) editor).setText(value);
    }

    /**
     * Builds the per-side settings dialog from the options the engine advertised. Options
     * recognised by StrengthOptions go on the Strength tab and all others go on the UCI tab.
     */
    private void showAdvertisedSettings(boolean white, String id, String engineName,
            List<UciOption> options) {
        Map<String, String> profile = white ? whiteProfile : blackProfile;
        StrengthOptions strength = new StrengthOptions(options);
        LinearLayout root = column(); root.setPadding(dp(14), dp(6), dp(14), dp(8));
        root.addView(text(engineName, 17, 0xff9ce6d0, true), lp(-1, -2, 0));
        LinearLayout tabs = new LinearLayout(this); Button strengthTab = button("Strength"); Button uciTab = button("UCI options");
        tabs.addView(strengthTab, weight()); tabs.addView(uciTab, weight()); root.addView(tabs, lp(-1, -2, 5));
        ScrollView scroll = new ScrollView(this); LinearLayout content = column(); content.setPadding(dp(4), dp(4), dp(4), dp(8));
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout strengthPanel = column(), uciPanel = column(); content.addView(strengthPanel); content.addView(uciPanel);
        strengthPanel.addView(text("PLAYING STRENGTH", 12, 0xff9ce6d0, true), lp(-1, -2, 4));
        strengthPanel.addView(text(strength.supported()
                    ? "Adjust the selected engine's own advertised settings. Elo is an engine estimate, not a guaranteed rating."
                    : "This engine does not advertise a standard Elo or Skill Level control. No artificial rating is applied.",
                13, 0xffb0c9c6, false), lp(-1, -2, 5));
        uciPanel.addView(text(options.size() + " options reported by this engine. Settings are saved independently for each engine and side. Large Hash/Threads values increase memory use and heat.",
                12, 0xffb0c9c6, false), lp(-1, -2, 5));
        Consumer<Boolean> showTab = show -> { strengthPanel.setVisibility(show ? View.VISIBLE : View.GONE); uciPanel.setVisibility(show ? View.GONE : View.VISIBLE);
            strengthTab.setBackground(panel(show ? 0xff28594e : 0xff17363c, 0xff31545a, 8)); uciTab.setBackground(panel(show ? 0xff17363c : 0xff28594e, 0xff31545a, 8)); scroll.scrollTo(0, 0); };
        // Opens on the Strength tab only when the engine offers a strength control.
        strengthTab.setOnClickListener(z -> showTab.accept(true)); uciTab.setOnClickListener(z -> showTab.accept(false)); showTab.accept(strength.supported());
        Map<UciOption, View> editors = new LinkedHashMap<>();
        for (UciOption o : options) {
            LinearLayout panel = strength.contains(o) ? strengthPanel : uciPanel;
            // Managed options and buttons get a note but no editor. They are never saved,
            // validated or reset by Defaults.
            if (o.managed() || o.type.equals("button")) {
                String note = o.key.equals("syzygypath") ? "Managed by PEW Syzygy import" :
                        o.key.equals("uci_chess960") ? "Managed by PEW • standard chess" : "Engine action • not a saved setting";
                panel.addView(text(o.name + " • " + note, 13, 0xffb0c9c6, false), lp(-1, -2, 7)); continue;
            }
            View editor; String value = o.effective(profile.get(o.key));
            if (o == strength.elo || o == strength.skill) {
                String unit = o == strength.elo ? " Elo" : "";
                TextView shown = text(value + unit, 25, 0xff9ce6d0, true); shown.setGravity(Gravity.CENTER);
                panel.addView(text(o == strength.elo ? "Target Elo" : "Skill Level", 15, 0xffedf6f4, true), lp(-1, -2, 10));
                // The slider runs from 0 to max - min, so Elo 1320–3190 gives a max of 1870, and
                // progress 0 means min.
                panel.addView(shown, lp(-1, -2, 2)); SeekBar slider = new SeekBar(this); editor = slider; slider.setMax((int) (o.max - o.min));
                slider.setProgress((int) (Long.parseLong(value) - o.min)); panel.addView(slider, new LinearLayout.LayoutParams(-1, dp(48)));
                LinearLayout range = new LinearLayout(this); TextView lo = text(String.valueOf(o.min), 12, 0xffb0c9c6, false),
                        hi = text(String.valueOf(o.max), 12, 0xffb0c9c6, false); hi.setGravity(Gravity.END);
                range.addView(lo, new LinearLayout.LayoutParams(0, -2, 1)); range.addView(hi, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(range);
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar s, int i, boolean u) { shown.setText((o.min + i) + unit); }
                    public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
                Button exact = button("Enter exact value"); exact.setOnClickListener(z -> {
                    LinearLayout v = column(); v.setPadding(dp(16), dp(6), dp(16), dp(8));
                    EditText et = numberSetting(v, o.name, (int) (o.min + slider.getProgress())); et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    AlertDialog em = new AlertDialog.Builder(this).setTitle(o.name).setView(v).setNegativeButton("Cancel", null).setPositiveButton("Set", null).create();
                    em.setOnShowListener(x -> em.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(y -> { String t = et.getText().toString();
                        // The typed value is checked against the option's range before it moves
                        // the slider. The slider stays unchanged if the value is rejected.
                        if (!o.valid(t)) { et.setError(o.min + "–" + o.max); return; } slider.setProgress((int) (Long.parseLong(t) - o.min)); em.dismiss(); }));
                    em.show(); }); LinearLayout exactRow = new LinearLayout(this); exactRow.addView(exact, weight());
                // The 1500 shortcut appears only when 1500 lies within the engine's Elo range.
                if (o == strength.elo && o.valid("1500")) { Button c = button("1500 Elo"); c.setOnClickListener(z -> slider.setProgress((int) (1500L - o.min))); exactRow.addView(c, weight()); }
                panel.addView(exactRow, lp(-1, -2, 3));
            } else if (o.type.equals("check")) { editor = settingSwitch(panel, o == strength.limit && strength.elo != null ? "Limit strength (Elo)" : o.name, Boolean.parseBoolean(value));
                if (o.key.equals("ponder")) panel.addView(text("Automatically off during engine matches.", 12, 0xffb0c9c6, false), lp(-1, -2, 0));
            } else { panel.addView(text(o.name + (o.type.equals("spin") ? " (" + o.min + "–" + o.max + ")" : ""), 14, 0xffedf6f4, true), lp(-1, -2, 8));
                if (o.type.equals("combo")) { Spinner spinner = new Spinner(this); editor = spinner; ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, o.choices);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setSelection(Math.max(0, o.choices.indexOf(value)));
                    panel.addView(spinner, new LinearLayout.LayoutParams(-1, dp(44))); }
                else { EditText et = new EditText(this); editor = et; et.setTextColor(0xffedf6f4); et.setSingleLine(true); et.setSelectAllOnFocus(true); et.setText(value);
                    et.setInputType(o.type.equals("spin") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); panel.addView(et, new LinearLayout.LayoutParams(-1, -2)); }
                if (o.key.equals("syzygyprobelimit")) panel.addView(text("Forced to zero if Syzygy is disabled.", 12, 0xffb0c9c6, false), lp(-1, -2, 0));
            }
            editors.put(o, editor);
        }
        if (strength.elo != null) { Switch limit = (Switch) editors.get(strength.limit); SeekBar slider = (SeekBar) editors.get(strength.elo);
            strengthPanel.addView(text("Enable Limit strength to use the target Elo. Turn it off for unrestricted Elo (subject to Skill Level, if provided).", 12, 0xffb0c9c6, false), lp(-1, -2, 6));
            // The Elo slider is editable only while the limit switch is on.
            slider.setEnabled(limit.isChecked()); limit.setOnCheckedChangeListener((b, c) -> slider.setEnabled(c)); }
        if (options.isEmpty()) uciPanel.addView(text("This engine did not advertise configurable options.", 14, 0xffedf6f4, false), lp(-1, -2, 8));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle((white ? "White" : "Black") + " engine settings")
                .setView(root).setNegativeButton("Cancel", null).setNeutralButton("Defaults", null)
                .setPositiveButton("Save", null).create();
        optionDialog = dialog;
        dialog.setOnDismissListener(x -> { if (optionDialog == dialog) finishSettings(); });
        dialog.setOnShowListener(x -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(z -> {
                // This resets the editors only. Nothing is stored until Save.
                for (Map.Entry<UciOption, View> e : editors.entrySet()) setEditor(e.getKey(), e.getValue(), e.getKey().defaultValue);
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(z -> {
                Map<String, String> out = new LinkedHashMap<>();
                for (Map.Entry<UciOption, View> e : editors.entrySet()) {
                    UciOption o = e.getKey(); String value = editorValue(o, e.getValue());
                    // The first invalid value aborts the whole save. The profile stays as it was
                    // and the dialog stays open.
                    if (!o.valid(value)) {
                        if (e.getValue() instanceof EditText) { ((EditText) e.getValue()).setError("Invalid value for " + o.name); e.getValue().requestFocus(); }
                        else Toast.makeText(this, "Invalid " + o.name, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only values that differ from the engine default are kept, so saving after
                    // Defaults stores an empty profile.
                    if (!value.equals(o.defaultValue)) out.put(o.key, value);
                }
                if (white) whiteProfile = out; else blackProfile = out;
                SharedPreferences.Editor saved = prefs.edit(); storeProfile(saved, white, id, out); saved.apply();
                // The engine is cancelled and a new engine game is flagged, which clears any
                // earlier failure after the settings change.
                cancelEngine(); newEngineGame = true; engineFailed = false; engineDetail = "Engine settings saved"; dialog.dismiss();
            });
        });
        // Keeps the keyboard from opening over the first text field when the dialog appears.
        dialog.show(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void addStatus(LinearLayout root) {
        // Landscape uses smaller text and padding to save vertical space.
        status = text("", landscape ? 15 : 17, 0xffedf6f4, true); status.setGravity(Gravity.CENTER);
        status.setPadding(dp(8), dp(landscape ? 5 : 10), dp(8), dp(landscape ? 5 : 10)); status.setBackground(panel(0xff17363c, 0xff31545a, 9));
        root.addView(status, lp(-1, -2, landscape ? 5 : 12)); turnLabel = text("", 12, 0xffb0c9c6, true);
        turnLabel.setGravity(Gravity.CENTER); root.addView(turnLabel, lp(-1, -2, landscape ? 4 : 8));
    }

    private void addGameControls(LinearLayout root) {
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        actions.setOrientation(LinearLayout.HORIZONTAL); Button newGame = button("New game");
        undo = button("Undo"); Button rotate = button("Rotate"); Button syzygy = button("Syzygy");
        syzygy.setOnClickListener(v -> { pauseForControl(); showSyzygy(); }); actions.addView(newGame, weight());
        actions.addView(undo, weight()); actions.addView(rotate, weight()); actions.addView(syzygy, weight());
        root.addView(actions, lp(-1, -2, landscape ? 5 : 10));
        // During a match this shows events instead of starting a game. With no moves played, a new
        // game starts without asking.
        newGame.setOnClickListener(v -> { if (matchActive()) { showEvents(); return; } pauseForControl(); if (game.uci.isEmpty()) { newGame(); return; }
            new AlertDialog.Builder(this).setTitle("New game").setMessage("Start a new game? The current game will be replaced.")
                    .setNegativeButton("Cancel", null).setPositiveButton("New game", (d, i) -> newGame()).show(); });
        undo.setOnClickListener(v -> undoMove());
        // The selection is cleared because the board orientation changes.
        rotate.setOnClickListener(v -> { flipped = !flipped; board.selected = -1; refresh(); });
    }

    private void showSyzygy() {
        // Tablebases cannot change while a tournament is running or while a tablebase operation is
        // in progress.
        if (tournamentActive()) { Toast.makeText(this, "End the tournament before changing tablebases", Toast.LENGTH_LONG).show(); return; }
        if (tbBusy) { Toast.makeText(this, "Tablebase operation in progress", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout root = column(); root.setPadding(dp(20), dp(6), dp(20), dp(10));
        root.addView(text("LOCAL SYZYGY TABLEBASES", 12, 0xff9ce6d0, true), lp(-1, -2, 0));
        root.addView(text("Included: complete 3- and 4-piece set • 35 WDL + 35 DTZ • 4.3 MB", 15, 0xffedf6f4, true), lp(-1, -2, 8));
        root.addView(text(tbCatalog, 14, 0xff9ce6d0, false), lp(-1, -2, 8));
        root.addView(text("Stockfish can use additional 5-, 6- and 7-piece files imported from a selected folder. " +
                    "Files are copied into PEW's private storage; originals remain unchanged. Import checks filename, " +
                    "format header and size, not a full source checksum.", 13, 0xffb0c9c6, false), lp(-1, -2, 8));
        settingSwitch(root, "Use Syzygy tablebases", tbEnabled).setOnCheckedChangeListener((b, c) -> {
            // The choice is persisted and the engine is cancelled. The tablebase status stays
            // unconfirmed until the engine checks it again.
            tbEnabled = c; prefs.edit().putBoolean("syzygyEnabled", c).apply(); cancelEngine(); newEngineGame = true;
            engineFailed = false; tbCatalog = c ? "Enabled • awaiting engine check" : "Disabled"; engineDetail = c ? "Syzygy enabled" : "Syzygy disabled"; refresh();
        });
        root.addView(text("Test engine searches two known endgames and reports actual tablebase hits. It does not change the current game.", 13, 0xffb0c9c6, false), lp(-1, -2, 8));
        ScrollView scroll = new ScrollView(this); scroll.addView(root);
        new AlertDialog.Builder(this).setTitle("Syzygy tablebases").setView(scroll).setNegativeButton("Close", null)
                .setNeutralButton("Import folder", (d, w) -> pickSyzygyFolder())
                .setPositiveButton("Test engine", (d, w) -> testSyzygy()).show();
    }

}
