/*
 * Callback interface through which MapOpenedEvent reaches its listeners, such as the dispatcher
 * that replays waiting actions.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface MapOpenedEventHandler extends EventHandler {
    public void onMapOpened(MapOpenedEvent event);
}
