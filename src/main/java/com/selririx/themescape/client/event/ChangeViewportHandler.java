/*
 * Callback interface invoked by ChangeViewportEvent.dispatch for each registered handler.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface ChangeViewportHandler extends EventHandler {
    void onChangeViewport(ChangeViewportEvent event);
}
