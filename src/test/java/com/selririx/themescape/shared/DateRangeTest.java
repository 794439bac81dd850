/*
 * Checks that DateRange clamps yyyymmdd integers to real dates and packs whole-month ranges into
 * one int and back, and that TimeSliceSelection accepts a date inside any of its ranges.
 */
package com.selririx.themescape.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateRangeTest {

    @Test
    public void constructorsClampToValidDates() {
        // February 30 falls back to the 28th, and month 13, day 99 becomes 31 December.
        assertEquals(20230228, new DateRange(20230230, 20231399).getStart());
        assertEquals(20231231, new DateRange(20230230, 20231399).getEnd());
        // 2000 is a leap year because it is divisible by 400, but 1900 is divisible only by 100,
        // so its February ends on the 28th.
        assertEquals(20000229, new DateRange(20000231, 20000231).getStart());
        assertEquals(19000228, new DateRange(19000231, 19000231).getStart());
        assertEquals(new DateRange(19990101, 20011231), new DateRange("19990101-20011231"));
    }

    @Test
    public void packedWholeMonthsRoundTripAcrossACentury() {
        DateRange range = new DateRange(19980301, 20030630);
        int packed = range.packDateless();
        // The packed value reads as start year 1998 and start month 03, then the end year's last
        // two digits 03 and end month 06.
        assertEquals(1998030306, packed);
        assertEquals(range, new DateRange(packed));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void partialMonthsCannotBePacked() {
        new DateRange(20200102, 20200131).packDateless();
    }

    @Test
    public void timeSliceSelectionAcceptsAnyRangeInclusively() {
        TimeSliceSelection selection = new TimeSliceSelection(3, new DateRange[]{
                new DateRange(19900101, 19901231), new DateRange(20000101, 20000131)});
        assertTrue(selection.accept(19900101));
        assertTrue(selection.accept(20000131));
        assertFalse(selection.accept(19950101));
        assertFalse(selection.accept(10010101));
        assertFalse(new TimeSliceSelection(1, new DateRange[0]).accept(19900101));
    }
}
