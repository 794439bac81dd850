package com.selririx.themescape.client.widget;

import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.view.client.HasRows;
import com.google.gwt.view.client.Range;
import com.selririx.themescape.client.resources.UIMessages;

/**
 * A simple text-based pager that shows information about the range of data
 * being displayed.
 */
public class RangeLabelPager extends AbstractPager {

  private final HTML label = new HTML();
  private final UIMessages messages;

  /**
   * Creates the pager using the given messages for its label text.
   */
  public RangeLabelPager(UIMessages messages) {
    initWidget(label);
    this.messages=messages;
  }

  @Override
  protected void onRangeOrRowCountChanged() {
    HasRows display = getDisplay();
    Range range = display.getVisibleRange();
    int start = range.getStart();
    // end is capped at the row count. Start 20, length 10 and 25 rows give end 25, not 30.
    int end = Math.min(start + range.getLength(), display.getRowCount());

    // With no rows, show the "none displayed" message instead of a range.
    if (display.getRowCount() != 0) {
    	// The visible range is zero-based, so start shifts by one for display.
    	label.setText(messages.rowsDisplayed(start + 1, end, display.getRowCount()));
    }	else {
    	label.setText(messages.rowsDisplayedNone());
    }
  }
}
