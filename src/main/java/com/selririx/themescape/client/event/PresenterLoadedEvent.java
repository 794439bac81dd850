/*
 * Announces that a named PresenterWidget has been loaded. Unlike the other events, dispatch gives
 * handlers the name and the presenter directly instead of the event object.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.gwtplatform.mvp.client.PresenterWidget;

public class PresenterLoadedEvent extends GwtEvent<PresenterLoadedEvent.PresenterLoadedHandler> {
    /**
     * A shared static key that PresenterLoadedHandler instances register with.
     */
    public static Type<PresenterLoadedHandler> TYPE = new Type<PresenterLoadedHandler>();

    private final String name;
    private final PresenterWidget presenter;

    public PresenterLoadedEvent(String name, PresenterWidget presenter) {
        this.name = name;
        this.presenter = presenter;
    }

    @Override
    public Type<PresenterLoadedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(PresenterLoadedHandler handler) {
        handler.onPresenterLoaded(name, presenter);
    }
    
    public String getName() {
        return name;
    }
    
    public PresenterWidget getPresenter() {
        return presenter;
    }
    
    public interface PresenterLoadedHandler extends EventHandler {
        void onPresenterLoaded(String name, PresenterWidget presenter);
    }    
}
