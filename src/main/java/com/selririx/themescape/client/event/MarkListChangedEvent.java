/*
 * A bus event with no payload: firing it calls onMarkListChanged on each handler added under TYPE,
 * passing the event itself, so handlers must read the current marks elsewhere.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * The set of marked document ids has changed.
 */
public class MarkListChangedEvent extends GwtEvent<MarkListChangedEvent.Handler> {
    /**
     * The bus matches handlers to events by this key, so adding a handler and firing the event
     * must both use TYPE.
     */
    public static Type<Handler> TYPE = new Type<Handler>();

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onMarkListChanged(this);
    }

    public interface Handler extends EventHandler {
        void onMarkListChanged(MarkListChangedEvent event);
    }
}
