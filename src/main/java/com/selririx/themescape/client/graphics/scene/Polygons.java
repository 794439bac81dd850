/*
 * A group of polygons given as coordinate arrays, using the base Shape's colours and stroke. The
 * copy constructor shares the other shape's coords array, and the setter raises the modified flag.
 */
package com.selririx.themescape.client.graphics.scene;

public class Polygons extends Shape {

    private int[][] coords;

    public Polygons(int zIndex, int[][] coords, Integer fillColor, Integer strokeColor, int strokeWidth) {
        this(zIndex, coords, fillColor, strokeColor, strokeWidth, false);
    }

    public Polygons(int zIndex, int[][] coords, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill) {
        super(zIndex, fillColor, strokeColor, strokeWidth, inverseFill);
        this.coords = coords;
        setModified(coords != null);
    }

    /**
     * Copies zIndex, colours and stroke width and shares the same coords array; the copy still
     * gets its own new id.
     */
    public Polygons(Polygons other) {
        super(other.zIndex, other.fillColor, other.strokeColor, other.strokeWidth);
        this.coords = other.coords;
        setModified(this.coords != null);
    }

    public int[][] getCoords() {
        return coords;
    }

    public void setCoords(int[][] coords) {
        this.coords = coords;
        setModified(true);
    }

}
