/*
 * A block of GWT SafeHtml content placed in a rectangle at x, y with a width and height. It has no
 * fill or stroke colour and a stroke width of 0, and each setter raises the modified flag so a
 * renderer can tell it has changed.
 */
package com.selririx.themescape.client.graphics.scene;

import com.google.gwt.safehtml.shared.SafeHtml;

public class HTMLShape extends Shape {
    private SafeHtml html;
    private int x;
    private int y;
    private int width;
    private int height;

    public HTMLShape(int zIndex, SafeHtml html, int x, int y, int width, int height) {
        super(zIndex, null, null, 0);
        this.html = html;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // A shape built with null html starts with modified false; a later setHtml call raises the
        // flag even when it is given null.
        setModified(html != null);
    }

    public SafeHtml getHtml() {
        return html;
    }

    public void setHtml(SafeHtml html) {
        this.html = html;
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
     * Fill can't be toggled on this shape, so every call throws whatever the argument.
     */
    @Override
    public void setFilled(boolean filled) {
        throw new UnsupportedOperationException("Image does not support fill");
    }
}
