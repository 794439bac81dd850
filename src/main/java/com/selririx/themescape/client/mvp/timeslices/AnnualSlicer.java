/*
 * Cuts a date range into slices that start on 1 January of successive years and each last
 * spanMonths months, naming each slice through UIMessages. Dates are yyyymmdd integers, so adding
 * 10000 moves one year. slice builds the named slices, and getNumChildren repeats the same end
 * arithmetic to count them without building them, so the two must stay in step.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.DateRange;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Slice a date range into parts starting at yearly steps.
 */
public class AnnualSlicer implements DateRangeSlicer {
    /**
     * Length of each slice in months; starts still step by one year, so a value of 24 gives
     * overlapping slices.
     */
    private final int spanMonths;
    private final UIMessages messages;

    public AnnualSlicer(int spanMonths, UIMessages messages) {
        this.spanMonths = spanMonths;
        this.messages = messages;
    }

    @Override
    public Map<String, DateRange> slice(DateRange range) {

        LinkedHashMap<String, DateRange> result = new LinkedHashMap<String, DateRange>();

        int startYear = range.getStartYear();
        // The start is 1 January of the range's start year, e.g. 2003 gives 20030101, so
        // startMonth is 1.
        int rangeStart = startYear * 10000 + 101;
        int startMonth = rangeStart % 10000 / 100;
        
        int spanYears = (spanMonths - 1) / 12;
        int endYear = startYear + spanYears;
        // Worked: spanMonths 12 gives spanYears 0, endMonth 12 and end 20031231; 24 gives
        // 20041231; 6 gives 20030631. Day 31 is used for every end month.
        int endMonth = startMonth + (spanMonths - 1) % 12;
        if (endMonth > 12) {
        	endMonth -= 12;
        	endYear++;
        }
        
        int rangeEnd = endYear * 10000 + endMonth * 100 + 31;

        // At least one slice is always produced. The loop stops once a slice reaches the range
        // end, so the last slice may overrun it.
        while (true) {
            DateRange dateSlice = new DateRange(rangeStart, rangeEnd);
            String name;
            if (spanMonths == 12)
            	name = messages.timeSliceYear(dateSlice.getStartYear());
            else if (spanMonths % 12 == 0)
            	name = messages.timeSliceYear(dateSlice.getStartYear()) + " - " + messages.timeSliceYear(dateSlice.getEndYear());
            else
            	name = messages.timeSliceYearMonth(dateSlice.getStartYear(), dateSlice.getStartMonth()) + " - " + 
                       messages.timeSliceYearMonth(dateSlice.getEndYear(), dateSlice.getEndMonth());
            
            result.put(name, dateSlice);

            // Example with a range ending 20050615 and span 12: ends 20031231 and 20041231 fall
            // short and 20051231 does not, so there are three slices.
            if (rangeEnd >= range.getEnd()) {
                return result;
            } 
            
            rangeStart += 10000;
            rangeEnd += 10000;
        }
    }

    @Override
    public int getNumChildren(DateRange range) {

        int result = 0;
        int startYear = range.getStartYear();
        int rangeStart = startYear * 10000 + 101;
        int startMonth = rangeStart % 10000 / 100;
        
        int spanYears = (spanMonths - 1) / 12;
        int endYear = startYear + spanYears;
        int endMonth = startMonth + (spanMonths - 1) % 12;
        if (endMonth > 12) {
        	endMonth -= 12;
        	endYear++;
        }
        
        int rangeEnd = endYear * 10000 + endMonth * 100 + 31;

        while (true) {                        

            result++;

            if (rangeEnd >= range.getEnd()) {
                return result;
            } 
            
            rangeEnd += 10000;
        }
    }
}
