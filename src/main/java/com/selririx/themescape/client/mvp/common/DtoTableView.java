/*
 * Wraps a CustomDataGrid and exposes it both as the row display a data provider feeds and as the
 * source of sort events. A GridColumnLayout builds the columns into the grid together with a list
 * sort handler. markSortedColumn and sort then let callers set the sort indicator and apply it
 * again. startProcessing and stopProcessing do nothing here.
 */
package com.selririx.themescape.client.mvp.common;

import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.view.client.HasData;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.CellDisplay;
import com.selririx.themescape.client.widget.CustomDataGrid;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.HasColumnSortHandlers;

/**
 * A plain grid view of DTOs, all rows on one page, as the time-slice table shows them.
 */
public class DtoTableView<T> extends ViewImpl implements CellDisplay<T> {

    private final CustomDataGrid<T> grid;
    /**
     * Null until setColumnLayout runs; getColumnLayout returns it as stored.
     */
    private GridColumnLayout layout;

    public DtoTableView(UIMessages messages, Resources res, DataGrid.Resources gridResources) {
        // With a page size of Integer.MAX_VALUE the grid never pages, so the view needs no pager.
        grid = new CustomDataGrid<T>(Integer.MAX_VALUE, gridResources);
        grid.setLoadingIndicator(new Image(res.dataGridLoading()));
        grid.setSize("100%", "100%");
        initWidget(grid);
    }

    @Override
    public void startProcessing() {
    }

    @Override
    public void stopProcessing() {
    }

    @Override
    public HasData<T> getData() {
        return grid;
    }

    @Override
    public HasColumnSortHandlers getSortHandlers() {
        return grid;
    }

    @Override
    public void setColumnLayout(GridColumnLayout layout, ColumnSortEvent.ListHandler<T> sortHandler) {
        // The columns are built first and the layout is stored after, so if build throws,
        // getColumnLayout still returns the previous layout.
        layout.build(grid, sortHandler);
        this.layout = layout;
    }

    @Override
    public GridColumnLayout getColumnLayout() {
        return layout;
    }

    @Override
    public void markSortedColumn(int column, boolean ascending) {
        // Clearing first leaves at most one column marked as sorted, and a negative column leaves
        // none. Any other value must be a valid grid column index.
        grid.getColumnSortList().clear();
        if (column >= 0) {
            grid.getColumnSortList().push(new ColumnSortList.ColumnSortInfo(grid.getColumn(column), ascending));
        }
    }

    @Override
    public void redraw() {
        grid.redraw();
    }

    @Override
    public void sort() {
        // Fires a sort event for the current sort list, so the list handler given in
        // setColumnLayout reorders the rows again by the marked column.
        ColumnSortEvent.fire(grid, grid.getColumnSortList());
    }
}
