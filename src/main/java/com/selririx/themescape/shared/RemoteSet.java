/*
 * Describes a set of T items without holding the items, in one of three forms: a server reference
 * string with a count, an array of local ids, or a run of count ids starting at rangeStartId. Each
 * instance records when it was made and when it expires. isExpired converts client time to server
 * time using the two stamps. On the client it also expires referenced sets whose action options no
 * longer equal those passed to setCurrentQueryOptions.
 */
package com.selririx.themescape.shared;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.selririx.themescape.shared.rpc.MapAction;

import java.util.Arrays;
import java.util.Set;

public class RemoteSet<T extends DTO> implements IsSerializable {

    /**
     * Shared by every caller of emptyInstance, so a setter called on it changes it for all of
     * them.
     */
    private static final RemoteSet EMPTY_INSTANCE = new RemoteSet();
    private static final int DEFAULT_TTL = 10 * 60 * 1000;
    /**
     * Static and process-wide. It must be set through setCurrentQueryOptions before isExpired
     * compares against it, and while it is null only the time check applies.
     */
    private static transient QueryOptions currentQueryOptions;
    private String ref;
    private int[] localIds;
    private int rangeStartId;
    private int count;
    private boolean exact;
    private boolean dropped;
    private long serverStamp;
    private long expires;
    private CursorInfo cursorInfo;
    private MapAction action;
    private QueryOptions.SortOrder sort;
    private RemoteSet<T> unsortedUnfiltered;
    private transient long clientStamp;

    public static RemoteSet emptyInstance() {
        return EMPTY_INSTANCE;
    }

    public static RemoteSet fromLocalIds(int... ids) {
        return new RemoteSet(ids);
    }

    public static RemoteSet fromIdRange(int startId, int count, boolean dropped) {
        return new RemoteSet(startId, count, dropped);
    }

    /**
     * Copies the ids in the set's iteration order, and count becomes the set's size.
     */
    public static RemoteSet fromLocalIds(Set<Integer> ids) {
        int[] array = new int[ids.size()];
        int index = 0;
        for (int id : ids) {
            array[index++] = id;
        }
        return new RemoteSet(array);
    }

    /**
     * Each GWT side fills only its own stamp, so a set built on the server has clientStamp 0
     * there, and one built on the client has serverStamp 0.
     */
    private RemoteSet() {
        if (GWT.isClient()) {
            this.clientStamp = System.currentTimeMillis();
        } else {
            this.serverStamp = System.currentTimeMillis();
        }
        this.expires = Long.MAX_VALUE;
        this.count = 0;
        this.exact = true;
    }

    public RemoteSet(String ref, int count, boolean exact) {
        this();
        this.ref = ref;
        this.count = count;
        this.exact = exact;
        // Only reference sets get a finite lifetime, DEFAULT_TTL (ten minutes in milliseconds)
        // after serverStamp. The other forms keep Long.MAX_VALUE and never expire.
        this.expires = this.serverStamp + DEFAULT_TTL;
    }

    private RemoteSet(int[] localIds) {
        this();
        this.localIds = localIds;
        this.count = localIds.length;
        this.exact = true;
        this.expires = Long.MAX_VALUE;
    }

    private RemoteSet(int startId, int count, boolean dropped) {
        this();
        this.rangeStartId = startId;
        this.count = count;
        this.dropped = dropped;
        this.exact = true;
        this.expires = Long.MAX_VALUE;
    }

    public static void setCurrentQueryOptions(QueryOptions queryOptions) {
        currentQueryOptions = queryOptions;
    }

    public long getClientStamp() {
        return clientStamp;
    }

    public long getServerStamp() {
        return serverStamp;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void extendExpiration() {
        // Uses the calling side's clock directly, without the offset that isExpired applies.
        this.expires = System.currentTimeMillis() + DEFAULT_TTL;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setExact(boolean exact) {
        this.exact = exact;
    }

    public boolean isExact() {
        return exact;
    }

    public boolean isEmpty() {
        // A count of 0 that is not exact is not treated as empty.
        return count == 0 && exact;
    }

    public boolean isExpired() {
        if (GWT.isClient()) {
            if (ref != null) {
                if (currentQueryOptions != null && !currentQueryOptions.equals(getQueryOptions())) {
                    return true;
                }
            }
            // The stamp difference is how far the client clock runs ahead of the server's. With
            // serverStamp 1000 and clientStamp 1500 the difference is 500, so a client time of
            // 2000 is read as server time 1500 and compared with expires.
            long timeDiff = clientStamp - serverStamp;
            long currentServerTime = System.currentTimeMillis() - timeDiff;
            return currentServerTime > expires;
        } else {
            return System.currentTimeMillis() > expires;
        }
    }

    /**
     * Same time test as isExpired, without the query-options check.
     */
    public boolean isExpiredOnServer() {
        if (GWT.isClient()) {
            long timeDiff = clientStamp - serverStamp;
            long currentServerTime = System.currentTimeMillis() - timeDiff;
            return currentServerTime > expires;
        } else {
            return System.currentTimeMillis() > expires;
        }
    }

    public CursorInfo getCursorInfo() {
        return cursorInfo;
    }

    public void setCursorInfo(CursorInfo cursorInfo) {
        this.cursorInfo = cursorInfo;
    }

    public QueryOptions getQueryOptions() {
        return action != null ? action.getQueryOptions() : null;
    }

    public QueryOptions.SortOrder getSort() {
        return sort;
    }

    public void setSort(QueryOptions.SortOrder sort) {
        this.sort = sort;
    }

    public RemoteSet<T> getUnsortedUnfiltered() {
        return unsortedUnfiltered;
    }

    public void setUnsortedUnfiltered(RemoteSet<T> unsortedUnfiltered) {
        this.unsortedUnfiltered = unsortedUnfiltered;
    }

    public MapAction getAction() {
        return action;
    }

    public void setAction(MapAction action) {
        this.action = action;
    }

    public int[] getLocalIds() {
        return localIds;
    }

    public int getRangeStartId() {
        return rangeStartId;
    }

    public boolean isDropped() {
        return dropped;
    }

    @Override
    public String toString() {
        // Null for local-id and range sets, which have no ref.
        return ref;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RemoteSet other = (RemoteSet) obj;
        // Sets with a ref are equal when their refs match, whatever their ids or counts. Sets
        // without a ref must also agree on ids, range start, count and dropped.
        if ((this.ref == null) ? (other.ref != null) : !this.ref.equals(other.ref)) {
            return false;
        }
        if (this.ref == null && (!Arrays.equals(this.localIds, other.localIds)
                || this.rangeStartId != other.rangeStartId || this.count != other.count
                || this.dropped != other.dropped)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + (this.ref != null ? this.ref.hashCode() : 0);
        // Leaves dropped out, which still gives equal sets the same hash, because equals only adds
        // conditions.
        if (this.ref == null) {
            hash = 29 * hash + Arrays.hashCode(this.localIds);
            hash = 29 * hash + this.rangeStartId;
            hash = 29 * hash + this.count;
        }
        return hash;
    }
}
