/*
 * Abstract base for images placed by x, y, width, height and an Alignment. It has no fill or
 * stroke colour and a stroke width of zero, and each geometry setter fires a POSITION update.
 */
package com.selririx.themescape.client.graphics.shape;

public abstract class ImageShape extends Shape {

    private final Shape.Alignment alignment;
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public ImageShape(int zIndex, int x, int y, int width, int height, boolean draft, Alignment alignment) {
        // A width of -1 makes the shape an overlay and not scalable; any other width, such as 0 or
        // 100, makes it scalable and not an overlay. The height plays no part in this choice.
        super(zIndex, null, null, 0, false, width == -1, draft, width != -1);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.alignment = alignment;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
        fireUpdate(Update.POSITION);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        fireUpdate(Update.POSITION);
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
        fireUpdate(Update.POSITION);
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
        fireUpdate(Update.POSITION);
    }

    /**
     * Sets all four values and fires one POSITION update instead of four.
     */
    public void setCoords(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        fireUpdate(Update.POSITION);
    }

    @Override
    public void setFilled(boolean filled) {
        throw new UnsupportedOperationException("Image does not support fill");
    }

    public Alignment getAlignment() {
        return alignment;
    }
}
