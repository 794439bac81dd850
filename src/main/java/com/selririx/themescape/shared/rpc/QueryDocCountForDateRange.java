/*
 * Map action asking for document counts over one or more date ranges; the single-range constructor
 * wraps its argument in a one-element array.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DateRange;

public class QueryDocCountForDateRange extends AbstractMapAction<QueryDocCountForDateRangeResult> {

    private DateRange[] ranges;

    QueryDocCountForDateRange() {
    }

    public QueryDocCountForDateRange(DateRange range) {
        this.ranges = new DateRange[] {range};
    }

    public QueryDocCountForDateRange(DateRange[] ranges) {
        this.ranges = ranges;
    }

    public DateRange[] getRanges() {
        return ranges;
    }
}
