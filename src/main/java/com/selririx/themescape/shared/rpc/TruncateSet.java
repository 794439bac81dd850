/*
 * A request to cut a remote set of one type to a limit, answered with remote sets of that type.
 * The set, the type name and the limit are stored as given. No check is made on limit, so zero or
 * negative values pass through unchanged.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.RemoteSet;

@SuppressWarnings("unused")
public class TruncateSet<T extends DTO> extends AbstractMapAction<QueryRemoteSetResult<T>> implements HasTypeParams<T> {
    TruncateSet() {
        // required for deserialization
    }

    public TruncateSet(Class<T> type, RemoteSet<T> remoteSet, int limit) {
        this.typeName = type.getName();
        this.remoteSet = remoteSet;
        this.limit = limit;
    }

    private RemoteSet<T> remoteSet;
    private String typeName;
    private int limit;

    public RemoteSet<T> getRemoteSet() {
        return remoteSet;
    }

    public int getLimit() {
        return limit;
    }

    public String[] getTypeNames() {
        return new String[]{typeName};
    }
}
