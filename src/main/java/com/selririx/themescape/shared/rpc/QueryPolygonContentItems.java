package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.ContentItemDTO;

/**
 * Queries the items inside a polygon given as x0,y0,x1,y1,...
 */
public class QueryPolygonContentItems extends AbstractMapAction<QueryRemoteSetResult<ContentItemDTO>> {

    private int[] xy;

    QueryPolygonContentItems() {
    }

    public QueryPolygonContentItems(int[] xy) {
        this.xy = xy;
    }

    public int[] getXy() {
        return xy;
    }
}
