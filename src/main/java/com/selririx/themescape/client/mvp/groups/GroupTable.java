/*
 * Grid view for the list of groups, with a combine-operation list box, a color checkbox and new,
 * edit, remove and copy buttons. The constructor builds the provided widgets, installs a row
 * builder that appends a last row, binds, attaches the layout model and defaults to UNION with
 * coloring on. Changing the operation updates the color checkbox, logs an analytics event and
 * flips the image deck. setColumnLayout must run before the grid has columns and before the row
 * builder gets its layout and map entry. Resizing is done at once and again 200 ms later if the
 * height moved.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.cellview.client.HasKeyboardPagingPolicy;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DeckPanel;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.HasData;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection.Operation;
import com.selririx.themescape.client.widget.CustomDataGrid;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.HasColumnSortHandlers;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.ThemescapeAnalytics;

import java.util.EnumSet;

public class GroupTable<T> extends ViewImpl
		implements GroupTableDisplay<T>, RequiresResize {
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	/**
	 * Injected and handed to the row builder in setColumnLayout.
	 */
	private final HasValue<MapEntryDTO> mapEntry;

	@UiField(provided = true) Resources res;
	@UiField(provided = true) UIMessages msg;
	@UiField DockLayoutPanel root;
	@UiField CheckBox colorGroup;
	@UiField(provided = true) ValueListBox<Operation> combineMode;
	@UiField(provided = true) CustomDataGrid<T> grid;
	@UiField Button removeButton;
	@UiField Button editButton;
	@UiField Button newButton;
	@UiField Button copyTopics;
	/**
	 * Its children are shown by Operation ordinal, so they must be in the enum's declaration
	 * order.
	 */
	@UiField DeckPanel combineModeImage;
	
	interface MyUiBinder extends UiBinder<Widget, GroupTable> {}

	
	/**
	 * Null until setColumnLayout runs, so getColumnLayout returns null before then.
	 */
	GridColumnLayout layout = null;
	LastRowInsertingDefaultCellTableBuilder lastRow = null;
	
	@Inject
	public GroupTable(UIMessages messages, Resources res,
			@Named("groups") LayoutModel<DockLayoutPanel> layout,
			@Named("groups") DataGrid.Resources gridResources,
			Renderer<Operation> combineSetsRenderer, HasValue<MapEntryDTO> mapEntry) {
    	this.msg = messages;
    	this.res = res;
    	this.mapEntry = mapEntry;
    	
		combineMode = new ValueListBox<Operation>(combineSetsRenderer);
		// A page size of Integer.MAX_VALUE keeps every row on one page; INCREASE_RANGE makes
		// keyboard paging grow the range rather than turn pages.
		grid = new CustomDataGrid<T>(Integer.MAX_VALUE, gridResources);
		grid.setKeyboardPagingPolicy(HasKeyboardPagingPolicy.KeyboardPagingPolicy.INCREASE_RANGE);
		grid.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
		grid.setLoadingIndicator(new Image(res.dataGridLoading()));
		// Replaces the default row rendering; it gets its layout and map entry later, in
		// setColumnLayout.
		lastRow = new LastRowInsertingDefaultCellTableBuilder<T>(grid);
		grid.setTableBuilder(lastRow);
		
		initWidget(uiBinder.createAndBindUi(this));
		
		// This is the LayoutModel parameter, which shadows the layout field; the field stays null
		// here.
		layout.attach(root);

		// This fires a change event, but no handlers are registered yet, so nothing runs; that is
		// why the checkbox and image are set directly below.
		combineMode.setValue(Operation.UNION, true);
		// Every Operation constant is offered in the list box.
		combineMode.setAcceptableValues(EnumSet.allOf(Operation.class));
		colorGroup.setValue(true);
		combineMode.addValueChangeHandler(new ValueChangeHandler<Operation>() {
			@Override
			public void onValueChange(ValueChangeEvent<Operation> event) {
				Operation val = event.getValue();
				// Choosing INTERSECTION unchecks and disables coloring; choosing any other
				// operation re-enables it and checks it again, overriding an earlier manual
				// uncheck.
				colorGroup.setEnabled(val != Operation.INTERSECTION);
				colorGroup.setValue(val != Operation.INTERSECTION);
			}
		});
		combineMode.addValueChangeHandler(new ValueChangeHandler<Operation>() {
			@Override
			public void onValueChange(ValueChangeEvent<Operation> event) {
				Operation val = event.getValue();
				ThemescapeAnalytics.trackEvent("di-themescape-group-combined", val.toString());
				// The deck index comes from the enum ordinal, so reordering Operation changes
				// which image is shown.
				combineModeImage.showWidget(val.ordinal());
			}
		});
		combineModeImage.showWidget(Operation.UNION.ordinal());
	}

	@Override
	public void markSortedColumn(int column, boolean ascending) {
		// Clearing first leaves at most one sorted column; a negative column leaves no sort marker
		// at all.
		grid.getColumnSortList().clear();
		if (column >= 0) {
			// column must be a valid index into the grid's current columns.
			ColumnSortList.ColumnSortInfo csi = new ColumnSortList.ColumnSortInfo(grid.getColumn(column), ascending);
			grid.getColumnSortList().push(csi);
		}
	}

	@Override
	public void setColumnLayout(GridColumnLayout layout, ColumnSortEvent.ListHandler<T> sortHandler) {
		// build adds the columns to the grid with sortHandler; the cast below requires a
		// GroupsGridColumnLayout, otherwise it throws ClassCastException.
		layout.build(grid, sortHandler);
		this.layout = layout;
		lastRow.setLayout((GroupsGridColumnLayout)layout);
		lastRow.setMapEntry(mapEntry);
	}

	@Override
	public GroupsGridColumnLayout getColumnLayout() {
		return (GroupsGridColumnLayout)layout;
	}

	@Override
	public DataGrid<T> getDataGrid() {
		return grid;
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
	public HasVisibility getCopyVisible() {
		return copyTopics;
	}
	
	@Override
	public HasClickHandlers getNewButton() {
		return newButton;
	}

	@Override
	public HasEnabled getRemoveEnable() {
		return removeButton;
	}

	@Override
	public HasEnabled getEditEnable() {
		return editButton;
	}

	@Override
	public HasClickHandlers getCopyButton() {
		return copyTopics;
	}
	
	@Override
	public HasEnabled getCopyEnable() {
		return copyTopics;
	}

	@Override
	public HasEnabled getNewEnable() {
		return newButton;
	}

	@Override
	public HasValue<Boolean> getColorChecker() {
		return (HasValue<Boolean>) colorGroup;
	}

	@Override
	public void startProcessing() {
	}

	@Override
	public void stopProcessing() {
	}

	@Override
	public HasEnabled getColorEnable() {
		return colorGroup;
	}

	@Override
	public HasValue<Operation> getOperationValue() {
		return combineMode;
	}

	@Override
	public HasData<T> getData() {
		return grid;
	}

	/**
	 * Root height recorded at the last resize, compared against the height in the deferred check.
	 */
	private int lastRootHeight = 0;
	private void deferredResize() {
		// Returning false makes this run once, 200 ms later; it resizes root again only if its
		// height changed after the immediate pass, then records the new height.
		Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {
			@Override
			public boolean execute() {
				if (lastRootHeight != root.getOffsetHeight()) {
					((RequiresResize)root).onResize();
					lastRootHeight = root.getOffsetHeight();
				}
				return false;
			}
		}, 200);
	}

	@Override
	public void onResize() {
		// Resizes at once and records the height, so the deferred check does nothing unless the
		// height changes later.
		root.onResize();
		lastRootHeight = root.getOffsetHeight();
		deferredResize();
	}

	@Override
	public void redraw() {
		grid.redraw();
	}

	@Override
	public void sort() {
		// Fires a sort event with the current sort list, so registered handlers re-sort the rows
		// as if the user had clicked the sorted column.
		ColumnSortEvent.fire(grid, grid.getColumnSortList());
	}

	@Override
	public HasColumnSortHandlers getSortHandlers() {
		return grid;
	}
}
