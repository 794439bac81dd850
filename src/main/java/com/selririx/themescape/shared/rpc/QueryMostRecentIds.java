package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;

/**
 * Reads the most recently used ids of one type, most recent first: the read counterpart of
 * UpdateRecentIds.
 */
public class QueryMostRecentIds extends AbstractMapAction<QueryIdsResult> {

    private String typeName;

    QueryMostRecentIds() {
        // required for deserialization
    }

    public QueryMostRecentIds(Class<? extends DTO> type) {
        this.typeName = type.getName();
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        final QueryMostRecentIds other = (QueryMostRecentIds) obj;
        return (this.typeName == null) ? (other.typeName == null) : this.typeName.equals(other.typeName);
    }

    @Override
    public int hashCode() {
        return 53 * super.hashCode() + (this.typeName != null ? this.typeName.hashCode() : 0);
    }
}
