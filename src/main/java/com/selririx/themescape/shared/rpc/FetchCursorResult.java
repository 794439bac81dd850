/*
 * Result carrying the array of items returned for a cursor fetch, on top of whatever the cursor
 * updater base class holds; the array is stored unchanged.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.AbstractCursorUpdater;
import com.selririx.themescape.shared.DTO;

import net.customware.gwt.dispatch.shared.Result;

public class FetchCursorResult<T extends DTO> extends AbstractCursorUpdater<T> implements Result {

    private T[] rangeItems;

    FetchCursorResult() {
    }

    public FetchCursorResult(T[] rangeItems) {
        this.rangeItems = rangeItems;
    }

    public T[] getRangeItems() {
        return rangeItems;
    }
}
