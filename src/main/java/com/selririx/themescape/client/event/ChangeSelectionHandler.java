/*
 * Callback interface that ChangeSelectionEvent.dispatch invokes for each registered handler.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface ChangeSelectionHandler extends EventHandler {
    public void onChangeSelection(ChangeSelectionEvent event);
}
