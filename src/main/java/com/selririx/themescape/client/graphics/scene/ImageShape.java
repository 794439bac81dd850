/*
 * An image element drawn in a rectangle at x, y with a width and height, with no fill or stroke
 * colour and a stroke width of zero. Every setter raises the modified flag, whether or not the
 * value changed, so a renderer can tell the image needs redrawing.
 */
package com.selririx.themescape.client.graphics.scene;

import com.google.gwt.dom.client.ImageElement;

public class ImageShape extends Shape {

    private ImageElement imageElement;
    private int x;
    private int y;
    private int width;
    private int height;

    public ImageShape(int zIndex, ImageElement imageElement, int x, int y, int width, int height) {
        super(zIndex, null, null, 0);
        this.imageElement = imageElement;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The modified flag starts true only when an element was given; with null it stays false
        // until setImageElement is called.
        setModified(imageElement != null);
    }

    public ImageElement getImageElement() {
        return imageElement;
    }

    public void setImageElement(ImageElement imageElement) {
        this.imageElement = imageElement;
        setModified(true);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
        setModified(true);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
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

    /**
     * Every call throws, so filling can't be toggled on an image.
     */
    @Override
    public void setFilled(boolean filled) {
        throw new UnsupportedOperationException("Image does not support fill");
    }
}
