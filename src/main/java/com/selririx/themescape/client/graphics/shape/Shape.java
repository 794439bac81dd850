/*
 * Base of the shape model: each shape gets an id from a static counter and keeps a fixed zIndex,
 * stroke width, and inverse-fill, overlay, draft and scalable flags. Its colours and its
 * visibility, fill and stroke switches can change. Each change goes through fireUpdate, which adds
 * a kind of Update to updateSet and, once a ShapeDisplay is set, calls its onUpdate with the whole
 * pending set. Pending kinds build up until clearUpdates empties them, and compareTo sorts by
 * zIndex, then by insertIndex.
 */
package com.selririx.themescape.client.graphics.shape;

import java.util.EnumSet;

public abstract class Shape implements Comparable<Shape> {
    private static int shapeCounter = 0;
    protected final int id;
    protected final int zIndex;
    protected final int strokeWidth;
    protected final boolean inverseFill;
    protected final boolean overlay;
    protected final boolean draft;
    protected final boolean scalable;
    /**
     * Orders shapes of the same zIndex in compareTo; it starts at 0 for every shape until
     * setInsertIndex changes it.
     */
    protected int insertIndex = 0;
    protected Integer strokeColor;
    protected Integer fillColor;
    protected boolean visible = true;
    protected boolean filled = true;
    protected boolean stroked = true;
    protected boolean attached = false;
    /**
     * Holds the kinds of change not yet handled; fireUpdate and subclass constructors add to it,
     * and clearUpdates empties it.
     */
    protected EnumSet<Update> updateSet = EnumSet.noneOf(Update.class);
    protected ShapeDisplay display;
    protected Object data;

    public Shape(int zIndex, Integer fillColor, Integer strokeColor, int strokeWidth) {
        this(zIndex, fillColor, strokeColor, strokeWidth, false);
    }

    public Shape(int zIndex, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill) {
        this(zIndex, fillColor, strokeColor, strokeWidth, inverseFill, false, false);
    }

    public Shape(int zIndex, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill, boolean overlay, boolean draft) {
        this(zIndex, fillColor, strokeColor, strokeWidth, inverseFill, overlay, draft, true);
    }

    /**
     * All shorter constructors end here; the defaults they fill in are no inverse fill, not
     * overlay, not draft and scalable true.
     */
    public Shape(int zIndex, Integer fillColor, Integer strokeColor, int strokeWidth, boolean inverseFill, boolean overlay, boolean draft, boolean scalable) {
        this.id = shapeCounter++;
        this.zIndex = zIndex;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.inverseFill = inverseFill;
        this.overlay = overlay;
        this.draft = draft;
        this.scalable = scalable;
    }

    public void setVisible(boolean visible) {
        if (visible == this.visible)
            return;
        this.visible = visible;
        fireUpdate(Update.VISIBILITY);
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

    public void setFillColor(Integer fillColor) {
        // The colours are compared null-safely, so setting the same colour, or null over null,
        // fires nothing.
        if (!objectsEqual(fillColor, this.fillColor)) {
            this.fillColor = fillColor;
            fireUpdate(Update.FILLED_STROKED);
        }
    }


    public Integer getFillColor() {
        return fillColor;
    }

    public void setStrokeColor(Integer strokeColor) {
        if (!objectsEqual(strokeColor, this.strokeColor)) {
            this.strokeColor = strokeColor;
            fireUpdate(Update.FILLED_STROKED);
        }
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * With the default insertIndex, two shapes of the same zIndex compare as 0, and both
     * differences must fit in an int. For example, zIndex 3 against 5 gives -2, so the first shape
     * sorts earlier.
     */
    public int compareTo(Shape o) {
        if (zIndex != o.zIndex)
            return zIndex - o.zIndex;
        return insertIndex - o.insertIndex;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller affect the pending updates.
     */
    public EnumSet<Update> getUpdateSet() {
        return updateSet;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        if (filled == this.filled)
            return;
        this.filled = filled;
        fireUpdate(Update.FILLED_STROKED);
    }

    public boolean isStroked() {
        return stroked;
    }

    public void setStroked(boolean stroked) {
        if (stroked == this.stroked)
            return;
        this.stroked = stroked;
        fireUpdate(Update.FILLED_STROKED);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isOverlay() {
        return overlay;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isScalable() {
        return scalable;
    }

    public int getInsertIndex() {
        return insertIndex;
    }

    public void setInsertIndex(int insertIndex) {
        this.insertIndex = insertIndex;
    }

    /**
     * The display receives the shared updateSet itself, which holds every kind added since the
     * last clearUpdates and not just this one. With no display, the kind is only recorded.
     */
    protected void fireUpdate(Update update) {
        updateSet.add(update);
        if (display != null)
            display.onUpdate(this, updateSet);
    }

    protected static boolean objectsEqual(Object x, Object y) {
        // Equal when both are null, or when x.equals(y).
        return x == null ? y == null : x.equals(y);
    }

    public ShapeDisplay getDisplay() {
        return display;
    }

    public void setDisplay(ShapeDisplay display) {
        this.display = display;
    }

    public boolean isUpdated() {
        return !updateSet.isEmpty();
    }

    /**
     * Merges the given kinds into the pending set and never removes any.
     */
    public void setUpdated(EnumSet<Update> update) {
        updateSet.addAll(update);
    }

    public void clearUpdates() {
        updateSet.clear();
    }

    public interface ShapeDisplay {
        void onUpdate(Shape shape, EnumSet<Update> updates);

        boolean coordWithinBounds(Shape boundedShape, int x, int y);
    }

    public enum Alignment {
        LEFT_TOP, RIGHT_TOP,
        CENTER,
        CENTER_TOP, CENTER_BOTTOM,
        LEFT_BOTTOM, RIGHT_BOTTOM
    }

    public enum Update {VISIBILITY, FILLED_STROKED, POSITION, DATA}
}
