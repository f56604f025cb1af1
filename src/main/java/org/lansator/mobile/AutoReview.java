/*
 * Grades each move of a replayed game by comparing engine evidence for the positions before and
 * after it, and writes a main-line PGN with those grades as comments. Position holds one ply's
 * evidence, either from a cached search or from a finished position. assessment does the grading,
 * and detail and pgn format it. The evaluations list is indexed by position, with index 0 the
 * start, so pgn needs moves.size() + 1 entries.
 */
package org.lansator.mobile;

import java.util.List;
import java.util.Map;

/** Auto Analyse assessment and main-line PGN export. */
public final class AutoReview {
  private AutoReview() {}

  /** Cached search or terminal-position evidence for one ply. */
  public static final class Position {
    /**
     * score is display text from Line.evaluation or a fixed terminal value; exact holds only for
     * unbounded searched lines and terminal positions.
     */
    public final AnalysisModel.Line line; public final String best; public final String score; public final boolean exact;
    Position(AnalysisModel.Line line, String best, String score, boolean exact) { this.line = line; this.best = best; this.score = score; this.exact = exact; }
    /**
     * With no cached line, the score is empty and exact is false.
     */
    public static Position searched(AnalysisModel.Line cached, String bestMove) { return new Position(cached, bestMove, cached == null ? "" : cached.evaluation(), cached != null && cached.bound.isEmpty()); }
    public static Position terminal(ChessPosition position) {
      // With no legal moves, check means the side to move is mated: White to move gives "#-1",
      // Black "#1", and stalemate "+0.00". A null return means the position is not terminal and
      // needs a search.
      if (position.legal().isEmpty()) return new Position(null, "", position.inCheck(position.white) ? (position.white ? "#-1" : "#1") : "+0.00", true);
      if (position.insufficient()) return new Position(null, "", "+0.00", true); return null;
    }
  }

  public static String assessment(PgnReplay replay, int ply, Position before, Position after) {
    // ply is 1-based, so moves.get(ply - 1) is the move just played, and engine agreement is
    // checked before any score.
    if (before == null || after == null) return "Pending"; if (before.best.equals(replay.moves.get(ply - 1))) return "✓ Engine agreement";
    if (!before.exact || !after.exact || before.score.isEmpty() || after.score.isEmpty()) return "Reviewed • score uncertain";
    // Only centipawn text such as "+0.37" parses; "#3" throws and is reported as a mate score.
    // Loss is taken from the mover's side: White going from +1.20 to -0.90 loses 2.1, a blunder;
    // Black going from -0.50 to +0.20 loses 0.7, an inaccuracy.
    try { double prior = Double.parseDouble(before.score), next = Double.parseDouble(after.score); if (Math.abs(prior) >= 100 || Math.abs(next) >= 100) return "Reviewed"; double loss = (prior - next) * (replay.positions.get(ply - 1).white ? 1 : -1); return loss >= 2 ? "?? Blunder" : loss >= 1 ? "? Mistake" : loss >= .5 ? "?! Inaccuracy" : "Reviewed"; }
    catch (NumberFormatException ignored) { return "Reviewed • mate score"; }
  }

  public static String detail(PgnReplay replay, int ply, Position before, Position after) {
    // The engine's best move is shown in SAN only if it matches a move in the position before the
    // played move; otherwise a dash is shown.
    String best = "—"; if (before != null && !before.best.isEmpty()) { ChessPosition position = replay.positions.get(ply - 1); ChessPosition.Move move = position.find(before.best); if (move != null) best = position.san(move, position.legal()); }
    return replay.notation(ply) + "  " + assessment(replay, ply, before, after) + "  •  " + (after == null || after.score.isEmpty() ? "—" : after.score) + "  •  best " + best;
  }

  public static String pgn(PgnReplay replay, List<Position> evaluations, String engine, int seconds) {
    // Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
    StringBuilder b = new StringBuilder(); for (Map.Entry<String, String> tag : replay.record.tags.entrySet()) b.append('[').append(tag.getKey()).append(" \"").append(tag.getValue().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")).append("\"]\n");
    if (!replay.record.tags.containsKey("Result")) b.append("[Result \"").append(replay.record.result).append("\"]\n");
    // Braces are stripped from the engine name so it cannot end the PGN comment early.
    b.append("\n{PEW Auto Analyse: ").append(engine.replace("{", "").replace("}", "")).append(", ").append(seconds).append(" s/position; provisional assessments; main-line review copy.}\n");
    for (int ply = 1; ply <= replay.moves.size(); ply++) {
      // A comment is added only when evidence exists on both sides of the move.
      b.append(replay.notation(ply)); Position before = evaluations.get(ply - 1), after = evaluations.get(ply); if (before != null && after != null) {
        b.append(" {");
        if (!after.score.isEmpty()) b.append("[%eval ").append(after.score).append("] ");
        if (after.line != null) b.append("[%depth ").append(after.line.depth).append("] ");
        b.append(assessment(replay, ply, before, after));
        if (!before.best.isEmpty()) b.append("; best ").append(before.best);
        b.append('}');
      }
      // A line break after every eighth ply keeps the exported lines short.
      b.append(' '); if (ply % 8 == 0) b.append('\n');
    }
    return b.append(replay.record.result).append('\n').toString();
  }
}
