/*
 * Holds a chess position as a 64-square char board plus side to move, castling rights, en passant
 * square and move clocks, and converts it to and from FEN. `pseudo` generates moves by piece
 * rules, and `legal` filters them by applying each one and asking `inCheck`, which relies on
 * `attack`. `apply` always works on a cloned board and returns a new position, so the receiver's
 * board is never written. `find` matches UCI text against `legal`, `san` formats a move using a
 * supplied legal-move list, and `insufficient` tests for too little material to mate.
 */
package org.lansator.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ChessPosition {
    public static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * Squares in row-major order from a8 (index 0) to h1 (index 63), holding FEN piece letters
     * (uppercase white, lowercase black) or '.' for empty; e1 is index 60.
     */
    public final char[] board;
    public final boolean white;
    public final int rights;
    /**
     * En passant target square index, or -1 when there is none; `apply` sets it only after a
     * two-row pawn push.
     */
    public final int ep;
    public final int halfmove;
    public final int fullmove;

    private ChessPosition(char[] board, boolean white, int rights, int ep, int halfmove, int fullmove) {
        this.board = board;
        this.white = white;
        this.rights = rights;
        this.ep = ep;
        this.halfmove = halfmove;
        this.fullmove = fullmove;
    }

    public static ChessPosition start() { return fromFen(START); }

    /**
     * `promotion` is a piece letter or 0 for none; `add` creates only lowercase letters, so `uci`
     * prints moves such as e7e8q.
     */
    public static final class Move {
        public final int from; public final int to; public final char promotion;
        public Move(int from, int to, char promotion) { this.from = from; this.to = to; this.promotion = promotion; }
        public String uci() { return square(from) + square(to) + (promotion == 0 ? "" : String.valueOf(promotion)); }
    }

    /**
     * Requires exactly six whitespace-separated fields, with piece rows read from the top rank
     * down; a non-numeric clock field throws NumberFormatException from `parseInt`.
     */
    public static ChessPosition fromFen(String value) {
        String[] parts = value.trim().split("\\s+");
        if (parts.length != 6) throw new IllegalArgumentException("FEN fields");
        char[] board = new char[64]; Arrays.fill(board, '.');
        String[] rows = parts[0].split("/");
        if (rows.length != 8) throw new IllegalArgumentException("FEN rows");
        for (int rank = 0; rank < 8; rank++) {
            int file = 0;
            for (char c : rows[rank].toCharArray()) {
                // A digit can push `file` past 8, which the width check after the row rejects;
                // `file < 8` below stops a piece from spilling into the next row.
                if (c >= '1' && c <= '8') file += c - '0';
                else if (file < 8 && "PNBRQKpnbrqk".indexOf(c) >= 0) board[rank * 8 + file++] = c;
                else throw new IllegalArgumentException("FEN piece");
            }
            if (file != 8) throw new IllegalArgumentException("FEN width");
        }
        boolean turn = parts[1].equals("w");
        if (!turn && !parts[1].equals("b")) throw new IllegalArgumentException("FEN turn");
        // castling rights bits: 1 = K, 2 = Q, 4 = k, 8 = q
        int rights = 0;
        // Each letter is tested with `contains`, so order within the field and any other
        // characters are ignored.
        if (parts[2].contains("K")) rights |= 1;
        if (parts[2].contains("Q")) rights |= 2;
        if (parts[2].contains("k")) rights |= 4;
        if (parts[2].contains("q")) rights |= 8;
        return new ChessPosition(board, turn, rights, parts[3].equals("-") ? -1 : index(parts[3]),
                Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
    }

    /**
     * Writes the fields in the layout `fromFen` reads, collapsing each run of empty squares into
     * its count; castling letters always come out in KQkq order.
     */
    public String fen() {
        StringBuilder out = new StringBuilder();
        for (int rank = 0; rank < 8; rank++) {
            int blanks = 0;
            for (int file = 0; file < 8; file++) {
                char piece = board[rank * 8 + file];
                if (piece == '.') blanks++;
                else {
                    if (blanks > 0) { out.append(blanks); blanks = 0; }
                    out.append(piece);
                }
            }
            if (blanks > 0) out.append(blanks);
            if (rank < 7) out.append('/');
        }
        out.append(white ? " w " : " b ");
        if (rights == 0) out.append('-');
        else {
            if ((rights & 1) != 0) out.append('K');
            if ((rights & 2) != 0) out.append('Q');
            if ((rights & 4) != 0) out.append('k');
            if ((rights & 8) != 0) out.append('q');
        }
        return out.append(' ').append(ep < 0 ? "-" : square(ep)).append(' ')
                .append(halfmove).append(' ').append(fullmove).toString();
    }

    /**
     * Index 60 gives 'a'+4 = e and '8'-7 = 1, so e1; the index must be 0..63.
     */
    public static String square(int index) { return "" + (char) ('a' + index % 8) + (char) ('8' - index / 8); }

    public static int index(String name) {
        if (name.length() != 2 || name.charAt(0) < 'a' || name.charAt(0) > 'h'
                || name.charAt(1) < '1' || name.charAt(1) > '8') {
            throw new IllegalArgumentException("square");
        }
        // Inverse of `square`: e3 gives (8-3)*8+4 = 44.
        return (8 - (name.charAt(1) - '0')) * 8 + name.charAt(0) - 'a';
    }

    static boolean isWhite(char piece) { return piece >= 'A' && piece <= 'Z'; }
    public boolean own(int index) {
        return index >= 0 && index < 64 && board[index] != '.' && isWhite(board[index]) == white;
    }

    static boolean inside(int r, int f) { return r >= 0 && r < 8 && f >= 0 && f < 8; }

    /**
     * Looks outward from the target for each piece type of the given colour that could reach it; a
     * white pawn moves toward lower rows, so a white attacker sits one row below the target (r +
     * 1).
     */
    private boolean attack(int target, boolean byWhite) {
        int r = target / 8, f = target % 8;
        int pawnRank = r + (byWhite ? 1 : -1);
        for (int df : new int[] {-1, 1}) {
            if (inside(pawnRank, f + df) && board[pawnRank * 8 + f + df] == (byWhite ? 'P' : 'p')) return true;
        }
        for (int[] o : new int[][] {{-2,-1},{-2,1},{-1,-2},{-1,2},{1,-2},{1,2},{2,-1},{2,1}}) {
            int nr = r + o[0], nf = f + o[1];
            if (inside(nr, nf) && board[nr * 8 + nf] == (byWhite ? 'N' : 'n')) return true;
        }
        // Each ray stops at its first occupied square, which counts as an attacker when it is a
        // queen, a king at distance 1, a rook on an orthogonal ray or a bishop on a diagonal one.
        for (int[] d : new int[][] {{-1,-1},{-1,0},{-1,1},{0,-1},{0,1},{1,-1},{1,0},{1,1}}) {
            int nr = r + d[0], nf = f + d[1], distance = 1;
            while (inside(nr, nf)) {
                char piece = board[nr * 8 + nf];
                if (piece != '.') {
                    if (isWhite(piece) == byWhite) {
                        char kind = Character.toUpperCase(piece);
                        if (kind == 'Q' || distance == 1 && kind == 'K'
                                || (d[0] * d[1] == 0 ? kind == 'R' : kind == 'B')) return true;
                    }
                    break;
                }
                nr += d[0]; nf += d[1]; distance++;
            }
        }
        return false;
    }

    public boolean inCheck(boolean asWhite) {
        char king = asWhite ? 'K' : 'k';
        // With no king of that colour on the board, this reports check, so `legal` rejects any
        // move leading to such a position.
        for (int i = 0; i < 64; i++) if (board[i] == king) return attack(i, !asWhite);
        return true;
    }

    /**
     * A pawn landing on row 0 or row 7 becomes four moves, one per promotion piece; every other
     * move carries promotion 0.
     */
    private void add(List<Move> out, int from, int to) {
        char piece = Character.toUpperCase(board[from]);
        if (piece == 'P' && (to < 8 || to >= 56)) {
            for (char promotion : new char[] {'q', 'r', 'b', 'n'}) out.add(new Move(from, to, promotion));
        } else out.add(new Move(from, to, (char) 0));
    }

    /**
     * Adds a move onto an empty square or an enemy non-king piece, and returns true only for an
     * empty square, so sliding pieces continue only through empty squares.
     */
    private boolean step(List<Move> out, int from, int r, int f) {
        if (!inside(r, f)) return false;
        char target = board[r * 8 + f];
        if (target == '.') { add(out, from, r * 8 + f); return true; }
        if (isWhite(target) != white && Character.toUpperCase(target) != 'K') add(out, from, r * 8 + f);
        return false;
    }

    /**
     * Ignores whether the mover's own king ends up attacked, which `legal` checks afterwards; only
     * castling runs its own attack tests here.
     */
    private List<Move> pseudo() {
        ArrayList<Move> out = new ArrayList<>();
        for (int from = 0; from < 64; from++) {
            if (!own(from)) continue;
            int r = from / 8, f = from % 8;
            char piece = Character.toUpperCase(board[from]);
            if (piece == 'P') {
                int dir = white ? -1 : 1;
                int nr = r + dir;
                if (inside(nr, f) && board[nr * 8 + f] == '.') {
                    add(out, from, nr * 8 + f);
                    // The double push is reached only when the single-step square is empty, so a
                    // pawn cannot jump a blocker.
                    if (r == (white ? 6 : 1) && board[(r + 2 * dir) * 8 + f] == '.') add(out, from, (r + 2 * dir) * 8 + f);
                }
                for (int df : new int[] {-1, 1}) {
                    if (!inside(nr, f + df)) continue;
                    int to = nr * 8 + f + df; char target = board[to];
                    if ((target != '.' && isWhite(target) != white && Character.toUpperCase(target) != 'K')
                            || (to == ep && target == '.' && board[r * 8 + f + df] == (white ? 'p' : 'P'))) {
                        add(out, from, to);
                    }
                }
            } else if (piece == 'N') {
                for (int[] o : new int[][] {{-2,-1},{-2,1},{-1,-2},{-1,2},{1,-2},{1,2},{2,-1},{2,1}})
                    step(out, from, r + o[0], f + o[1]);
            } else {
                // Bishops, rooks, queens and kings share this loop over the eight directions:
                // bishops skip orthogonal ones, rooks skip diagonals, and a king stops after one
                // step.
                for (int dr = -1; dr <= 1; dr++) for (int df = -1; df <= 1; df++) {
                    if (dr == 0 && df == 0 || piece == 'B' && (dr == 0 || df == 0) || piece == 'R' && dr != 0 && df != 0) continue;
                    int nr = r + dr, nf = f + df;
                    while (step(out, from, nr, nf) && piece != 'K') { nr += dr; nf += df; }
                }
                // Castling needs the king on its home square (e1 = 60, e8 = 4), no check, the
                // right bit (`bit << 1` is the queen side), empty squares between king and rook,
                // the rook in its corner, and the two squares the king crosses or lands on
                // unattacked; the queen-side b-file square must be empty but may be attacked.
                if (piece == 'K' && from == (white ? 60 : 4) && !inCheck(white)) {
                    int bit = white ? 1 : 4, rookPiece = white ? 'R' : 'r';
                    if ((rights & bit) != 0 && board[from + 1] == '.' && board[from + 2] == '.'
                            && board[from + 3] == rookPiece && !attack(from + 1, !white)
                            && !attack(from + 2, !white)) add(out, from, from + 2);
                    if ((rights & (bit << 1)) != 0 && board[from - 1] == '.' && board[from - 2] == '.'
                            && board[from - 3] == '.' && board[from - 4] == rookPiece && !attack(from - 1, !white)
                            && !attack(from - 2, !white)) add(out, from, from - 2);
                }
            }
        }
        return out;
    }

    /**
     * Keeps each candidate whose resulting position leaves this position's side to move out of
     * check; each candidate costs a board copy and a king search.
     */
    public List<Move> legal() {
        ArrayList<Move> out = new ArrayList<>();
        for (Move move : pseudo()) {
            ChessPosition next = apply(move);
            if (!next.inCheck(white)) out.add(move);
        }
        return out;
    }

    /**
     * Expects a move produced by `pseudo` or `legal`; the move is not validated here.
     */
    public ChessPosition apply(Move move) {
        char[] next = board.clone(); char piece = next[move.from];
        char captured = next[move.to]; char kind = Character.toUpperCase(piece);
        boolean capture = captured != '.';
        int nextRights = rights;
        // A diagonal pawn move onto the empty en passant square removes the pawn behind it: for
        // white that is one row down (to + 8), e.g. d6 (19) clears d5 (27).
        if (kind == 'P' && move.to == ep && captured == '.' && move.from % 8 != move.to % 8) {
            next[move.to + (white ? 8 : -8)] = '.';
            capture = true;
        }
        next[move.from] = '.';
        char landing = piece;
        if (move.promotion != 0) landing = white ? Character.toUpperCase(move.promotion) : move.promotion;
        next[move.to] = landing;
        // Any king move clears both of that side's rights (~3 clears K and Q, ~12 clears k and q);
        // a two-square king move also moves the rook, e.g. e1g1 moves h1 (63) to f1 (61).
        if (kind == 'K') {
            nextRights &= white ? ~3 : ~12;
            if (Math.abs(move.to - move.from) == 2) {
                int rookFrom = move.to > move.from ? move.from + 3 : move.from - 4;
                int rookTo = move.to > move.from ? move.from + 1 : move.from - 1;
                next[rookTo] = next[rookFrom]; next[rookFrom] = '.';
            }
        }
        // Corner i maps to right bit 1 << i: h1 to K, a1 to Q, h8 to k, a8 to q; moving from or
        // onto a corner clears it, which covers both a rook moving and a rook being captured.
        int[] rookCorners = {63, 56, 7, 0};
        for (int i = 0; i < 4; i++) if (move.from == rookCorners[i] || move.to == rookCorners[i]) nextRights &= ~(1 << i);
        // The en passant square is the midpoint of a two-row push: e2 (52) to e4 (36) gives 44,
        // which is e3.
        int nextEp = kind == 'P' && Math.abs(move.to - move.from) == 16 ? (move.to + move.from) / 2 : -1;
        // The halfmove clock resets on any pawn move or capture, en passant included, and the full
        // move number rises after black moves.
        return new ChessPosition(next, !white, nextRights, nextEp,
                kind == 'P' || capture ? 0 : halfmove + 1, fullmove + (white ? 0 : 1));
    }

    /**
     * Searches by UCI text, so an illegal or malformed move gives null; promotion letters must be
     * lowercase to match.
     */
    public Move find(String uci) {
        for (Move move : legal()) if (move.uci().equals(uci)) return move;
        return null;
    }

    /**
     * legalMoves should be the legal moves of this position. Another piece of the same letter
     * reaching the same square forces disambiguation.
     */
    public String san(Move move, List<Move> legalMoves) {
        char piece = Character.toUpperCase(board[move.from]);
        StringBuilder out = new StringBuilder();
        if (piece == 'K' && Math.abs(move.to - move.from) == 2) out.append(move.to > move.from ? "O-O" : "O-O-O");
        else {
            // A pawn changing file counts as a capture, so en passant, which lands on an empty
            // square, is still marked with 'x'.
            boolean capture = board[move.to] != '.' || (piece == 'P' && move.from % 8 != move.to % 8);
            if (piece == 'P') { if (capture) out.append((char) ('a' + move.from % 8)); }
            else {
                out.append(piece);
                boolean needFile = false;
                boolean needRank = false;
                boolean disambiguate = false;
                // `needFile` means another candidate shares the file, so the file cannot tell the
                // two apart; knights on b1 and f1 both reaching d2 share only the rank, giving
                // Nbd2.
                for (Move other : legalMoves) {
                    if (other.from != move.from && other.to == move.to && board[other.from] == board[move.from]) {
                        disambiguate = true;
                        needFile |= other.from % 8 == move.from % 8;
                        needRank |= other.from / 8 == move.from / 8;
                    }
                }
                if (disambiguate) {
                    if (!needFile) out.append((char) ('a' + move.from % 8));
                    else if (!needRank) out.append((char) ('8' - move.from / 8));
                    else out.append(square(move.from));
                }
            }
            if (capture) out.append('x');
            out.append(square(move.to));
            if (move.promotion != 0) out.append('=').append(Character.toUpperCase(move.promotion));
        }
        ChessPosition after = apply(move);
        // Check is judged for the side to move after the move, and a check with no legal reply is
        // mate, which costs a full move generation.
        if (after.inCheck(after.white)) out.append(after.legal().isEmpty() ? '#' : '+');
        return out.toString();
    }

    /**
     * Any pawn, rook or queen gives false; otherwise the result is true with at most one minor
     * piece, or with no knights and all bishops on one square colour. Kings are not counted.
     */
    public boolean insufficient() {
        int knights = 0, bishops = 0, bishopColor = -1;
        for (int i = 0; i < 64; i++) {
            char piece = Character.toUpperCase(board[i]);
            if (piece == 'P' || piece == 'R' || piece == 'Q') return false;
            if (piece == 'N') knights++;
            if (piece == 'B') {
                bishops++;
                // Square colour is the parity of row plus file, and `bishopColor` becomes 2 once
                // two bishops differ.
                int color = ((i / 8) + (i % 8)) & 1;
                if (bishopColor == -1) bishopColor = color;
                else if (bishopColor != color) bishopColor = 2;
            }
        }
        return bishops + knights <= 1 || (knights == 0 && bishopColor != 2);
    }
}
