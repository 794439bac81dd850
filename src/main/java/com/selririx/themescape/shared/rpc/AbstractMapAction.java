/*
 * Base for map actions, holding the map id, query options, a batchable flag, an optional
 * substitution key and a request id. Equality and hash code use only the runtime class, the map id
 * and the query options, so two actions that differ only in request id, batch flag, key or
 * subclass fields compare equal unless a subclass overrides them.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.QueryOptions;

import net.customware.gwt.dispatch.shared.Result;

public abstract class AbstractMapAction<R extends Result> implements MapAction<R> {

    /**
     * Shared by all instances; each construction copies it into requestId and then increments it,
     * so ids count up from 0 in creation order.
     */
    private static long requestCounter = 0;
    private long requestId = requestCounter ++;
    private String mapId;
    private QueryOptions queryOptions;

    //actions can consent to batching at their discretion
    private boolean batchable;

    /**
     * if this is present, it will be used in building a unique key for this action.
     */
    private transient Object substitutionKey;

    public AbstractMapAction() {
    }

    public AbstractMapAction(String mapId) {
        // The field initializer has already taken a request id before this body runs, so both
        // constructors number the action the same way.
        this();
        this.mapId = mapId;
    }

    public boolean isBatchable() {
        return batchable;
    }

    public void setBatchable(boolean batchable) {
        this.batchable = batchable;
    }

    public Object getSubstitutionKey() {
        return substitutionKey;
    }

    public void setSubstitutionKey(Object substitutionKey) {
        this.substitutionKey = substitutionKey;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public void setQueryOptions(QueryOptions queryOptions) {
        this.queryOptions = queryOptions;
    }

    public QueryOptions getQueryOptions() {
        return queryOptions;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractMapAction<R> other = (AbstractMapAction<R>) obj;
        if ((this.mapId == null) ? (other.mapId != null) : !this.mapId.equals(other.mapId)) {
            return false;
        }
        if (this.queryOptions != other.queryOptions
                && (this.queryOptions == null || !this.queryOptions.equals(other.queryOptions))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + (this.mapId != null ? this.mapId.hashCode() : 0);
        hash = 37 * hash + (this.queryOptions != null ? this.queryOptions.hashCode() : 0);
        return hash;
    }
}
