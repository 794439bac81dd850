/*
 * Particles drawn at positions from the xy array: count of them, at a given size, in a CIRCLE or
 * CROSS style. Changes to count, positions or size fire DATA updates and a style change fires
 * FILLED_STROKED, so an attached display can redraw.
 */
package com.selririx.themescape.client.graphics.shape;

public class Particles extends Shape {

    private int size;
    private int[] xy;
    private int count;

    public enum ParticleStyle {
        CIRCLE, CROSS
    }
    protected ParticleStyle style = ParticleStyle.CIRCLE;

    public Particles(int zIndex, int[] xy, int count, Integer fillColor,
                     Integer strokeColor, int strokeWidth, int size) {
        this(zIndex, xy, count, fillColor, strokeColor, strokeWidth, size, false);
    }

    public Particles(int zIndex, int[] xy, int count, Integer fillColor,
                     Integer strokeColor, int strokeWidth, int size, boolean overlay) {
        super(zIndex, fillColor, strokeColor, strokeWidth, false, overlay, false);
        this.xy = xy;
        this.count = count;
        this.size = size;
        // A count of 0 leaves DATA unmarked at creation; the flag is added directly because no
        // display can be set yet.
        if (count != 0)
            updateSet.add(Update.DATA);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        fireUpdate(Update.DATA);
    }

    public int getSize() {
        return size;
    }

    public int[] getXY() {
        return xy;
    }

    public void setXY(int[] xy) {
        this.xy = xy;
        fireUpdate(Update.DATA);
    }

    public void setStyle(ParticleStyle style) {
        // Only a different style, compared null-safely, fires an update; setting the same style
        // again does nothing.
        if (!objectsEqual(style, this.style)) {
            this.style = style;
            fireUpdate(Update.FILLED_STROKED);
        }
    }

    public ParticleStyle getStyle() {
        return style;
    }

    /**
     * This stores and returns the size and fires an update, so an attached display is
     * told.
     */
    public int setSize(int size) {
        this.size = size;
        fireUpdate(Update.DATA);
        return size;
    }
}
