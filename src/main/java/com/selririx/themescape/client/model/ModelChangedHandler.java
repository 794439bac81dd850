/*
 * Listener that receives each dispatched ModelChangedEvent describing added, removed, updated or
 * reordered DTOs.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.event.shared.EventHandler;
import com.selririx.themescape.shared.DTO;

public interface ModelChangedHandler<T extends DTO> extends EventHandler {
    void onModelChanged(ModelChangedEvent<T> evt);
}
