package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.view.client.HasRows;
import com.google.gwt.view.client.Range;
import com.selririx.themescape.client.resources.UIMessages;

/**
 * The doc-table pager: SimplePager buttons with the range text of UIMessages, as RangeLabelPager
 * words it.
 */
public class DocTablePager extends SimplePager {

    private final UIMessages messages;

    public DocTablePager(UIMessages messages, SimplePager.Resources resources, int pageSize) {
        super(TextLocation.CENTER, resources, false, 0, true);
        this.messages = messages;
        setPageSize(pageSize);
    }

    /**
     * Public, so the views can change the page size together with their list.
     */
    @Override
    public void setPageSize(int pageSize) {
        super.setPageSize(pageSize);
    }

    @Override
    protected String createText() {
        HasRows display = getDisplay();
        Range range = display.getVisibleRange();
        int start = range.getStart();
        int end = Math.min(start + range.getLength(), display.getRowCount());
        if (display.getRowCount() == 0) {
            return messages.rowsDisplayedNone();
        }
        return messages.rowsDisplayed(start + 1, end, display.getRowCount());
    }
}
