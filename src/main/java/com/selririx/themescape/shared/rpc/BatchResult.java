/*
 * Collects results in the order add is called and returns them by position; an index out of range
 * throws.
 */
package com.selririx.themescape.shared.rpc;

import java.util.ArrayList;
import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

public class BatchResult implements Result {

    private List<Result> batchResults = new ArrayList<Result>();

    public void add(Result result) {
        batchResults.add(result);
    }

    public Result getBatchResult(int index) {
        return batchResults.get(index);
    }
}
