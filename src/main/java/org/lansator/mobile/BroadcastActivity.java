/*
 * Shows a screen for browsing Lichess broadcast tournaments, built entirely in code. Pages of
 * tours are fetched on one background thread through BroadcastClient.page, then filtered on the UI
 * thread by the category spinner and the filter text. Tapping a tour fetches its rounds and lists
 * them in a dialog. Picking a round, or pasting a round link or ID, starts BroadcastRoundActivity
 * with "id", "tour" and "round" extras. The busy flag allows one request at a time and is read by
 * every control handler. The category, page and filter text are saved with the instance state.
 */
package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Browse active/upcoming/past Lichess broadcasts and select a discoverable round. */
public final class BroadcastActivity extends Activity {
    private static final int BG = 0xFF10262B;
    private static final int PANEL = 0xFF17363C;
    private static final int TEXT = 0xFFEDF6F4;
    private static final int MUTED = 0xFFB0C9C6;
    private static final int TEAL = 0xFF9CE6D0;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status;
    private EditText filter;
    private Spinner categories;
    private ListView list;
    private Button prev, next, refresh;
    /**
     * tours holds the last fetched page; visible is the filtered subset that backs the list
     * adapter, so a list position indexes straight into it.
     */
    private List<BroadcastClient.Tour> tours = new ArrayList<>(), visible = new ArrayList<>();
    private String category = "All";
    /**
     * nextPage is the server's next past-results page, 0 when there is none; page only changes
     * after a successful load.
     */
    private int page = 1, nextPage = 0;
    /**
     * busy is true from the start of a worker request until its UI callback runs; active is true
     * between onResume and onPause and stops the rounds dialog from opening on a paused screen.
     */
    private boolean busy = false, active;

    /**
     * Converts dp to pixels, e.g. dp(44) at density 2.0 gives 88.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String value, int size, int color) {
        TextView view = new TextView(this); view.setTextSize(size); view.setTextColor(color); view.setText(value); return view;
    }
    private Button button(String value) {
        Button view = new Button(this); view.setText(value); view.setTextColor(TEXT);
        view.setAllCaps(false); view.setBackgroundColor(PANEL); view.setMinimumHeight(dp(44)); return view;
    }
    private LinearLayout col() {
        LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view;
    }
    private void add(LinearLayout root, View view) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the child fills the row width.
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }
    private void item(LinearLayout root, View view) {
        // Zero width with weight 1 makes sibling items share the row equally.
        root.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        if (state != null) { category = state.getString("category", "All"); page = state.getInt("page", 1); }
        LinearLayout root = col();
        root.setBackgroundColor(BG);
        // Pads the root by the system bar insets plus a small margin and returns the insets
        // unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(10) + insets.getSystemWindowInsetLeft(),
                    dp(8) + insets.getSystemWindowInsetTop(),
                    dp(10) + insets.getSystemWindowInsetRight(),
                    dp(8) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView title = label("♜  BROWSE LICHESS BROADCASTS", 20, TEAL); title.setTypeface(null, Typeface.BOLD); add(root, title);
        LinearLayout top = new LinearLayout(this); Button back = button("Back"), direct = button("Open link / round ID");
        back.setOnClickListener(view -> finish()); direct.setOnClickListener(view -> paste());
        item(top, back); item(top, direct); add(root, top);
        LinearLayout nav = new LinearLayout(this); categories = new Spinner(this);
        String[] categoryValues = {"All", "Live", "Upcoming", "Past"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categoryValues);
        categories.setAdapter(adapter); categories.setSelection(Arrays.asList(categoryValues).indexOf(category));
        categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                category = categoryValues[position];
                // Paging is disabled for Live and Upcoming (see controls), so switching to them
                // from a later page reloads page 1 when idle; any other switch just re-filters the
                // cached tours.
                if (!busy && page != 1 && (category.equals("Live") || category.equals("Upcoming"))) load(1);
                else render();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        nav.addView(categories, new LinearLayout.LayoutParams(dp(118), dp(48)));
        filter = new EditText(this); filter.setSingleLine(true); filter.setHint("Filter tournaments on this page");
        filter.setTextSize(14); if (state != null) filter.setText(state.getString("filter", ""));
        nav.addView(filter, new LinearLayout.LayoutParams(0, dp(48), 1));
        refresh = button("Refresh"); nav.addView(refresh, new LinearLayout.LayoutParams(-2, dp(48)));
        refresh.setOnClickListener(view -> load(page)); add(root, nav);
        status = label("Loading tournament list…", 14, MUTED); status.setPadding(0, dp(8), 0, dp(8));
        add(root, status);
        // Zero height with weight 1 gives the list whatever height the other rows leave.
        list = new ListView(this); list.setDividerHeight(dp(1)); root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check guards against a position that no longer exists in visible.
            if (!busy && position < visible.size()) selectTour(visible.get(position));
        });
        LinearLayout pages = new LinearLayout(this); prev = button("◀ Previous"); next = button("Next ▶");
        prev.setOnClickListener(view -> load(page - 1)); next.setOnClickListener(view -> load(nextPage));
        item(pages, prev); item(pages, next); add(root, pages);
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Re-filters on each keystroke only when idle; a pending load calls render itself
                // when it finishes.
                if (!busy) render();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        add(root, label("Public read-only feed • lichess.org", 12, MUTED)); setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume(); active = true;
        // Fetches the saved or default page when nothing is cached (first start or recreation);
        // otherwise only re-applies the filter.
        if (tours.isEmpty() && !busy) load(page); else if (!busy) render();
    }

    @Override protected void onPause() {
        active = false; super.onPause();
    }

    /**
     * shutdownNow interrupts the worker, and BroadcastClient.get checks for that interrupt while
     * reading.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); state.putString("category", category);
        state.putInt("page", page); state.putString("filter", filter.getText().toString());
    }

    private void controls() {
        refresh.setEnabled(!busy);
        // Previous and Next work only for All and Past, because only past results are paged by the
        // server.
        prev.setEnabled(!busy && page > 1 && (category.equals("Past") || category.equals("All")));
        // The bound of 20 matches the cap in load, e.g. on page 20 with nextPage 21, Next stays
        // disabled.
        next.setEnabled(!busy && nextPage > 0 && nextPage <= 20 && (category.equals("Past") || category.equals("All")));
        list.setEnabled(!busy);
    }

    private void render() {
        if (status == null || list == null || filter == null) return;
        // A new list is built instead of clearing the old one, because the previous adapter still
        // holds the old list.
        visible = new ArrayList<>(); String query = filter.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (BroadcastClient.Tour tour : tours) {
            // Upcoming also takes Waiting tours, which have no current round, and Past also takes
            // tours whose round status is Finished.
            boolean categoryMatches = category.equals("All") ||
                    (category.equals("Live") && tour.status.equals("Live")) ||
                    (category.equals("Upcoming") && (tour.status.equals("Upcoming") || tour.status.equals("Waiting"))) ||
                    (category.equals("Past") && (tour.status.equals("Past") || tour.status.equals("Finished")));
            // An empty query matches every name, since contains("") is always true.
            if (categoryMatches && tour.name.toLowerCase(Locale.ROOT).contains(query)) visible.add(tour);
        }
        list.setAdapter(new ArrayAdapter<BroadcastClient.Tour>(this, android.R.layout.simple_list_item_1, visible) {
            @Override public View getView(int position, View converted, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, converted, parent);
                view.setTextSize(16); view.setTextColor(TEXT);
                view.setPadding(dp(10), dp(14), dp(10), dp(14)); return view;
            }
        });
        // Skipped while busy so the progress message stays, e.g. "3 tournaments • page 2 • select
        // one".
        if (!busy) status.setText(visible.size() + " tournaments • page " + page +
                (visible.isEmpty() ? " • no matches" : " • select one"));
        controls();
    }

    private void load(int requestedPage) {
        // Ignores calls while busy or outside pages 1 to 20, e.g. Previous on page 1 asks for page
        // 0 and does nothing.
        if (busy || requestedPage < 1 || requestedPage > 20) return;
        busy = true; controls(); status.setText("Fetching Lichess tournaments…");
        worker.execute(() -> {
            try {
                BroadcastClient.Page received = BroadcastClient.page(requestedPage);
                runOnUiThread(() -> {
                    // busy is cleared before the finishing check so the flag is never left set.
                    busy = false; if (isFinishing() || isDestroyed()) return;
                    // page, nextPage and tours are replaced together only on success; a failed
                    // load keeps the previous page on screen.
                    page = requestedPage; nextPage = received.next; tours = received.tours; render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    busy = false; if (isFinishing() || isDestroyed()) return;
                    controls(); status.setText("Unable to load tournaments • " + error.getMessage());
                });
            }
        });
    }

    private void selectTour(BroadcastClient.Tour tour) {
        // Reuses the busy guard, so a round fetch and a page fetch never run at once.
        if (busy) return; busy = true; controls(); status.setText("Loading rounds • " + tour.name);
        worker.execute(() -> {
            try {
                List<BroadcastClient.Round> rounds = BroadcastClient.rounds(tour.id);
                runOnUiThread(() -> {
                    // render restores the status line and controls first; if the screen is paused
                    // by then, no dialog is shown.
                    busy = false; if (isFinishing() || isDestroyed()) return; render();
                    if (!active) return;
                    // This message is set after render so it replaces the tournament count.
                    if (rounds.isEmpty()) { status.setText("No rounds published yet"); return; }
                    String[] labels = new String[rounds.size()];
                    for (int i = 0; i < labels.length; i++) labels[i] = rounds.get(i).toString();
                    // which is an index into labels, which were built from rounds in the same
                    // order.
                    new AlertDialog.Builder(this).setTitle(tour.name).setItems(labels,
                            (dialog, which) -> open(rounds.get(which).id, tour.name, rounds.get(which).name))
                            .setNegativeButton("Cancel", null).show();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    busy = false; if (isFinishing() || isDestroyed()) return;
                    controls(); status.setText("Unable to load rounds • " + error.getMessage());
                });
            }
        });
    }

    private void paste() {
        final EditText input = new EditText(this); input.setHint("https://lichess.org/broadcast/…"); input.setSingleLine(true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Open Lichess round").setView(input)
                .setNegativeButton("Cancel", null).setPositiveButton("Open", null).create();
        // The Open handler is attached after the dialog is shown, replacing the default one that
        // would dismiss it, so invalid input keeps the dialog open with an error.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String id = BroadcastFeed.roundId(input.getText().toString());
            // BroadcastFeed.roundId returning an empty string counts as unparseable input.
            if (id.isEmpty()) { input.setError("Enter a Lichess round URL or 8-character round ID"); return; }
            dialog.dismiss(); open(id, "Lichess broadcast", "");
        }));
        dialog.show();
    }

    private void open(String id, String tourName, String roundName) {
        // Ignored while a request is running.
        if (busy) return; Intent intent = new Intent(this, BroadcastRoundActivity.class);
        intent.putExtra("id", id); intent.putExtra("tour", tourName); intent.putExtra("round", roundName);
        startActivity(intent);
    }
}
