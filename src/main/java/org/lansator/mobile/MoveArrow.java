/*
 * Computes the geometry of a move arrow in square units, where each square is 1 wide and the
 * centres sit at +0.5. It holds the start point, tip, arrowhead base and the two barb corners.
 */
package org.lansator.mobile;

public final class MoveArrow {
    public final float sx;
    public final float sy;
    public final float tx;
    public final float ty;
    public final float bx;
    public final float by;
    public final float lx;
    public final float ly;
    public final float rx;
    public final float ry;

    private MoveArrow(int from, int to, boolean flipped) {
        // Flipping maps index i to 63-i, which rotates the board by 180 degrees.
        if (flipped) { from = 63 - from; to = 63 - to; }
        sx = from % 8 + 0.5f; sy = from / 8 + 0.5f;
        float endX = to % 8 + 0.5f; float endY = to / 8 + 0.5f;
        float dx = endX - sx, dy = endY - sy;
        // Length is never zero, because fromUci rejects from == to before this division. For
        // example, from 0 to 16 gives the unit vector (0,1), tip (0.5,2.25), base (0.5,2.01) and
        // barbs at x 0.33 and 0.67.
        float length = (float) Math.hypot(dx, dy);
        dx /= length; dy /= length;
        tx = endX - dx * 0.25f; ty = endY - dy * 0.25f;
        bx = tx - dx * 0.24f; by = ty - dy * 0.24f;
        lx = bx - dy * 0.17f; ly = by + dx * 0.17f;
        rx = bx + dy * 0.17f; ry = by - dx * 0.17f;
    }

    public static MoveArrow fromUci(String move, boolean flipped) {
        // Returns null for malformed text, so callers must handle a missing arrow.
        if (move == null || !move.matches("[a-h][1-8][a-h][1-8][qrbn]?")) return null;
        int from = ChessPosition.index(move.substring(0, 2));
        int to = ChessPosition.index(move.substring(2, 4));
        return from == to ? null : new MoveArrow(from, to, flipped);
    }
}
