/*
 * Result carrying a single date range, set once at construction and only read afterwards.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DateRange;

import net.customware.gwt.dispatch.shared.Result;

public class QueryDocTimeRangeResult implements Result {

    private DateRange range;

    QueryDocTimeRangeResult() {
    }

    public QueryDocTimeRangeResult(DateRange range) {
        this.range = range;
    }

    public DateRange getRange() {
        return range;
    }
}
