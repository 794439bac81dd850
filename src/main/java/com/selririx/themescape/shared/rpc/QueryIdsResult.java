/*
 * Result carrying an array of ids, stored and returned without copying.
 */
package com.selririx.themescape.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class QueryIdsResult implements Result {

    private int[] ids;

    QueryIdsResult() {
    }

    public QueryIdsResult(int[] ids) {
        this.ids = ids;
    }

    public int[] getIds() {
        return ids;
    }
}
