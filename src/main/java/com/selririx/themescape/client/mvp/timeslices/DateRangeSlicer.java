package com.selririx.themescape.client.mvp.timeslices;

import com.selririx.themescape.shared.DateRange;

import java.util.Map;

/**
 * Slices a date range into equal-sized parts.
 */
public interface DateRangeSlicer {

    /**
     * Split a date range into a number of equal-sized parts. The last part may
     * exceed the originally given date range: parts are created until one ends
     * after the end of the given range.
     * 
     * @param range Date range to be split into parts
     * @return each part is in the map and keyed with a user-friendly name for that range
     */
    public Map<String, DateRange> slice(DateRange range);

    /**
     * Move along the date range, see how many parts would be created.
     * 
     * @param range to be split into parts
     * @return number of parts within the date range
     */
    public int getNumChildren(DateRange range);
}
