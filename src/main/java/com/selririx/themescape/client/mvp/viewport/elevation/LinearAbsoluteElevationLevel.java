/*
 * Scales an elevation against max alone, ignoring min, into integer color levels.
 */
package com.selririx.themescape.client.mvp.viewport.elevation;

public class LinearAbsoluteElevationLevel implements ElevationColorLevel {

    @Override
    public int level(int elev, int min, int max) {
        // Integer division truncates, e.g. elev 99, max 99 gives 990 / 100 = 9.
        return MAX_LEVELS * elev / (max + 1);
    }
    
}
