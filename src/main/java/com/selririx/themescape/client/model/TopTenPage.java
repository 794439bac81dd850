/*
 * Keeps the current top-ten content items, an id lookup over them and a pin-visibility flag, and
 * pages a HasRows display by moving its visible range. setItems and any real change of showPins
 * each fire TopTenPageChangedEvent with the current items. Paging does nothing until setDisplay
 * supplies a display. hasPrevPage and hasNextPage are plain flags set from outside, not computed
 * from the range.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.view.client.HasRows;
import com.google.gwt.view.client.Range;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.TopTenPageChangedEvent;
import com.selririx.themescape.shared.ContentItemDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * A model object (in MVC parlance) that holds information about the top ten content items and
 * pages through them on an attached display.
 * 
 */
public class TopTenPage {

  private final EventBus eventBus;
  private final int pageSize;
  private ContentItemDTO[] items;
  private boolean showPins = true;
  /**
   * Rebuilt by setItems from item ids; with duplicate ids the later item wins, and unknown ids
   * return null.
   */
  private Map<Integer, ContentItemDTO> itemMap = new HashMap<Integer, ContentItemDTO>();
  private HasRows display;
  private boolean hasPrevPage;
  private boolean hasNextPage;

  @Inject
  public TopTenPage(EventBus eventBus, @Named("dtps") int pageSize, @Named("ttsp") boolean showPins) {
    this.eventBus = eventBus;
    this.pageSize = pageSize;
    this.showPins = showPins;
  }

  public ContentItemDTO getItemById(int id) {
    return itemMap.get(id);
  }

  /**
   * Null clears the lookup, and the change event fires on every call, even when the items are the
   * same.
   */
  public void setItems(ContentItemDTO[] items) {
    this.items = items;
    itemMap.clear();
    if (items != null) {
      for (ContentItemDTO item : items) {
        itemMap.put(item.getId(), item);
      }
    }
    eventBus.fireEvent(new TopTenPageChangedEvent(items));
  }

  public ContentItemDTO[] getItems() {
    return items;
  }

  public boolean isShowPins() {
    return showPins;
  }

  /**
   * Fires only on a real change, carrying the current items.
   */
  public void setShowPins(boolean showPins) {
    if (this.showPins != showPins) {
      this.showPins = showPins;
      eventBus.fireEvent(new TopTenPageChangedEvent(items));
    }
  }

  public int getPageSize() {
    return pageSize;
  }

  public HasRows getDisplay() {
    return display;
  }

  public void setDisplay(HasRows display) {
    this.display = display;
  }

  /**
   * Moves forward by one pageSize from the display's current start; setPageStart clamps the
   * result.
   */
  public void nextPage() {
    if (getDisplay() != null) {
      Range range = getDisplay().getVisibleRange();
      setPageStart(range.getStart() + pageSize);
    }
  }

  public void previousPage() {
    if (getDisplay() != null) {
      Range range = getDisplay().getVisibleRange();
      setPageStart(range.getStart() - pageSize);
    }
  }

  /**
   * With an exact row count, an index at or past the end keeps the current start, and the page
   * shrinks to the rows left. With pageSize 10, 25 rows and start 10, nextPage asks for 20 and
   * sets the range (20, 5); another nextPage asks for 30, falls back to 20 and changes nothing.
   */
  public void setPageStart(int index) {
    if (getDisplay() != null) {
      Range range = getDisplay().getVisibleRange();
      int displayPageSize = pageSize;
      if (getDisplay().isRowCountExact()) {
        // The index > 0 test lets index 0 through even with no rows, giving a page length of
        // min(pageSize, 0) = 0.
        if (index > 0 && index >= getDisplay().getRowCount()) {
          index = range.getStart();
        }
        displayPageSize = Math.min(pageSize, getDisplay().getRowCount() - index);
      }
      // The clamp runs after the length is computed: from start 0 with 25 rows, previousPage's
      // index of -10 gives length min(10, 35) = 10, then index 0, which equals the start, so
      // nothing changes.
      index = Math.max(0, index);
      // setVisibleRange is skipped when the start is unchanged, so a change in length alone is not
      // applied.
      if (index != range.getStart()) {
        getDisplay().setVisibleRange(index, displayPageSize);
      }
    }
  }

  public boolean hasPrevPage() {
    return hasPrevPage;
  }

  public void setHasPrevPage(boolean hasPrevPage) {
    this.hasPrevPage = hasPrevPage;
  }

  public boolean hasNextPage() {
    return hasNextPage;
  }

  public void setHasNextPage(boolean hasNextPage) {
    this.hasNextPage = hasNextPage;
  }

  /**
   * Null until setDisplay has been called.
   */
  public Range getRange() {
    return getDisplay() != null ? getDisplay().getVisibleRange() : null;
  }

}
