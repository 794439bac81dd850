/*
 * Builds the three columns of the topics table: a capitalized topic label, a right-aligned
 * document count, and a narrow trailing column with a blank header and no cell content. The label
 * and count columns register comparators with the shared sort handler; the trailing one is not
 * made sortable. The injected column layout model is attached to the table only after all three
 * columns have been added.
 */
package com.selririx.themescape.client.mvp.topics;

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

public class TopicsGridColumnLayout implements GridColumnLayout<TopicDTO> {
    private static final NumberFormat COUNT_FORMAT = NumberFormat.getDecimalFormat();
    /**
     * A non-breaking space gives the trailing column's header visible content without any text.
     */
    private static final SafeHtml BLANK = SafeHtmlUtils.fromSafeConstant("&nbsp;");
    private static Template template = GWT.create(Template.class);
    private final UIMessages messages;
    private final GridColumnLayoutModel columnLayout;

    @Inject
    public TopicsGridColumnLayout(UIMessages messages, @Named("topics") GridColumnLayoutModel columnLayout) {
        this.messages = messages;
        this.columnLayout = columnLayout;
    }

    @Override
    public void build(AbstractCellTable<TopicDTO> table, ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
        buildLayout(table, sortHandler);
        columnLayout.attach(table);
    }

    private void buildLayout(AbstractCellTable<TopicDTO> grid,
                             final ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
        buildLabelColumn(grid, sortHandler);
        buildCountColumn(grid, sortHandler);
        buildEmptyColumn(grid);
    }

    private void buildLabelColumn(AbstractCellTable<TopicDTO> grid, final ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
        Column<TopicDTO, SafeHtml> label = new Column<TopicDTO, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(TopicDTO topic) {
                // Labels pass through DTOUtils.fixEncoding and are escaped by the template into
                // both the tooltip and the cell.
                return template.topicLabel(DTOUtils.fixEncoding(topic.getLabel()));
            }
        };
        label.setSortable(true);
        sortHandler.setComparator(label, new Comparator<TopicDTO>() {
            @Override
            public int compare(TopicDTO o1, TopicDTO o2) {
                // Ordering ignores case, matching the capitalized rendering in the cells, so apple
                // and Apple compare equal.
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
        grid.addColumn(label, new ResizableHeader<TopicDTO>(SafeHtmlUtils.fromTrustedString(messages.topicTableTopic()),
                messages.commonResizeColumn(), grid, label, false));
        grid.setColumnWidth(label, "auto");
    }

    private void buildCountColumn(AbstractCellTable<TopicDTO> grid, final ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
        Column<TopicDTO, SafeHtml> count = new Column<TopicDTO, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(TopicDTO topic) {
                // The rounded count is printed with String.valueOf, without grouping separators,
                // so 1234 shows as 1234.
                return template.docCount(String.valueOf(Math.round(topic.getDocCount())));
            }
        };
        count.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        count.setSortable(true);
        sortHandler.setComparator(count, new Comparator<TopicDTO>() {
                    @Override
                    public int compare(TopicDTO o1, TopicDTO o2) {
                        // Sorts ascending by document count, using the sign of the difference
                        // between the two counts.
                        return o1.getDocCount()  - o2.getDocCount() ;
                    }
                }
        );
        grid.addColumn(count, new ResizableHeader<TopicDTO>(SafeHtmlUtils.fromTrustedString(messages.topicTableDocs()),
                messages.commonResizeColumn(), grid, count, false));
        grid.setColumnWidth(count, 7, Style.Unit.EM);
    }

    private void buildEmptyColumn(AbstractCellTable<TopicDTO> grid) {
        Column<TopicDTO, SafeHtml> empty = new Column<TopicDTO, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(TopicDTO group) {
                // Returning null leaves every cell of this column empty; it only supplies a 2em
                // trailing strip with its own resizable header.
                return null;
            }
        };
        grid.addColumn(empty, new ResizableHeader<TopicDTO>(BLANK, messages.commonResizeColumn(), grid, empty, false));
        grid.setColumnWidth(empty, 2, Style.Unit.EM);
    }

    interface Template extends SafeHtmlTemplates {

        /**
         * text-transform: capitalize changes only how the label is drawn; the title tooltip and
         * the sort key keep the label's own case.
         */
        @Template("<div title='{0}' style='text-transform: capitalize; white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}</div>")
        SafeHtml topicLabel(String label);

        @Template("<div style='white-space: nowrap;'>{0}</div>")
        SafeHtml docCount(String count);
    }
}
