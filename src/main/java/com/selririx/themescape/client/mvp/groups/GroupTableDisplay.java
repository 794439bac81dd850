/*
 * Contract the group-table presenter uses to drive its grid view. It covers the combine operation
 * and color toggle values, the click sources and enable switches for the remove, edit, new and
 * copy buttons, the underlying DataGrid and the copy button's visibility. Members beyond these
 * come from CellDisplay.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.selririx.themescape.client.selection.GroupSelection.Operation;
import com.selririx.themescape.client.widget.CellDisplay;

public interface GroupTableDisplay<T> extends CellDisplay<T> {

	HasValue<Operation> getOperationValue();

	HasValue<Boolean> getColorChecker();

	HasClickHandlers getRemoveButton();

	HasClickHandlers getEditButton();

	HasClickHandlers getNewButton();

	HasClickHandlers getCopyButton();

	/**
	 * In GroupTable, the combine-mode handler also changes this switch whenever the operation
	 * changes.
	 */
	HasEnabled getColorEnable();
	HasEnabled getRemoveEnable();
	HasEnabled getEditEnable();
	HasEnabled getCopyEnable();
	HasEnabled getNewEnable();

	DataGrid<T> getDataGrid();
	
	HasVisibility getCopyVisible();
	
}
