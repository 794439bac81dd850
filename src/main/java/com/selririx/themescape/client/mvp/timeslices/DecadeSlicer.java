/*
 * Cuts a date range into slices that start on 1 January of each decade year, from the decade
 * holding the range start, each spanMonths long, with names chosen by span. Dates are yyyymmdd
 * integers and each step adds 100000, which is ten years. getNumChildren repeats slice's end
 * arithmetic to count slices, so changes must go into both.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.DateRange;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Slice a date range into decades.
 */
public class DecadeSlicer implements DateRangeSlicer {
    private final int spanMonths;
    private final UIMessages messages;

    public DecadeSlicer(int spanMonths, UIMessages messages) {
        this.spanMonths = spanMonths;
        this.messages = messages;
    }

    @Override
    public Map<String, DateRange> slice(DateRange range) {

        LinkedHashMap<String, DateRange> result = new LinkedHashMap<String, DateRange>();

        // Rounds down to the decade, e.g. 2003 gives 2000 and a start of 20000101.
        int decade = range.getStartYear() / 10 * 10;
        int rangeStart = decade * 10000 + 101;
        int startYear = decade;
        int startMonth = rangeStart % 10000 / 100;
        
        int spanYears = (spanMonths - 1) / 12;
        int endYear = startYear + spanYears;
        // Worked: span 120 gives spanYears 9 and endMonth 120, folded to 12, so the end is
        // 20091231; span 18 gives 20010631; span 12 gives 20001231. Steps stay at ten years
        // whatever the span, so a span under 120 months covers only the first part of each decade.
        int endMonth = startMonth + (spanMonths - 1);
        
        if (endMonth > 12) {
        	endMonth = (endMonth - 1) % 12 + 1;
        	if (spanYears == 0)
               	endYear++;
        }
        
        int rangeEnd = endYear * 10000 + endMonth * 100 + 31;

        while (true) {
            DateRange dateSlice = new DateRange(rangeStart, rangeEnd);
            String name;
            
            // Label: a decade name for 120, one year for 12, a year range for other whole numbers
            // of years, and year-month bounds otherwise.
            if (spanMonths == 120)
            	name = messages.timeSliceDecade(dateSlice.getStartYear());
            else if (spanMonths == 12)
            	name = messages.timeSliceYear(dateSlice.getStartYear());
            else if (spanMonths % 12 == 0)
            	name = messages.timeSliceYear(dateSlice.getStartYear()) + " - " + messages.timeSliceYear(dateSlice.getEndYear());
            else
            	name = messages.timeSliceYearMonth(dateSlice.getStartYear(), dateSlice.getStartMonth()) + " - " + 
                       messages.timeSliceYearMonth(dateSlice.getEndYear(), dateSlice.getEndMonth());
            
            result.put(name, dateSlice);

            // A range from 20030101 to 20251231 with span 120 yields the 2000s, 2010s and 2020s,
            // which is three slices.
            if (rangeEnd >= range.getEnd()) {
                return result;
            }
            rangeStart += 100000;
            rangeEnd += 100000;
        }
    }

    @Override
    public int getNumChildren(DateRange range) {

        int result = 0;
        int decade = range.getStartYear() / 10 * 10;
        int rangeStart = decade * 10000 + 101;
        int startYear = decade;
        int startMonth = rangeStart % 10000 / 100;
        
        int spanYears = (spanMonths - 1) / 12;
        int endYear = startYear + spanYears;
        int endMonth = startMonth + (spanMonths - 1);
        
        if (endMonth > 12) {
        	endMonth = (endMonth - 1) % 12 + 1;
        	if (spanYears == 0)
               	endYear++;
        }
        
        int rangeEnd = endYear * 10000 + endMonth * 100 + 31;

        while (true) {
            result++;

            if (rangeEnd >= range.getEnd()) {
                return result;
            }
            rangeStart += 100000;
            rangeEnd += 100000;
        }
    }
}
