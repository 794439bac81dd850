/*
 * Turns an x, y, width, height rectangle into a polygon with one ring for PolyShape, going through
 * CoordBox both when the shape is built and when it is moved.
 */
package com.selririx.themescape.client.graphics.shape;

import com.selririx.themescape.shared.CoordBox;

/**
 * A rectangle, drawn as the 4-corner polygon of CoordBox.getCoords.
 */
public class RectShape extends PolyShape {

    public RectShape(int zIndex, int x, int y, int w, int h, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill, boolean overlay, boolean draft) {
        super(zIndex, toCoords(x, y, w, h), fillColor, strokeColor, strokeWidth, inverseFill, overlay, draft);
    }

    public void setCoords(int x, int y, int w, int h) {
        setCoords(toCoords(x, y, w, h));
    }

    /**
     * PolyShape takes an array of rings; here there is exactly one, the corner list from CoordBox.
     */
    private static int[][] toCoords(int x, int y, int w, int h) {
        return new int[][]{new CoordBox(x, y, w, h).getCoords()};
    }
}
