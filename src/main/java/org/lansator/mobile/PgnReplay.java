/*
 * Replays a Record's move tokens from its starting position after checking the variant and the
 * FEN. Each token is cleaned and matched against the legal moves by SAN or UCI, and exactly one
 * match is required. The result is a set of parallel lists in which positions holds one more entry
 * than moves, san and telemetry, its first entry being the start.
 */
package org.lansator.mobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PgnReplay {
  public final PgnReader.Record record;
  public final List<ChessPosition> positions;
  public final List<String> moves;
  public final List<String> san;
  public final List<MoveTelemetry> telemetry;

  private PgnReplay(
      PgnReader.Record record,
      List<ChessPosition> positions,
      List<String> moves,
      List<String> san,
      List<MoveTelemetry> telemetry) {
    this.record = record;
    this.positions = Collections.unmodifiableList(positions);
    this.moves = Collections.unmodifiableList(moves);
    this.san = Collections.unmodifiableList(san);
    this.telemetry = Collections.unmodifiableList(telemetry);
  }

  /**
   * Normalizes a token for comparison: "12...Nf3+!" becomes "Nf3", "0-0" becomes "O-O" and "dxe8Q"
   * becomes "dxe8=Q", while move numbers and NAGs become empty.
   */
  static String clean(String raw) {
    String value = raw.replaceAll("\\$[0-9]+", "").replaceAll("^\\d+\\.+", "").replaceFirst("^\\.+", "");
    value = value.replaceAll("[!?+#]+$", "").replaceAll("[+#]+$", "").replace('0', 'O');
    if (value.matches("[a-h][18][QRBN]")) value = value.substring(0, 2) + "=" + value.charAt(2);
    else if (value.matches("[a-h]x[a-h][18][QRBN]")) value = value.substring(0, 4) + "=" + value.charAt(4);
    return value;
  }

  public static PgnReplay parse(PgnReader.Record record) throws IOException {
    String variant = record.tag("Variant", "Standard");
    if (!variant.equalsIgnoreCase("Standard")
        && !variant.equalsIgnoreCase("Chess")
        && !variant.equalsIgnoreCase("Normal"))
      throw new IOException("Unsupported chess variant: " + variant);
    ChessPosition position;
    try {
      position =
          ChessPosition.fromFen(
              record.tag("FEN", ChessPosition.START));
    } catch (Exception exception) {
      throw new IOException("Invalid starting FEN", exception);
    }
    int whiteKings = 0;
    int blackKings = 0;
    // Rejects a parsed board without exactly one king per side, or with impossible move counters,
    // before any move is generated.
    for (char item : position.board) {
      if (item == 'K') whiteKings++;
      if (item == 'k') blackKings++;
    }
    if (whiteKings != 1 || blackKings != 1 || position.fullmove < 1 || position.halfmove < 0)
      throw new IOException("Invalid starting position");

    List<ChessPosition> positions = new ArrayList<>();
    List<String> moves = new ArrayList<>();
    List<String> notation = new ArrayList<>();
    positions.add(position);
    List<MoveTelemetry> telemetry = new ArrayList<>();
    for (int item = 0; item < record.moves.size(); item++) {
      String original = record.moves.get(item);
      String cleaned = clean(original);
      // Tokens that clean to nothing leave no ply, yet item still indexes the matching comment, so
      // move numbers, NAGs and en passant marks are skipped safely.
      if (cleaned.isEmpty() || cleaned.equals("e.p.") || cleaned.equals("ep")) continue;
      if (moves.size() >= 10000) throw new IOException("Replay exceeds 10,000 plies");
      List<ChessPosition.Move> legal = position.legal();
      ChessPosition.Move selected = null;
      String selectedSan = null;
      // Accept either SAN or UCI notation, rejecting input that matches more than one move.
      for (ChessPosition.Move candidate : legal) {
        String text = position.san(candidate, legal);
        // Generated SAN is cleaned as well, so check marks and promotion spelling compare alike;
        // UCI such as e2e4 matches regardless of case.
        if (clean(text).equals(cleaned) || candidate.uci().equalsIgnoreCase(cleaned)) {
          if (selected != null)
            throw new IOException("Ambiguous move " + original + " at ply " + (moves.size() + 1));
          selected = candidate;
          selectedSan = text;
        }
      }
      if (selected == null)
        throw new IOException(
            "Cannot replay move "
                + original
                + " at ply "
                + (moves.size() + 1)
                + " ("
                + position.fullmove
                + (position.white ? "." : "...")
                + ")");
      moves.add(selected.uci());
      notation.add(selectedSan);
      // item indexes record.comments because PgnReader keeps that list parallel to record.moves.
      telemetry.add(MoveTelemetry.fromComment(record.comments.get(item)));
      position = position.apply(selected);
      positions.add(position);
    }
    return new PgnReplay(record, positions, moves, notation, telemetry);
  }

  /**
   * Formats a ply from the position before it, so ply 2 from the start gives "1... " plus Black's
   * SAN; a ply out of range gives "".
   */
  public String notation(int ply) {
    if (ply < 1 || ply > san.size()) return "";
    ChessPosition position = positions.get(ply - 1);
    return position.fullmove + (position.white ? ". " : "... ") + san.get(ply - 1);
  }
}
