package org.lansator.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** What one move left on record: White-view eval, book flag, search depth and time taken. */
public final class MoveTelemetry {
  /** Nothing recorded, as for a human move. */
  public static final MoveTelemetry EMPTY = new MoveTelemetry("", false, 0, -1);
  /**
   * Details read as UciEngine.infoDetail writes them, already White-view: "Depth 18 • +0.35 (White) • 1,234 NPS"
   * or "Depth 9 • Mate -3 (White)". Comments read as pgnComment writes them, "{book 0.300s}" or
   * "{[%eval -1.20] depth 18 1.234s}"; [%eval] also takes other tools' "+0.35" and "#-2".
   */
  private static final Pattern MATE = Pattern.compile("\\bMate (-?\\d{1,9})"), SCORE = Pattern.compile("([+-]\\d{1,9}(?:\\.\\d+)?) \\(White\\)"),
      DEPTH = Pattern.compile("(?i)\\bdepth (\\d{1,9})"), EVAL = Pattern.compile("\\[%eval\\s+(#?)\\+?(-?\\d{1,9}(?:\\.\\d+)?)"),
      BOOK = Pattern.compile("(?i)\\{\\s*book\\b"), TIME = Pattern.compile("(?<=[\\s{])(\\d{1,12}(?:\\.\\d+)?)s(?=[\\s}])");
  /** eval is "" when there is none; depth 0 and time -1 mean unknown. */
  public final String eval; public final boolean book; private final int depth; private final long time;
  private MoveTelemetry(String eval, boolean book, int depth, long time) { this.eval = eval; this.book = book; this.depth = depth; this.time = time; }

  /** elapsedMs below 0 records no time, as for the live eval bar. */
  public static MoveTelemetry fromSearch(String details, long elapsedMs) {
    Matcher mate = MATE.matcher(details), score = SCORE.matcher(details), depth = DEPTH.matcher(details);
    return new MoveTelemetry(mate.find() ? "#" + mate.group(1) : score.find() ? score.group(1).replace("+", "") : "", false, depth.find() ? Integer.parseInt(depth.group(1)) : 0, Math.max(-1, elapsedMs));
  }
  /** The book mode is not kept: a GUI book move records only that it was one and its delay. */
  public static MoveTelemetry fromBook(long delayMs, String bookMode) { return new MoveTelemetry("", true, 0, Math.max(-1, delayMs)); }
  /** Anything without a recognised part, including "" and foreign comments, gives EMPTY. */
  public static MoveTelemetry fromComment(String comment) {
    Matcher eval = EVAL.matcher(comment), depth = DEPTH.matcher(comment), time = TIME.matcher(comment);
    MoveTelemetry entry = new MoveTelemetry(eval.find() ? eval.group(1) + eval.group(2) : "", BOOK.matcher(comment).find(), depth.find() ? Integer.parseInt(depth.group(1)) : 0, time.find() ? Math.round(Double.parseDouble(time.group(1)) * 1000) : -1);
    return entry.body().isEmpty() ? EMPTY : entry;
  }

  /** Shown after the SAN, e.g. " +0.35 d18 1.2s" or " [Book] 0.3s"; EMPTY shows nothing. */
  public String inline() { return (book ? " [Book]" : "") + (eval.isEmpty() ? "" : " " + (eval.matches("\\d.*") ? "+" : "") + eval) + (depth > 0 ? " d" + depth : "") + (time < 0 ? "" : String.format(Locale.US, " %.1fs", time / 1000.0)); }
  private String body() { String text = (book ? " book" : "") + (eval.isEmpty() ? "" : " [%eval " + eval + "]") + (depth > 0 ? " depth " + depth : "") + (time < 0 ? "" : String.format(Locale.US, " %.3fs", time / 1000.0)); return text.isEmpty() ? "" : "{" + text.substring(1) + "}"; }
  /** The comment and a space to follow the move in movetext, or "" when nothing is recorded. */
  public String pgnComment() { String body = body(); return body.isEmpty() ? "" : body + " "; }

  /** One comment per line, in move order. */
  public static String encodeAll(List<MoveTelemetry> entries) { return entries.stream().map(MoveTelemetry::body).collect(Collectors.joining("\n")); }
  /** Exactly moves entries: missing lines pad with EMPTY, extra lines are dropped. */
  public static List<MoveTelemetry> restore(String saved, int moves) {
    String[] lines = saved.split("\n", -1); List<MoveTelemetry> entries = new ArrayList<>();
    for (int i = 0; i < moves; i++) entries.add(i < lines.length ? fromComment(lines[i]) : EMPTY); return entries;
  }
}
