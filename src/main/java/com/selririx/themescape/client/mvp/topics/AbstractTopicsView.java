/*
 * Base view for the topic grids: it wraps a CustomDataGrid with a RangeLabelPager and grows the
 * grid's visible range as the user nears the bottom. Scroll-down, range-change and
 * row-count-change events all go to fillContent. fillContent defers a check that extends the range
 * from row 0 by pageIncrementSize, capped at the row count. onResize lays out the root panel at
 * once, fills, and checks the height again 200 ms later. Subclasses must bind root through
 * UiBinder before any resize, and getColumnLayout stays null until setColumnLayout has been
 * called.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.cellview.client.HasKeyboardPagingPolicy;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.RangeChangeEvent;
import com.google.gwt.view.client.RowCountChangeEvent;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.CellDisplay;
import com.selririx.themescape.client.widget.CustomDataGrid;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.HasColumnSortHandlers;
import com.selririx.themescape.client.widget.RangeLabelPager;

/**
 * Common summary computation view extracted from both {@link SummaryView} and
 * {@link DocumentView}.
 */
public class AbstractTopicsView<T> extends ViewImpl implements
		CellDisplay<T>, RequiresResize {
	@UiField(provided = true)
	Resources res;

	@UiField(provided = true)
	UIMessages msg;

	@UiField
	DockLayoutPanel root;

	@UiField(provided = true)
	CustomDataGrid<T> grid;

	@UiField(provided = true)
	RangeLabelPager rangeLabelPager;

	/**
	 * Number of rows added for each scroll to end.
	 */
	private final int pageIncrementSize;

	/**
	 * Written only by the scroll handler and read by fillContent's deferred check; it stays 0
	 * until the first scroll, so short content that cannot scroll still counts as being at the
	 * bottom.
	 */
	private int lastScrollPos = 0;
	/**
	 * Root height at the last layout pass, so the delayed check in deferredResize re-lays out only
	 * when the height has actually changed since then.
	 */
	private int lastRootHeight = 0;

	GridColumnLayout layout = null;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public AbstractTopicsView(UIMessages messages, Resources res,
			int initialPageSize, int pageIncrementSize,
			DataGrid.Resources gridResources) {
		this.msg = messages;
		this.res = res;
		this.pageIncrementSize = pageIncrementSize;

		// INCREASE_RANGE lets keyboard paging past the last row grow the range rather than change
		// pages, which matches the grow-only loading used here.
		this.grid = new CustomDataGrid<T>(initialPageSize, gridResources);
		this.grid
				.setKeyboardPagingPolicy(HasKeyboardPagingPolicy.KeyboardPagingPolicy.INCREASE_RANGE);
		this.grid
				.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
		this.grid.setLoadingIndicator(new Image(res.dataGridLoading()));
		// The builder adds a fixed-height spacer row under the last row, leaving some space at the
		// bottom of the scrolled content.
		this.grid
				.setTableBuilder(new LastRowInsertingDefaultCellTableBuilder(
						grid));

		this.rangeLabelPager = new RangeLabelPager(messages);
		this.rangeLabelPager.setDisplay(grid);

		/*
		 * Attach a data loader that loads additional data if the scroll offset
		 * is at the bottom of the current loaded content.
		 */
		grid.getScrollPanel().addScrollHandler(new ScrollHandler() {
			@Override
			public void onScroll(ScrollEvent event) {
				int oldScrollPos = lastScrollPos;
				lastScrollPos = grid.getScrollPanel()
						.getVerticalScrollPosition();

				// Only react when scrolling down.
				if (oldScrollPos >= lastScrollPos) {
					return;
				}

				fillContent();
			}
		});

		// A range change, including one made by fillContent itself, triggers a new check, so rows
		// keep being added until the content reaches past the viewport.
		grid.addRangeChangeHandler(new RangeChangeEvent.Handler() {
			@Override
			public void onRangeChange(RangeChangeEvent event) {
				fillContent();
			}
		});

		grid.addRowCountChangeHandler(new RowCountChangeEvent.Handler() {
			@Override
			public void onRowCountChange(RowCountChangeEvent event) {
				fillContent();
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setColumnLayout(GridColumnLayout layout,
			ColumnSortEvent.ListHandler<T> sortHandler) {
		// Columns are built on the grid first, and the layout is stored only after the build has
		// finished.
		layout.build(grid, sortHandler);
		this.layout = layout;
	}

	/**
	 * Asynchronously fills out more rows when the scrollbar is nearly at the
	 * maximum position. This helps when the data set grows or when the window
	 * is unmaximized.
	 */
	private void fillContent() {
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				// Largest scroll offset equals content height minus viewport height, e.g. 1200 -
				// 400 = 800; when the content is shorter than the viewport the result is negative,
				// so any position passes the test.
				int maxScrollTop = grid.getScrollPanel().getWidget()
						.getOffsetHeight()
						- grid.getScrollPanel().getOffsetHeight();

				if (lastScrollPos >= maxScrollTop) {
					// Grows the range from row 0 but never past the row count: a length of 25, an
					// increment of 25 and 40 rows give min(50, 40) = 40.
					int newPageSize = Math.min(
							grid.getVisibleRange().getLength()
									+ pageIncrementSize, grid.getRowCount());
					grid.setVisibleRange(0, newPageSize);
				}
			}
		});
	}

	private void deferredResize() {
		// Returning false makes this a one-shot check 200 ms later, catching a root height that
		// settled after the immediate onResize pass.
		Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {
			public boolean execute() {
				if (lastRootHeight != root.getOffsetHeight()) {
					((RequiresResize) root).onResize();
					lastRootHeight = root.getOffsetHeight();
				}
				return false;
			}
		}, 200);
	}

	@Override
	public HasData<T> getData() {
		return grid;
	}

	@Override
	public void startProcessing() {
		// Nothing to do?
	}

	@Override
	public void stopProcessing() {
		// Nothing to do?
	}

	@Override
	public void onResize() {
		((RequiresResize) root).onResize();
		fillContent();
		lastRootHeight = root.getOffsetHeight();
		deferredResize();
	}

	@Override
	public void redraw() {
		grid.redraw();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void sort() {
		// Re-fires a sort with the grid's current sort list, so the registered handlers re-sort
		// using whatever column and direction are marked.
		ColumnSortEvent.fire(grid, grid.getColumnSortList());
	}

	@Override
	public HasColumnSortHandlers getSortHandlers() {
		return grid;
	}

	@Override
	public void markSortedColumn(int column, boolean ascending) {
		@SuppressWarnings("rawtypes")
		final ColumnSortList sortList = grid.getColumnSortList();

		// Clearing first keeps at most one sort entry; a negative column leaves the grid with no
		// sorted column.
		sortList.clear();
		if (column >= 0) {
			final ColumnSortList.ColumnSortInfo csi = new ColumnSortList.ColumnSortInfo(
					grid.getColumn(column), ascending);
			sortList.push(csi);
		}
	}

	@Override
	public TopicsGridColumnLayout getColumnLayout() {
		// Returns null until setColumnLayout has run.
		return (TopicsGridColumnLayout) layout;
	}
}
