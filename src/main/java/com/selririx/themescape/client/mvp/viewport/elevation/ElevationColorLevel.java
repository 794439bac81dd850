/*
 * Maps an elevation, given the range's min and max, to a discrete color level.
 */
package com.selririx.themescape.client.mvp.viewport.elevation;

public interface ElevationColorLevel {
    public static final int MAX_LEVELS = 10;
    int level(int elev, int min, int max);
}
