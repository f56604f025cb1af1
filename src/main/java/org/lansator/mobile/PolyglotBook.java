/*
 * Reads opening books in the Polyglot format of 16-byte entries, each a key, a move, a weight and
 * a learn field, sorted by unsigned key. key() hashes a position the Polyglot way, lookup()
 * binary-searches the file for that key and sums the weights of decoded legal moves, and select()
 * picks one choice either by top weight or at random in proportion to weight. validate() checks a
 * whole file's layout before it is used.
 */
package org.lansator.mobile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public final class PolyglotBook {
  public static final class Choice {
    public final String move;
    public final long weight;

    Choice(String move, long weight) {
      this.move = move;
      this.weight = weight;
    }
  }

  /**
   * Uses entries 0 to 767 for piece and square, 768 to 771 for castling rights, 772 to 779 for the
   * en passant file and 780 for the side to move, following the Polyglot random-array layout.
   */
  public static long key(ChessPosition position) {
    long[] values = PolyglotKeys.VALUES;
    String pieces = "pPnNbBrRqQkK";
    long result = 0;
    // The board starts at a8 while Polyglot squares start at a1, hence the rank flip.
    for (int square = 0; square < 64; square++) {
      int piece = pieces.indexOf(position.board[square]);
      if (piece >= 0) result ^= values[piece * 64 + (square ^ 56)];
    }
    for (int right = 0; right < 4; right++)
      if ((position.rights & (1 << right)) != 0) result ^= values[768 + right];
    // The en passant file only counts when a pawn of the side to move can capture there.
    if (position.ep >= 0) {
      // With White to move and an en passant target on e6 (index 20), rank is 3, so d5 and f5
      // (indexes 27 and 29) are checked for a white pawn.
      int rank = position.ep / 8 + (position.white ? 1 : -1), file = position.ep % 8;
      if (rank >= 0 && rank < 8)
        for (int offset : new int[] {-1, 1})
          if (file + offset >= 0
              && file + offset < 8
              && position.board[rank * 8 + file + offset] == (position.white ? 'P' : 'p')) {
            result ^= values[772 + file];
            // A capturing pawn on both sides still toggles the file entry only once.
            break;
          }
    }
    return position.white ? result ^ values[780] : result;
  }

  /**
   * Move bits hold the target square in 0 to 5, the source in 6 to 11 and the promotion piece in
   * 12 to 14; an unusable encoding returns "", which no legal move matches.
   */
  static String decode(int raw, ChessPosition position) {
    if ((raw & 32768) != 0) return "";
    int from = ((raw >> 6) & 63) ^ 56, to = (raw & 63) ^ 56, promotion = (raw >> 12) & 7;
    if (promotion > 4) return "";
    // Polyglot writes castling as the king moving onto its own rook.
    if (position.board[from] == 'K' && from == 60) {
      // e1 to h1 becomes e1g1 and e1 to a1 becomes e1c1; the black block below does the same on
      // the eighth rank.
      if (to == 63) to = 62;
      if (to == 56) to = 58;
    }
    if (position.board[from] == 'k' && from == 4) {
      if (to == 7) to = 6;
      if (to == 0) to = 2;
    }
    return ChessPosition.square(from)
        + ChessPosition.square(to)
        + (promotion != 0 ? String.valueOf(" nbrq".charAt(promotion)) : "");
  }

  public static long validate(File file) throws IOException {
    long size = file.length();
    if (size < 16 || size % 16 != 0) throw new IOException("Not a 16-byte-record Polyglot book");
    long previous = 0;
    try (DataInputStream input =
        new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536))) {
      for (long record = 0; record < size / 16; record++) {
        /**
         * Checks for interruption every 65,536 records, so a long validation can be cancelled.
         */
        if ((record & 65535) == 0 && Thread.currentThread().isInterrupted())
          throw new InterruptedIOException("Import cancelled");
        long key = input.readLong();
        /**
         * Skips the move, weight and learn fields, since only key order is checked.
         */
        input.readLong();
        if (record > 0 && Long.compareUnsigned(key, previous) < 0)
          throw new IOException("Keys not sorted as unsigned Polyglot keys");
        previous = key;
      }
    }
    return size / 16;
  }

  public static List<Choice> lookup(File file, ChessPosition position) throws IOException {
    Set<String> legal = new HashSet<>();
    for (ChessPosition.Move move : position.legal()) legal.add(move.uci());
    Map<String, Long> totals = new TreeMap<>();
    long target = key(position);
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      long size = input.length();
      if (size < 16 || size % 16 != 0) throw new IOException("Invalid Polyglot size");
      // Binary search for the first entry whose key is not below the target.
      long low = 0, high = size / 16;
      while (low < high) {
        long middle = low + (high - low) / 2;
        input.seek(middle * 16);
        if (Long.compareUnsigned(input.readLong(), target) < 0) low = middle + 1;
        else high = middle;
      }
      // Reads from the first matching entry onward until the key changes, capped at 100,000
      // entries.
      input.seek(low * 16);
      for (long record = low; record < size / 16; record++) {
        if (record - low >= 100000) throw new IOException("Too many entries for one position");
        if (input.readLong() != target) break;
        int move = input.readUnsignedShort(), weight = input.readUnsignedShort();
        input.readInt();
        String uci = decode(move, position);
        /**
         * Zero-weight entries and moves that are illegal here are dropped, and duplicate entries
         * for one move add up.
         */
        if (weight > 0 && legal.contains(uci)) totals.put(uci, totals.getOrDefault(uci, 0L) + weight);
      }
    }
    List<Choice> choices = new ArrayList<>();
    for (Map.Entry<String, Long> entry : totals.entrySet())
      choices.add(new Choice(entry.getKey(), entry.getValue()));
    // Highest weight comes first, ties go in move text order, so select with best takes the
    // heaviest move.
    choices.sort(
        (a, b) -> {
          int weight = Long.compare(b.weight, a.weight);
          return weight == 0 ? a.move.compareTo(b.move) : weight;
        });
    return choices;
  }

  public static Choice select(List<Choice> choices, boolean best, Random random) {
    if (choices.isEmpty()) return null;
    if (best) return choices.get(0);
    long total = 0;
    for (Choice choice : choices) total += choice.weight;
    // Weights 3 and 1 give a total of 4; a draw of 3.5 leaves 0.5 after the first and goes
    // negative on the second, so the second is chosen with probability one quarter.
    double value = random.nextDouble() * total;
    for (Choice choice : choices) {
      value -= choice.weight;
      if (value < 0) return choice;
    }
    // Covers value never dropping below zero, as with rounding at the top of the range or a total
    // of zero.
    return choices.get(choices.size() - 1);
  }

  private PolyglotBook() {}
}
