/*
 * Contract for a view that shows rows of T in a sortable cell table: it exposes the data sink,
 * sort-handler registration, the current column layout, and calls to redraw and sort.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.view.client.HasData;
import com.selririx.themescape.client.dispatch.BaseDisplay;

public interface CellDisplay<T> extends BaseDisplay {
    public HasData<T> getData();

    public HasColumnSortHandlers getSortHandlers();

    public void setColumnLayout(GridColumnLayout layout, final ColumnSortEvent.ListHandler<T> sortHandler);

    public void markSortedColumn(int colIdx, boolean asc);

    public void redraw();

    public void sort();

    public GridColumnLayout getColumnLayout();
}
