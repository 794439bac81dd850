/*
 * Handler interface that collections accept through addCurrentObjectSetHandler; it receives
 * CurrentObjectSetEvent instances typed by the DTO item type.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.event.shared.EventHandler;
import com.selririx.themescape.shared.DTO;

public interface CurrentObjectSetHandler<T extends DTO> extends EventHandler {
    void onCurrentObjectSet(CurrentObjectSetEvent<T> evt);
}
