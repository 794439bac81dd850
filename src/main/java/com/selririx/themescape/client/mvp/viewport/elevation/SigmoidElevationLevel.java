/*
 * Scales an elevation's offset above min so that the full range spans sigma, then passes it
 * through a saturating curve, so levels change fastest near min; results are capped at
 * MAX_LEVELS-1.
 */
package com.selririx.themescape.client.mvp.viewport.elevation;

public class SigmoidElevationLevel implements ElevationColorLevel {
    private double sigma = 3.0;
    
    public SigmoidElevationLevel() {
        
    }
    
    public SigmoidElevationLevel(double sigma) {
        this.sigma = sigma;
    }

    @Override
    public int level(int elev, int min, int max) {
        double delta = max - min;
        double x = (elev - min)*sigma/delta;
        return (int)Math.min(MAX_LEVELS-1, MAX_LEVELS*sigmoid(x));
    }

    
    private static double sigmoid(double x) {
        // Computes 2 × (logistic(x) − 0.5), which is 0 at x = 0 and approaches 1 for large x; at x
        // = sigma = 3 it is about 0.905, so the top elevation gets level 9.
        return 2*(1.0/(1.0 + Math.pow(Math.E, -x)) - 0.5);
    }

    
}
