/*
 * A layer that can be constructed and injected like the others but cannot be bound: onBind always
 * throws UnsupportedOperationException, and it has no handlers or shapes of its own.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class NullLayer extends AbstractLayer {

    @Inject
    NullLayer(EventBus eventBus, DispatchAsync dispatcher, ViewportDisplay display,
            MainDisplay mainDisplay, ViewportModel viewport) {
        super(eventBus, dispatcher, display, viewport, mainDisplay);
    }

    @Override
    void onBind() {
        // Any attempt to bind this layer fails immediately instead of leaving it bound without
        // behaviour.
        throw new UnsupportedOperationException();
    }

}
