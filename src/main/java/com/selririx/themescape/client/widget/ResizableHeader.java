/*
 * Renders a cell-table column header that, on hover, gains a drag grip at its right edge for
 * resizing the column. A mousemove on the header creates a HeaderHelper, held in current, which
 * appends an absolutely positioned grip span to the th and previews every native event. A
 * mousedown on the grip starts a ColumnResizeHelper, which draws a tracking line and, on each
 * mousemove, calls columnResized with the pointer's distance from the header's left edge. On
 * mouseup it removes its handler and line and calls dragFinished, which releases capture and
 * clears current so a later hover can build a new grip.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;

public class ResizableHeader<T> extends Header<SafeHtml> {
  /**
   * Lets ColumnResizeHelper tell the HeaderHelper that started it that the drag has ended.
   */
  interface IDragCallback {
    void dragFinished();
  }

  private final SafeHtml title;
  private final String resizeToolTip;

  private static class HeaderCell extends AbstractCell<SafeHtml> {

    public HeaderCell() {
      // mousemove is the only event this cell consumes, so onBrowserEvent runs as the pointer
      // moves over the header.
      super("mousemove");
    }

    @Override
    public void render(Context context, SafeHtml value, SafeHtmlBuilder sb) {
      sb.append(value);
    }
  }

  /**
   * Set as innerHTML, so the grip span holds a non-breaking space rather than being empty.
   */
  private static final String RESIZE = "&nbsp;";
  private static final Style.Cursor resizeCursor = Style.Cursor.COL_RESIZE;
  private static final String RESIZE_COLOR = "transparent";
  private static final String FOREGROUND_COLOR = "black";
  /**
   * Floor in pixels for both columns of a resized pair.
   */
  private static final int MINIMUM_COLUMN_WIDTH = 30;
  private static final int RESIZE_HANDLE_WIDTH = 5; // 5 pixels

  private final Document document = Document.get();
  private final AbstractCellTable<T> table;

  /**
   * Saved off table element for performance reasons.
   */
  private final Element tableElement;
  /**
   * The object for the current event being processed.
   */
  private HeaderHelper current;

  protected final Column<T, ?> column;
  /**
   * When true, the right-hand neighbour gives or takes the same width, so the pair keeps its
   * combined width.
   */
  private final boolean fixTableWidth;

  @Override
  public SafeHtml getValue() {
    return title;
  }

  public ResizableHeader(final SafeHtml title, final String resizeToolTip,
      final AbstractCellTable<T> table, final Column<T, ?> column, final boolean fixTableWidth) {
    super(new HeaderCell());
    this.title = title;
    this.resizeToolTip = resizeToolTip;
    this.column = column;
    this.table = table;
    this.tableElement = table.getElement();
    this.fixTableWidth = fixTableWidth;
  }

  /**
   * Callback to track column width changes. If column width is auto, don't
   * change it, otherwise assume the column's width is in unit and change it
   * according to the header's change.
   */
  protected void columnResized(final int newWidth, final int sharedWidth) {
    // Clamps so both columns keep at least the minimum: with sharedWidth 200 and newWidth 185, 200
    // - 185 = 15 < 30, so realWidth becomes max(30, 170) = 170, leaving 30 for the neighbour;
    // newWidth 10 becomes 30.
    int realWidth = Math.max(MINIMUM_COLUMN_WIDTH, newWidth);
    if ((sharedWidth - realWidth) < MINIMUM_COLUMN_WIDTH) {
      realWidth = Math.max(MINIMUM_COLUMN_WIDTH, sharedWidth - MINIMUM_COLUMN_WIDTH);
    }
    String widthLeft = table.getColumnWidth(column);
    // An "auto" width is left alone; a percent width is set as a share of the pair's width, not
    // the table's, so 170 of 200 gives 85 with integer truncation; anything else is set in pixels.
    if (!"auto".equals(widthLeft)) {
      if (widthLeft.endsWith("%")) {
        int widthPct = 100 * realWidth / sharedWidth;
        table.setColumnWidth(column, widthPct, Style.Unit.PCT);
      } else {
        table.setColumnWidth(column, realWidth, Style.Unit.PX);
      }
    }
    // The column to the right is the one whose width is traded.
    int nextIndex = table.getColumnIndex(column) + 1;
    Column<T, ?> nextColumn = table.getColumn(nextIndex);
    String widthRight = table.getColumnWidth(nextColumn);
    if (fixTableWidth && !"auto".equals(widthRight)) {
      if (widthRight.endsWith("%")) {
        int widthPct = 100 * (sharedWidth - realWidth) / sharedWidth;
        table.setColumnWidth(nextColumn, widthPct, Style.Unit.PCT);
      } else {
        table.setColumnWidth(nextColumn, sharedWidth - realWidth, Style.Unit.PX);
      }
    }
  }

  /**
   * Callback to track column position changes: moves this header's column
   * from one index to another.
   */
  protected void columnMoved(final int fromIndex, final int toIndex) {
    // toIndex applies after the removal, so columns past fromIndex have already shifted left by
    // one.
    table.removeColumn(fromIndex);
    table.insertColumn(toIndex, column, this);
  }

  /**
   * Extended event preview helper class, generating the resizer UI elements
   * and delegating to ColumnResizeHelper for resize calls.
   */
  private class HeaderHelper implements Event.NativePreviewHandler, IDragCallback {
    private final HandlerRegistration handler;
    private final Element headerElem;
    private final Element rowElem;
    final Element resizerWrapper;
    final Element resizer;
    private boolean dragging;

    public HeaderHelper(Element target, NativeEvent event) {
      // Registered first; this handler sees every native event until cleanUp removes it.
      handler = Event.addNativePreviewHandler(this);
      // find the actual <th> element (not wrapped, not span, but actual th)
      while (!"th".equalsIgnoreCase(target.getTagName())) {
        target = target.getParentElement();
      }
      headerElem = target;
      rowElem = target.getParentElement();
      event.preventDefault();
      event.stopPropagation();

      // Div to carry side-floating resize grip, keeps outside any runaway
      // double border
      resizerWrapper = document.createDivElement();

      // resize bar element
      int leftBound = target.getOffsetLeft() + target.getOffsetWidth(); // (right end of location cell)
      SpanElement resizer = createSpanElement(ResizableHeader.RESIZE, resizeToolTip,
          ResizableHeader.RESIZE_COLOR, ResizableHeader.resizeCursor,
          leftBound - RESIZE_HANDLE_WIDTH);
      resizerWrapper.appendChild(resizer);
      this.resizer = resizer;

      // attach additional resize UI elements to the tree
      headerElem.appendChild(resizerWrapper);
    }

    private SpanElement createSpanElement(final String innerText, final String title,
        final String backgroundColor, final Style.Cursor cursor, final double left) {
      SpanElement span = document.createSpanElement();
      span.setInnerHTML(innerText);
      span.setAttribute("title", title);
      Style style = span.getStyle();
      style.setCursor(cursor);
      style.setPosition(Style.Position.ABSOLUTE);
      style.setBottom(0.0, Style.Unit.PX);
      // Copying the header's height and top makes the grip span the full header height.
      style.setHeight(headerElem.getOffsetHeight(), Style.Unit.PX);
      style.setTop(headerElem.getOffsetTop(), Style.Unit.PX);
      style.setColor(FOREGROUND_COLOR);
      style.setWidth(RESIZE_HANDLE_WIDTH, Style.Unit.PX);
      style.setLeft(left, Style.Unit.PX);
      style.setBackgroundColor(backgroundColor);
      return span;
    }

    public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
      NativeEvent natEvent = event.getNativeEvent();
      Element element = natEvent.getEventTarget().cast();
      String eventType = natEvent.getType();

      if (element == resizer) {
        final NativeEvent nativeEvent = getEventAndPreventPropagation(event);

        // A drag starts only when the th has a following sibling to share width with; capture then
        // routes later mouse events to the header.
        if ("mousedown".equals(eventType) && headerElem.getNextSiblingElement() != null) {
          new ColumnResizeHelper(this, headerElem, resizer, nativeEvent);
          dragging = true;
          DOM.setCapture((com.google.gwt.user.client.Element) headerElem);
        }

      } else if (!"mousedown".equals(eventType) && !dragging
          && !"th".equalsIgnoreCase(element.getTagName())) {
        if ("mouseover".equals(eventType)) {
          cleanUp();
        }
      }
    }

    private void cleanUp() {
      this.handler.removeHandler();
      resizerWrapper.removeFromParent();
      // Clearing current lets onBrowserEvent build a fresh helper on the next hover.
      current = null;
    }

    @Override
    public void dragFinished() {
      // Finished and retracted
      dragging = false;
      // Capture is released before cleanUp so no element keeps receiving mouse events after the
      // drag.
      DOM.releaseCapture((com.google.gwt.user.client.Element) headerElem);
      cleanUp();
    }
  }

  /**
   * Commandeers event control as long as it's needed to manage the drag from
   * mousedown to mouseup, tracking drag bar moves.
   */
  private class ColumnResizeHelper implements Event.NativePreviewHandler {
    private final HandlerRegistration handler;
    private final DivElement resizeLine;
    private final Style resizeLineStyle;
    private final Element header;
    /**
     * Measured once at mousedown from this header and its next sibling, so every mousemove resizes
     * against the same pair total.
     */
    private final int sharedWidth;
    private final IDragCallback dragCallback;
    private final Element caret;

    private ColumnResizeHelper(final IDragCallback dragCallback, final Element headerElement,
        final Element caret, final NativeEvent event) {
      this.handler = Event.addNativePreviewHandler(this);

      resizeLine = document.createDivElement();
      resizeLineStyle = resizeLine.getStyle();

      this.dragCallback = dragCallback;
      this.header = headerElement;
      Element next = headerElement.getNextSiblingElement();
      this.sharedWidth = headerElement.getOffsetWidth() + next.getOffsetWidth();
      this.caret = caret;

      // table-length line to track drags
      setLine(this.resizeLineStyle, 2, headerElement.getAbsoluteTop()
          + headerElement.getOffsetHeight(), table.getOffsetHeight()
          - headerElement.getOffsetHeight(), RESIZE_COLOR);
      moveLine(event.getClientX());

      // The line is a 2 px transparent bar starting below the header and running the rest of the
      // table's height.
      tableElement.appendChild(resizeLine);
    }

    @Override
    public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
      // Every previewed event is cancelled while the drag lasts, including events outside the
      // table.
      final NativeEvent nativeEvent = getEventAndPreventPropagation(event);

      // easy fields
      int clientX = nativeEvent.getClientX();
      String eventType = nativeEvent.getType();

      if ("mousemove".equals(eventType)) {
        moveLine(clientX);
        // New width is the pointer's distance from the header's left edge: a header at 300 with
        // the pointer at 420 gives 120.
        columnResized(clientX - header.getAbsoluteLeft(), sharedWidth);

      } else if ("mouseup".equals(eventType)) {
        // remove the preview handler and the elements added
        this.handler.removeHandler();
        resizeLine.removeFromParent();
        dragCallback.dragFinished();
      }
    }

    private void moveLine(final int clientX) {
      int xPos = clientX - table.getAbsoluteLeft();
      // Centres the grip on the pointer; with a 5 px grip, 5 / 2 = 2 in integer division, so its
      // left is xPos - 2.
      caret.getStyle().setLeft(xPos - caret.getOffsetWidth() / 2, Style.Unit.PX);
      resizeLineStyle.setLeft(xPos, Style.Unit.PX);
      resizeLineStyle.setTop(header.getOffsetHeight(), Style.Unit.PX);
    }
  }

  private static NativeEvent getEventAndPreventPropagation(final Event.NativePreviewEvent event) {
    NativeEvent nativeEvent = event.getNativeEvent();
    nativeEvent.preventDefault();
    nativeEvent.stopPropagation();
    return nativeEvent;
  }

  private static void setLine(final Style style, final int width, final int top, final int height,
      final String color) {
    style.setPosition(Style.Position.ABSOLUTE);
    style.setTop(top, Style.Unit.PX);
    style.setHeight(height, Style.Unit.PX);
    style.setWidth(width, Style.Unit.PX);
    style.setBackgroundColor(color);
  }

  /**
   * Shows the resize grip for this header unless one is already active.
   */
  @Override
  public void onBrowserEvent(final Cell.Context context, final Element elem, final NativeEvent event) {
    // Only one helper exists at a time; further moves are ignored until cleanUp clears current.
    if (current == null) {
      current = new HeaderHelper(elem, event);
    }
  }
}
