/*
 * Base for viewport layers that holds the shared event bus, dispatcher, displays and viewport
 * model. It gives every mouse, key and highlight callback a default that does nothing or reports
 * the event as not consumed. It also offers helpers for parsing colors and for sizing a pixel box.
 * bind must run before anything that uses layerManager, such as computePixelBox, because it stores
 * the manager and only then calls the subclass's onBind hook.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.graphics.Graphics;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.LayerManager;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

import net.customware.gwt.dispatch.client.DispatchAsync;

public abstract class AbstractLayer implements Layer {
    protected final EventBus eventBus;
    protected final DispatchAsync dispatcher;
    protected final ViewportDisplay display;
    protected final MainDisplay mainDisplay;
    protected ViewportModel viewport;
    
    /**
     * Set by bind and null until then.
     */
    protected LayerManager layerManager;
    
    protected AbstractLayer(EventBus eventBus, DispatchAsync dispatcher, ViewportDisplay display, ViewportModel viewport, MainDisplay mainDisplay) {
        this.eventBus = eventBus;
        this.dispatcher = dispatcher;
        this.display = display;
        this.viewport = viewport;
        this.mainDisplay = mainDisplay;
    }
    
    @Override
    public void bind(LayerManager layerManager) {
        this.layerManager = layerManager;
        onBind();
    }

    /**
     * Package-private, so only subclasses in this package can implement it; it runs after
     * layerManager is assigned, so it may use it.
     */
    abstract void onBind();
    
    
    /**
     * Accepts a hex string with a 0x prefix or a decimal string. Parsing as a long and then
     * narrowing lets full 32-bit values fit, e.g. "0xFF0000" gives 16711680 and "0xFFFFFFFF"
     * becomes -1. Malformed text throws NumberFormatException.
     */
    protected int toColor(String color) {
        if(color.startsWith("0x"))
            return (int) Long.parseLong(color.substring(2), 16);
        else
            return  (int)Long.parseLong(color);
        
    }

    /**
     * Returning false reports the event as not consumed; subclasses override this to claim it.
     */
    @Override
    public boolean onMouseMove(CoordPoint coord, boolean shiftKey, boolean ctrlKey, boolean altKey) {
        return false;
    }
    
    @Override
    public void onMouseOver() {
    }
    
    @Override
    public void onMouseOut() {
    }
    
    @Override
    public boolean onClick(CoordPoint coord) {
        return false;
    }
    

    @Override
    public boolean onDoubleClick(CoordPoint coord) {
        return false;
    }
    


    @Override
    public boolean onMouseDown(CoordPoint coord, boolean shiftKey, boolean ctrlKey, boolean altKey) {
        return false;
    }

    @Override
    public boolean onMouseUp(CoordPoint coord, boolean shiftKey, boolean ctrlKey, boolean altKey) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, boolean shiftKey, boolean ctrlKey, boolean altKey) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, boolean shiftKey, boolean ctrlKey, boolean altKey) {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getName();
    }

    @Override
    public void highlightMouseOverItem(CoordPoint coord) {
    }
    

    @Override
    public void unhighlightItems() {
    }

    @Override
    public Object getMouseOverItem() {
        return null;
    }
    
    
    /**
     * Centers the box on the view position of the last event recorded by layerManager.
     */
    protected CoordBox computePixelBox() {
        return computePixelBoxAt(layerManager.getEventViewX(), layerManager.getEventViewY());
    }
    
    /**
     * Converts the view points half a unit to either side of (viewX, viewY) into coordinates,
     * giving the box that one screen pixel covers under the current transform.
     */
    protected CoordBox computePixelBoxAt(double viewX, double viewY) {
        Graphics g = display.getGraphics();
        CoordPoint pixelLeftTop = g.toCoord(new CoordPoint(viewX - 0.5, viewY - 0.5));
        CoordPoint pixelRightBottom = g.toCoord(new CoordPoint(viewX + 0.5, viewY + 0.5));
        return new CoordBox(pixelLeftTop, pixelRightBottom);
    }
}
