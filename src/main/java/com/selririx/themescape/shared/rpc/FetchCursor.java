/*
 * Map action requesting a window of a remote set of one DTO type, described by a start key, a skip
 * and a count, plus a viewport box. Fields are set once in the public constructor and only read
 * afterwards. Equality is inherited, so it only looks at the map id and query options, not at
 * these fields.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.RemoteSet;

public class FetchCursor<T extends DTO> extends AbstractMapAction<FetchCursorResult<T>>
        implements HasTypeParams<T> {

    private RemoteSet<T> remoteSet;
    private String startKey;
    private int skip, count;
    private CoordBox viewport;
    private String typeName;

    @SuppressWarnings("unchecked")
    FetchCursor() {
    }

    public FetchCursor(Class<T> type, RemoteSet<T> remoteSet, String startKey, int skip, int count,
            CoordBox viewport) {
        this.typeName = type.getName();
        this.remoteSet = remoteSet;
        this.startKey = startKey;
        this.skip = skip;
        this.count = count;
        this.viewport = viewport;
    }

    public int getSkip() {
        return skip;
    }

    public int getCount() {
        return count;
    }

    public RemoteSet<T> getRemoteSet() {
        return remoteSet;
    }

    public String getStartKey() {
        return startKey;
    }

    public CoordBox getViewport() {
        return viewport;
    }

    public String[] getTypeNames() {
        return new String[] {typeName};
    }
}
