/*
 * Holds a mutable x,y pair of doubles that GWT RPC can carry, with rounding to ints and a distance
 * test.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Mutable 2-D point in map or view coordinates.
 */
public class CoordPoint implements IsSerializable {

    private double x;
    private double y;

    /**
     * GWT RPC needs a no-argument constructor.
     */
    CoordPoint() {}

    public CoordPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public int getRoundedX() {
        // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(x);
    }

    public int getRoundedY() {
        return (int) Math.round(y);
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(CoordPoint other) {
        set(other.x, other.y);
    }

    /**
     * Euclidean distance no more than distance.
     */
    public boolean withinDistanceFrom(CoordPoint other, int distance) {
        double dx = x - other.x;
        double dy = y - other.y;
        // Comparing squared distances avoids a square root, and widening distance to double first
        // keeps the square from overflowing int. Example: (0,0) and (3,4) at distance 5 give 25 <=
        // 25, true.
        return dx * dx + dy * dy <= (double) distance * distance;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
