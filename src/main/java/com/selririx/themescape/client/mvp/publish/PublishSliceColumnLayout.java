/*
 * Defines the columns of the time slice grid, added in this order: an expand toggle, the name, a
 * published flag, the document count, the modified date and a blank filler. Each column renders
 * through a SafeHtml template. The name, flag, count and date columns each register a comparator
 * with the shared sort handler. Those comparators keep children next to their roots: when two
 * slices have different parents, each is replaced by its parent if it has one. Roots are thus
 * ordered against roots, and children only among siblings. The toggle column reads and writes the
 * tree manager's single expanded item, which is how the grid and the slice tree share state.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent.ListHandler;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.ImageResourceRenderer;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceTreeManager;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.ClickableImageResourceCell;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.ResizableHeader;
import com.selririx.themescape.shared.TimeSliceDTO;

import java.util.Comparator;
import java.util.Date;

/**
 * Implements the column layout for the time slice grid. Bridges the cell styling
 * and state between the time slice table and the slice tree. 
 */
public class PublishSliceColumnLayout implements GridColumnLayout<TimeSliceDTO>
{
    /**
     * String arguments are HTML-escaped by the template generator, while SafeHtml arguments such
     * as the icon markup are inserted unchanged. The name templates repeat the name in the title
     * attribute, so text cut off by the ellipsis can still be read as a tooltip.
     */
    interface Template extends SafeHtmlTemplates
    {
        @Template("<div title='{1}'>{0}</div>")
        SafeHtml pubFlag(SafeHtml icon, String description);

        @Template("<div title='{0}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}</div>")
        SafeHtml parentName(String name);

        /**
         * Child names get six non-breaking spaces of indentation to show them under their root.
         */
        @Template("<div title='{0}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{0}</div>")
        SafeHtml childName(String name);

        @Template("<div style='white-space: nowrap;'>{0}</div>")
        SafeHtml docCount(String count);

        @Template("<div style='white-space: nowrap;'>{0}</div>")
        SafeHtml pendingCount(SafeHtml count);

        @Template("<div style='white-space: nowrap;'>{0}</div>")
        SafeHtml date(String date);
    }
    private static final NumberFormat COUNT_FORMAT = NumberFormat.getDecimalFormat();
    /**
     * A non-breaking space rather than empty markup keeps blank cells and headers from collapsing;
     * the published column also compares its rendered icon against this constant.
     */
    private static final SafeHtml BLANK = SafeHtmlUtils.fromSafeConstant("&nbsp;");
    private static Template template = GWT.create(Template.class);
    private static final ImageResourceRenderer imageRenderer = new ImageResourceRenderer();
    private final UIMessages messages;
    private final Resources resources;
    private final PublishSetupDisplay display;
    private final DateTimeFormat objectTimeFormat;
    /**
     * Column layout model for the publish slices grid, attached only after every column is built.
     */
    private final GridColumnLayoutModel columnLayout;
    private final TimeSliceTreeManager timeSliceTreeManager;

    @Inject
    public PublishSliceColumnLayout(UIMessages messages, Resources resources,
                                    @Named("pubslices") GridColumnLayoutModel columnLayout, 
                                    @Named("ObjectTimeFormat") DateTimeFormat objectTimeFormat, 
                                    PublishSetupDisplay display,
                                    TimeSliceTreeManager timeSliceTreeManager,
                                    PublishItemsDisplay publishDisplay)
    {
        this.messages = messages;
        this.resources = resources;
        this.objectTimeFormat = objectTimeFormat;
        this.columnLayout = columnLayout;
        this.display = display;
        this.timeSliceTreeManager = timeSliceTreeManager;
    }
    
    /**
     * Exposes the tree manager whose expanded item this layout reads and toggles, so other code
     * can share that state.
     */
    public TimeSliceTreeManager getTreeManager()
    {
        return timeSliceTreeManager;
    }

    @Override
    public void build(AbstractCellTable<TimeSliceDTO> grid, ListHandler<TimeSliceDTO> sortHandler)
    {
        // Columns must exist before the layout model is attached. The cast requires the grid to be
        // a DataGrid at runtime; any other AbstractCellTable fails with a ClassCastException.
        buildLayout(grid, sortHandler);
        columnLayout.attach((DataGrid) grid);
    }

    private void buildLayout(AbstractCellTable<TimeSliceDTO> grid, ListHandler<TimeSliceDTO> sortHandler)
    {
        // One sort handler serves every sortable column, and each build method below registers its
        // own comparator on it. The call order below sets the left-to-right column order.
        grid.addColumnSortHandler(sortHandler);
        buildExpandCollapseColumn(grid);
        buildLabelColumn(grid, sortHandler);
        buildPubColumn(grid, sortHandler);
        buildCountColumn(grid, sortHandler);
        buildDateColumn(grid, sortHandler);
        buildEmptyColumn(grid);
    }

    private void buildLabelColumn(AbstractCellTable<TimeSliceDTO> grid, ListHandler<TimeSliceDTO> sortHandler)
    {
        Column<TimeSliceDTO, SafeHtml> labelColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(TimeSliceDTO slice)
            {
                // A null parent marks a root slice.
                if (slice.getParent() == null)
                {
                    return template.parentName(slice.getName());
                }
                else
                {
                    return template.childName(slice.getName());
                }
            }
        };
        labelColumn.setSortable(true);

        sortHandler.setComparator(labelColumn, new Comparator<TimeSliceDTO>()
        {
            @Override
            public int compare(TimeSliceDTO o1, TimeSliceDTO o2)
            {
                // If on different root nodes, compare the root nodes. If
                // on the same root node, compare the child nodes
                if (o1.getParent() != o2.getParent())
                {
                    o1 = (o1.getParent() != null ? o1.getParent() : o1);
                    o2 = (o2.getParent() != null ? o2.getParent() : o2);
                }

                // Ties at root level compare equal: a child of root Alpha against Alpha itself
                // becomes Alpha against Alpha and returns 0. Case is ignored, so alpha sorts
                // before Beta.
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        grid.addColumn(labelColumn,
                  new ResizableHeader<TimeSliceDTO>(SafeHtmlUtils.fromTrustedString(messages.groupTableName()),
                                                    messages.commonResizeColumn(), grid, labelColumn, false));
        
        // The name column takes the space left over by the fixed em widths of the other columns.
        grid.setColumnWidth(labelColumn, "auto");
    }

    private void buildExpandCollapseColumn(AbstractCellTable<TimeSliceDTO> grid)
    {
        Column<TimeSliceDTO, ImageResource> imageColumn = new Column<TimeSliceDTO, ImageResource>(new ClickableImageResourceCell())
        {
            @Override
            public ImageResource getValue(TimeSliceDTO object)
            {
                // Slices with zero interval months render no toggle icon.
                if (object.getIntervalMonths() == 0)
                    return null;

                // Comparison is by identity, so only the very object stored as the expanded item
                // shows the open icon.
                if (timeSliceTreeManager.getExpandedItem().getValue() == object)
                    return resources.treeOpen();
                else
                    return resources.treeClosed();
            }
        };
        imageColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        imageColumn.setFieldUpdater(new FieldUpdater<TimeSliceDTO, ImageResource>()
        {
            @Override
            public void update(int index, TimeSliceDTO object, ImageResource value)
            {
                // Toggle the expanded state of the clicked slice
                if (timeSliceTreeManager.getExpandedItem().getValue() == object)
                    timeSliceTreeManager.getExpandedItem().setValue(null, true);
                else
                    timeSliceTreeManager.getExpandedItem().setValue(object, true);
            }
        });

        grid.addColumn(imageColumn, new ResizableHeader<TimeSliceDTO>(BLANK,
                                                                      messages.commonResizeColumn(), 
                                                                      grid, imageColumn, false));
        // The toggle column is fixed at 3em under a blank header.
        grid.setColumnWidth(imageColumn, 3.0, Style.Unit.EM);
    }

    private void buildPubColumn(AbstractCellTable<TimeSliceDTO> grid, ListHandler<TimeSliceDTO> sortHandler)
    {
        Column<TimeSliceDTO, SafeHtml> pubColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(TimeSliceDTO group)
            {
                // Published slices render the large publish icon as image markup; others render
                // BLANK.
                SafeHtml pub = (group.isPublished() ?
                                imageRenderer.render(resources.publishBig()) : BLANK);
                // The tooltip text is given only when the icon is shown; unpublished rows get an
                // empty title.
                return template.pubFlag(pub, 
                                        (!pub.equals(BLANK) ? messages.groupPublished() : ""));
            }
        };
        pubColumn.setSortable(true);
        pubColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

        sortHandler.setComparator(pubColumn, new Comparator<TimeSliceDTO>()
        {
            @Override
            public int compare(TimeSliceDTO o1, TimeSliceDTO o2)
            {
                // If on different root nodes, compare the root nodes. If
                // on the same root node, compare the child nodes
                if (o1.getParent() != o2.getParent())
                {
                    o1 = (o1.getParent() != null ? o1.getParent() : o1);
                    o2 = (o2.getParent() != null ? o2.getParent() : o2);
                }

                //
                // Sort by published state first
                //
                int comp = (o1.isPublished() ? 1 : 0) - (o2.isPublished() ? 1 : 0);
                // Unpublished counts as 0 and published as 1, so ascending order lists unpublished
                // first: unpublished against published gives 0 - 1 = -1. Equal states fall through
                // to a case-insensitive name comparison.
                if (comp != 0)
                    return comp;

                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        grid.addColumn(pubColumn,
                  new ResizableHeader<TimeSliceDTO>(SafeHtmlUtils.fromTrustedString(messages.groupType()),
                                                    messages.commonResizeColumn(), grid, pubColumn, false));
        grid.setColumnWidth(pubColumn, 6.0, Style.Unit.EM);
    }

    private void buildDateColumn(AbstractCellTable<TimeSliceDTO> grid, ListHandler<TimeSliceDTO> sortHandler)
    {
        Column<TimeSliceDTO, SafeHtml> dateColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(TimeSliceDTO group)
            {
                // The timestamp is taken as milliseconds since the epoch, as the Date constructor
                // expects, and formatted with the injected object time format.
                String date = objectTimeFormat.format(new Date(group.getModifiedTimestamp()));
                return template.date(date);
            }
        };
        // Descending by default, so the first click on this header puts the most recently modified
        // slices first.
        dateColumn.setDefaultSortAscending(false);
        dateColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        dateColumn.setSortable(true);
        sortHandler.setComparator(dateColumn, new Comparator<TimeSliceDTO>()
        {
            @Override
            public int compare(TimeSliceDTO o1, TimeSliceDTO o2)
            {
                // If on different root nodes, compare the root nodes. If
                // on the same root node, compare the child nodes
                if (o1.getParent() != o2.getParent())
                {
                    o1 = (o1.getParent() != null ? o1.getParent() : o1);
                    o2 = (o2.getParent() != null ? o2.getParent() : o2);
                }

                // The long difference is reduced to its sign rather than cast to int: a timestamp
                // 3000 ms earlier gives -3000 and returns -1.
                long comp = o1.getModifiedTimestamp() - o2.getModifiedTimestamp();
                if (comp == 0)
                    return 0;

                return (comp < 0 ? -1 : 1);
            }
        });

        grid.addColumn(dateColumn, 
                       new ResizableHeader<TimeSliceDTO>(SafeHtmlUtils.fromTrustedString(messages.publishSliceDate()),
                                                         messages.commonResizeColumn(), 
                                                         grid, dateColumn, false));
        grid.setColumnWidth(dateColumn, 11.0, Style.Unit.EM);
    }

    private void buildCountColumn(final AbstractCellTable<TimeSliceDTO> grid, final ListHandler<TimeSliceDTO> sortHandler)
    {
        Column<TimeSliceDTO, SafeHtml> countColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(TimeSliceDTO slice)
            {
                // A negative count marks a value still pending. Zero and above are shown with the
                // locale's decimal grouping, for example 12345 as 12,345 in English.
                if (slice.getDocCount() >= 0)
                    return template.docCount(COUNT_FORMAT.format(slice.getDocCount()));

                // Value is pending, so animate a loading cue
                SafeHtml pendingAnimation = imageRenderer.render(resources.loading());
                return template.pendingCount(pendingAnimation);
            }
        };
        countColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        countColumn.setSortable(true);
        sortHandler.setComparator(countColumn, new Comparator<TimeSliceDTO>()
        {
            @Override
            public int compare(TimeSliceDTO o1, TimeSliceDTO o2)
            {
                // If on different root nodes, compare the root nodes. If
                // on the same root node, compare the child nodes
                if (o1.getParent() != o2.getParent())
                {
                    o1 = (o1.getParent() != null ? o1.getParent() : o1);
                    o2 = (o2.getParent() != null ? o2.getParent() : o2);
                }

                // Subtracting counts orders ascending: 5 against 12 gives -7, so 5 comes first.
                // Pending slices carry negative counts and so come before loaded ones in ascending
                // order.
                return o1.getDocCount() - o2.getDocCount();
            }
        });

        grid.addColumn(countColumn,
                       new ResizableHeader<TimeSliceDTO>(SafeHtmlUtils.fromTrustedString(
                                                             messages.groupTableDocs()), messages.commonResizeColumn(),
                                                         grid, countColumn, false));
        grid.setColumnWidth(countColumn, 6.0, Style.Unit.EM);
    }

    private void buildEmptyColumn(AbstractCellTable<TimeSliceDTO> grid)
    {
        Column<TimeSliceDTO, SafeHtml> emptyColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(TimeSliceDTO slice)
            {
                // Returning null leaves every cell of this filler column empty; it only reserves
                // 2em at the right edge under a blank header.
                return null;
            }
        };
        grid.addColumn(emptyColumn,
                       new ResizableHeader<TimeSliceDTO>(BLANK, 
                                                         messages.commonResizeColumn(),
                                                         grid, emptyColumn, false));
        grid.setColumnWidth(emptyColumn, 2.0, Style.Unit.EM);
    }

}
