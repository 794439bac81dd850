/*
 * Contract between the viewport's layer manager and each layer that draws into it. bind hands the
 * layer its manager. Mouse and key callbacks receive map coordinates or a key code together with
 * the ctrl, shift and alt state. The hover methods report, highlight and clear the item under the
 * cursor.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.selririx.themescape.client.mvp.viewport.LayerManager;
import com.selririx.themescape.shared.CoordPoint;

/**
 * The interface must be implemented by an object which wishes to present
 * data in the viewport.
 */
public interface Layer {

    public void bind(LayerManager manager);

    public boolean onMouseDown(CoordPoint coords,
                               boolean ctrlPressed,
                               boolean shiftPressed,
                               boolean altPressed);

    public boolean onMouseUp(CoordPoint coords,
                             boolean ctrlPressed,
                             boolean shiftPressed,
                             boolean altPressed);

    public boolean onMouseMove(CoordPoint coords,
                               boolean ctrlPressed,
                               boolean shiftPressed,
                               boolean altPressed);

    public void onMouseOver();

    public void onMouseOut();

    public boolean onClick(CoordPoint coords);

    public boolean onDoubleClick(CoordPoint coords);

    public boolean onKeyDown(int keyCode, boolean ctrlPressed, boolean shiftPressed, boolean altPressed);

    public boolean onKeyUp(int keyCode, boolean ctrlPressed, boolean shiftPressed, boolean altPressed);

    /**
     * Declared as Object, so each layer can return its own item type.
     */
    public Object getMouseOverItem();

    /**
     * Receives the current mouse position in map coordinates so the layer can pick the item to
     * highlight.
     */
    public void highlightMouseOverItem(CoordPoint mouseCoords);

    public void unhighlightItems();
}
