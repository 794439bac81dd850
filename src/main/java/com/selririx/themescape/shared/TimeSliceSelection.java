/*
 * Pairs a time slice id with one or more date ranges and tests whether an integer date lies in any
 * of them. Equality and hash code both look at the id and at the range contents through the deep
 * array helpers, so two selections with equal ranges in the same order match.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Arrays;

public class TimeSliceSelection implements IsSerializable {

    private int id;
    private DateRange[] slices;

    TimeSliceSelection() {
    }

    public TimeSliceSelection(int id, DateRange[] slices) {
        this.id = id;
        this.slices = slices;
    }

    public TimeSliceSelection(int id, DateRange slice) {
        this.id = id;
        this.slices = new DateRange[]{slice};
    }

    public int getTimeSliceId() {
        return id;
    }

    public DateRange[] getSlices() {
        return slices;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TimeSliceSelection other = (TimeSliceSelection) obj;
        if (this.id != other.id) {
            return false;
        }
        if (!Arrays.deepEquals(this.slices, other.slices)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + this.id;
        hash = 59 * hash + Arrays.deepHashCode(this.slices);
        return hash;
    }

    @Override
    public String toString() {
        return "TimeSliceSelection{" + "id=" + id + ", slices=" + Arrays.toString(slices) + '}';
    }

    /**
     * Bounds are inclusive: with a single range from 10 to 20, dates 10 and 20 pass and 21 fails.
     * An empty slices array accepts nothing.
     */
    public boolean accept(int date) {
        for (DateRange range : slices) {
            if (range.getStart() <= date && date <= range.getEnd()) {
                return true;
            }
        }
        return false;
    }
}
