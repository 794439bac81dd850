/*
 * Result holding one or more counts. getCount returns only the first, so it throws on an empty
 * array and suits the single-count constructor.
 */
package com.selririx.themescape.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class QueryDocCountForDateRangeResult implements Result {

    private int[] counts;

    QueryDocCountForDateRangeResult() {
    }

    public QueryDocCountForDateRangeResult(int count) {
        this.counts = new int[] {count};
    }

    public QueryDocCountForDateRangeResult(int[] counts) {
        this.counts = counts;
    }

    public int getCount() {
        return counts[0];
    }

    public int[] getCounts() {
        return counts;
    }
}
