/*
 * Base of the scene model's shapes: each shape gets a unique id from a static counter and keeps a
 * fixed zIndex, colours, stroke width and inverse fill, plus mutable flags that a renderer reads
 * and resets. Visibility and fill changes are recorded in visibilityChanged and filledChanged, and
 * content changes in modified. The elements field holds the DOM nodes drawn for the shape, so
 * hiding can act on them directly. compareTo gives the order used by the sorted sets in the
 * scenes.
 */
package com.selririx.themescape.client.graphics.scene;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;

public abstract class Shape implements Comparable<Shape> {
    /**
     * Counts the shapes created so far; it is static and only ever incremented, so ids keep rising
     * across all shapes in the program.
     */
    private static int shapeCounter = 0;
    protected final int id;
    protected final int zIndex;
    protected final Integer strokeColor;
    protected final Integer fillColor;
    protected final int strokeWidth;
    protected final boolean inverseFill;
    protected boolean visible = true;
    /**
     * Starts true, so a new shape reports a pending visibility change until
     * setVisibilityChanged(false) is called.
     */
    protected boolean visibilityChanged = true;
    protected boolean filled = true;
    protected boolean filledChanged = false;
    protected boolean modified = false;
    protected Element[] elements;
    protected Object data;

    public Shape(int zIndex, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill) {
        this.id = shapeCounter++;
        this.zIndex = zIndex;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.inverseFill = inverseFill;
    }

    public Shape(int zIndex, Integer fillColor, Integer strokeColor, int strokeWidth) {
        this(zIndex, fillColor, strokeColor, strokeWidth, false);
    }

    public void setVisible(boolean visible) {
        if (visible == this.visible)
            return;
        this.visible = visible;
        // Hiding a shape that already has elements sets their CSS visibility to hidden at once and
        // does not flag a change. Showing it, or hiding it before it has elements, only sets
        // visibilityChanged for a renderer to act on.
        if (!visible && elements != null) {
            for (Element elem : elements)
                elem.getStyle().setVisibility(Style.Visibility.HIDDEN);
        } else
            visibilityChanged = true;
    }

    public boolean isInverseFill() {
        return inverseFill;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getId() {
        return id;
    }

    public int getZIndex() {
        return zIndex;
    }

    public Integer getFillColor() {
        return fillColor;
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * This orders by zIndex, then by id, so two shapes compare as 0 only when they are the same
     * shape. Both differences must fit in an int.
     */
    public int compareTo(Shape o) {
        if (zIndex != o.zIndex)
            return zIndex - o.zIndex;
        return id - o.id;
    }

    public Element[] getElements() {
        return elements;
    }

    public void setElements(Element[] elements) {
        this.elements = elements;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isVisibilityChanged() {
        return visibilityChanged;
    }

    public void setVisibilityChanged(boolean visibilityChanged) {
        this.visibilityChanged = visibilityChanged;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        if (filled == this.filled)
            return;
        this.filled = filled;
        filledChanged = true;
    }

    public boolean isFilledChanged() {
        return filledChanged;
    }

    public void setFilledChanged(boolean filledChanged) {
        this.filledChanged = filledChanged;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
