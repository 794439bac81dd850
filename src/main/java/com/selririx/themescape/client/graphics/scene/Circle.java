/*
 * A circle in the scene model: it holds a centre point and a radius on top of the zIndex, colours
 * and stroke kept by the base Shape, and each setter raises the modified flag so a renderer can
 * tell the circle has changed.
 */
package com.selririx.themescape.client.graphics.scene;

public class Circle extends Shape {

    private int x;
    private int y;
    private int radius;

    public Circle(int zIndex, int x, int y, int r, Integer fillColor, Integer strokeColor, int strokeWidth) {
        this(zIndex, x, y, r, fillColor, strokeColor, strokeWidth, false);
    }

    public Circle(int zIndex, int x, int y, int r, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill) {
        super(zIndex, fillColor, strokeColor, strokeWidth, inverseFill);
        this.x = x;
        this.y = y;
        this.radius = r;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Each setter marks the shape modified even when the new value equals the old one.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        setModified(true);
    }


    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
        setModified(true);
    }


    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
        setModified(true);
    }

}
