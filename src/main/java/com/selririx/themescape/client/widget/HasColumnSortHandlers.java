package com.selririx.themescape.client.widget;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.cellview.client.ColumnSortEvent;

/**
 * Implemented by grids that let callers listen for column sort requests.
 */
public interface HasColumnSortHandlers {
    /**
     * Adds a {@link ColumnSortEvent.Handler} handler.
     *
     * @param handler the handler
     * @return the registration for the event
     */
    HandlerRegistration addColumnSortHandler(ColumnSortEvent.Handler handler);
}
