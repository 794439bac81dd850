/*
 * Requests the content items inside the given box; the box is stored as passed and returned by
 * getBox.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CoordBox;

/**
 * Queries the items inside a box.
 */
public class QueryBoxContentItems extends AbstractMapAction<QueryRemoteSetResult<ContentItemDTO>> {

    private CoordBox box;

    QueryBoxContentItems() {
    }

    public QueryBoxContentItems(CoordBox box) {
        this.box = box;
    }

    public CoordBox getBox() {
        return box;
    }
}
