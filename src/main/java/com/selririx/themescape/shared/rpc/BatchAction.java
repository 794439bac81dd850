/*
 * Groups several map actions into one dispatch action whose result is a BatchResult.
 */
package com.selririx.themescape.shared.rpc;

import java.util.ArrayList;
import java.util.List;

import net.customware.gwt.dispatch.shared.Action;

public class BatchAction implements Action<BatchResult> {

    private List<MapAction> batch = new ArrayList<MapAction>();

    public BatchAction() {}

    public BatchAction(MapAction... actions) {
        for (MapAction action: actions) {
            batch.add(action);
        }
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up in the batch.
     */
    public BatchAction(List<MapAction> batch) {
        this.batch = batch;
    }

    public List<MapAction> getBatch() {
        return batch;
    }
}
