/*
 * Lets listeners register for model-change and current-object events on a typed DTO collection;
 * each call returns a HandlerRegistration that can later remove that handler.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;
import com.selririx.themescape.shared.DTO;

public interface HasCollectionHandlers<T extends DTO> extends HasHandlers {
    HandlerRegistration addModelChangedHandler(ModelChangedHandler<T> handler);

    HandlerRegistration addCurrentObjectSetHandler(CurrentObjectSetHandler<T> handler);
}
