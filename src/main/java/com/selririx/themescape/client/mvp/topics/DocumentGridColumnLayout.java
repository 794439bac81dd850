/*
 * Builds the two columns of the document topics grid: a topic label and an occurrence count. Each
 * column is sortable, and its comparator is registered on the shared ListHandler so that a header
 * click sorts the provider's list. After both columns exist, the injected "document"
 * GridColumnLayoutModel is attached to the grid. Cells render through SafeHtml templates, so label
 * text is escaped before it reaches the page.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.ResizableHeader;
import com.selririx.themescape.shared.DTOUtils;
import com.selririx.themescape.shared.TopicDTO;

import java.util.Comparator;

public class DocumentGridColumnLayout implements GridColumnLayout<TopicDTO> {
	/**
	 * Locale-aware decimal format shared by all instances for the count column.
	 */
	private final static NumberFormat occurFormat = NumberFormat
			.getDecimalFormat();

	static interface Template extends SafeHtmlTemplates {
		/**
		 * The label is used twice, as the tooltip and as the text, so a label cut short by the
		 * ellipsis can still be read in full on hover.
		 */
		@SafeHtmlTemplates.Template("<div title='{0}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}</div>")
		SafeHtml topicLabel(String label);

		@SafeHtmlTemplates.Template("<div style='white-space: nowrap;'>{0}</div>")
		SafeHtml percent(String value);
	}

	private static Template template = GWT.create(Template.class);

	private final UIMessages messages;
	private final GridColumnLayoutModel columnLayout;

	@Inject
	public DocumentGridColumnLayout(UIMessages messages,
			@Named("document") GridColumnLayoutModel columnLayout) {
		this.messages = messages;
		this.columnLayout = columnLayout;
	}

	@Override
	public void build(
			final AbstractCellTable<TopicDTO> grid,
			ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
		// The model is attached only after the columns are added, so it sees the complete column
		// set.
		buildLayout(grid, sortHandler);
		columnLayout.attach(grid);
	}

	private void buildLayout(
			final AbstractCellTable<TopicDTO> grid,
			ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
		buildLabelColumn(grid, sortHandler);
		buildCountColumn(grid, sortHandler);
	}

	private void buildLabelColumn(final AbstractCellTable<TopicDTO> grid,
			ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
		final Column<TopicDTO, SafeHtml> column = new Column<TopicDTO, SafeHtml>(
				(Cell) new SafeHtmlCell()) {
			@Override
			public SafeHtml getValue(TopicDTO object) {
				// Encoding is fixed only for display; the comparator below orders by the raw
				// label.
				return template
						.topicLabel(DTOUtils.fixEncoding(object.getLabel()));
			}
		};
		column.setSortable(true);
		sortHandler.setComparator(column, new Comparator<TopicDTO>() {
			@Override
			public int compare(TopicDTO o1, TopicDTO o2) {
				// Plain String order: case-sensitive, by UTF-16 code unit.
				return o1.getLabel().compareTo(o2.getLabel());
			}
		});
		grid.addColumn(
				column,
				new ResizableHeader<TopicDTO>(SafeHtmlUtils
						.fromTrustedString(messages.summaryTableTopic()),
						messages.commonResizeColumn(), grid, column, false));
		// The label column takes the width the fixed-width count column leaves over.
		grid.setColumnWidth(column, "auto");
	}

	private void buildCountColumn(final AbstractCellTable<TopicDTO> grid,
			ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
		final Column<TopicDTO, SafeHtml> column = new Column<TopicDTO, SafeHtml>(
				(Cell) new SafeHtmlCell()) {
			@Override
			public SafeHtml getValue(TopicDTO object) {
				return template.percent(occurFormat.format(object
						.getFrequency()));
			}
		};
		column.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		column.setSortable(true);
		sortHandler.setComparator(column, new Comparator<TopicDTO>() {
			@Override
			public int compare(TopicDTO o1, TopicDTO o2) {
				// Only the sign of the difference is kept, as -1, 0 or 1: frequencies 3 and 10
				// give -7, which becomes -1.
				long comp = o1.getFrequency() - o2.getFrequency();
				if (comp == 0) return 0;
				else return comp < 0 ? -1 : 1;
			}
		});
		grid.addColumn(
				column,
				new ResizableHeader<TopicDTO>(SafeHtmlUtils
						.fromTrustedString(messages.documentTermOccurs()),
						messages.commonResizeColumn(), grid, column, false));
		// A fixed 7em is enough for a formatted count.
		grid.setColumnWidth(column, 7, Style.Unit.EM);
	}
}
