/*
 * Splits a date range into month windows of spanMonths months each, keyed by a localized "start -
 * end" month label and kept in creation order. Dates are handled as YYYYMMDD integers. Each window
 * starts on day 1 and ends on a nominal day 31 of its last month. Each following window moves
 * forward by one month, so the windows overlap when spanMonths is more than 1. getNumChildren
 * repeats the same walk but only counts the windows.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.DateRange;

import java.util.LinkedHashMap;
import java.util.Map;

public class MonthlySlicer implements DateRangeSlicer {

  private final int spanMonths;
  private final UIMessages messages;
  
  public MonthlySlicer(final int spanMonths, final UIMessages messages) {
    super();
    this.spanMonths = spanMonths;
    this.messages = messages;
  }
  
  @Override
  public Map<String, DateRange> slice(final DateRange range) {
    final Map<String, DateRange> result = new LinkedHashMap<String, DateRange>();
    
    // Example: a span of 3 starting in November 2023 gives dtStart 20231101; the end month 11+2=13
    // wraps to 1 of 2024, so dtEnd is 20240131.
    int dtStart = (range.getStartYear() * 10000) + (range.getStartMonth() * 100) + 1;
    int dtMonth = (dtStart % 10000) / 100;
    int dtYear = range.getStartYear() + ((spanMonths - 1) / 12);
    
    int dtEnom = dtMonth + ((spanMonths - 1) % 12);
    if (dtEnom > 12) {
      dtEnom -= 12;
      ++dtYear;
    }
    int dtEnd = (dtYear * 10000) + (dtEnom * 100) + 31;
    
    for (;;) {
      final DateRange dateSlice = new DateRange(dtStart, dtEnd);
      final String name = messages.timeSliceYearMonth(dateSlice.getStartYear(), 
          dateSlice.getStartMonth()) + " - " + messages.timeSliceYearMonth(dateSlice.getEndYear(), 
          dateSlice.getEndMonth());
      // Because the map is a LinkedHashMap, slices come out in date order; a window whose label
      // equals an earlier one replaces that entry.
      result.put(name, dateSlice);
    
      // The check comes after the put, so at least one window is produced even when the range ends
      // before the first window does.
      if (dtEnd >= range.getEnd()) {
        break;
      }
      dtStart += 100;
      dtEnd += 100;
      
      // Adding 100 in December gives month 13, e.g. 20231301; adding 8800 turns that into
      // 20240101, January of the next year.
      if ((dtStart % 10000) / 100 > 12) {
        dtStart += 8800;
      }
      
      if ((dtEnd % 10000) / 100 > 12) {
        dtEnd += 8800;
      }
    }
    return result;
  }
  
  @Override
  public int getNumChildren(final DateRange range) {
    int result = 0;
    
    int dtStart = (range.getStartYear() * 10000) + (range.getStartMonth() * 100) + 1;
    int dtMonth = (dtStart % 10000) / 100;
    int dtYear = range.getStartYear() + ((spanMonths - 1) / 12);
    
    int dtEnom = dtMonth + ((spanMonths - 1) % 12);
    if (dtEnom > 12) {
      dtEnom -= 12;
      ++dtYear;
    }
    int dtEnd = (dtYear * 10000) + (dtEnom * 100) + 31;
    
    for (;;) {
      ++result;
      
      if (dtEnd >= range.getEnd()) {
        break;
      }
      dtStart += 100;
      dtEnd += 100;
      
      if ((dtStart % 10000) / 100 > 12) {
        dtStart += 8800;
      }
      
      if ((dtEnd % 10000) / 100 > 12) {
        dtEnd += 8800;
      }
    }
    return result;
  }

}
