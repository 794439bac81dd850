/*
 * A stroked, unfilled line. The two coordinate constructors pass a null fill colour, no inverse
 * fill and scalable false to PolyShape, and every constructor asserts that the stroke colour is
 * not null.
 */
package com.selririx.themescape.client.graphics.shape;

public class LineShape extends PolyShape {

    public LineShape(int zIndex, int[][] coords, Integer strokeColor, int strokeWidth) {
        super(zIndex, coords, null, strokeColor, strokeWidth, false, false, false, false);
        assert strokeColor != null;
    }

    public LineShape(int zIndex, int[][] coords, Integer strokeColor, int strokeWidth, boolean overlay, boolean draft) {
        super(zIndex, coords, null, strokeColor, strokeWidth, false, overlay, draft, false);
        assert strokeColor != null;
    }

    public LineShape(LineShape other, boolean overlay, boolean draft) {
        super(other, overlay, draft);
        assert strokeColor != null;
    }
}
