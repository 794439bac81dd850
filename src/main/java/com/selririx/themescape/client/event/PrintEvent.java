/*
 * A bus event with no payload: firing it calls onPrint on each handler registered under TYPE,
 * passing the event itself.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Asks the snapshot presenter to print the map.
 */
public class PrintEvent extends GwtEvent<PrintEvent.Handler> {
    /**
     * The bus matches handlers to events by this key, so registering and firing must both use
     * TYPE.
     */
    public static Type<Handler> TYPE = new Type<Handler>();

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onPrint(this);
    }

    public interface Handler extends EventHandler {
        void onPrint(PrintEvent event);
    }
}
