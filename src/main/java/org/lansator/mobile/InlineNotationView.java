/*
 * Turns an InlineNotation into a styled, clickable scoresheet and scrolls so the current ply stays
 * visible. Each ply from 1 upward gets a span between its start and end offsets that reports the
 * ply number to onPly when tapped. Plies inside the book range also get a background, bold text
 * and colouring up to bookEnd. Scrolling is posted to run after layout, and the notation is kept
 * in the view's tag so a stale post can detect that newer text has replaced it.
 */
package org.lansator.mobile;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Clickable inline scoresheet. */
final class InlineNotationView {
    static void apply(TextView view, ScrollView scroller, InlineNotation notation, int current,
            IntConsumer onPly) {
        SpannableString spannable = new SpannableString(notation.text);
        // Index 0 is skipped because offsets begin at ply 1, so start.length is the ply count plus
        // one.
        for (int i = 1; i < notation.start.length; i++) {
            boolean active = i == current;
            boolean book = notation.highlightBook(i);
            // Four colours, chosen by whether the ply is active and whether it is a book ply.
            int color = active
                    ? (book ? 0xff13563b : 0xff17252d)
                    : (book ? 0xff103a27 : 0xff9ce6d0);
            // The loop variable is copied into a final local so each click handler keeps its own
            // ply number.
            final int ply = i;
            spannable.setSpan(new ClickableSpan() {
                @Override public void onClick(View ignored) { onPly.accept(ply); }
                // Overrides the default link look: it uses the chosen colour and removes the
                // underline, which is added back below only for the active book ply.
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(color);
                    paint.setUnderlineText(false);
                }
            }, notation.start[i], notation.end[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A book ply's background covers only start..bookEnd. A non-book active ply is
            // highlighted over its whole start..end range.
            if (book) spannable.setSpan(new BackgroundColorSpan(0xff8fe5a9),
                    notation.start[i], notation.bookEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (active) spannable.setSpan(new BackgroundColorSpan(0xffffe47b),
                    notation.start[i], notation.end[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(color), notation.start[i], notation.bookEnd[i],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), notation.start[i], notation.bookEnd[i],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (active && book) {
                spannable.setSpan(new UnderlineSpan(), notation.start[i], notation.bookEnd[i],
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Text between bookEnd and end gets its own colour. It is only dark for an active
            // non-book ply, which sits on the highlight background.
            if (notation.bookEnd[i] < notation.end[i]) {
                spannable.setSpan(new ForegroundColorSpan(
                                !active || book ? 0xffedf6f4 : 0xff17252d),
                        notation.bookEnd[i], notation.end[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setTag(notation);
        view.setText(spannable);
        // LinkMovementMethod is required for ClickableSpan taps to reach onClick. A zero highlight
        // colour stops the tap flash.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(0);
        view.post(() -> {
            // Stops if apply was called again before this post ran, since the tag then holds a
            // newer notation.
            if (view.getTag() != notation) return;
            if (current <= 0) {
                scroller.scrollTo(0, 0);
                return;
            }
            Layout layout = view.getLayout();
            // The layout is null until the view has been measured. A current index past the last
            // ply has no offsets.
            if (layout == null || current >= notation.start.length) return;
            int top = layout.getLineTop(layout.getLineForOffset(notation.start[current]));
            // Uses end-1 so the last character's line is found, and max with start keeps an empty
            // span from pointing before it.
            int bottom = layout.getLineBottom(layout.getLineForOffset(
                    Math.max(notation.start[current], notation.end[current] - 1)));
            int viewport = scroller.getHeight() - scroller.getPaddingTop()
                    - scroller.getPaddingBottom();
            int visibleTop = scroller.getScrollY();
            // Scrolls only when the ply's lines fall outside the visible area, then places their
            // top a third of the viewport down. For example, with top 900 and viewport 600 it
            // scrolls to 700.
            if (top < visibleTop || bottom > visibleTop + viewport) {
                scroller.scrollTo(0, Math.max(0, top - viewport / 3));
            }
        });
    }

    private InlineNotationView() {}
}
