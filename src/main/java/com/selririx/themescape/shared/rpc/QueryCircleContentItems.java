/*
 * Map action querying content items within a radius, centred either on a point or on a document
 * id. Each public constructor sets just one of the two, so the other stays null; docId being an
 * Integer lets it stay null in the point form.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CoordPoint;

public class QueryCircleContentItems extends AbstractMapAction<QueryRemoteSetResult<ContentItemDTO>> {

    protected CoordPoint center;
    protected Integer docId;
    protected int radius;

    QueryCircleContentItems() {
    }

    public QueryCircleContentItems(CoordPoint center, int radius) {
        this.center = center;
        this.radius = radius;
    }

    public QueryCircleContentItems(int docId, int radius) {
        this.docId = docId;
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    public CoordPoint getCenter() {
        return center;
    }

    public Integer getDocId() {
        return docId;
    }
}
