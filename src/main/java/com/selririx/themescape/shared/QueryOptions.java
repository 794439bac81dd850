/*
 * Bundles the options sent with a query: an optional time-slice selection, a sort order that
 * defaults to SAMPLING_ORDER, and two history flags. equals and hashCode cover only the selection
 * and the sort order, so options that differ just in fromHistory or saveHistory compare equal.
 * RemoteSet relies on that equality when it checks whether a referenced set still matches the
 * current options.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class QueryOptions implements IsSerializable {

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final QueryOptions other = (QueryOptions) obj;
        // Null-safe: two null selections match, but a null against a non-null does not.
        if (this.timeSliceSelection != other.timeSliceSelection && (this.timeSliceSelection == null || !this.timeSliceSelection.equals(other.timeSliceSelection))) {
            return false;
        }
        // Enum constants are singletons, so identity comparison is enough.
        if (this.sortOrder != other.sortOrder) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + (this.timeSliceSelection != null ? this.timeSliceSelection.hashCode() : 0);
        hash = 29 * hash + (this.sortOrder != null ? this.sortOrder.hashCode() : 0);
        return hash;
    }

    public static enum SortOrder implements IsSerializable {

        TITLE_ORDER,
        TITLE_ORDER_DESCENDING,
        SAMPLING_ORDER,
        RANK_ORDER,
        DATE_ORDER_ASCENDING,
        DATE_ORDER_DESCENDING,
    }

    /**
     * Each constant holds sort orders in a fixed sequence, starting with the order its name begins
     * with. RANK_TITLE_SAMPLING_DATE is the only one that includes RANK_ORDER.
     */
    public static enum SortOptions {

        SAMPLING_DATE_TITLE(SortOrder.SAMPLING_ORDER, SortOrder.DATE_ORDER_DESCENDING, SortOrder.DATE_ORDER_ASCENDING, SortOrder.TITLE_ORDER, SortOrder.TITLE_ORDER_DESCENDING),
        TITLE_SAMPLING_DATE(SortOrder.TITLE_ORDER, SortOrder.TITLE_ORDER_DESCENDING, SortOrder.SAMPLING_ORDER, SortOrder.DATE_ORDER_DESCENDING, SortOrder.DATE_ORDER_ASCENDING),
        RANK_TITLE_SAMPLING_DATE(SortOrder.RANK_ORDER, SortOrder.TITLE_ORDER, SortOrder.TITLE_ORDER_DESCENDING, SortOrder.SAMPLING_ORDER, SortOrder.DATE_ORDER_DESCENDING, SortOrder.DATE_ORDER_ASCENDING);
        private SortOrder[] orderOptions;

        SortOptions(SortOrder... order) {
            this.orderOptions = order;
        }

        /**
         * Returns the enum's own array, so a caller that changes it alters it for every later
         * user.
         */
        public SortOrder[] getOrderOptions() {
            return orderOptions;
        }
    }
    private TimeSliceSelection timeSliceSelection = null;
    private SortOrder sortOrder = SortOrder.SAMPLING_ORDER;
    private boolean fromHistory = false;
    private boolean saveHistory = false;

    public QueryOptions() {
    }

    public QueryOptions(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Copies the sort order and selection from other but takes the history flags from the
     * arguments. The selection object is shared, not duplicated.
     */
    public QueryOptions(QueryOptions other, boolean fromHostory, boolean saveHistory) {
        this.sortOrder = other.sortOrder;
        this.timeSliceSelection = other.timeSliceSelection;
        this.fromHistory = fromHostory;
        this.saveHistory = saveHistory;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public DateRange[] getTimeSlices() {
        // Returns null, not an empty array, when no selection is set.
        return timeSliceSelection != null ? timeSliceSelection.getSlices() : null;
    }

    public TimeSliceSelection getTimeSliceSelection() {
        return timeSliceSelection;
    }

    public void setTimeSliceSelection(TimeSliceSelection timeSliceSelection) {
        this.timeSliceSelection = timeSliceSelection;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }

    public boolean isSaveHistory() {
        return saveHistory;
    }

    @Override
    public String toString() {
        return "QueryOptions{" + "timeSliceSelection=" + timeSliceSelection + ", sortOrder=" + sortOrder + '}';
    }
}
