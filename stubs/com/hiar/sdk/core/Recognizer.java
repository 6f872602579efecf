// Stand-in for the AR engine's recognizer: matches a camera frame against the gallery's marker pictures.
package com.hiar.sdk.core;

import java.util.Map;

public class Recognizer {
    /** Side of the grid both pictures are box-averaged to. */
    static final int GRID = 32;
    /** Smallest normalized correlation that counts as a match. */
    static final float THRESHOLD = 0.8f;

    private Gallery gallery;

    public void initialize(Gallery gallery) {
        this.gallery = gallery;
    }

    /**
     * Returns the name of the target that best matches the frame, or null. The frame's centred
     * square (side min(width, height)) of the luma plane and each marker are box-averaged to a
     * 32x32 grid; the best target matches when their normalized correlation is at least 0.8.
     */
    public String recognize(byte[] nv21, int width, int height) {
        Gallery g = gallery;
        if (g == null) return null;
        int side = Math.min(width, height);
        float[] frame = toGrid(nv21, width, (width - side) / 2, (height - side) / 2, side, side);
        if (frame == null) return null;
        String best = null;
        float bestScore = THRESHOLD;
        for (Map.Entry<String, float[]> e : g.realizedGrids().entrySet()) {
            float[] marker = e.getValue();
            if (marker == null) continue;
            float score = 0;
            for (int i = 0; i < marker.length; i++) score += marker[i] * frame[i];
            if (score >= bestScore) {
                bestScore = score;
                best = e.getKey();
            }
        }
        return best;
    }

    /**
     * Box-averages the w x h region at (x0, y0) of an 8-bit plane with row length stride to the
     * grid, then makes it zero-mean with unit length; null when the region is flat.
     */
    static float[] toGrid(byte[] plane, int stride, int x0, int y0, int w, int h) {
        float[] grid = new float[GRID * GRID];
        float mean = 0;
        for (int gy = 0; gy < GRID; gy++) {
            int ya = y0 + gy * h / GRID, yb = Math.max(ya + 1, y0 + (gy + 1) * h / GRID);
            for (int gx = 0; gx < GRID; gx++) {
                int xa = x0 + gx * w / GRID, xb = Math.max(xa + 1, x0 + (gx + 1) * w / GRID);
                long sum = 0;
                for (int y = ya; y < yb; y++) {
                    for (int x = xa; x < xb; x++) sum += plane[y * stride + x] & 0xFF;
                }
                grid[gy * GRID + gx] = (float) sum / ((yb - ya) * (xb - xa));
                mean += grid[gy * GRID + gx];
            }
        }
        mean /= grid.length;
        double norm = 0;
        for (int i = 0; i < grid.length; i++) {
            grid[i] -= mean;
            norm += grid[i] * grid[i];
        }
        if (norm < 1e-3) return null;
        float inv = (float) (1 / Math.sqrt(norm));
        for (int i = 0; i < grid.length; i++) grid[i] *= inv;
        return grid;
    }

    public void release() {
        gallery = null;
    }
}
