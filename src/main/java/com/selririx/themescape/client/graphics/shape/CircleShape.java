/*
 * A circle in the shape model, holding a centre and a radius on top of the base Shape. Each setter
 * notifies the shape's display through fireUpdate, with moves reported as POSITION and radius
 * changes as DATA.
 */
package com.selririx.themescape.client.graphics.shape;

public class CircleShape extends Shape {

    private int x;
    private int y;
    private int radius;

    /**
     * The short form makes a circle that is not inverse-filled, not an overlay and not a draft.
     */
    public CircleShape(int zIndex, int x, int y, int r, Integer fillColor, Integer strokeColor, int strokeWidth) {
        this(zIndex, x, y, r, fillColor, strokeColor, strokeWidth, false, false, false);
    }

    public CircleShape(int zIndex, int x, int y, int r, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill, boolean overlay, boolean draft) {
        super(zIndex, fillColor, strokeColor, strokeWidth, inverseFill, overlay, draft);
        this.x = x;
        this.y = y;
        this.radius = r;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Fires the update even when the radius is unchanged.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        fireUpdate(Shape.Update.DATA);
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
        fireUpdate(Shape.Update.POSITION);
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
        fireUpdate(Shape.Update.POSITION);
    }
}
