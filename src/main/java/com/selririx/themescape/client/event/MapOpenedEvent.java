/*
 * Carries the OpenMapResult of an opened map to MapOpenedEventHandler instances. The dispatcher
 * reads the map id from it to fill in and release waiting map actions.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.shared.rpc.OpenMapResult;

public class MapOpenedEvent extends GwtEvent<MapOpenedEventHandler> {
    
    /**
     * A shared static key; the dispatcher registers its handler under it at construction.
     */
    public static Type<MapOpenedEventHandler> TYPE = new Type<MapOpenedEventHandler>();
    
    private final OpenMapResult result;
    
    public MapOpenedEvent(OpenMapResult result) {
        this.result = result;
    }
    
    @Override
    public Type<MapOpenedEventHandler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(MapOpenedEventHandler handler) {
        handler.onMapOpened(this);
    }
    
    public OpenMapResult getResult() {
        return result;
    }   
    
}
