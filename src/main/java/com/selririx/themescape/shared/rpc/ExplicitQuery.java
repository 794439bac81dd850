package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.QueryType;

/**
 * Runs a text, boolean, titles or ids query and returns the matching items.
 */
public class ExplicitQuery extends AbstractMapAction<QueryRemoteSetResult<ContentItemDTO>> {

    private QueryType type;
    private String query;

    ExplicitQuery() {
    }

    public ExplicitQuery(QueryType type, String query) {
        this.type = type;
        this.query = query;
    }

    public QueryType getType() {
        return type;
    }

    public String getQuery() {
        return query;
    }
}
