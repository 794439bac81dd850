/*
 * Strategy that adds columns to a cell table, given the list sort handler to use for sorting.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.ColumnSortEvent;

public interface GridColumnLayout<T> {
    public void build(AbstractCellTable<T> dataGrid, final ColumnSortEvent.ListHandler<T> sortHandler);
}
