/*
 * Turns engine "info" text into immutable Line records scored from White's side, checks FEN
 * strings before they become a ChessPosition, and maps scores to graph values and a White share.
 * parse is the entry point for engine output. Its Line results feed prefer, which chooses between
 * a cached and a new line, and whiteShare, evaluation, first and san, which format them. Every
 * method is static or reads only final fields, so calls share no mutable state.
 */
package org.lansator.mobile;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Portable parsing, FEN and evaluation helpers for engine analysis. */
public final class AnalysisModel {
  /**
   * After parse, score is centipawns or signed mate distance from White's side, bound is "",
   * "lowerbound" or "upperbound", and pv holds single-space-separated UCI moves or is empty;
   * nodes, nps, time and hits are -1 when the engine omitted them.
   */
  public static final class Line {
    public final int rank, depth, score; public final boolean mate; public final String bound; public final String pv;
    public final long nodes, nps, time, hits;
    Line(int rank, int depth, int score, boolean mate, String bound, String pv, long nodes, long nps, long time, long hits) {
      this.rank = rank; this.depth = depth; this.score = score; this.mate = mate; this.bound = bound; this.pv = pv;
      this.nodes = nodes; this.nps = nps; this.time = time; this.hits = hits;
    }
    /**
     * The bound prefix comes first, then the score: cp 37 with lowerbound gives "≥+0.37", and mate
     * -3 with no bound gives "#-3".
     */
    public String evaluation() { return (bound.equals("lowerbound") ? "≥" : bound.equals("upperbound") ? "≤" : "") + (mate ? "#" + score : String.format(Locale.US, "%+.2f", score / 100.0)); }
    public String first() { return pv.isEmpty() ? "" : pv.split(" ", 2)[0]; }
    /**
     * Replays the pv from p, matching each token against the legal moves' UCI text, and stops at
     * the first unmatched token or after 16 moves; a move number is written before every White
     * move and before the first move, so Black to move at move 12 gives "12... Nf6 13. e4".
     */
    public String san(ChessPosition p) { StringBuilder b = new StringBuilder(); ChessPosition s = p; int i = 0; for (String u : pv.split(" ")) { if (i >= 16) break; ChessPosition.Move m = null; List<ChessPosition.Move> ms = s.legal(); Iterator<ChessPosition.Move> it = ms.iterator(); while (it.hasNext()) { ChessPosition.Move x = it.next(); if (x.uci().equals(u)) { m = x; break; } } if (m == null) break; if (i > 0) b.append(' '); if (s.white || i == 0) b.append(s.fullmove).append(s.white ? ". " : "... "); b.append(s.san(m, ms)); s = s.apply(m); i++; } return b.toString(); }
  }
  /**
   * Group 1 is the score kind, group 2 the signed value, group 3 the optional bound.
   */
  private static final Pattern SCORE = Pattern.compile("\\bscore (cp|mate) (-?\\d+)(?: (lowerbound|upperbound))?");
  /**
   * Returns fallback when the key is absent or its digits overflow a long, because parseLong then
   * throws.
   */
  private static long number(String line, String key, long fallback) { Matcher m = Pattern.compile("\\b" + key + " (\\d+)\\b").matcher(line); try { return m.find() ? Long.parseLong(m.group(1)) : fallback; } catch (Exception e) { return fallback; } }
  /** Parse one bounded principal-variation line; malformed values are rejected, not clamped. */
  public static Line parse(String value, boolean white) {
    // "info string" lines carry free text, so they are rejected even if that text looks like score
    // fields.
    if (!value.startsWith("info ") || value.startsWith("info string ")) return null;
    // Fields are read only from the text before " pv ", so move text after it can never be taken
    // for a depth or score.
    int marker = value.indexOf(" pv "); String head = marker < 0 ? value : value.substring(0, marker); String pv = marker < 0 ? "" : value.substring(marker + 4).trim();
    Matcher score = SCORE.matcher(head); long depth = number(head, "depth", -1), multi = number(head, "multipv", 1);
    // A missing depth rejects the line, while a missing multipv counts as rank 1.
    if (!score.find() || depth < 0 || depth > 100_000 || multi < 1 || multi > 256) return null;
    // Integer.MIN_VALUE is rejected because negating it overflows. For Black to move, the score is
    // negated and the bound swapped, since negation reverses the inequality: "cp 50 lowerbound"
    // becomes -50 upperbound.
    try { int raw = Integer.parseInt(score.group(2)); if (raw == Integer.MIN_VALUE) return null; String bound = score.group(3) == null ? "" : score.group(3); if (!white) { raw = -raw; if (bound.equals("lowerbound")) bound = "upperbound"; else if (bound.equals("upperbound")) bound = "lowerbound"; }
      // A pv that is not entirely well-formed UCI moves is dropped to empty, but the score is
      // still returned.
      String safe = pv.matches("(?:[a-h][1-8][a-h][1-8][qrbn]?(?: +[a-h][1-8][a-h][1-8][qrbn]?)*)?") ? pv : "";
      // Runs of spaces are collapsed so first and san never split out empty tokens.
      return new Line((int) multi, (int) depth, raw, score.group(1).equals("mate"), bound, safe.replaceAll(" +", " "), number(head, "nodes", -1), number(head, "nps", -1), number(head, "time", -1), number(head, "tbhits", -1));
    } catch (NumberFormatException error) { return null; }
  }
  private AnalysisModel() {}
  /**
   * The deeper line wins. At equal depth the current line replaces a bounded cached line, or any
   * cached line when the current one is exact, so an exact cached line is never replaced by a
   * bounded one at the same depth.
   */
  public static boolean prefer(Line cached, Line current) { return cached == null || current.depth > cached.depth || current.depth == cached.depth && (!cached.bound.isEmpty() || current.bound.isEmpty()); }
  /** Validate a complete, bounded six-field FEN. */
  public static ChessPosition fen(String value) {
    // Length and line-break checks run before any splitting or parsing.
    if (value == null || value.length() > 250 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) throw new IllegalArgumentException("Use a single six-field FEN");
    // The castling field must list K, Q, k, q in that order with no repeats, or be "-"; the clock
    // fields must be one to seven digits.
    String[] f = value.trim().split("\\s+"); if (f.length != 6 || !f[2].matches("-|K?Q?k?q?") || !f[4].matches("\\d{1,7}") || !f[5].matches("\\d{1,7}")) throw new IllegalArgumentException("Invalid FEN fields");
    // Counts kings, pawns and all pieces per side in one pass; indices 0..7 and 56..63 are the two
    // edge rows, where no pawn may stand.
    ChessPosition p = ChessPosition.fromFen(value); int wk = 0, bk = 0, wp = 0, bp = 0, wm = 0, bm = 0; for (int i = 0; i < 64; i++) { char c = p.board[i]; if (c == 'K') wk++; if (c == 'k') bk++; if (c == 'P') wp++; if (c == 'p') bp++; if (c != '.') { if (ChessPosition.isWhite(c)) wm++; else bm++; } if (Character.toUpperCase(c) == 'P' && (i < 8 || i >= 56)) throw new IllegalArgumentException("Pawn on back rank"); }
    // The side not to move must not be in check.
    if (wk != 1 || bk != 1 || wp > 8 || bp > 8 || wm > 16 || bm > 16 || p.fullmove < 1 || p.inCheck(!p.white)) throw new IllegalArgumentException("Illegal kings, material or side to move");
    // Bits 0..3 of rights pair with king squares 60, 60, 4, 4 and rook squares 63, 56, 7, 0; for
    // example, bit 0 needs 'K' on 60 and 'R' on 63.
    int[] kingSquares = {60, 60, 4, 4}, rookSquares = {63, 56, 7, 0}; for (int i = 0; i < 4; i++) if ((p.rights & (1 << i)) != 0 && (p.board[kingSquares[i]] != (i < 2 ? 'K' : 'k') || p.board[rookSquares[i]] != (i < 2 ? 'R' : 'r'))) throw new IllegalArgumentException("Castling right without king/rook");
    // The en passant square must be empty and on row 5 when Black is to move, or row 2 when White
    // is to move. The opposing pawn must stand one row past it, the square behind it must be
    // empty, and halfmove must be 0.
    if (p.ep >= 0 && (p.ep / 8 != (!p.white ? 5 : 2) || p.board[p.ep] != '.' || p.board[p.ep + (p.white ? 8 : -8)] != (!p.white ? 'P' : 'p') || p.board[p.ep + (p.white ? -8 : 8)] != '.' || p.halfmove != 0)) throw new IllegalArgumentException("Invalid en passant square"); return p;
  }
  /** Parses finite graph numbers and #N forced-mate markers into -10..10; malformed data gives NaN. */
  public static double graph(String value) { if (value == null || value.isEmpty()) return Double.NaN; try { if (value.startsWith("#")) { int distance = Integer.parseInt(value.substring(1)); return distance == 0 ? Double.NaN : distance > 0 ? 10 : -10; } return Math.max(-10, Math.min(10, Double.parseDouble(value))); } catch (Exception e) { return Double.NaN; } }
  /** Converts a line's centipawn or mate score to a 0..1 White share. */
  public static double whiteShare(Line line) {
    // With no line to go on, the share is an even 0.5.
    if (line == null) return .5;
    // A mate score gives all or nothing, and mate 0 counts as even.
    if (line.mate) return line.score > 0 ? 1 : line.score < 0 ? 0 : .5;
    // tanh gives a smooth curve; for example, cp 400 gives 0.5 + 0.5·tanh(1) ≈ 0.88, and cp -400
    // gives about 0.12.
    return .5 + .5 * Math.tanh(line.score / 400.0);
  }
}
