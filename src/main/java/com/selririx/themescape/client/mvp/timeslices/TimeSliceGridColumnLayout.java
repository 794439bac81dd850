/*
 * Builds the columns of the time slice table: an expand/collapse toggle, a published flag, the
 * name, the document count, the start date, the end date and a trailing filler, each with its own
 * cell rendering. Every column except the toggle and the filler registers a sort comparator on the
 * shared ListHandler. build first wires up sorting and a custom selection translator, then adds
 * the columns in a fixed order, then hands the grid to the injected column layout model. The
 * toggle column reads and writes the tree manager's expanded-item value, and every comparator
 * groups child rows through their parents.
 */
package com.selririx.themescape.client.mvp.timeslices;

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
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.ImageResourceRenderer;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.model.DTOSelectionModel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.ClickableImageResourceCell;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.ResizableHeader;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.TimeSliceDTO;

import java.util.Comparator;
import java.util.Date;

public class TimeSliceGridColumnLayout implements GridColumnLayout<TimeSliceDTO> {
  
  /**
   * Parameters passed as String are HTML-escaped by SafeHtmlTemplates, while SafeHtml parameters
   * are inserted as they are. The name cells use the full name as their tooltip and clip overflow
   * with an ellipsis; childName indents by six non-breaking spaces to mark child rows.
   */
  interface Template extends SafeHtmlTemplates {
    @Template("<div title='{1}'>{0}</div>")
    SafeHtml pubFlag(SafeHtml pub, String title);
    
    @Template("<div title='{0}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}</div>")
    SafeHtml parentName(String name);
    
    @Template("<div title='{0}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{0}</div>")
    SafeHtml childName(String name);
    
    @Template("<div style='white-space: nowrap;'>{0}</div>")
    SafeHtml docCount(String count);
    
    @Template("<div style='white-space: nowrap;'>{0}</div>")
    SafeHtml pendingCount(SafeHtml animation);
    
    @Template("<div style='white-space: nowrap;'>{0}</div>")
    SafeHtml date(String date);
  }
  
  /**
   * Locale decimal format used to render document counts that are zero or more.
   */
  private static final NumberFormat COUNT_FORMAT = NumberFormat.getDecimalFormat();
  /**
   * A non-breaking space, used as empty header content and as the pub cell content for unpublished
   * rows; buildPubColumn compares against it to choose the tooltip.
   */
  private static final SafeHtml BLANK = SafeHtmlUtils.fromSafeConstant("&nbsp;");
  private static Template template = GWT.create(Template.class);
  private static ImageResourceRenderer imageRenderer = new ImageResourceRenderer();
  
  private final UIMessages             messages;
  private final Resources              images;
  private final DTOSelectionModel<TimeSliceDTO> selectionModel;
  private final TimeSliceTableDisplay<TimeSliceDTO> display;
  private final DateTimeFormat         dateFormat;
  private final DateTimeFormat         dtoDateFormat;
  private final GridColumnLayoutModel  columnLayout;
  private final TimeSliceTreeManager timeSliceTreeManager;
  
  
  @Inject
  public TimeSliceGridColumnLayout(final UIMessages messages, final TimeSliceTableDisplay<TimeSliceDTO> display, 
      final Resources images, final DTOSelectionModel<TimeSliceDTO> selectionModel,
      final @Named("timeslices") GridColumnLayoutModel columnLayout, final TimeSliceTreeManager timeSliceTreeManager,
      final @Named("DocDateFormat") DateTimeFormat dateFormat, final @Named("DTODocDateFormat") DateTimeFormat dtoDateFormat) {
    super();
    this.messages = messages;
    this.images = images;
    this.selectionModel = selectionModel;
    this.display = display;
    this.dateFormat = dateFormat;
    this.dtoDateFormat = dtoDateFormat;
    this.columnLayout = columnLayout;
    this.timeSliceTreeManager = timeSliceTreeManager;
  }
  
  @Override
  public void build(AbstractCellTable<TimeSliceDTO> grid, ColumnSortEvent.ListHandler<TimeSliceDTO> sortHandler) {
    // The columns are added before the layout model is attached, so it receives the grid with all
    // seven columns already in place.
    buildLayout(grid, sortHandler);
    columnLayout.attach(grid);
  }
  
  public TimeSliceTreeManager getTreeManager() {
    return timeSliceTreeManager;
  }
  
  private void buildLayout(final AbstractCellTable<TimeSliceDTO> grid, final ColumnSortEvent.ListHandler<TimeSliceDTO> sortHandler) {
    // Setup ColumnSortEvent.ListHandler 
    grid.addColumnSortHandler(sortHandler);
    grid.setSelectionModel(selectionModel, DefaultSelectionEventManager.<TimeSliceDTO> createCustomManager(
        new DefaultSelectionEventManager.EventTranslator<TimeSliceDTO>() {
          @Override
          public boolean clearCurrentSelection(final CellPreviewEvent<TimeSliceDTO> event) {
            // A plain click replaces the selection; holding Ctrl or Meta keeps the current
            // selection, so several rows can be selected.
            final boolean ctrlOrMeta = event.getNativeEvent().getCtrlKey() || event.getNativeEvent().getMetaKey();
            return !ctrlOrMeta;
          }
          
          @Override
          public DefaultSelectionEventManager.SelectAction translateSelectionEvent(final CellPreviewEvent<TimeSliceDTO> event) {
            // Column 0 is the expand/collapse toggle because buildExpandCollapseColumn runs first.
            // Clicks there are ignored for selection, so toggling a row does not also select it.
            return event.getColumn() == 0 ? DefaultSelectionEventManager.SelectAction.IGNORE : DefaultSelectionEventManager.SelectAction.DEFAULT;
          }
        }));
    
    // The order of these calls fixes the column indexes, from 0 for the toggle to 6 for the
    // filler, and the translator above depends on that order.
    buildExpandCollapseColumn(grid);
    buildPubColumn(grid, sortHandler);
    buildLabelColumn(grid, sortHandler);
    buildCountColumn(grid, sortHandler);
    buildStartDateColumn(grid, sortHandler);
    buildEndDateColumn(grid, sortHandler);
    buildEmptyColumn(grid);
  }
  
  private void buildExpandCollapseColumn(final AbstractCellTable<TimeSliceDTO> grid) {
    final Column<TimeSliceDTO, ImageResource> imageColumn = new Column<TimeSliceDTO, ImageResource>(new ClickableImageResourceCell()) {
      @Override
      public ImageResource getValue(TimeSliceDTO object) {
        // Slices with an interval of zero months get no icon, so their toggle cell stays empty.
        if (object.getIntervalMonths() == 0) {
          return null;
        }
        
        // The comparison is by identity: only the exact object held in the expanded-item value
        // shows the open icon.
        if (timeSliceTreeManager.getExpandedItem().getValue() == object) {
          return images.treeOpen();
        }
        return images.treeClosed();
      }
    };
    imageColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
    imageColumn.setFieldUpdater(new FieldUpdater<TimeSliceDTO, ImageResource>() {

      @Override
      public void update(int index, TimeSliceDTO object, ImageResource value) {
        // Clicking the open row clears the expanded item; clicking any other row makes that row
        // the single expanded one. The true argument makes the value holder fire change events.
        if (timeSliceTreeManager.getExpandedItem().getValue() == object) {
          timeSliceTreeManager.getExpandedItem().setValue(null, true);
        } else {
          timeSliceTreeManager.getExpandedItem().setValue(object, true);
        }
      }
    });
    grid.addColumn(imageColumn, new ResizableHeader<TimeSliceDTO>(BLANK, messages
        .commonResizeColumn(), grid, imageColumn, false));
    grid.setColumnWidth(imageColumn, 2.0, Style.Unit.EM);
  }
  
  private void buildLabelColumn(final AbstractCellTable<TimeSliceDTO> grid, final ColumnSortEvent.ListHandler<TimeSliceDTO> sortHandler) {
    final Column<TimeSliceDTO, SafeHtml> labelColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell()) {
      @Override
      public SafeHtml getValue(final TimeSliceDTO slice) {
        // Rows without a parent are top-level slices; all other rows get the indented child
        // template.
        if (slice.getParent() == null) {
          return template.parentName(slice.getName());
        }
        return template.childName(slice.getName());
      }
    };
    labelColumn.setSortable(true);
    sortHandler.setComparator(labelColumn, new Comparator<TimeSliceDTO>() {
      public int compare(TimeSliceDTO o1, TimeSliceDTO o2) {
        // When two rows have different parents, each child is replaced by its parent and top-level
        // rows stay as they are. Children therefore sort by their parent's key and stay next to
        // it, while siblings, or two top-level rows, compare directly. A parent and its own child
        // compare equal, which leaves their relative order to the sort.
        if (o1.getParent() != o2.getParent()) {
          o1 = o1.getParent() != null ? o1.getParent() : o1;
          o2 = o2.getParent() != null ? o2.getParent() : o2;
        }
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    });
    grid.addColumn(labelColumn, new ResizableHeader<TimeSliceDTO>(SafeHtmlUtils.fromTrustedString(messages.
        groupTableName()), messages.commonResizeColumn(), grid, labelColumn,
        false));
    grid.setColumnWidth(labelColumn, "auto");
  }
  
  private void buildStartDateColumn(final AbstractCellTable<TimeSliceDTO> grid, final ColumnSortEvent.ListHandler<TimeSliceDTO> sortHandler) {
    final Column<TimeSliceDTO, SafeHtml> startColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell()) {
      @Override
      public SafeHtml getValue(final TimeSliceDTO slice) {
        final int start = slice.getDateRange().getStart();
        // The DTO stores dates as YYYYMMDD integers. The value is turned into a string, parsed
        // with the DTO date format and formatted again for display with the document date format.
        final Date startDate = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(start));
        return template.date(dateFormat.format(startDate));
      }
    };
    startColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
    startColumn.setSortable(true);
    sortHandler.setComparator(startColumn, new Comparator<TimeSliceDTO>() {
      public int compare(TimeSliceDTO o1, TimeSliceDTO o2) {
        if (o1.getParent() != o2.getParent()) {
          o1 = o1.getParent() != null ? o1.getParent() : o1;
          o2 = o2.getParent() != null ? o2.getParent() : o2;
        }
        // The same parent substitution as in the name comparator is used here. YYYYMMDD integers
        // subtract in calendar order; for example, 20240101 - 20231101 is positive, so January
        // 2024 sorts after November 2023.
        return (o1.getDateRange().getStart() - o2.getDateRange().getStart());
      }
    });
    grid.addColumn(startColumn, new ResizableHeader<TimeSliceDTO>(SafeHtmlUtils.
        fromTrustedString(messages.timeSliceTableStart()), messages.commonResizeColumn(), 
        grid, startColumn, false));
    grid.setColumnWidth(startColumn, 4.0, Style.Unit.EM);
  }
  
  private void buildEndDateColumn(final AbstractCellTable<TimeSliceDTO> grid, final ColumnSortEvent.ListHandler<TimeSliceDTO> sortHandler) {
    final Column<TimeSliceDTO, SafeHtml> endColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell()) {
      @Override
      public SafeHtml getValue(final TimeSliceDTO slice) {
        final int start = slice.getDateRange().getEnd();
        final Date startDate = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(start));
        return template.date(dateFormat.format(startDate));
      }
    };
    endColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
    endColumn.setSortable(true);
    sortHandler.setComparator(endColumn, new Comparator<TimeSliceDTO>() {
      public int compare(TimeSliceDTO o1, TimeSliceDTO o2) {
        if (o1.getParent() != o2.getParent()) {
          o1 = o1.getParent() != null ? o1.getParent() : o1;
          o2 = o2.getParent() != null ? o2.getParent() : o2;
        }
        return (o1.getDateRange().getEnd() - o2.getDateRange().getEnd());
      }
    });
    grid.addColumn(endColumn, new ResizableHeader<TimeSliceDTO>(SafeHtmlUtils.
        fromTrustedString(messages.timeSliceTableEnd()), messages.commonResizeColumn(), 
        grid, endColumn, false));
    grid.setColumnWidth(endColumn, 4.0, Style.Unit.EM);
  }
  
  private void buildCountColumn(final AbstractCellTable<TimeSliceDTO> grid, final ColumnSortEvent.ListHandler<TimeSliceDTO> sortHandler) {
    final Column<TimeSliceDTO, SafeHtml> countColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell()) {
      @Override
      public SafeHtml getValue(final TimeSliceDTO slice) {
        // Negative counts are shown with the loading image instead of a number.
        if (slice.getDocCount() >= 0) {
          return template.docCount(COUNT_FORMAT.format(slice.getDocCount()));
        }
        final SafeHtml pendingAnimation = imageRenderer.render(images.loading());
        return template.pendingCount(pendingAnimation);
      }
    };
    countColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
    countColumn.setSortable(true);
    sortHandler.setComparator(countColumn, new Comparator<TimeSliceDTO>() {
      public int compare(TimeSliceDTO o1, TimeSliceDTO o2) {
        if (o1.getParent() != o2.getParent()) {
          o1 = o1.getParent() != null ? o1.getParent() : o1;
          o2 = o2.getParent() != null ? o2.getParent() : o2;
        }
        // Plain subtraction puts rows with negative, loading counts ahead of counts of zero or
        // more in ascending order.
        return (o1.getDocCount() - o2.getDocCount());
      }
    });
    grid.addColumn(countColumn, new ResizableHeader<TimeSliceDTO>(SafeHtmlUtils.
        fromTrustedString(messages.timeSliceTableDocs()), messages.commonResizeColumn(), 
        grid, countColumn, false));
    grid.setColumnWidth(countColumn, 4.0, Style.Unit.EM);
  }
  
  private void buildPubColumn(final AbstractCellTable<TimeSliceDTO> grid, final ColumnSortEvent.ListHandler<TimeSliceDTO> sortHandler) {
    final Column<TimeSliceDTO, SafeHtml> pubColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell()) {
      @Override
      public SafeHtml getValue(final TimeSliceDTO group) {
        // Published rows show the publish image with a tooltip; unpublished rows get BLANK and an
        // empty title.
        final SafeHtml pub = group.isPublished() ? imageRenderer.render(images.publishBig()) : BLANK; 
        return template.pubFlag(pub, (!pub.equals(BLANK) ? messages.groupPublished() : ""));
      }
    };
    pubColumn.setSortable(true);
    sortHandler.setComparator(pubColumn, new Comparator<TimeSliceDTO>() {
      public int compare(TimeSliceDTO o1, TimeSliceDTO o2) {
        if (o1.getParent() != o2.getParent()) {
          o1 = o1.getParent() != null ? o1.getParent() : o1;
          o2 = o2.getParent() != null ? o2.getParent() : o2;
        }
        // In ascending order, unpublished rows (0) sort before published rows (1), and rows with
        // the same flag fall back to case-insensitive name order.
        final int comp = (o1.isPublished() ? 1 : 0) - (o2.isPublished() ? 1 : 0);
        if (comp != 0) {
          return comp;
        }
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    });
    // The header shows the publish image itself instead of a text label.
    final SafeHtml pub = imageRenderer.render(images.publishBig());
    grid.addColumn(pubColumn, new ResizableHeader<TimeSliceDTO>(pub, 
        messages.commonResizeColumn(), grid, pubColumn, false));
    grid.setColumnWidth(pubColumn, 3.0, Style.Unit.EM);
  }
  
  /**
   * Adds a trailing blank column.
   */
  private void buildEmptyColumn(final AbstractCellTable<TimeSliceDTO> grid) {
    final Column<TimeSliceDTO, SafeHtml> emptyColumn = new Column<TimeSliceDTO, SafeHtml>(new SafeHtmlCell()) {
      @Override
      public SafeHtml getValue(final TimeSliceDTO slice) {
        // A null value leaves the cell empty in every row.
        return null;
      }
    };
    grid.addColumn(emptyColumn, new ResizableHeader<TimeSliceDTO>(BLANK, 
        messages.commonResizeColumn(), grid, emptyColumn, false));
    grid.setColumnWidth(emptyColumn, 2.0, Style.Unit.EM);
  }
  
}
