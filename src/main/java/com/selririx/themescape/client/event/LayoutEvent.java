/*
 * Announces a LayoutModel to implementations of the nested Handler interface. The event bus finds
 * them through TYPE, and dispatch passes them the whole event.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.client.model.LayoutModel;

public class LayoutEvent extends GwtEvent<LayoutEvent.Handler> {
    public static Type<Handler> TYPE = new Type<Handler>();
    
    /**
     * Not final, but nothing in this class reassigns it after construction.
     */
    private LayoutModel layout;
    
    public LayoutEvent(LayoutModel layout) {
        this.layout = layout;
    }
    
    @Override
    public Type<LayoutEvent.Handler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(Handler handler) {
        handler.onLayoutChanged(this);
    }
    
    public interface Handler extends EventHandler {
        public void onLayoutChanged(LayoutEvent event);
    }
    
    public LayoutModel getLayout() {
        return layout;
    }    
}
