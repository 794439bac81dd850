/*
 * Holds a start and end level that GWT RPC can carry, compared by value and printed as start-end.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Closed interval of disclosure levels.
 */
public class DisclosureRange implements IsSerializable {

    private int start;
    private int end;

    /**
     * GWT RPC needs a no-argument constructor.
     */
    DisclosureRange() {}

    public DisclosureRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Clamps both ends into min..max.
     */
    public void constrain(int min, int max) {
        // Each end is clamped separately, so an inverted range stays inverted. Example: 2..9 into
        // 3..7 becomes 3..7, while 8..1 becomes 7..3.
        start = Math.min(Math.max(start, min), max);
        end = Math.min(Math.max(end, min), max);
    }

    @Override
    public boolean equals(Object obj) {
        // The exact-class check means an instance of a subclass is never equal to a plain
        // DisclosureRange.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DisclosureRange other = (DisclosureRange) obj;
        return start == other.start && end == other.end;
    }

    @Override
    public int hashCode() {
        // Equal start and end always give equal hashes, which keeps this consistent with equals.
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}
