/*
 * A GWT-Platform view that shows items in a data grid with a row of action buttons, all bound from
 * a UiBinder template. The constructor builds the grid before binding, because the grid, messages
 * and resources are provided fields that the template uses as they are. It then attaches the bound
 * root panel to an injected layout model. Each button is exposed twice, once as a click source and
 * once as an enable switch. Callers drive the grid through its data, sort and empty-text
 * accessors, and must call setColumnLayout before getColumnLayout returns anything but null.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.cellview.client.HasKeyboardPagingPolicy;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.HasData;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.CustomDataGrid;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.HasColumnSortHandlers;
import com.selririx.themescape.client.widget.HasValueAdapter;

public class TimeSliceTable<T> extends ViewImpl implements TimeSliceTableDisplay<T>, RequiresResize {
    interface MyUiBinder
            extends
            UiBinder<Widget, TimeSliceTable> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField(provided = true)
    Resources res;
    @UiField(provided = true)
    UIMessages msg;
    @UiField
    DockLayoutPanel root;
    @UiField
    Button removeButton;
    @UiField
    Button editButton;
    @UiField
    Button newButton;
    @UiField
    Button newGroupButton;
    @UiField
    Button cloneButton;
    @UiField
    Button removeAllButton;
    /**
     * Provided in the same way as res, so it is built in the constructor before binding.
     */
    @UiField(provided = true)
    CustomDataGrid<T> grid;

    /**
     * Stays null until setColumnLayout stores the layout that built the grid's columns.
     */
    GridColumnLayout layout = null;

    private HasValue<T> expandedItem = new HasValueAdapter<T>();

    @Inject
    public TimeSliceTable(UIMessages messages,
                          Resources res,
                          @Named("timeslices") LayoutModel<DockLayoutPanel> layout,
                          @Named("timeslices") DataGrid.Resources gridResources) {
        this.msg = messages;
        this.res = res;

        // A page size of Integer.MAX_VALUE puts all rows on one page, and INCREASE_RANGE widens
        // the visible range when keyboard paging reaches the end.
        grid = new CustomDataGrid<T>(Integer.MAX_VALUE, gridResources);
        grid.setKeyboardPagingPolicy(HasKeyboardPagingPolicy.KeyboardPagingPolicy.INCREASE_RANGE);
        grid.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
        grid.setLoadingIndicator(new Image(res.dataGridLoading()));
        grid.setTableBuilder(new LastRowInsertingDefaultCellTableBuilder<>(
                grid));
		// An onselectstart handler returning false stops the browser from selecting text inside
		// the grid.
		grid.getElement().setAttribute("onselectstart", "return false;");
		
        // Must come after grid, res and msg are set, since the template reads those provided
        // fields.
        initWidget(uiBinder.createAndBindUi(this));
        
        // The parameter named layout hides the field, so this attaches the injected LayoutModel to
        // root and leaves the GridColumnLayout field null.
        layout.attach(root);
    }

    @Override
    public HasClickHandlers getRemoveButton() {
        return removeButton;
    }

    @Override
    public HasClickHandlers getEditButton() {
        return editButton;
    }

    @Override
    public HasClickHandlers getNewButton() {
        return newButton;
    }

    @Override
	public HasClickHandlers getCloneButton() {
		return cloneButton;
	}
        
    /**
     * Returns the same Button as getRemoveButton, seen through its HasEnabled side; the other
     * Enable getters pair with their buttons in the same way.
     */
    @Override
    public HasEnabled getRemoveEnable() {
        return removeButton;
    }

    @Override
    public HasEnabled getEditEnable() {
        return editButton;
    }

    @Override
    public HasEnabled getNewEnable() {
        return newButton;
    }

    @Override
	public HasEnabled getCloneEnable() {
		return cloneButton;
	}
    
    @Override
    public HasClickHandlers getRemoveAll() {
        return removeAllButton;
    }
    
    @Override
    public HasEnabled getRemoveAllEnable() {
        return removeAllButton;
    }
    
    @Override
    public void startProcessing() {
    }

    @Override
    public void stopProcessing() {
    }

    /**
     * Passes the resize to the DockLayoutPanel so that its children lay themselves out again.
     */
    @Override
    public void onResize() {
        root.onResize();
    }

    @Override
    public HasData<T> getData() {
        return grid;
    }

    @Override
    public void markSortedColumn(int column, boolean ascending) {
        // Empties the sort list, so at most one column is marked once the method returns.
        while (grid.getColumnSortList().size() > 0) {
            grid.getColumnSortList().clear();
        }
        // A negative column, such as -1, only clears the markers; any other value must be a valid
        // column index of the grid.
        if (column >= 0) {
            ColumnSortList.ColumnSortInfo csi = new ColumnSortList.ColumnSortInfo(grid.getColumn(column),
                    ascending);
            grid.getColumnSortList().push(csi);
        }
    }

    @Override
    public void setColumnLayout(GridColumnLayout layout,
            ColumnSortEvent.ListHandler<T> sortHandler) {
        // The layout adds its columns to the grid with the given sort handler, and the view keeps
        // it so that getColumnLayout can return it.
        layout.build(grid, sortHandler);
        this.layout = layout;
    }

    @Override
    public TimeSliceGridColumnLayout getColumnLayout() {
        // Throws ClassCastException if the stored layout is not a TimeSliceGridColumnLayout.
        return (TimeSliceGridColumnLayout) layout;
    }

    @Override
    public HasValue<T> getExpandedItem() {
        return expandedItem;
    }

    @Override
    public HasText getEmptyTableText() {
        // Each call returns a new adapter with no state of its own; it reads and writes the grid's
        // empty-table widget directly.
        return new HasText() {
            @Override
            public String getText() {
                // Returns the HTML markup rather than plain text, and only works when the empty
                // widget is an HTML, as setText makes it.
                return ((HTML) grid.getEmptyTableWidget()).getHTML();
            }

            @Override
            public void setText(String text) {
                // The text is taken as HTML markup.
                grid.setEmptyTableWidget(new HTML(text));
            }
        };
    }

    @Override
    public void sort() {
        // Fires a sort event with the current sort list, so the registered sort handler re-sorts
        // the rows and the marked column stays as it is.
        ColumnSortEvent.fire(grid, grid.getColumnSortList());
    }

    @Override
    public HasClickHandlers getNewGroupButton() {
        return newGroupButton;
    }

    @Override
    public HasEnabled getNewGroupEnable() {
        return newGroupButton;
    }
    
    @Override
    public void redraw()
    {
    	grid.redraw();
    }

     
    
	@Override
	public HasColumnSortHandlers getSortHandlers() {
		return grid;
	}

}
