/*
 * Map action querying content items around a document id using a distance and a radius. The
 * constructor takes distance before radius, so swapped arguments compile silently.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.ContentItemDTO;

public class QueryClumpContentItems extends AbstractMapAction<QueryRemoteSetResult<ContentItemDTO>> {

    private int docId;
    private int radius;
    private int distance;

    QueryClumpContentItems() {
    }

    public QueryClumpContentItems(int docId, int distance, int radius) {
        this.docId = docId;
        this.distance = distance;
        this.radius = radius;
    }

    public int getDocId() {
        return docId;
    }

    public int getDistance() {
        return distance;
    }

    public int getRadius() {
        return radius;
    }
}
