package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.selririx.themescape.client.widget.CellDisplay;

/**
 * View contract for the checkable topics table. The copy and uncheck-all buttons expose their
 * click handlers and enabled state separately.
 */
public interface TopicsDisplay<T> extends CellDisplay<T> {
    /**
     * Copy topics button
     */
    HasClickHandlers getCopyButton();

    /**
     * Copy button enableness
     */
    HasEnabled getCopyEnable();

    /**
     * Uncheck all topics button enableness
     */
    HasEnabled getUnselectAllEnable();

    /**
     * Uncheck all topics button
     */
    HasClickHandlers getUnselectAll();

}
