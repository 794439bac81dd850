/*
 * Callback interface invoked by DocSelectionEvent.dispatch for each registered handler.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface DocSelectionHandler extends EventHandler {
    public void onDocSelection(DocSelectionEvent event);
}
