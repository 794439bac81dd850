/*
 * Declares what the time-slice table view exposes on top of the CellDisplay grid operations: a
 * click source and a matching enable switch for each action button, the expanded item as a value,
 * and the empty-table message as text.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.selririx.themescape.client.widget.CellDisplay;

public interface TimeSliceTableDisplay<T> extends CellDisplay<T> {
    HasClickHandlers getRemoveButton();

    HasClickHandlers getEditButton();

    HasClickHandlers getNewButton();

    HasClickHandlers getNewGroupButton();
    
    HasClickHandlers getCloneButton();
    
    HasClickHandlers getRemoveAll();
    
    HasEnabled getRemoveAllEnable();
    
    HasEnabled getRemoveEnable();

    HasEnabled getEditEnable();

    HasEnabled getNewEnable();

    HasEnabled getNewGroupEnable();

    HasEnabled getCloneEnable();

    HasValue<T> getExpandedItem();

    HasText getEmptyTableText();


}
