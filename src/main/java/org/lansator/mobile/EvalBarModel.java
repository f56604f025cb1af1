/*
 * Static helpers for an evaluation bar: turning scores into White's share between 0 and 1,
 * choosing the bar split for the board orientation, and mapping board sizes and touch points to
 * squares. NaN stands for "no usable evaluation".
 */
package org.lansator.mobile;

import java.util.List;

public final class EvalBarModel {
    /**
     * A mate string "#n" gives 1.0 for positive n and 0.0 for negative n; "#0" and unparseable
     * text give NaN. Other scores map through 0.5 + 0.5·tanh(v/4), so "0" gives 0.5 and "4" about
     * 0.88.
     */
    public static double share(String score) {
        if (score == null || score.isEmpty()) return Double.NaN;
        try {
            if (score.startsWith("#")) {
                int mate = Integer.parseInt(score.substring(1));
                return mate == 0 ? Double.NaN : mate > 0 ? 1.0 : 0.0;
            }
            double value = Double.parseDouble(score);
            return Double.isFinite(value) ? 0.5 + 0.5 * Math.tanh(value / 4.0) : Double.NaN;
        } catch (Exception ignored) {
            return Double.NaN;
        }
    }

    public static double line(AnalysisModel.Line value) {
        if (value == null) return Double.NaN;
        // Non-mate scores are divided by 100 before going through share, so 400 gives about 0.88.
        return value.mate ? (value.score == 0 ? Double.NaN : value.score > 0 ? 1.0 : 0.0)
                : share(String.valueOf(value.score / 100.0));
    }

    public static String recorded(List<MoveTelemetry> history, int halfMoves) {
        return halfMoves <= 0 || halfMoves > history.size() ? "" : history.get(halfMoves - 1).eval;
    }

    public static double position(ChessPosition position, double unclearEvaluation) {
        // With no legal moves: if the side given by position.white is in check, the result is 0.0
        // when that side is White and 1.0 otherwise; without check, and for insufficient material,
        // the result is 0.5.
        if (position.legal().isEmpty()) return position.inCheck(position.white) ? (position.white ? 0.0 : 1.0) : 0.5;
        if (position.insufficient()) return 0.5;
        return unclearEvaluation;
    }

    public static double split(double whiteShare, boolean boardFlipped) {
        // NaN is shown as an even 0.5; unflipped gives 1 − whiteShare, flipped gives whiteShare
        // itself.
        return boardFlipped ? (Double.isNaN(whiteShare) ? 0.5 : whiteShare) : (Double.isNaN(whiteShare) ? 0.5 : 1.0 - whiteShare);
    }

    public static int squareSize(int available, int limit, int reserved) {
        return Math.max(0, Math.min(Math.max(0, available - reserved), limit));
    }

    public static int squareAt(float x, float y, float boardSize, boolean black) {
        if (boardSize <= 0f || x < 0f || y < 0f || x >= boardSize || y >= boardSize) return -1;
        // e.g. on an 800-unit board, x=150, y=50 gives file 1, row 0, square 1, which becomes 62
        // when black is true.
        int file = (int) (x * 8f / boardSize);
        int row = (int) (y * 8f / boardSize);
        int square = row * 8 + file;
        return black ? 63 - square : square;
    }

    private EvalBarModel() {
    }
}
