/*
 * Keeps the chosen BoardPalette name in private SharedPreferences, offers a dialog of all palettes
 * with their light and dark swatches, and draws the evaluation rail beside the board. get reads
 * the stored name, and BoardPalette.from turns unknown data into a palette. choose stores a tapped
 * palette, hands it to the caller and closes the dialog. drawEval turns an evaluation into a
 * two-colour split through EvalBarModel.split.
 */
package org.lansator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/** Small Android SharedPreferences adapter around the board palette model. */
final class BoardAppearance {
  private static final String PREFS = "pew_board_appearance", KEY = "palette";
  /**
   * "TEAL" is used when nothing has been stored yet.
   */
  static BoardPalette get(Context context) { return BoardPalette.from(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "TEAL")); }

  /** Show a scrollable selector with light/dark swatches. */
  static void choose(Activity activity, Consumer<BoardPalette> applied) {
    BoardPalette[] palettes = BoardPalette.values();
    BoardPalette active = get(activity);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    int outer = dp(activity, 12);
    root.setPadding(outer, outer, outer, outer);
    ScrollView scroll = new ScrollView(activity);
    root.setBackgroundColor(0xff10262b);
    scroll.addView(root);
    // The dialog is built before the rows so each row's click listener can dismiss it.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Board colours")
        .setView(scroll)
        .setNegativeButton("Cancel", null)
        .create();
    for (BoardPalette palette : palettes) {
      LinearLayout row = new LinearLayout(activity);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(outer, dp(activity, 4), outer, dp(activity, 4));
      row.setMinimumHeight(dp(activity, 50));
      TextView label = new TextView(activity);
      // The active palette gets a check mark here and a lighter row background below.
      label.setText(palette.label + (palette == active ? "  ✓" : ""));
      label.setTextSize(16);
      label.setTextColor(0xffedf6f4);
      // Width 0 with weight 1 lets the label take whatever width the two fixed 32 dp swatches
      // leave.
      row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      for (int colour : new int[]{palette.light, palette.dark}) {
        View swatch = new View(activity); swatch.setBackgroundColor(colour);
        row.addView(swatch, new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)));
      }
      row.setBackgroundColor(palette == active ? 0xff28594e : 0xff17363c);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = dp(activity, 3); root.addView(row, params);
      row.setOnClickListener(clicked -> {
        // apply saves in the background, so the callback runs at once with the tapped palette
        // rather than waiting for the write.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, palette.name()).apply();
        applied.accept(palette); dialog.dismiss();
      });
    }
    dialog.show();
  }

  /**
   * Rounds to pixels but never below 1: 12 dp at density 2.75 gives 33 px, and 0.2 dp at density 1
   * gives 1 rather than 0.
   */
  static int dp(Context context, float value) { return Math.max(1, Math.round(value * context.getResources().getDisplayMetrics().density));
  }

  /** Width reserved beside the board for the evaluation rail. */
  static int reserve(Context context) { return dp(context, 17); }

  /** Draw the fixed evaluation rail and the Black/White proportional split. */
  static void drawEval(Canvas canvas, Context context, float left, float top, float height, double evaluation, boolean topIsWhite) {
    // A zero or negative height draws nothing.
    if (height <= 0) return;
    float barLeft = left + dp(context, 3), barWidth = dp(context, 12), barRight = barLeft + barWidth;
    float bottom = top + height;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(0xff9fb5b7); canvas.drawRect(barLeft, top, barRight, bottom, paint);
    // A 1 dp inset leaves the grey background visible as a border.
    float inset = dp(context, 1), innerLeft = barLeft + inset, innerRight = barRight - inset, innerTop = top + inset, innerBottom = bottom - inset;
    // If the border leaves no room inside, only the border is drawn.
    if (innerRight <= innerLeft || innerBottom <= innerTop) return;
    // An unknown evaluation fills the rail with muted grey and a thin centre line, 2 dp tall,
    // instead of a split.
    if (Double.isNaN(evaluation)) { paint.setColor(0xff56686c); canvas.drawRect(innerLeft, innerTop, innerRight, innerBottom, paint); paint.setColor(0xffb6c5c5); float y = (innerTop + innerBottom) / 2f; canvas.drawRect(innerLeft, y - inset, innerRight, y + inset, paint); return; }
    // split gives the top part's fraction of the inner height; the top is white when topIsWhite is
    // true and dark otherwise.
    float topHeight = (float) EvalBarModel.split(evaluation, topIsWhite) * (innerBottom - innerTop), middle = innerTop + topHeight;
    paint.setColor(topIsWhite ? 0xfff8f8f8 : 0xff10171a); canvas.drawRect(innerLeft, innerTop, innerRight, middle, paint);
    paint.setColor(topIsWhite ? 0xff10171a : 0xfff8f8f8); canvas.drawRect(innerLeft, middle, innerRight, innerBottom, paint);
  }
}
