/*
 * Carries a sigma setting, 3.0 unless the constructor supplies another, for mapping elevations to
 * color levels.
 */
package com.selririx.themescape.client.mvp.viewport.elevation;

public class ErfElevationLevel implements ElevationColorLevel {
    private double sigma = 3.0;
    
    public ErfElevationLevel() {
    }
    
   
    public ErfElevationLevel(double sigma) {
        this.sigma = sigma;
    }


    @Override
    public int level(int elev, int min, int max) {
        throw new UnsupportedOperationException();
    }

}
