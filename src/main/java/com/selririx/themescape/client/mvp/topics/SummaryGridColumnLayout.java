/*
 * Builds the two columns of the topic summary table: a topic label column and a right-aligned
 * column that shows each topic's frequency as a percentage of the display's source count. build
 * adds both columns, registers a comparator for each with the shared sort handler, and only then
 * attaches the injected column layout model to the table. Cell values are rendered through the
 * SafeHtml template, which escapes labels and numbers into fixed markup.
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

public class SummaryGridColumnLayout implements GridColumnLayout<TopicDTO> {

    /**
     * Pattern with two required integer digits, used for fractions of 0.1 and above, so 0.125
     * formats as 12.5% and 1.0 as 100.0%.
     */
    private static final NumberFormat percent100Format = NumberFormat.getFormat("00.0%");
    private static final NumberFormat percent10Format = NumberFormat.getFormat("#0.0%");
    private static final NumberFormat percent1Format = NumberFormat.getFormat("#0.0%");

    /**
     * A single generated template implementation shared by every instance; GWT.create builds it
     * from the annotations on Template.
     */
    private static Template template = GWT.create(Template.class);
    private final UIMessages messages;
    private final SummaryDisplay<TopicDTO> display;
    private final GridColumnLayoutModel columnLayout;

    @Inject
    public SummaryGridColumnLayout(UIMessages messages, @Named("summary") GridColumnLayoutModel columnLayout,
                                   @Named("summary") SummaryDisplay<TopicDTO> display) {
        this.messages = messages;
        this.display = display;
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
    }

    private void buildLabelColumn(AbstractCellTable<TopicDTO> grid, final ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
        Column<TopicDTO, SafeHtml> labelColumn = new Column<TopicDTO, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(TopicDTO topic) {
                // The label passes through DTOUtils.fixEncoding before the template escapes it
                // into both the tooltip and the cell text, so a label cut off by the ellipsis can
                // still be read in full on hover.
                return template.topicLabel(DTOUtils.fixEncoding(topic.getLabel()));
            }
        };
        labelColumn.setSortable(true);
        sortHandler.setComparator(labelColumn, new Comparator<TopicDTO>() {
            @Override
            public int compare(TopicDTO o1, TopicDTO o2) {
                // Sorts on the raw label rather than the re-encoded one shown, using
                // case-sensitive String ordering, so labels starting with capitals sort before
                // lowercase ones.
                return o1.getLabel().compareTo(o2.getLabel());
            }
        });
        grid.addColumn(labelColumn, new ResizableHeader<TopicDTO>(SafeHtmlUtils.fromTrustedString(messages.summaryTableTopic()),
                    messages.commonResizeColumn(), grid, labelColumn, false));
        // The label column takes the auto width, while the percentage column below is fixed at
        // 7em.
        grid.setColumnWidth(labelColumn, "auto");
    }

    private void buildCountColumn(AbstractCellTable<TopicDTO> grid, final ColumnSortEvent.ListHandler<TopicDTO> sortHandler) {
        Column<TopicDTO, SafeHtml> countColumn = new Column<TopicDTO, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(TopicDTO topic) {
                // Frequency is divided by the source count held by the display, which the
                // presenter resets after each query; for example 25 of 200 sources gives 0.125.
                // The cast to double keeps the division from truncating to zero.
                double fraq = (double) topic.getFrequency() / display.getSourceCount().getValue();
                // Fractions of 0.1 or more use the two-digit pattern; smaller ones fall through to
                // the other patterns, so 3 of 200 gives 0.015 and shows as 1.5%. A zero source
                // count makes the fraction infinite, which takes this branch, or NaN when the
                // frequency is also zero, which fails both tests and reaches the last return.
                if (fraq >= 0.1d)
                    return template.percent(percent100Format.format(fraq));
                if (fraq >= 0.01d)
                    return template.percent(percent10Format.format(fraq));
                return template.percent(percent1Format.format(fraq));
            }
        };
        countColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        countColumn.setSortable(true);
        sortHandler.setComparator(countColumn, new Comparator<TopicDTO>() {
            @Override
            public int compare(TopicDTO o1, TopicDTO o2) {
                // The difference is held as a long and reduced to -1, 0 or 1, so a large frequency
                // gap cannot lose its sign when turned into the int result.
                long comp = o1.getFrequency() - o2.getFrequency();
                if (comp == 0l) {
                    return 0;
                }
                return comp < 0 ? -1 : 1;
            }
        }
        );
        grid.addColumn(countColumn, new ResizableHeader<TopicDTO>(SafeHtmlUtils.fromTrustedString(messages.summaryTableDocs()),
                messages.commonResizeColumn(), grid, countColumn, false));
        grid.setColumnWidth(countColumn, 7, Style.Unit.EM);
    }

    interface Template extends SafeHtmlTemplates {

        /**
         * The template escapes {0} in both the title attribute and the body; nowrap with hidden
         * overflow keeps each label on one line with an ellipsis.
         */
        @Template("<div title='{0}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}</div>")
        SafeHtml topicLabel(String label);

        @Template("<div style='white-space: nowrap;'>{0}</div>")
        SafeHtml percent(String count);
    }
}
