package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;

/**
 * The viewport has settled. It carries nothing: handlers read the ViewportModel again.
 */
public class ViewportChangedEvent extends GwtEvent<ViewportChangedHandler> {
    public static Type<ViewportChangedHandler> TYPE = new Type<ViewportChangedHandler>();

    @Override
    public Type<ViewportChangedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(ViewportChangedHandler handler) {
        handler.onViewportChanged(this);
    }
}
