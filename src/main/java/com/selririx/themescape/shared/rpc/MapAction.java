/*
 * Contract for dispatch actions aimed at one map: map id and query options with setters, plus a
 * read-only batchable flag, substitution key and request id.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.QueryOptions;

import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

public interface MapAction<R extends Result> extends Action<R> {
    void setMapId(String mapId);
    String getMapId();

    void setQueryOptions(QueryOptions queryOptions);
    QueryOptions getQueryOptions();

    boolean isBatchable();

    Object getSubstitutionKey();

    long getRequestId();

}
