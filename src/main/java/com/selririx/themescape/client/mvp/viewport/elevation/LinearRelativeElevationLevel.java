/*
 * Maps elevations linearly from min to max onto rounded levels, capped at 9.
 */
package com.selririx.themescape.client.mvp.viewport.elevation;

public class LinearRelativeElevationLevel implements ElevationColorLevel {
    @Override
    public int level(int elev, int min, int max) {
        int delta = max - min;
        // Rounding can overshoot the top, e.g. min 0, max 99, elev 99 gives 9.9, which rounds to
        // 10 and is capped at 9.
        return Math.min(9, (int)Math.round((double)(MAX_LEVELS*(elev - min))/(delta + 1)));
    }
}
