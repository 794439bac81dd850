/*
 * A group of count particles of one fixed size, placed from the xy array; setting the count or the
 * array raises the modified flag.
 */
package com.selririx.themescape.client.graphics.scene;

public class Particles extends Shape {

    private final int size;
    private int[] xy;
    private int count;

    public Particles(int zIndex, int[] xy, int count, Integer fillColor,
                     Integer strokeColor, int strokeWidth, int size) {
        super(zIndex, fillColor, strokeColor, strokeWidth);
        this.xy = xy;
        this.count = count;
        this.size = size;
        // A count of 0 leaves the shape unmodified at creation.
        setModified(count != 0);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        setModified(true);
    }

    public int getSize() {
        return size;
    }

    public int[] getXY() {
        return xy;
    }

    /**
     * The array is stored by reference, so later writes into it show here without raising
     * modified.
     */
    public void setXY(int[] xy) {
        this.xy = xy;
        setModified(true);
    }
}
