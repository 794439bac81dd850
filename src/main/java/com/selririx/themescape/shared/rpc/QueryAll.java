/*
 * Asks the server for every object of one DTO class. The class is held as its fully qualified
 * name, a String, which the request can carry when serialized.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;

/**
 * Fetches every stored object of one type.
 */
public class QueryAll<T extends DTO> extends AbstractMapAction<FetchObjectsResult<T>> implements HasTypeParams<T> {

    private String typeName;

    QueryAll() {
        // required for deserialization
    }

    public QueryAll(Class<T> type) {
        this.typeName = type.getName();
    }

    public String[] getTypeNames() {
        return new String[]{typeName};
    }

    @Override
    public boolean equals(Object obj) {
        // Two requests are equal only when the superclass check passes and both name the same
        // type, with two null names counting as equal.
        if (!super.equals(obj)) {
            return false;
        }
        final QueryAll<?> other = (QueryAll<?>) obj;
        return (this.typeName == null) ? (other.typeName == null) : this.typeName.equals(other.typeName);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the type name's hash, so requests that are equal hash
        // alike.
        return 53 * super.hashCode() + (this.typeName != null ? this.typeName.hashCode() : 0);
    }
}
