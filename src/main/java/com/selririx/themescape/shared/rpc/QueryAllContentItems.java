package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.ContentItemDTO;

/**
 * Queries every content item of the map.
 */
public class QueryAllContentItems extends AbstractMapAction<QueryRemoteSetResult<ContentItemDTO>> {

    public QueryAllContentItems() {
    }
}
