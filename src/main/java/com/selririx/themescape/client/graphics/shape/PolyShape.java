/*
 * One or more polygons given as coordinate arrays, built on Shape. The constructors mark DATA as
 * pending when coords are present, and setCoords fires a DATA update to the display.
 */
package com.selririx.themescape.client.graphics.shape;

public class PolyShape extends Shape {

    private int[][] coords;

    public PolyShape(int zIndex, int[][] coords, Integer fillColor, Integer strokeColor, int strokeWidth) {
        // The short forms default to no inverse fill, not overlay, not draft and scalable true.
        this(zIndex, coords, fillColor, strokeColor, strokeWidth, false, false, false);
    }

    public PolyShape(int zIndex, int[][] coords, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill, boolean overlay, boolean draft) {
        this(zIndex, coords, fillColor, strokeColor, strokeWidth, inverseFill, overlay, draft, true);
    }

    public PolyShape(int zIndex, int[][] coords, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill, boolean overlay, boolean draft, boolean scalable) {
        super(zIndex, fillColor, strokeColor, strokeWidth, inverseFill, overlay, draft, scalable);
        this.coords = coords;
        if (coords != null)
            updateSet.add(Update.DATA);
    }

    /**
     * Copies zIndex, colours and stroke width and shares the other shape's coords array, with a
     * new id; overlay and draft come from the arguments.
     */
    public PolyShape(PolyShape other, boolean overlay, boolean draft) {
        super(other.zIndex, other.fillColor, other.strokeColor, other.strokeWidth, false, overlay, draft);
        this.coords = other.coords;
        if (this.coords != null)
            updateSet.add(Update.DATA);
    }

    public int[][] getCoords() {
        return coords;
    }

    public void setCoords(int[][] coords) {
        this.coords = coords;
        fireUpdate(Update.DATA);
    }

}
