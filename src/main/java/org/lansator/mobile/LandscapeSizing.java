/*
 * Computes a landscape board width, capping the reserved side space at 45% of the width.
 */
package org.lansator.mobile;

final class LandscapeSizing {
    static int boardSize(int availableWidth, int maximum, int reservedSide) {
        reservedSide = Math.min(reservedSide, (int) (availableWidth * 0.45));
        return Math.max(0, Math.min(maximum, availableWidth - reservedSide));
    }
}
